/*
 * Wraps one text message as a script object named MessageEvent with a single readable and writable
 * data property; the WebSocket wrapper builds one for each string frame it receives.
 */
package com.orange.webcom.sdk.js.event;

import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;

/*
{
  data: string
}
*/

public class MessageEvent extends IdScriptableObject {
  String data;

  @Override
  public String getClassName() {
    return "MessageEvent";
  }

  public MessageEvent() {}

  @JSConstructor
  public MessageEvent(String data) {
    this.data = data;
  }

  @JSGetter("data")
  public String getData() {
    return data;
  }

  @JSSetter("data")
  public void setData(String data) {
    this.data = data;
  }
}
