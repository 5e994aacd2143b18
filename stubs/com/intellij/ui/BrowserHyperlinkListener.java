// Stand-in for the IDE's BrowserHyperlinkListener: opens activated links in the browser.
package com.intellij.ui;

import com.intellij.ide.browsers.BrowserLauncher;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class BrowserHyperlinkListener implements HyperlinkListener {
  @Override
  public void hyperlinkUpdate(HyperlinkEvent e) {
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      hyperlinkActivated(e);
    }
  }

  protected void hyperlinkActivated(HyperlinkEvent e) {
    BrowserLauncher.getInstance().browse(e.getURL() == null ? e.getDescription() : e.getURL().toExternalForm(), null, null);
  }
}
