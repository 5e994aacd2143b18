/*
 * Holds an exception's value together with its source text, message text and whether it was
 * uncaught. isUncaught maps the stored boolean to YES or NO.
 */
package org.jetbrains.v8.value;

import com.intellij.util.ThreeState;

import org.jetbrains.debugger.ExceptionDataBase;
import org.jetbrains.debugger.values.Value;

public class V8ExceptionData extends ExceptionDataBase {
  private final String sourceText;
  private final boolean uncaught;
  private final String exceptionText;

  public V8ExceptionData(Value exceptionValue, boolean uncaught, String sourceText, String exceptionText) {
    super(exceptionValue);
    this.uncaught = uncaught;
    this.sourceText = sourceText;
    this.exceptionText = exceptionText;
  }

  public String getSourceText() {
    return sourceText;
  }

  @Override
  public ThreeState isUncaught() {
    // UNSURE is never returned because the flag is always known at construction.
    return uncaught ? ThreeState.YES : ThreeState.NO;
  }

  public String getExceptionMessage() {
    return exceptionText;
  }
}
