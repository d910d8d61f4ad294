/*
 * Holds three reflected Method references, which MethodRegistry.EMPTY leaves null.
 */
package reflect;

import java.lang.reflect.Method;

public final class MethodHolder {
	public final Method first, second, third;

	public MethodHolder(Method first, Method second, Method third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
