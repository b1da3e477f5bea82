package com.welvitro.cmdline;

/**
 * An SCM program failed or could not be run.
 */
public class ScmCommunicationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so SCM calls need not declare it; the cause keeps the underlying failure.
     */
    public ScmCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
