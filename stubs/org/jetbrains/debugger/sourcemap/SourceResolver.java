// Stand-in for the script debugger's SourceResolver: the URLs of a source map's sources, resolved
// against the map's own URL, and their content when the map carries it.
package org.jetbrains.debugger.sourcemap;

import com.intellij.util.Url;
import com.intellij.util.Urls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.net.URI;
import java.util.List;

public final class SourceResolver {
  private final Url[] canonicalizedSources;
  @Nullable
  private final List<String> sourcesContent;

  public SourceResolver(@NotNull List<String> sourcesUrl, boolean filesOnlyInLocalFileSystem, @Nullable Url baseUrl, @Nullable List<String> sourcesContent) {
    this.sourcesContent = sourcesContent;
    canonicalizedSources = new Url[sourcesUrl.size()];
    for (int i = 0; i < canonicalizedSources.length; i++) {
      canonicalizedSources[i] = resolve(sourcesUrl.get(i), baseUrl, filesOnlyInLocalFileSystem);
    }
  }

  public static boolean isAbsolute(@NotNull String path) {
    return path.startsWith("/") || path.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");
  }

  @NotNull
  private static Url resolve(@NotNull String source, @Nullable Url baseUrl, boolean filesOnlyInLocalFileSystem) {
    if (baseUrl == null || source.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
      return source.startsWith("/") ? Urls.newLocalFileUrl(source) : Urls.newFromEncoded(source);
    }
    if (source.startsWith("/") && (filesOnlyInLocalFileSystem || baseUrl.isInLocalFileSystem())) {
      return Urls.newLocalFileUrl(source);
    }
    String base = baseUrl.trimParameters().toExternalForm();
    return Urls.newFromEncoded(URI.create(base).resolve(source.replace(" ", "%20")).normalize().toString());
  }

  @NotNull
  public Url[] getCanonicalizedSources() {
    return canonicalizedSources;
  }

  /**
   * The index of the source with this URL, ignoring its parameters; -1 when none.
   */
  public int getSourceIndex(@NotNull Url url) {
    for (int i = 0; i < canonicalizedSources.length; i++) {
      if (Urls.equals(canonicalizedSources[i], url, true, true)) {
        return i;
      }
    }
    return -1;
  }

  @Nullable
  public String getSourceContent(int index) {
    return sourcesContent == null || index >= sourcesContent.size() ? null : sourcesContent.get(index);
  }
}
