package com.welvitro.swt;

import com.google.common.collect.Sets;
import com.welvitro.collaborator.PlatformUtils;
import com.welvitro.collaborator.ui.UIName;
import com.welvitro.util.SmartBearUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.widgets.ColumnLayout;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.SharedScrolledComposite;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Utilities for working with SWT widgets, Jface viewers, etc.
 */
public final class SwtUtils {
    /**
     * Basic style for composites.
     */
    public static final int BASE_COMPOSITE_STYLE = 0;

    /**
     * Runs the command on the default display's UI thread and blocks the caller until it finishes,
     * so a caller can hand UI work to an API that only takes an Executor.
     */
    public static final Executor DISPLAY_SYNC_EXECUTOR = new Executor() {
        public void execute(Runnable command) {
            Display.getDefault().syncExec(command);
        }
    };
    public static final Control[] EMPTY_CONTROL_ARRAY = new Control[0];
    public static final StyleRange[] EMPTY_STYLE_RANGE_ARRAY = new StyleRange[0];

    /**
     * Template for link ranges. addLink copies it per link, so this shared instance is never given
     * a start or length.
     */
    private static final StyleRange LINK_STYLE;
    /**
     * Widget data keys under which addLink keeps the listeners it registers. clearStylesAndLinks
     * uses the same keys to find and remove them, so both keys must stay in step.
     */
    private static final String LINK_MOUSE_TRACK_LISTENERS = "com.welvitro.collaborator.ui.linkMouseTrackListeners";
    private static final String LINK_MOUSE_LISTENERS = "com.welvitro.collaborator.ui.linkMouseListeners";

    static {
        StyleRange linkStyleRange = new StyleRange();
        linkStyleRange.underline = true;
        linkStyleRange.underlineStyle = SWT.UNDERLINE_LINK;
        LINK_STYLE = linkStyleRange;
    }

    /**
     * Forbidden ctor
     */
    private SwtUtils() {
    }

    /**
     * Converts SWT Date time values into a Java date
     *
     * @param control SWT date time control
     * @return java date
     */
    public static Date toJavaDate(DateTime control) {
        // Calendar.getInstance starts from the current time, so the milliseconds are whatever they
        // happen to be at the call. Two dates built from the same control can therefore differ
        // below one second.
        Calendar c = Calendar.getInstance();
        // SWT months are zero based like Calendar months, so getMonth passes through unchanged.
        // For example, March is 2 in both.
        c.set(control.getYear(), control.getMonth(), control.getDay(),
                control.getHours(), control.getMinutes(), control.getSeconds());
        return c.getTime();
    }

    /**
     * Sets given java date on the SWT time control
     *
     * @param control SWT date time control
     * @param date    java date
     */
    public static void setDateOnControl(DateTime control, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The date is set at once, since a single field change that makes no valid date with the
        // control's other fields (the 31st in a shorter month) is refused.
        control.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        control.setHours(cal.get(Calendar.HOUR_OF_DAY));
        control.setMinutes(cal.get(Calendar.MINUTE));
        control.setSeconds(cal.get(Calendar.SECOND));
    }

    /**
     * Recursively add given focus listener to the control composite
     *
     * @param control  control or composite
     * @param listener focus listener
     */
    public static void recursiveAddFocusListener(Control control, FocusListener listener) {
        // A disposed control or a missing listener ends the walk quietly, and it does so for every
        // branch of the tree.
        if (control == null || control.isDisposed() || listener == null)
            return;

        // Only children present now receive the listener. Controls created later do not get it.
        control.addFocusListener(listener);
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                recursiveAddFocusListener(child, listener);
            }
        }
    }

    /**
     * Recursively removes given focus listener to the control composite
     *
     * @param control  control or composite
     * @param listener focus listener
     */
    public static void recursiveRemoveFocusListener(Control control, FocusListener listener) {
        if (control == null || control.isDisposed() || listener == null)
            return;

        control.removeFocusListener(listener);
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                recursiveRemoveFocusListener(child, listener);
            }
        }
    }

    /**
     * Walks up the parent chain to the nearest SharedScrolledComposite and reflows it. If there is
     * none, the walk reaches a null parent and does nothing.
     */
    public static void reflowForm(Control control) {
        if (control == null)
            return;
        if (control instanceof SharedScrolledComposite)
            ((SharedScrolledComposite) control).reflow(true);
        else
            reflowForm(control.getParent());
    }

    /**
     * Adapts all children of the specified Composite according to the specified
     * style bits, then adapts the Composite.
     *
     * @param formToolkit              FormToolkit to be used in adaption process
     * @param control                  Composite to being adapted
     * @param trackFocus               true to track focus and activate the form accordingly
     *                                 and false otherwise
     * @param trackKeyboard            true to enable keyboard traversal within the form using
     *                                 arrow keys and false otherwise
     * @param preserveBackgroundColor  true to preserve given control background color after form adaption
     * @param preserveMenu             true to preserve given form menu after form adaption
     * @see FormToolkit#adapt(org.eclipse.swt.widgets.Control, boolean, boolean)
     */
    public static void recursiveAdapt(FormToolkit formToolkit, Control control, boolean trackFocus, boolean trackKeyboard,
                                      boolean preserveBackgroundColor, boolean preserveMenu) {
        // A Composite goes through the two-flag adapt, so trackFocus and trackKeyboard are only
        // applied to leaf controls.
        if (control instanceof Composite) {
            adapt(formToolkit, (Composite) control, preserveBackgroundColor, preserveMenu);
            for (Control child : ((Composite) control).getChildren()) {
                recursiveAdapt(formToolkit, child, trackFocus, trackKeyboard, preserveBackgroundColor, preserveMenu);
            }
        } else {
            adapt(formToolkit, control, trackFocus, trackKeyboard, preserveBackgroundColor, preserveMenu);
        }
    }

    /**
     * Adapts specified Composite according to the specified style bits.
     *
     * @param formToolkit              FormToolkit to be used in adaption process
     * @param composite                Composite to being adapted
     * @param preserveBackgroundColor  true to preserve given composite background color after form adaption
     * @param preserveMenu             true to preserve given composite menu after form adaption
     * @see FormToolkit#adapt(Control)
     */
    public static void adapt(FormToolkit formToolkit, Composite composite, boolean preserveBackgroundColor, boolean preserveMenu) {
        // FormToolkit.adapt is capable of changing background color and remove menu
        Color backgroundColor = null;
        if (preserveBackgroundColor)
            backgroundColor = composite.getBackground();
        Menu menu = null;
        if (preserveMenu)
            menu = composite.getMenu();

        // FormToolkit.adapt may overwrite the background and menu. That is why they are captured
        // before this call and put back after it.
        formToolkit.adapt(composite);

        if (preserveBackgroundColor)
            composite.setBackground(backgroundColor);
        if (preserveMenu)
            composite.setMenu(menu);
    }

    /**
     * Adapts specified control according to the specified style bits.
     *
     * @param formToolkit              FormToolkit to be used in adaption process
     * @param control                  Control to being adapted
     * @param trackFocus               true to track focus and activate the form accordingly
     *                                 and false otherwise
     * @param trackKeyboard            true to enable keyboard traversal within the form using
     *                                 arrow keys and false otherwise
     * @param preserveBackgroundColor  true to preserve given control background color after form adaption
     * @param preserveMenu             true to preserve given control menu after form adaption
     * @see FormToolkit#adapt(org.eclipse.swt.widgets.Control, boolean, boolean)
     */
    public static void adapt(FormToolkit formToolkit, Control control, boolean trackFocus, boolean trackKeyboard,
                             boolean preserveBackgroundColor, boolean preserveMenu) {
        // FormToolkit.adapt is capable of changing background color and remove menu
        Color backgroundColor = null;
        if (preserveBackgroundColor)
            backgroundColor = control.getBackground();
        Menu menu = null;
        if (preserveMenu)
            menu = control.getMenu();

        // Same capture and restore as the Composite overload. A null background or menu that was
        // captured is written back as null.
        formToolkit.adapt(control, trackFocus, trackKeyboard);

        if (preserveBackgroundColor)
            control.setBackground(backgroundColor);
        if (preserveMenu)
            control.setMenu(menu);
    }

    /**
     * Doubles every '&' so SWT shows it literally instead of using it as a mnemonic marker. For
     * example, "A&B" becomes "A&&B".
     */
    public static String escapeMnemonics(String str) {
        return StringUtils.replace(str, "&", "&&");
    }


    /**
     * Sets all margins to the passed value for the passed layout
     *
     * @param layout layout to set the margins to
     * @param margin the new margin in pixels
     * @param <L>    Layout
     */
    public static <L extends Layout> void setMargins(L layout, int margin) {
        // The checks are independent ifs, not else-ifs. A layout type not listed here is left
        // unchanged.
        if (layout instanceof FillLayout) {
            FillLayout fillLayout = (FillLayout) layout;
            fillLayout.marginHeight = margin;
            fillLayout.marginWidth = margin;
        }
        if (layout instanceof RowLayout) {
            RowLayout rowLayout = (RowLayout) layout;
            rowLayout.marginTop = margin;
            rowLayout.marginBottom = margin;
            rowLayout.marginLeft = margin;
            rowLayout.marginRight = margin;
        }
        if (layout instanceof GridLayout) {
            GridLayout gridLayout = (GridLayout) layout;
            gridLayout.marginHeight = margin;
            gridLayout.marginWidth = margin;
        }
        if (layout instanceof FormLayout) {
            FormLayout formLayout = (FormLayout) layout;
            formLayout.marginHeight = margin;
            formLayout.marginWidth = margin;
        }
        if (layout instanceof TableWrapLayout) {
            TableWrapLayout tableWrapLayout = (TableWrapLayout) layout;
            tableWrapLayout.topMargin = margin;
            tableWrapLayout.bottomMargin = margin;
            tableWrapLayout.leftMargin = margin;
            tableWrapLayout.rightMargin = margin;
        }
        if (layout instanceof ColumnLayout) {
            ColumnLayout columnLayout = (ColumnLayout) layout;
            columnLayout.topMargin = margin;
            columnLayout.bottomMargin = margin;
            columnLayout.leftMargin = margin;
            columnLayout.rightMargin = margin;
        }
        if (layout instanceof StackLayout) {
            StackLayout stackLayout = (StackLayout) layout;
            stackLayout.marginHeight = margin;
            stackLayout.marginWidth = margin;
        }
    }

    /**
     * Extracts single object of the specified type from the specified ISelection
     *
     * @param type      the extracting type class
     * @param selection the specified ISelection
     * @param <T>       the type of extracting object
     * @return null if the specified ISelection is null or empty or selected object otherwise
     */
    public static <T> T getSelection(ISelection selection, Class<T> type) {
        // Defaults to the ADAPT cast strategy.
        return getSelection(selection, type, PlatformUtils.CastStrategy.ADAPT);
    }

    /**
     * Extracts single object of the specified type from the specified ISelection
     *
     * @param type         the extracting type class
     * @param selection    the specified ISelection
     * @param castStrategy cast strategy to use
     * @param <T>          the type of extracting object
     * @return null if the specified ISelection is null or empty or selected object otherwise
     */
    public static <T> T getSelection(ISelection selection, Class<T> type, PlatformUtils.CastStrategy castStrategy) {
        // Returns the first element that survived the cast. Elements that fail the cast are
        // skipped, not treated as a null pick.
        return SmartBearUtils.getFirstObject(getMultiSelection(selection, type, castStrategy));
    }

    /**
     * Extracts objects of the specified type from the specified ISelection
     *
     * @param type      the extracting type class
     * @param selection the specified ISelection
     * @param <T>       the type of extracting objects
     * @return null if the specified ISelection is null, empty list if it is empty, or list of objects extracted from the specified selection otherwise
     */
    public static <T> List<T> getMultiSelection(ISelection selection, Class<T> type) {
        return getMultiSelection(selection, type, PlatformUtils.CastStrategy.ADAPT);
    }

    /**
     * Extracts objects of the specified type from the specified ISelection
     *
     * @param type         the extracting type class
     * @param selection    the specified ISelection
     * @param castStrategy cast strategy to use
     * @param <T>          the type of extracting objects
     * @return null if the specified ISelection is null, empty list if it is empty, or list of objects extracted from the specified selection otherwise
     */
    public static <T> List<T> getMultiSelection(ISelection selection, Class<T> type, PlatformUtils.CastStrategy castStrategy) {
        // A null selection yields null, while an empty selection yields an empty list. Callers
        // that rely on one of these must not assume the other.
        if (selection == null)
            return null;
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection structuredSelection = (IStructuredSelection) selection;
            Object[] selectedElements = structuredSelection.toArray();
            if (selectedElements == null || selectedElements.length == 0)
                return Collections.emptyList();

            // The single-element path returns an immutable list. The multi-element path returns a
            // mutable ArrayList.
            if (selectedElements.length == 1) {
                T obj = castStrategy.cast(selectedElements[0], type);
                return obj != null ? Collections.singletonList(obj) : Collections.<T>emptyList();
            } else {
                List<T> result = new ArrayList<>(selectedElements.length);
                for (Object selectedElement : selectedElements) {
                    T obj = castStrategy.cast(selectedElement, type);
                    if (obj != null)
                        result.add(obj);
                }
                return result;
            }
        } else {
            // A selection that is not structured is itself cast to the requested type.
            T obj = castStrategy.cast(selection, type);
            return obj != null ? Collections.singletonList(obj) : Collections.<T>emptyList();
        }
    }


    /**
     * Ask gc about width of given string.
     *
     * @param value String
     * @param gc    GC
     * @return width of string
     */
    public static int getTextWidth(String value, GC gc) {
        // A null string is measured as "", so the result is 0 wide.
        return gc.stringExtent(StringUtils.defaultString(value)).x;
    }

    public static void resizeVerticalIfNecessary(Control control) {
        // Measures the preferred height at the current width. Only when that differs from the
        // actual height is the enclosing form reflowed.
        Point size = control.computeSize(control.getBounds().width, SWT.DEFAULT, true);
        if (size.y != control.getBounds().height) {
            reflowForm(control);
        }
    }

    /**
     * Returns true if a control has keyboard focus or its child, or the grand... has keyboard focus.
     *
     * @param composite composite to queue
     * @return true is a control has keyboard focus
     */
    public static boolean isFocusAncestor(Composite composite) {
        // Walks up from the focused control. It returns true when the composite itself or any of
        // its descendants has focus.
        Control focusControl = composite.getDisplay().getFocusControl();
        while (focusControl != null && !focusControl.isDisposed()) {
            if (focusControl == composite)
                return true;
            focusControl = focusControl.getParent();
        }
        return false;
    }

    /**
     * Adds the specified style range to the styled text. If style is exists for the range, they will be merged together.
     *
     * @param text       Styled Text to add style
     * @param styleRange StyleRange to add
     */
    public static void addStyle(StyledText text, StyleRange styleRange) {
        StyleRange[] baseStyleRanges = text.getStyleRanges();
        // Existing ranges are loaded first so that mergeStyleRange combines attributes with them
        // rather than replacing them.
        TextPresentation merger = new TextPresentation(baseStyleRanges.length + 1);
        for (StyleRange baseStyleRange : baseStyleRanges) {
            merger.addStyleRange(baseStyleRange);
        }
        merger.mergeStyleRange(styleRange);

        TextPresentation.applyTextPresentation(merger, text);
    }

    /**
     * Converts the specified range into a link and adds mouse listener to invoke the specified action.
     *
     * @param text        Text to add link on
     * @param start       Link start, inclusive
     * @param end         Link end (exclusive)
     * @param toolTipText Tool tip text to show, may be null for not showing it
     * @param action      Action to invoke at mouse click
     */
    public static void addLink(final StyledText text, final int start, final int end, final String toolTipText, final Runnable action) {
        // A fresh copy, so the shared LINK_STYLE is never changed.
        StyleRange linkStyleRange = new StyleRange(LINK_STYLE);
        linkStyleRange.start = start;
        // end is exclusive, so start 5 and end 9 give a length of 4.
        linkStyleRange.length = end - start;

        addStyle(text, linkStyleRange);

        if (toolTipText != null) {
            // One tooltip per link, shown on every hover inside the range.
            final DefaultToolTip toolTip = new DefaultToolTip(text, 0, true);
            toolTip.setText(toolTipText);
            final MouseTrackListener listener = new MouseTrackAdapter() {
                public void mouseHover(MouseEvent e) {
                    if (!isMouseInRange(text, start, end, e))
                        return;
                    toolTip.show(new Point(e.x, e.y));
                }
            };

            text.addMouseTrackListener(listener);
            // The listener is recorded in a per-widget set so that clearStylesAndLinks can remove
            // it later.
            @SuppressWarnings("unchecked")
            Set<MouseTrackListener> listeners = (Set<MouseTrackListener>) text.getData(LINK_MOUSE_TRACK_LISTENERS);
            if (listeners == null) {
                listeners = Sets.newHashSetWithExpectedSize(3);
                text.setData(LINK_MOUSE_TRACK_LISTENERS, listeners);

            }
            listeners.add(listener);
        }

        // Each link adds its own listener. All of them receive every mouse event, and each filters
        // by its own range.
        final MouseListener listener = new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                if (!isMouseInRange(text, start, end, e))
                    return;

                action.run();
            }
        };

        text.addMouseListener(listener);
        @SuppressWarnings("unchecked")
        Set<MouseListener> listeners = (Set<MouseListener>) text.getData(LINK_MOUSE_LISTENERS);
        if (listeners == null) {
            listeners = Sets.newHashSetWithExpectedSize(3);
            text.setData(LINK_MOUSE_LISTENERS, listeners);
        }
        listeners.add(listener);
    }

    /**
     * Clears styles and links added through {@link #addLink(org.eclipse.swt.custom.StyledText, int, int, String, Runnable)}
     *
     * @param text Text to clear styles and links
     */
    public static void clearStylesAndLinks(StyledText text) {
        // Passing null removes all style ranges, including ones that were not added as links.
        text.setStyleRange(null);

        @SuppressWarnings("unchecked")
        Set<MouseTrackListener> mouseTrackListeners = (Set<MouseTrackListener>) text.getData(LINK_MOUSE_TRACK_LISTENERS);
        if (mouseTrackListeners != null)
            for (MouseTrackListener listener : mouseTrackListeners) {
                text.removeMouseTrackListener(listener);
            }
        // The data is cleared so that the next addLink starts a new set.
        text.setData(LINK_MOUSE_TRACK_LISTENERS, null);

        @SuppressWarnings("unchecked")
        Set<MouseListener> mouseListeners = (Set<MouseListener>) text.getData(LINK_MOUSE_LISTENERS);
        if (mouseListeners != null)
            for (MouseListener listener : mouseListeners) {
                text.removeMouseListener(listener);
            }
        text.setData(LINK_MOUSE_LISTENERS, null);
    }

    /**
     * Returns true if the mouse position at the time of the event is over the specified text range of the control
     *
     * @param text  Text to test mouse position over
     * @param start Start of the range, inclusive
     * @param end   End of the range, exclusive
     * @param e     Event
     * @return true if the mouse position at the time of the event is over the specified text range of the control, false otherwise
     */
    private static boolean isMouseInRange(StyledText text, int start, int end, MouseEvent e) {
        Point location = new Point(e.x, e.y);
        // Events from other widgets never count as a hit.
        if (text != e.widget)
            return false;

        int offset;
        try {
            offset = text.getOffsetAtLocation(location);
            // The end check is inclusive, so the offset equal to end also counts as a hit.
            return start <= offset && offset <= end;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Sets UI name to the control, unless the widget already holds data.
     *
     * @param widget name holder
     * @param name   name to set
     */
    public static void setName(Widget widget, UIName name) {
        if (widget == null || name == null)
            return;
        // An existing data value is never overwritten, so the name is only set on widgets that
        // carry no data.
        Object data = widget.getData();
        if (data != null)
            return;
        widget.setData(name.name());
    }
}
