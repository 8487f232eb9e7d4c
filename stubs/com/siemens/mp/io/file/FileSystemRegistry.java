/*
 * Stand-in for a vendor API that no package registry serves (com.siemens.mp.io.file). It hands
 * on to the JSR-75 file system that MicroEmulator serves (javax.microedition.io.file).
 */
package com.siemens.mp.io.file;

import java.util.Enumeration;

public class FileSystemRegistry
{
	/**
	 * The names of the mounted roots, each ending in '/'.
	 */
	public static Enumeration listRoots()
	{
		return javax.microedition.io.file.FileSystemRegistry.listRoots();
	}
}
