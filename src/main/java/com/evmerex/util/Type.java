/*
 * Library kinds passed as the Type argument of the TinyLib and TinyPkg constructors.
 */
package com.evmerex.util;

public enum Type {

	JAR, NATIVEMAC, NATIVEMAC64, NATIVEWIN, NATIVELIN, NATIVELIN64, PACKAGE

}
