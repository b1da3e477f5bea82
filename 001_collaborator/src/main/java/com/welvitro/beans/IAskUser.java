package com.welvitro.beans;

/**
 * Asks the user for a password.
 */
public interface IAskUser {
    /**
     * Returns what the user entered in answer to the given prompt.
     */
    String askPass(String prompt);
}
