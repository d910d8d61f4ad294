/*
 * Functional interface mapping one Object argument to one Object result.
 */
package functions;

@FunctionalInterface
public interface UnaryFunction 
{
	Object invoke(Object value);
}
