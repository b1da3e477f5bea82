/*
 * Holds one review template; its fields are fixed after construction except the two JSON markers
 * that fromJson sets. A template is built either through the long constructor or from a Template
 * JSON object by fromJson. fromJson parses the roles first and gives the custom fields a lookup
 * over those roles, so field roles resolve within this template. Role lookup by system name falls
 * back to a role made from the name alone. isFrom tells whether another JSON object equals the one
 * the template was built from.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.IAutomaticLink;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.ITemplateChecklist;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * A review template: its roles, custom fields, automatic links and workflow settings. A template
 * built from JSON remembers that JSON, so that a later answer of the server can tell whether the
 * template changed.
 */
public class DMReviewTemplate implements IReviewTemplate {
    private final int id;
    private final String name;
    private final String description;
    private final boolean isDefault;
    /**
     * All six lists are unmodifiable copies made by copy, and none is null.
     */
    private final List<IRole> roles;
    private final List<ICustomField> reviewCustomFields;
    private final List<ICustomField> participantCustomFields;
    private final List<ICustomField> defectCustomFields;
    private final List<ITemplateChecklist> checklists;
    private final List<IAutomaticLink> automaticLinks;
    private final boolean active;
    private final boolean remoteSystemLinksEnabled;
    private final boolean commentsDuringReworkEnabled;
    private final boolean commentsAfterDeadlineEnabled;
    private final boolean reopenReviewIfCommentAdded;
    private final boolean allowToAssignDefects;
    private final boolean removeHeadersAndFooters;
    private final boolean overrideGlobalReviewDeadline;
    private final int reviewDeadlineDays;
    private final boolean overrideGlobalEnableEditableComments;
    private final boolean enableEditableComments;
    private final boolean overrideGlobalReviewAccessRestriction;
    private final ReviewAccess reviewAccessRestriction;
    /** Whether the template was built from JSON. */
    private boolean fromJson;
    /** The JSON the template was built from. */
    private JsonObject source;

    /**
     * Null lists stand for empty ones. The defect custom fields and checklists are those the
     * template defines; the wire format does not send them with a template, so a template built
     * from JSON has none (the review summary holds the review's own).
     */
    public DMReviewTemplate(int id, String name, String description, boolean isDefault, List<? extends IRole> roles,
            Collection<? extends ICustomField> reviewCustomFields, List<? extends ICustomField> participantCustomFields,
            List<? extends ICustomField> defectCustomFields, List<? extends ITemplateChecklist> checklists,
            List<? extends IAutomaticLink> automaticLinks, boolean active, boolean remoteSystemLinksEnabled,
            boolean commentsDuringReworkEnabled, boolean commentsAfterDeadlineEnabled, boolean reopenReviewIfCommentAdded,
            boolean allowToAssignDefects, boolean removeHeadersAndFooters, boolean overrideGlobalReviewDeadline,
            int reviewDeadlineDays, boolean overrideGlobalEnableEditableComments, boolean enableEditableComments,
            boolean overrideGlobalReviewAccessRestriction, ReviewAccess reviewAccessRestriction) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.isDefault = isDefault;
        // Copied, so later changes to the caller's collections do not reach the template.
        this.roles = copy(roles);
        this.reviewCustomFields = copy(reviewCustomFields);
        this.participantCustomFields = copy(participantCustomFields);
        this.defectCustomFields = copy(defectCustomFields);
        this.checklists = copy(checklists);
        this.automaticLinks = copy(automaticLinks);
        this.active = active;
        this.remoteSystemLinksEnabled = remoteSystemLinksEnabled;
        this.commentsDuringReworkEnabled = commentsDuringReworkEnabled;
        this.commentsAfterDeadlineEnabled = commentsAfterDeadlineEnabled;
        this.reopenReviewIfCommentAdded = reopenReviewIfCommentAdded;
        this.allowToAssignDefects = allowToAssignDefects;
        this.removeHeadersAndFooters = removeHeadersAndFooters;
        this.overrideGlobalReviewDeadline = overrideGlobalReviewDeadline;
        this.reviewDeadlineDays = reviewDeadlineDays;
        this.overrideGlobalEnableEditableComments = overrideGlobalEnableEditableComments;
        this.enableEditableComments = enableEditableComments;
        this.overrideGlobalReviewAccessRestriction = overrideGlobalReviewAccessRestriction;
        this.reviewAccessRestriction = reviewAccessRestriction;
    }

    private static <T> List<T> copy(Collection<? extends T> values) {
        // Null gives the shared immutable empty list; anything else gives a snapshot in an
        // unmodifiable wrapper. The explicit type argument lets the empty list take the element
        // type T.
        return values == null ? Collections.<T>emptyList() : Collections.unmodifiableList(new ArrayList<T>(values));
    }

    /**
     * @return the template of a JSON Template object; its custom fields refer to its own roles
     */
    public static DMReviewTemplate fromJson(JsonObject json) throws ParseException {
        // Roles are parsed first, because the lookup below searches this list and the custom
        // fields are built with it.
        final List<DMRole> roles = new ArrayList<DMRole>();
        for (JsonObject role : JsonValues.objects(json, "roles")) {
            roles.add(DMRole.fromJson(role));
        }
        // The lambda captures this local list, so custom fields resolve roles among the template's
        // own roles before the template object exists. An unknown system name gives DMRole.unknown
        // instead of failing.
        Function<String, IRole> roleLookup = systemName -> findRole(roles, systemName);
        List<DMAutomaticLink> links = new ArrayList<DMAutomaticLink>();
        for (JsonObject link : JsonValues.objects(json, "automaticLinks")) {
            links.add(DMAutomaticLink.fromJson(link));
        }
        // Defect custom fields and checklists are passed as null and so become empty lists. The
        // fallbacks are 0 for id and reviewDeadlineDays and ANYONE for the access restriction.
        DMReviewTemplate template = new DMReviewTemplate(JsonValues.integer(json, "id", 0), JsonValues.string(json, "name"),
                JsonValues.string(json, "description"), JsonValues.bool(json, "default"), roles,
                DMCustomField.fromJson(JsonValues.objects(json, "reviewCustomFields"), roleLookup),
                DMCustomField.fromJson(JsonValues.objects(json, "participantCustomFields"), roleLookup), null, null, links,
                JsonValues.bool(json, "active"), JsonValues.bool(json, "remoteSystemLinksEnabled"),
                JsonValues.bool(json, "commentsDuringReworkEnabled"), JsonValues.bool(json, "commentsAfterDeadlineEnabled"),
                JsonValues.bool(json, "reopenReviewIfCommentAdded"), JsonValues.bool(json, "allowToAssignDefects"),
                JsonValues.bool(json, "removeHeadersAndFooters"), JsonValues.bool(json, "overrideGlobalReviewDeadline"),
                JsonValues.integer(json, "reviewDeadlineDays", 0), JsonValues.bool(json, "overrideGlobalEnableEditableComments"),
                JsonValues.bool(json, "enableEditableComments"), JsonValues.bool(json, "overrideGlobalReviewAccessRestriction"),
                JsonValues.enumValue(json, "reviewAccessRestriction", ReviewAccess.class, ReviewAccess.ANYONE));
        // Set after construction because the public constructor takes no such values. A template
        // built directly keeps fromJson false and so never matches in isFrom.
        template.fromJson = true;
        // The object itself is kept, not a copy, so a later change to it by the caller also
        // changes what isFrom compares against.
        template.source = json;
        return template;
    }

    /**
     * Linear search in which the first match wins when two roles share a system name. systemName
     * must not be null, since equals is called on it; DMReviewSummary.findRole filters out null
     * before calling the public overload.
     */
    private static IRole findRole(List<? extends IRole> roles, String systemName) {
        for (IRole role : roles) {
            if (systemName.equals(role.getSystemName())) {
                return role;
            }
        }
        return DMRole.unknown(systemName);
    }

    /**
     * @return the template's role of that system name; a role known only by that name when the
     *         template has none
     */
    public IRole findRole(String systemName) {
        // Uses the same search as the lookup fromJson gave the custom fields, so both resolve a
        // system name the same way.
        return findRole(roles, systemName);
    }

    /**
     * @return whether the template was built from JSON equal to this
     */
    boolean isFrom(JsonObject json) {
        // Gson's JsonObject.equals compares members structurally, so a new but equal object
        // matches. The flag stops a directly built template, whose source is null, from matching a
        // null argument.
        return fromJson && Objects.equals(source, json);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isActive() {
        return active;
    }

    public List<? extends IRole> getRoles() {
        return roles;
    }

    public Collection<? extends ICustomField> getReviewCustomFields() {
        return reviewCustomFields;
    }

    public List<? extends ICustomField> getParticipantCustomFields() {
        return participantCustomFields;
    }

    /**
     * @return the defect custom fields the template defines; empty for a template built from JSON
     */
    public List<? extends ICustomField> getDefectCustomFields() {
        return defectCustomFields;
    }

    /**
     * @return the checklists the template defines; empty for a template built from JSON
     */
    public List<? extends ITemplateChecklist> getChecklists() {
        return checklists;
    }

    public List<? extends IAutomaticLink> getAutomaticLinks() {
        return automaticLinks;
    }

    public boolean isRemoteSystemLinksEnabled() {
        return remoteSystemLinksEnabled;
    }

    public boolean isCommentsDuringReworkEnabled() {
        return commentsDuringReworkEnabled;
    }

    public boolean isCommentsAfterDeadlineEnabled() {
        return commentsAfterDeadlineEnabled;
    }

    public boolean isReopenReviewIfCommentAdded() {
        return reopenReviewIfCommentAdded;
    }

    public boolean isAllowToAssignDefects() {
        return allowToAssignDefects;
    }

    public boolean isRemoveHeadersAndFooters() {
        return removeHeadersAndFooters;
    }

    public boolean isOverrideGlobalReviewDeadline() {
        return overrideGlobalReviewDeadline;
    }

    public int getReviewDeadlineDays() {
        return reviewDeadlineDays;
    }

    public boolean isOverrideGlobalEnableEditableComments() {
        return overrideGlobalEnableEditableComments;
    }

    public boolean isEnableEditableComments() {
        return enableEditableComments;
    }

    public boolean isOverrideGlobalReviewAccessRestriction() {
        return overrideGlobalReviewAccessRestriction;
    }

    public ReviewAccess getReviewAccessRestriction() {
        return reviewAccessRestriction;
    }

    @Override
    public String toString() {
        return name;
    }
}
