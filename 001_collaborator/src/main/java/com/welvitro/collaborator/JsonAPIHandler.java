package com.welvitro.collaborator;

import com.welvitro.ccollab.client.LoginUtils;
import com.welvitro.ccollab.datamodel.client.impl.DMActionItem;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.user.response.ActionItemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The server calls behind the client's screens, turning the JSON API's answers into the client's
 * data model.
 */
public class JsonAPIHandler {
    /** The type of action items where the user waits for others. */
    public static final String ACTION_ITEM_WAITING = "waiting";

    private JsonAPIHandler() {
    }

    /**
     * Logs in (asking for the password when needed) and returns the logged-in user's action items.
     */
    public static List<DMActionItem> getActionItems() throws CollabClientException {
        LoginUtils.jsonLogin(Collaborator.getOptions(), Collaborator.getClientInterface());
        List<DMActionItem> items = new ArrayList<DMActionItem>();
        for (ActionItemInfo info : new JsonBatchCommand().getCollaboratorJsonApi().userApi().getActionItems()) {
            items.add(new DMActionItem(info.getReviewId(), info.getType(), info.getNextActionText(),
                    info.getReviewText(), info.getRoleText()));
        }
        return items;
    }

    /**
     * @return whether an action item of this type asks the user to act, rather than to wait
     */
    public static boolean isUserActionRequired(String type) {
        return !ACTION_ITEM_WAITING.equals(type);
    }
}
