// Stand-in for the OpenAPI library: marks a method as a custom API (number, HTTP method, name).
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiMapping {
	/** API number */
	String value();

	/** GET, POST, PUT or DELETE */
	String method() default "POST";

	String name() default "";
}
