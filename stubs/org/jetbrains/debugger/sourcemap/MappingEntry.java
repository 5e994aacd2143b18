// Stand-in for the script debugger's MappingEntry: one mapping of a source map, from a generated
// position to a position in a source (lines and columns counted from 0; source -1 when it maps to
// no source).
package org.jetbrains.debugger.sourcemap;

public final class MappingEntry {
  private final int generatedLine;
  private final int generatedColumn;
  private final int source;
  private final int sourceLine;
  private final int sourceColumn;

  public MappingEntry(int generatedLine, int generatedColumn, int source, int sourceLine, int sourceColumn) {
    this.generatedLine = generatedLine;
    this.generatedColumn = generatedColumn;
    this.source = source;
    this.sourceLine = sourceLine;
    this.sourceColumn = sourceColumn;
  }

  public int getGeneratedLine() {
    return generatedLine;
  }

  public int getGeneratedColumn() {
    return generatedColumn;
  }

  public int getSource() {
    return source;
  }

  public int getSourceLine() {
    return sourceLine;
  }

  public int getSourceColumn() {
    return sourceColumn;
  }

  @Override
  public String toString() {
    return generatedLine + ":" + generatedColumn + " -> " + source + ":" + sourceLine + ":" + sourceColumn;
  }
}
