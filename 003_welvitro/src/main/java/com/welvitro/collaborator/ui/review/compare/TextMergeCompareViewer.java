/*
 * Wraps an Eclipse TextMergeViewer so that a review's conversations can be shown and navigated by
 * line in a two-sided text diff. The constructor uses reflection to swap in SBDocumentMerger as
 * the diff engine and to switch on line numbers. It also adds a conversation annotation column to
 * the left ruler and hooks key, mouse and selection events on both sides, so that caret moves are
 * reported through fireLocatorSelected as 1-based LineLocators. When the document merger is
 * available, right-side caret lines are mapped onto left-side lines. Private Eclipse fields and
 * methods are reached by reflection, and most failed lookups are logged and fall back to null or
 * to doing nothing.
 */
package com.welvitro.collaborator.ui.review.compare;

import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationProviderAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewConversationAdapter;
import com.welvitro.collaborator.ui.ActivityListener;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.review.IConversationContextListener;
import com.welvitro.swt.SwtUtils;
import com.welvitro.swt.text.CompositeStyledTextDecorator;
import com.welvitro.swt.text.IStyledTextDecorator;
import com.welvitro.swt.text.RegexStyledTextDecorator;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.SmartBearUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.compare.internal.MergeSourceViewer;
import org.eclipse.compare.internal.merge.DocumentMerger;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.AnnotationRulerColumn;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditorPreferenceConstants;
import org.eclipse.ui.texteditor.DefaultMarkerAnnotationAccess;

/**
 * CompareViewer for textual diffs
 */
public class TextMergeCompareViewer<V extends TextMergeViewer> extends ContentMergeCompareViewer<V> {
    /**
     * Width of the conversation annotation ruler column
     */
    private static final int ANNOTATION_WIDTH = 16;

    /**
     * Annotation model that's writable
     */
    private static final class ModifiableAnnotationModel extends AnnotationModel {
        /**
         * Re-declared public so that the conversation callbacks in AnnotationListener can fire a
         * model change for an existing annotation after its conversation gains comments or gains
         * or loses defects.
         */
        @Override
        public void modifyAnnotation(Annotation annotation, boolean fireModelChanged) {
            super.modifyAnnotation(annotation, fireModelChanged);
        }
    }

    /**
     * Updates the annotation model when the document changes
     */
    private static final class AnnotationListener implements ITextInputListener {
        /**
         * Supplies the locator for each conversation and the review file whose conversation events
         * drive the annotations.
         */
        private final ICompareModel compareModel;
        /**
         * The model that is drawn by the left ruler's annotation column; this class fills and
         * clears it.
         */
        private final ModifiableAnnotationModel annotationModel;
        /**
         * The provider listener registered for the current input document, kept so it can be
         * unregistered when the input changes again.
         */
        private IConversationProviderListener listener;

        private AnnotationListener(ICompareModel compareModel, ModifiableAnnotationModel annotationModel) {
            this.compareModel = compareModel;
            this.annotationModel = annotationModel;
        }

        @Override
        public void inputDocumentAboutToBeChanged(IDocument oldInput, IDocument newInput) {
            // Annotation positions are offsets into the old document, so they are all dropped
            // before the new document arrives.
            annotationModel.removeAllAnnotations();
        }

        @Override
        public void inputDocumentChanged(IDocument oldInput, final IDocument newInput) {
            // Detaches the previous document's listener first, so later conversations are not
            // annotated twice or against a stale document.
            if (listener != null) {
                compareModel.getReviewFile().removeConversationProviderListener(listener);
            }

            // A null input leaves the annotation model empty and registers nothing new.
            if (newInput == null) {
                return;
            }

            listener = new ConversationProviderAdapter() {
                @Override
                public void conversationsAdded(IConversationProvider conversationProvider,
                        ArrayList<? extends IConversation> newConversations) {
                    for (final IConversation conversation : newConversations) {
                        ILocator locator = compareModel.getLocator(conversation);
                        // Only line-based conversations can be placed on the ruler; other locator
                        // types get no annotation.
                        if (locator.getType() != LocatorType.LINE) {
                            continue;
                        }

                        int lineNumber = ((LineLocator) locator).getLineNumber();
                        lineNumber -= 1;// Starts from zero

                        int position;
                        try {
                            position = newInput.getLineInformation(lineNumber).getOffset();
                        } catch (BadLocationException e) {
                            // A conversation whose line lies beyond the end of the new document is
                            // logged and skipped, and the loop continues with the rest.
                            CollaboratorUI.log("Bad document location: " + lineNumber, e);
                            continue;
                        }
                        final ConversationAnnotation annotation = new ConversationAnnotation(locator, conversation);
                        // A zero-length position at the line's first character places the marker
                        // on that ruler line.
                        annotationModel.addAnnotation(annotation, new Position(position));

                        // Keeps the marker current: adding or deleting defects or adding comments
                        // re-fires the annotation through modifyAnnotation, so the ruler can
                        // redraw it.
                        conversation.addConversationListener(new ReviewConversationAdapter() {
                            @Override
                            public void defectsDeleted(IConversation conversation,
                                    ArrayList<? extends IDefect> deletedDefects) {
                                conversationChanged();
                            }

                            @Override
                            public void defectsAdded(IConversation conversation,
                                    ArrayList<? extends IDefect> newDefects) {
                                conversationChanged();
                            }

                            @Override
                            public void commentsAdded(IConversation conversation,
                                    ArrayList<? extends IComment> newComments) {
                                conversationChanged();
                            }

                            private void conversationChanged() {
                                annotationModel.modifyAnnotation(annotation, true);
                            }
                        });
                    }
                }
            };
            ConversationProviderAdapter.init(compareModel.getReviewFile(), listener);
            compareModel.getReviewFile().addConversationProviderListener(listener);
        }
    }

    /**
     * The private fMerger field of TextMergeViewer, made accessible; it stays null when the lookup
     * fails, and every user checks for that.
     */
    private static final Field MERGER_FIELD;

    static {
        Field mergerField = null;
        try {
            mergerField = TextMergeViewer.class.getDeclaredField("fMerger");
        } catch (SecurityException e) {
            CollaboratorUI.log("Error accessing document merger", e);
        } catch (NoSuchFieldException e) {
            CollaboratorUI.log("Error accessing document merger", e);
        }
        if (mergerField != null)
            mergerField.setAccessible(true);
        MERGER_FIELD = mergerField;
    }

    /**
     * The private handleSelectionChanged(MergeSourceViewer) method of TextMergeViewer; when it is
     * null, selectAndReveal only moves the selection.
     */
    private static final Method HANDLE_SELECTION_CHANGED_METHOD;

    static {
        Method handleSelectionChangedMethod = null;
        try {
            handleSelectionChangedMethod = TextMergeViewer.class.getDeclaredMethod("handleSelectionChanged",
                    MergeSourceViewer.class);
        } catch (SecurityException e) {
            CollaboratorUI.log("Error accessing handleSelectionChanged(...) method", e);
        } catch (NoSuchMethodException e) {
            CollaboratorUI.log("Error accessing handleSelectionChanged(...) method", e);
        }
        if (handleSelectionChangedMethod != null) {
            handleSelectionChangedMethod.setAccessible(true);
        }
        HANDLE_SELECTION_CHANGED_METHOD = handleSelectionChangedMethod;
    }

    protected TextMergeCompareViewer(V viewer, ICompareModel model, IReusableEditor reviewFileEditor) {
        super(viewer, model, reviewFileEditor);
        // Runs right after super, so the replacement merger is in place before any of the later
        // setup or locator mapping uses it.
        setDiffAlgorithm(viewer);

        // Only a local after-file can change under the viewer, so only then are context listeners
        // told the new reason, which is a message or null.
        if (model.isAfterVersionLocalFile()) {
            model.addCompareModelListener(new ICompareModelListener() {
                @Override
                public void afterFileModifiedChanged(boolean afterModified) {
                    for (IConversationContextListener listener : conversationContextListeners.getListeners()) {
                        listener.whyNotAllowedToStartNewConversationChanged(getWhyNotAllowedToStartNewConversation());
                    }
                }
            });
        }

        // Either viewer may be null if reflection fails; each side gets line numbers
        // independently.
        final MergeSourceViewer leftMergeSourceViewer = getMergeSourceViewer(Side.LEFT);
        final MergeSourceViewer rightMergeSourceViewer = getMergeSourceViewer(Side.RIGHT);
        if (leftMergeSourceViewer != null) {
            showLineNumbers(leftMergeSourceViewer);
        }
        if (rightMergeSourceViewer != null) {
            showLineNumbers(rightMergeSourceViewer);
        }

        final SourceViewer leftSourceViewer = getSourceViewer(Side.LEFT);
        final SourceViewer rightSourceViewer = getSourceViewer(Side.RIGHT);
        // Annotations, locator events and activity tracking all need both source viewers, so if
        // either is missing none of them is set up.
        if (leftSourceViewer == null || rightSourceViewer == null) {
            CollaboratorUI.log("Could not add line-based controls to diff viewer", null);
        } else {
            CompositeRuler compositeRuler = getVerticalRuler(leftSourceViewer);
            if (compositeRuler == null) {
                CollaboratorUI.log("Could not find composite ruler for SourceViewer " + leftSourceViewer, null);
            } else {
                // The conversation column goes only on the left ruler, because locators refer to
                // left-side lines.
                final ModifiableAnnotationModel annotationModel = new ModifiableAnnotationModel();
                // Ruler column showing conversation markers; clicking it selects the line
                final AnnotationRulerColumn annotationColumn = new AnnotationRulerColumn(annotationModel,
                        ANNOTATION_WIDTH, new DefaultMarkerAnnotationAccess()) {
                    @Override
                    public Control createControl(CompositeRuler parentRuler, Composite parentControl) {
                        Control control = super.createControl(parentRuler, parentControl);
                        control.setBackground(leftSourceViewer.getTextWidget().getBackground());
                        return control;
                    }

                    @Override
                    protected void mouseClicked(int rulerLine) {
                        LineLocator locator = new LineLocator(rulerLine + 1);
                        fireLocatorSelected(locator);
                    }
                };
                // Index 0 inserts the column as the ruler's first column.
                compositeRuler.addDecorator(0, annotationColumn);
                // Registers conversation annotations as a type that this column draws.
                annotationColumn.addAnnotationType(ConversationAnnotation.TYPE);

                // Tied to the left viewer's input changes, so the annotations are rebuilt for each
                // new left document.
                leftSourceViewer.addTextInputListener(new AnnotationListener(model, annotationModel));
            }

            hookLocatorSelectionEvents(leftSourceViewer, Side.LEFT);
            hookLocatorSelectionEvents(rightSourceViewer, Side.RIGHT);

            // One listener is shared by both viewports, so scrolling either side is reported to
            // the model's refresh job.
            ActivityListener activityListener = new ActivityListener(model.getRefreshJob());
            leftSourceViewer.addViewportListener(activityListener);
            rightSourceViewer.addViewportListener(activityListener);
        }
    }

    @Override
    public ILocator getCurrentLocator() {
        // The current locator is always taken from the left caret; null is returned when the left
        // viewer cannot be reached.
        SourceViewer left = getSourceViewer(Side.LEFT);
        if (left != null) {
            return getCurrentLocator(left, Side.LEFT);
        } else {
            return null;
        }
    }

    /**
     * Fires locator selection events on key presses, mouse clicks and text
     * selection changes in the given viewer.
     */
    private void hookLocatorSelectionEvents(final SourceViewer sourceViewer, final Side side) {
        // Each of the three hooks computes the locator from the caret at event time, so one user
        // action can fire several identical selections.
        sourceViewer.getTextWidget().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Cursor movements
                fireLocatorSelected(getCurrentLocator(sourceViewer, side));
            }
        });
        sourceViewer.getTextWidget().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                fireLocatorSelected(getCurrentLocator(sourceViewer, side));
            }

            @Override
            public void mouseUp(MouseEvent e) {
                fireLocatorSelected(getCurrentLocator(sourceViewer, side));
            }
        });
        // Mouse and key hooks still fire for offset 0; only selection-driven events are skipped
        // there.
        sourceViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // Ignore selection events while the caret is still at the start
                int offset = sourceViewer.getTextWidget().getCaretOffset();
                if (offset == 0)
                    return;

                // Non-keyboard
                fireLocatorSelected(getCurrentLocator(sourceViewer, side));
            }
        });
    }

    @Override
    public void addKeyListener(KeyListener listener) {
        // The listener is also attached directly to each side's text widget, because key events in
        // those widgets do not reach the base viewer's control.
        super.addKeyListener(listener);

        addKeyListener(listener, Side.RIGHT);
        addKeyListener(listener, Side.LEFT);
    }

    private void addKeyListener(KeyListener listener, Side side) {
        SourceViewer sourceViewer = getSourceViewer(side);
        // Only read-only sides get the listener, so keystrokes typed into an editable side are not
        // passed on.
        if (sourceViewer != null && !sourceViewer.isEditable()) {
            sourceViewer.getTextWidget().addKeyListener(listener);
        }
    }

    @Override
    public void removeKeyListener(KeyListener listener) {
        // Removal is tried on both sides whether or not they were editable when the listener was
        // added.
        super.removeKeyListener(listener);

        removeKeyListener(listener, Side.RIGHT);
        removeKeyListener(listener, Side.LEFT);
    }

    private void removeKeyListener(KeyListener listener, Side side) {
        SourceViewer sourceViewer = getSourceViewer(side);
        if (sourceViewer != null) {
            sourceViewer.getTextWidget().removeKeyListener(listener);
        }
    }

    @Override
    public String getWhyNotAllowedToStartNewConversation() {
        // A non-null message blocks new conversations; null means that they are allowed. The
        // message depends on whether the local after-file currently has modifications.
        if (getModel().isAfterFileModified()) {
            return "Not allowed to start new conversations on modified local file - upload the file to the Review first";
        } else {
            return null;
        }
    }

    @Override
    public boolean allowsLabelLocators() {
        // Only line locators are produced and understood by this viewer.
        return false;
    }

    @Override
    public IStyledTextDecorator getUserTextDecorator() {
        // Keeps the base decorator's behaviour and adds line references as clickable links.
        CompositeStyledTextDecorator decorator = new CompositeStyledTextDecorator();
        decorator.add(super.getUserTextDecorator());
        decorator.add(new RegexStyledTextDecorator(Pattern.compile("\\bline\\s*(?:\\s|#)\\s*(\\d+)\\b",
                Pattern.CASE_INSENSITIVE)) {
            @Override
            protected void decorate(StyledText text, MatchResult matchResult) {
                // A value of -1 is the fallback when the digits do not parse, and such matches get
                // no link.
                final int line = NumberUtils.parseInteger(matchResult.group(1), -1);
                if (line < 0)
                    return;
                SwtUtils.addLink(text, matchResult.start(), matchResult.end(), "Go to Line " + line, new Runnable() {
                    @Override
                    public void run() {
                        selectAndReveal(new LineLocator(line));
                    }
                });
            }
        });
        return decorator;
    }

    /**
     * Returns null when fMerger could not be found; reflective access errors are wrapped in
     * RuntimeException rather than logged.
     */
    private static DocumentMerger getDocumentMerger(TextMergeViewer viewer) {
        if (MERGER_FIELD == null) {
            return null;
        }
        try {
            return (DocumentMerger) MERGER_FIELD.get(viewer);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the private fInput of the existing merger and builds an SBDocumentMerger around that
     * same input. The viewer's fMerger is overwritten only as the last step, so any failure before
     * it is logged and leaves the Eclipse merger in place.
     */
    private static void setDiffAlgorithm(TextMergeViewer viewer) {
        if (MERGER_FIELD == null) {
            return;
        }
        try {
            DocumentMerger eclipseMerger = getDocumentMerger(viewer);
            Field inputField = DocumentMerger.class.getDeclaredField("fInput");
            inputField.setAccessible(true);
            DocumentMerger.IDocumentMergerInput input = (DocumentMerger.IDocumentMergerInput) inputField
                    .get(eclipseMerger);
            SBDocumentMerger merger = new SBDocumentMerger(input);
            MERGER_FIELD.set(viewer, merger);
        } catch (Exception e) {
            CollaboratorUI.log("Error replacing Eclipse diff algorithm", e);
        }
    }

    private MergeSourceViewer getMergeSourceViewer(Side side) {
        // The visitor maps each side to the name of its private TextMergeViewer field, and the
        // field is looked up again on every call.
        String fieldName = side.accept(new ISideVisitor<String>() {
            @Override
            public String visitLeft() {
                return "fLeft";
            }

            @Override
            public String visitRight() {
                return "fRight";
            }
        });

        Field field;
        try {
            field = TextMergeViewer.class.getDeclaredField(fieldName);
        } catch (SecurityException e) {
            CollaboratorUI.log("Error finding " + fieldName + " in TextMergeViewer", e);
            // A missing field is logged and yields null, which every caller checks before using
            // the viewer.
            return null;
        } catch (NoSuchFieldException e) {
            CollaboratorUI.log("Error finding " + fieldName + " in TextMergeViewer", e);
            return null;
        }
        field.setAccessible(true);

        MergeSourceViewer mergeSourceViewer = null;
        try {
            mergeSourceViewer = (MergeSourceViewer) field.get(getViewer());
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException is passed to the caller rather than logged.
            throw e;
        } catch (IllegalAccessException e) {
            CollaboratorUI.log("Error getting " + fieldName + " in TextMergeViewer", e);
        }

        return mergeSourceViewer;
    }

    private SourceViewer getSourceViewer(Side side) {
        // Null if either the MergeSourceViewer or its inner SourceViewer is unavailable.
        MergeSourceViewer mergeSourceViewer = getMergeSourceViewer(side);
        if (mergeSourceViewer != null) {
            SourceViewer sourceViewer = mergeSourceViewer.getSourceViewer();
            if (sourceViewer != null) {
                return sourceViewer;
            }
        }
        return null;
    }

    private static CompositeRuler getVerticalRuler(SourceViewer sourceViewer) {
        Method getVerticalRulerMethod;
        try {
            // getVerticalRuler is not public on SourceViewer, so it is found and made accessible
            // by reflection.
            getVerticalRulerMethod = SourceViewer.class.getDeclaredMethod("getVerticalRuler");
        } catch (SecurityException e) {
            CollaboratorUI.log("Error finding getVerticalRuler() in SourceViewer", e);
            return null;
        } catch (NoSuchMethodException e) {
            CollaboratorUI.log("Error finding getVerticalRuler() in SourceViewer", e);
            return null;
        }
        getVerticalRulerMethod.setAccessible(true);
        IVerticalRuler verticalRuler;
        try {
            verticalRuler = (IVerticalRuler) getVerticalRulerMethod.invoke(sourceViewer);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            CollaboratorUI.log("Error calling getVerticalRuler() in SourceViewer", e);
            return null;
        }

        // Only a CompositeRuler accepts the extra column through addDecorator, so any other ruler,
        // or null, is logged and rejected.
        if (!(verticalRuler instanceof CompositeRuler)) {
            CollaboratorUI.log("Could not get composite vertical ruler for diff: " + verticalRuler, null);
            return null;
        } else {
            return (CompositeRuler) verticalRuler;
        }
    }

    private static void showLineNumbers(MergeSourceViewer mergeSourceViewer) {
        // The ruler method is invoked only when the editor preference has line numbers off, so the
        // ruler is switched on rather than off.
        if (EditorsUI.getPreferenceStore().getBoolean(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_LINE_NUMBER_RULER)) {
            // Already showing
            return;
        }

        Method toggleLineNumberRulerMethod;
        try {
            toggleLineNumberRulerMethod = MergeSourceViewer.class.getDeclaredMethod("toggleLineNumberRuler");
        } catch (SecurityException e) {
            CollaboratorUI.log("Error finding toggleLineNumberRuler() in MergeSourceViewer", e);
            return;
        } catch (NoSuchMethodException e) {
            CollaboratorUI.log("Error finding toggleLineNumberRuler() in MergeSourceViewer", e);
            return;
        }
        toggleLineNumberRulerMethod.setAccessible(true);

        try {
            toggleLineNumberRulerMethod.invoke(mergeSourceViewer);
        } catch (IllegalAccessException e) {
            CollaboratorUI.log("Error invoking MergeSourceViewer.toggleLineNumberRuler()", e);
            return;
        } catch (InvocationTargetException e) {
            CollaboratorUI.log("Error invoking MergeSourceViewer.toggleLineNumberRuler()", e);
            return;
        }
    }

    /**
     * Turns the caret offset into a 0-based document line, maps it to the left side when needed,
     * and returns that line as a 1-based locator.
     */
    private ILocator getCurrentLocator(SourceViewer sourceViewer, Side side) {
        int offset = sourceViewer.getTextWidget().getCaretOffset();
        int lineNumber;// 0-Based
        try {
            lineNumber = sourceViewer.getDocument().getLineOfOffset(offset);
        } catch (BadLocationException ex) {
            // The caret offset comes from the viewer's own widget, so a bad location is treated as
            // an unexpected failure and thrown.
            throw new RuntimeException("Bad document location: " + offset, ex);
        }

        // A right-side line is converted to the left line at the same virtual diff row: the real
        // right line goes to a virtual position, then back to a real left line. Without a merger,
        // the right line is used unchanged.
        if (side == Side.RIGHT) {
            DocumentMerger documentMerger = getDocumentMerger(getViewer());
            if (documentMerger != null) {
                int virtualPos = documentMerger.realToVirtualPosition('R', lineNumber);
                lineNumber = documentMerger.virtualToRealPosition('L', virtualPos);
            }
        }

        return new LineLocator(lineNumber + 1);
    }

    @Override
    protected void selectAndReveal(final ILocator locator) {
        if (locator.getType() != LocatorType.LINE)
            return;// Can't handle non-line selections yet
        final LineLocator lineLocator = (LineLocator) locator;

        int leftLine = lineLocator.getLineNumber() - 1;// Locators are base-1
        MergeSourceViewer mergeSourceViewer = getMergeSourceViewer(Side.LEFT);
        if (mergeSourceViewer == null)
            return;
        final SourceViewer sourceViewer = mergeSourceViewer.getSourceViewer();
        if (sourceViewer == null)
            return;

        int offset;
        try {
            // A line past the end of the document is logged and nothing is selected.
            offset = sourceViewer.getDocument().getLineOffset(leftLine);
        } catch (BadLocationException e) {
            CollaboratorUI.log("Bad location: " + lineLocator, e);
            return;
        }
        sourceViewer.setSelection(new TextSelection(offset, 0), true);

        // Invoked reflectively with the left MergeSourceViewer after the selection is set, so the
        // merge viewer handles the new selection as well.
        if (HANDLE_SELECTION_CHANGED_METHOD != null) {
            try {
                HANDLE_SELECTION_CHANGED_METHOD.invoke(getViewer(), mergeSourceViewer);
            } catch (IllegalAccessException e) {
                CollaboratorUI.log("Error calling handleSelectionChanged(...)", e);
            } catch (InvocationTargetException e) {
                // Unchecked exceptions raised inside handleSelectionChanged are rethrown; checked
                // ones are only logged.
                SmartBearUtils.rethrowIfUnchecked(e.getTargetException());
                CollaboratorUI.log("Error calling handleSelectionChanged", e.getTargetException());
            }
        }
    }

    /**
     * Factory for the plain TextMergeViewer case, which fixes the type parameter so callers need
     * not spell it out.
     */
    public static TextMergeCompareViewer<TextMergeViewer> create(TextMergeViewer viewer, ICompareModel model,
            IReusableEditor reviewFileEditor) {
        return new TextMergeCompareViewer<TextMergeViewer>(viewer, model, reviewFileEditor);
    }
}
