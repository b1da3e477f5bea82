package com.welvitro.jface;

import java.util.List;

import org.eclipse.jface.action.IAction;

/**
 * Gives the actions of a viewer's context menu for the selected elements.
 */
public interface IActionProvider<E> {
    /**
     * A null result adds no actions in MultiActionProvider.
     */
    List<? extends IAction> getActions(List<E> elements);
}
