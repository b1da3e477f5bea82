package com.welvitro.collaborator.ui.review;

import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IVersionLocatable;
import com.welvitro.swt.text.IStyledTextDecorator;

import org.eclipse.swt.events.KeyListener;

/**
 * Where a part's conversations live, such as a review or a file shown in a compare editor: it
 * places conversations, says where the user points, and decides whether a new conversation may
 * start there.
 */
public interface IConversationContext {
    /**
     * @return the place the user points at now, or null for none
     */
    ILocator getCurrentLocator();

    /**
     * @return where in this context the conversation or other thing is placed
     */
    ILocator getLocator(IVersionLocatable locatable);

    /**
     * @return why no new conversation may start at the current place, or blank if one may
     */
    String getWhyNotAllowedToStartNewConversation();

    /**
     * @return whether the user may name the place of a new conversation by a free text label
     */
    boolean allowsLabelLocators();

    /**
     * @return the decorator for text users write in this context, such as links to its files
     */
    IStyledTextDecorator getUserTextDecorator();

    /**
     * The listener is told when the current place changes, and when whether a new conversation may
     * start there changes.
     */
    void addConversationContextListener(IConversationContextListener listener);

    /**
     * Removes a listener added by addConversationContextListener; one that was never added is not
     * expected here.
     */
    void removeConversationContextListener(IConversationContextListener listener);

    /**
     * Adds a listener for the keys typed in the context's own controls, so that typing there can
     * go to a conversation.
     */
    void addKeyListener(KeyListener listener);

    /**
     * Removes a listener added by addKeyListener.
     */
    void removeKeyListener(KeyListener listener);
}
