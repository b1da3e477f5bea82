/*
 * Shows and edits a review's general information: its title, the user's role, its creation and
 * completion dates, an optional template and group choice, and custom fields, with toolbar actions
 * to open the review in a browser, delete or cancel it, reject it and reopen it. The constructor
 * builds the toolbar first and then adds each label and control pair in row order. Template and
 * group lists are fetched in a background job and loaded into their combos on the UI thread.
 * Listeners on the general info and on the review phase keep the fields and action states current
 * and are removed on dispose. Each edit notifies the saveable listener, which can then ask isDirty
 * and getSaveCommand; both compare the controls against the model.
 */
package com.welvitro.collaborator.ui.review;

import com.google.common.base.Function;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewCancel;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewDelete;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewEdit;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewReject;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewReopen;
import com.welvitro.ccollab.client.commands.argrefs.GroupRefByGuid;
import com.welvitro.ccollab.client.commands.argrefs.ReviewTemplateRefByName;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewParticipantHelper;
import com.welvitro.ccollab.datamodel.client.impl.DMGroup;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewTemplate;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewGeneralInfoAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.JsonAPIHandler;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.Constants;
import com.welvitro.collaborator.ui.ISaveableListener;
import com.welvitro.collaborator.ui.ReviewCommandRunner;
import com.welvitro.collaborator.ui.util.PlatformUIUtils;
import com.welvitro.jface.CollectionContentProvider;
import com.welvitro.jface.ComboViewer2;
import com.welvitro.jface.LabelProvider2;
import com.welvitro.jface.ViewerComparator2;
import com.welvitro.jface.ViewerFilter2;
import com.welvitro.swt.RightSizeText;
import com.welvitro.swt.TableWrapData2;
import com.welvitro.swt.text.IStyledTextDecorator;
import com.welvitro.util.SmartBearUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The widget is itself the composite that holds the label and control pairs. The superclass
 * receives the review summary and saveable listener and adds the custom field controls.
 */
public class GeneralInfoWidget extends CustomFieldTargetWidget {
	/**
	 * Both listeners are kept in fields so that the dispose listeners can remove the same
	 * instances they registered.
	 */
	private final IReviewGeneralInfoListener generalInfoListener;
	private final IReviewMovingOnListener movingOnListener;
	/**
	 * Told after every edit and every model update so the editor can re-check isDirty.
	 */
	private final ISaveableListener saveableListener;
	private final IClientSystemGlobals clientSystemGlobals;
	private final IReviewGeneralInfo generalInfo;
	private final ReviewCommandRunner commandRunner;

	private final IWorkbenchPartSite site;
	/**
	 * The four action fields are set in initToolBar. The constructor calls initToolBar before any
	 * listener is registered, so the update methods can rely on them.
	 */
	private IAction openReviewInBrowserAction;
	private IAction abortReviewAction;
	private IAction rejectReviewAction;
	private IAction reopenReviewAction;
	/**
	 * The abort action's current text is compared with CANCEL to decide which command it runs.
	 */
	private static String DELETE = "Delete Review";
	private static String CANCEL = "Cancel Review";
	private static String HINT_OPEN_IN_BROWSER = "Open Review in the system's default browser";
	private static String ERROR_OPEN_REVIEW_IN_BROWSER = "Error opening a review in the external browser.";
	/**
	 * completedDateText is always created. creationDateText exists only when the review has a
	 * creation date.
	 */
	private RightSizeText titleControl;
	private RightSizeText roleText;
	private RightSizeText creationDateText;
	private RightSizeText completedDateText;
	/**
	 * Null unless multiple workflows are supported. groupViewerJson is null unless group selection
	 * is shown or the review already has a group.
	 */
	private ComboViewer2<List<? extends IReviewTemplate>, IReviewTemplate> templateViewer;
	private ComboViewer2<List<? extends IGroup>, IGroup> groupViewerJson;
	/**
	 * disableButtonArea casts this to Section, so the parent passed in must be a Section.
	 */
	private Composite parent;

	public GeneralInfoWidget(Composite parent, int style,
			ISaveableListener saveableListener,
			IClientSystemGlobals clientSystemGlobals,
			IReviewGeneralInfo generalInfo, IWorkbenchPartSite site,
			IToolBarManager toolBarManager, ReviewCommandRunner commandRunner,
			IStyledTextDecorator userTextDecorator) {
		// The review summary goes to the superclass, which uses it for the custom fields.
		super(parent, style, generalInfo.getReviewSummary(), saveableListener);
		setTarget(generalInfo);
		this.saveableListener = saveableListener;
		this.clientSystemGlobals = clientSystemGlobals;
		this.generalInfo = generalInfo;
		this.commandRunner = commandRunner;
		this.site = site;

		// The listeners are only built here. They are registered after every control exists,
		// because their callbacks write into those controls.
		generalInfoListener = newGeneralInfoListener();
		movingOnListener = newMovingOnListener();
		this.parent = parent;

		// The actions have to exist before any phase or permission callback calls the update
		// methods.
		initToolBar(toolBarManager);
		// Rows are added in this order, so the call order sets the top-to-bottom layout.
		createTitleArea();
		createRoleArea();
		createCreatedDateArea();
		createTemplateArea();
		createCompletedDateArea();
		createGroupAreaJson();

		// The custom fields shown are those of the review's current template.
		addCustomFieldControls(generalInfo.getTemplate()
				.getReviewCustomFields(), userTextDecorator);

		generalInfo.addReviewGeneralInfoListener(generalInfoListener);
		addDisposeListener(new DisposeListener() {
			
			public void widgetDisposed(DisposeEvent e) {
				generalInfo
						.removeReviewGeneralInfoListener(generalInfoListener);
			}
		});
		
		generalInfo.getReviewSummary().getMovingOn()
				.addMovingOnListener(movingOnListener);
		addDisposeListener(new DisposeListener() {
			
			public void widgetDisposed(DisposeEvent e) {
				generalInfo.getReviewSummary().getMovingOn()
						.removeMovingOnListener(movingOnListener);
			}
		});
		// This runs last, after every control and action has been created, because the listener's
		// callbacks touch all of them.
		ReviewGeneralInfoAdapter.init(generalInfo, generalInfoListener);
	}

	/**
	 * Runs only after a cancel, delete or reject command succeeds. It disables the abort and
	 * reject actions and shows the explanation as their text. The section title gets the
	 * explanation after tab characters, followed by "!", and both the title and its border turn
	 * red. The reopen action is left alone.
	 */
	private void disableButtonArea(String explanation){
		rejectReviewAction.setEnabled(false);
		abortReviewAction.setEnabled(false);
		abortReviewAction.setText(explanation);
		rejectReviewAction.setText(explanation);
		((Section) parent).setText("\t\t\t\t\t"+explanation+"!");
		Display display = Display.getCurrent();
		Color red = display.getSystemColor(SWT.COLOR_RED);
		((Section) parent).setTitleBarBorderColor(red);
		((Section) parent).setTitleBarForeground(red);
		((Section) parent).redraw();
	}
	
	/**
	 * Adds four actions in a fixed order: browser, abort, reject, reopen. update(true) forces the
	 * toolbar to redraw with them.
	 */
	private void initToolBar(IToolBarManager toolBarManager) {
		ISharedImages sharedImages = PlatformUI.getWorkbench()
				.getSharedImages();
		openReviewInBrowserAction = new Action() {
			public void run() {
				// The workbench's browser support opens it, as the user's Web Browser preference
				// says, like the editor's other links.
				try {
					// Runs the workbench browser command, passing the review's URL in external
					// form as its one parameter.
					PlatformUIUtils.executeCommand(site, CollaboratorUI.COMMAND_OPEN_BROWSER,
							Collections.<String, Object> singletonMap(CollaboratorUI.COMMAND_OPEN_BROWSER_PARAM_URL,
									Collaborator.getUrl(generalInfo.getReviewSummary()).toExternalForm()), null);
				} catch (ExecutionException e) {
					CollaboratorUI.openError(getShell(),
							ERROR_OPEN_REVIEW_IN_BROWSER, e, false, true);
				}
			}
		};
		openReviewInBrowserAction.setImageDescriptor(CollaboratorUI
				.getImageDescriptor(Constants.IMG_WEB));

		openReviewInBrowserAction.setText(HINT_OPEN_IN_BROWSER);
		toolBarManager.add(openReviewInBrowserAction);

		// One action serves both delete and cancel. Its text, set by updateAbortReviewAction,
		// picks both the dialog wording and the command. For example, "Cancel Review" matches
		// CANCEL ignoring case and runs CommandReviewCancel, while any other text, such as "Delete
		// Review", runs CommandReviewDelete.
		abortReviewAction = new Action() {
			public void run() {
				boolean shouldCancelOrDelete = MessageDialog.openQuestion(
						getShell(),
						"Confirm " + getText(),
						"Are you sure you want to "
								+ (CANCEL.equalsIgnoreCase(getText()) ? "cancel"
										: "delete")
								+ " this Review?"
								+ "\n\nThis operation can only be undone by a system administrator.");
				if (shouldCancelOrDelete) {
					// The section says so only when the server did it; else the user was told why
					// not.
					if (CANCEL.equalsIgnoreCase(getText())) {
						// execute returns whether the command succeeded, and the section is marked
						// only on true.
						if (commandRunner.execute(new CommandReviewCancel(), false))
							disableButtonArea("This Review has been cancelled");
					} else {
						if (commandRunner.execute(new CommandReviewDelete(), false))
							disableButtonArea("This Review has been deleted");
					}
				}
			}
		};

		abortReviewAction.setImageDescriptor(sharedImages
				.getImageDescriptor(ISharedImages.IMG_ETOOL_DELETE));
		toolBarManager.add(abortReviewAction);

		rejectReviewAction = new Action() {
			public void run() {
				boolean shouldReject = MessageDialog.openQuestion(getShell(),
						"Confirm Reject Review",
						"Are you sure you want to reject this Review?");
				// Because of the && short-circuit, the reject command runs only after the user
				// confirms.
				if (shouldReject && commandRunner.execute(new CommandReviewReject(), false)){
					disableButtonArea("This Review has been rejected");
				}
			}
		};
		rejectReviewAction.setImageDescriptor(CollaboratorUI
				.getImageDescriptor(Constants.IMG_REJECT));
		toolBarManager.add(rejectReviewAction);

		// After a reopen, the phase listener updates the actions and the section title stays as it
		// is.
		reopenReviewAction = new Action() {
			public void run() {
				boolean shouldReopen = MessageDialog
						.openQuestion(
								getShell(),
								"Confirm Reopen Review",
								"This Review has been completed. Are you sure you want to reopen this Review?");
				if (shouldReopen)
					commandRunner.run(new CommandReviewReopen(), false);
			}
		};
		reopenReviewAction.setImageDescriptor(sharedImages
				.getImageDescriptor(ISharedImages.IMG_OPEN_MARKER));
		toolBarManager.add(reopenReviewAction);

		toolBarManager.update(true);
	}

	/**
	 * Enables the action in planning or in any phase that is not terminal, and disables it in
	 * terminal phases. A non-blank reason then overrides this: the reason becomes the text and the
	 * action is disabled. Otherwise the text is DELETE in planning and CANCEL in other phases. For
	 * example, planning with no reason gives an enabled "Delete Review", and a terminal phase with
	 * no reason gives a disabled "Cancel Review".
	 */
	private void updateAbortReviewAction() {
		String whyNot = generalInfo.getWhyNotAllowedToCancel();
		Phase phase = generalInfo.getReviewSummary().getMovingOn().getPhase();
		if (phase == Phase.PLANNING) {
			abortReviewAction.setEnabled(true);
		} else if (phase != Phase.PLANNING && !phase.isTerminal()) {
			abortReviewAction.setEnabled(true);
		} else
			abortReviewAction.setEnabled(false);
		// isNotBlank treats null, empty and whitespace-only reasons as "no reason".
		if (StringUtils.isNotBlank(whyNot)) {
			abortReviewAction.setText(whyNot);
			abortReviewAction.setEnabled(false);
		} else {
			String abortText;
			if (generalInfo.getReviewSummary().getMovingOn().getPhase() == Phase.PLANNING) {
				abortText = DELETE;				
			} else {
				abortText = CANCEL;
			}
			abortReviewAction.setText(abortText);
		}
	}

	/**
	 * Enabled only when there is no blocking reason and the phase is COMPLETED. Any other phase
	 * without a reason shows "Reopen Review" but disabled.
	 */
	private void updateReopenReviewAction() {
		String whyNot = generalInfo.getWhyNotAllowedToReopen();
		if (StringUtils.isNotBlank(whyNot)) {
			reopenReviewAction.setText(whyNot);
			reopenReviewAction.setEnabled(false);
		} else {
			reopenReviewAction.setText("Reopen Review");
			Phase phase = generalInfo.getReviewSummary().getMovingOn()
					.getPhase();
			if (phase == Phase.COMPLETED) {
				reopenReviewAction.setEnabled(true);
			} else
				reopenReviewAction.setEnabled(false);
		}
	}

	/**
	 * Unlike abort and reopen, reject does not depend on the phase. The server's reason alone
	 * decides whether it is enabled.
	 */
	private void updateRejectReviewAction() {
		String whyNot = generalInfo.getWhyNotAllowedToReject();
		if (StringUtils.isNotBlank(whyNot)) {
			rejectReviewAction.setText(whyNot);
			rejectReviewAction.setEnabled(false);
		} else {
			rejectReviewAction.setText("Reject Review");
			rejectReviewAction.setEnabled(true);
		}
	}

	/**
	 * Builds a separate delete action with its own confirmation. The command runs only after the
	 * user answers yes.
	 */
	private Action getDeleteAction() {
		return new Action("Delete this Review") {
			public void run() {
				boolean shouldDelete = MessageDialog
						.openQuestion(
								getShell(),
								"Confirm Delete Review",
								"Are you sure you want to delete this Review?"
										+ "\n\nThis operation cannot be undone.");
				if (shouldDelete)
					commandRunner.run(new CommandReviewDelete(), false);
			}
		};
	}

	/**
	 * Created empty; completionDateChanged fills in the text later.
	 */
	private void createCompletedDateArea() {
		Label completedDateLabel = new Label(this, SWT.NONE);
		completedDateLabel.setText("Completed On:");
		completedDateLabel.setLayoutData(new TableWrapData2(TableWrapData2.RIGHT, TableWrapData2.TOP));
		completedDateText = new RightSizeText(this, SWT.READ_ONLY | SWT.BORDER);
		completedDateText.setEnabled(false);
		completedDateText.setLayoutData(new TableWrapData2(TableWrapData2.FILL_GRAB, TableWrapData2.TOP));
	}

	/**
	 * Boilerplate to create the input field for selecting a template
	 */
	private void createTemplateArea() {
		// Without multiple-workflow support, templateViewer stays null; templateDirty, the
		// template change handler and the modify-lock handler check for this.
		if (Product.getFeatures().supportsMultipleWorkflows()) {
			// Reached only with multiple-workflow support, so every later use of templateViewer
			// checks it for null.
			Label templateLabel = new Label(this, SWT.NONE);
			templateLabel.setText("Template:");
			templateLabel.setLayoutData(new TableWrapData2(TableWrapData2.RIGHT, TableWrapData2.TOP));
			Combo combo = new Combo(this, SWT.READ_ONLY);
			combo.setLayoutData(new TableWrapData2(TableWrapData2.FILL_GRAB, TableWrapData2.FILL_GRAB));
			templateViewer = ComboViewer2.create(combo);
			// Any change of combo text tells the saveable listener, so the editor re-checks
			// templateDirty.
			templateViewer.getCombo().addModifyListener(
					new ModifyListener() {

						public void modifyText(ModifyEvent e) {
							saveableListener.dirtyStateMayHaveChanged();
						}
					});
			// The comparator orders the combo entries and the label provider shows each template
			// by name.
			templateViewer.setComparator(new ViewerComparator2<IReviewTemplate>());
			templateViewer
					.setContentProvider(CollectionContentProvider.getInstance());
			templateViewer
					.setLabelProvider(new LabelProvider2<IReviewTemplate>() {
						@Override
						public String getText(IReviewTemplate template) {
							return template.getName();
						}
					});
			// The template list comes from the server, so it is fetched in a job rather than on
			// the UI thread.
			initializeViewer("templates", getGetTemplatesFunc(),
					getInitTemplateViewerFunc());
		}
	}

	/**
	 * Runs in the job's thread. On either failure it shows an error and returns an empty list, so
	 * the init step still runs with an empty combo instead of failing.
	 */
	private Function<Void, List<? extends IReviewTemplate>> getGetTemplatesFunc() {
		return new Function<Void, List<? extends IReviewTemplate>>() {
			public List<? extends IReviewTemplate> apply(Void param) {
				List<? extends IReviewTemplate> reviewTemplates;
				try {
					reviewTemplates = JsonAPIHandler.getReviewTemplates();
				} catch (CollabClientServerConnectivityException e) {
					CollaboratorUI.openError(site.getShell(),
							"Error connecting to server to load Templates", e,
							false, false);
					return Collections.emptyList();
				} catch (CollabClientException e) {
					CollaboratorUI.openError(site.getShell(),
							"Error connecting to server to load Templates", e,
							false, false);
					return Collections.emptyList();
				}
				return reviewTemplates;
			}
		};
	}

	/**
	 * Copies the server list and replaces the model's template with the server instance that has
	 * the same id. The selection then refers to an element of the input. If that template is
	 * inactive, a copy named with "(Disabled)" is added and selected, so it can still be shown.
	 * For example, an inactive template "Legacy" appears as "Legacy(Disabled)".
	 */
	private Function<List<? extends IReviewTemplate>, Void> getInitTemplateViewerFunc() {
		return new Function<List<? extends IReviewTemplate>, Void>() {
			public Void apply(
					List<? extends IReviewTemplate> possibleTemplates) {
				IReviewTemplate template = generalInfo.getTemplate();
				List<IReviewTemplate> templateList = new ArrayList<IReviewTemplate>();
				for (IReviewTemplate reviewTemplate : possibleTemplates) {
					templateList.add(reviewTemplate);
					if (reviewTemplate.getId() == template.getId()) {
						template = reviewTemplate;
					}
				}
				if (!template.isActive()) {
					// The copy keeps the original id, description and flags, and isActive stays
					// false. Only the displayed name changes.
					template = new DMReviewTemplate(template.getId(),
							template.getName() + "(Disabled)", template.getDescription(), template.isDefault(), null, null, null, null, null, null, template.isActive(), template.isRemoteSystemLinksEnabled(), template.isCommentsDuringReworkEnabled(), template.isCommentsAfterDeadlineEnabled(), template.isReopenReviewIfCommentAdded(), template.isAllowToAssignDefects(), template.isRemoveHeadersAndFooters(), template.isOverrideGlobalReviewDeadline(), template.getReviewDeadlineDays(), template.isOverrideGlobalEnableEditableComments(), template.isEnableEditableComments(), template.isOverrideGlobalReviewAccessRestriction(), template.getReviewAccessRestriction());
					templateList.add(template);
				}
				// The input is set first, because the selection is looked up among the input's
				// elements.
				templateViewer.setInput(templateList);
				templateViewer.setSelection(Collections
						.singletonList(template));
				return null;
			}
		};
	}

	/**
	 * The combo is shown when the system settings ask for it, or when the review already has a
	 * group, so an existing group is never hidden.
	 */
	private void createGroupAreaJson() {
		if (clientSystemGlobals.shouldShowGroupSelect()
				|| generalInfo.getGroup() != null) {
			Label groupLabel = new Label(this, SWT.NONE);
			groupLabel.setText("Group:");
			groupLabel.setLayoutData(new TableWrapData2(TableWrapData2.RIGHT, TableWrapData2.TOP));
			Combo combo = new Combo(this, SWT.READ_ONLY);
			combo.setLayoutData(new TableWrapData2(TableWrapData2.FILL_GRAB, TableWrapData2.TOP));
			groupViewerJson = ComboViewer2.create(combo);
			groupViewerJson.setComparator(new ViewerComparator2<IGroup>());
			groupViewerJson.setContentProvider(CollectionContentProvider
					.getInstance());
			groupViewerJson.setLabelProvider(new LabelProvider2<IGroup>() {
				@Override
				public String getText(IGroup group) {
					return group.getTitle();
				}
			});
			// This filter accepts every group.
			groupViewerJson.addFilter(new ViewerFilter2<IGroup>() {
				// Show all Groups
				@Override
				public boolean select(Viewer viewer, Object parentElement,
						IGroup group) {
					return true;
				}
			});
			initializeViewer("groups", getGetGroupsFuncJson(),
					getInitGroupViewerFuncJson());
		}
	}
	
	/**
	 * Groups are requested for this review's id. Like the template fetch, an error shows a dialog
	 * and yields an empty list.
	 */
	private Function<Void, List<? extends IGroup>> getGetGroupsFuncJson() {
		return new Function<Void, List<? extends IGroup>>() {
			public List<? extends IGroup> apply(Void param) {
				List<? extends IGroup> groups;
				try {
					groups = JsonAPIHandler.getGroups(generalInfo.getReviewSummary().getId());
					
				} catch (CollabClientServerConnectivityException e) {
					CollaboratorUI.openError(site.getShell(),
							"Error connecting to server to load Groups", e,
							false, false);
					return Collections.emptyList();
				} catch (CollabClientException ex) {
					CollaboratorUI.openError(site.getShell(),
							"Error connecting to server to load Groups from Json", ex,
							false, false);
					return Collections.emptyList();
				}
				return groups;
			}
		};
	}

	/**
	 * Sets the input, selects the review's current group, and only then adds the modify listener.
	 * Because of this order, the first programmatic selection is not reported as an edit.
	 */
	private Function<List<? extends IGroup>, Void> getInitGroupViewerFuncJson() {
		return new Function<List<? extends IGroup>, Void>() {
			public Void apply(List<? extends IGroup> groups) {
				groupViewerJson.setInput(groups);
				IGroup group = generalInfo.getGroup();
				groupViewerJson
						.setSelection(Collections.singletonList(group));
				groupViewerJson.getCombo().addModifyListener(
						new ModifyListener() {

							public void modifyText(ModifyEvent e) {
								saveableListener.dirtyStateMayHaveChanged();
							}
						});
				return null;
			}
		};
	}

	/**
	 * Fetches data, then fills a viewer. The fetch function runs in a background Job, with
	 * progress reported as 30 and then 70 of 100 units. Its result goes to the UI thread through
	 * asyncExec, and the init function is skipped if the widget has been disposed in the meantime.
	 * INTERACTIVE priority puts the job ahead of long-running background work.
	 */
	private <T> void initializeViewer(final String datamodelType,
			final Function<Void, T> getDatamodelInstancesFunc,
			final Function<T, Void> initializeViewerFunc) {
		Job job = new Job("Retrieving " + datamodelType) {
			protected IStatus run(IProgressMonitor monitor) {

				monitor.beginTask("Retrieving " + datamodelType, 100);
				monitor.subTask("Connecting to server");
				monitor.worked(30);
				monitor.subTask("Retrieving possible " + datamodelType);
				// The fetch functions take Void, so null is the only argument they get.
				final T types = getDatamodelInstancesFunc.apply(null);
				monitor.worked(70);

				// The editor may have been closed by the time this runs.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if (!isDisposed()) {
							initializeViewerFunc.apply(types);
						}
					}
				});
				monitor.done();
				return Status.OK_STATUS;
			}
		};
		job.setPriority(Job.INTERACTIVE);
		job.schedule();
	}

	/**
	 * The row is added only when the model has a creation date. It is formatted with the default
	 * locale's date-time format and shown read-only and disabled.
	 */
	private void createCreatedDateArea() {

		if (null != generalInfo.getCreationDate()) {
			Label creationDateLabel = new Label(this, SWT.NONE);
			creationDateLabel.setText("Created:");
			creationDateLabel.setLayoutData(new TableWrapData2(TableWrapData2.RIGHT, TableWrapData2.TOP));
			creationDateText = new RightSizeText(this, SWT.READ_ONLY | SWT.BORDER);
			creationDateText.setEnabled(false);
			String creationDateString = DateFormat.getDateTimeInstance()
					.format(generalInfo.getCreationDate());
			creationDateText.setText(creationDateString);
			creationDateText.setLayoutData(new TableWrapData2(TableWrapData2.FILL_GRAB, TableWrapData2.TOP));
		}
	}

	/**
	 * Shows the user's role in this review. roleChanged shows "(not participating)" for a null
	 * role and an empty string for a role without a name.
	 */
	private void createRoleArea() {
		Label roleLabel = new Label(this, SWT.NONE);
		roleLabel.setText("Your Role:");
		roleLabel.setLayoutData(new TableWrapData2(TableWrapData2.RIGHT, TableWrapData2.TOP));

		// /////////////////////////////////
		// Role Hint Text box
		// /////////////////////////////////
		roleText = new RightSizeText(this, SWT.READ_ONLY | SWT.BORDER);
		roleText.setEnabled(false);
		roleText.setLayoutData(new TableWrapData2(TableWrapData2.FILL_GRAB, TableWrapData2.TOP));
		ReviewParticipantHelper roleHelper = new ReviewParticipantHelper(
				clientSystemGlobals.getSelf()) {
			@Override
			public void roleChanged(IRole role) {
				if (role == null) {
					roleText.setText("(not participating)");
				} else
					roleText.setText(StringUtils.defaultString(role.getName()));
			}
		};
		final IReviewSummary reviewSummary = generalInfo.getReviewSummary();
		reviewSummary.addReviewSummaryListener(roleHelper);
		// Primes the box with "(not participating)" until the helper reports an actual role.
		roleHelper.roleChanged(null);
		// On dispose, deInit runs before the listener is removed, which reverses the order in
		// which they were set up here.
		ReviewSummaryAdapter.init(reviewSummary, roleHelper);
		addDisposeListener(new DisposeListener() {
			
			public void widgetDisposed(DisposeEvent e) {
				ReviewSummaryAdapter.deInit(reviewSummary, roleHelper);
				reviewSummary.removeReviewSummaryListener(roleHelper);
			}
		});
	}

	/**
	 * The title is a multi-line, wrapping text box. It starts from the model's title and reports
	 * each keystroke to the saveable listener.
	 */
	private void createTitleArea() {
		Label titleLabel = new Label(this, SWT.NONE);
		titleLabel.setText("Title:");
		TableWrapData2 labelData = new TableWrapData2(TableWrapData2.RIGHT, TableWrapData2.TOP);
		titleLabel.setLayoutData(labelData);
		titleControl = new RightSizeText(this, SWT.MULTI | SWT.WRAP
				| SWT.BORDER);
		TableWrapData2 controlData = new TableWrapData2(TableWrapData2.FILL_GRAB, TableWrapData2.FILL_GRAB);
		titleControl.setLayoutData(controlData);
		titleControl.setText(generalInfo.getTitle());
		titleControl.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				saveableListener.dirtyStateMayHaveChanged();
			}
		});
	}

	/**
	 * Builds an edit command that sets only the fields that changed. A template change needs
	 * confirmation in a dialog, so this must run on the UI thread. If the user declines, the
	 * template is left out while the title, custom field and group changes are still sent. The
	 * template is sent by name and the group by GUID.
	 */
	public CommandReviewEdit getSaveCommand() {
		CommandReviewEdit cmd = new CommandReviewEdit();
		if (titleDirty()) {
			cmd.setTitle(titleControl.getText());
		}
		if (isCustomFieldsDirty()) {
			cmd.setCustomFields(getCustomFieldValueRefs(null));
		}
		if (templateDirty()) {
			boolean shouldChangeTemplate = MessageDialog
					.openQuestion(
							getShell(),
							"Confirm Review Template Change",
							"Please confirm that you would like to change the template on this review.");
			if (shouldChangeTemplate) {
				cmd.setTemplate(new ReviewTemplateRefByName(
						SmartBearUtils
								.<IReviewTemplate> getFirstObject(templateViewer
										.getSelection()).getName()));
			}
		}
		if (groupDirty()) {
			cmd.setGroup(new GroupRefByGuid(SmartBearUtils
					.<IGroup> getFirstObject(groupViewerJson.getSelection())
					.getGuid()));
		}
		return cmd;
	}

	/**
	 * True as soon as any one part reports a change. The || short-circuits, so later checks are
	 * skipped.
	 */
	public boolean isDirty() {
		return titleDirty() || templateDirty() || groupDirty() || isCustomFieldsDirty();
	}

	/**
	 * Not dirty while the combo is absent, not yet loaded or has no selection. It is dirty when
	 * the review has no group but one is selected. Otherwise the GUIDs are compared ignoring case,
	 * so "AB12" and "ab12" count as the same group.
	 */
	public boolean groupDirty() {
		// The group viewer may not have been created, in which case it can't be dirty.
		if (null == groupViewerJson) {
			return false;
		}
		if (null == groupViewerJson.getInput()) {
			return false;
		}
		if (null == groupViewerJson.getSelection()) {
			return false;
		}
		IGroup selectedGroup = SmartBearUtils.<IGroup> getFirstObject(groupViewerJson.getSelection());
		if (null == selectedGroup) {
			return false;
		}
		IGroup currentGroup = generalInfo.getGroup();
		if (null == currentGroup) {
			return true;
		}
		return !selectedGroup.getGuid().equalsIgnoreCase(
				currentGroup.getGuid());
	}

	/**
	 * Not dirty until the template list has loaded and a selection exists. After that it compares
	 * ids. For example, a model template with id 3 and a selected template with id 5 is dirty.
	 */
	public boolean templateDirty() {
		// The template viewer may not have been created, in which case it can't be dirty.
		if (null == templateViewer) {
			return false;
		}
		if (null == templateViewer.getInput()) {
			return false;
		}
		if (generalInfo.getTemplate() == null) {
			return false;
		}
		if (SmartBearUtils.getFirstObject(templateViewer.getSelection()) == null) {
			return false;
		}
		return generalInfo.getTemplate().getId() != SmartBearUtils
				.<IReviewTemplate> getFirstObject(templateViewer.getSelection())
				.getId();
	}

	/**
	 * Compares the control's text with the model title exactly, so a change in whitespace alone
	 * also counts as an edit.
	 */
	private boolean titleDirty() {
		return !titleControl.getText()
				.equals(generalInfo.getTitle());
	}

	/**
	 * Pushes model changes into the controls and then into the action states.
	 */
	private final IReviewGeneralInfoListener newGeneralInfoListener() {
		return new ReviewGeneralInfoAdapter() {
			@Override
			public void titleChanged(IReviewGeneralInfo generalInfo,
					String title) {
				// A new title from the model replaces what is in the box, and the dirty state is
				// re-checked.
				titleControl.setText(StringUtils.defaultString(title));
				saveableListener.dirtyStateMayHaveChanged();
			}

			@Override
			public void reviewTemplateChanged(
					IReviewGeneralInfo generalInfo,
					IReviewTemplate template) {
				// A template change reloads the whole template list from the server, so the
				// selection and any "(Disabled)" entry are rebuilt.
				if (null != templateViewer) {
					initializeViewer("templates", getGetTemplatesFunc(),
							getInitTemplateViewerFunc());
				}
				saveableListener.dirtyStateMayHaveChanged();
			}

			@Override
			public void completionDateChanged(IReviewGeneralInfo generalInfo,
					Date completionDate) {
				String completionDateString;
				// A null completion date means the review is still running and is shown as "(In
				// Progress)".
				if (completionDate != null) {
					completionDateString = DateFormat.getDateTimeInstance()
							.format(completionDate);
				} else {
					completionDateString = "(In Progress)";
				}
				completedDateText.setText(StringUtils
						.defaultString(completionDateString));
			}

			@Override
			public void whyNotAllowedToCancelChanged(
					IReviewGeneralInfo generalInfo,
					String whyNotAllowedToCancel) {
				updateAbortReviewAction();
			}

			@Override
			public void whyNotAllowedToReopenChanged(
					IReviewGeneralInfo generalInfo,
					String whyNotAllowedToReopen) {
				updateReopenReviewAction();
			}

			@Override
			public void whyNotAllowedToRejectChanged(
					IReviewGeneralInfo generalInfo,
					String whyNotAllowedToReject) {
				updateRejectReviewAction();
			}

			@Override
			public void whyNotAllowedToModifyGeneralInfoChanged(
					IReviewGeneralInfo generalInfo,
					String whyNotAllowedToModify) {
				// A blank reason makes the title, template and group controls editable; a reason
				// locks all three. The custom field controls are not changed here.
				boolean editable = StringUtils.isBlank(whyNotAllowedToModify);
				titleControl.setEnabled(editable);
				if (null != templateViewer) {
					templateViewer.getControl().setEnabled(editable);
				}
				if (null != groupViewerJson) {
					groupViewerJson.getControl().setEnabled(editable);
				} 
			}
		};
	}

	/**
	 * Only abort and reopen depend on the phase, so only those two are re-evaluated when it
	 * changes.
	 */
	private final IReviewMovingOnListener newMovingOnListener() {
		return new ReviewMovingOnAdapter() {
			@Override
			public void phaseChanged(IReviewMovingOn movingOn, Phase phase) {
				updateAbortReviewAction();
				updateReopenReviewAction();
			}
		};
	}

}
