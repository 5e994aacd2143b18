// Stand-in for the script debugger's SourceMap: a decoded source map, its mappings by generated
// position and, per source, by source position.
package org.jetbrains.debugger.sourcemap;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class SourceMap {
  private final MappingList mappings;
  private final MappingList[] sourceMappings;
  private final SourceResolver sourceResolver;

  SourceMap(@NotNull List<MappingEntry> entries, int sourceCount, @NotNull SourceResolver sourceResolver) {
    this.sourceResolver = sourceResolver;
    mappings = new MappingList(entries, SourceMapDecoder.MAPPING_COMPARATOR_BY_GENERATED_POSITION);
    sourceMappings = new MappingList[sourceCount];
    for (int i = 0; i < sourceCount; i++) {
      List<MappingEntry> ofSource = new ArrayList<MappingEntry>();
      for (MappingEntry entry : entries) {
        if (entry.getSource() == i) {
          ofSource.add(entry);
        }
      }
      sourceMappings[i] = new MappingList(ofSource, SourceMapDecoder.MAPPING_COMPARATOR_BY_SOURCE_POSITION);
    }
  }

  @NotNull
  public MappingList getMappings() {
    return mappings;
  }

  @NotNull
  public MappingList getSourceMappings(int sourceIndex) {
    return sourceMappings[sourceIndex];
  }

  @NotNull
  public SourceResolver getSourceResolver() {
    return sourceResolver;
  }

  /**
   * The source line of the last mapping at or before the generated position; -1 when none.
   */
  public int getSourceLineByRawLocation(int line, int column) {
    MappingEntry found = null;
    for (MappingEntry entry : mappings.getMappings()) {
      if (entry.getGeneratedLine() > line || (entry.getGeneratedLine() == line && entry.getGeneratedColumn() > column)) {
        break;
      }
      if (entry.getGeneratedLine() == line && entry.getSource() != -1) {
        found = entry;
      }
    }
    return found == null ? -1 : found.getSourceLine();
  }
}
