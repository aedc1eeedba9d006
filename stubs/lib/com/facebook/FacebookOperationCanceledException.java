/*
 * Stand-in for com.facebook.FacebookOperationCanceledException of the Facebook SDK 3.x, which no registry here
 * serves: the error of a dialog that the user cancelled.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
