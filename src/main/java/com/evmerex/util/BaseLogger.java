package com.evmerex.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BaseLogger.java
 * Gives subclasses a logger named after their own class, and a shared one for static code.
 */
public abstract class BaseLogger {

	protected static final Logger logger = LoggerFactory.getLogger(BaseLogger.class);

	protected final Logger log = LoggerFactory.getLogger(getClass());
}
