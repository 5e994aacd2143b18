// Stand-in for the IDE's JSON protocol marker of requests whose reply carries a result, read by
// the request's method name.
package org.jetbrains.jsonProtocol;

public interface RequestWithResponse {
}
