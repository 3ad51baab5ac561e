/*
 * Holds a fixed width, height and serial string as shared public constants.
 */
package com.raldania.utils;

public class SSDeviceInfo
{
    public static final int WIDTH = 128;
    public static final int HEIGHT = 160;
    public static final String SERIAL = "LQSEK5001";
}
