/*
 * Carries a single online flag as a script object named OnlineEvent; the no-argument constructor
 * leaves the flag false, and the script constructor sets it from its argument.
 */
package com.orange.webcom.sdk.js.event;

import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;

public class OnlineEvent extends IdScriptableObject {
  boolean online;

  @Override
  public String getClassName() {
    return "OnlineEvent";
  }

  public OnlineEvent() {}

  @JSConstructor
  public OnlineEvent(boolean online) {
    this.online = online;
  }

  @JSGetter("online")
  public boolean isOnline() {
    return online;
  }

  @JSSetter("online")
  public void setOnline(boolean online) {
    this.online = online;
  }
}
