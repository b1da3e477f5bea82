/*
 * Connects an action contribution to a workbench command. init(IViewPart) records the view, and
 * init(IAction) then looks up the command through the view site's service locator, or the
 * workbench when there is no view, and keeps the action's enabled state in step with the command
 * through a listener. selectionChanged caches the latest selection, and run executes the command
 * by id with the fixed parameters and the selected elements. For the view site's services to be
 * used, the view must be set before init(IAction).
 */
package com.welvitro.collaborator.ui.util;

import com.welvitro.collaborator.ui.CollaboratorUI;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.CommandEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.ICommandListener;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionDelegate;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.services.IServiceLocator;

/**
 * An action delegate that executes the given workbench command when invoked.
 */
public class CommandActionDelegate extends ActionDelegate implements IViewActionDelegate {
	private final String commandId;
	private final Map<String, Object> params;
	/**
	 * Stays null until init(IViewPart); while it is null, every lookup falls back to the
	 * workbench.
	 */
	private IViewPart view;
	private ISelection rawSelection;
	/**
	 * Stays null when the command service or command cannot be found.
	 */
	private Command command;
	private ICommandListener commandListener;

	/**
	 * Creates a new {@link CommandActionDelegate} for the given command, with
	 * no parameters.
	 * 
	 * @param commandId
	 *            Command ID to execute.
	 */
	public CommandActionDelegate(String commandId) {
		this(commandId, Collections.<String, Object> emptyMap());
	}

	/**
	 * Creates a new {@link CommandActionDelegate} for the given command.
	 * 
	 * @param commandId
	 *            Command ID to execute.
	 * @param params
	 *            Parameters to configure the execution of the command.
	 */
	public CommandActionDelegate(String commandId, Map<String, Object> params) {
		this.commandId = commandId;
		this.params = params;
	}

	public void init(IViewPart view) {
		this.view = view;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.actions.ActionDelegate#init(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void init(final IAction action) {
		super.init(action);

		IWorkbenchPartSite viewSite = view == null ? null : view.getSite();
		// defaultIfNull returns the view site when there is one and the workbench otherwise; the
		// cast is needed because it returns Object.
		IServiceLocator serviceLocator = (IServiceLocator) ObjectUtils.defaultIfNull(viewSite, PlatformUI.getWorkbench());
		ICommandService commandService = serviceLocator.getService(ICommandService.class);
		// Without a command service the failure is logged, and the action's enabled state is left
		// as it was.
		if (commandService == null) {
			CollaboratorUI.log("Could not locate ICommandService from " + serviceLocator, null);
			return;
		}
		command = commandService.getCommand(commandId);
		if (command == null)
			return;

		// Keep the enabled state in sync, until dispose
		commandListener = new ICommandListener() {
			public void commandChanged(CommandEvent commandEvent) {
				// Only enablement changes are mirrored; the command's other events are ignored.
				if (commandEvent.isEnabledChanged())
					action.setEnabled(commandEvent.getCommand().isEnabled());
			}
		};
		command.addCommandListener(commandListener);
		// The listener reports only later changes, so the current state is copied once here.
		action.setEnabled(command.isEnabled());
	}

	@Override
	public void dispose() {
		// The listener is assigned only after the command was found, so a non-null listener
		// implies a non-null command.
		if (commandListener != null)
			command.removeCommandListener(commandListener);
		super.dispose();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		rawSelection = selection;
	}

	public void run(IAction action) {
		IWorkbenchPartSite viewSite = view == null ? null : view.getSite();
		IServiceLocator serviceLocator = (IServiceLocator) ObjectUtils.defaultIfNull(viewSite, PlatformUI.getWorkbench());

		// A null or non-structured selection fails the instanceof test and becomes an empty list.
		List<?> selection = !(rawSelection instanceof IStructuredSelection) ? Collections.<Object> emptyList()
				: (List<?>) (((IStructuredSelection) rawSelection).toList());

		try {
			// The command is executed by id through a freshly resolved locator, not through the
			// cached command.
			PlatformUIUtils.executeCommand(serviceLocator, commandId, params, selection);
		} catch (ExecutionException e) {
			// The error dialog is parented to the view's shell when there is a view, and to the
			// plug-in's shell otherwise.
			Shell shell = viewSite != null ? viewSite.getShell() : CollaboratorUI.getShell();
			CollaboratorUI.openError(shell, "Error invoking command '" + commandId + "'", e, false, true);
		}
	}
}
