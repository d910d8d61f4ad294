/*
 * Functional interface mapping two Object arguments to one Object result.
 */
package functions;

@FunctionalInterface
public interface BinaryFunction 
{
	Object invoke(Object first, Object second);
}
