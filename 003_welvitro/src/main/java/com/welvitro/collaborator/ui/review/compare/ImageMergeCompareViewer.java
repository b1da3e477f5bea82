/*
 * Draws review-conversation pins over both image panes of an Eclipse image compare viewer and lets
 * a click pick a point or an existing pin. The private image canvases and their images are read
 * from ImageMergeViewer by reflection. A paint listener and scroll listeners then draw one pin per
 * coordinate conversation on the current page, plus the current selection. A click maps canvas
 * coordinates to image coordinates, snaps to a pin it hits, stores the result in currentLocator
 * and fires a locator-selected event. Provider, conversation and comment listeners are chained so
 * new comments or read marks repaint both sides, and they are detached when the viewer control is
 * disposed.
 */
package com.welvitro.collaborator.ui.review.compare;

import com.google.common.base.Predicate;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewConversation;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.listener.ICommentListener;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.CommentAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationProviderAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewConversationAdapter;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.Constants;
import com.welvitro.collaborator.ui.review.compare.ContentMergeCompareViewer.ISideVisitor;
import com.welvitro.collaborator.ui.review.compare.ContentMergeCompareViewer.Side;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.internal.ImageMergeViewer;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.jface.text.source.ImageUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.ui.IReusableEditor;

/**
 * V is the concrete ImageMergeViewer subtype being wrapped; all canvas access goes through its
 * private fLeft and fRight fields.
 */
public class ImageMergeCompareViewer<V extends ImageMergeViewer> extends BaseCompareViewer<V> {
    private static final Field F_LEFT_FIELD;
    private static final Field F_RIGHT_FIELD;
    static {
        // If the lookup fails, the error is logged and the constant stays null; getCanvas then
        // yields null for that side, and hook and reveal skip it.
        Field leftField = null;
        try {
            leftField = ImageMergeViewer.class.getDeclaredField("fLeft");
        } catch (SecurityException e) {
            CollaboratorUI.log("Error accessing left image canvas", e);
        } catch (NoSuchFieldException e) {
            CollaboratorUI.log("Error accessing left image canvas", e);
        }
        if(leftField != null)
            leftField.setAccessible(true);
        F_LEFT_FIELD = leftField;

        Field rightField = null;
        try {
            rightField = ImageMergeViewer.class.getDeclaredField("fRight");
        } catch (SecurityException e) {
            CollaboratorUI.log("Error accessing right image canvas", e);
        } catch (NoSuchFieldException e) {
            CollaboratorUI.log("Error accessing right image canvas", e);
        }
        if(rightField != null)
            rightField.setAccessible(true);
        F_RIGHT_FIELD = rightField;
    }

    /**
     * The pin image is 32x32 and is placed so the locator point sits 9 px right and 22 px down
     * from its top-left corner. A locator at (100,50) is drawn at (91,28), and clicks inside
     * (91,28,32,32) hit it.
     */
    private final static int MARKER_IMAGE_OFFSET_X = 9;
    private final static int MARKER_IMAGE_OFFSET_Y = 22;
    private final static int MARKER_IMAGE_SIZE = 32;

    /**
     * Accepts only coordinate locators. Locator pages are one-based while getPage is zero-based,
     * so page 0 matches locator page 1. When getPage returns null, any coordinate locator passes.
     */
    private final Predicate<ILocator> locatorFilter = new Predicate<ILocator>() {
        @Override
        public boolean apply(ILocator locator) {
            if(locator.getType() != LocatorType.COORDINATE)
                return false;
            final CoordinateLocator coordinateLocator = (CoordinateLocator) locator;
            final Integer page = getPage();
            if(page != null && page.intValue() + 1 != coordinateLocator.getPage())
                return false;
            return true;
        }
    };

    /**
     * The cast assumes every conversation from this provider is an IReviewConversation; any other
     * type throws ClassCastException. convoListener is declared below but is read only when an
     * event arrives, after all field initializers have run.
     */
    private final IConversationProviderListener convoProviderListener = new ConversationProviderAdapter() {
        @Override
        public void conversationsAdded(IConversationProvider conversationProvider,
            ArrayList<? extends IConversation> newConversations) {
            for(IConversation convo : newConversations) {
                convo.addConversationListener(convoListener);
                ReviewConversationAdapter.init((IReviewConversation) convo, (IReviewConversationListener) convoListener);
            }
        }
    };

    /**
     * Each new comment gets commentListener so later read marks repaint. The repaint is needed
     * because the pin image for a conversation depends on its defects and read state.
     */
    private final IConversationListener convoListener = new ReviewConversationAdapter() {
        @Override
        public void commentsAdded(IConversation conversation, ArrayList<? extends IComment> newComments) {
            for(IComment comment : newComments) {
                comment.addCommentListener(commentListener);
            }
            redrawBothSides();
        }
    };

    /**
     * Repaints because getImageKey switches between the read and unread pin based on isRead.
     */
    private final ICommentListener commentListener = new CommentAdapter() {
        @Override
        public void markedRead(IComment comment) {
            redrawBothSides();
        }
    };

    /**
     * Last clicked or revealed locator, null until the first one; painted last with the selected
     * pin image.
     */
    private CoordinateLocator currentLocator;

    /**
     * Field initializers have already run, so every listener exists here.
     * ConversationProviderAdapter.init is called last, after the canvases are hooked and the
     * cleanup is registered. The dispose handler walks the conversations and comments present at
     * disposal to detach the listeners added above.
     */
    protected ImageMergeCompareViewer(V viewer, final ICompareModel model, IReusableEditor editor) {
        super(viewer, model, editor.getSite());
        hook(Side.LEFT);
        hook(Side.RIGHT);
        model.getReviewFile().addConversationProviderListener(convoProviderListener);
        viewer.getControl().addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                model.getReviewFile().removeConversationProviderListener(convoProviderListener);
                for(IConversation convo : model.getReviewFile().getConversations()) {
                    convo.removeConversationListener(convoListener);
                    for(IComment comment : convo.getComments()) {
                        comment.removeCommentListener(commentListener);
                    }
                }
            }
        });
        ConversationProviderAdapter.init(model.getReviewFile(), convoProviderListener);
    }

    @Override
    public CoordinateLocator getCurrentLocator() {
        return currentLocator;
    }

    /**
     * Returns the zero-based page of the left input only when that input is a
     * ServerPageCompareVersion. It returns null for a non-compare input, a null left element or
     * any other element type.
     */
    private Integer getPage() {
        final Object input = getViewer().getInput();
        final ICompareInput compareInput = input instanceof ICompareInput ? (ICompareInput) input : null;
        final ITypedElement left = compareInput != null ? compareInput.getLeft() : null;
        final ServerPageCompareVersion pageCompareVersion = left instanceof ServerPageCompareVersion ? (ServerPageCompareVersion)left : null;
        return pageCompareVersion == null ? null : pageCompareVersion.getPage();
    }

    /**
     * Returns early when reflection could not supply the canvas. The paint listener draws markers
     * after the image on each paint. The scroll listener paints with a fresh GC, disposed in
     * finally so the native handle is released even if painting throws.
     */
    private void hook(final Side side) {
        final Canvas canvas = getCanvas(side);
        if(canvas == null)
            return;
        canvas.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                paintLocators(canvas, e.gc);
            }
        });
        final SelectionAdapter scrollListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                final GC gc = new GC(canvas);
                try {
                    paintLocators(canvas, gc);
                } finally {
                    gc.dispose();
                }
            }
        };
        canvas.getHorizontalBar().addSelectionListener(scrollListener);
        canvas.getVerticalBar().addSelectionListener(scrollListener);
        canvas.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                // Shifts the click by the scroll offset and removes the centering offset to get
                // image coordinates, then clamps to the image size. Example: click (50,40), scroll
                // (100,0), a 200x100 image centered in a 400x300 area (offset 100,50) gives x=50
                // and y=-10, clamped to 0.
                int x = e.x;
                int y = e.y;
                x += canvas.getHorizontalBar().getSelection();
                y += canvas.getVerticalBar().getSelection();
                final Rectangle relativeImageBounds = getRelativeImageBounds(canvas);
                if(relativeImageBounds != null) {
                    x -= relativeImageBounds.x;
                    y -= relativeImageBounds.y;
                    x = constrain(x, 0, relativeImageBounds.width);
                    y = constrain(y, 0, relativeImageBounds.height);
                }
                final Integer page = getPage();
                // Page defaults to 1 when no page is known, matching the one-based locator page
                // that locatorFilter expects.
                CoordinateLocator selectedLocator = new CoordinateLocator((page == null ? 1 : page.intValue() + 1), x, y, 0);
                // The first conversation whose pin rectangle contains the point replaces the fresh
                // locator. A click on a pin therefore selects that conversation's own locator
                // rather than a new point.
                for(IConversation convo : getModel().getReviewFile().getConversations()) {
                    final ILocator locator = getLocator(convo);
                    if(!locatorFilter.apply(locator))
                        continue;
                    final CoordinateLocator coordinateLocator = (CoordinateLocator) locator;
                    Rectangle rect = new Rectangle(coordinateLocator.getX() - MARKER_IMAGE_OFFSET_X, coordinateLocator.getY() - MARKER_IMAGE_OFFSET_Y, MARKER_IMAGE_SIZE, MARKER_IMAGE_SIZE);
                    if(rect.contains(selectedLocator.getX(), selectedLocator.getY())) {
                        selectedLocator = coordinateLocator;
                        break;
                    }
                }
                // Redrawing before notifying removes the old selection marker and shows the new
                // one at once.
                currentLocator = selectedLocator;
                redrawBothSides();
                fireLocatorSelected(currentLocator);
            }
        });
        // A native cursor is created per canvas and released by the dispose listener below when
        // the canvas goes away.
        final Cursor crosshair = new Cursor(canvas.getDisplay(), SWT.CURSOR_CROSS);
        canvas.addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent e) {
                canvas.setCursor(crosshair);
            }

            @Override
            public void mouseExit(MouseEvent e) {
                canvas.setCursor(crosshair);
            }
        });
        canvas.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                crosshair.dispose();
            }
        });
    }

    @Override
    protected void selectAndReveal(ILocator locator) {
        if(!locatorFilter.apply(locator))
            return;

        currentLocator = (CoordinateLocator)locator;
        reveal(currentLocator, getCanvas(Side.LEFT));
        reveal(currentLocator, getCanvas(Side.RIGHT));
    }

    /**
     * Scrolls so the locator is centered in the client area. With x=500 and a client width of 300,
     * the horizontal selection becomes 350, clamped to the scrollbar range. Redraw repaints the
     * pins at their new offsets.
     */
    private void reveal(CoordinateLocator locator, Canvas canvas) {
        if(canvas == null)
            return;
        final Rectangle clientArea = canvas.getClientArea();
        reveal(locator.getX() - (clientArea.width / 2), canvas.getHorizontalBar());
        reveal(locator.getY() - (clientArea.height / 2), canvas.getVerticalBar());
        canvas.redraw();
    }

    /**
     * Clamps to the scrollbar's minimum and maximum before setting the selection.
     */
    private void reveal(int value, ScrollBar scrollBar) {
        value = constrain(value, scrollBar.getMinimum(), scrollBar.getMaximum());
        scrollBar.setSelection(value);
    }

    /**
     * The visitor maps the side to its reflected field. A null field or a failed read gives null,
     * which every caller checks.
     */
    private Canvas getCanvas(Side side) {
        final Field field = side.accept(FIELD_VISITOR);
        Canvas canvas = null;
        try {
            canvas = (Canvas) (field == null ? null : field.get(getViewer()));
        } catch (IllegalArgumentException e) {
            CollaboratorUI.log("Error image canvas", e);
        } catch (IllegalAccessException e) {
            CollaboratorUI.log("Error image canvas", e);
        }
        return canvas;
    }

    /**
     * Looks up fImage on the canvas's runtime class on each call. Any failure is logged and yields
     * null, so callers skip the centering offset.
     */
    private Image getImage(Canvas canvas) {
        Field field = null;
        try {
            field = canvas.getClass().getDeclaredField("fImage");
        } catch (SecurityException e) {
            CollaboratorUI.log("Error accessing image", e);
        } catch (NoSuchFieldException e) {
            CollaboratorUI.log("Error accessing image", e);
        }
        if(field != null)
            field.setAccessible(true);
        Image image = null;
        try {
            image = (Image)(field == null ? null : field.get(canvas));
        } catch (IllegalArgumentException e) {
            CollaboratorUI.log("Error accessing image", e);
        } catch (IllegalAccessException e) {
            CollaboratorUI.log("Error accessing image", e);
        }
        return image;
    }

    /**
     * An image smaller than the client area is centered; otherwise it is anchored at 0. Example:
     * client width 400 and image width 300 give x=50 (integer division), while image width 500
     * gives x=0.
     */
    private Rectangle getRelativeImageBounds(Canvas canvas) {
        final Image image = getImage(canvas);
        if(image == null)
            return null;
        final Rectangle bounds = image.getBounds();
        final Rectangle canvasClientArea = canvas.getClientArea();
        int x;
        if(canvasClientArea.width > bounds.width)
            x = (canvasClientArea.width - bounds.width) / 2;
        else
            x = 0;
        int y;
        if(canvasClientArea.height > bounds.height)
            y = (canvasClientArea.height - bounds.height) / 2;
        else
            y = 0;
        return new Rectangle(x, y, bounds.width, bounds.height);
    }

    /**
     * Conversation pins are painted first and the current locator last, so the selection marker
     * sits on top of any pin at the same spot.
     */
    private void paintLocators(final Canvas canvas, GC gc) {
        for(IConversation convo : getModel().getReviewFile().getConversations()) {
            paintLocator(canvas, gc, getLocator(convo), convo);
        }
        if(getCurrentLocator() != null)
            paintLocator(canvas, gc, getCurrentLocator(), null);
    }

    /**
     * Maps image coordinates to canvas coordinates, the reverse of the click mapping: subtract the
     * marker offset and the scroll position, then add the centering offset. Example: locator
     * (100,50), scroll (20,0), offset (50,0) draws at (121,28).
     */
    private void paintLocator(final Canvas canvas, GC gc, ILocator locator, IConversation convo) {
        if(!locatorFilter.apply(locator))
            return;
        int x = ((CoordinateLocator)locator).getX();
        int y = ((CoordinateLocator)locator).getY();

        x -= MARKER_IMAGE_OFFSET_X;
        y -= MARKER_IMAGE_OFFSET_Y;

        x -= canvas.getHorizontalBar().getSelection();
        y -= canvas.getVerticalBar().getSelection();
        final Rectangle relativeImageBounds = getRelativeImageBounds(canvas);
        if(relativeImageBounds != null) {
            x += relativeImageBounds.x;
            y += relativeImageBounds.y;
        }
        if(Boolean.FALSE) {
            final PaletteData paletteData = new PaletteData(0, 0, 0);
            final ImageData imageData = new ImageData(34, 34, 32, paletteData);
            final Image outlineImage = new Image(canvas.getDisplay(), imageData);
            outlineImage.setBackground(canvas.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
            ImageUtilities.drawImage(outlineImage, gc, canvas, new Rectangle(x - 1, y - 1, 34, 34), SWT.LEFT, SWT.CENTER);
            outlineImage.dispose();
        }
        // A null convo marks the current-selection pin and maps to the selected image.
        final Image pinImage = CollaboratorUI.getImage(getImageKey(convo));
        ImageUtilities.drawImage(pinImage, gc, canvas, new Rectangle(x, y, MARKER_IMAGE_SIZE, MARKER_IMAGE_SIZE), SWT.LEFT, SWT.CENTER);
    }

   /**
    * In addition to redrawing the image, this triggers repainting of any pins through the canvas paint listener.
    */
    private void redrawBothSides() {
        // Each side is fetched again through reflection; a missing side is skipped.
        Canvas canvas = getCanvas(Side.LEFT);
        if(canvas != null)
            canvas.redraw();
        canvas = getCanvas(Side.RIGHT);
        if(canvas != null)
            canvas.redraw();
    }

    /**
     * Static factory so the caller's viewer type fixes V without stating it.
     */
    public static <V extends ImageMergeViewer> ImageMergeCompareViewer<V> create(V viewer, final ICompareModel model, IReusableEditor editor) {
        return new ImageMergeCompareViewer<V>(viewer, model, editor);
    }

    /**
     * Precedence: null gives selected; any OPEN defect gives defect-open; defects that are all
     * non-open give resolved; with no defects the choice is unread or read. Example: two defects,
     * one of them OPEN, give the defect-open pin.
     */
    static String getImageKey(IConversation convo) {
        if(convo == null)
            return Constants.IMG_CONVO_PIN_SELECTED;
        for(IDefect defect : convo.getDefects()) {
            if(defect.getState() == DefectState.OPEN)
                return Constants.IMG_CONVO_PIN_DEFECT_OPEN;
        }
        if(!convo.getDefects().isEmpty())
            return Constants.IMG_CONVO_PIN_DEFECT_RESOLVED;
        else if(!convo.isRead())
            return Constants.IMG_CONVO_PIN_UNREAD;
        else
            return Constants.IMG_CONVO_PIN_READ;
    }

    /**
     * Both bounds are inclusive; a value equal to min or max is returned unchanged.
     */
    private static int constrain(int value, int min, int max) {
        if(value < min)
            return min;
        else if(value > max)
            return max;
        else
            return value;
    }

    /**
     * Reads the static field constants when called, so the null handling from the static
     * initializer carries through to getCanvas.
     */
    private final static ISideVisitor<Field> FIELD_VISITOR = new ISideVisitor<Field>() {
        @Override
        public Field visitLeft() {
            return F_LEFT_FIELD;
        }

        @Override
        public Field visitRight() {
            return F_RIGHT_FIELD;
        }
    };

}
