/*
 * Notified whenever a saveable's dirty state might have changed, so it can be re-checked.
 */
package com.welvitro.collaborator.ui;

public interface ISaveableListener
{
	void dirtyStateMayHaveChanged();
}
