/*
 * Keeps the saved SCM profiles, each stored as a properties file named <name>.options in a
 * profiles folder under the preference directory, next to an optional <name>.dialogSettings file.
 * load reads every options file into a ScmConfig named after the file. When the folder is missing,
 * load instead imports profiles from a legacy preferences file, saves each as a new profile and
 * then creates the folder. add writes a profile under a file lock and remove deletes its files.
 * Both then notify listeners, which sit in a static list shared by every manager.
 */
package com.welvitro.collaborator.standalone;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ScmOptions;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.utils.Hashing;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOExceptionWithCause;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;

public class ScmConfigManager
{
	private final static String PROFILES = "profiles";

	/**
	 * This live list is handed out by getScmConfigs; add appends only profiles that had no name,
	 * and remove drops the given one.
	 */
	private final List<ScmConfig> scmConfigs;

	public List<ScmConfig> getScmConfigs()
	{
		return scmConfigs;
	}

	private ScmConfigManager( List<ScmConfig> scmConfigs )
	{
		this.scmConfigs = scmConfigs;
	}

	public static ScmConfigManager load( IProgressMonitor monitor ) throws IOException
	{
		File profilesDir = new File( ConfigUtils.getPreferenceDirectory(), PROFILES );
		if( !profilesDir.exists() )
		{
			ScmConfigManager manager = new ScmConfigManager( Lists.<ScmConfig> newArrayList() );
			for( ScmConfig config : loadLegacy() )
				manager.add( config );

			// Because the folder exists from now on, later loads skip the legacy import; add has
			// already created it if any legacy profile was saved.
			FileUtils.forceMkdir( profilesDir );
			return manager;
		}
		List<ScmConfig> configs = Lists.newArrayList();
		// The base name becomes the profile name, so a file work.options yields name work, and
		// getFile maps that name back to the same file.
		for( File configFile : profilesDir.listFiles( ( FileFilter )FileFilterUtils.suffixFileFilter( "options" ) ) )
		{
			IScmOptions scmOptions = ConfigUtils.loadConfigFile( configFile ).getB();
			ScmConfig config = new ScmConfig( scmOptions );
			config.name = FilenameUtils.getBaseName( configFile.getName() );
			configs.add( config );
		}
		return new ScmConfigManager( configs );
	}

	private static List<ScmConfig> loadLegacy()
	{
		Standalone.log( "Loading SCM Configurations from legacy format", null );
		File prefsFile = new File( ConfigUtils.getPreferenceDirectory(),
				"instance/.metadata/.plugins/org.eclipse.core.runtime/.settings/com.welvitro.collaborator.prefs" );

		if( !prefsFile.isFile() )
		{
			Standalone.log( "Legacy SCM Configuration prefs file '" + prefsFile + "' does not exist", null );
			return Collections.emptyList();
		}

		Properties prefs = new Properties();

		InputStream prefsStream = null;
		try
		{
			prefsStream = new FileInputStream( prefsFile );
			prefs.load( prefsStream );
		}
		catch( IOException e )
		{
			Standalone.log( "Error reading legacy prefs file", e );
			return Collections.emptyList();
		}
		finally
		{
			IOUtils.closeQuietly( prefsStream );
		}

		// Legacy keys look like scmConfigs/<id>/<option>; for example, scmConfigs/3/path gives id
		// 3 and option path, and all keys sharing an id are grouped into one profile.
		Pattern keyPattern = Pattern.compile( "scmConfigs/(\\d+)/(.*)" );
		Map<String, Map<String, String>> configEntriesById = Maps.newHashMap();

		for( Entry<Object, Object> propEntry : prefs.entrySet() )
		{
			String key = ( String )propEntry.getKey();
			String value = ( String )propEntry.getValue();

			Matcher matcher = keyPattern.matcher( key );
			if( !matcher.matches() )
				continue;

			String prefId = matcher.group( 1 );
			String configKey = matcher.group( 2 );
			// Dialog settings entries are dropped and never reach the options bean.
			if( configKey.startsWith( "Dialog Settings" ) )
				continue;

			if( !configEntriesById.containsKey( prefId ) )
				configEntriesById.put( prefId, Maps.<String, String> newHashMap() );

			configEntriesById.get( prefId ).put( configKey, value );
		}

		List<ScmConfig> configs = Lists.newArrayListWithExpectedSize( configEntriesById.size() );
		for( Map<String, String> configEntries : configEntriesById.values() )
		{
			ScmOptions options = new ScmOptions();
			// Matching keys fill the options as far as they can; the path entry is then applied
			// separately as the current directory when it is not blank.
			ValidateBeanUtils.loadFromMapBestEffort( configEntries, options );
			String path = configEntries.get( "path" );
			if( StringUtils.isNotBlank( path ) )
				options.setCurrentDirectory( new File( path ) );

			// Legacy profiles carry no name, so the add calls in load give each a new GUID file
			// and append it to the list.
			configs.add( new ScmConfig( options ) );
		}
		return configs;
	}

	public void add( IScmOptions options ) throws IOException
	{
		ScmConfig config = new ScmConfig( options );
		add( config );
	}

	private static File getFile( ScmConfig config )
	{
		return new File( new File( ConfigUtils.getPreferenceDirectory(), PROFILES ), config.name + ".options" );
	}

	public static File getDialogSettingsFile( ScmConfig config )
	{
		return new File( new File( ConfigUtils.getPreferenceDirectory(), PROFILES ), config.name + ".dialogSettings" );
	}

	public void add( final ScmConfig config ) throws IOException
	{
		boolean isNew = false;
		// A profile without a name counts as new and gets a GUID as its name; it joins the list
		// only after its file is written, so a failed save leaves the list as it was.
		if( config.name == null )
		{
			isNew = true;
			config.name = Hashing.getGuid();
		}
		Properties props = new Properties();
		try
		{
			// The security exception comes from encrypting password-type options and is rethrown
			// as an IOException so callers handle only one failure type.
			ValidateBeanUtils.saveToMap( props, ( ScmOptions )config.getOptions(), new ScmOptions() );
		}
		catch( GeneralSecurityException e )
		{
			throw new IOExceptionWithCause( "Error encrypting password-type option", e );
		}
		File configFile = getFile( config );
		FileUtils.forceMkdir( configFile.getParentFile() );
		// Opened for appending, so the file is emptied only once it is locked; a file that cannot be
		// opened is reported to the caller.
		FileOutputStream stream = new FileOutputStream( configFile, true );
		try
		{
			// A null from tryLock means another process holds the file, which is then not written.
			boolean lockedElsewhere;
			try
			{
				lockedElsewhere = stream.getChannel().tryLock() == null;
			}
			catch( IOException e )
			{
				// Where locking is unsupported the profile is still saved, without a lock.
				Standalone.log( "Tried to lock file, but no locks available. May be using NFS", e );
				lockedElsewhere = false;
			}
			if( lockedElsewhere )
				throw new IOException( configFile + " is locked by another process" );

			// Truncation happens only after the lock check, so a file that is locked elsewhere
			// keeps its old contents.
			stream.getChannel().truncate( 0 );
			props.store( stream, null );
		}
		finally
		{
			IOUtils.closeQuietly( stream );
		}
		if( isNew )
			scmConfigs.add( config );

		// Listeners are told after every save, including saves of existing profiles that leave the
		// list unchanged.
		notifyListeners();
	}

	public void remove( ScmConfig scmConfig ) throws IOException
	{
		File configFile = getFile( scmConfig );
		// If a delete fails, an exception is thrown before the list changes or listeners hear of
		// it.
		if( configFile.exists() )
			FileUtils.forceDelete( configFile );

		File dialogSettingsFile = getDialogSettingsFile( scmConfig );
		if( dialogSettingsFile.exists() )
			FileUtils.forceDelete( dialogSettingsFile );

		scmConfigs.remove( scmConfig );
		notifyListeners();
	}

	private void notifyListeners()
	{
		// Listeners get a read-only view of the live list rather than a snapshot, so it reflects
		// any later add or remove.
		List<ScmConfig> unmodifiableScmConfigs = Collections.unmodifiableList( scmConfigs );
		for( Object listener : listenerList.getListeners() )
		{
			( ( IScmConfigsListener )listener ).scmConfigsChanged( unmodifiableScmConfigs );
		}
	}

	public interface IScmConfigsListener
	{
		public void scmConfigsChanged( List<ScmConfig> scmConfigs );
	}

	public void addListener( IScmConfigsListener listener )
	{
		listenerList.add( listener );
	}

	public void removeListener( IScmConfigsListener listener )
	{
		listenerList.remove( listener );
	}

	/**
	 * Because the listener list is static, listeners registered through any manager are notified
	 * by every manager instance.
	 */
	private static ListenerList listenerList = new ListenerList();
}
