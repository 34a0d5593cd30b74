package com.honeywell.swiftdecoderwedge.utils;

/**
 * Kinds of toast messages shown by ToastHelper. ToastHelper styles only SUCCESS, IMPORTANT and
 * CRITICAL, so WARNING shares IMPORTANT's value and ERROR and FAILURE share CRITICAL's.
 */
public final class MessageType {
    public static final int INFO = 0;
    public static final int SUCCESS = 1;
    public static final int IMPORTANT = 2;
    public static final int CRITICAL = 3;
    public static final int WARNING = IMPORTANT;
    public static final int ERROR = CRITICAL;
    public static final int FAILURE = CRITICAL;

    private MessageType() {
    }
}
