// Stand-in for the IDE platform's Url implementation: the value that Urls creates.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.CharPercentEscaper;

import java.util.Objects;

class UrlImpl implements Url {
  /**
   * Besides the unreserved characters, these stay as they are in an encoded path.
   */
  private static final String PATH_CHARS = "/!$&'()*+,;=:@";

  private final String scheme;
  private final String authority;
  private final String path;
  private final String parameters;

  UrlImpl(@Nullable String scheme, @Nullable String authority, @NotNull String path, @NotNull String parameters) {
    this.scheme = scheme;
    this.authority = authority;
    this.path = path;
    this.parameters = parameters;
  }

  @NotNull
  @Override
  public String getPath() {
    return path;
  }

  @Nullable
  @Override
  public String getScheme() {
    return scheme;
  }

  @Nullable
  @Override
  public String getAuthority() {
    return authority;
  }

  @NotNull
  @Override
  public String getParameters() {
    return parameters;
  }

  @Override
  public boolean isInLocalFileSystem() {
    return "file".equalsIgnoreCase(scheme);
  }

  @NotNull
  @Override
  public String toExternalForm() {
    return toString(true);
  }

  @NotNull
  @Override
  public String toDecodedForm() {
    return toString(false);
  }

  @NotNull
  private String toString(boolean encode) {
    StringBuilder builder = new StringBuilder();
    if (scheme != null) {
      builder.append(scheme).append(':');
    }
    if (authority != null) {
      builder.append("//").append(authority);
    }
    if (encode) {
      for (int i = 0; i < path.length(); ) {
        int codePoint = path.codePointAt(i);
        char c = path.charAt(i);
        if (codePoint < 128 && (CharPercentEscaper.isSafe(c) || PATH_CHARS.indexOf(c) >= 0)) {
          builder.append(c);
        }
        else {
          CharPercentEscaper.escape(codePoint, builder);
        }
        i += Character.charCount(codePoint);
      }
    }
    else {
      builder.append(path);
    }
    return builder.append(parameters).toString();
  }

  @NotNull
  @Override
  public Url trimParameters() {
    return parameters.isEmpty() ? this : new UrlImpl(scheme, authority, path, "");
  }

  @Override
  public boolean equalsIgnoreParameters(@Nullable Url url) {
    return Urls.equals(this, url, true, true);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof UrlImpl)) {
      return false;
    }
    UrlImpl other = (UrlImpl)o;
    return Objects.equals(scheme, other.scheme) && Objects.equals(authority, other.authority) && path.equals(other.path) &&
           parameters.equals(other.parameters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scheme, authority, path, parameters);
  }

  @Override
  public String toString() {
    return toExternalForm();
  }
}
