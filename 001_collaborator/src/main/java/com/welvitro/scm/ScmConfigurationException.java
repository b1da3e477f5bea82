package com.welvitro.scm;

/**
 * The SCM options do not lead to a usable SCM configuration.
 */
public class ScmConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so requireScm callers must handle an unknown SCM name.
     */
    public ScmConfigurationException(String message) {
        super(message);
    }
}
