package com.evmerex.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.EventQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The event bus: who is registered by a scan, and which thread counts as inside a handler. */
class TinyNotificationTest {
    private static final AtomicInteger calls = new AtomicInteger();

    static class Listener {
        @EventQueueHandler
        @Handler("counted")
        private static void count() {
            calls.incrementAndGet();
        }
    }

    @Test
    void staticHandlerRunsOnceAndOtherThreadsAreOutside() throws Exception {
        TinyNotification tiny = TinyNotification.getInstance();
        FutureTask<Boolean> inside = new FutureTask<>(tiny::isTiny);
        new Thread(inside).start();
        assertFalse(inside.get());

        // Scanning two instances and the class registers the static handler once.
        tiny.addNotifications(new Listener());
        tiny.addNotifications(new Listener());
        tiny.addNotifications(Listener.class);
        tiny.postNotification("counted");
        EventQueue.invokeAndWait(() -> { });
        assertEquals(1, calls.get());
    }
}
