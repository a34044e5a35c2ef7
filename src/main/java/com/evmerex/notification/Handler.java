package com.evmerex.notification;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks method to execute when {@code postNotification} is called.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface Handler
{
    String value();

    // An empty event makes value() the event name and auto-generates the handler name instead.
    String event() default "";

    boolean once() default false;
}
