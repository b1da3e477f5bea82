package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.listener.IRemoteSystemItemListener;

/**
 * No-op remote system item listener; subclasses override only what they need.
 */
public class RemoteSystemItemAdapter implements IRemoteSystemItemListener {

    /**
     * There is no init helper, so only status changes made after registering reach this method.
     */
    @Override
    public void remoteSystemItemStatusChanged(IRemoteSystemItem item, String newStatus) {
    }
}
