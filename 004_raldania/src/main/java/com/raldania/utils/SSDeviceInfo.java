/*
 * Holds fixed static constants shared by other code: width, height and a serial string.
 */
package com.raldania.utils;

public class SSDeviceInfo {

    public static final int WIDTH=176;
    public static final int HEIGHT=220;

    public static final String SERIAL="LQSEK7001";

}
