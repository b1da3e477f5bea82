package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.IUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A participant role of a review template. Two roles are equal when they have the same system
 * name.
 */
public class DMRole implements IRole {
    private final String name;
    private final String displayName;
    private final String systemName;
    private final String description;
    private final int minimumRequiredInReview;
    private final int maximumAllowedInReview;
    private final boolean author;
    private final boolean allowedToFinishReviews;
    private final boolean requiredToSign;
    private final List<String> modifiableBy;

    /**
     * @param modifiableBy the system names of the roles whose participants may change the custom
     *            field values this role guards
     */
    public DMRole(String name, String displayName, String systemName, String description, int minimumRequiredInReview,
            int maximumAllowedInReview, boolean author, boolean allowedToFinishReviews, boolean requiredToSign,
            List<String> modifiableBy) {
        this.name = name;
        this.displayName = displayName;
        this.systemName = systemName;
        this.description = description;
        this.minimumRequiredInReview = minimumRequiredInReview;
        this.maximumAllowedInReview = maximumAllowedInReview;
        this.author = author;
        this.allowedToFinishReviews = allowedToFinishReviews;
        this.requiredToSign = requiredToSign;
        // A copy is taken so later changes to the caller's list do not show here, and null becomes
        // an empty list so that isAllowToModify can always call contains.
        this.modifiableBy = modifiableBy == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<String>(modifiableBy));
    }

    /**
     * @return the role of a JSON Role object
     */
    public static DMRole fromJson(JsonObject json) {
        // Absent counts give 0, absent flags give false, and an absent modifiableBy gives an empty
        // list, so a role read from sparse JSON has no limits and no modifying roles.
        return new DMRole(JsonValues.string(json, "name"), JsonValues.string(json, "displayName"),
                JsonValues.string(json, "systemName"), JsonValues.string(json, "description"),
                JsonValues.integer(json, "minimumRequiredInReview", 0), JsonValues.integer(json, "maximumAllowedInReview", 0),
                JsonValues.bool(json, "author"), JsonValues.bool(json, "allowedToFinishReviews"),
                JsonValues.bool(json, "requiredToSign"), JsonValues.strings(json, "modifiableBy"));
    }

    /**
     * @return a role known only by its system name, for a name that the template does not define
     */
    static DMRole unknown(String systemName) {
        // The first letter is raised, so "reviewer" becomes "Reviewer". An empty system name is
        // kept as it is, because charAt(0) would throw on it.
        String name = systemName.isEmpty() ? systemName : Character.toUpperCase(systemName.charAt(0)) + systemName.substring(1);
        // An unknown role has no limits and no flags, and no other role may modify its values.
        return new DMRole(name, name, systemName, "", 0, 0, false, false, false, null);
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getDescription() {
        return description;
    }

    public int getMinimumRequiredInReview() {
        return minimumRequiredInReview;
    }

    public int getMaximumAllowedInReview() {
        return maximumAllowedInReview;
    }

    public boolean isAuthor() {
        return author;
    }

    public boolean isAllowedToFinishReviews() {
        return allowedToFinishReviews;
    }

    public boolean isRequiredToSign() {
        return requiredToSign;
    }

    /**
     * @return the system names of the roles whose participants may change the values this role
     *         guards
     */
    public List<String> getModifiableBy() {
        return modifiableBy;
    }

    /**
     * Allowed when the acting participant is the target user, or when the acting participant's
     * role is one of those that may modify this role's values.
     */
    public boolean isAllowToModify(IReviewParticipant participant, IUser targetUser) {
        if (participant == null) {
            return false;
        }
        IUser actingUser = participant.getUser();
        // Both users must be known. If either is null, the decision falls through to the role
        // check.
        if (actingUser != null && targetUser != null && actingUser.getId() == targetUser.getId()) {
            return true;
        }
        IRole actingRole = participant.getRole();
        // Roles are matched by system name, the same key that equals uses.
        return actingRole != null && modifiableBy.contains(actingRole.getSystemName());
    }

    @Override
    public boolean equals(Object other) {
        // String.valueOf keeps a null system name from throwing. Two roles that both have a null
        // system name are equal.
        return other instanceof DMRole && String.valueOf(((DMRole) other).systemName).equals(String.valueOf(systemName));
    }

    @Override
    public int hashCode() {
        // This must agree with equals, so it hashes the same String.valueOf form.
        return String.valueOf(systemName).hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
