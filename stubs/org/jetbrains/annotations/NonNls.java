// Stand-in for the IDE's annotations library: marks a string that is not to be translated.
package org.jetbrains.annotations;

import java.lang.annotation.*;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface NonNls {
}
