package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;

/**
 * Told when a linked remote system item changes status.
 */
public interface IRemoteSystemItemListener {
    /**
     * RemoteSystemItemAdapter has no init, so only later status changes reach this method.
     */
    void remoteSystemItemStatusChanged(IRemoteSystemItem item, String newStatus);
}
