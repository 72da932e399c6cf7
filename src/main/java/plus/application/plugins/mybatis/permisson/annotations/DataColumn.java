/*
 * Runtime method annotation that maps a scope key to a column, with an optional alias defaulting
 * to empty and a value type defaulting to String.
 */
package plus.application.plugins.mybatis.permisson.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DataColumn {
    String alias() default "";

    String column();

    String key();

    Class<?> dataType() default String.class;
}
