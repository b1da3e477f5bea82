/*
 * Shows Accept and Mark Read push buttons side by side for one conversation, and runs the matching
 * conversation command through the given command runner when either is clicked. The conversation
 * listener sends both read-state and accept-permission changes to updateButtons. updateButtons
 * enables Accept only while the conversation's reason for refusing acceptance is blank, and
 * enables Mark Read only while the conversation is unread. The listener is attached in the
 * constructor and detached when the composite is disposed.
 */
package com.welvitro.collaborator.ui.review;

import com.welvitro.ccollab.client.commands.admin.review.conversation.CommandConversationAccept;
import com.welvitro.ccollab.client.commands.admin.review.conversation.CommandConversationMarkRead;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IReviewConversation;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewConversationAdapter;
import com.welvitro.collaborator.ui.ICommandRunner;
import com.welvitro.swt.Button2;
import com.welvitro.swt.SwtUtils;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

class CommentLogButtonsWidget extends Composite {
    private final Button2 acceptButton;
    private final Button2 markReadButton;

    private final IConversation conversation;

    /**
     * Both callbacks ignore their arguments and let updateButtons reread the conversation, so
     * either event refreshes both buttons.
     */
    private final IConversationListener conversationListener = new ReviewConversationAdapter() {
        public void isReadChanged(IReviewConversation conversation, boolean isRead) {
            updateButtons();
        }
        public void whyNotAllowedToAcceptChanged(IReviewConversation conversation, String whyNotAllowedToAccept) {
            updateButtons();
        }
    };

    public CommentLogButtonsWidget(Composite parent, int style, final IConversation conversation, final ICommandRunner commandRunner) {
        super(parent, style);
        this.conversation = conversation;

        // Two columns put the buttons in one row, and zero margins let the bar sit flush inside
        // its parent.
        GridLayout buttonsLayout = new GridLayout();
        buttonsLayout.numColumns = 2;
        buttonsLayout.marginHeight = 0;
        buttonsLayout.marginWidth = 0;
        setLayout(buttonsLayout);

        acceptButton = new Button2(this, SWT.PUSH);
        acceptButton.setText("Accept");
        acceptButton.setLayoutData(new GridData());
        acceptButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                commandRunner.run(new CommandConversationAccept(), true);
            }
        });

        markReadButton = new Button2(this, SWT.PUSH);
        markReadButton.setText("Mark Read");
        // This fixed tooltip shows only while the button is disabled, which updateButtons does
        // once the conversation is read.
        markReadButton.setDisabledToolTipText("No unread comments");
        markReadButton.setLayoutData(new GridData());
        markReadButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                commandRunner.run(new CommandConversationMarkRead(), true);
            }
        });

        conversation.addConversationListener(conversationListener);
        // Detaching on dispose stops the conversation from calling updateButtons on disposed
        // buttons.
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                conversation.removeConversationListener(conversationListener);
            }
        });

        // The conversation must also be an IReviewConversation, or this cast throws
        // ClassCastException. The listener is handed to init only after both buttons exist,
        // because its callbacks reach updateButtons, which uses them.
        ReviewConversationAdapter.init((IReviewConversation)conversation, (IReviewConversationListener)conversationListener);
    }

    protected void updateButtons() {
        // A blank reason enables Accept: null or "" enables it. A reason such as "Already
        // accepted" disables the button and becomes its disabled tooltip, with mnemonic ampersands
        // escaped so they show literally.
        String whyNotAllowedToAccept = conversation.getWhyNotAllowedToAccept();
        acceptButton.setDisabledToolTipText(SwtUtils.escapeMnemonics(whyNotAllowedToAccept));
        acceptButton.setEnabled(StringUtils.isBlank(whyNotAllowedToAccept));

        markReadButton.setEnabled(!conversation.isRead());
    }
}
