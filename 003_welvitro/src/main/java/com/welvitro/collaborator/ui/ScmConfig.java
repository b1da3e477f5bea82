/*
 * Resolves which SCM system and client configuration apply to the current options. An explicit SCM
 * token is looked up directly. Otherwise, detection runs from the current directory over the known
 * systems, with the none system appended after them. The detected configuration is cached until
 * setOptions replaces the options.
 */
package com.welvitro.collaborator.ui;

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

/**
 * Encapsulates determining the SCM configuration.
 */
public class ScmConfig
{
    /**
     * A copy, so appending the none system leaves the shared list unchanged.
     */
    private static final List<IScmSystem> DETECT_SCMS = new ArrayList<IScmSystem>(ScmUtils.SCMS);
    static
	{
		DETECT_SCMS.add( NoneSystem.INSTANCE );
	}

	String name;

	private IScmOptions options;

	private IScmClientConfiguration clientConfigCache;


	public ScmConfig( IScmOptions options  )
	{
		this.options = options;
	}

	public IScmOptions getOptions()
	{
		return options;
	}

	synchronized public void setOptions( IScmOptions options )
	{
		// Clearing the cache makes the next getClientConfig call detect again with the new
		// options.
		clientConfigCache = null;
		this.options = options;
	}

	public IScmSystem getScmSystem(IAskUser askUser, IProgressMonitor monitor ) throws ScmConfigurationException {
		// Only the cache read is locked; the option lookups below run unlocked.
		synchronized( this )
		{
			if( clientConfigCache != null )
			{
				return clientConfigCache.getScmSystem();
			}
		}
		// An explicit token takes precedence over detection and its result is not cached. An
		// unknown token throws rather than falling back to detection.
		if( StringUtils.isNotBlank( options.getScm() ) )
		{
			IScmSystem scmSystem = ScmUtils.getScmSystemFromToken( options.getScm() );
			if( scmSystem == null )
			{
				throw new ScmConfigurationException( "SCM option is invalid" );
			}
			return scmSystem;
		}
		else
		{
			return getClientConfig( askUser, monitor ).getScmSystem();
		}
	}

	public synchronized IScmClientConfiguration getClientConfig(IAskUser askUser, IProgressMonitor monitor ) throws ScmConfigurationException
	{
		if( clientConfigCache == null )
		{
			File currentDirectory = options.getCurrentDirectory();
			// Detection needs either a token or a directory; with neither, it fails before calling
			// into ScmUtils.
			if( StringUtils.isBlank( options.getScm() ) && currentDirectory == null )
			{
				throw new ScmConfigurationException( "SCM Configuration must specify either an SCM system or a Local Path" );
			}
			else
			{
				clientConfigCache = ScmUtils.requireScm( currentDirectory, options, askUser, monitor, DETECT_SCMS );
				if( clientConfigCache == null )
				{
					throw new ScmConfigurationException( "No SCM Configuration could be determined" );
				}
			}
		}
		return clientConfigCache;
	}
}
