package com.welvitro.collaborator.ui.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.actions.ActionGroup;

/**
 * A simple composite {@link ActionGroup}.
 * <p>Given a list of {@link ActionGroup}s instances, the following explains the behavior of each method for errors and unexpected
 * exceptions.<br/> {@link #fillContextMenu(IMenuManager)}, {@link #fillActionBars(IActionBars)},
 * {@link #setContext(ActionContext)} and {@link #updateActionBars()} behave like the callee state guarantees. For example,
 * {@link #setContext(ActionContext)} calls should be surrounded by a try-finally block like the following:
 * 
 * <pre>
 * newContext = ...
 * for(ActionGroup group : groups) {
 *   group.setContext(newContext);
 * }
 * try {
 *   // ...do something...
 * } finally {
 *   for(ActionGroup group : groups) {
 *     group.setContext(oldContext);
 *   }
 * }
 * </pre>
 * 
 * This is because if a intermediate {@link ActionGroup} raised an exception, then the old context will not be restored in the rest
 * of the {@link ActionGroup}.<br/> {@link #dispose()} is different. We cannot guarantee exception-safe disposal for it. That is
 * mostly because usually clients will follow the pattern below:
 * 
 * <pre>
 * groups = ...;
 * try {
 *   // ...do something...
 * } finally {
 *   for(ActionGroup group : groups) {
 *     group.dispose();
 *   }
 * }
 * </pre>
 * 
 * Therefore it is up to the clients to construct a version of this class that cares for exceptions appropriately.
 */
public class ChainedActionGroup extends ActionGroup {
	/**
	 * Children are called in insertion order, after this group's own inherited behaviour.
	 */
	private final List<ActionGroup> actionGroups = new ArrayList<ActionGroup>();

	/**
	 * Creates an empty action group
	 */
	public ChainedActionGroup() {
	}

	/**
	 * Creates an {@link ActionGroup} pre-loaded with instances of {@link ActionGroup}.
	 * 
	 * @param actionGroupList A list of {@link ActionGroup}s to add to {@code this} instance.
	 * @see #add(ActionGroup)
	 */
	public ChainedActionGroup(List<ActionGroup> actionGroupList) {
		// The list is copied, so later changes to the caller's list do not affect this group.
		actionGroups.addAll(actionGroupList);
	}

	/**
	 * Creates an {@link ActionGroup} pre-loaded with instances of {@link ActionGroup}.
	 * 
	 * @param someActionGroups A list of {@link ActionGroup}s to add to {@code this} instance.
	 * @see #add(ActionGroup)
	 */
	public ChainedActionGroup(ActionGroup... someActionGroups) {
		actionGroups.addAll(Arrays.asList(someActionGroups));
	}

	/**
	 * Adds a new {@link ActionGroup} at the end of the chain.
	 * 
	 * @param actionGroup A {@link ActionGroup} instance to add.
	 * @see #ChainedActionGroup(ActionGroup...)
	 */
	public void add(ActionGroup actionGroup) {
		actionGroups.add(actionGroup);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.actions.ActionGroup#dispose()
	 */
	@Override
	public void dispose() {
		// An exception from one child stops disposal of the children after it.
		super.dispose();
		for (ActionGroup actionGroup : actionGroups)
			actionGroup.dispose();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.actions.ActionGroup#fillActionBars(org.eclipse.ui.IActionBars)
	 */
	@Override
	public void fillActionBars(IActionBars actionBars) {
		super.fillActionBars(actionBars);
		for (ActionGroup actionGroup : actionGroups)
			actionGroup.fillActionBars(actionBars);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.actions.ActionGroup#fillContextMenu(org.eclipse.jface.action.IMenuManager)
	 */
	@Override
	public void fillContextMenu(IMenuManager menu) {
		super.fillContextMenu(menu);
		for (ActionGroup actionGroup : actionGroups)
			actionGroup.fillContextMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.actions.ActionGroup#setContext(org.eclipse.ui.actions.ActionContext)
	 */
	@Override
	public void setContext(ActionContext context) {
		super.setContext(context);
		// Every child gets the same context; if one throws, the later children keep their old one.
		for (ActionGroup actionGroup : actionGroups)
			actionGroup.setContext(context);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.actions.ActionGroup#updateActionBars()
	 */
	@Override
	public void updateActionBars() {
		super.updateActionBars();
		for (ActionGroup actionGroup : actionGroups)
			actionGroup.updateActionBars();
	}
}
