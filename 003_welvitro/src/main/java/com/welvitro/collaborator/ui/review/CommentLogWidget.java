/*
 * Lists a conversation's comments as rows of two read-only StyledText widgets: author initials in
 * the first column and wrapped comment text in the second. Rows are added for the existing
 * comments at construction and for each batch of new comments the conversation reports. Each row
 * gets its own comment listener, which clears the yellow unread highlight when the comment is
 * marked read and strikes the row out in gray italics when it is redacted. The same listener keeps
 * the row's Redact context-menu item enabled, or labelled with the reason redaction is refused.
 * All listeners are removed when the composite is disposed.
 */
package com.welvitro.collaborator.ui.review;

import com.welvitro.ccollab.client.commands.admin.review.comment.CommandCommentRedact;
import com.welvitro.ccollab.client.commands.argrefs.CommentRefById;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.client.listener.ICommentListener;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.CommentAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewConversationAdapter;
import com.welvitro.collaborator.ui.ICommandRunner;
import com.welvitro.swt.SwtUtils;
import com.welvitro.swt.ZeroDefaultSizeComposite;
import com.welvitro.swt.text.IStyledTextDecorator;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

class CommentLogWidget extends ZeroDefaultSizeComposite {
    /**
     * A batch of new comments is appended in list order, and the form is reflowed once after the
     * whole batch rather than once per comment.
     */
    private final IConversationListener conversationListener = new ReviewConversationAdapter() {
        public void commentsAdded(IConversation conversation, ArrayList<? extends IComment> newComments) {
            for (IComment comment : newComments) {
                addComment(comment);
            }

            SwtUtils.reflowForm(CommentLogWidget.this);
        }
    };
    private final ICommandRunner commandRunner;
    private final IStyledTextDecorator userTextDecorator;

    public CommentLogWidget(Composite parent, int style, final IConversation conversation, ICommandRunner commandRunner, IStyledTextDecorator userTextDecorator) {
        super(parent, style);

        // Both fields are assigned before the first addComment call below, which reads them.
        this.commandRunner = commandRunner;
        this.userTextDecorator = userTextDecorator;

        TableWrapLayout layout = new TableWrapLayout();
        // Each addComment creates exactly two children, so with two columns every comment fills
        // one row and its author and text stay paired.
        layout.numColumns = 2;
        SwtUtils.setMargins(layout, 0);
        setLayout(layout);

        for (IComment comment : conversation.getComments()) {
            addComment(comment);
        }

        conversation.addConversationListener(conversationListener);
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                conversation.removeConversationListener(conversationListener);
            }
        });
    }

    private void addComment(final IComment comment) {
        final StyledText authorText = new StyledText(this, SWT.READ_ONLY);
        authorText.setLayoutData(new TableWrapData(TableWrapData.FILL));
        IContributor creator = comment.getCreator();
        // A missing creator gives an empty author cell. A creator without initials gives just ":",
        // and initials "AB" give "AB:".
        authorText.setText(creator == null ? "" : StringUtils.defaultString(creator.getInitials())+":");

        final StyledText commentText = new StyledText(this, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
        // FILL_GRAB lets the text column take the width left over, while the author column only
        // fills its own cell.
        commentText.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
        commentText.setText(StringUtils.defaultString(comment.getText()));
        userTextDecorator.decorate(commentText);

        // Unread comments are highlighted until marked read
        authorText.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_YELLOW));
        commentText.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_YELLOW));

        // The menu is attached to the comment text only, so right-clicking the initials shows no
        // Redact item.
        Menu contextMenu = new Menu(commentText.getShell(), SWT.POP_UP);
        commentText.setMenu(contextMenu);

        // The item is created without a label; whyNotAllowedToRedactChanged sets both its text and
        // its enabled state.
        final MenuItem redactMenuItem = new MenuItem(contextMenu, SWT.PUSH);
        redactMenuItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                CommandCommentRedact cmd = new CommandCommentRedact();
                cmd.setComment(new CommentRefById(comment.getId()));
                commandRunner.run(cmd, true);
            }
        });

        ICommentListener commentListener = new CommentAdapter() {
            public void markedRead(IComment comment) {
                authorText.setBackground(null);
                commentText.setBackground(null);
            }

            public void publishStateChanged(IComment comment, PublishState publishState) {
                // Only a redacted state changes the row; a sent state leaves it as it is.
                publishState.accept(new PublishState.IPublishStateVisitor<Void>() {
                    public Void visitSent() {
                        return null;
                    }
                    public Void visitRedacted() {
                        // One style range is reused for both widgets. It starts at 0 and its
                        // length is reset to each widget's text length, so "AB:" gets length 3 and
                        // "Looks fine" gets length 10, striking through the whole of each.
                        StyleRange styleRange = new StyleRange();
                        styleRange.strikeout = true;
                        styleRange.fontStyle = SWT.ITALIC;
                        styleRange.foreground = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
                        styleRange.start = 0;
                        styleRange.length = authorText.getText().length();
                        SwtUtils.addStyle(authorText, styleRange);

                        styleRange.length = commentText.getText().length();
                        SwtUtils.addStyle(commentText, styleRange);

                        return null;
                    }
                });
            }

            public void whyNotAllowedToRedactChanged(IComment comment, String whyNotAllowedToRedact) {
                // A blank reason gives an enabled "Redact", and a reason such as "Not the author"
                // gives a disabled "Redact (Not the author)". The leading & makes R the mnemonic,
                // and the reason's own ampersands are escaped so they do not become one.
                if (StringUtils.isBlank(whyNotAllowedToRedact)) {
                    redactMenuItem.setEnabled(true);
                    redactMenuItem.setText("&Redact");
                } else {
                    redactMenuItem.setEnabled(false);
                    redactMenuItem.setText("&Redact (" + SwtUtils.escapeMnemonics(whyNotAllowedToRedact) + ")");
                }
            }
        };

        comment.addCommentListener(commentListener);
        // Removal is tied to the whole log's disposal. Rows are not removed one by one here, so
        // each comment's listener stays registered until then.
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                comment.removeCommentListener(commentListener);
            }
        });

        // init is handed the listener only after the widgets and menu item it touches exist.
        CommentAdapter.init(comment, commentListener);
    }

    public void setEditable(boolean editable) {
        // The setting is not stored, so rows that commentsAdded creates later start enabled.
        for (Control child : getChildren()) {
            child.setEnabled(editable);
        }
    }
}
