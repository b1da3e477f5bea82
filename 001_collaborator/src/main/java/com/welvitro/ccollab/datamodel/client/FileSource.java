package com.welvitro.ccollab.datamodel.client;

/**
 * Where the content of a review file comes from.
 */
public enum FileSource {
    /** A file whose content was uploaded to the server, from an SCM or from disk. */
    FILE,
    /** A web page; the path is its address. */
    URL,
    /** A Simulink archive, which only the web client can show; the path is its address. */
    SIMULINK
}
