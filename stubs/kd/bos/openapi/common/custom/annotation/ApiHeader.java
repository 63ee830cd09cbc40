// Stand-in for the OpenAPI library: a request header of a custom API method.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(ApiHeaders.class)
public @interface ApiHeader {
	String name();

	String desc() default "";

	String example() default "";
}
