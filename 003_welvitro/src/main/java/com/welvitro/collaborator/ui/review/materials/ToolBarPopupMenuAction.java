/*
 * A toolbar action that collects other actions in a MenuManager and, when its tool item is
 * pressed, shows them as a pop-up menu.
 */
package com.welvitro.collaborator.ui.review.materials;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;

class ToolBarPopupMenuAction extends Action {

	private final MenuManager menuManager = new MenuManager();

	public ToolBarPopupMenuAction(String title, ImageDescriptor image) {
		super(title, image);
	}

	public void addPopupMenuItem(IAction action) {
		menuManager.add(action);
	}

	/**
	 * The event's widget must be a ToolItem. Its bounds are relative to the toolbar, so the
	 * bottom-right corner is converted to display coordinates before the menu is placed. An item
	 * at x 10, y 0, sized 20 by 22, anchors at toolbar point (30, 22).
	 */
	public void runWithEvent(Event event) {
		ToolItem item = (ToolItem) event.widget;
		Menu menu = menuManager.createContextMenu(item.getParent());

		Rectangle itemBounds = item.getBounds();
		Point point = item.getParent().toDisplay(new Point(itemBounds.x + itemBounds.width, itemBounds.y + itemBounds.height));
		menu.setLocation(point);
		menu.setVisible(true);
	}
}
