/*
 * Enumerates the kinds of page resource, ending with the NO_ENUM_CONST constant.
 */
package org.jetbrains.wip.protocol.page;

public enum ResourceType {
  DOCUMENT, STYLESHEET, IMAGE, MEDIA, FONT, _SCRIPT, XHR, FETCH, WEBSOCKET, OTHER, NO_ENUM_CONST
}
