/*
 * A small stand-in for the Nokia UI API, which no package registry serves. It stands for the
 * phone's vibrator: a desktop has none, so both calls do nothing (startVibra only notes the length).
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	/** The length of the last vibration asked for, in ms (0: none yet), for the tests to read. */
	static long lastVibra;

	/** Would run the vibrator at freq for ms milliseconds. */
	public static void startVibra(int freq, long ms)
	{
		lastVibra = ms;
	}

	/** Would stop the vibrator. */
	public static void stopVibra()
	{
	}
}
