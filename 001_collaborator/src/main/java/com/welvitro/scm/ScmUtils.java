package com.welvitro.scm;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.scm.impl.git.GitSystem;
import com.welvitro.scm.impl.none.UncontrolledCheckout;
import com.welvitro.scm.impl.perforce.PerforceSystem;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The SCMs the client knows, and how it finds the one of a working copy.
 */
public class ScmUtils {
    /** Every SCM the client can detect and use. */
    public static final List<IScmSystem> SCMS = Collections.<IScmSystem> singletonList(GitSystem.INSTANCE);

    /** The names of the SCMs whose changelist ids are positive numbers. */
    public static final Set<String> SCMS_WITH_NEUMERIC_COMMITID = Collections.singleton(PerforceSystem.INSTANCE.getName());

    /**
     * Holds only static members; no instances.
     */
    private ScmUtils() {
    }

    /**
     * @return the SCM whose name is the token, ignoring case, or null
     */
    public static IScmSystem getScmSystemFromToken(String token) {
        // A null token matches no SCM, so the result is null.
        for (IScmSystem system : SCMS) {
            if (system.getName().equalsIgnoreCase(token)) {
                return system;
            }
        }
        return null;
    }

    /**
     * Finds the configuration of the working copy that holds the folder: with the SCM the options
     * name, else with the first of the candidates that controls the folder.
     *
     * @return the configuration, or null when none of the candidates controls the folder
     * @throws ScmConfigurationException when the options name an unknown SCM
     */
    public static IScmClientConfiguration requireScm(File directory, IScmOptions options, IAskUser askUser,
            IProgressMonitor monitor, List<IScmSystem> candidates) throws ScmConfigurationException {
        List<IScmSystem> systems = candidates;
        // A named SCM replaces the candidates: if it does not control the folder the result is
        // null, and no other candidate is tried.
        if (StringUtils.isNotBlank(options.getScm())) {
            IScmSystem system = getScmSystemFromToken(options.getScm());
            if (system == null) {
                throw new ScmConfigurationException("Unknown SCM '" + options.getScm() + "'");
            }
            systems = Collections.singletonList(system);
        }
        // Without a folder, the process's working directory is searched.
        File folder = directory != null ? directory : new File(System.getProperty("user.dir"));
        // The first candidate that controls the folder wins, so list order decides when several
        // control it.
        for (IScmSystem system : systems) {
            IScmClientConfiguration configuration = system.detect(folder, monitor);
            if (configuration != null) {
                return configuration;
            }
        }
        return null;
    }

    /**
     * @return the file as no SCM controls it, to be uploaded as it is
     */
    public static IScmLocalCheckout getUncontrolledFile(File file) {
        return new UncontrolledCheckout(file);
    }
}
