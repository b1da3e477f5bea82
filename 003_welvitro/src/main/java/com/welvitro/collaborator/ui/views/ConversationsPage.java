/*
 * Shows a review's conversations as a scrolling form of collapsible sections: the overall
 * conversation, each other conversation that the style set marks important, and, if the provider
 * allows it, one section for starting a new conversation. createControl builds the sections and
 * registers listeners on the context, the provider and every conversation, so sections later
 * appear or vanish as conversations are added or change importance. Focus and context events set
 * the current locator, which the page's selection provider reports as a selection. init must run
 * before createControl, because createControl uses the text decorator that init builds; dispose
 * detaches the listeners.
 */
package com.welvitro.collaborator.ui.views;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.admin.review.AbstractVersionLocatableCommand;
import com.welvitro.ccollab.client.commands.admin.review.defect.CommandDefectEdit;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationProviderAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewConversationAdapter;
import com.welvitro.collaborator.ui.ActivityListener;
import com.welvitro.collaborator.ui.ICommandRunner;
import com.welvitro.collaborator.ui.ISaveableListener;
import com.welvitro.collaborator.ui.ReviewCommandRunner;
import com.welvitro.collaborator.ui.review.ConversationContextAdapter;
import com.welvitro.collaborator.ui.review.ConversationWidget;
import com.welvitro.collaborator.ui.review.DefectLogWidget;
import com.welvitro.collaborator.ui.review.IConversationContext;
import com.welvitro.collaborator.ui.review.IConversationContextListener;
import com.welvitro.collaborator.ui.util.URLStyledTextDecorator;
import com.welvitro.swt.SwtUtils;
import com.welvitro.swt.text.CompositeStyledTextDecorator;
import com.welvitro.swt.text.IStyledTextDecorator;
import com.welvitro.util.ComparisonMode;
import com.welvitro.util.ListenerList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.part.Page;

/**
 * Eclipse page whose single control is the scrolled form; sections are stacked in the form body in
 * locator order, kept in step with locatorMap.
 */
class ConversationsPage extends Page
{
	/**
	 * Passed to every ConversationWidget and used by isImportant to decide which conversations get
	 * a section.
	 */
	private final Set<ConversationWidget.Style> style;
	private final IClientSystemGlobals clientSystemGlobals;
	private final IConversationProvider conversationProvider;
	/**
	 * When non-null, its id is stamped on commands that start a new conversation.
	 */
	private final IVersion newConversationsVersion;
	private final IConversationContext convoContext;
	private final ActivityListener activityListener;
	private final ISaveableListener saveableListener;
	/**
	 * Built in init only when a page site is supplied; otherwise it stays null and that null is
	 * what the widgets receive.
	 */
	private IStyledTextDecorator userTextDecorator;

	private FormToolkit formToolkit;
	protected ScrolledForm form;
	/**
	 * Keeps the page in step with the shared conversation context: a selected locator is focused
	 * and scrolled into view.
	 */
	private final IConversationContextListener convoContextListener = new ConversationContextAdapter()
	{
		public void locatorSelected(ILocator locator)
		{
			setCurrentLocator(locator, true);
		}

		@Override
		public void whyNotAllowedToStartNewConversationChanged(String whyNotAllowedToStartNewConversation)
		{
			// Null until createControl runs, and stays null when the provider does not allow new
			// conversations.
			if (newLocatorSection == null)
				return;

			newLocatorSection.updateEnablement();
			// An empty reason becomes null, so the tooltip is cleared rather than set to an empty
			// string.
			newLocatorSection.getSection().setToolTipText(StringUtils.defaultIfEmpty(whyNotAllowedToStartNewConversation, null));
			newLocatorSection.getSection().layout();
		}
	};


	private final IConversationProviderListener conversationProviderListener = new ConversationProviderAdapter()
	{
		public void conversationsAdded(IConversationProvider convoProvider, ArrayList<? extends IConversation> list)
		{
			// Before createControl there is no form to add sections to; createControl reads the
			// provider's conversations itself.
			if (form == null || locatorMap == null)
				return;

			// Collect the important conversations and listen to all of them
			List<IConversation> importantConversations = new ArrayList<IConversation>(list.size());
			// Every added conversation is listened to, even unimportant ones, so
			// conversationChanged can add a section if it later becomes important.
			for (IConversation conversation : list)
			{
				if (isImportant(conversation))
					importantConversations.add(conversation);
				conversation.addConversationListener(conversationListener);
			}
			// Nothing to lay out if no new conversation is important.
			if (importantConversations.isEmpty())
				return;

			// Create conversations sections
			form.setLayoutDeferred(true);
			for (IConversation conversation : importantConversations)
				createConversationSection(conversation);
			form.setLayoutDeferred(false);

			// Resize and scroll as appropriate
			form.reflow(true);
		}
	};

	private final IConversationListener conversationListener = new ReviewConversationAdapter()
	{
		public void commentsAdded(IConversation conversation, ArrayList<? extends IComment> list)
		{
			conversationChanged(conversation);
		}

		public void defectsAdded(IConversation conversation, ArrayList<? extends IDefect> list)
		{
			conversationChanged(conversation);
		}

		public void defectsDeleted(IConversation conversation, ArrayList<? extends IDefect> list)
		{
			conversationChanged(conversation);
		}

		// Adds or removes a section when a change alters a conversation's importance; the overall
		// conversation is skipped so its section is never removed.
		protected void conversationChanged(IConversation conversation)
		{
			ILocator locator = convoContext.getLocator(conversation);
			if (OverallLocator.INSTANCE.equals(locator))
				return;
			// Removal case: the conversation has a section but is no longer important; disposing
			// the Section widget removes it from the form.
			if (locatorMap.containsKey(locator) && !isImportant(conversation))
			{
				if (locatorMap.containsKey(locator))
				{
					ConversationSection convoSection = locatorMap.remove(locator);
					convoSection.getSection().dispose();
				}

				form.reflow(true);
			}
			else if (!locatorMap.containsKey(locator) && isImportant(conversation))
			{
				createConversationSection(conversation);

				form.reflow(true);
			}
		}
	};

	/**
	 * Pairs a form Section with its ConversationWidget and the locator it stands for; the section
	 * title shows the locator.
	 */
	private static class ConversationSection //Section part so an entire section can be selected rather than just a control
	{
		private final Section section;
		private final ConversationWidget convoWidget;
		protected ILocator locator;

		public ConversationSection(Section section, ConversationWidget convoWidget)
		{
			this.section = section;
			this.convoWidget = convoWidget;
		}

		public final Section getSection()
		{
			return section;
		}

		public final ConversationWidget getConvoWidget()
		{
			return convoWidget;
		}

		public ILocator getLocator()
		{
			return locator;
		}

		public void setLocator(ILocator locator)
		{
			this.locator = locator;
			// Mnemonics are escaped so characters such as '&' in a locator show literally in the
			// title.
			section.setText(SwtUtils.escapeMnemonics(locator.toString()));
		}
	}

	/**
	 * Identity comparison: one listener object is removed only by passing that same object.
	 */
	private final ListenerList<ISelectionChangedListener> selectionChangedListeners = new ListenerList<ISelectionChangedListener>(ComparisonMode.IDENTITY);
	/**
	 * Exposes the current locator as a selection; setting a selection that holds an ILocator
	 * focuses that locator's section, and one without an ILocator is ignored.
	 */
	private final ISelectionProvider selectionProvider = new ISelectionProvider()
	{
		public void setSelection(ISelection selection)
		{
			ILocator locator = SwtUtils.getSelection(selection, ILocator.class);
			if (locator != null)
				setCurrentLocator(locator, true);
		}

		public ISelection getSelection()
		{
			return createSelection(currentLocator);
		}

		public void addSelectionChangedListener(ISelectionChangedListener listener)
		{
			selectionChangedListeners.add(listener);
		}

		public void removeSelectionChangedListener(ISelectionChangedListener listener)
		{
			selectionChangedListeners.remove(listener);
		}
	};

	/**
	 * The section used to start a conversation. When the context allows label locators, a
	 * single-line text in the title bar holds the locator and the user may type a free label;
	 * otherwise the title only names the locator.
	 */
	private class NewConversationSection extends ConversationSection
	{
		private final StyledText labelLocatorText;

		protected NewConversationSection(final Section section, ConversationWidget convoWidget)
		{
			super(section, convoWidget);
			if(convoContext.allowsLabelLocators())
			{
				labelLocatorText = new StyledText(section, SWT.SINGLE | SWT.BORDER);
				labelLocatorText.setBackground(section.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
				labelLocatorText.setToolTipText("To start a new chat thread, click in Compare Editor or enter a label here");

				section.setTextClient(labelLocatorText);
				section.setText("New Conversation on ");

				// getLocator depends on the typed text, so editability is rechecked and the title
				// re-laid out on each edit.
				labelLocatorText.addModifyListener(new ModifyListener()
				{
					public void modifyText(ModifyEvent event)
					{
						updateEnablement();
						section.layout();
						SwtUtils.resizeVerticalIfNecessary(section);
					}
				});
			}
			else
				labelLocatorText = null;
		}

		/**
		 * Resolves the locator for the new conversation from the text field. Example: base locator
		 * printing "Foo.java:12"; text unchanged returns that locator, text "Setup" returns a
		 * LabelLocator for "Setup", blank text returns null.
		 */
		@Override
		public ILocator getLocator()
		{
			ILocator baseLocator = super.getLocator();
			if (labelLocatorText == null)
				return baseLocator;

			// If the user didn't edit the selected locator for this new conversation, return it verbatim
			String label = labelLocatorText.getText();
			if (baseLocator != null && label.equals(baseLocator.toString()))
				return baseLocator;

			if (StringUtils.isBlank(labelLocatorText.getText()))
				return null;
			return new LabelLocator(labelLocatorText.getText());
		}

		/**
		 * Does not call the base setter, whose title text would replace the "New Conversation on "
		 * prefix and print a null locator; the value goes either into the title or into the text
		 * field.
		 */
		@Override
		public void setLocator(ILocator locator)
		{
			this.locator = locator;
			if (labelLocatorText == null)
				getSection().setText(SwtUtils.escapeMnemonics("New Conversation" + (locator == null ? "" : " on " + locator.toString())));
			else
				labelLocatorText.setText(locator == null ? "" : locator.toString());
			updateEnablement();
			getSection().layout();
		}

		/**
		 * The widget is editable only when there is a locator and the context gives no reason to
		 * forbid new conversations; the label field depends only on that reason.
		 */
		public void updateEnablement()
		{
			boolean newConvoAllowed = StringUtils.isBlank(convoContext.getWhyNotAllowedToStartNewConversation());

			getConvoWidget().setEditable(getLocator() != null && newConvoAllowed);
			if (labelLocatorText != null)
				labelLocatorText.setEnabled(newConvoAllowed);
		}

	}

	/**
	 * Null until createControl. Keyed by locator in the ILocator natural order, which sets the
	 * on-screen order; the new-conversation section is never in the map, so the save and dirty
	 * methods below skip it.
	 */
	private SortedMap<ILocator, ConversationSection> locatorMap;
	/**
	 * Updated by focus changes and setCurrentLocator; may be null, in which case the selection
	 * carries no locator.
	 */
	private ILocator currentLocator;
	/**
	 * The section that last received focus or was chosen by setCurrentLocator.
	 */
	private ConversationSection currentLocatorSection;
	private NewConversationSection newLocatorSection;

	public ConversationsPage(Set<ConversationWidget.Style> style, IClientSystemGlobals clientSystemGlobals, IConversationProvider conversationProvider, IVersion newConversationsVersion, IConversationContext convoContext, ActivityListener activityListener, ISaveableListener saveableListener)
	{
		this.style = style;
		this.clientSystemGlobals = clientSystemGlobals;
		this.conversationProvider = conversationProvider;
		this.newConversationsVersion = newConversationsVersion;
		this.convoContext = convoContext;
		this.activityListener = activityListener;
		this.saveableListener = saveableListener;
	}

	/**
	 * Without a page site there is no decorator and no selection provider to register, so both
	 * steps are skipped.
	 */
	@Override
	public void init(IPageSite pageSite)
	{
		super.init(pageSite);
		if (pageSite == null)
			return;

		userTextDecorator = CompositeStyledTextDecorator.of(convoContext.getUserTextDecorator(), new URLStyledTextDecorator(getSite()));
		pageSite.setSelectionProvider(selectionProvider);
	}

	IConversationProvider getConversationProvider()
	{
		return conversationProvider;
	}

	IClientSystemGlobals getClientSystemGlobals()
	{
		return clientSystemGlobals;
	}

	/**
	 * Builds the runner for one section's widget. The review id is read once here, while the
	 * locator fallback is read when the command runs.
	 */
	private ICommandRunner createCommandRunner(final IConversation convo, final ILocator locator)
	{
		final int reviewId = conversationProvider.getId();
		return new ICommandRunner()
		{
			public void run(Command command, boolean async)
			{
				// Locatable commands are bound to a conversation: an existing conversation with
				// comments is named by its first comment's id, any other case gets the version id
				// (if set) and a locator.
				if (command instanceof AbstractVersionLocatableCommand)
				{
					AbstractVersionLocatableCommand convoCommand = (AbstractVersionLocatableCommand) command;
					// If command supports assigning locator, add it
					if (convo != null && !convo.getComments().isEmpty())
						convoCommand.setConversationId(convo.getComments().get(0).getId());
					else
					{
						if (newConversationsVersion != null)
							convoCommand.setVersionId(newConversationsVersion.getId());
						// A null locator means the new-conversation section, so its locator is
						// read at run time and any label the user typed is used.
						convoCommand.internalSetLocator(locator == null ? newLocatorSection.getLocator() : locator);
					}
				}
				new ReviewCommandRunner(reviewId, getSite()).run(command, async);
			}
		};
	}

	/**
	 * Selection always holds the provider and context, then the locator when there is one, so
	 * listeners can identify the review as well as the position.
	 */
	private ISelection createSelection(ILocator locator)
	{
		List<Object> selection = Lists.newArrayListWithExpectedSize(3);
		selection.add(conversationProvider);
		selection.add(convoContext);
		if (locator != null)
			selection.add(locator);
		return new StructuredSelection(selection);
	}

	/**
	 * Builds the form, fills it with sections and only then registers listeners, so callbacks
	 * always find locatorMap and newLocatorSection already set.
	 */
	@Override
	public void createControl(Composite parent)
	{
		formToolkit = new FormToolkit(parent.getDisplay());
		form = formToolkit.createScrolledForm(parent);
		form.getBody().setLayout(new TableWrapLayout());

		form.getHorizontalBar().addSelectionListener(activityListener);
		form.getVerticalBar().addSelectionListener(activityListener);

		// Must exist before any section is created, because createConversationSection inserts into
		// it.
		locatorMap = new TreeMap<ILocator, ConversationSection>();
		// Add overall conversation first
		IConversation conversation = conversationProvider.getOverallConversation();
		// The overall conversation is always shown regardless of importance.
		createConversationSection(conversation);
		conversation.addConversationListener(conversationListener);
		// Add other important conversations next
		for (IConversation otherConversation : conversationProvider.getConversations())
		{
			if (isImportant(otherConversation))
				createConversationSection(otherConversation);
			otherConversation.addConversationListener(conversationListener);
		}
		// Add a section to allow creating new conversations, if allowed
		if (conversationProvider.allowsNewConversations())
			newLocatorSection = (NewConversationSection) createConversationSection(null);

		convoContext.addConversationContextListener(convoContextListener);
		ConversationContextAdapter.init(convoContext, convoContextListener);
		conversationProvider.addConversationProviderListener(conversationProviderListener);
	}

	/**
	 * Creates the section and widget for a conversation, or the new-conversation section when
	 * conversation is null, and places it in locator order.
	 */
	private ConversationSection createConversationSection(IConversation conversation)
	{
		final ILocator locator = conversation == null ? null : convoContext.getLocator(conversation);
		final Section section = formToolkit.createSection(form.getBody(), Section.TITLE_BAR | Section.EXPANDED | Section.LEFT_TEXT_CLIENT_ALIGNMENT);
		section.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
		section.setBackgroundMode(SWT.INHERIT_DEFAULT);

		// The widget gets a command runner bound to this conversation and locator.
		final ConversationWidget conversationControl = new ConversationWidget(section, SwtUtils.BASE_COMPOSITE_STYLE, style, formToolkit, clientSystemGlobals, conversationProvider, conversation, conversationProvider.getDefectCustomFields(), createCommandRunner(conversation, locator), userTextDecorator, saveableListener);
		SwtUtils.recursiveAdapt(formToolkit, conversationControl, false, false, true, true);
		section.setClient(conversationControl);

		final ConversationSection convoSection;
		if (conversation != null)
			convoSection = new ConversationSection(section, conversationControl);
		else
			convoSection = new NewConversationSection(section, conversationControl);
		// For the new-conversation section this clears its title or text field and sets its
		// initial enablement.
		convoSection.setLocator(locator); // Note this will be null for the new-conversation section
		if (convoSection.getLocator() != null)
		{
			locatorMap.put(convoSection.getLocator(), convoSection);

			// Putting this conversation below the one that precedes it
			SortedMap<ILocator, ConversationSection> afterMap = locatorMap.headMap(convoSection.getLocator());
			ConversationSection afterSectionPart = afterMap.isEmpty() ? null : afterMap.get(afterMap.lastKey());
			Section afterSection = afterSectionPart == null ? null : afterSectionPart.getSection();
			if (afterSection != null)
				convoSection.getSection().moveBelow(afterSection);
			// Putting the first conversation at the top
			else
				convoSection.getSection().moveAbove(null);

			// If it's meant to be current, show it
			if (Objects.equal(currentLocator, convoSection.getLocator()))
			{
				form.showControl(convoSection.getSection());
				// If the new-conversation section had focus, give it to this one
				if (newLocatorSection != null && SwtUtils.isFocusAncestor(newLocatorSection.getSection()))
				{
					newLocatorSection.setLocator(null);
					convoSection.getConvoWidget().setFocus();
				}
			}

			// Adding a listener so that whenever it gets focus, we can let the world know we're selected
			SwtUtils.recursiveAddFocusListener(convoSection.getSection(), new FocusAdapter()
			{
				public void focusGained(FocusEvent e)
				{
					ILocator selectedLocator = convoSection.getLocator();
					if (convoSection == newLocatorSection)
						selectedLocator = null;
					ISelection selection = createSelection(selectedLocator);
					for (ISelectionChangedListener listener : selectionChangedListeners.getListeners())
						listener.selectionChanged(new SelectionChangedEvent(selectionProvider, selection));
				}
			});
		}

		// Adding a focus listener to set the current locator, so we know how to create new defects
		SwtUtils.recursiveAddFocusListener(convoSection.getSection(), new FocusAdapter()
		{
			public void focusGained(FocusEvent e)
			{
				currentLocator = convoSection.getLocator();
				currentLocatorSection = convoSection;
			}
		});

		return convoSection;
	}

	protected boolean isImportant(IConversation conversation)
	{
		return ConversationWidget.Style.isImportant(style, conversation);
	}

	/**
	 * Detaches the listener from the overall conversation and from those the provider currently
	 * lists, then disposes the toolkit if createControl created it.
	 */
	@Override
	public void dispose()
	{
		convoContext.removeConversationContextListener(convoContextListener);
		for (IConversation convo : Iterables.concat(Collections.singleton(conversationProvider.getOverallConversation()), conversationProvider.getConversations()))
			convo.removeConversationListener(conversationListener);
		conversationProvider.removeConversationProviderListener(conversationProviderListener);
		super.dispose();
		if (formToolkit != null)
			formToolkit.dispose();
	}

	public Control getControl()
	{
		return form;
	}

	public void setFocus()
	{
		form.setFocus();
	}

	/**
	 * Moves the user to the given locator. An existing section is focused and the new-conversation
	 * section cleared; otherwise the locator is put into the new-conversation section, or a
	 * RuntimeException is thrown when new conversations are not allowed. Before createControl only
	 * the locator is recorded.
	 */
	private void setCurrentLocator(ILocator locator, boolean show)
	{
		this.currentLocator = locator;
		if (locatorMap != null)
		{
			if (locator != null && locatorMap.containsKey(locator))
			{
				currentLocatorSection = locatorMap.get(locator);
				if (newLocatorSection != null)
					newLocatorSection.setLocator(null);
			}
			else
			{
				if (!conversationProvider.allowsNewConversations())
					throw new RuntimeException("No control for locator " + locator);
				newLocatorSection.setLocator(locator);
				currentLocatorSection = newLocatorSection;
			}
			// Focusing fires the section's focus listeners, which record it again as current and,
			// for a located section, publish the selection.
			currentLocatorSection.getConvoWidget().setFocus();

			if (show)
				form.showControl(currentLocatorSection.getSection());
		}
	}

	/**
	 * Returns a list of any commands that need to be run to save defects in this log.  Returns an empty list if this
	 * list doesn't have any defects.  The returned list may contain differing allowed statuses and differing versions.
	 */
	public List<CommandDefectEdit> getSaveCommands()
	{
		// Collected in locator order from dirty defect logs only; a section without a defect log
		// adds nothing.
		List<CommandDefectEdit> saveCommands = Lists.newArrayList();
		for (ConversationSection convoSection : locatorMap.values())
		{
			ConversationWidget conversationWidget = convoSection.getConvoWidget();
			DefectLogWidget defectLog = conversationWidget.getDefectLog();
			if (defectLog != null && defectLog.isDirty())
				saveCommands.addAll(defectLog.getSaveCommands());
		}
		return saveCommands;
	}

	/**
	 * Returns a list of error messages describing what will happen when the defect for this log are saved.  The list
	 * might be empty if no defects will result in error.
	 */
	public List<String> getSaveErrorMessages()
	{
		// Same traversal as getSaveCommands, so messages line up with the commands that would be
		// run.
		List<String> saveErrorMessages = Lists.newArrayList();
		for (ConversationSection convoSection : locatorMap.values())
		{
			ConversationWidget conversationWidget = convoSection.getConvoWidget();
			DefectLogWidget defectLog = conversationWidget.getDefectLog();
			if (defectLog != null && defectLog.isDirty())
				saveErrorMessages.addAll(defectLog.getSaveErrorMessages());
		}
		return saveErrorMessages;
	}

	/**
	 * Returns as soon as one section's defect log is dirty; false when no section has a dirty log.
	 */
	public boolean isDirty()
	{
		for (ConversationSection convoSection : locatorMap.values())
		{
			ConversationWidget conversationWidget = convoSection.getConvoWidget();
			DefectLogWidget defectLog = conversationWidget.getDefectLog();
			if (defectLog != null && defectLog.isDirty())
				return true;
		}
		return false;
	}

}
