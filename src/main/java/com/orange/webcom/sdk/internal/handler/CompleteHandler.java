/*
 * Forwards a script completion to an argument-free OnComplete call; built with once set to true,
 * so the registry drops it on its first answer.
 */
package com.orange.webcom.sdk.internal.handler;

import com.orange.webcom.sdk.OnComplete;

import java.util.Arrays;

public class CompleteHandler extends Handler<OnComplete> {

    private static final String TAG = "CompleteHandler";

    public CompleteHandler(OnComplete callback) {
        super(true, callback);
        methods = Arrays.asList(Methods.onComplete, Methods.onError);
    }

    @Override
    public void handleCompleted(Object args) {
        callback.onComplete();
    }

}
