// Stand-in for the OpenAPI library: an immutable triple (the third value is not read here).
package kd.bos.openapi.common.util;

public class Triple<A, B, C> {
	private final A a;
	private final B b;

	public Triple(A a, B b, C c) {
		this.a = a;
		this.b = b;
	}

	public A getA() {
		return a;
	}

	public B getB() {
		return b;
	}
}
