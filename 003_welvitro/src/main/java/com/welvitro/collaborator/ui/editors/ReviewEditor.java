/*
 * Shows one review as an Eclipse editor: a scrolled form of collapsible sections, each holding a
 * widget bound to a review summary model fetched from the server. init checks the input, fetches
 * the system globals and the review model through JsonAPIHandler, and starts a ReviewRefreshJob on
 * that model; createPartControl runs after it and builds the sections in order on the same model,
 * job and a shared command runner. Editable widgets report changes through saveableListener,
 * isDirty asks them, and doSave gathers their server commands, sends them in one batch, then
 * either rebuilds the whole form from a fresh model or runs the refresh job once and waits for it.
 */
package com.welvitro.collaborator.ui.editors;

import com.google.common.collect.Maps;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.admin.review.AbstractReviewCommand;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewEdit;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewChecklist;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.IVersionLocatable;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.collaborator.JsonAPIHandler;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.jobs.ReviewRefreshJob;
import com.welvitro.collaborator.ui.ActivityListener;
import com.welvitro.collaborator.ui.AutomaticLinkStyledTextDecorator;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.ISaveableListener;
import com.welvitro.collaborator.ui.ReviewCommandRunner;
import com.welvitro.collaborator.ui.actions.ClientModelRefreshAction;
import com.welvitro.collaborator.ui.review.GeneralInfoWidget;
import com.welvitro.collaborator.ui.review.IConversationContext;
import com.welvitro.collaborator.ui.review.IConversationContextListener;
import com.welvitro.collaborator.ui.review.MovingOnWidget;
import com.welvitro.collaborator.ui.review.ParticipantCustomFieldsWidget;
import com.welvitro.collaborator.ui.review.ParticipantsWidget;
import com.welvitro.collaborator.ui.review.ReviewSummaryChecklistSectionWidget;
import com.welvitro.collaborator.ui.review.ReviewSummaryDefectLogWidget;
import com.welvitro.collaborator.ui.review.ReviewSummaryRemoteSystemLinkWidget;
import com.welvitro.collaborator.ui.review.compare.LinkToFileStyledTextDecorator;
import com.welvitro.collaborator.ui.review.materials.MaterialsWidget;
import com.welvitro.collaborator.ui.util.URLStyledTextDecorator;
import com.welvitro.collaborator.ui.views.AbstractContextView;
import com.welvitro.swt.SwtUtils;
import com.welvitro.swt.TableWrapData2;
import com.welvitro.swt.TableWrapLayout2;
import com.welvitro.swt.text.CompositeStyledTextDecorator;
import com.welvitro.swt.text.IStyledTextDecorator;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.WordUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.menus.IMenuService;
import org.eclipse.ui.part.EditorPart;

/**
 * This class is the workbench editor for a review.
 */
public class ReviewEditor extends EditorPart implements IReusableEditor {
	/**
	 * Used as the editor id and as the prefix of every toolbar contribution URI built in
	 * createToolBar.
	 */
	public static final String ID = "com.welvitro.collaborator.ui.editors.ReviewEditor";

	/**
	 * Handed to the editable widgets; each call fires PROP_DIRTY so the workbench asks isDirty
	 * again and updates its save state.
	 */
	private final ISaveableListener saveableListener = new ISaveableListener() {
		@Override
		public void dirtyStateMayHaveChanged() {
			firePropertyChange(PROP_DIRTY);
		}
	};

	/**
	 * Fetched by fetchModel and replaced on each rebuild; every section, decorator and adapter
	 * reads it, so it must be set before createPartControl runs.
	 */
	private IReviewSummary model;
	/**
	 * Fetched together with the model and passed to most widgets and to the refresh job.
	 */
	private IClientSystemGlobals clientSystemGlobals;
	/**
	 * Created only when a model exists; stopped and replaced whenever the form is rebuilt, so
	 * widgets of a disposed form never keep a live job.
	 */
	private ReviewRefreshJob refreshJob;
	/**
	 * Created in createPartControl around the current refresh job and registered on every
	 * section's expansion and on the form's scroll bars, so user activity on the form reaches it.
	 */
	private ActivityListener activityListener;
	private ManagedForm managedForm;
	/**
	 * Bound to the review id and site; shared by the general info, participants and moving-on
	 * widgets.
	 */
	private ReviewCommandRunner commandRunner;

	/**
	 * These widgets decide isDirty and supply the commands doSave sends; any of them still null
	 * counts as clean.
	 */
	private GeneralInfoWidget generalInfoWidget;
	private ParticipantsWidget participantsWidget;

	/**
	 * Stays null when the review template defines no participant custom fields, because that
	 * section is then never built.
	 */
	private ParticipantCustomFieldsWidget participantCustomFieldsWidget;
	private ReviewSummaryChecklistSectionWidget checklistSectionWidget;

	public ReviewEditor() {
	}

	/**
	 * Any other input type is refused because fetchModel casts the input to ReviewEditorInput. A
	 * failed fetch escapes as PartInitException before startRefreshJob, so no job is started.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (!(input instanceof ReviewEditorInput)) {
			throw new PartInitException("Invalid Input: Must be " + ReviewEditorInput.class.getName());
		}
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		fetchModel(new NullProgressMonitor());
		startRefreshJob();
	}

	/**
	 * Disposing the form fires the dispose listeners registered while building it, which remove
	 * the mouse wheel filter, the moving-on listeners and the toolbar menu contributions.
	 */
	@Override
	public void dispose() {
		if (refreshJob != null) {
			refreshJob.stop();
		}
		if (managedForm != null) {
			managedForm.getForm().dispose();
		}
	}

	/**
	 * Returns the model for both IReviewSummary and IConversationProvider, the globals and the
	 * activity listener. Each IConversationContext request builds a new context that pins every
	 * conversation to the overall review locator; its add and remove methods ignore their
	 * arguments, so no context or key events are ever delivered through it.
	 */
	@Override
	public Object getAdapter(Class adapter) {
		if (IReviewSummary.class.equals(adapter) || IConversationProvider.class.equals(adapter)) {
			return model;
		}
		if (IClientSystemGlobals.class.equals(adapter)) {
			return clientSystemGlobals;
		}
		if (IConversationContext.class.equals(adapter)) {
			return new IConversationContext() {
				@Override
				public ILocator getCurrentLocator() {
					return OverallLocator.INSTANCE;
				}

				@Override
				public ILocator getLocator(IVersionLocatable locatable) {
					return OverallLocator.INSTANCE;
				}

				@Override
				public String getWhyNotAllowedToStartNewConversation() {
					// Message given when a new conversation cannot be started on the overall
					// review.
					return "Only one conversation is allowed for the overall Review";
				}

				@Override
				public boolean allowsLabelLocators() {
					return false;
				}

				@Override
				public IStyledTextDecorator getUserTextDecorator() {
					// Built without URL linking, unlike the decorators handed to the editable
					// widgets.
					return createUserTextDecorator(false);
				}

				@Override
				public void addConversationContextListener(IConversationContextListener listener) {
				}

				@Override
				public void removeConversationContextListener(IConversationContextListener listener) {
				}

				@Override
				public void addKeyListener(KeyListener listener) {
				}

				@Override
				public void removeKeyListener(KeyListener listener) {
				}
			};

		}
		if (ActivityListener.class.equals(adapter)) {
			return activityListener;
		}
		return super.getAdapter(adapter);
	}

	/**
	 * Uses setInputWithNotify so PROP_INPUT is fired; doSave calls it with a new input for the
	 * same review id before rebuilding the form.
	 */
	public void setInput(IEditorInput input) {
		super.setInputWithNotify(input);
	}

	/**
	 * True as soon as one of the four built widgets reports a change; a widget that was never
	 * created cannot make the editor dirty.
	 */
	public boolean isDirty() {
		if (generalInfoWidget != null && generalInfoWidget.isDirty() ||
				participantsWidget != null && participantsWidget.isDirty() ||
				participantCustomFieldsWidget != null && participantCustomFieldsWidget.isDirty() ||
				checklistSectionWidget != null && checklistSectionWidget.isDirty()	) {
			return true;
		}
		return false;
	}

	public void doSave(IProgressMonitor monitor) {
		// Like the Conversations view, nothing is saved while a custom field being saved is not
		// valid, as its widget says (a field mandatory in the review's phase left empty).
		List<String> errorMessages = new ArrayList<String>();
		// Only changed widgets are validated. The first message is shown, and cancelling the
		// monitor tells the workbench the save did not happen, so the editor stays dirty and
		// nothing is sent.
		if (generalInfoWidget != null && generalInfoWidget.isDirty()) {
			errorMessages.addAll(generalInfoWidget.getErrorMessages());
		}
		if (participantCustomFieldsWidget != null && participantCustomFieldsWidget.isDirty()) {
			errorMessages.addAll(participantCustomFieldsWidget.getErrorMessages());
		}
		if (!errorMessages.isEmpty()) {
			MessageDialog.openError(getSite().getShell(), "Can not save", errorMessages.get(0));
			monitor.setCanceled(true);
			return;
		}
		try {
			// The 100 units split as 30 for sending commands and 70 for refreshing, so both
			// branches below always add up to 100.
			monitor.beginTask("Saving changes to " + getTitle(), 100);
			/*
			 * Template, group or checklist changes require the whole form
			 * to be rebuilt from a fresh model after saving.
			 */
			boolean refresh  = null != generalInfoWidget && ( generalInfoWidget.templateDirty()
					|| generalInfoWidget.groupDirty() );
			// Checklist changes also force the full rebuild, not just template or group changes.
			refresh = refresh || ( checklistSectionWidget != null && checklistSectionWidget.isDirty() );

			// Every collected command goes out in one executeServerCommands call; each is aimed at
			// this review by its id as a string, so review 42 gives "42".
			List<Command> commands = new ArrayList<Command>(2);

			if (generalInfoWidget != null && generalInfoWidget.isDirty()) {
				CommandReviewEdit cmd = generalInfoWidget.getSaveCommand();
				cmd.setReview(Integer.toString(model.getId()));
				commands.add(cmd);
			}
			if (participantsWidget != null && participantsWidget.isDirty()) {
				List<AbstractReviewCommand> cmds = participantsWidget.getSaveCommands();
				for (AbstractReviewCommand cmd:cmds) {
					cmd.setReview(Integer.toString(model.getId()));
				}
				commands.addAll(cmds);
			}
			if (participantCustomFieldsWidget != null && participantCustomFieldsWidget.isDirty()) {
				Command cmd = participantCustomFieldsWidget.getSaveCommand();
				// The command is sent whatever its type, but only a CommandReviewEdit receives the
				// review id.
				if (cmd instanceof CommandReviewEdit) {
					((CommandReviewEdit)cmd).setReview(Integer.toString(model.getId()));
				}
				commands.add(cmd);
			}
			if( checklistSectionWidget != null && checklistSectionWidget.isDirty() ) {
				List<Command> cmds = checklistSectionWidget.getSaveCommand();
				for (Command cmd:cmds) {
					// Only CommandReviewEdit commands from the checklist widget get the review id
					// and join the batch; commands of any other type are not sent.
					if (cmd instanceof CommandReviewEdit) {
						((CommandReviewEdit)cmd).setReview(Integer.toString(model.getId()));
						commands.add(cmd);
					}
				}
			}
			if( ! commands.isEmpty() ) {
				CollaboratorUI.executeServerCommands( commands, new SubProgressMonitor( monitor, 30 ) );
			} else {
				// With nothing to send the 30 units are still reported so the progress bar reaches
				// its total.
				monitor.worked( 30 );
			}
			// A new input for the same review id fires the input notification, then refreshForm
			// fetches a new model and recreates every widget, so the changed widgets are replaced
			// by clean ones built from server state.
			if( null != generalInfoWidget && refresh ) {
				// rebuild the editor from a freshly fetched model
				setInput( new ReviewEditorInput( ((ReviewEditorInput)getEditorInput()).getReviewId() ) );
				refreshForm( new SubProgressMonitor( monitor, 70 ) );
			}
			else {
				// Otherwise the refresh job is run and joined, so the widgets hold the server's
				// state by the time doSave returns; an interruption is only logged and the save
				// still finishes.
				refreshJob.start();
				try {
					refreshJob.join();
				} catch (InterruptedException e) {
					CollaboratorUI.log("Interrupted waiting for refresh job to finish", e);
				}
				monitor.worked( 70 );
			}

		} finally {
			monitor.done();
		}
	}

	/**
	 * Does nothing without a model; the new job is given the model, the globals and the SwtUtils
	 * display executor.
	 */
	private void startRefreshJob() {
		if (null != model) {
			refreshJob = new ReviewRefreshJob(
				model,
				clientSystemGlobals,
				SwtUtils.DISPLAY_SYNC_EXECUTOR);
			refreshJob.start();
		}
	}

	/**
	 * The old job is stopped first so it no longer updates the model that is about to be replaced.
	 * On a failed fetch an error dialog is shown and the rebuild goes on with the model left as it
	 * was.
	 */
	private void refreshForm( IProgressMonitor monitor ) {
		if( null != refreshJob ) {
			refreshJob.stop();
			refreshJob = null;
		}
		try {
			fetchModel( monitor );
		} catch (PartInitException e) {
			CollaboratorUI.openError( getSite().getShell(), e.getMessage(), e, false, true );
		}
		startRefreshJob();
		Composite parent = managedForm.getForm().getParent();
		// createPartControl overwrites managedForm, so the old form is kept here to be disposed
		// only after the new one exists on the same parent.
		ManagedForm oldForm = managedForm;
		createPartControl(parent);
		// Disposing the old form also runs its dispose listeners, removing its mouse wheel filter
		// and moving-on listeners from the model.
		oldForm.getForm().dispose();
		oldForm.dispose();
		parent.layout(true);
		// Tells context views to look at this part again, since the model its adapters return has
		// changed.
		AbstractContextView.broadcastReconsiderPart(getEditorSite().getPart());
	}

	/**
	 * Half of the 100 units is reported before the connection is made and half after the summary
	 * arrives. Each checked failure becomes a PartInitException; connectivity errors are prefixed
	 * with the product name.
	 */
	private void fetchModel(IProgressMonitor monitor) throws PartInitException {
		monitor.beginTask("Fetching Review Summary Model", 100);
		int reviewId = ((ReviewEditorInput)getEditorInput()).getReviewId();
		try {
			monitor.subTask("Connecting to " + Product.current.getProductName() + " Server");
			monitor.worked(50);
			// The globals are assigned before the summary is requested, so if getReviewSummary
			// throws, the globals are new while the model keeps its earlier value.
			clientSystemGlobals = JsonAPIHandler.getClientSystemGlobals();

			monitor.subTask("Fetching review summary model");
			model = JsonAPIHandler.getReviewSummary(reviewId);
			monitor.worked(50);
		} catch (ParseException e) {
			throw new PartInitException("Error for getting ReviewSummary", e);
		} catch ( CollabClientServerConnectivityException e ) {
			throw new PartInitException("Error connecting to " + Product.current.getProductName() + " Server: " + e.getMessage(), e);
		} catch ( NoLicenseAvailableException e) {
			throw new PartInitException(e.getMessage(), e);
		} catch ( CollabClientException e) {
			throw new PartInitException(e.getMessage(), e);
		}finally {
			monitor.done();
		}
	}

	/**
	 * Save As is refused twice over: isSaveAsAllowed returns false and this method throws.
	 */
	public void doSaveAs() {
		throw new RuntimeException("Save As not supported");
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Needs createPartControl to have run, since managedForm is null before it.
	 */
	public void setFocus() {
		managedForm.getForm().setFocus();
	}

	/**
	 * Needs model and refreshJob from init or refreshForm. activityListener and the body layout
	 * must exist before any section is made, since createSection and initForm register and rely on
	 * them. The order of the create calls is the top-to-bottom order of sections on the form.
	 */
	@Override
	public void createPartControl(Composite parent) {
		activityListener = new ActivityListener( refreshJob );
		managedForm = new ManagedForm(parent);
		commandRunner = new ReviewCommandRunner( model.getId(), getSite() );
		initForm();
		createGeneralInfoSection();
		createParticipantsSection();
		createParticipantCustomFieldsSection();
		createChecklistSection( getSite() );

		createRemoteSystemItemsSection( getSite() );
		createDefectLogSection( getSite() );
		createMaterialsSection();
		createMovingOnSection();
		final Display display = Display.getDefault();

		final ScrolledForm form = managedForm.getForm();

		// This filter is added on the shared Display and removed when this form is disposed. On a
		// mouse wheel event the focus moves to the form so the form can scroll.
		final Listener mouseWheelFilter = new Listener() {
			public void handleEvent(Event event) {
				if( form != null && ! form.isDisposed() && ! form.isFocusControl() ) {
					managedForm.getForm().setFocus();
				}
			}
		};
		// Each build adds its own filter to the shared Display; the dispose listener below removes
		// it, so a rebuilt form leaves no filter behind.
		display.addFilter(SWT.MouseWheel, mouseWheelFilter);
		form.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				display.removeFilter(SWT.MouseWheel, mouseWheelFilter);
			}
		});
	}

	private void createMovingOnSection() {
		Section section = createSection("Moving On");
		createToolBar(section, "movingOn");
		IReviewMovingOn movingOn = model.getMovingOn();
		// The moving-on widget works through the command runner and takes no part in isDirty or
		// doSave.
		MovingOnWidget movingOnWidget = new MovingOnWidget(section, SwtUtils.BASE_COMPOSITE_STYLE, clientSystemGlobals,
				movingOn, commandRunner);
		SwtUtils.recursiveAdapt(managedForm.getToolkit(), movingOnWidget, false, false, false, false);
		section.setClient(movingOnWidget);
	}

	private void createMaterialsSection() {
		Section section = createSection("Review Materials");
		createToolBar(section, "materials");

		// The materials widget is given the refresh job and a toolbar so it can act on the review
		// outside the save path.
		Control widget = new MaterialsWidget(section, SwtUtils.BASE_COMPOSITE_STYLE, createToolBar(section, "materials"), model, refreshJob, getSite());
		section.setClient(widget);
	}

	private void createDefectLogSection( IWorkbenchSite site ) {
		// The title comes from the server's singular defect label, so "defect" gives "Defect Log".
		Section section = createSection( WordUtils.capitalize( clientSystemGlobals.getDefectLabelSingular() )+ " Log" );
		createToolBar(section, "defectLog");

		ReviewSummaryDefectLogWidget widget = new ReviewSummaryDefectLogWidget(section, SwtUtils.BASE_COMPOSITE_STYLE, model, getSite(), site );
		Control control = widget.getControl();
		SwtUtils.recursiveAdapt(managedForm.getToolkit(), control, false, false, false, false);
		section.setClient(control);
	}

	private void createParticipantsSection() {
		Section section = createSection("Participants");
		createToolBar(section, "participants");
		participantsWidget = new ParticipantsWidget(section, SwtUtils.BASE_COMPOSITE_STYLE,
				createToolBar(section, "participants"), saveableListener, clientSystemGlobals, model, commandRunner);
		SwtUtils.recursiveAdapt(managedForm.getToolkit(), participantsWidget, false, false, false, true);
		section.setClient(participantsWidget);
	}

	private void createParticipantCustomFieldsSection() {
		// With no participant custom fields in the template the section is not built at all and
		// the widget field is left untouched.
		final List<? extends ICustomField> customFields = model.getGeneralInfo().getTemplate().getParticipantCustomFields();
		if (customFields.isEmpty()) {
			return;
		}
		final Section section = createSection("Participant Custom Fields");
		createToolBar(section, "participantCustomFields");
		participantCustomFieldsWidget = new ParticipantCustomFieldsWidget(section, SwtUtils.BASE_COMPOSITE_STYLE, clientSystemGlobals, model, saveableListener, createUserTextDecorator( true ));
		SwtUtils.recursiveAdapt(managedForm.getToolkit(), participantCustomFieldsWidget, false, false, false, false);
		section.setClient(participantCustomFieldsWidget);
		final IReviewMovingOnListener phaseVisibilityListener = new ReviewMovingOnAdapter() {
			@Override
			public void phaseChanged(IReviewMovingOn movingOn, Phase phase) {
				section.setVisible(false);
				for (ICustomField customField : customFields) {
					section.setVisible(section.getVisible() || customField.getVisiblePhases().contains(phase));
				}
				TableWrapData2 layoutData = (TableWrapData2) section.getLayoutData();
				// Equal values mean layout and visibility disagree (visible but excluded, or
				// hidden but still taking space); only then is exclude flipped and the form
				// reflowed.
				if (layoutData.exclude == section.getVisible()){
					layoutData.exclude = !section.getVisible();
					SwtUtils.reflowForm(section);
				}
			}
		};
		model.getMovingOn().addMovingOnListener(phaseVisibilityListener);
		// The listener sits on the model, which can outlive this form, so it is removed when the
		// section is disposed.
		section.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				model.getMovingOn().removeMovingOnListener(phaseVisibilityListener);
			}
		});
		ReviewMovingOnAdapter.init(model.getMovingOn(), phaseVisibilityListener);
	}


	private void createChecklistSection( IWorkbenchSite site ) {
		// Only the first of the review's checklists is read here; with none the list of fields is
		// empty.
		IReviewChecklist reviewChecklist = model.getReviewChecklists().stream().findFirst().orElse( null );
		final List<? extends ICustomField> customFields = reviewChecklist != null ? reviewChecklist.getChecklistCustomFields() : Collections.emptyList();

		final Section section = createSection("Checklist");
		createToolBar(section, "checklist");
		checklistSectionWidget = new ReviewSummaryChecklistSectionWidget(section, SwtUtils.BASE_COMPOSITE_STYLE, clientSystemGlobals, model, saveableListener, createUserTextDecorator( true ));
		SwtUtils.recursiveAdapt(managedForm.getToolkit(), checklistSectionWidget, false, false, false, false);
		section.setClient(checklistSectionWidget);
		final IReviewMovingOnListener phaseVisibilityListener = new ReviewMovingOnAdapter() {
			@Override
			public void phaseChanged(IReviewMovingOn movingOn, Phase phase) {
				// Unlike the participant fields, visibility here depends only on whether the model
				// has any review checklist, not on the phase itself.
				List<? extends IReviewChecklist> reviewChecklistList = model.getReviewChecklists();
				if(reviewChecklistList.size() > 0) {
					section.setVisible(true);
				}else{
					section.setVisible(false);
				}
				TableWrapData2 layoutData = (TableWrapData2) section.getLayoutData();
				if (layoutData.exclude == section.getVisible()){
					layoutData.exclude = !section.getVisible();
					SwtUtils.reflowForm(section);
				}
			}
		};
		model.getMovingOn().addMovingOnListener(phaseVisibilityListener);
		section.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				model.getMovingOn().removeMovingOnListener(phaseVisibilityListener);
			}
		});
		ReviewMovingOnAdapter.init(model.getMovingOn(), phaseVisibilityListener);
	}

	private void createRemoteSystemItemsSection( IWorkbenchSite site ) {
		Section section = createSection( WordUtils.capitalize( "Remote System Links") );
		// The symbolic name is used as is, spaces included, in the contribution URI.
		createToolBar(section, "Remote System Links");
		ReviewSummaryRemoteSystemLinkWidget widget = new ReviewSummaryRemoteSystemLinkWidget(section, SwtUtils.BASE_COMPOSITE_STYLE, saveableListener, model, site);
		SwtUtils.recursiveAdapt(managedForm.getToolkit(), widget, false, false, false, false);
		section.setClient(widget);
	}

	private void createGeneralInfoSection() {
		Section section = createSection("General Information");
		ToolBarManager toolBar = createToolBar(section, "generalInfo");
		// A refresh action bound to the current job is added to the toolbar, which is then handed
		// to the general info widget along with any contributed items.
		toolBar.add( new ClientModelRefreshAction( refreshJob ));
		IReviewGeneralInfo generalInfo = model.getGeneralInfo();
		generalInfoWidget = new GeneralInfoWidget( section, SwtUtils.BASE_COMPOSITE_STYLE, saveableListener, clientSystemGlobals, generalInfo, getSite(), toolBar, commandRunner, createUserTextDecorator( true ) );
		SwtUtils.recursiveAdapt(managedForm.getToolkit(), generalInfoWidget, false, false, false, false);
		section.setClient(generalInfoWidget);
	}

	private Section createSection( String text ) {
		// Every section gets the same style, parent, activity listener and fill-grab layout data;
		// the phase listeners cast this layout data to TableWrapData2, so it must stay that type.
		Section section = managedForm.getToolkit().createSection(managedForm.getForm().getBody(), getSectionStyle() );  // ensure consistent style
		section.addExpansionListener(activityListener);
		section.setLayoutData(new TableWrapData2(TableWrapData2.FILL_GRAB, TableWrapData2.FILL_GRAB));
		section.setText(text);
		return section;
	}

	private ToolBarManager createToolBar(Section section, String symbolicName) {
		ToolBarManager toolBarManager = new ToolBarManager(SWT.HORIZONTAL | SWT.RIGHT);
		// The toolbar becomes the section's text client, so it appears in the section's title bar.
		section.setTextClient(toolBarManager.createControl(section));
		final IMenuService menuService = getSite().getService(IMenuService.class);
		if (menuService != null) {
			// Contributions are looked up under "toolbar:" plus ID, a dot and the name, so
			// "generalInfo" gives the editor ID followed by ".generalInfo"; without a menu service
			// the toolbar only holds what the caller adds.
			menuService.populateContributionManager(toolBarManager, "toolbar:" + ID + "." + symbolicName);
			toolBarManager.update(false);
			toolBarManager.getControl().addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					// Contributions are released with the toolbar control, so a rebuilt form does
					// not keep the old toolbar's items registered.
					menuService.releaseContributions(toolBarManager);
				}
			});
		}
		return toolBarManager;
	}

	private void initForm() {
		ScrolledForm form = managedForm.getForm();
		// TableWrapLayout2 on the body is what the TableWrapData2 layout data of each section
		// relies on.
		form.getBody().setLayout(new TableWrapLayout2());
		form.getHorizontalBar().addSelectionListener(activityListener);
		form.getVerticalBar().addSelectionListener(activityListener);
	}

	/**
	 * Chains the template's automatic links, links to every file path found in each changelist of
	 * each SCM material, and optionally URL links. When two files share a path, the one met last
	 * in the loops wins. The decorator reflects the model at call time, so a rebuild gives fresh
	 * links.
	 */
	private IStyledTextDecorator createUserTextDecorator(boolean linkifyURLs) {
		CompositeStyledTextDecorator decorator = new CompositeStyledTextDecorator();
		decorator.add(AutomaticLinkStyledTextDecorator.create(model.getGeneralInfo().getTemplate().getAutomaticLinks(), getEditorSite()));
		Map<String, IReviewSummaryFile> pathToFile = Maps.newHashMap();
		for (IScmMaterials materials:model.getMaterials()) {
			for (IReviewSummaryChangelist changelist:materials.getChangelists()) {
				for (IReviewSummaryFile file:changelist.getFiles()) {
					pathToFile.put(file.getPath(), file);
				}
			}
		}
		decorator.add(new LinkToFileStyledTextDecorator(pathToFile, getSite()));
		if (linkifyURLs) {
			decorator.add(new URLStyledTextDecorator(getSite()));
		}
		return decorator;
	}

	private static int getSectionStyle() {
		// Sections can be collapsed with a twistie, have a title bar, and start expanded.
		return Section.TWISTIE | Section.TITLE_BAR | Section.EXPANDED;
	}

}
