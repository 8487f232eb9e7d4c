/*
 * Stand-in for a vendor API that no package registry serves (cn.uc.platform.NativeOpener, the
 * device's launcher for downloaded files). It hands the file to the host through the MIDlet's
 * platformRequest, which MicroEmulator passes on to the desktop.
 */
package cn.uc.platform;

import cn.uc.application.app.WebClient;

import javax.microedition.io.ConnectionNotFoundException;

public class NativeOpener
{
	/**
	 * Starts the application in the file at path (a .jar to install, for example).
	 */
	public static void launch(String path)
	{
		request(path);
	}

	/**
	 * Opens the document at path in the application the host has for its type.
	 */
	public static void openDocument(String path)
	{
		request(path);
	}

	private static void request(String path)
	{
		try
		{
			WebClient.instance.platformRequest("file://" + path);
		}
		catch (ConnectionNotFoundException e)
		{
			throw new RuntimeException(e.toString());
		}
	}
}
