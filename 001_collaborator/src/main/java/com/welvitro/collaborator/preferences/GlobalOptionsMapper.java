/*
 * Keeps the client's global options and the plugin's Eclipse preferences in step in both
 * directions. At default-initialisation time the global options, loaded once and cached in a
 * static field, are copied into the default scope along with fixed defaults, and this instance
 * then registers as a listener on the instance-scope node. Later changes to a mapped preference
 * key are looked up in PREFS_TO_OPTIONS and written back through ConfigUtils, while unmapped keys
 * are ignored. setGlobalOptions replaces the cached options before the next copy.
 */
package com.welvitro.collaborator.preferences;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.utils.Hashing;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class GlobalOptionsMapper extends AbstractPreferenceInitializer implements
		IEclipsePreferences.IPreferenceChangeListener
{

	/**
	 * Lazily loaded cache shared by all static methods; it stays null until getGlobalOptions or
	 * setGlobalOptions assigns it.
	 */
	private static IGlobalOptions options;

	private static IGlobalOptions getGlobalOptions()
	{
		// Loads on the first call only; after an IOException the empty GlobalOptions fallback is
		// cached too, so loading is not retried.
		if( options == null )
		{
			try
			{
				options = ConfigUtils.loadConfigFiles().getA();
			}
			catch( IOException ex )
			{
				Collaborator.log( "Error loading global options", ex );
				options = new GlobalOptions();
			}
		}
		return options;
	}

	public static void setGlobalOptions( IGlobalOptions options )
	{
		GlobalOptionsMapper.options = options;
	}

	private static void set( IEclipsePreferences prefs, String prefKey, String value )
	{
		// Null and "" both remove the key, so a blank option leaves no entry in the node instead
		// of an empty string.
		if( !StringUtils.isEmpty( value ) )
			prefs.put( prefKey, value );
		else
			prefs.remove( prefKey );
	}

	private static void set( IEclipsePreferences prefs, String prefKey, Boolean value )
	{
		if( value != null )
			prefs.putBoolean( prefKey, value );
		else
			prefs.remove( prefKey );
	}

	public static void initPrefsFromGlobalOptions( IEclipsePreferences prefs )
	{
		IGlobalOptions options = getGlobalOptions();

		try
		{
			URL url = options.getUrl();
			set( prefs, PreferenceConstants.P_URL, url != null ? url.toExternalForm() : null );
			set( prefs, PreferenceConstants.P_USER, options.getUser() );
			set( prefs, PreferenceConstants.P_SERVER_PASS_KEY,
					Hashing.getSecureHash( StringUtils.defaultString( options.getPassword() ).getBytes(), true ) );
			set( prefs, PreferenceConstants.P_HTTP_PROXY, options.getServerProxyHost() );
			set( prefs, PreferenceConstants.P_HTTP_PORT, options.getServerProxyPort() );
			set( prefs, PreferenceConstants.EXTERNAL_DIFF_SINGLE_FILE_COMMAND, ConfigUtils.getExternalDiffSingleFileCommand() );
			set( prefs, PreferenceConstants.EXTERNAL_DIFF_SINGLE_FILE_ARGUMENTS, ConfigUtils.getExternalDiffSingleFileCommandArgs() );
			set( prefs, PreferenceConstants.EXTERNAL_DIFF_MULTIPLE_FILES_COMMAND, ConfigUtils.getExternalDiffMultipleFilesCommand() );
			set( prefs, PreferenceConstants.EXTERNAL_DIFF_MULTIPLE_FILES_ARGUMENTS, ConfigUtils.getExternalDiffMultipleFilesCommandArgs() );
		}
		catch( Exception e )
		{
			// Fallback for any failure above: entries already written stay, the five connection
			// keys are rewritten with put so blanks become "" instead of being removed, and the
			// external diff keys are left as they were.
			Collaborator.log( e );

			prefs.put( PreferenceConstants.P_URL, ObjectUtils.toString( options.getUrl(), "" ) );
			prefs.put( PreferenceConstants.P_USER, StringUtils.defaultString( options.getUser() ) );
			try
			{
				prefs.put( PreferenceConstants.P_SERVER_PASS_KEY,
						StringUtils.defaultString( Hashing.getSecureHash(
								StringUtils.defaultString( options.getPassword() ).getBytes(), true ) ) );
			}
			catch( GeneralSecurityException e1 )
			{
				Collaborator.log( e1 );
				// If hashing fails here as well, the key is stored as "".
				prefs.put( PreferenceConstants.P_SERVER_PASS_KEY, "" );
			}
			prefs.put( PreferenceConstants.P_HTTP_PROXY, StringUtils.defaultString( options.getServerProxyHost() ) );
			prefs.put( PreferenceConstants.P_HTTP_PORT, StringUtils.defaultString( options.getServerProxyPort() ) );
		}
	}

	private static interface IPrefMapper
	{
		public void save( String prefValue );
	}

	/**
	 * Maps preference keys to writers for the global configuration; preferenceChange consults it,
	 * and only the nine keys registered below are ever written back.
	 */
	private static final Map<String, IPrefMapper> PREFS_TO_OPTIONS = new HashMap<String, IPrefMapper>();
	static
	{
		PREFS_TO_OPTIONS.put( PreferenceConstants.P_URL, new GlobalOptionsPrefMapper( "url" ) );
		PREFS_TO_OPTIONS.put( PreferenceConstants.P_USER, new GlobalOptionsPrefMapper( "user" ) );
		PREFS_TO_OPTIONS.put( PreferenceConstants.P_SERVER_PASS_KEY, new GlobalOptionsPrefMapper( "server-pass-key" )
		{
			@Override
			public void save( String prefValue )
			{
				// The preference holds the encoded key; the global option stores the decoded password
				prefValue = PrefsHelper.getPrefs().getPassword();
				try
				{
					ConfigUtils.saveConfig( "password", prefValue );
				}
				catch( Exception e )
				{
					Collaborator.log( "Could not save global option 'password'", e );
				}
			}
		} );
		PREFS_TO_OPTIONS.put( PreferenceConstants.P_HTTP_PROXY, new GlobalOptionsPrefMapper( "server-proxy-host" ) );
		PREFS_TO_OPTIONS.put( PreferenceConstants.P_HTTP_PORT, new GlobalOptionsPrefMapper( "server-proxy-port" ) );

		// The four external diff writers call ConfigUtils without a try/catch, so anything they
		// throw leaves preferenceChange; command values are wrapped in a File first.
		PREFS_TO_OPTIONS.put( PreferenceConstants.EXTERNAL_DIFF_SINGLE_FILE_COMMAND, new IPrefMapper()
		{
			@Override
			public void save( String prefValue )
			{
				ConfigUtils.saveExternalDiffSingleFileCommand( new File( prefValue ) );
			}
		} );
		PREFS_TO_OPTIONS.put( PreferenceConstants.EXTERNAL_DIFF_SINGLE_FILE_ARGUMENTS, new IPrefMapper()
		{
			@Override
			public void save( String prefValue )
			{
				ConfigUtils.saveExternalDiffSingleFileCommandArgs( prefValue );
			}
		} );
		PREFS_TO_OPTIONS.put( PreferenceConstants.EXTERNAL_DIFF_MULTIPLE_FILES_COMMAND, new IPrefMapper()
		{
			@Override
			public void save( String prefValue )
			{
				ConfigUtils.saveExternalDiffMultipleFilesCommand( new File( prefValue ) );
			}
		} );
		PREFS_TO_OPTIONS.put( PreferenceConstants.EXTERNAL_DIFF_MULTIPLE_FILES_ARGUMENTS, new IPrefMapper()
		{
			@Override
			public void save( String prefValue )
			{
				ConfigUtils.saveExternalDiffMultipleFilesCommandArgs( prefValue );
			}
		} );
	}

	/**
	 * Called by the Eclipse preference framework to fill the default scope: global options go in
	 * first, then fixed defaults of refresh 5, file history 10, perspective switching "prompt" and
	 * three flags set to true.
	 */
	@Override
	public void initializeDefaultPreferences()
	{
		IEclipsePreferences defaultPrefs = new DefaultScope().getNode( PreferenceConstants.QUALIFIER );

		initPrefsFromGlobalOptions( defaultPrefs );

		defaultPrefs.putBoolean( PreferenceConstants.P_DECORATE_WORKSPACE_FILES, true );
		defaultPrefs.putInt( PreferenceConstants.P_ACTION_REFRESH, 5 );
		defaultPrefs.putInt( PreferenceConstants.P_ACTION_FILE_HISTORY, 10 );

		defaultPrefs.put( PreferenceConstants.P_SWITCH_PERSPECTIVE, "prompt" );
		defaultPrefs.putBoolean( PreferenceConstants.P_WARN_UNSUPPORTED_SCM, true );
		defaultPrefs.putBoolean( PreferenceConstants.P_REVIEW_IN_ECLIPSE, true );

		// Registering here means write-back starts only after the defaults are in place.
		PrefsHelper.addPreferenceChangeListener( this );
	}

	@Override
	public void preferenceChange( IEclipsePreferences.PreferenceChangeEvent event )
	{
		String prefKey = event.getKey();
		IPrefMapper prefMapper = PREFS_TO_OPTIONS.get( prefKey );
		if( prefMapper != null )
		{
			// Reads the effective value across scopes instead of the event's new value, so
			// removing an instance-scope value writes back the default-scope value, or "" when
			// there is none.
			String value = Platform.getPreferencesService().getString( PreferenceConstants.QUALIFIER, prefKey, "", null );
			prefMapper.save( value );
		}
	}

	private static class GlobalOptionsPrefMapper implements IPrefMapper
	{
		private final String optionKey;

		public GlobalOptionsPrefMapper( String optionKey )
		{
			this.optionKey = optionKey;
		}

		@Override
		public void save( String prefValue )
		{
			try
			{
				// Failures are logged with the option key and not propagated, so preferenceChange
				// returns normally.
				ConfigUtils.saveConfig( optionKey, prefValue );
			}
			catch( Exception e )
			{
				Collaborator.log( "Could not save global option '" + optionKey + "'", e );
			}
		}
	}
}
