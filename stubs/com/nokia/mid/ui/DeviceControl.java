/*
 * A small stand-in for the Nokia UI API, which no package registry serves. It stands for the
 * phone's vibrator: a desktop has none, so both calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	/** Would run the vibrator at freq for ms milliseconds. */
	public static void startVibra(int freq, long ms)
	{
	}

	/** Would stop the vibrator. */
	public static void stopVibra()
	{
	}
}
