// Stand-in for the IDE's annotations library: describes a method's contract for static analysis.
package org.jetbrains.annotations;

import java.lang.annotation.*;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Contract {
  // Unlike the library's Contract, this stub has no pure element.
  String value() default "";
}
