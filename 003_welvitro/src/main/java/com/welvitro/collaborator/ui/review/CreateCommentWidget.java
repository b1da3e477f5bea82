/*
 * Provides a one-column composite with a wrapping multi-line text box and a right-aligned Submit
 * button that sends the typed text as a new comment through the command runner. Every event that
 * can change whether a comment may be sent leads to updateEnablement, which recomputes the button
 * state and its disabled tooltip: text edits, setText, setEditable and the provider's notification
 * about its refusal reason. The button and Ctrl+Return in the text box both submit, and the box is
 * cleared afterwards. The provider listener is registered in the constructor and removed when the
 * widget is disposed.
 */
package com.welvitro.collaborator.ui.review;

import com.welvitro.ccollab.client.commands.admin.review.comment.CommandCommentCreate;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationProviderAdapter;
import com.welvitro.collaborator.ui.ICommandRunner;
import com.welvitro.swt.Button2;
import com.welvitro.swt.SwtUtils;
import com.welvitro.swt.text.IStyledTextDecorator;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

class CreateCommentWidget extends Composite implements ITextReciever {

    private final IConversationProvider conversationProvider;
    private final ICommandRunner commandRunner;
    private final StyledText newChatText;
    private final Button2 submitButton;
    private boolean editable = true;
    /**
     * Kept in a field so the same instance can be removed on dispose. Any change in the provider's
     * reason for refusing comments re-runs the enablement check.
     */
    private final IConversationProviderListener listener = new ConversationProviderAdapter() {
        @Override
        public void whyNotAllowedToCreateCommentChanged(IConversationProvider conversationProvider,
                                                        String whyNotAllowedToCreateComment) {
            updateEnablement();
        }
    };

    public CreateCommentWidget(
            Composite parent,
            final int style,
            final IConversationProvider conversationProvider,
            final ICommandRunner commandRunner,
            final IStyledTextDecorator userTextDecorator) {
        super(parent, style);
        this.conversationProvider = conversationProvider;
        this.commandRunner = commandRunner;

        final TableWrapLayout layout = new TableWrapLayout();
        layout.numColumns = 1;
        SwtUtils.setMargins(layout, 0);
        setLayout(layout);

        newChatText = new StyledText(this, SWT.MULTI | SWT.WRAP | SWT.BORDER);
        newChatText.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
        // Styles and links are wiped before the decorator reapplies them, so decorations follow
        // the current text. The box may then grow vertically, and the Submit state is refreshed
        // because blank text disables it.
        newChatText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                SwtUtils.clearStylesAndLinks(newChatText);
                userTextDecorator.decorate(newChatText);
                SwtUtils.resizeVerticalIfNecessary(newChatText);

                updateEnablement();
            }
        });

        submitButton = new Button2(this, SWT.PUSH);
        submitButton.setLayoutData(new TableWrapData(TableWrapData.RIGHT));
        submitButton.setText("Submit");
        submitButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                submit();
            }
        });

        // Ctrl+Return submits the comment
        newChatText.addTraverseListener(new TraverseListener() {
            @Override
            public void keyTraversed(TraverseEvent e) {
                // Only Return with Ctrl held is handled, and the default traversal is cancelled.
                // Submission is skipped while the button is disabled, so blank text or a provider
                // refusal blocks the shortcut just as it blocks a click.
                if ((e.detail == SWT.TRAVERSE_RETURN) && ((e.stateMask & SWT.CTRL) != 0)) {
                    e.doit = false;
                    if (submitButton.isEnabled()) {
                        submit();
                    }
                }
            }
        });

        conversationProvider.addConversationProviderListener(listener);
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                conversationProvider.removeConversationProviderListener(listener);
            }
        });

        ConversationProviderAdapter.init(conversationProvider, listener);
    }

    /**
     * Does no checks of its own, so callers must gate it on the button being enabled. Clearing the
     * text fires the modify listener, which disables the button again because blank text is
     * refused.
     */
    private void submit() {
        CommandCommentCreate command = new CommandCommentCreate();
        command.setComment(newChatText.getText());
        commandRunner.run(command, true);
        newChatText.setText("");
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        updateEnablement();
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean setFocus() {
        return newChatText.setFocus();
    }

    /**
     * The provider's reason takes priority, and the text is checked only when that reason is
     * blank. For example, with no provider reason and an empty box, the reason becomes "Comment
     * text must not be blank". A blank result is normalised to null before it sets the tooltip,
     * and the button is enabled only when the widget is editable and no reason remains.
     */
    private void updateEnablement() {
        String whyNot = conversationProvider.getWhyNotAllowedToCreateComment();
        if (StringUtils.isBlank(whyNot)) {
            if (StringUtils.isBlank(newChatText.getText())) {
                whyNot = "Comment text must not be blank";
            }
        }
        if (StringUtils.isBlank(whyNot)) {
            whyNot = null;
        }

        submitButton.setDisabledToolTipText(SwtUtils.escapeMnemonics(whyNot));

        // The text box follows the editable flag alone, so the user can still type while Submit is
        // disabled for a refusal reason.
        newChatText.setEnabled(isEditable());
        submitButton.setEnabled(isEditable() && StringUtils.isBlank(whyNot));
    }

    public void setText(String text) {
        // A null argument becomes an empty string, which then counts as blank text.
        newChatText.setText(StringUtils.defaultString(text));
        updateEnablement();
    }

    public String getText() {
        return newChatText.getText();
    }

    public void keyPressed(KeyEvent e) {
        // Key presses are passed to the shared handler with the text box as the target, and key
        // releases are ignored.
        ITextReciever.Util.handleKeyPress(this, e, newChatText);
    }

    public void keyReleased(KeyEvent e) {
    }

}
