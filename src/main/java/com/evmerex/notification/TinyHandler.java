/*
 * Contract for one registered callback: how it runs, which notification it serves, and its call
 * count.
 */
package com.evmerex.notification;

public interface TinyHandler {
    void handleNotification(Object... payload);

    String getName();

    String getNotification();

    boolean isOnce();

    boolean isEventQueue();

    int invocationCount();
}
