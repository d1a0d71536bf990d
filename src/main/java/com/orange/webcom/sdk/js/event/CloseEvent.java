/*
 * Holds the details of a WebSocket closing (a numeric code, a reason text and a clean-close flag)
 * as a script-visible object named CloseEvent, whose three properties scripts can read and write
 * through the annotated getters and setters.
 */
package com.orange.webcom.sdk.js.event;

import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;

public class CloseEvent extends IdScriptableObject {
  int code;
  String reason;
  boolean wasClean;

  @Override
  public String getClassName() {
    return "CloseEvent";
  }

  /**
   * Without arguments the fields keep their Java defaults of 0, null and false.
   */
  public CloseEvent() {}

  /**
   * Backs script-side new CloseEvent(code, reason, wasClean).
   */
  @JSConstructor
  public CloseEvent(int code, String reason, boolean wasClean) {
    this.code = code;
    this.reason = reason;
    this.wasClean = wasClean;
  }

  @JSGetter("code")
  public int getCode() {
    return code;
  }

  @JSSetter("code")
  public void setCode(int code) {
    this.code = code;
  }

  @JSGetter("reason")
  public String getReason() {
    return reason;
  }

  @JSSetter("reason")
  public void setReason(String reason) {
    this.reason = reason;
  }

  @JSGetter("wasClean")
  public boolean isWasClean() {
    return wasClean;
  }

  @JSSetter("wasClean")
  public void setWasClean(boolean wasClean) {
    this.wasClean = wasClean;
  }
}
