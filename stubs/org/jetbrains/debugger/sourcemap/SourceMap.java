// Stand-in for the script debugger's SourceMap.
package org.jetbrains.debugger.sourcemap;

public class SourceMap {
}
