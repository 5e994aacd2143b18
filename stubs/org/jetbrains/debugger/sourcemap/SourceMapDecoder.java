// Stand-in for the script debugger's SourceMapDecoder: decodes a version 3 source map (sources,
// sourceRoot, sourcesContent and the base64 VLQ mappings).
package org.jetbrains.debugger.sourcemap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class SourceMapDecoder {
  private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  public static final Comparator<MappingEntry> MAPPING_COMPARATOR_BY_GENERATED_POSITION = new Comparator<MappingEntry>() {
    @Override
    public int compare(MappingEntry o1, MappingEntry o2) {
      int result = Integer.compare(o1.getGeneratedLine(), o2.getGeneratedLine());
      return result != 0 ? result : Integer.compare(o1.getGeneratedColumn(), o2.getGeneratedColumn());
    }
  };

  static final Comparator<MappingEntry> MAPPING_COMPARATOR_BY_SOURCE_POSITION = new Comparator<MappingEntry>() {
    @Override
    public int compare(MappingEntry o1, MappingEntry o2) {
      int result = Integer.compare(o1.getSourceLine(), o2.getSourceLine());
      return result != 0 ? result : Integer.compare(o1.getSourceColumn(), o2.getSourceColumn());
    }
  };

  public interface SourceResolverFactory {
    @NotNull
    SourceResolver create(@NotNull List<String> sourcesUrl, @Nullable List<String> sourcesContent);
  }

  private SourceMapDecoder() {
  }

  /**
   * Null when the map has no sources; throws com.google.gson.JsonParseException on malformed JSON
   * and IllegalArgumentException on a malformed mapping.
   */
  @Nullable
  public static SourceMap decode(@NotNull String sourceMapData, @NotNull SourceResolverFactory factory) {
    if (sourceMapData.startsWith(")]}")) {
      sourceMapData = sourceMapData.substring(sourceMapData.indexOf('\n') + 1);
    }
    JsonObject map = JsonParser.parseString(sourceMapData).getAsJsonObject();
    List<String> sources = readStrings(map.get("sources"));
    if (sources == null || sources.isEmpty()) {
      return null;
    }
    JsonElement root = map.get("sourceRoot");
    if (root != null && !root.isJsonNull() && !root.getAsString().isEmpty()) {
      String prefix = root.getAsString().endsWith("/") ? root.getAsString() : root.getAsString() + '/';
      for (int i = 0; i < sources.size(); i++) {
        sources.set(i, SourceResolver.isAbsolute(sources.get(i)) ? sources.get(i) : prefix + sources.get(i));
      }
    }
    List<MappingEntry> entries = decodeMappings(map.get("mappings").getAsString());
    return new SourceMap(entries, sources.size(), factory.create(sources, readStrings(map.get("sourcesContent"))));
  }

  @Nullable
  private static List<String> readStrings(@Nullable JsonElement element) {
    if (element == null || !element.isJsonArray()) {
      return null;
    }
    JsonArray array = element.getAsJsonArray();
    List<String> result = new ArrayList<String>(array.size());
    for (JsonElement item : array) {
      result.add(item.isJsonNull() ? null : item.getAsString());
    }
    return result;
  }

  @NotNull
  private static List<MappingEntry> decodeMappings(@NotNull String mappings) {
    List<MappingEntry> entries = new ArrayList<MappingEntry>();
    // source, sourceLine and sourceColumn are relative to the previous segment's, across lines;
    // the generated column is relative within one line only.
    int[] state = new int[4];
    int line = 0;
    int[] position = {0};
    while (position[0] < mappings.length()) {
      char c = mappings.charAt(position[0]);
      if (c == ';') {
        line++;
        state[0] = 0;
        position[0]++;
        continue;
      }
      if (c == ',') {
        position[0]++;
        continue;
      }
      int fields = 0;
      int[] values = new int[5];
      while (position[0] < mappings.length() && mappings.charAt(position[0]) != ',' && mappings.charAt(position[0]) != ';') {
        if (fields == 5) {
          throw new IllegalArgumentException("Too many fields in a segment at " + position[0]);
        }
        values[fields++] = readVlq(mappings, position);
      }
      state[0] += values[0];
      if (fields == 1) {
        entries.add(new MappingEntry(line, state[0], -1, -1, -1));
      }
      else if (fields >= 4) {
        state[1] += values[1];
        state[2] += values[2];
        state[3] += values[3];
        // A fifth field, when present, is read into values[4] and then dropped, and decode never
        // reads the map's names array, so entries here carry no name; the script debugger's
        // decoder gives each entry the name that field points to.
        entries.add(new MappingEntry(line, state[0], state[1], state[2], state[3]));
      }
      else {
        throw new IllegalArgumentException("Segment of " + fields + " fields at line " + line);
      }
    }
    return entries;
  }

  private static int readVlq(@NotNull String text, @NotNull int[] position) {
    int result = 0;
    int shift = 0;
    int digit;
    do {
      if (position[0] >= text.length()) {
        throw new IllegalArgumentException("Unexpected end of mappings");
      }
      digit = BASE64.indexOf(text.charAt(position[0]++));
      if (digit == -1) {
        throw new IllegalArgumentException("Not a base64 digit: " + text.charAt(position[0] - 1));
      }
      result += (digit & 31) << shift;
      shift += 5;
    }
    while ((digit & 32) != 0);
    return (result & 1) == 0 ? result >> 1 : -(result >> 1);
  }
}
