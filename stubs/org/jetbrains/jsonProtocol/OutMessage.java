// Stand-in for the IDE's JSON protocol OutMessage: the arguments of an outgoing message, written
// with Gson's JsonWriter into an object that is already open.
package org.jetbrains.jsonProtocol;

import com.google.gson.stream.JsonWriter;
import gnu.trove.TIntArrayList;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

public abstract class OutMessage {
  private final StringWriter out = new StringWriter();
  public final JsonWriter writer = new JsonWriter(out);
  private String arguments;

  protected OutMessage() {
    try {
      writer.beginObject();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Closes the arguments object (once) and returns its text.
   */
  @NotNull
  protected final String getArguments() {
    if (arguments == null) {
      try {
        writer.endObject();
        writer.close();
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
      arguments = out.toString();
    }
    return arguments;
  }

  protected final void writeInt(String name, int value) {
    try {
      writer.name(name).value(value);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  protected final void writeDouble(String name, double value) {
    try {
      writer.name(name).value(value);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  protected final void writeString(String name, String value) {
    try {
      writer.name(name).value(value);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  protected final void writeBoolean(String name, boolean value) {
    try {
      writer.name(name).value(value);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  protected final void writeIntArray(String name, int[] values) {
    TIntArrayList list = new TIntArrayList(values.length);
    list.add(values);
    writeIntList(name, list);
  }

  protected final void writeSingletonIntArray(String name, int value) {
    writeIntArray(name, new int[]{value});
  }

  protected final void writeIntList(String name, TIntArrayList values) {
    try {
      writer.name(name).beginArray();
      for (int i = 0; i < values.size(); i++) {
        writer.value(values.get(i));
      }
      writer.endArray();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  protected final void writeMap(String name, Map<String, String> map) {
    try {
      writer.name(name).beginObject();
      for (Map.Entry<String, String> entry : map.entrySet()) {
        writer.name(entry.getKey()).value(entry.getValue());
      }
      writer.endObject();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * A JSON string literal of text.
   */
  @NotNull
  protected static String quote(@NotNull String text) {
    StringWriter out = new StringWriter();
    try {
      new JsonWriter(out).value(text).close();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
    return out.toString();
  }
}
