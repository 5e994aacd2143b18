// Stand-in for the IDE platform's Urls: creating, parsing and comparing Url values.
package com.intellij.util;

import com.intellij.util.io.URLUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class Urls {
  /**
   * A URL without authority: newUri("vm", "42") has path "42" and reads "vm:42".
   */
  @NotNull
  public static Url newUri(@NotNull String scheme, @NotNull String path) {
    return new UrlImpl(scheme, null, path, "");
  }

  /**
   * A "file" URL of a local path (not encoded; '\' becomes '/').
   */
  @NotNull
  public static Url newLocalFileUrl(@NotNull String path) {
    return new UrlImpl("file", "", path.replace('\\', '/'), "");
  }

  /**
   * Like parseEncoded, but fails on text that is no URL.
   */
  @NotNull
  public static Url newFromEncoded(@NotNull String url) {
    Url result = parseEncoded(url);
    if (result == null) {
      throw new IllegalArgumentException("Not a URL: " + url);
    }
    return result;
  }

  /**
   * Parses "scheme://authority/path?query#fragment", "scheme:path" (as "about:blank") and, without
   * a scheme, an absolute path (a local file) or a relative one (scheme and authority null). The
   * path is percent-decoded; the parameters are kept as they are. Null for an empty text.
   */
  @Nullable
  public static Url parseEncoded(@NotNull String url) {
    if (url.isEmpty()) {
      return null;
    }
    String scheme = null;
    String authority = null;
    String rest = url;
    if (URLUtil.containsScheme(url)) {
      int colon = url.indexOf(':');
      scheme = url.substring(0, colon);
      rest = url.substring(colon + 1);
      if (rest.startsWith("//")) {
        int end = 2;
        while (end < rest.length() && "/?#".indexOf(rest.charAt(end)) < 0) {
          end++;
        }
        authority = rest.substring(2, end);
        rest = rest.substring(end);
      }
      else if (scheme.equalsIgnoreCase("file")) {
        authority = "";
      }
    }
    else if (rest.startsWith("/") || rest.startsWith("\\") || (rest.length() > 2 && rest.charAt(1) == ':')) {
      scheme = "file";
      authority = "";
      rest = rest.replace('\\', '/');
    }

    int parametersStart = rest.length();
    for (int i = 0; i < rest.length(); i++) {
      if (rest.charAt(i) == '?' || rest.charAt(i) == '#') {
        parametersStart = i;
        break;
      }
    }
    String path = decode(rest.substring(0, parametersStart));
    if (path.isEmpty() && authority != null && !authority.isEmpty()) {
      path = "/";
    }
    return new UrlImpl(scheme, authority, path, rest.substring(parametersStart));
  }

  /**
   * Schemes and authorities are compared ignoring case; paths and parameters as caseSensitive says.
   */
  public static boolean equals(@Nullable Url url1, @Nullable Url url2, boolean caseSensitive, boolean ignoreParameters) {
    if (url1 == null || url2 == null) {
      return url1 == url2;
    }
    return equals(url1.getScheme(), url2.getScheme(), false) &&
           equals(url1.getAuthority(), url2.getAuthority(), false) &&
           equals(url1.getPath(), url2.getPath(), caseSensitive) &&
           (ignoreParameters || equals(url1.getParameters(), url2.getParameters(), caseSensitive));
  }

  /**
   * True when url equals one of urls, parameters ignored.
   */
  public static boolean equalsIgnoreParameters(@NotNull Url url, @NotNull List<Url> urls, boolean caseSensitive) {
    for (Url other : urls) {
      if (equals(url, other, caseSensitive, true)) {
        return true;
      }
    }
    return false;
  }

  private static boolean equals(@Nullable String s1, @Nullable String s2, boolean caseSensitive) {
    if (s1 == null || s2 == null) {
      return s1 == s2;
    }
    return caseSensitive ? s1.equals(s2) : s1.equalsIgnoreCase(s2);
  }

  /**
   * Decodes each %XX as a UTF-8 byte; leaves '+' and malformed escapes as they are.
   */
  @NotNull
  private static String decode(@NotNull String s) {
    if (s.indexOf('%') < 0) {
      return s;
    }
    StringBuilder builder = new StringBuilder();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int i = 0; i < s.length(); ) {
      int high = i + 2 < s.length() && s.charAt(i) == '%' ? Character.digit(s.charAt(i + 1), 16) : -1;
      int low = high == -1 ? -1 : Character.digit(s.charAt(i + 2), 16);
      if (low != -1) {
        bytes.write(high * 16 + low);
        i += 3;
        continue;
      }
      if (bytes.size() > 0) {
        builder.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        bytes.reset();
      }
      builder.append(s.charAt(i++));
    }
    return builder.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).toString();
  }
}
