/*
 * Gives all eight part-event callbacks an empty body, so a subclass registered as a part listener
 * overrides only the events it reacts to.
 */
package com.welvitro.collaborator.ui.util;

import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;

/**
 * A part listener that does nothing; subclasses override only the events they need.
 */
public class PartAdapter2 implements IPartListener2 {
    /**
     * Each callback receives a reference to the part rather than the part itself; an override asks
     * the reference for the part when it needs it.
     */
    @Override
    public void partActivated(IWorkbenchPartReference partRef) {
    }

    @Override
    public void partBroughtToTop(IWorkbenchPartReference partRef) {
    }

    @Override
    public void partClosed(IWorkbenchPartReference partRef) {
    }

    @Override
    public void partDeactivated(IWorkbenchPartReference partRef) {
    }

    @Override
    public void partOpened(IWorkbenchPartReference partRef) {
    }

    @Override
    public void partHidden(IWorkbenchPartReference partRef) {
    }

    @Override
    public void partVisible(IWorkbenchPartReference partRef) {
    }

    @Override
    public void partInputChanged(IWorkbenchPartReference partRef) {
    }
}
