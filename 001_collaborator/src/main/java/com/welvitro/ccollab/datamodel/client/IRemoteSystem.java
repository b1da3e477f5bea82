package com.welvitro.ccollab.datamodel.client;

/**
 * An external system, such as an issue tracker, that reviews can link to.
 */
public interface IRemoteSystem {
    /**
     * The title is what the client shows for links to this system.
     */
    String getTitle();
}
