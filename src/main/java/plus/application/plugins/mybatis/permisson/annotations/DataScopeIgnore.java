/*
 * Runtime method annotation, documented and marked @Inherited, whose single boolean value defaults
 * to true when it is given no arguments.
 */
package plus.application.plugins.mybatis.permisson.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface DataScopeIgnore {
    boolean value() default true;
}
