// Stand-in for the script debugger's mapping list: mappings in one order (by generated or by
// source position).
package org.jetbrains.debugger.sourcemap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class MappingList {
  private final List<MappingEntry> mappings;

  MappingList(@NotNull List<MappingEntry> mappings, @NotNull Comparator<MappingEntry> comparator) {
    this.mappings = new ArrayList<MappingEntry>(mappings);
    this.mappings.sort(comparator);
  }

  @NotNull
  public List<MappingEntry> getMappings() {
    return mappings;
  }

  /**
   * The mapping after entry, in this list's order.
   */
  @Nullable
  public MappingEntry getNext(@NotNull MappingEntry entry) {
    int index = mappings.indexOf(entry);
    return index < 0 || index + 1 >= mappings.size() ? null : mappings.get(index + 1);
  }
}
