// Stand-in for the OpenAPI library: an immutable triple, equal when all three values are.
package kd.bos.openapi.common.util;

import java.util.Objects;

public class Triple<A, B, C> {
	private final A a;
	private final B b;
	private final C c;

	public Triple(A a, B b, C c) {
		this.a = a;
		this.b = b;
		this.c = c;
	}

	public A getA() {
		return a;
	}

	public B getB() {
		return b;
	}

	public C getC() {
		return c;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Triple)) {
			return false;
		}
		Triple<?, ?, ?> t = (Triple<?, ?, ?>) o;
		return Objects.equals(a, t.a) && Objects.equals(b, t.b) && Objects.equals(c, t.c);
	}

	@Override
	public int hashCode() {
		return Objects.hash(a, b, c);
	}

	@Override
	public String toString() {
		return "(" + a + ", " + b + ", " + c + ")";
	}
}
