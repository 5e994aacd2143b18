/*
 * Keeps a record of the network requests the debugger protocol reports, so other code can look one
 * up by id or check whether a script URL was fetched. The constructor registers handlers on the
 * event map. A request-will-be-sent event creates a RequestInfo in a concurrent map, while
 * loading-failed and response-received events fill in its failure and status fields. A main-frame
 * navigation drops entries from other loaders. Callers send Enable through a command processor to
 * start the events. Resource loads built here carry a marker header that
 * RequestInfo.isSourceMapRequest recognizes.
 */
package org.jetbrains.wip;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.UriUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.wip.protocol.network.Enable;
import org.jetbrains.wip.protocol.network.InitiatorValue;
import org.jetbrains.wip.protocol.network.LoadResourceForFrontend;
import org.jetbrains.wip.protocol.network.LoadingFailedEventData;
import org.jetbrains.wip.protocol.network.RequestValue;
import org.jetbrains.wip.protocol.network.RequestWillBeSentEventData;
import org.jetbrains.wip.protocol.network.ResponseReceivedEventData;
import org.jetbrains.wip.protocol.network.ResponseValue;
import org.jetbrains.wip.protocol.page.FrameNavigatedEventData;
import org.jetbrains.wip.protocol.page.ResourceType;

public class WipNetworkManager {
  private static final String X_SOURCE_MAP_REQUEST_FROM = "X-Source-Map-Request-From";
  /**
   * Marker header added to frontend resource loads; isSourceMapRequest looks for this exact
   * "inspector" value.
   */
  private static final Map<String, String> LOAD_RESOURCE_FOR_FRONTEND_HEADERS = Collections.singletonMap(X_SOURCE_MAP_REQUEST_FROM, "inspector");

  /**
   * Keyed by protocol request id. It is concurrent, so the navigation handler can remove entries
   * while iterating values().
   */
  private final Map<String, RequestInfo> idToRequest = ContainerUtil.newConcurrentMap();

  public WipNetworkManager(EventMap eventMap) {
    eventMap.add(RequestWillBeSentEventData.TYPE, new EventHandler<RequestWillBeSentEventData>() {
      @Override
      public void consume(RequestWillBeSentEventData data, WipVm tab) {
        // A repeated request id replaces the earlier entry, dropping any status already recorded
        // for it.
        idToRequest.put(data.requestId(), new RequestInfo(data.requestId(), data.request(), data.initiator(), data.loaderId()));
      }
    });
    eventMap.add(LoadingFailedEventData.TYPE, new EventHandler<LoadingFailedEventData>() {
      @Override
      public void consume(LoadingFailedEventData data, WipVm tab) {
        RequestInfo request = idToRequest.get(data.requestId());
        // Failures for ids that were never recorded are ignored.
        if (request != null) {
          request.failed = true;
          request.failDescription = data.errorText();
        }
      }
    });
    eventMap.add(ResponseReceivedEventData.TYPE, new EventHandler<ResponseReceivedEventData>() {
      @Override
      public void consume(ResponseReceivedEventData data, WipVm tab) {
        ResponseValue response = data.response();
        // Responses without headers or mime type, or with status 0, are skipped. Such a request
        // keeps statusCode 0 and a null resourceType, so wasRequested never counts it.
        if (response == null || response.headers() == null || response.headers().isEmpty() ||
            StringUtil.isEmpty(response.mimeType()) || response.status() == 0.0) {
          return;
        }

        RequestInfo request = idToRequest.get(data.requestId());
        if (request == null) {
          return;
        }
        // The protocol sends the status as a double; the cast truncates it, e.g. 200.0 becomes
        // 200.
        request.statusCode = (int)response.status();
        request.statusText = response.statusText();
        request.resourceType = data.type();
      }
    });

    eventMap.add(FrameNavigatedEventData.TYPE, new EventHandler<FrameNavigatedEventData>() {
      @Override
      public void consume(FrameNavigatedEventData data, WipVm tab) {
        // Only main-frame navigations prune; a frame with a parent id leaves the map unchanged.
        if (data.frame().parentId() != null) {
          return;
        }

        String loaderId = data.frame().loaderId();
        // Keeps only requests whose loader id equals the loader id of the navigated main frame.
        for (RequestInfo item : idToRequest.values()) {
          if (!item.loaderId.equals(loaderId)) {
            idToRequest.remove(item.requestId);
          }
        }
      }
    });
  }

  /**
   * Because of the marker header, the request this load produces is reported by isSourceMapRequest
   * when its request-will-be-sent event is recorded.
   */
  public LoadResourceForFrontend createLoadResourceForFrontendRequest(@NotNull String frameId, @NotNull String url) {
    return new LoadResourceForFrontend(frameId, url).requestHeaders(LOAD_RESOURCE_FOR_FRONTEND_HEADERS);
  }

  public ActionCallback enable(@NotNull WipCommandProcessor commandProcessor) {
    return commandProcessor.send(new Enable());
  }

  @Nullable
  public RequestInfo getRequest(@Nullable String requestId) {
    // A null or empty id returns null without touching the map.
    return StringUtil.isEmpty(requestId) ? null : idToRequest.get(requestId);
  }

  private static int lengthWithoutParameters(@NotNull String s) {
    // Index of the first character the parameter matcher finds, or -1, in which case the whole
    // string counts.
    int index = UriUtil.PARAM_CHAR_MATCHER.indexIn(s);
    return index < 0 ? s.length() : index;
  }

  /**
   * Matches only SCRIPT or XHR requests and compares URLs up to their parameter part. Both lengths
   * must be equal and those leading characters identical. For example, if both URLs have their
   * parameter part at index 20 and share the first 20 characters, the result is true whatever the
   * parameters are.
   */
  public boolean wasRequested(@NotNull String url) {
    //noinspection ConstantConditions
    int length = lengthWithoutParameters(url);
    for (RequestInfo request : idToRequest.values()) {
      if (request.resourceType == ResourceType._SCRIPT || request.resourceType == ResourceType.XHR) {
        String oUrl = request.value.url();
        //noinspection ConstantConditions
        if (length == lengthWithoutParameters(oUrl) && url.regionMatches(0, oUrl, 0, length)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Request value, initiator and loader id are fixed at creation; failure and status fields are
   * filled in later by the event handlers.
   */
  public static final class RequestInfo {
    private final String loaderId;
    private final String requestId;
    public final RequestValue value;
    public final InitiatorValue initiator;

    private boolean failed;
    private String failDescription;
    private int statusCode;
    private String statusText;
    private ResourceType resourceType;

    private RequestInfo(String requestId, RequestValue value, InitiatorValue initiator, String loaderId) {
      this.requestId = requestId;
      this.value = value;
      this.initiator = initiator;
      this.loaderId = loaderId;
    }

    public boolean isFailed() {
      return failed;
    }

    public boolean isSourceMapRequest() {
      // True only when the original request headers carry the marker value this manager adds.
      return "inspector".equals(value.headers().get(X_SOURCE_MAP_REQUEST_FROM));
    }

    public String getFailDescription() {
      return failDescription;
    }

    public int getStatusCode() {
      return statusCode;
    }

    @Nullable
    public String getStatusText() {
      return statusText;
    }
  }
}
