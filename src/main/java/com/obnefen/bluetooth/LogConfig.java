/*
 * A mutable global switch that every debug log call checks first.
 */
package com.obnefen.bluetooth;

public class LogConfig {
	public static boolean debug = true;
}
