// Stand-in for the IDE's JsonReaderEx: a JSON reader over a string, so it can be read later, on
// another thread, and read again through its text.
package org.jetbrains.io;

import com.google.gson.stream.JsonReader;
import org.jetbrains.annotations.NotNull;

import java.io.StringReader;

public class JsonReaderEx extends JsonReader {
  private final String text;

  public JsonReaderEx(@NotNull CharSequence text) {
    super(new StringReader(text.toString()));
    this.text = text.toString();
  }

  /**
   * The whole text this reader was made from.
   */
  @NotNull
  public String getText() {
    return text;
  }
}
