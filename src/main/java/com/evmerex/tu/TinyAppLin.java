/*
 * Linux window that reuses every look-and-feel and dialog behaviour of TinyAppWin.
 */
package com.evmerex.tu;

public class TinyAppLin extends TinyAppWin {
}
