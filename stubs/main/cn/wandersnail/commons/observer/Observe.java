// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.observer;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an observer method that an {@link Observable} may call; required only when the
 * Observable was made with observeAnnotationRequired.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Observe {
}
