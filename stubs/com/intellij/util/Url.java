// Stand-in for the IDE platform's Url: a parsed URL (scheme, authority, decoded path and the
// "?query#fragment" parameters), compared by all four.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Url {
  /**
   * Decoded: "http://h/a%20b.js" has path "/a b.js".
   */
  @NotNull
  String getPath();

  /**
   * Null for a relative URL.
   */
  @Nullable
  String getScheme();

  /**
   * Null when the URL has no "//" part (as "vm:42"); "" for a local file.
   */
  @Nullable
  String getAuthority();

  /**
   * "" when there are none, else the text from the first "?" or "#" on, as it was given.
   */
  @NotNull
  String getParameters();

  boolean isInLocalFileSystem();

  /**
   * The URL with its path percent-encoded.
   */
  @NotNull
  String toExternalForm();

  /**
   * The URL with its path as it is, not encoded.
   */
  @NotNull
  String toDecodedForm();

  @NotNull
  Url trimParameters();

  boolean equalsIgnoreParameters(@Nullable Url url);
}
