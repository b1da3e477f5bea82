package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IDefectLogEntryListener;

/**
 * A row of the review's defect log: a defect and where it was found.
 */
public interface IDefectLogEntry {
    /**
     * Each entry holds one defect; the file path and locator say where it was found.
     */
    IDefect getDefect();

    /**
     * @return the path of the file the defect is in, or blank for the review as a whole
     */
    String getFilePath();

    /**
     * The locator is always read together with getFilePath, since a locator alone does not say
     * which file it is in.
     */
    ILocator getLocator();

    /**
     * Listeners are called when this entry changes.
     */
    void addDefectLogEntryListener(IDefectLogEntryListener listener);

    void removeDefectLogEntryListener(IDefectLogEntryListener listener);
}
