/*
 * Mirrors one comment of a conversation. fromJson builds it from the server's JSON, and update
 * later re-reads that JSON and hands listener callbacks for the changed values to the given
 * ModelChanges. The id and the creator are fixed at construction; the text, read flag, publish
 * state and redact reason follow the server.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.client.listener.ICommentListener;

import java.text.ParseException;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One comment of a conversation, with whether the current user has read it.
 */
public class DMComment implements IComment {
    /**
     * Copy-on-write, so the listener list can change while recorded callbacks walk it.
     */
    private final CopyOnWriteArrayList<ICommentListener> listeners = new CopyOnWriteArrayList<ICommentListener>();
    private final Integer id;
    private final DMUser creator;
    private String text;
    private boolean read;
    private PublishState publishState;
    private String whyNotAllowedToRedact;

    private DMComment(JsonObject json) throws ParseException {
        id = JsonValues.integerOrNull(json, "id");
        creator = DMUser.fromJson(JsonValues.object(json, "creator"));
        text = JsonValues.string(json, "text");
        read = JsonValues.bool(json, "read");
        // SENT is passed to JsonValues.enumValue as the fallback state; update passes the same
        // fallback, so a state that is missing both times compares equal and produces no report.
        publishState = JsonValues.enumValue(json, "publishState", PublishState.class, PublishState.SENT);
        whyNotAllowedToRedact = JsonValues.string(json, "whyNotAllowedToRedact");
    }

    /**
     * @return the comment of a JSON comment object
     */
    static DMComment fromJson(JsonObject json) throws ParseException {
        return new DMComment(json);
    }

    /**
     * Takes the values of the JSON: becoming read is reported by markedRead, the publish state and
     * the redact permission by their own callbacks.
     */
    void update(JsonObject json, ModelChanges changes) throws ParseException {
        // A text change is stored without any callback.
        text = JsonValues.string(json, "text");
        boolean newRead = JsonValues.bool(json, "read");
        if (newRead != read) {
            read = newRead;
            // Only the change from unread to read fires markedRead; a change back to unread
            // updates the field silently. For example, false then true produces one callback, and
            // a later false produces none.
            if (newRead) {
                changes.record(listeners, listener -> listener.markedRead(this));
            }
        }
        final PublishState newPublishState = JsonValues.enumValue(json, "publishState", PublishState.class, PublishState.SENT);
        if (newPublishState != publishState) {
            publishState = newPublishState;
            changes.record(listeners, listener -> listener.publishStateChanged(this, newPublishState));
        }
        final String newWhyNot = JsonValues.string(json, "whyNotAllowedToRedact");
        // Objects.equals treats two null reasons as equal, so a change is reported only when the
        // reason appears, disappears or changes text.
        if (!Objects.equals(newWhyNot, whyNotAllowedToRedact)) {
            whyNotAllowedToRedact = newWhyNot;
            // Callbacks from one update are recorded in a fixed order: read, then publish state,
            // then redact reason.
            changes.record(listeners, listener -> listener.whyNotAllowedToRedactChanged(this, newWhyNot));
        }
    }

    public Integer getId() {
        return id;
    }

    public IUser getCreator() {
        return creator;
    }

    public String getText() {
        return text;
    }

    public boolean isRead() {
        return read;
    }

    public PublishState getPublishState() {
        return publishState;
    }

    public String getWhyNotAllowedToRedact() {
        return whyNotAllowedToRedact;
    }

    public void addCommentListener(ICommentListener listener) {
        // addIfAbsent means a listener that is added twice is called once per change.
        listeners.addIfAbsent(listener);
    }

    public void removeCommentListener(ICommentListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        return text;
    }
}
