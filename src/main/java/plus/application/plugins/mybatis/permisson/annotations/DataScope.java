/*
 * Runtime method annotation that groups DataColumn entries, with optional scope names and an
 * exists SQL string, each empty by default.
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
public @interface DataScope {
    String[] withScopes() default {};

    DataColumn[] values();

    String existsSql() default "";
}
