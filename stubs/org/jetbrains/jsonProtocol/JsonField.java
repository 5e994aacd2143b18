// Part of the stand-in JSON protocol framework: names the JSON key a protocol type's method reads,
// where it is not the method's name, and the value read when the key is missing.
package org.jetbrains.jsonProtocol;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsonField {
  String name() default "";

  String defaultValue() default "";
}
