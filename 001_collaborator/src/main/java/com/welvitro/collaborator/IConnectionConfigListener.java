/*
 * Notified by Collaborator.fireConnectionConfigChanged; ClientContentManager uses it to drop its
 * cached server session.
 */
package com.welvitro.collaborator;

public interface IConnectionConfigListener {
	void connectionConfigChanged();
}
