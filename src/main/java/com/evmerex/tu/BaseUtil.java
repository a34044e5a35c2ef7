/*
 * A class with no members of its own; everything comes from BaseLogger.
 */
package com.evmerex.tu;

import com.evmerex.util.BaseLogger;

public class BaseUtil
        extends BaseLogger
{
}
