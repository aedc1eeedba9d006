/*
 * Stand-in for com.facebook.widget.WebDialog of the Facebook SDK 3.x, which no registry here serves. There is no
 * Facebook page to show: show() shows nothing and reports completion at once, with no request sent (no "request"
 * value).
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final OnCompleteListener onCompleteListener;

    private WebDialog(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }

    public void show() {
        if (onCompleteListener != null) {
            onCompleteListener.onComplete(new Bundle(), null);
        }
    }

    public static class RequestsDialogBuilder {
        private OnCompleteListener onCompleteListener;

        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            onCompleteListener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(onCompleteListener);
        }
    }
}
