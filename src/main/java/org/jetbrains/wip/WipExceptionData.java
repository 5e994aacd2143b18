/*
 * Exception data whose thrown value is held by the shared base class.
 */
package org.jetbrains.wip;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.ExceptionDataBase;
import org.jetbrains.debugger.values.Value;

final class WipExceptionData extends ExceptionDataBase {
  WipExceptionData(@NotNull Value exceptionValue) {
    super(exceptionValue);
  }
}
