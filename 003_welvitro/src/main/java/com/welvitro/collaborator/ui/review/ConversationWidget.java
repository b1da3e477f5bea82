/*
 * Builds a review conversation panel whose parts depend on the Style set and on whether a
 * conversation exists. From top to bottom it stacks an optional comment log, a row of buttons, a
 * stacked area holding both a new-comment editor and a new-defect editor, and an optional defect
 * log. When both styles are present, two radio buttons switch which editor is on top and carry the
 * typed text across. setEditable, setFocus and keyPressed forward to whichever children were
 * created.
 */
package com.welvitro.collaborator.ui.review;

import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.collaborator.ui.ICommandRunner;
import com.welvitro.collaborator.ui.ISaveableListener;
import com.welvitro.swt.SwtUtils;
import com.welvitro.swt.TopStackLayout;
import com.welvitro.swt.ZeroDefaultSizeComposite;
import com.welvitro.swt.text.IStyledTextDecorator;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.WordUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class ConversationWidget extends Composite {
	public enum Style {
		COMMENTS {
			@Override
			public boolean isImportant(IConversation conversation) {
				return !conversation.getComments().isEmpty();
			}
		}, DEFECTS {
			@Override
			public boolean isImportant(IConversation conversation) {
				return !conversation.getDefects().isEmpty();
			}
		},;

		/**
		 * Each constant reports whether a conversation already holds content of its kind.
		 */
		public abstract boolean isImportant(IConversation conversation);

		/**
		 * Returns true as soon as any style in the set finds content, and returns false for an
		 * empty set. For example, {COMMENTS, DEFECTS} on a conversation that has only defects
		 * returns true through DEFECTS.
		 */
		public static boolean isImportant(Set<Style> styles, IConversation conversation) {
			for (Style style : styles) {
				if (style.isImportant(conversation)) {
					return true;
				}
			}
			return false;
		}
	}

	private CommentLogWidget commentLog;
	private Button createCommentRadioButton;
	private Button createDefectRadioButton;
	private TopStackLayout createLayout;
	private CreateCommentWidget createCommentWidget;
	private CreateDefectWidget createDefectWidget;
	private DefectLogWidget defectLog;

	public ConversationWidget(Composite parent, int compositeStyle, Set<Style> style,
			FormToolkit formToolkit, IClientSystemGlobals clientSystemGlobals,
			IConversationProvider conversationProvider, IConversation conversation,
			List<? extends ICustomField> defectCustomFields, ICommandRunner commandRunner,
			IStyledTextDecorator userTextDecorator, ISaveableListener saveableListener) {
		super(parent, compositeStyle);

		TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = 1;
		SwtUtils.setMargins(layout, 0);
		setLayout(layout);

		// The log needs an existing conversation; with null, only the editors are built.
		if (conversation != null && style.contains(Style.COMMENTS)) {
			commentLog = new CommentLogWidget(this, SwtUtils.BASE_COMPOSITE_STYLE, conversation,
					commandRunner, userTextDecorator);
			commentLog.setLayoutData(new TableWrapData(TableWrapData.FILL,
					TableWrapData.FILL));
		}

		// The one-column TableWrapLayout places children in creation order, so this row sits
		// between the comment log and the editors.
		Composite buttonsComposite = new ZeroDefaultSizeComposite(this, SwtUtils.BASE_COMPOSITE_STYLE);
		buttonsComposite.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));

		GridLayout buttonsLayout = GridLayoutFactory.swtDefaults().numColumns(2).create();
		SwtUtils.setMargins(buttonsLayout, 0);
		buttonsComposite.setLayout(buttonsLayout);

		if (conversation != null && style.contains(Style.COMMENTS)) {
			CommentLogButtonsWidget commentLogButtons = new CommentLogButtonsWidget(
					buttonsComposite, SwtUtils.BASE_COMPOSITE_STYLE, conversation, commandRunner);
			commentLogButtons.setLayoutData(GridDataFactory.swtDefaults().span(2, 1).create());
		}

		// The radio buttons exist only when both styles are present. The comment button starts
		// selected to match the comment editor being put on top below.
		if (style.contains(Style.COMMENTS) && style.contains(Style.DEFECTS)) {
			createCommentRadioButton = new Button(buttonsComposite, SWT.RADIO);
			createCommentRadioButton.setText("&Comment");

			createDefectRadioButton = new Button(buttonsComposite, SWT.RADIO);
			createDefectRadioButton.setText("&"
					+ WordUtils.capitalize(clientSystemGlobals.getDefectLabelSingular()));

			createCommentRadioButton.setSelection(true);
		} else {
			createCommentRadioButton = null;
			createDefectRadioButton = null;
		}

		final Composite createComposite = new Composite(this, SwtUtils.BASE_COMPOSITE_STYLE);
		createComposite.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));
		createLayout = new TopStackLayout();
		createComposite.setLayout(createLayout);

		// Both editors are created whatever the style, so setEditable calls them without null
		// checks; the layout shows only its topControl.
		createCommentWidget = new CreateCommentWidget(createComposite, SwtUtils.BASE_COMPOSITE_STYLE,
				conversationProvider, commandRunner, userTextDecorator);
		createDefectWidget = new CreateDefectWidget(createComposite, SwtUtils.BASE_COMPOSITE_STYLE,
				clientSystemGlobals, conversationProvider, commandRunner, userTextDecorator);

		// With COMMENTS, the comment editor goes on top even if DEFECTS is also set, which matches
		// the default radio selection.
		if (style.contains(Style.COMMENTS)) {
			createLayout.topControl = createCommentWidget;
		} else if (style.contains(Style.DEFECTS)) {
			createLayout.topControl = createDefectWidget;
		}

		if (style.contains(Style.COMMENTS) && style.contains(Style.DEFECTS)) {
			SelectionAdapter toggleListener = new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Reads the defect button's state rather than the event source, so the result
					// is the same whichever button's event fires, including the event SWT sends to
					// the radio button being deselected. The text of the editor being hidden is
					// copied into the one being shown, so a draft survives the switch.
					final Control visibleControl;
					if (createDefectRadioButton.getSelection()) {
						visibleControl = createDefectWidget;
						createDefectWidget.setText(createCommentWidget.getText());
					} else {
						visibleControl = createCommentWidget;
						createCommentWidget.setText(createDefectWidget.getText());
					}
					createLayout.topControl = visibleControl;
					// A new topControl takes effect only after the composite is laid out again.
					createComposite.layout();
					SwtUtils.reflowForm(visibleControl);
				}
			};

			createCommentRadioButton.addSelectionListener(toggleListener);
			createDefectRadioButton.addSelectionListener(toggleListener);
		}

		// Created last, so it sits below the editors; like the comment log, it requires a
		// conversation.
		if (conversation != null && style.contains(Style.DEFECTS)) {
			defectLog = new DefectLogWidget(this, SwtUtils.BASE_COMPOSITE_STYLE, formToolkit,
					clientSystemGlobals, conversation, defectCustomFields, commandRunner,
					saveableListener, userTextDecorator);
			defectLog.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));
		}
	}

	/**
	 * Returns null when there is no conversation or DEFECTS is not in the style set.
	 */
	public DefectLogWidget getDefectLog() {
		return defectLog;
	}

	public void setEditable(boolean editable) {
		// The null checks cover parts that are built only for some styles or only with a
		// conversation.
		if (commentLog != null)
			commentLog.setEditable(editable);
		if (createCommentRadioButton != null)
			createCommentRadioButton.setEnabled(editable);
		if (createDefectRadioButton != null)
			createDefectRadioButton.setEnabled(editable);
		createCommentWidget.setEditable(editable);
		createDefectWidget.setEditable(editable);
		if (defectLog != null) {
			defectLog.setEditable(editable);
		}
	}

	@Override
	public boolean setFocus() {
		// Focuses whichever editor is currently on top of the stack.
		return createLayout.topControl.setFocus();
	}

	/**
	 * Forwards the key event to the editor on top; both editors must implement ITextReciever for
	 * the cast to succeed.
	 */
	public void keyPressed(KeyEvent e) {
		if (isDisposed()) {
			return;
		}

		((ITextReciever) createLayout.topControl).keyPressed(e);
	}
}
