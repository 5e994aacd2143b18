package org.jetbrains.v8.protocol;

import java.util.List;

/**
 * {"breakpoint":number,"actual_locations":[{"line","column",...}]}; no locations while no script
 * matches.
 */
public interface SetBreakpointResult {
  int breakpoint();

  /**
   * Empty while no loaded script matches the breakpoint's target.
   */
  List<Location> actualLocations();

  interface Location {
    int line();
  }
}
