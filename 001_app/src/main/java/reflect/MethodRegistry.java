/*
 * Shared mutable MethodHolder slot, plus EMPTY holding three null methods.
 */
package reflect;

public abstract class MethodRegistry {
	public static final MethodHolder EMPTY = new MethodHolder(null, null, null);
	public static MethodHolder current;
}
