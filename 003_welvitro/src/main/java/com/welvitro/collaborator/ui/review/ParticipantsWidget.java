/*
 * Edits a review's participants in an SWT composite: one labelled table per template role shows a
 * shared local list of records, and a collapsible panel offers server-filtered users and groups,
 * add-self links and recent participants. Drag and drop, context menu actions, Add buttons, links
 * and model listener callbacks all pass their changes to changeParticipants. That method updates
 * the shared participants list, recomputes each role's minimum/maximum error, refreshes the
 * viewers and signals that the dirty state may have changed. isDirty compares that list with the
 * review's current participants, and getSaveCommands turns it into a set-participants command plus
 * take commands for claimed pool slots.
 */
package com.welvitro.collaborator.ui.review;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.client.commands.admin.review.AbstractReviewCommand;
import com.welvitro.ccollab.client.commands.admin.review.CommandSetParticipants;
import com.welvitro.ccollab.client.commands.admin.review.participant.CommandParticipantPoke;
import com.welvitro.ccollab.client.commands.admin.review.reviewpool.CommandReviewPoolTake;
import com.welvitro.ccollab.client.commands.argrefs.IParticipantRef;
import com.welvitro.ccollab.client.commands.argrefs.IReviewPoolParticipantRef;
import com.welvitro.ccollab.client.commands.argrefs.ParticipantRefById;
import com.welvitro.ccollab.client.commands.argrefs.ReviewPoolParticipantRefBySpec;
import com.welvitro.ccollab.client.commands.argrefs.UserRefById;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.IRecentParticipants;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.impl.DMGroup;
import com.welvitro.ccollab.datamodel.client.impl.DMRecentParticipants;
import com.welvitro.ccollab.datamodel.client.impl.DMUser;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewGeneralInfoAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewParticipantAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.collaborator.JsonAPIHandler;
import com.welvitro.collaborator.JsonBatchCommand;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.group.response.GroupDescription;
import com.welvitro.collaborator.json.interfaces.group.response.GroupListResponse;
import com.welvitro.collaborator.json.interfaces.review.request.ParticipantFilterRequest;
import com.welvitro.collaborator.json.interfaces.review.request.RecentParticipantRequest;
import com.welvitro.collaborator.json.interfaces.review.response.ParticipantResponse;
import com.welvitro.collaborator.json.interfaces.review.response.RecentParticipantsResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.Constants;
import com.welvitro.collaborator.ui.ICommandRunner;
import com.welvitro.collaborator.ui.ISaveableListener;
import com.welvitro.jface.CollectionContentProvider;
import com.welvitro.jface.IActionProvider;
import com.welvitro.jface.LabelProvider2;
import com.welvitro.jface.LinkListViewer2;
import com.welvitro.jface.StructuredContentProvider2;
import com.welvitro.jface.StructuredViewer2;
import com.welvitro.jface.StyledCellLabelProvider2;
import com.welvitro.jface.TableViewer2;
import com.welvitro.jface.ViewerComparator2;
import com.welvitro.jface.ViewerFilter2;
import com.welvitro.swt.Button2;
import com.welvitro.swt.IDragHandler;
import com.welvitro.swt.LocalDragAdapter;
import com.welvitro.swt.RightSizeText;
import com.welvitro.swt.SwtUtils;
import com.welvitro.util.DeepObject;
import com.welvitro.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * Each model listener registered in the constructor is paired with a dispose listener that
 * unregisters it, and the font and colours created lazily by the label providers are disposed the
 * same way.
 */
public class ParticipantsWidget extends Composite {
    private final ISaveableListener saveableListener;

    private RightSizeText filterText;
    private Label filterLabel;
    private Label label;

    /**
     * Record count at which initAddParticipants shows the narrowing hint; the check is size > 99,
     * so a response of exactly 100 users already triggers it.
     */
    private static final int MAX_FILTER_PARTICIPANT_RECORDS = 100;
    /**
     * Keeps the local records in step with the review model. Pool participants have no user to
     * match by, so both callbacks drop every local pool record and rebuild pool records from the
     * review's current participants.
     */
    private final IReviewSummaryListener reviewSummaryListener = new ReviewSummaryAdapter() {
        @Override
        public void participantsRemoved(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> removedParticipants) {
            List<ParticipantRecord> removedRecords = Lists.newArrayListWithCapacity(removedParticipants.size());
            for (IReviewParticipant participant : removedParticipants) {
                // Stops listening to a participant that has left, since the dispose listener only
                // unregisters from participants still in the review.
                participant.removeParticipantListener(participantListener);
                if (participant.getUser() != null) {
                    // Only the first record for this user is matched, so a user held in two roles
                    // locally loses just one record here.
                    ParticipantRecord record = getRecordForUser(participant.getUser());

                    if (record == null) {//User wasn't in the participant records
                        // No local record exists, so one is built from the participant; if no
                        // equal record is in participants, the later List.remove leaves the list
                        // unchanged.
                        record = new ParticipantRecord(participant);
                    }

                    removedRecords.add(record);
                }
            }

            removedRecords.addAll(getPoolRecords());
            //remove all the pool records, as pool participants might need to be added or removed
            changeParticipants(createPoolParticipantRecords(reviewSummary), removedRecords);
        }

        @Override
        public void participantsAdded(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> addedParticipants) {
            List<ParticipantRecord> addedRecords = Lists.newArrayListWithCapacity(addedParticipants.size());
            List<ParticipantRecord> recordsToRemove = Lists.newArrayListWithCapacity(addedParticipants.size());

            for (IReviewParticipant participant : addedParticipants) {
                // Each added participant gets the role, state and signature listener; the dispose
                // listener removes it from every participant still in the review.
                participant.addParticipantListener(participantListener);
                if (participant.getUser() != null) {//Wasn't a pool participant
                    addedRecords.add(new ParticipantRecord(participant));
                    //Remove any existing record for this user
                    ParticipantRecord record = getRecordForUser(participant.getUser());
                    if (record == null) {//They weren't in the participant records
                        // changeParticipants runs removals before additions, so even a removal
                        // record equal to the new one is taken out first and the new record is
                        // still added afterwards.
                        record = new ParticipantRecord(participant);
                    }

                    recordsToRemove.add(record);
                }
            }

            recordsToRemove.addAll(getPoolRecords());
            //remove all the pool records, as pool participants might need to be added or removed
            addedRecords.addAll(createPoolParticipantRecords(reviewSummary));

            // Example: the model adds user B as Reviewer while B is held locally as Author; the
            // Author record is removed, B as Reviewer is added, and the pool records are swapped
            // for fresh ones built from the summary.
            changeParticipants(addedRecords, recordsToRemove);
        }
    };
    /**
     * Reacts to changes on individual review participants: a role change rewrites the matching
     * local record, while state and signature changes only repaint it.
     */
    private final IReviewParticipantListener participantListener = new ReviewParticipantAdapter() {
        @Override
        public void roleChanged(IReviewParticipant participant, IRole role) {
            IUser user = participant.getUser();

            if (user != null) {
                // The loop only checks that some local record holds this user; the role it finds
                // is used just to decide whether to throw.
                IRole oldRole = null;
                //Find the matching remove record
                for (ParticipantRecord participantRecord : participants) {
                    //This participant doesn't match the user changed participant, move on
                    if (!user.equals(participantRecord.user)) {
                        continue;
                    }

                    oldRole = participantRecord.role;
                    break;
                }

                // A role change for a user with no local record aborts with an exception instead
                // of adding a record.
                if (oldRole == null) {
                    throw new IllegalArgumentException("User '" + user.getDisplayName() + "' does not have a role in this review");
                }

                ParticipantRecord record = getRecordForUser(participant.getUser());
                List<ParticipantRecord> recordToRemove = new ArrayList<ParticipantRecord>();

                if (record != null) {
                    recordToRemove.add(record);
                }

                // The replacement keeps the participant's pool group, so a user who took a pool
                // slot stays linked to that pool under the new role.
                changeParticipants(Collections.singletonList(new ParticipantRecord(role, user, participant.getPoolGroup())), recordToRemove);
            } else {//Pool participant
                // Pool participants cannot be matched by user, so all pool records are rebuilt
                // from the summary.
                changeParticipants(createPoolParticipantRecords(reviewSummary), getPoolRecords());
            }
        }

        // Repaints the first record whose user matches; for a pool participant, whose user is
        // null, that is the first pool record. Only that one record's viewer is refreshed.
        private void refreshLabel(IReviewParticipant participant) {
            for (ParticipantRecord participantRecord : participants) {
                IUser user = participantRecord.user;
                if (Objects.equal(user, participant.getUser())) {
                    // The record's role selects its table; only that element is refreshed there,
                    // with its label updated.
                    roleViewers.get(participantRecord.role).refresh(participantRecord, true);
                    break;
                }
            }
        }

        @Override
        public void stateChanged(IReviewParticipant participant, AssignmentState state) {
            refreshLabel(participant);
        }

        @Override
        public void signatureStatusChanged(IReviewParticipant participant, SignatureStatus status) {
            refreshLabel(participant);
        }
    };
    /**
     * Enables the add-self and recent-participants links only when the review gives no reason that
     * blocks participant edits. changeParticipants later sets the add-self link from whether the
     * current user already participates, so whichever runs last decides that link's state.
     */
    private final IReviewGeneralInfoListener reviewGeneralInfoListener = new ReviewGeneralInfoAdapter() {
        @Override
        public void whyNotAllowedToModifyParticipantsChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModifyParticipants) {
            boolean canModify = StringUtils.isBlank(whyNotAllowedToModifyParticipants);
            addSelfViewer.getControl().setEnabled(canModify);
            addRecentViewer.getControl().setEnabled(canModify);
        }
    };
    private final IReviewMovingOnListener movingOnListener = new ReviewMovingOnAdapter() {
        @Override
        public void phaseChanged(IReviewMovingOn movingOn, Phase phase) {
            // ParticipantLabelProvider appends signature status only with e-signatures on and the
            // review in the COMPLETED phase, so a phase change repaints every role table to add or
            // drop that text.
            if (clientSystemGlobals.isESigsEnabled()) {
                for (TableViewer2<?, ?> roleViewer : roleViewers.values()) {
                    roleViewer.refresh(true);
                }
            }
        }
    };

    private final IClientSystemGlobals clientSystemGlobals;
    private final IReviewSummary reviewSummary;
    private final ICommandRunner commandRunner;

    private final Object cacheLock = new Object();

    /**
     * Italic font for waiting participants, created on first use by either label provider and then
     * shared by both; disposed in the constructor's last dispose listener.
     */
    private Font italicFont;

    /**
     * Signature colours, each created on first use in ParticipantLabelProvider and disposed with
     * the widget.
     */
    private Color signedColor;
    private Color unsignedColor;
    private Color declinedColor;

    private List<? extends PossibleParticipant> possibleParticipantsCache;
    private IRecentParticipants recentParticipantsCache;
    private IGroup groupCache;
    private List<? extends PossibleParticipant> possibleParticipantsInGroupCache;
    private IRecentParticipants recentParticipantsInGroupCache;
    /**
     * The current user/role combination for a participant
     */
    private final List<ParticipantRecord> participants = new ArrayList<ParticipantRecord>();

    /**
     * One header label per template role; changeParticipants rewrites its text, icon and colour
     * from getRoleError.
     */
    private final Map<IRole, CLabel> roleLabels;
    /**
     * One table per role, all with the same participants list as input and each filtered to its
     * own role, so any change to the list needs a refresh of every table.
     */
    private final Map<IRole, TableViewer2<List<? extends ParticipantRecord>, ParticipantRecord>> roleViewers;

    /**
     * Panel holding the add-participants controls; the toolbar check action expands and collapses
     * it.
     */
    private final ExpandableComposite addParticipantsComposite;
    private TableViewer2<List<? extends PossibleParticipant>, PossibleParticipant> possibleParticipantsViewer;
    private LinkListViewer2<List<ParticipantRecord>, ParticipantRecord> addSelfViewer;
    private LinkListViewer2<IRecentParticipants, ParticipantRecord> addRecentViewer;

    private Button groupFilter;


    /**
     * Builds a grid with one column per role: a row of role labels, a row of role tables, then the
     * add panel spanning all columns, and registers the model listeners that keep the records
     * current.
     */
    public ParticipantsWidget(Composite parent, int style, ToolBarManager toolBarManager, ISaveableListener saveableListener,
                              final IClientSystemGlobals clientSystemGlobals, final IReviewSummary reviewSummary, ICommandRunner commandRunner) {
        super(parent, style);
        this.saveableListener = saveableListener;
        this.clientSystemGlobals = clientSystemGlobals;
        this.reviewSummary = reviewSummary;
        this.commandRunner = commandRunner;
        // The template's role list sets the column count; the label loop and the table loop below
        // walk it in the same order, so each label sits above the table of its role.
        final List<? extends IRole> roles = reviewSummary.getGeneralInfo().getTemplate().getRoles();
        final int numRoles = roles.size();
        // Horizontal spacing uses the platform default while vertical spacing is zero, so each
        // label sits flush above its table.
        setLayout(GridLayoutFactory.fillDefaults().numColumns(numRoles).spacing(LayoutConstants.getSpacing().x, 0).create());

        roleLabels = Maps.newHashMapWithExpectedSize(numRoles);
        GridDataFactory roleLabelLayoutFactory = GridDataFactory.fillDefaults().grab(true, false);
        for (IRole role : roles) {
            CLabel label = new CLabel(this, SWT.NONE);
            label.setToolTipText(role.getDescription());
            label.setLayoutData(roleLabelLayoutFactory.create());
            roleLabels.put(role, label);
        }

        roleViewers = Maps.newHashMapWithExpectedSize(numRoles);
        GridDataFactory roleControlLayoutFactory = GridDataFactory.fillDefaults().grab(true, true);
        for (final IRole role : roles) {
            // createRoleControl puts the role's viewer into roleViewers as a side effect, which is
            // why roleViewers must exist before this loop.
            Control control = createRoleControl(this, role);
            control.setLayoutData(roleControlLayoutFactory.create());
        }
        addParticipantsComposite = new ExpandableComposite(this, SwtUtils.BASE_COMPOSITE_STYLE,
                ExpandableComposite.COMPACT | ExpandableComposite.NO_TITLE);
        addParticipantsComposite.setLayoutData(GridDataFactory.fillDefaults().span(numRoles, 1).grab(true, true).create());
        addParticipantsComposite.setClient(createAddParticipantsControl(addParticipantsComposite));

        // Check-box toolbar action: each click flips its checked state, expands or collapses the
        // panel to match, then reflows the enclosing form so the new size is laid out.
        final Action addParticipantsAction = new Action("Add Participants...", Action.AS_CHECK_BOX) {
            @Override
            public void run() {
                addParticipantsComposite.setExpanded(isChecked());
                SwtUtils.reflowForm(addParticipantsComposite);
            }
        };
        addParticipantsAction.setImageDescriptor(CollaboratorUI.getImageDescriptor(Constants.IMG_USER_ADD));
        addParticipantsAction.setDescription("Add Participants to this Review");
        toolBarManager.add(addParticipantsAction);
        toolBarManager.update(true);

        reviewSummary.addReviewSummaryListener(reviewSummaryListener);
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                reviewSummary.removeReviewSummaryListener(reviewSummaryListener);
                // Unregisters from every participant currently in the review; participants removed
                // earlier were already unregistered in participantsRemoved.
                for (IReviewParticipant participant : reviewSummary.getParticipants()) {
                    participant.removeParticipantListener(participantListener);
                }
            }
        });

        reviewSummary.getGeneralInfo().addReviewGeneralInfoListener(reviewGeneralInfoListener);
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                reviewSummary.getGeneralInfo().removeReviewGeneralInfoListener(reviewGeneralInfoListener);
            }
        });

        reviewSummary.getMovingOn().addMovingOnListener(movingOnListener);
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                reviewSummary.getMovingOn().removeMovingOnListener(movingOnListener);
            }
        });

        // Runs after the listeners are registered; the expansion check below reads participants,
        // so it sees whatever records these calls have passed to the listeners.
        ReviewSummaryAdapter.init(reviewSummary, reviewSummaryListener);
        ReviewGeneralInfoAdapter.init(reviewSummary.getGeneralInfo(), reviewGeneralInfoListener);
        // The add panel starts expanded only when at least one role breaks its minimum or maximum,
        // for example a role requiring one member that has none.
        boolean initiallyShowParticipants = false;
        for (IRole role : roles) {
            if (StringUtils.isNotBlank(getRoleError(role))) {
                initiallyShowParticipants = true;
                break;
            }
        }
        addParticipantsComposite.setExpanded(initiallyShowParticipants);
        addParticipantsAction.setChecked(initiallyShowParticipants);

        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                // Any of these may still be null if nothing ever needed it, hence the null check
                // before disposing.
                for (Resource resource : Arrays.asList(italicFont, signedColor, unsignedColor, declinedColor)) {
                    if (resource != null) {
                        resource.dispose();
                    }
                }
            }
        });
    }

    /**
     * Builds one role's table: it shows the shared participants list filtered to this role, serves
     * as drag source and drop target for moving records between roles, and offers a context menu
     * for changing role, removing, poking and taking a pool slot.
     */
    private Control createRoleControl(Composite parent, final IRole role) {
        Composite roleComposite = new Composite(parent, SwtUtils.BASE_COMPOSITE_STYLE);
        roleComposite.setLayout(GridLayoutFactory.fillDefaults().create());

        final TableViewer2<List<? extends ParticipantRecord>, ParticipantRecord> viewer = TableViewer2.create(
                roleComposite, SWT.MULTI | SWT.HIDE_SELECTION | SWT.BORDER);
        viewer.getTable().setHeaderVisible(false);
        viewer.getTable().setLinesVisible(false);
        roleViewers.put(role, viewer);
        viewer.getControl().setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
        viewer.setLabelProvider(new ParticipantLabelProvider());
        viewer.setContentProvider(CollectionContentProvider.<ParticipantRecord>getInstance());
        viewer.addFilter(new ViewerFilter2<ParticipantRecord>() {
            @Override
            public boolean select(Viewer viewer, Object parentElement, ParticipantRecord participant) {
                return participant.role.equals(role);
            }
        });
        // The input is the live participants list itself, so after any change changeParticipants
        // only has to refresh the viewer.
        viewer.setInput(participants);

        // Dragged records are removed from this role when a move drag finishes; the drop target
        // adds copies with its own role, and together the two give a move.
        LocalDragAdapter.addDragHandler(viewer.getInner(), ParticipantRecord.class, DND.DROP_MOVE, new IDragHandler<ParticipantRecord>() {
            @Override
            public void dragFinished(List<ParticipantRecord> elements) {
                changeParticipants(Collections.<ParticipantRecord>emptyList(), elements);
            }
        });

        viewer.getInner().addDropSupport(DND.DROP_MOVE,
                new Transfer[]{LocalSelectionTransfer.getTransfer()}, new ViewerDropAdapter(viewer.getInner()) {
            @Override
            public boolean validateDrop(Object target,
                                        int operation,
                                        TransferData transferType) {
                // A drop is accepted only for local selection transfers and only while the review
                // reports no reason that blocks participant edits.
                return LocalSelectionTransfer.getTransfer().isSupportedType(transferType)
                        && StringUtils.isBlank(reviewSummary.getGeneralInfo().getWhyNotAllowedToModifyParticipants());//disable drop if not allowed to modify participants
            }

            @Override
            public boolean performDrop(Object data) {
                List<ParticipantRecord> droppedParticipants = SwtUtils.getMultiSelection(
                        LocalSelectionTransfer.getTransfer().getSelection(), ParticipantRecord.class);
                List<IUser> droppedUsers = SwtUtils.getMultiSelection(
                        LocalSelectionTransfer.getTransfer().getSelection(), IUser.class);
                // Accepts existing records from another role table as well as bare users; a
                // selection holding neither fails the drop.
                if (droppedParticipants.isEmpty() && droppedUsers.isEmpty()) {
                    return false;
                }

                //Check that none of the dropped participants are currently the role they're being dropped into
                for (ParticipantRecord participant : droppedParticipants) {
                    final IRole participantRole = participant.role;
                    // One record already in this role rejects the whole drop, even if the other
                    // dropped records come from different roles.
                    if (participantRole != null && participantRole.equals(role)) {
                        return false;
                    }
                }

                List<ParticipantRecord> addedParticipants = Lists.newArrayListWithCapacity(droppedParticipants.size() + droppedUsers.size());
                for (ParticipantRecord participant : droppedParticipants) {
                    // The pool is carried over, so dropping a pool record into another role keeps
                    // it a pool record under the new role.
                    addedParticipants.add(new ParticipantRecord(role, participant.user, participant.pool));
                }
                for (IUser user : droppedUsers) {
                    // Dropped users have no pool, so they become plain user participants.
                    addedParticipants.add(new ParticipantRecord(role, user, null));
                }
                changeParticipants(addedParticipants, Collections.<ParticipantRecord>emptyList());
                return true;
            }
        });
        viewer.setContextMenuProvider(new IActionProvider<ParticipantRecord>() {
            @Override
            public List<IAction> getActions(final List<ParticipantRecord> selectedParticipants) {
                // The reason is read once while the menu is built, so enablement reflects edit
                // permission at the moment the menu opens.
                final String whyNot = reviewSummary.getGeneralInfo().getWhyNotAllowedToModifyParticipants();
                if (selectedParticipants.isEmpty()) {
                    return Collections.emptyList();
                }

                final List<? extends IRole> roles = reviewSummary.getGeneralInfo().getTemplate().getRoles();
                List<IAction> actions = Lists.newArrayListWithCapacity(roles.size());
                // One Change Role action per other template role; with roles Author, Reviewer and
                // Observer, the Reviewer table offers Author and Observer.
                for (final IRole otherRole : roles) {
                    if (role.equals(otherRole)) {
                        continue;
                    }
                    actions.add(new Action("Change Role to " + otherRole.getName()) {
                        @Override
                        public boolean isEnabled() {
                            return StringUtils.isBlank(whyNot);
                        }

                        @Override
                        public void run() {
                            List<ParticipantRecord> newParticipants = Lists.newArrayListWithCapacity(selectedParticipants.size());
                            for (ParticipantRecord oldParticipant : selectedParticipants) {
                                newParticipants.add(new ParticipantRecord(otherRole, oldParticipant.user, oldParticipant.pool));
                            }
                            // Passing the selected records as removals and their new-role copies
                            // as additions swaps the roles in one changeParticipants call.
                            changeParticipants(newParticipants, selectedParticipants);
                        }
                    });
                }

                actions.add(new Action("Remove") {
                    @Override
                    public boolean isEnabled() {
                        return StringUtils.isBlank(whyNot);
                    }

                    @Override
                    public void run() {
                        changeParticipants(Collections.<ParticipantRecord>emptyList(), selectedParticipants);
                    }
                });

                actions.add(new Action("Poke") {
                    // Poke needs exactly one selected record that matches an existing review
                    // participant; unsaved records find none and leave the action disabled.
                    private IReviewParticipant getParticipant() {
                        if (selectedParticipants.size() != 1) {
                            return null;
                        }
                        return findParticipant(selectedParticipants.get(0));
                    }

                    @Override
                    public boolean isEnabled() {
                        IReviewParticipant participant = getParticipant();
                        return participant != null && StringUtils.isBlank(participant.getWhyNotAllowedToPoke());
                    }

                    @Override
                    public void run() {
                        IReviewParticipant participant = getParticipant();
                        // Unlike the other actions, poke goes through the command runner at once
                        // instead of waiting for save, and is then confirmed in a dialog.
                        CommandParticipantPoke cmd = new CommandParticipantPoke();
                        cmd.setParticipant(new UserRefById(participant.getUser().getId()));
                        commandRunner.run(cmd, false);
                        MessageDialog.openInformation(getShell(), "Poked", "Poked " + participant.getUser().getDisplayName());
                    }
                });

                actions.add(new Action("Take this Review Pool selection") {
                    private ParticipantRecord getParticipant() {
                        return selectedParticipants.get(0);
                    }

                    @Override
                    public boolean isEnabled() {
                        // Enabled only for a single selected pool record, one with no user, while
                        // the current user holds no role in the local list.
                        if (selectedParticipants.size() != 1) {
                            return false;
                        }

                        //Not allowed if the self user is already a participant
                        if (toUsers(participants).contains(clientSystemGlobals.getSelf())) {
                            return false;
                        }

                        return getParticipant().user == null; //Return true if this user is a pool participant
                    }

                    @Override
                    public void run() {
                        IUser self = clientSystemGlobals.getSelf();
                        ParticipantRecord participant = getParticipant();
                        // The new record keeps the pool record's role and group and adds the
                        // current user; the flag tells getSaveCommands to also send a take
                        // command.
                        ParticipantRecord record = new ParticipantRecord(participant.role, self, participant.pool);
                        record.isTakenReviewPool = true;
                        changeParticipants(Collections.singletonList(record), selectedParticipants);
                    }
                });

                return actions;
            }
        });
        return roleComposite;
    }

    /**
     * Builds the add panel. The left side has a filter text, a server-filtered list of users and
     * groups, and one Add button per role; the right side has the optional group radios, add-self
     * links per role and recent-participant links.
     */
    private Control createAddParticipantsControl(final Composite parent) {
        Composite composite = new Composite(parent, SwtUtils.BASE_COMPOSITE_STYLE);
        composite.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).create());
        Composite left = new Composite(composite, SwtUtils.BASE_COMPOSITE_STYLE);
        left.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
        Composite right = new Composite(composite, SwtUtils.BASE_COMPOSITE_STYLE);
        right.setLayoutData(GridDataFactory.fillDefaults().create());


        left.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).create());

        filterLabel = new Label(left, SWT.NONE);
        filterLabel.setText("Filter:");

        filterText = new RightSizeText(left, SWT.SINGLE | SWT.BORDER);
        filterText.setLayoutData(GridDataFactory.fillDefaults().create());

        possibleParticipantsViewer = TableViewer2.create(left, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        // A height hint of ten rows gives the list a fixed starting height regardless of how many
        // entries arrive.
        possibleParticipantsViewer.getControl().setLayoutData(GridDataFactory.fillDefaults().span(2, 1).grab(true, true).hint(SWT.DEFAULT, 10 * possibleParticipantsViewer.getControl().getItemHeight()).create());
        possibleParticipantsViewer.setContentProvider(CollectionContentProvider.<PossibleParticipant>getInstance());
        possibleParticipantsViewer.setLabelProvider(new PossibleParticipantLabelProvider());
        possibleParticipantsViewer.addFilter(new ViewerFilter2<PossibleParticipant>() {
            @Override
            public boolean select(Viewer viewer, Object parentElement,
                                  PossibleParticipant possibleParticipant) {
                //Filtering out any users which are already added as participants
                for (ParticipantRecord participant : participants) {
                    IUser participantUser = participant.user;
                    IUser participantRecordUser = possibleParticipant.user;
                    // Users are matched by id, not by object equality; group rows have no user and
                    // are never hidden by this filter.
                    if (participantUser != null && participantRecordUser != null && participantUser.getId() == participantRecordUser.getId()) {
                        return false;
                    }
                }
                return true;
            }
        });

        final List<? extends IRole> roles = reviewSummary.getGeneralInfo().getTemplate().getRoles();
        // The Add buttons are collected so selection and edit-permission changes can re-evaluate
        // all of them.
        final List<Button2> addButtons = Lists.newArrayListWithCapacity(roles.size());

        Composite addButtonsComposite = new Composite(left, SwtUtils.BASE_COMPOSITE_STYLE);
        addButtonsComposite.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).grab(true, true).create());
        addButtonsComposite.setLayout(GridLayoutFactory.swtDefaults().margins(0, 0).numColumns(roles.size()).create());
        for (final IRole role : roles) {
            final Button2 addButton = new Button2(addButtonsComposite, SWT.PUSH);
            addButton.setText("Add " + role.getName());
            addButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The list is single-select, so this holds at most one entry; a group that
                    // getWhyNotAllowedToAdd refuses is skipped and nothing is added.
                    List<PossibleParticipant> possibleParticipants = possibleParticipantsViewer.getSelection();
                    List<ParticipantRecord> addedParticipants = Lists.newArrayListWithCapacity(possibleParticipants.size());
                    for (PossibleParticipant possibleParticipant : possibleParticipants) {
                        if (getWhyNotAllowedToAdd(possibleParticipant) != null) {//Adding this user is disabled
                            continue;
                        }

                        // Users arrive with a null pool and groups with a null user, so the record
                        // becomes either a user participant or a pool participant of this role.
                        ParticipantRecord participantNew = new ParticipantRecord(role, possibleParticipant.user, possibleParticipant.pool);
                        addedParticipants.add(participantNew);
                    }
                    changeParticipants(addedParticipants, Collections.<ParticipantRecord>emptyList());

                    //refresh the viewer so the added user names are styled appropriately
                    possibleParticipantsViewer.refresh(false);
                }
            });
            // Sets the starting enabled state and tooltip while nothing is selected, so each
            // button starts disabled.
            updateAddParticipantButton(addButton);
            addButtons.add(addButton);
        }

        final ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                for (Button2 button : addButtons) {
                    updateAddParticipantButton(button);
                }
            }
        };

        possibleParticipantsViewer.getInner().addSelectionChangedListener(selectionChangedListener);

        // A second general-info listener, local to this panel, keeps the Add buttons in step with
        // edit permission; it is unregistered on dispose like the others.
        final IReviewGeneralInfoListener generalInfoListener = new ReviewGeneralInfoAdapter() {
            @Override
            public void whyNotAllowedToModifyParticipantsChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModifyParticipants) {
                for (Button2 button : addButtons) {
                    updateAddParticipantButton(button);
                }
            }
        };
        reviewSummary.getGeneralInfo().addReviewGeneralInfoListener(generalInfoListener);
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                reviewSummary.getGeneralInfo().removeReviewGeneralInfoListener(generalInfoListener);
            }
        });
        final ViewerFilter2<PossibleParticipant> filter = new ViewerFilter2<PossibleParticipant>() {
            @Override
            public boolean select(Viewer viewer, Object parentElement, PossibleParticipant possibleParticipant) {
                String filter = filterText.getText();
                if (StringUtils.isBlank(filter)) {
                    return true;
                } else {
                    // The text is escaped and matched case-insensitively at the start of the name,
                    // after whitespace or at a word boundary. Example: filter "smi" matches "Ann
                    // Smith" at the boundary before "Smith" but not "Osmith", where no boundary
                    // precedes the s.
                    Pattern pattern = Pattern.compile(".*(?:^|\\s|\\b)" + Strings.escapeForPattern(filter) + ".*", Pattern.CASE_INSENSITIVE);
                    return pattern.matcher(possibleParticipant.getDisplayName()).matches();
                }
            }
        };
        possibleParticipantsViewer.addFilter(filter);
        filterText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // Each edit reloads possible participants from the server with the typed text,
                // limited to the review's group when the group radio is selected, before the local
                // filter runs.
                Text textContent = (Text) e.widget;
                if (groupFilter != null && groupFilter.getSelection()) {
                    initAddParticipants(reviewSummary.getGeneralInfo().getGroup(), textContent.getText());
                } else {
                    initAddParticipants(null, textContent.getText());
                }

                possibleParticipantsViewer.refresh(false);
                // When exactly one row remains it is selected in code; selecting in code raises no
                // selection event, so the listener is called directly to update the Add buttons.
                if (possibleParticipantsViewer.getControl().getItemCount() == 1) {
                    possibleParticipantsViewer.getControl().select(0);
                    selectionChangedListener.selectionChanged(null);
                }
            }
        });


        LocalDragAdapter.addDragHandler(possibleParticipantsViewer.getInner(), IUser.class, DND.DROP_MOVE, new IDragHandler<IUser>() {
            @Override
            public void dragFinished(List<IUser> user) {
                possibleParticipantsViewer.refresh(false);
            }
        });

        right.setLayout(GridLayoutFactory.swtDefaults().create());

        // indent shifts controls under a heading; newSection adds vertical space above each
        // heading.
        GridDataFactory indent = GridDataFactory.swtDefaults().indent(20, 0);
        GridDataFactory newSection = GridDataFactory.swtDefaults().indent(0, 10);
        // The group radios exist only when the review has a group; otherwise groupFilter and label
        // stay null, and the filter-text listener and initAddParticipants skip them.
        if (reviewSummary.getGeneralInfo().getGroup() != null) {
            label = new Label(right, SWT.NONE);
            label.setText("Filter Users:");
            groupFilter = new Button(right, SWT.RADIO);
            groupFilter.setText("Filter Users by Group '" + SwtUtils.escapeMnemonics(reviewSummary.getGeneralInfo().getGroup().getTitle()) + "'");
            groupFilter.setLayoutData(indent.create());
            groupFilter.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // SWT radio buttons report selection to the button being deselected as well as
                    // the one being selected, so only the newly selected button reloads.
                    Button btn = (Button) e.getSource();
                    //first one is selected the second one unselected
                    if (btn.getSelection()) {
                        initAddParticipants(reviewSummary.getGeneralInfo().getGroup(), null);
                        possibleParticipantsViewer.refresh(false);
                    }
                }
            });
            // The group radio starts selected, matching the first load, which uses the review's
            // group.
            groupFilter.setSelection(true);
            Button noGroupFilter = new Button(right, SWT.RADIO);
            noGroupFilter.setText("Show all Users");
            noGroupFilter.setLayoutData(indent.create());
            noGroupFilter.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    Button btn = (Button) e.getSource();
                    //second one is selected the first one unselected
                    if (btn.getSelection()) {
                        initAddParticipants(null, null);
                        possibleParticipantsViewer.refresh(false);
                    }
                }
            });
        }

        // Used by both the add-self and recent links: it removes every local record of the chosen
        // user, matched by id in any role, then adds the chosen record, so picking a new role
        // moves the user instead of adding a second role.
        final LinkListViewer2.LinkSelectionListener<ParticipantRecord> addParticipantLinkListener = new LinkListViewer2.LinkSelectionListener<ParticipantRecord>() {
            @Override
            public void selected(ParticipantRecord participant) {
                List<ParticipantRecord> removes = new ArrayList<ParticipantRecord>();
                for(ParticipantRecord participantRecord : participants) {
                    if(participantRecord.user != null && participantRecord.user.getId() == participant.user.getId()){
                       removes.add(participantRecord);
                    }
                }
                changeParticipants(Collections.singletonList(participant), removes);
            }
        };

        Label label = new Label(right, SWT.NONE);
        label.setText("Add Self As:");
        label.setLayoutData(newSection.create());

        addSelfViewer = LinkListViewer2.create(right);
        addSelfViewer.getControl().setLayoutData(indent.create());
        addSelfViewer.setLabelProvider(new LabelProvider2<ParticipantRecord>() {
            @Override
            public String getText(ParticipantRecord participantRecord) {
                return participantRecord.role.getName();
            }
        });
        //The add self can just be a list of roles
        addSelfViewer.setContentProvider(CollectionContentProvider.<ParticipantRecord>getInstance());

        addSelfViewer.addLinkSelectionListener(addParticipantLinkListener);

        // One add-self entry per template role, each pairing the current user with that role and
        // no pool.
        IUser self = clientSystemGlobals.getSelf();
        List<ParticipantRecord> selfParticipants = Lists.newArrayListWithCapacity(roles.size());
        for (IRole role : roles) {
            selfParticipants.add(new ParticipantRecord(role, self, null));
        }
        addSelfViewer.setInput(selfParticipants);

        Label recentParticipantsLabel = new Label(right, SWT.NONE);
        recentParticipantsLabel.setText("Recent Participants:");
        recentParticipantsLabel.setLayoutData(newSection.create());

        addRecentViewer = LinkListViewer2.create(right);
        addRecentViewer.getControl().setLayoutData(indent.create());
        addRecentViewer.setLabelProvider(new LabelProvider2<ParticipantRecord>() {
            @Override
            public String getText(ParticipantRecord participantRecord) {
                return participantRecord.user.getDisplayName() + " as " + participantRecord.role.getName();
            }
        });
        addRecentViewer.setComparator(new ViewerComparator2<ParticipantRecord>());
        addRecentViewer.setContentProvider(
                new StructuredContentProvider2<IRecentParticipants, ParticipantRecord>() {
                    @Override
                    public Collection<? extends ParticipantRecord> getElements(IRecentParticipants recentParticipants) {
                        // Flattens the recent users per role into records in template role order;
                        // a user who is recent in two roles appears twice.
                        List<ParticipantRecord> elements = Lists.newArrayListWithCapacity(recentParticipants.size());
                        for (IRole role : roles) {
                            for (IUser user : recentParticipants.get(role)) {
                                elements.add(new ParticipantRecord(role, user, null));
                            }
                        }
                        return elements;
                    }
                });

        addRecentViewer.addLinkSelectionListener(addParticipantLinkListener);
        // Loading waits for the panel's first paint; the listener removes itself inside the
        // callback, so the load runs only once.
        composite.addPaintListener(new PaintListener() {

            @Override
            public void paintControl(PaintEvent e) {
                // Load the possible and recent participants on the first paint only
                initAddParticipants(reviewSummary.getGeneralInfo().getGroup(), null);
                composite.removePaintListener(this);
            }

        });
        return composite;
    }

    /**
     * Enables the button only with a selection and no reason that blocks edits. The tooltip shows
     * the blocking reason if there is one, otherwise the no-selection hint when nothing is
     * selected; defaultIfEmpty turns an empty text into null so no blank tooltip is set.
     */
    private void updateAddParticipantButton(Button2 addButton) {
        //If nothing is selected, or we can't modify participants, disable the button
        addButton.setEnabled(!possibleParticipantsViewer.getSelection().isEmpty() &&
                StringUtils.isBlank(reviewSummary.getGeneralInfo().getWhyNotAllowedToModifyParticipants()));

        String disabledToolTip = reviewSummary.getGeneralInfo().getWhyNotAllowedToModifyParticipants();
        //Check if the selection is empty after checking whyNot..., if there is a more specific reason
        // show that one first, otherwise default to saying the add button is always disabled when there
        // is no selection
        if (possibleParticipantsViewer.getSelection().isEmpty()) {
            disabledToolTip = StringUtils.defaultIfEmpty(disabledToolTip, "Select a user to add to this Review");
        }
        addButton.setDisabledToolTipText(StringUtils.defaultIfEmpty(disabledToolTip, null));
    }

    /**
     * Loads possible participants, users first and then groups with their nesting level, and, when
     * the review has a template, recent participants per role. Each list comes from its own batch
     * JSON request, optionally limited to a group and a name filter, and the method then replaces
     * both viewers' inputs.
     */
    private void initAddParticipants(final IGroup groupFilter, String filterTextForUserName) {
        final String inGroupSuffix;

        if (groupFilter == null) {
            inGroupSuffix = "";
        } else {
            // The suffix names the group in error titles, for example " in Team 'Core'" when the
            // group label is Team and the group title is Core.
            inGroupSuffix = " in " + clientSystemGlobals.getGroupLabelSingular() + " '" + groupFilter.getTitle() + "'";
        }
        List<PossibleParticipant> possibleParticipants = new ArrayList<PossibleParticipant>();
        DMRecentParticipants recentParticipants = null;

        try {
            IReviewTemplate template = reviewSummary.getGeneralInfo().getTemplate();
            JsonBatchCommand jsonBatchCommand = new JsonBatchCommand();
            CollaboratorJsonApi jsonApi = jsonBatchCommand.getCollaboratorJsonApi();
            ParticipantResponse response = null;

            ParticipantFilterRequest filterRequest = JsonUtils.create(ParticipantFilterRequest.class);
            //restrict to the group, if one is selected
            if (groupFilter != null) {
                filterRequest.setGuid(groupFilter.getGuid());
            }
            filterRequest.setFilterText(filterTextForUserName);
            response = jsonApi.reviewApi().participantsApi().getFilterParticipants(filterRequest);
            List<UserInfo> userInfos = response.getUserInfos();
            //If the result reached the record limit, hint the user to narrow the list.
            if (label != null) {
                // Example: a response with 100 user records passes 100 > 99 and shows the
                // narrowing hint; 99 records bring back the plain label.
                if (userInfos.size() > MAX_FILTER_PARTICIPANT_RECORDS - 1) {
                    label.setText("Filter Users:" + "(You have a lot of users, start typing a name to narrow the list)");
                    addParticipantsComposite.layout();
                } else {
                    label.setText("Filter Users:");
                    addParticipantsComposite.layout();
                }
            }

            List<DMUser> users = JsonAPIHandler.getDMUsers(userInfos);
            for (IUser user : users) {
                PossibleParticipant possibleParticipant = new PossibleParticipant(user, null);
                possibleParticipants.add(possibleParticipant);
            }
            GroupListResponse groupListResponse = response.getGroupListResponse();
            List<GroupDescription> grouplists = groupListResponse.getGroupList();
            if (grouplists != null) {
                for (GroupDescription group : grouplists) {
                    // Each group description becomes a possible participant with no user, indented
                    // by its level in getDisplayName.
                    final DMGroup.InitData initData = new DMGroup.InitData(group.getGuid(), group.getTitle(), group.getDescription(), group.isAllowAssociateWithReviews(), group.isReviewPool(), group.isEnabled(), false);
                    DMGroup dmGroup = new DMGroup(initData);
                    PossibleParticipant possibleParticipant = new PossibleParticipant(null, dmGroup);
                    possibleParticipant.setGroupLevel(group.getLevel());
                    possibleParticipants.add(possibleParticipant);
                }
            }
            // Recent participants need the template id, so without a template recentParticipants
            // stays null and the recent list gets a null input.
            if (template != null) {
                jsonBatchCommand = new JsonBatchCommand();
                CollaboratorJsonApi recentJsonApi = jsonBatchCommand.getCollaboratorJsonApi();

                RecentParticipantRequest recentParticipantRequest = JsonUtils.create(RecentParticipantRequest.class);
                recentParticipantRequest.setTemplateId(template.getId());
                if (groupFilter != null) {
                    recentParticipantRequest.setGuid(groupFilter.getGuid());
                }
                RecentParticipantsResponse recentParticipantsResponse = recentJsonApi.reviewApi().participantsApi().getRecentParticipants(recentParticipantRequest);
                List<UserInfo> jdmModerators = recentParticipantsResponse.getModerators();
                List<UserInfo> jdmAuthors = recentParticipantsResponse.getAuthors();
                List<UserInfo> jdmReviewers = recentParticipantsResponse.getReviewers();
                List<UserInfo> jdmObservers = recentParticipantsResponse.getObservers();
                ArrayList<DMUser> moderators = JsonAPIHandler.getDMUsers(jdmModerators);
                ArrayList<DMUser> authors = JsonAPIHandler.getDMUsers(jdmAuthors);
                ArrayList<DMUser> reviewers = JsonAPIHandler.getDMUsers(jdmReviewers);
                ArrayList<DMUser> observers = JsonAPIHandler.getDMUsers(jdmObservers);

                recentParticipants = new DMRecentParticipants(moderators, authors, reviewers, observers);

            }
        } catch (final CollabClientServerConnectivityException e) {
            // A failed request shows its error dialog through syncExec on the display thread;
            // whatever was built before the failure still becomes the viewer input below.
            getDisplay().syncExec(new Runnable() {
                @Override
                public void run() {
                    CollaboratorUI.openError(getShell(), "Error loading possible participants" + inGroupSuffix, e, false, false);
                }
            });
        } catch (final CollabClientException ex) {
            getDisplay().syncExec(new Runnable() {
                @Override
                public void run() {
                    CollaboratorUI.openError(getShell(), "Error loading possible participants From Json" + inGroupSuffix, ex, false, false);
                }
            });
        }
        possibleParticipantsViewer.setInput(possibleParticipants);
        addRecentViewer.setInput(recentParticipants);

        // Lays out just the recent list, whose height changes with the number of entries.
        addRecentViewer.getControl().getParent().layout(new Control[]{addRecentViewer.getControl()});
    }

    /**
     * All edits pass through here. Removals run before additions, each deleting the first equal
     * record found. Afterwards every role label is recomputed, the role tables and the add list
     * are refreshed, add-self is disabled if the current user now participates, the form is
     * reflowed, and the saveable listener learns the dirty state may differ.
     */
    private void changeParticipants(List<ParticipantRecord> add, List<ParticipantRecord> remove) {
        for (ParticipantRecord removeRecord : remove) {
            participants.remove(removeRecord);
        }
        for (ParticipantRecord addRecord : add) {
            participants.add(addRecord);
        }

        for (Map.Entry<IRole, CLabel> entry : roleLabels.entrySet()) {
            IRole role = entry.getKey();
            CLabel label = entry.getValue();
            String errorMessage = getRoleError(role);
            boolean error = StringUtils.isNotBlank(errorMessage);
            // A role out of range gets the error icon, red text and the message, e.g. "Reviewer -
            // minimum 1 more required"; a valid role shows just its name in the default colour.
            label.setImage(error ? PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK) : null);
            label.setText(role.getName() + (error ? " - " + errorMessage : ""));
            label.setForeground(error ? getDisplay().getSystemColor(SWT.COLOR_RED) : null);
        }
        for (StructuredViewer2<List<? extends ParticipantRecord>, ParticipantRecord> viewer : roleViewers.values()) {
            viewer.refresh();
        }
        addSelfViewer.getControl().setEnabled(!toUsers(participants).contains(clientSystemGlobals.getSelf()));

        // Refreshing re-runs the filter that hides users who are already participants.
        possibleParticipantsViewer.refresh(false);
        layout();
        SwtUtils.reflowForm(this);
        saveableListener.dirtyStateMayHaveChanged();
    }


    /**
     * Counts local records in the role, pool records included. Example: minimum 2 with none
     * assigned gives "minimum 2 more required"; maximum 1 with 3 assigned gives "maximum 1
     * allowed"; otherwise null.
     */
    private String getRoleError(IRole role) {
        int numParticipantsInRole = 0;
        for (ParticipantRecord participantRecord : participants) {
            if (participantRecord.role.equals(role)) {
                numParticipantsInRole++;
            }
        }

        if (numParticipantsInRole < role.getMinimumRequiredInReview()) {
            return "minimum " + (role.getMinimumRequiredInReview() - numParticipantsInRole) + " more required";
        } else if (numParticipantsInRole > role.getMaximumAllowedInReview()) {
            return "maximum " + role.getMaximumAllowedInReview() + " allowed";
        } else {
            return null;
        }
    }

    /**
     * Compares the local list with a fresh snapshot of the review as multisets: sizes must match
     * and every local record must find an equal one, which is then removed so duplicates count.
     * Example: local [B, B] against [B, C] matches and removes the first B, then misses the second
     * B and reports dirty; order does not matter.
     */
    public boolean isDirty() {
        List<ParticipantRecord> currentRecords = createParticipantRecords(reviewSummary);
        if (currentRecords.size() != participants.size()) {//They are dirty if the sizes don't match
            return true;
        }
        for (ParticipantRecord newRecord : participants) {
            if (!currentRecords.contains(newRecord)) {
                return true;
            }
            currentRecords.remove(newRecord);
        }
        return false;
    }

    /**
     * Builds one set-participants command that lists every local record: users by role system name
     * and user id, pool slots by role system name and pool guid. A taken pool slot is listed as a
     * pool participant and also gets a take command added after it.
     */
    public List<AbstractReviewCommand> getSaveCommands() {
        List<AbstractReviewCommand> cmds = new ArrayList<AbstractReviewCommand>();
        CommandSetParticipants cmdParticipants = new CommandSetParticipants();
        cmds.add(cmdParticipants);

        List<IParticipantRef> participantRefs = Lists.newArrayListWithCapacity(participants.size());
        List<IReviewPoolParticipantRef> poolParticipantRefs = Lists.newArrayListWithCapacity(participants.size());
        for (ParticipantRecord participant : participants) {
            if (participant.user == null || participant.isTakenReviewPool) {//It's a pool participant or has taken an available pool participant
                poolParticipantRefs.add(new ReviewPoolParticipantRefBySpec(participant.role.getSystemName(), participant.pool.getGuid()));

                if (participant.isTakenReviewPool) {//They've taken the pool participant, so also fire a take command
                    CommandReviewPoolTake cmdTake = new CommandReviewPoolTake();
                    cmdTake.setReviewPoolParticipant(new ReviewPoolParticipantRefBySpec(participant.role.getSystemName(), participant.pool.getGuid()));
                    // With the flag cleared, a second call makes no take command for this record,
                    // and the record, which has a user, is then listed by user id.
                    participant.isTakenReviewPool = false;
                    cmds.add(cmdTake);
                }
            } else {
                participantRefs.add(new ParticipantRefById(participant.role.getSystemName(), participant.user.getId()));
            }
        }
        // The EMPTY_ARRAY constants only give toArray its array type; with no records the command
        // carries empty arrays.
        cmdParticipants.setParticipants(participantRefs.toArray(IParticipantRef.EMPTY_ARRAY));
        cmdParticipants.setPoolParticipants(poolParticipantRefs.toArray(IReviewPoolParticipantRef.EMPTY_ARRAY));
        return cmds;
    }

    /**
     * Renders rows of the add list: greyed when getWhyNotAllowedToAdd gives a reason, an icon
     * chosen by pool status or by the matching participant's state, and italic or strikeout text
     * for waiting or finished participants.
     */
    private final class PossibleParticipantLabelProvider extends StyledCellLabelProvider2<PossibleParticipant> {
        @Override
        public void update(ViewerCell cell, PossibleParticipant possibleParticipant) {
            String text = possibleParticipant.getDisplayName();
            cell.setText(text.toString());
            if (getWhyNotAllowedToAdd(possibleParticipant) == null) {//Adding this user is allowed
                cell.setForeground(null);
            } else {//Adding this user is disabled: only its row is greyed
                cell.setForeground(cell.getControl().getDisplay().getSystemColor(SWT.COLOR_GRAY));
            }
            // findParticipant matches user and pool against the review, so a user who is not yet a
            // participant gets the add icon.
            IReviewParticipant participant = findParticipant(possibleParticipant);
            String imageKey;
            if (possibleParticipant.user == null) {
                imageKey = Constants.IMG_REVIEW_POOL;
            } else if (participant == null) {
                imageKey = Constants.IMG_USER_ADD;
            } else {
                // Waiting states share one icon and finished states another; any state other than
                // new, active, waiting or finished falls to the default user icon.
                switch (participant.getState()) {
                    case NEW:
                        imageKey = Constants.IMG_USER_NEW;
                        break;
                    case ACTIVE:
                        imageKey = Constants.IMG_USER_ACTIVE;
                        break;
                    case WAITING_FOR_ANY: // intentional fallthrough
                    case WAITING_FOR_AUTHOR: // intentional fallthrough
                    case WAITING_FOR_FILES: // intentional fallthrough
                    case WAITING_FOR_POKE:
                        imageKey = Constants.IMG_USER_WAITING;
                        break;
                    case FINISHED_UNTIL_ANY: // intentional fallthrough
                    case FINISHED_UNTIL_AUTHOR: // intentional fallthrough
                    case FINISHED_UNTIL_FILES: // intentional fallthrough
                    case FINISHED_UNTIL_POKE:
                        imageKey = Constants.IMG_USER_FINISHED;
                        break;
                    default:
                        imageKey = Constants.IMG_USER;
                        break;
                }
            }
            cell.setImage(CollaboratorUI.getImage(imageKey));

            if (participant != null) {
                StyleRange style = new StyleRange();
                style.start = 0;
                style.length = text.length();
                // The range covers the whole name; waiting gets italic, finished gets strikeout,
                // and other states still set a range with plain style.
                switch (participant.getState()) {
                    case WAITING_FOR_ANY: // intentional fallthrough
                    case WAITING_FOR_AUTHOR: // intentional fallthrough
                    case WAITING_FOR_FILES: // intentional fallthrough
                    case WAITING_FOR_POKE:
                        // Built once from the cell's font, or the control's font when the cell has
                        // none, and reused by both label providers.
                        if (italicFont == null) {
                            italicFont = FontDescriptor.createFrom((Font) ObjectUtils.defaultIfNull(cell.getFont(), cell.getControl().getFont()))
                                    .withStyle(SWT.ITALIC).createFont(cell.getControl().getDisplay());
                        }
                        style.font = italicFont;
                        break;
                    case FINISHED_UNTIL_ANY: // intentional fallthrough
                    case FINISHED_UNTIL_AUTHOR: // intentional fallthrough
                    case FINISHED_UNTIL_FILES: // intentional fallthrough
                    case FINISHED_UNTIL_POKE:
                        style.strikeout = true;
                        break;
                }

                cell.setStyleRanges(new StyleRange[]{style});
            }
        }
    }

    /**
     * Renders records in the role tables. The text is the user's name, with initials for
     * contributors, or the pool title; it is styled by participant state and, for completed
     * e-signature reviews, followed by a coloured signature status.
     */
    private final class ParticipantLabelProvider extends StyledCellLabelProvider2<ParticipantRecord> {
        @Override
        public void update(ViewerCell cell, ParticipantRecord participantRecord) {
            final IReviewParticipant participant = findParticipant(participantRecord);
            String imageKey;

            if (participantRecord.user == null) {//It's a group participant
                imageKey = Constants.IMG_REVIEW_POOL;
            } else if (participant == null) {
                // A record with no matching review participant is a local addition not yet saved,
                // and shows the add icon.
                imageKey = Constants.IMG_USER_ADD;
            } else {
                switch (participant.getState()) {
                    case NEW:
                        imageKey = Constants.IMG_USER_NEW;
                        break;
                    case ACTIVE:
                        imageKey = Constants.IMG_USER_ACTIVE;
                        break;
                    case WAITING_FOR_ANY: // Intentional fall through
                    case WAITING_FOR_AUTHOR: // Intentional fall through
                    case WAITING_FOR_FILES: // Intentional fall through
                    case WAITING_FOR_POKE:
                        imageKey = Constants.IMG_USER_WAITING;
                        break;
                    case FINISHED_UNTIL_ANY: // Intentional fall through
                    case FINISHED_UNTIL_AUTHOR: // Intentional fall through
                    case FINISHED_UNTIL_FILES: // Intentional fall through
                    case FINISHED_UNTIL_POKE:
                        imageKey = Constants.IMG_USER_FINISHED;
                        break;
                    default:
                        imageKey = Constants.IMG_USER;
                        break;
                }
            }

            cell.setImage(CollaboratorUI.getImage(imageKey));

            // At most two ranges are used: the name style and the signature suffix.
            List<StyleRange> styleRanges = Lists.newArrayListWithCapacity(2);

            String text;
            if (participantRecord.user != null) {
                text = participantRecord.user.getDisplayName();
            } else {
                text = participantRecord.pool.getTitle();
            }

            // Initials are appended before the name range is measured, so the state style covers
            // them too.
            if (participantRecord.user instanceof IContributor) {
                text = text + " (" + participantRecord.user.getInitials() + ")";
            }

            if (participant != null) {
                StyleRange nameStyle = new StyleRange();
                nameStyle.start = 0;
                nameStyle.length = text.length();

                switch (participant.getState()) {
                    case WAITING_FOR_ANY: // intentional fallthrough
                    case WAITING_FOR_AUTHOR: // intentional fallthrough
                    case WAITING_FOR_FILES: // intentional fallthrough
                    case WAITING_FOR_POKE:
                        if (italicFont == null) {
                            italicFont = FontDescriptor.createFrom((Font) ObjectUtils.defaultIfNull(cell.getFont(),
                                    cell.getControl().getFont()))
                                    .withStyle(SWT.ITALIC)
                                    .createFont(cell.getControl().getDisplay());
                        }

                        nameStyle.font = italicFont;
                        break;
                    case FINISHED_UNTIL_ANY: // intentional fallthrough
                    case FINISHED_UNTIL_AUTHOR: // intentional fallthrough
                    case FINISHED_UNTIL_FILES: // intentional fallthrough
                    case FINISHED_UNTIL_POKE:
                        nameStyle.strikeout = true;
                        break;
                }

                styleRanges.add(nameStyle);
            }

            if (clientSystemGlobals.isESigsEnabled()
                    && reviewSummary.getMovingOn().getPhase() == Phase.COMPLETED
                    && participant != null && participant.getRole().isRequiredToSign()) {//If not a pool participant, this is an end phase esig review and the user must sign, add some more text
                // Each colour field is filled on its first use and then reused; all three are
                // disposed with the widget.
                SignatureStatus sigStatus = participant.getSignatureStatus();
                String sigText = " (" + sigStatus.getDisplayName() + ")";
                Color sigColor = sigStatus.accept(new SignatureStatus.ISignatureStatusVisitor<Color>() {
                    private Color lazyInitColor(Color color, int red, int green, int blue) {
                        if (color == null) {
                            color = new Color(getDisplay(), red, green, blue);
                        }
                        return color;
                    }

                    @Override
                    public Color visitUnsigned() {
                        return unsignedColor = lazyInitColor(unsignedColor, 0x37, 0x71, 0xba); //Blue
                    }

                    @Override
                    public Color visitDeclined() {
                        return declinedColor = lazyInitColor(declinedColor, 0xff, 0x00, 0x00); //Red
                    }

                    @Override
                    public Color visitSigned() {
                        return signedColor = lazyInitColor(signedColor, 0x4e, 0x88, 0x33); //Green
                    }
                });
                // The suffix range starts where the name text ends: for a 12-character name it
                // starts at offset 12 and spans the length of the suffix.
                StyleRange sigStyle = new StyleRange(text.length(), sigText.length(), sigColor, null);
                text = text + sigText;
                styleRanges.add(sigStyle);
            }

            //Set this after the style range, as the style range might expect a certain length string
            cell.setText(text);
            cell.setStyleRanges(styleRanges.toArray(SwtUtils.EMPTY_STYLE_RANGE_ARRAY));
        }

        @Override
        protected void initialize(ColumnViewer viewer, ViewerColumn column) {
            super.initialize(viewer, column);
            // Turns on the column tooltip support that getToolTipText feeds; useNativeToolTip
            // returning false keeps these tooltips non-native.
            ColumnViewerToolTipSupport.enableFor(viewer);
        }

        @Override
        public String getToolTipText(ParticipantRecord participantRecord) {
            // Only saved participants have a state, so unsaved records show no tooltip.
            IReviewParticipant participant = findParticipant(participantRecord);
            if (participant != null) {
                return participant.getState().getDescription(reviewSummary.getMovingOn().getAuthorRoleName());
            }
            return null;
        }

        @Override
        public boolean useNativeToolTip(ParticipantRecord object) {
            return false;
        }
    }

    /**
     * Returns the first review participant whose user and pool both equal the record's, using
     * null-safe equality so pool entries with a null user and plain users with a null pool both
     * match; null when none does.
     */
    private IReviewParticipant findParticipant(PossibleParticipant recordToFind) {
        for (IReviewParticipant participant : reviewSummary.getParticipants()) {
            if (Objects.equal(participant.getUser(), recordToFind.user) && Objects.equal(participant.getPoolGroup(), recordToFind.pool)) {
                return participant;
            }
        }
        return null;
    }

    /**
     * An entry that is either a user with no pool or a group with no user; level is the group's
     * nesting depth from the server and only sets the indentation in getDisplayName.
     */
    static class PossibleParticipant extends DeepObject {
        final IUser user;
        final IGroup pool;
        /**
         * If this record represents a review pool participant that will be taken.
         */
        boolean isTakenReviewPool = false;
        int level = 0;

        public PossibleParticipant(IUser user, IGroup pool) {
            this.user = user;
            this.pool = pool;
        }

        public PossibleParticipant(IReviewParticipant participant) {
            this(participant.getUser(), participant.getPoolGroup());
        }

        public String getDisplayName() {
            // leftPad returns the single space unchanged when the width is not larger, so level 0
            // gives one leading space, level 1 five and level 2 ten.
            String displayName = StringUtils.leftPad(" ", 5 * level);
            if (user == null) {
                return displayName + pool.getTitle();
            } else {
                return displayName + user.getDisplayName();
            }
        }

        public void setGroupLevel(int level) {
            this.level = level;
        }
    }

    /**
     * Adds a role to the user or pool; the role tables filter on it, getRoleError counts by it,
     * and save commands use its system name.
     */
    static final class ParticipantRecord extends PossibleParticipant {
        final IRole role;

        public ParticipantRecord(IRole role, IUser user, IGroup pool) {
            super(user, pool);
            this.role = role;
        }

        public ParticipantRecord(IReviewParticipant participant) {
            this(participant.getRole(), participant.getUser(), participant.getPoolGroup());
        }
    }

    /**
     * Snapshots the review's current participants as records; Lists.newArrayList copies the
     * transformed view, so the caller may remove from the result, as isDirty does.
     */
    static List<ParticipantRecord> createParticipantRecords(IReviewSummary reviewSummary) {
        return Lists.newArrayList(Collections2.transform(reviewSummary.getParticipants(),
                new Function<IReviewParticipant, ParticipantRecord>() {
                    @Override
                    public ParticipantRecord apply(IReviewParticipant from) {
                        return new ParticipantRecord(from);
                    }
                }));
    }

    /**
     * Builds records only for pool participants, those with no user; the listeners use them to
     * rebuild all pool records at once.
     */
    static List<ParticipantRecord> createPoolParticipantRecords(IReviewSummary reviewSummary) {
        List<ParticipantRecord> records = new ArrayList<ParticipantRecord>();
        for (IReviewParticipant participant : reviewSummary.getParticipants()) {
            if (participant.getUser() == null) {
                records.add(new ParticipantRecord(participant));
            }
        }
        return records;
    }

    /**
     * Returns the local pool record instances themselves; the listeners pass them as removals
     * before adding the rebuilt pool records.
     */
    private List<ParticipantRecord> getPoolRecords() {
        List<ParticipantRecord> records = new ArrayList<ParticipantRecord>();
        for (ParticipantRecord participant : participants) {
            if(participant.user == null) {
                records.add(participant);
            }
        }
        return records;
    }

    /**
     * Collects the non-null users of the records; used to test whether the current user already
     * holds any role.
     */
    private static Set<IUser> toUsers(List<ParticipantRecord> participants) {
        Set<IUser> users = Sets.newHashSetWithExpectedSize(participants.size());

        for (ParticipantRecord participant : participants) {
            if (participant.user != null) {
                users.add(participant.user);
            }
        }

        return users;
    }

    /**
     * Returns the first record whose user equals the given one; the user must not be null because
     * equals is called on it, and every caller checks that first.
     */
    private ParticipantRecord getRecordForUser(IUser user) {
        //Find the matching remove record
        for (ParticipantRecord record : participants) {
            //This participant doesn't match the user changed participant, move on
            if (!user.equals(record.user)) {
                continue;
            }

            return record;
        }

        return null;
    }

    /**
     * Returns null when the entry may be added, otherwise the reason. Users are always allowed; a
     * group is refused, in this order, when the review disallows pool participants, when review
     * access requires participant access, or when the group is not a review pool.
     */
    private String getWhyNotAllowedToAdd(PossibleParticipant possibleParticipant) {
        if (possibleParticipant.user != null) {//This possible participant is a user, allow
            return null;
        }

        //Pools may be disallowed for this review
        String whyNotAllowedToAddPools = reviewSummary.getGeneralInfo().getWhyNotAllowedToAddReviewPoolParticipant();
        // isEmpty rather than isBlank is used here, so any non-empty reason, even whitespace,
        // blocks group entries.
        if (!StringUtils.isEmpty(whyNotAllowedToAddPools)) {
            return whyNotAllowedToAddPools;
        }

        //Pools are disabled by the review access participant restrictions
        if (reviewSummary.getGeneralInfo().getReviewAccess().requiresParticipantAccess()) {
            return "Review Access participant restrictions do not allow Review Pool assignments";
        }

        //This is not a pool group, don't allow it to be added
        if (!possibleParticipant.pool.isReviewPool()) {
            return possibleParticipant.pool.getTitle() + " is not a Review Pool";
        }

        return null;
    }
}
