/*
 * Typed read access to the plugin's preferences through a PrefsWrapper, with a shared default
 * instance that reads effective values under QUALIFIER via the Eclipse preferences service. Class
 * initialisation registers a listener that calls Collaborator.fireConnectionConfigChanged on every
 * change to the instance-scope node, and builds that default instance, so getPrefs never returns
 * null. getPassword prefers a plain value and otherwise decodes the stored server key.
 */
package com.welvitro.collaborator.preferences;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.utils.Hashing;

import java.security.GeneralSecurityException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

public class PrefsHelper
{
	private static PrefsHelper defaultPrefsHelper;

	private PrefsWrapper prefsWrapper;

	/**
	 * Builds a fresh InstanceScope on each call; listener registration and removal both go through
	 * this node.
	 */
	public static IEclipsePreferences getEclipsePrefsNode()
	{
		return new InstanceScope().getNode( PreferenceConstants.QUALIFIER );
	}

	public PrefsHelper( PrefsWrapper prefsWrapper )
	{

		this.prefsWrapper = prefsWrapper;
	}

	public static PrefsHelper getPrefs()
	{
		return defaultPrefsHelper;
	}

	public static void addPreferenceChangeListener( IEclipsePreferences.IPreferenceChangeListener listener )
	{
		getEclipsePrefsNode().addPreferenceChangeListener( listener );
	}

	public static void removePreferenceChangeListener( IEclipsePreferences.IPreferenceChangeListener listener )
	{
		getEclipsePrefsNode().removePreferenceChangeListener( listener );
	}

	static
	{
		addPreferenceChangeListener( new IEclipsePreferences.IPreferenceChangeListener()
		{
			@Override
			public void preferenceChange( IEclipsePreferences.PreferenceChangeEvent event )
			{
				// Fires for any key, not only connection settings, since no key filter is applied.
				Collaborator.fireConnectionConfigChanged();
			}
		} );

		defaultPrefsHelper = new PrefsHelper( new PrefsWrapper()
		{
			@Override
			public synchronized String getString( String key )
			{
				// Missing keys read as "", and getLong and getBoolean fall back to 0 and false,
				// unless a default scope supplies a value.
				return getString( key, "" );
			}

			@Override
			public synchronized String getString( String key, String def )
			{
				return Platform.getPreferencesService().getString( PreferenceConstants.QUALIFIER, key, def, null );
			}

			@Override
			public synchronized long getLong( String key )
			{
				return Platform.getPreferencesService().getLong( PreferenceConstants.QUALIFIER, key, 0, null );
			}

			@Override
			public synchronized boolean getBoolean( String key )
			{
				return Platform.getPreferencesService().getBoolean( PreferenceConstants.QUALIFIER, key, false, null );
			}
		} );
	}

	public String getUrl()
	{
		// Null-safe trim, so spaces around a URL entered in the preferences are dropped.
		return StringUtils.trim( prefsWrapper.getString( PreferenceConstants.P_URL ) );
	}

	public String getUser()
	{
		return prefsWrapper.getString( PreferenceConstants.P_USER );
	}

	public String getPassword()
	{
		// Both lookups pass a null default, so a key absent from every scope reads as null and the
		// checks below can tell absent from empty; an empty plain password still wins.
		String plainPassword = prefsWrapper.getString( PreferenceConstants.P_PASSWORD, null );
		String obfuscatedPassword = prefsWrapper.getString( PreferenceConstants.P_SERVER_PASS_KEY, null );

		if( plainPassword != null )
		{
			return plainPassword;
		}

		if( obfuscatedPassword != null )
		{
			// The stored key is hex: hex to bytes, through getSecureHash with false, hex to bytes
			// again, then a String in the platform default charset, the same charset getBytes()
			// used when GlobalOptionsMapper stored it.
			byte[] obfuscatedBytes = Hashing.getBytesFromHex( obfuscatedPassword );
			String repHex;
			try
			{
				repHex = Hashing.getSecureHash( obfuscatedBytes, false );
			}
			catch( GeneralSecurityException e )
			{
				Collaborator.log( e );
				// A failure is logged and reported as null, the same result as no password at all.
				return null;
			}
			byte[] passwordBytes = Hashing.getBytesFromHex( repHex );

			return new String( passwordBytes );
		}

		return null;
	}

	public String getHttpProxy()
	{
		return prefsWrapper.getString( PreferenceConstants.P_HTTP_PROXY );
	}

	public String getHttpPort()
	{
		return prefsWrapper.getString( PreferenceConstants.P_HTTP_PORT );
	}

	public boolean shouldDecorateWorkspaceFiles()
	{
		return prefsWrapper.getBoolean( PreferenceConstants.P_DECORATE_WORKSPACE_FILES );
	}

	public long getActionRefresh()
	{
		// 5 when GlobalOptionsMapper initialised the default scope, otherwise 0.
		return prefsWrapper.getLong( PreferenceConstants.P_ACTION_REFRESH );
	}

	public String getSwitchPerspective()
	{
		return prefsWrapper.getString( PreferenceConstants.P_SWITCH_PERSPECTIVE );
	}

	public String getClientGuid()
	{
		return ConfigUtils.getClientGuid();
	}

	public boolean getWarnUnsupportedSCM()
	{
		return prefsWrapper.getBoolean( PreferenceConstants.P_WARN_UNSUPPORTED_SCM );
	}

	public boolean getReviewInEclipse()
	{
		return prefsWrapper.getBoolean( PreferenceConstants.P_REVIEW_IN_ECLIPSE );
	}

	public boolean getIgnoreWhiteSpaceInEclipseEditor()
	{
		return prefsWrapper.getBoolean( PreferenceConstants.P_IGNORE_WHITESPACE_IN_ECLIPSE_EDITOR );
	}

	public boolean getIgnoreSequenceNumberInEclipseEditor()
	{
		return prefsWrapper.getBoolean( PreferenceConstants.P_IGNORE_SEQUENCENUMBER_IN_ECLIPSE_EDITOR );
	}

	public boolean getOverwriteTrustStoreInSSL()
	{
		return prefsWrapper.getBoolean( PreferenceConstants.P_OVERWRITE_TRUSTSTORE_IN_SSL );
	}

	public long getFileHistoryDepth()
	{
		// 10 when GlobalOptionsMapper initialised the default scope, otherwise 0.
		return prefsWrapper.getLong( PreferenceConstants.P_ACTION_FILE_HISTORY );
	}

}
