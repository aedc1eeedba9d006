/*
 * Stand-in for com.facebook.SessionState of the Facebook SDK 3.x, which no registry here serves: the states that the
 * stand-in Session goes through.
 */
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED,
    CLOSED
}
