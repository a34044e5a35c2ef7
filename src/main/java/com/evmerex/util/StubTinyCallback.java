package com.evmerex.util;

/**
 * StubTinyCallback.java
 * A {@link TinyCallback} that reports nothing.
 */
public class StubTinyCallback extends TinyCallbackAdapter {
}
