// Stand-in for the IDE's JsonReaderEx: a JSON reader over a string, so it can be read later, on
// another thread, and read again through its text.
package org.jetbrains.io;

import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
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

  // as the IDE's reader, these throw no checked exception (a text read fails only on bad JSON)
  @Override
  public JsonToken peek() {
    try {
      return super.peek();
    }
    catch (IOException e) {
      throw new JsonParseException(e);
    }
  }

  @Override
  public String nextString() {
    try {
      return super.nextString();
    }
    catch (IOException e) {
      throw new JsonParseException(e);
    }
  }

  @Override
  public int nextInt() {
    try {
      return super.nextInt();
    }
    catch (IOException e) {
      throw new JsonParseException(e);
    }
  }
}
