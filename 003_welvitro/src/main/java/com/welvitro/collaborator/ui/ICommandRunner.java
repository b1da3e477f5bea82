/*
 * Runs one client command, either waiting for it or in the background.
 */
package com.welvitro.collaborator.ui;

import com.welvitro.ccollab.client.commands.Command;

public interface ICommandRunner
{
	void run( Command command, boolean async );
}
