/*
 * Typed lookups by preference key, through which PrefsHelper reads every setting.
 */
package com.welvitro.collaborator.preferences;

public interface PrefsWrapper
{
	public String getString( String key );

	public String getString( String key, String def );

	public long getLong( String key );

	public boolean getBoolean( String key );
}
