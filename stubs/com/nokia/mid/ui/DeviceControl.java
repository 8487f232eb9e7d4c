/*
 * Stand-in for a vendor API that no package registry serves (com.nokia.mid.ui.DeviceControl).
 * It plays the device: it keeps the level last set for each light, as the real class would
 * hand it to the back-light.
 */
package com.nokia.mid.ui;

import java.util.Hashtable;

public class DeviceControl
{
	private static final Hashtable levels = new Hashtable();

	/**
	 * Sets light num (0 is the display back-light) to level, 0 (off) to 100.
	 */
	public static void setLights(int num, int level)
	{
		levels.put(new Integer(num), new Integer(level));
	}
}
