// Stand-in for the IDE's JSON protocol annotation of a method that reads a protocol type.
package org.jetbrains.jsonProtocol;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsonParseMethod {
}
