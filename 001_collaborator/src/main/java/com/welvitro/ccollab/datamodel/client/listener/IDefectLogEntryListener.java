/*
 * Callback interface for a defect log entry, with separate events for a new locator and a new file
 * version.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.ILocator;

/**
 * Told when a defect log entry moves.
 */
public interface IDefectLogEntryListener {
    void locatorChanged(IDefectLogEntry defectLogEntry, ILocator locator);

    /**
     * The id is an Integer, not an int, so null can be passed.
     */
    void fileVersionIdChanged(IDefectLogEntry defectLogEntry, Integer fileVersionId);
}
