/*
 * Editor annotation for one review conversation at a locator. It labels the conversation by its
 * defect state and paints an icon chosen from that state. getText returns null for states without
 * defects. Otherwise it builds a label from the state, pluralised when there is more than one
 * defect, followed by the defect ids.
 */
package com.welvitro.collaborator.ui.review.compare;

import com.google.common.base.Function;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.Constants;
import com.welvitro.util.Strings;

import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationPresentation;
import org.eclipse.jface.text.source.ImageUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

public class ConversationAnnotation extends Annotation implements IAnnotationPresentation {

    /**
     * The constructor sets this id as the annotation type.
     */
    public static final String TYPE = "com.welvitro.collaborator.ui.ConversationAnnotation";
    private final ILocator locator;
    private final IConversation conversation;

    public ConversationAnnotation(ILocator locator, IConversation conversation) {
        this.locator = locator;
        this.conversation = conversation;
        setType(TYPE);
    }

    public String getText() {
        final UserThreadState state = conversation.getUserThreadState();
        String text;
        switch (state) {
        case NO_COMMENT:
        case CHATTING:
        case ACCEPTED:
            // These states have no defect, so there is no hover text.
            return null;
        case DEFECT_FIXED:
            text = "Fixed Defect";
            break;
        case DEFECT_OPEN:
            text = "Open Defect";
            break;
        case DEFECT_EXTERNALIZED:
            text = "External Defect";
            break;
        default:
            // Any enum value not listed above fails here at runtime instead of producing a label.
            throw new RuntimeException("Unrecognized UserThreadState: " + state);
        }

        // With two defects, "Open Defect" becomes "Open Defects "; with one or none it becomes
        // "Open Defect ".
        if (conversation.getDefects().size() > 1) {
            text += "s ";
        } else {
            text += " ";
        }

        text += Strings.joinHumanReadable(conversation.getDefects(), new Function<IDefect, String>() {
            @Override
            public String apply(IDefect input) {
                // Each defect is shown as D followed by its id, so id 7 gives D7.
                return "D" + input.getId();
            }
        }, false);

        return text;
    }

    public ILocator getLocator() {
        return locator;
    }

    @Override
    public int getLayer() {
        return 0;
    }

    @Override
    public void paint(GC gc, Canvas canvas, Rectangle rectangle) {
        UserThreadState state = conversation.getUserThreadState();
        // NO_COMMENT is drawn with the CHATTING icon, so a conversation with no comments still
        // gets an image key.
        state = state == UserThreadState.NO_COMMENT ? UserThreadState.CHATTING : state;
        Image icon = CollaboratorUI.getImage(Constants.getImageKey(state));
        ImageUtilities.drawImage(icon, gc, canvas, rectangle, SWT.CENTER);
    }
}
