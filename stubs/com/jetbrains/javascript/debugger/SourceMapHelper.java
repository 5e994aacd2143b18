// Stand-in for the JavaScript debugger's SourceMapHelper: source positions to VM locations.
package com.jetbrains.javascript.debugger;

import com.intellij.javascript.debugger.impl.JSDebugProcess;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Url;
import com.intellij.xdebugger.XSourcePosition;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Script;
import org.jetbrains.debugger.sourcemap.MappingEntry;
import org.jetbrains.debugger.sourcemap.SourceMap;

import java.util.ArrayList;
import java.util.List;

public class SourceMapHelper {
  /**
   * The line's first mapping in each script whose source map has the file, else the line at each
   * URL of the file.
   */
  @NotNull
  public static List<Location> getRawLocations(@NotNull JSDebugProcess<?> process, @NotNull List<Url> urls, @NotNull VirtualFile file, int line) {
    final List<Location> result = new ArrayList<Location>();
    for (Script script : process.getScripts()) {
      processMappingsInLine(script, urls, line, new SourceEntriesProcessor() {
        @Override
        public boolean process(MappingEntry entry) {
          result.add(new Location(getScript().getUrl(), entry.getGeneratedLine(), entry.getGeneratedColumn()));
          return false;
        }
      });
    }
    if (result.isEmpty()) {
      for (Url url : urls) {
        result.add(new Location(url, line));
      }
    }
    return result;
  }

  @NotNull
  public static List<Location> getRawLocations(@NotNull JSDebugProcess<?> process, @NotNull List<Url> urls, @NotNull XSourcePosition position) {
    return getRawLocations(process, urls, position.getFile(), position.getLine());
  }

  // the mappings of the line in the first script whose source map has the file
  public static void processMappingsInLine(@NotNull JSDebugProcess<?> process, @NotNull List<Url> urls, @NotNull VirtualFile file, int line,
                                           @NotNull SourceEntriesProcessor processor) {
    for (Script script : process.getScripts()) {
      if (processMappingsInLine(script, urls, line, processor)) {
        return;
      }
    }
  }

  // false when the script's source map has none of the URLs
  private static boolean processMappingsInLine(Script script, List<Url> urls, int line, SourceEntriesProcessor processor) {
    SourceMap map = script.getSourceMap();
    for (Url url : urls) {
      int index = map == null ? -1 : map.getSourceResolver().getSourceIndex(url);
      if (index != -1) {
        processor.script = script;
        processor.map = map;
        for (MappingEntry entry : map.getSourceMappings(index).getMappings()) {
          if (entry.getSourceLine() == line && !processor.process(entry)) {
            break;
          }
        }
        return true;
      }
    }
    return false;
  }

  public abstract static class SourceEntriesProcessor {
    private Script script;
    private SourceMap map;

    // false to stop
    public abstract boolean process(MappingEntry entry);

    public Script getScript() {
      return script;
    }

    @Nullable
    public SourceMap getMap() {
      return map;
    }
  }
}
