/*
 * A wizard page lets the user list submitted changelists by one of three conditions: typed IDs, an
 * ID range or a date range. It shows the matches in a viewer and offers include and exclude file
 * masks. createViewer builds a single-column root with the condition group on top, the viewer,
 * then the mask group. The "List changes" button, or Enter in the ID box, calls displayChangelist.
 * That method validates the controls through getQueryChangeListsParams, runs the matching SCM
 * query in the wizard container with a progress monitor, and puts the result into the viewer. The
 * mask fields are switched on or off together by setEnableMask as queries succeed or fail and as
 * the viewer selection changes.
 */
package com.welvitro.collaborator.ui.wizards;

import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.ScmUtils;
import com.welvitro.swt.SwtUtils;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.Strings;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Every widget field is created inside createViewer, so methods that touch them, such as
 * setEnableMask, getExcludedMask and the query code, need createViewer to have run first.
 */
public class SubmittedChangelistsSelectionUpdatedPage extends AtomicChangesSelectionPage {
    private static final String DISPLAY_CHANGELIST_GROUP_TEXT = "List conditions";
    /**
     * The strings holding %s are filled through String.format with the SCM system's term for
     * submitted changelists; ERROR_INVALID_CHANGELIST_ID takes the rejected ID first and the term
     * second.
     */
    private static final String SOME_CHANGELIST_RADIO_BUTTON_TEXT = "%s by IDs";
    private static final String SOME_CHANGELIST_TEXT_BOX_HINT = "IDs can be separated with spaces or commas";
    public static final String ERROR_SPECIFY_FROM_CHANGELIST_ID = "Please specify %s number to start from.";
    private static final String ID_RANGE_RADIO_BUTTON_TEXT = "%s range";
    private static final String ID_RANGE_FROM_LABEL = "From: ";
    private static final String ID_RANGE_TO_LABEL = "To: ";
    private static final String ID_RANGE_TO_INFO_LABEL = "(leave blank to list up to the latest changes)";
    private static final String DATE_RANGE_RADIO_BUTTON_TEXT = "Created date";
    private static final String DATE_RANGE_BETWEEN_LABEL = "Between: ";
    private static final String DATE_RANGE_AND_LABEL = "And: ";
    private static final String DISPLAY_BUTTON_TEXT = "List changes";
    private static final String NO_CHANGELIST_FOUND_CAPTION = "List %s";
    private static final String NO_CHANGELIST_FOUND_MESSAGE = "No %s matching the current filter criteria were found.";
    public static final String ERROR_INVALID_CHANGELIST_ID = "'%s' is not a valid %s number.";
    public static final String ERROR_SPECIFY_CHANGELIST_IDS = "Please specify some %s numbers.";
    public static final String ERROR_LOADING_CHANGELIST_IDS = "Error loading %s IDs";
    public static final String ERROR_CHOOSE_LIST_CONDITION = "Please choose how to list %s.";
    private static final String EXCLUDE_FILE_TYPES = "Exclude";
    private static final String INCLUDE_FILE_TYPES = "Include";
    private static final String DISPLAY_EXCLUDE_INCLUDE_TEXT = "Include/Exclude file types";
    private static final String DISPLAY_TOOL_TIP_INCLUDE_EXCLUDE = " files from changelist(s), that match specified mask";
    /**
     * Serves both the separators-only check and the tokenizer, so "12, 15,18" splits into 12, 15
     * and 18.
     */
    private static final String ID_SEPARATORS = " ,";
    /**
     * Supplies both the SCM system's name and wording and every changelist query made by this
     * page.
     */
    private final IScmClientConfiguration clientConfig;
    private Button btn_ChangeListsById;
    private Text txt_ChangeListsById;

    private Button btn_ChangeListsByDate;
    private Label lab_startDate;
    private DateTime datePic_start;
    private Label lab_endDate;
    private DateTime datePic_end;

    private Button btn_ChangeListRange;
    private Label lab_from;
    private Text txt_from;
    private Label lab_to;
    private Text txt_to;
    private Label lab_to_info;

    /**
     * One adapter is shared by all three radio buttons; it must exist before they are created,
     * because each button registers it.
     */
    private SelectionAdapter radioButtonSelectionAdapter;
    private GridData indentControlLayoutData;
    private GridData fillColumnLayoutData;
    private GridData minWidthLayoutData;
    private Composite rootControl;
    public Text txt_exclude;
    public Text txt_include;
    /**
     * Used as the margin of both the condition group and the mask group.
     */
    public int margin = 8;
    /**
     * Five columns fit the widest row exactly: From label, From text, To label, To text and the
     * hint label; the radio buttons and the ID box span all five.
     */
    public int displayGroupColumnCount = 5;

    /**
     * Common constructor
     * 
     * @param clientConfig
     *            - pointer to SCM client
     * @param options
     *            - SCM options
     */
    public SubmittedChangelistsSelectionUpdatedPage(IScmClientConfiguration clientConfig, IScmOptions options) {
        // Passes a null initial selection to the full constructor.
        this(clientConfig, null, options);
    }

    /**
     * Constructor with initial selection
     * 
     * @param clientConfig
     *            - pointer to SCM client
     * @param initialSelection
     *            - in the case of, when we have already selected changelists
     */
    public SubmittedChangelistsSelectionUpdatedPage(IScmClientConfiguration clientConfig,
            IStructuredSelection initialSelection, IScmOptions options) {
        // Hands the SCM system's term for submitted changelists, with the options, to the base
        // page.
        super(clientConfig.getScmSystem().getSubmittedAtomicChangelistsText(), options);
        this.clientConfig = clientConfig;
        // The stored selection is applied later by createViewerControl through
        // getDefaultSelection, so it must be set before createViewer runs.
        setDefaultSelection(initialSelection);
    }

    @Override
    protected StructuredViewer createViewer(Composite parent) {
        // Every child of the root spans this one column, so the three sections stack vertically.
        int rootControlsColumnsCount = 1;
        // Creating root control
        rootControl = new Composite(parent, SWT.NONE);
        rootControl.setLayout(GridLayoutFactory.fillDefaults().numColumns(rootControlsColumnsCount).create());
        // Must run before createTopControls, because the range and date controls take these shared
        // GridData objects.
        initCommonLayoutData();
        // Top controls
        createTopControls(rootControl, rootControlsColumnsCount);
        // Changelist viewer
        viewer = createViewerControl(rootControl, rootControlsColumnsCount);
        // Include/exclude mask controls
        createBottomControls(rootControl, rootControlsColumnsCount);
        // Any selection change enables the mask fields, including one that leaves the selection
        // empty.
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                setEnableMask(true);
            }

        });
        // The same viewer is also kept in the inherited field that displayChangelist reads.
        return viewer;
    }

    /**
     * Lays out the Exclude pair and then the Include pair, four controls, in the first row of a
     * five-column group spanning the root.
     */
    private void createBottomControls(Composite parent, int columnsCount) {
        GridLayout displayGroupLayout = GridLayoutFactory.fillDefaults().numColumns(displayGroupColumnCount).create();
        SwtUtils.setMargins(displayGroupLayout, margin);
        Group maskingGroup = new Group(parent, SWT.SHADOW_ETCHED_IN);
        maskingGroup.setLayout(displayGroupLayout);
        maskingGroup.setText(DISPLAY_EXCLUDE_INCLUDE_TEXT);
        // Makes the group span columnsCount columns and one row of the root layout.
        GridDataFactory.generate(maskingGroup, columnsCount, 1);
        createExcludeButton(maskingGroup);
        createIncludeButton(maskingGroup);
    }

    @Override
    protected Control getTopControl() {
        // Reports the whole root composite, not just the viewer control, as this page's top
        // control.
        return rootControl;
    }

    /**
     * Reads whichever radio button is on, checked in the order IDs, range, date, and fills only
     * that mode's fields of a new QueryParams. On any invalid input it sets the page error and
     * returns null, and the caller then clears the viewer.
     */
    private QueryParams getQueryChangeListsParams() {
        QueryParams queryParams = new QueryParams();

        if (btn_ChangeListsById.getSelection()) {
            String changelistIds = txt_ChangeListsById.getText();
            // Separators alone, e.g. " ", name no ID either.
            if (StringUtils.containsOnly(changelistIds, ID_SEPARATORS)) {
                // An empty box lands here as well, since containsOnly holds for an empty string.
                setErrorMessage(String.format(ERROR_SPECIFY_CHANGELIST_IDS,
                        clientConfig.getScmSystem().getSubmittedAtomicChangelistsText()));
                setEnableMask(false);
                return null;
            }

            // Runs of separators count as one, so "12,, 15" yields only 12 and 15.
            StringTokenizer stringTokenizer = new StringTokenizer(changelistIds, ID_SEPARATORS);
            queryParams.specificIds = new ArrayList<String>();
            while (stringTokenizer.hasMoreTokens()) {
                String stringId = stringTokenizer.nextToken();
                // Check for numeric commitIds
                if (ScmUtils.SCMS_WITH_NEUMERIC_COMMITID.contains(clientConfig.getScmSystem().getName())) {
                    Integer intId = NumberUtils.parseInteger(stringId, 0);
                    if (intId.intValue() > 0) {
                        queryParams.specificIds.add(stringId);
                    } else {
                        setErrorMessage(String.format(ERROR_INVALID_CHANGELIST_ID, stringId,
                                clientConfig.getScmSystem().getSubmittedAtomicChangelistsText()));
                        setEnableMask(false);
                        return null;
                    }
                } else {
                    // Other SCMs take each token as typed, with no format check.
                    queryParams.specificIds.add(stringId);
                }
            }
        } else if (btn_ChangeListRange.getSelection()) {
            String fromTxt = txt_from.getText();
            // The start of a range is required, while its end is optional.
            if (Strings.isNullOrEmpty(fromTxt)) {
                setErrorMessage(String.format(ERROR_SPECIFY_FROM_CHANGELIST_ID,
                        clientConfig.getScmSystem().getSubmittedAtomicChangelistsText()));
                setEnableMask(false);
                return null;
            } else {
                // Check for numeric commitIds
                if (ScmUtils.SCMS_WITH_NEUMERIC_COMMITID.contains(clientConfig.getScmSystem().getName())) {
                    Integer intId = NumberUtils.parseInteger(fromTxt, 0);
                    if (intId.intValue() > 0) {
                        // The text is stored as typed; the parsed value is used only for the
                        // check.
                        queryParams.startId = fromTxt;
                    } else {
                        setErrorMessage(String.format(ERROR_INVALID_CHANGELIST_ID, fromTxt,
                                clientConfig.getScmSystem().getSubmittedAtomicChangelistsText()));
                        return null;
                    }
                } else {
                    queryParams.startId = fromTxt;
                }
            }
            String toTxt = txt_to.getText();
            // When To is blank, endId stays null, and displayChangelist turns that into an empty
            // string.
            if (Strings.containsData(toTxt)) {

                // Check for numeric commitIds
                if (ScmUtils.SCMS_WITH_NEUMERIC_COMMITID.contains(clientConfig.getScmSystem().getName())) {
                    Integer endId = NumberUtils.parseInteger(toTxt, 0);
                    if (endId.intValue() > 0) {
                        queryParams.endId = toTxt;
                        // startId was validated as a positive number in the same numeric branch,
                        // so it parses here. For example, From 120 and To 100 become start "100"
                        // and end "120".
                        if (endId.intValue() < Integer.parseInt(queryParams.startId)) {
                            // wrong order, reverse it
                            String tmp = queryParams.endId;
                            queryParams.endId = queryParams.startId;
                            queryParams.startId = tmp;
                        }
                    } else {
                        setErrorMessage(String.format(ERROR_INVALID_CHANGELIST_ID, toTxt,
                                clientConfig.getScmSystem().getSubmittedAtomicChangelistsText()));
                        setEnableMask(false);
                        return null;
                    }
                } else {
                    // Non-numeric IDs have no order to compare, so they are passed as typed.
                    queryParams.endId = toTxt;
                }
            }
        } else if (btn_ChangeListsByDate.getSelection()) {
            Calendar fromDate = Calendar.getInstance();
            // SWT DateTime months count from 0, like Calendar's, so they can be passed straight
            // through; the start is fixed at 00:00:00 of the chosen day.
            fromDate.set(datePic_start.getYear(), datePic_start.getMonth(), datePic_start.getDay(), 0, 0, 0);
            queryParams.fromDate = fromDate.getTime();
            Calendar toDate = Calendar.getInstance();
            // Ending at 23:59:59 makes the whole end day part of the range; picking the same day
            // twice covers that one day.
            toDate.set(datePic_end.getYear(), datePic_end.getMonth(), datePic_end.getDay(), 23, 59, 59);
            queryParams.toDate = toDate.getTime();
        } else {
            // No mode is chosen yet: the three radio buttons start unselected.
            setErrorMessage(String.format(ERROR_CHOOSE_LIST_CONDITION,
                    clientConfig.getScmSystem().getSubmittedAtomicChangelistsText()));
            setEnableMask(false);
            return null;
        }
        // At most one mode's fields are set here, and displayChangelist relies on that to pick its
        // query.
        return queryParams;
    }

    /**
     * Rebuilds the viewer contents from the current conditions; the caller clears the error
     * message first, because validation here only ever sets one.
     */
    private void displayChangelist() {
        // The viewer only exists after createViewer, so an early trigger does nothing.
        if (viewer == null) {
            return;
        }

        final QueryParams queryParams = getQueryChangeListsParams();
        if (queryParams == null) {
            // Invalid input also empties the list, so stale results never sit beside an error.
            viewer.setInput(null);

            return;
        }

        // Exactly one flag ends up true. A list that is not just separators yields at least one
        // token, and each token is either kept or ends the method, so specificIds is never empty
        // when set.
        final boolean queryRangeById = (queryParams.startId != null);
        final boolean queryRangeByDate = (queryParams.fromDate != null && queryParams.toDate != null);
        final boolean querySomeIds = (queryParams.specificIds != null && queryParams.specificIds.size() > 0);
        // An anonymous class cannot assign captured locals, so the results are passed out by
        // filling this final list.
        final List<IScmChangelist> newChangelist = new ArrayList<IScmChangelist>();
        try {
            IWizardContainer container = getWizard().getContainer();
            // With fork set to true the query runs on another thread, and with cancelable set to
            // false no cancel is offered. The code after run reads newChangelist, so it relies on
            // run returning only once the runnable ends.
            container.run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    // The total work is unknown, so the monitor shows indeterminate progress.
                    monitor.beginTask("", IProgressMonitor.UNKNOWN);
                    try {
                        List<IScmChangelist> updatedChangelist = null;
                        if (querySomeIds) {
                            updatedChangelist = getChangelistById(queryParams.specificIds, monitor);
                        } else if (queryRangeById) {
                            String startId = queryParams.startId;
                            // A blank To reaches getChangelistByIdRange as an empty string rather
                            // than null.
                            String endId = Strings.isNullOrEmpty(queryParams.endId) ? "" : queryParams.endId;

                            updatedChangelist = Arrays.asList(clientConfig.getChangelistByIdRange(startId, endId,
                                    monitor));
                        } else if (queryRangeByDate) {
                            updatedChangelist = Arrays.asList(clientConfig.getChangelistByDateRange(
                                    queryParams.fromDate, queryParams.toDate, monitor));
                        }

                        // getQueryChangeListsParams gives no query params unless a mode is
                        // chosen, so one of the branches has run.
                        newChangelist.addAll(updatedChangelist);
                    } catch (ScmCommunicationException e) {
                        // Wrapping lets the SCM failure pass through the runnable's signature; the
                        // catch below reads it back through getCause.
                        throw new InvocationTargetException(e);
                    } finally {
                        // The monitor is closed in finally, so it ends even when the query throws.
                        monitor.done();
                    }
                }
            });

            // if no changelist returned
            if (newChangelist.isEmpty()) {
                // An empty result is not treated as an error: an information dialog appears and
                // the view is cleared.
                MessageDialog.openInformation(getShell(),
                        String.format(NO_CHANGELIST_FOUND_CAPTION,
                                clientConfig.getScmSystem().getSubmittedAtomicChangelistsText()),
                        String.format(NO_CHANGELIST_FOUND_MESSAGE,
                                clientConfig.getScmSystem().getSubmittedAtomicChangelistsText()));
                clearView();
                setEnableMask(false);
            } else {
                // In ID mode every listed changelist is preselected, because the user named them
                // all; after a range or date query nothing is selected, and the mask fields stay
                // as they were until the user selects something.
                viewer.setInput(newChangelist);

                if (querySomeIds) {
                    setEnableMask(true);
                    viewer.setSelection(new StructuredSelection(newChangelist), true);
                }
            }
        } catch (InvocationTargetException e) {
            clearView();
            // The message shown is the one carried by the wrapped SCM exception.
            setErrorMessage(e.getCause().getMessage());
            CollaboratorUI.log(
                    String.format(ERROR_LOADING_CHANGELIST_IDS,
                            clientConfig.getScmSystem().getSubmittedAtomicChangelistsText()),
                    e);
            setEnableMask(false);
        } catch (InterruptedException e) {
            clearView();
            setErrorMessage(e.getMessage());
            CollaboratorUI.log(
                    String.format(ERROR_LOADING_CHANGELIST_IDS,
                            clientConfig.getScmSystem().getSubmittedAtomicChangelistsText()),
                    e);
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            setEnableMask(false);
        }
    }

    /**
     * Holds the conditions of one query. Each instance carries only one mode's fields:
     * specificIds, startId with an optional endId, or both dates. IDs stay strings so that
     * non-numeric SCMs fit too.
     */
    public class QueryParams {
        public String startId = null;
        public String endId = null;
        public List<String> specificIds = null;
        public Date fromDate = null;
        public Date toDate = null;
    }

    /**
     * Fetches the changelists one call at a time, in input order, giving each call its own share
     * of the progress monitor. The result has one entry per input ID, so a duplicate ID is fetched
     * twice, and the first exception stops the remaining fetches.
     */
    private List<IScmChangelist> getChangelistById(List<String> changeListIds, IProgressMonitor monitor)
            throws ScmCommunicationException {
        List<IScmChangelist> newChangelists = new ArrayList<IScmChangelist>(changeListIds.size());
        IteratorWithProgress<String> itr = IteratorWithProgress.getIterator(changeListIds,
                "Loading " + clientConfig.getScmSystem().getSubmittedAtomicChangelistsText(), monitor);
        while (itr.hasNext()) {
            String id = itr.next();
            IScmChangelist atomicChange = clientConfig.getChangelist(id, itr.getIterationProgressMonitor());
            newChangelists.add(atomicChange);
        }

        return newChangelists;
    }

    /**
     * Decides the mode from which button raised the event, not from its selection state, and
     * enables only that mode's inputs; an unmatched widget leaves every input disabled.
     */
    private void initRadioButtonSelectionListener() {
        radioButtonSelectionAdapter = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Widget widget = e.widget;
                boolean isByIdEnabled = false;
                boolean isByRangeEnabled = false;
                boolean isByDateEnabled = false;
                if (widget.equals(btn_ChangeListsById)) {
                    isByIdEnabled = true;
                } else if (widget.equals(btn_ChangeListRange)) {
                    isByRangeEnabled = true;
                } else if (widget.equals(btn_ChangeListsByDate)) {
                    isByDateEnabled = true;
                }

                txt_ChangeListsById.setEnabled(isByIdEnabled);

                lab_from.setEnabled(isByRangeEnabled);
                txt_from.setEnabled(isByRangeEnabled);
                lab_to.setEnabled(isByRangeEnabled);
                txt_to.setEnabled(isByRangeEnabled);
                lab_to_info.setEnabled(isByRangeEnabled);

                lab_startDate.setEnabled(isByDateEnabled);
                datePic_start.setEnabled(isByDateEnabled);
                lab_endDate.setEnabled(isByDateEnabled);
                datePic_end.setEnabled(isByDateEnabled);
            }
        };
    }

    /**
     * These GridData objects are used by pairs of controls, e.g. minWidthLayoutData by txt_from and
     * txt_to. The second control of a pair gets a copy, since a grid layout caches sizes in each
     * control's layout data, which must not be shared.
     */
    private void initCommonLayoutData() {
        indentControlLayoutData = new GridData();
        // An indent of 24 matches the ID box and the mask labels, so the indented controls line up
        // under their radio buttons.
        indentControlLayoutData.horizontalIndent = 24;
        fillColumnLayoutData = new GridData();
        fillColumnLayoutData.horizontalAlignment = SWT.FILL;
        minWidthLayoutData = new GridData();
        // Gives the From and To boxes a width hint of 112 pixels.
        minWidthLayoutData.widthHint = 112;
    }

    /**
     * Builds the ID-list mode: a radio button on its own row, then a full-width indented text box
     * that starts disabled until its radio is chosen.
     */
    private void createSomeChangeListsControls(Composite parent) {
        // Create change list radio button
        btn_ChangeListsById = new Button(parent, SWT.RADIO);
        btn_ChangeListsById.setText(
                String.format(SOME_CHANGELIST_RADIO_BUTTON_TEXT, clientConfig.getScmSystem().getSubmittedAtomicChangelistsText()));
        // All three radio buttons start unselected, which is why getQueryChangeListsParams has a
        // branch asking the user to choose.
        btn_ChangeListsById.setSelection(false);
        btn_ChangeListsById.addSelectionListener(radioButtonSelectionAdapter);
        GridDataFactory.generate(btn_ChangeListsById, displayGroupColumnCount, 1);

        // Create change list text box
        txt_ChangeListsById = new Text(parent, SWT.SINGLE | SWT.BORDER);
        txt_ChangeListsById.setToolTipText(SOME_CHANGELIST_TEXT_BOX_HINT);
        txt_ChangeListsById
                .setLayoutData(GridDataFactory.fillDefaults().indent(24, 0).span(displayGroupColumnCount, 1).create());
        txt_ChangeListsById.setEnabled(false);
        // Enter in the ID box acts like the "List changes" button.
        txt_ChangeListsById.addTraverseListener(new EnterKeyPressedListener());
    }

    /**
     * Class responsible for processing "Enter" press
     *
     */
    class EnterKeyPressedListener implements TraverseListener {
        @Override
        public void keyTraversed(TraverseEvent e) {
            if (e.keyCode == SWT.CR) {
                // A previous error is cleared first, since validation only sets errors and never
                // clears them.
                setErrorMessage(null);
                displayChangelist();
                // Cancelling the traversal keeps Enter from reaching the dialog's default button
                // once the query has run.
                e.doit = false;
            }
        }
    }

    /**
     * The five controls after the radio button fill exactly one row of the five-column group, in
     * creation order.
     */
    private void createRangeByIdControls(Composite parent) {
        btn_ChangeListRange = new Button(parent, SWT.RADIO);
        btn_ChangeListRange.setText(
                String.format(ID_RANGE_RADIO_BUTTON_TEXT, clientConfig.getScmSystem().getSubmittedAtomicChangelistsText()));
        btn_ChangeListRange.setSelection(false);
        btn_ChangeListRange.addSelectionListener(radioButtonSelectionAdapter);
        GridDataFactory.generate(btn_ChangeListRange, displayGroupColumnCount, 1);

        lab_from = new Label(parent, SWT.LEFT);
        lab_from.setText(ID_RANGE_FROM_LABEL);
        lab_from.setLayoutData(indentControlLayoutData);
        lab_from.setEnabled(false);

        txt_from = new Text(parent, SWT.SINGLE | SWT.BORDER);
        txt_from.setLayoutData(minWidthLayoutData);
        txt_from.setEnabled(false);

        lab_to = new Label(parent, SWT.LEFT);
        lab_to.setText(ID_RANGE_TO_LABEL);
        lab_to.setEnabled(false);

        txt_to = new Text(parent, SWT.SINGLE | SWT.BORDER);
        txt_to.setLayoutData(GridDataFactory.createFrom(minWidthLayoutData).create());
        txt_to.setEnabled(false);

        lab_to_info = new Label(parent, SWT.LEFT);
        lab_to_info.setText(ID_RANGE_TO_INFO_LABEL);
        lab_to_info.setEnabled(false);
    }

    /**
     * Fills four cells of the row after its radio button; the display button created next takes
     * the fifth.
     */
    private void createRangeByDateControls(Composite parent) {
        btn_ChangeListsByDate = new Button(parent, SWT.RADIO);
        btn_ChangeListsByDate.setText(DATE_RANGE_RADIO_BUTTON_TEXT);
        btn_ChangeListsByDate.setSelection(false);
        btn_ChangeListsByDate.addSelectionListener(radioButtonSelectionAdapter);
        GridDataFactory.generate(btn_ChangeListsByDate, displayGroupColumnCount, 1);

        lab_startDate = new Label(parent, SWT.LEFT);
        lab_startDate.setText(DATE_RANGE_BETWEEN_LABEL);
        lab_startDate.setLayoutData(GridDataFactory.createFrom(indentControlLayoutData).create());
        lab_startDate.setEnabled(false);

        Calendar now = Calendar.getInstance();
        datePic_start = new DateTime(parent, SWT.DROP_DOWN | SWT.DATE | SWT.BORDER);
        datePic_start.setLayoutData(fillColumnLayoutData);
        // Both pickers start at today, so date mode lists today's changes by default.
        datePic_start.setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        datePic_start.setEnabled(false);

        lab_endDate = new Label(parent, SWT.LEFT);
        lab_endDate.setText(DATE_RANGE_AND_LABEL);
        lab_endDate.setEnabled(false);

        datePic_end = new DateTime(parent, SWT.DROP_DOWN | SWT.DATE | SWT.BORDER);
        datePic_end.setLayoutData(GridDataFactory.createFrom(fillColumnLayoutData).create());
        datePic_end.setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        datePic_end.setEnabled(false);
    }

    /**
     * A right-aligned push button that takes the last cell of the date row and triggers
     * displayChangelist.
     */
    private void createDisplayButton(Composite parent) {
        GridData displayButtonLayoutData = new GridData();
        displayButtonLayoutData.widthHint = SWT.DEFAULT;
        displayButtonLayoutData.grabExcessHorizontalSpace = true;
        displayButtonLayoutData.horizontalAlignment = SWT.END;
        displayButtonLayoutData.verticalAlignment = SWT.CENTER;
        Button bnt_display = new Button(parent, SWT.PUSH);
        bnt_display.setText(DISPLAY_BUTTON_TEXT);
        bnt_display.setLayoutData(displayButtonLayoutData);
        bnt_display.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Clears any earlier error before validating again, as the Enter handler does.
                setErrorMessage(null);
                displayChangelist();
            }
        });

    }

    /**
     * initRadioButtonSelectionListener must run first, because the create methods below register
     * radioButtonSelectionAdapter, and registering a null listener makes SWT throw.
     */
    public void createTopControls(Composite parent, int columnsCount) {
        initRadioButtonSelectionListener();

        GridLayout displayGroupLayout = GridLayoutFactory.fillDefaults().numColumns(displayGroupColumnCount).create();
        SwtUtils.setMargins(displayGroupLayout, margin);
        Group displayGroup = new Group(parent, SWT.SHADOW_ETCHED_IN);
        displayGroup.setLayout(displayGroupLayout);
        displayGroup.setText(DISPLAY_CHANGELIST_GROUP_TEXT);
        GridDataFactory.generate(displayGroup, columnsCount, 1);

        // Radio button and text area for some change lists
        createSomeChangeListsControls(displayGroup);

        // Radio button and text fields for change list range
        createRangeByIdControls(displayGroup);

        // Radio button of date range
        createRangeByDateControls(displayGroup);

        // Created after the date controls so that it lands in the free fifth cell of their row.
        createDisplayButton(displayGroup);
    }

    /**
     * Builds the Include label and a text box that grows to fill its cell; the box stays disabled
     * until setEnableMask(true).
     */
    private void createIncludeButton(Group parent) {
        GridData labelIncludeGrid = new GridData();
        labelIncludeGrid.horizontalIndent = 24;
        Label lab_include = new Label(parent, SWT.LEFT);
        lab_include.setText(INCLUDE_FILE_TYPES);
        lab_include.setLayoutData(labelIncludeGrid);

        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;

        txt_include = new Text(parent, SWT.SINGLE | SWT.BORDER);
        txt_include.setToolTipText(INCLUDE_FILE_TYPES + DISPLAY_TOOL_TIP_INCLUDE_EXCLUDE);
        txt_include.setLayoutData(gd);
        txt_include.setEnabled(false);
    }

    /**
     * Builds the Exclude label and text box the same way; both mask groups use the same layout.
     */
    private void createExcludeButton(Group parent) {
        GridData labelExcludeGrid = new GridData();
        labelExcludeGrid.horizontalIndent = 24;
        Label lab_exclude = new Label(parent, SWT.LEFT);
        lab_exclude.setText(EXCLUDE_FILE_TYPES);
        lab_exclude.setLayoutData(labelExcludeGrid);

        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;

        txt_exclude = new Text(parent, SWT.SINGLE | SWT.BORDER);
        txt_exclude.setToolTipText(EXCLUDE_FILE_TYPES + DISPLAY_TOOL_TIP_INCLUDE_EXCLUDE);
        txt_exclude.setLayoutData(gd);
        txt_exclude.setEnabled(false);
    }

    private StructuredViewer createViewerControl(Composite parent, int columnsCount) {
        // ArrayContentProvider takes the List passed to setInput and shows each element as a row.
        StructuredViewer viewer = new AtomicChangesViewer(parent, SWT.BORDER);
        viewer.getControl().setLayoutData(
                GridDataFactory.fillDefaults().span(columnsCount, 1).grab(true, true).create());
        viewer.setContentProvider(new ArrayContentProvider());
        // Applies the selection given to the constructor, which may be null.
        viewer.setSelection(getDefaultSelection(), true);
        return viewer;
    }

    @Override
    public List<String> getExcludedMask() {
        if (txt_exclude.getText() == null || txt_exclude.getText().isEmpty()) {
            return null;
        }
        return Arrays.stream(txt_exclude.getText().split(",")).map(String::trim).collect(Collectors.toList());
    }

    @Override
    public List<String> getIncludedMask() {
        if (txt_include.getText() == null || txt_include.getText().isEmpty()) {
            return null;
        }
        return Arrays.stream(txt_include.getText().split(",")).map(String::trim).collect(Collectors.toList());
    }

    /**
     * Both mask boxes are always switched together. False is passed on failures and empty results;
     * true is passed on viewer selection and after an ID query.
     */
    public void setEnableMask(boolean val) {
        txt_exclude.setEnabled(val);
        txt_include.setEnabled(val);
    }
}
