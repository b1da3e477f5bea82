package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewConversation;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewConversationListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A conversation of a review, such as the one about the review as a whole: its comments and
 * defects, and its state for the current user. Comments and defects keep their identity across
 * updates, matched by id. Listeners that are {@link IReviewConversationListener}s are also told
 * of read and accept permission changes through their review conversation callbacks.
 */
public class DMConversation implements IReviewConversation {
    private final CopyOnWriteArrayList<IConversationListener> listeners = new CopyOnWriteArrayList<IConversationListener>();
    private final ILocator locator;
    private List<DMComment> comments;
    private List<DMDefect> defects;
    private boolean read;
    private UserThreadState userThreadState;
    private String whyNotAllowedToAccept;

    private DMConversation(ILocator locator, JsonObject json) throws ParseException {
        this.locator = locator;
        // Held as unmodifiable lists, so the getters can hand them out without a copy.
        comments = Collections.unmodifiableList(ModelChanges.buildAll(JsonValues.objects(json, "comments"), DMComment::fromJson));
        defects = Collections.unmodifiableList(ModelChanges.buildAll(JsonValues.objects(json, "defects"), DMDefect::fromJson));
        read = JsonValues.bool(json, "read");
        userThreadState = JsonValues.enumValue(json, "userThreadState", UserThreadState.class, UserThreadState.NO_COMMENT);
        whyNotAllowedToAccept = JsonValues.string(json, "whyNotAllowedToAccept");
    }

    /**
     * @return the conversation of a JSON Conversation object, at the locator
     */
    static DMConversation fromJson(JsonObject json, ILocator locator) throws ParseException {
        return new DMConversation(locator, json);
    }

    /**
     * @return the conversation about the review as a whole, of the summary's JSON
     *         "overallConversation" object
     */
    static DMConversation overallFromJson(JsonObject json) throws ParseException {
        return new DMConversation(OverallLocator.INSTANCE, json);
    }

    /**
     * Takes the values of the JSON: new comments and defects are reported as added, defects that
     * are gone as deleted (comments that are gone are dropped without a report), the changes of
     * the remaining ones by their own listeners.
     */
    void update(JsonObject json, ModelChanges changes) throws ParseException {
        final ArrayList<DMComment> addedComments = new ArrayList<DMComment>();
        comments = Collections.unmodifiableList(ModelChanges.merge(comments, JsonValues.objects(json, "comments"),
                DMComment::getId, item -> JsonValues.integerOrNull(item, "id"), DMComment::fromJson,
                (comment, item) -> comment.update(item, changes), addedComments, new ArrayList<DMComment>()));
        if (!addedComments.isEmpty()) {
            // The list is complete before the report is recorded; it is handed to listeners as is.
            changes.record(listeners, listener -> listener.commentsAdded(this, addedComments));
        }

        final ArrayList<DMDefect> addedDefects = new ArrayList<DMDefect>();
        final ArrayList<DMDefect> deletedDefects = new ArrayList<DMDefect>();
        defects = Collections.unmodifiableList(ModelChanges.merge(defects, JsonValues.objects(json, "defects"),
                DMDefect::getId, item -> JsonValues.integerOrNull(item, "id"), DMDefect::fromJson,
                (defect, item) -> defect.update(item, changes), addedDefects, deletedDefects));
        if (!addedDefects.isEmpty()) {
            changes.record(listeners, listener -> listener.defectsAdded(this, addedDefects));
        }
        if (!deletedDefects.isEmpty()) {
            changes.record(listeners, listener -> listener.defectsDeleted(this, deletedDefects));
        }

        final boolean newRead = JsonValues.bool(json, "read");
        if (newRead != read) {
            read = newRead;
            // A review conversation listener gets isReadChanged twice, once through each
            // interface.
            changes.record(listeners, listener -> {
                listener.isReadChanged(this, newRead);
                if (listener instanceof IReviewConversationListener) {
                    ((IReviewConversationListener) listener).isReadChanged(this, newRead);
                }
            });
        }
        // The thread state is taken over without any report.
        userThreadState = JsonValues.enumValue(json, "userThreadState", UserThreadState.class, UserThreadState.NO_COMMENT);
        final String newWhyNot = JsonValues.string(json, "whyNotAllowedToAccept");
        if (!Objects.equals(newWhyNot, whyNotAllowedToAccept)) {
            whyNotAllowedToAccept = newWhyNot;
            changes.record(listeners, listener -> {
                // Only review conversation listeners hear of this change; plain conversation
                // listeners see nothing.
                if (listener instanceof IReviewConversationListener) {
                    ((IReviewConversationListener) listener).whyNotAllowedToAcceptChanged(this, newWhyNot);
                }
            });
        }
    }

    /**
     * @return the conversation's defect of that id, or null
     */
    DMDefect findDefect(Integer id) {
        // Linear search over the current list. Objects.equals makes a null id match a defect whose
        // id is null.
        for (DMDefect defect : defects) {
            if (Objects.equals(defect.getId(), id)) {
                return defect;
            }
        }
        return null;
    }

    /**
     * @return where the conversation is; the overall locator for the one about the review as a
     *         whole
     */
    public ILocator getLocator() {
        return locator;
    }

    public List<IComment> getComments() {
        // The list is already unmodifiable; wrapping it again only widens the element type to
        // IComment, without a copy.
        return Collections.<IComment>unmodifiableList(comments);
    }

    public List<IDefect> getDefects() {
        return Collections.<IDefect>unmodifiableList(defects);
    }

    public boolean isRead() {
        return read;
    }

    public UserThreadState getUserThreadState() {
        return userThreadState;
    }

    public String getWhyNotAllowedToAccept() {
        return whyNotAllowedToAccept;
    }

    public void addConversationListener(IConversationListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeConversationListener(IConversationListener listener) {
        listeners.remove(listener);
    }
}
