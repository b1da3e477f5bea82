/*
 * Counts any user interaction as activity and reports it by calling registerActivity on a
 * ClientModelRefreshJob. It implements SWT, JFace, Forms and text-viewport listener interfaces, so
 * one instance can be added to plain widgets, viewers, expandable sections and text viewers. Every
 * callback ignores its event and calls registerActivity. hook attaches the instance as an untyped
 * listener for the fixed set of raw event types, and recurses into scroll bars. With a null
 * refresh job, every callback does nothing.
 */
package com.welvitro.collaborator.ui;

import com.google.common.collect.ImmutableSet;
import com.welvitro.collaborator.jobs.ClientModelRefreshJob;

import java.util.Set;

import org.eclipse.jface.text.IViewportListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;

public class ActivityListener implements Listener, SelectionListener, KeyListener, MouseListener, MouseWheelListener, TraverseListener, FocusListener, IExpansionListener, ISelectionChangedListener, IViewportListener {
    // Raw SWT events that count as user activity
    private final static Set<Integer> SWT_EVENTS = ImmutableSet.of(SWT.KeyUp, SWT.KeyDown, SWT.MouseDown, SWT.MouseUp, SWT.MouseDoubleClick, SWT.MouseWheel, SWT.Selection, SWT.DefaultSelection);

    /**
     * May be null; registerActivity checks for this before each call.
     */
    final private ClientModelRefreshJob refreshJob;
    
    public ActivityListener(ClientModelRefreshJob refreshJob) {
        this.refreshJob = refreshJob;
    }
    
    /**
     * Returns silently for a null or disposed widget. This also covers a Scrollable with no
     * vertical or horizontal bar, whose getter returns null in the recursive calls below.
     */
    public void hook(Widget widget) {
        if(widget == null || widget.isDisposed())
            return;
        
        for(int swtEvent : SWT_EVENTS)
            widget.addListener(swtEvent, this);
        
        // Scroll bars are separate widgets that do not pass their events to the parent, so they
        // are hooked individually.
        if(widget instanceof Scrollable) {
            Scrollable scrollable = (Scrollable) widget;
            hook(scrollable.getVerticalBar());
            hook(scrollable.getHorizontalBar());
        }
    }
    
    public void registerActivity() {
        if(refreshJob != null)
            refreshJob.registerActivity();
    }
    
    /**
     * Receives the raw events that hook registers for.
     */
    public void handleEvent(Event event) {
        registerActivity();
    }

    public void widgetDefaultSelected(SelectionEvent e) {
        registerActivity();
    }

    public void widgetSelected(SelectionEvent e) {
        registerActivity();
    }

    public void keyPressed(KeyEvent e) {
        registerActivity();
    }

    public void keyReleased(KeyEvent e) {
        registerActivity();
    }

    public void mouseDoubleClick(MouseEvent e) {
        registerActivity();
    }

    public void mouseDown(MouseEvent e) {
        registerActivity();
    }

    public void mouseUp(MouseEvent e) {
        registerActivity();
    }

    public void mouseScrolled(MouseEvent e) {
        registerActivity();
    }

    public void keyTraversed(TraverseEvent e) {
        registerActivity();
    }

    /**
     * Both gaining and losing focus count, so tabbing away from a control also registers activity.
     */
    public void focusGained(FocusEvent e) {
        registerActivity();
    }

    public void focusLost(FocusEvent e) {
        registerActivity();
    }

    public void expansionStateChanged(ExpansionEvent e) {
        registerActivity();
    }

    public void expansionStateChanging(ExpansionEvent e) {
        registerActivity();
    }
    
    public void selectionChanged(SelectionChangedEvent event) {
        registerActivity();
    }
    
    /**
     * The new offset is ignored; any scrolling of a text viewport counts.
     */
    public void viewportChanged(int verticalOffset) {
        registerActivity();
    }
}
