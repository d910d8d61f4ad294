/*
 * A callback with no arguments, usable as a lambda or a method reference.
 */
package functions;

/**
 * An action without arguments or result.
 */
@FunctionalInterface
public interface Action 
{
	void run();
}
