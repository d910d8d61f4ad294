/*
 * Enumerates three states: COROUTINE_SUSPENDED, UNDECIDED and RESUMED.
 */
package coroutines;

public enum CoroutineState
{
	COROUTINE_SUSPENDED,
	UNDECIDED,
	RESUMED;
}
