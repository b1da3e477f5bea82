/*
 * Shows one DefectWidget per defect of a conversation, stacked in a single-column layout, and
 * keeps that set in step with the conversation. A listener adds widgets for new defects and
 * disposes the widgets of deleted ones. Widgets are tracked by defect id, and editability,
 * dirtiness, error messages and save commands are all gathered by walking that map. Each child
 * gets its own command runner, which stamps defect commands with that child's defect id before
 * passing them to the shared runner. The listener is registered on construction and removed when
 * this composite is disposed.
 */
package com.welvitro.collaborator.ui.review;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.admin.review.defect.AbstractDefectCommand;
import com.welvitro.ccollab.client.commands.admin.review.defect.CommandDefectEdit;
import com.welvitro.ccollab.client.commands.argrefs.DefectRefById;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewConversationAdapter;
import com.welvitro.collaborator.ui.ICommandRunner;
import com.welvitro.collaborator.ui.ISaveableListener;
import com.welvitro.swt.SwtUtils;
import com.welvitro.swt.ZeroDefaultSizeComposite;
import com.welvitro.swt.text.IStyledTextDecorator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class DefectLogWidget extends ZeroDefaultSizeComposite {

	private final IClientSystemGlobals clientSystemGlobals;
	private final ICommandRunner commandRunner;
	private final ISaveableListener saveableListener;
	private final IStyledTextDecorator userTextDecorator;
	private final FormToolkit formToolkit;

	/**
	 * Keyed by defect id so the listener can find the widget to dispose. A HashMap iterates in no
	 * fixed order, so the lists built from it below do not follow the conversation's defect order.
	 */
	private final Map<Integer, DefectWidget> defectWidgetsById = new HashMap<Integer, DefectWidget>();
	private final List<? extends ICustomField> customFields;

	public DefectLogWidget(
			Composite parent,
			int style,
			FormToolkit formToolkit,
			IClientSystemGlobals clientSystemGlobals,
			IConversation conversation,
			List<? extends ICustomField> customFields,
			ICommandRunner commandRunner,
			ISaveableListener saveableListener,
			IStyledTextDecorator userTextDecorator
	) {
		super(parent, style);
		this.clientSystemGlobals = clientSystemGlobals;
		this.commandRunner = commandRunner;
		this.saveableListener = saveableListener;
		this.userTextDecorator = userTextDecorator;
		this.formToolkit = formToolkit;

		this.customFields = customFields;

		// TableWrapLayout defaults to one column, so the defect widgets stack vertically with no
		// outer margin.
		TableWrapLayout layout = new TableWrapLayout();
		SwtUtils.setMargins(layout, 0);
		this.setLayout(layout);

		for (IDefect defect : conversation.getDefects()) {
			addDefect(defect);
		}

		// conversationListener is a field initializer, which has already run by this point, so the
		// reference is non-null here. Removing it on dispose stops later conversation events from
		// reaching disposed widgets.
		conversation.addConversationListener(conversationListener);
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				conversation.removeConversationListener(conversationListener);
			}
		});
	}

	public void setEditable(boolean editable) {
		for (DefectWidget defectWidget : defectWidgetsById.values()) {
			defectWidget.setEditable(editable);
		}
	}


	private void addDefect(IDefect defect) {
		DefectWidget defectWidget = new DefectWidget(
				this,
				SwtUtils.BASE_COMPOSITE_STYLE,
				formToolkit,
				true,
				defect,
				customFields,
				clientSystemGlobals,
				createCommandRunner(defect),
				saveableListener,
				userTextDecorator);
		defectWidget.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
		defectWidgetsById.put(defect.getId(), defectWidget);
	}

	/**
	 * Wraps the shared runner so a child's defect commands act on that child's own defect. Any
	 * AbstractDefectCommand gets a DefectRefById with this defect's id just before delegation, and
	 * other commands pass through unchanged.
	 */
	private ICommandRunner createCommandRunner(final IDefect defect) {
		return new ICommandRunner() {
			@Override
			public void run(Command command, boolean async) {
				if (command instanceof AbstractDefectCommand) {
					((AbstractDefectCommand)command).setDefect(new DefectRefById(defect.getId()));
				}
				commandRunner.run(command, async);
			}
		};
	}

	/**
	 * Returns at the first dirty widget, and returns false when there are no defects.
	 */
	public boolean isDirty() {
		for (DefectWidget defectWidget : defectWidgetsById.values()) {
			if (defectWidget.isDirty()) return true;
		}
		return false;
	}

	/**
	 * Concatenates every child's messages and returns an empty list when no widget reports any.
	 */
	public List<String> getSaveErrorMessages() {
		List<String> saveErrorMessages = Lists.newArrayList();
		for (DefectWidget defectWidget : defectWidgetsById.values()) {
			saveErrorMessages.addAll(defectWidget.getErrorMessages());
		}
		return saveErrorMessages;
	}

	/**
	 * Only dirty widgets contribute: with three defects and one edited, the list holds one
	 * CommandDefectEdit.
	 */
	public List<CommandDefectEdit> getSaveCommands() {
		List<CommandDefectEdit> saveCommands = Lists.newArrayList();
		for (DefectWidget defectWidget : defectWidgetsById.values()) {
			if (defectWidget.isDirty()) {
				saveCommands.add(defectWidget.getSaveCommand());
			}
		}
		return saveCommands;
	}

	private final IConversationListener conversationListener = new ReviewConversationAdapter() {
		@Override
		public void defectsDeleted(IConversation conversation, ArrayList<? extends IDefect> deletedDefects) {
			// Ids with no widget here are skipped. The form is reflowed once after the whole
			// batch, not once per defect.
			for (IDefect defect : deletedDefects) {
				if (defectWidgetsById.containsKey(defect.getId())) {
					DefectWidget defectWidget = defectWidgetsById.remove(defect.getId());
					defectWidget.dispose();
				}
			}
			SwtUtils.reflowForm(DefectLogWidget.this);
		}

		@Override
		public void defectsAdded(IConversation conversation, ArrayList<? extends IDefect> newDefects) {
			// New widgets become the last children of this composite, so added defects appear
			// below the existing ones.
			for (IDefect defect : newDefects) {
				addDefect(defect);
			}
			SwtUtils.reflowForm(DefectLogWidget.this);
		}

	};

}
