// Stand-in for the OpenAPI library: describes an API method parameter or a field of a parameter bean.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface ApiParam {
	/** description */
	String value() default "";

	boolean required() default false;

	String example() default "";

	/** parameter name; the compiled name (arg0.. without -parameters) when empty */
	String name() default "";

	boolean pathVariable() default false;
}
