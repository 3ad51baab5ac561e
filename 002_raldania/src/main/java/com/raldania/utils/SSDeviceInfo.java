/*
 * Holds compile-time device constants: width 240, height 320, and a serial string.
 */
package com.raldania.utils;


public class SSDeviceInfo
{
	public static final int WIDTH = 240;
	public static final int HEIGHT = 320;
	public static final String SERIAL = "LQNS43001";
}
