/*
 * Holds the standalone plug-in's bundle id and a logger obtained from the platform for that
 * bundle; log records every message at error severity, including informational ones such as the
 * legacy-import notice.
 */
package com.welvitro.collaborator.standalone;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class Standalone
{
	private Standalone() {}

	public static final String ID = "com.welvitro.collaborator.standalone";

	private static final ILog LOG = Platform.getLog( Platform.getBundle( ID ) );

	public static void log( String message, Throwable throwable )
	{
		LOG.log( new Status( Status.ERROR, ID, 0, message, throwable ) );
	}
}
