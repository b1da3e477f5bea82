/*
 * Holds one set of SCM options and works out which SCM system and client configuration they point
 * to. getScmSystem first answers from a cached client configuration, then from an SCM token named
 * in the options, and only otherwise builds the configuration through getClientConfig.
 * getClientConfig detects the SCM from the current directory and caches the result under the
 * instance lock until setOptions replaces the options and clears the cache.
 */
package com.welvitro.collaborator.standalone;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.none.NoneSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class ScmConfig
{
	String name;

	private IScmOptions options;

	/**
	 * The detection list is ScmUtils.SCMS with NoneSystem appended in the static block, so
	 * detection can settle on the none system when nothing else matches.
	 */
	private final static List<IScmSystem> DETECT_SCMS = new ArrayList<IScmSystem>( ScmUtils.SCMS );

	static
	{
		DETECT_SCMS.add( NoneSystem.INSTANCE );
	}

	private IScmClientConfiguration clientConfigCache;

	public ScmConfig( IScmOptions options )
	{
		this.options = options;
	}

	public IScmOptions getOptions()
	{
		return options;
	}

	public synchronized void setOptions( IScmOptions options )
	{
		synchronized( this )
		{
			clientConfigCache = null;
		}
		this.options = options;
	}

	public IScmSystem getScmSystem( IAskUser askUser, IProgressMonitor monitor ) throws ScmConfigurationException
	{
		synchronized( this )
		{
			if( clientConfigCache != null )
				return clientConfigCache.getScmSystem();
		}
		if( StringUtils.isNotBlank( options.getScm() ) )
		{
			IScmSystem scmSystem = ScmUtils.getScmSystemFromToken( options.getScm() );
			// A token that matches no known system is rejected, and detection is not tried as a
			// fallback.
			if( scmSystem == null )
				throw new ScmConfigurationException( "SCM option is invalid" );
			else
				return scmSystem;
		}
		return getClientConfig( askUser, monitor ).getScmSystem();
	}

	public synchronized IScmClientConfiguration getClientConfig( IAskUser askUser, IProgressMonitor monitor )
			throws ScmConfigurationException
	{
		if( clientConfigCache == null )
		{
			File currentDirectory = options.getCurrentDirectory();

			// Detection needs at least an SCM token or a current directory; a blank token with a
			// null directory fails before ScmUtils is called.
			if( StringUtils.isBlank( options.getScm() ) && ( currentDirectory == null ) )
				throw new ScmConfigurationException( "SCM Configuration must specify either an SCM system or a "
						+ "Local Path" );

			clientConfigCache = ScmUtils.requireScm( currentDirectory, options, askUser, monitor, DETECT_SCMS );

			if( clientConfigCache == null )
				throw new ScmConfigurationException( "No SCM Configuration could be determined" );
		}
		return clientConfigCache;
	}
}
