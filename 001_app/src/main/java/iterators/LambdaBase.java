/*
 * Serializable base whose toString prints its first generic interface, dropping a leading
 * kotlin.jvm.functions. prefix so only a name like Function1<...> remains; a subclass with no
 * interfaces makes toString throw.
 */
package iterators;

import java.io.Serializable;

public abstract class LambdaBase implements Serializable 
{
	public LambdaBase(final int arity) 
	{
		// arity is not stored
	}

	@Override
	public final String toString()
	{
		final String rawString = getClass().getGenericInterfaces()[0].toString();
		final String packageName = "kotlin.jvm.functions.";
		final String genericString;
		if (rawString.startsWith(packageName))
		{
			genericString = rawString.substring(packageName.length(), rawString.length());
		} else 
		{
			genericString = rawString;
		}
		return genericString;
	}
}
