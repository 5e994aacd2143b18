// Stand-in for the IDE's annotations library: only marks what may or may not be null.
package org.jetbrains.annotations;

import java.lang.annotation.*;

/**
 * Unlike the library's Nullable, this stub has no value element.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
public @interface Nullable {
}
