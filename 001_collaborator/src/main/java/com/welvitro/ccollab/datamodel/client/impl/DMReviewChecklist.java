package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.IChecklistItem;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IReviewChecklist;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A checklist of a review, with its items, which keep their identity across updates, matched by
 * id, and the custom fields each item has.
 */
public class DMReviewChecklist implements IReviewChecklist {
    private final DMReviewSummary reviewSummary;
    private final Integer id;
    private String title;
    private List<DMCustomField> checklistCustomFields;
    private JsonElement checklistCustomFieldsSource;
    private List<DMChecklistItem> checklistItems;

    private DMReviewChecklist(DMReviewSummary reviewSummary, JsonObject json) throws ParseException {
        this.reviewSummary = reviewSummary;
        id = JsonValues.integerOrNull(json, "id");
        title = JsonValues.string(json, "title");
        // The raw JSON is kept so update can tell whether the custom fields need rebuilding.
        checklistCustomFieldsSource = json.get("checklistCustomFields");
        // Role references in the field definitions are resolved through the summary's findRole.
        checklistCustomFields = DMCustomField.fromJson(JsonValues.objects(json, "checklistCustomFields"), reviewSummary::findRole);
        // The list is unmodifiable, so getChecklistItems can hand it out directly.
        checklistItems = Collections.unmodifiableList(ModelChanges.buildAll(JsonValues.objects(json, "checklistItems"),
                item -> DMChecklistItem.fromJson(item, reviewSummary)));
    }

    /**
     * @return the checklist of a JSON review checklist object
     */
    static DMReviewChecklist fromJson(JsonObject json, DMReviewSummary reviewSummary) throws ParseException {
        return new DMReviewChecklist(reviewSummary, json);
    }

    /**
     * Takes the values of the JSON. The custom fields are built again only when their JSON or the
     * template changed; items that come or go are taken without a report.
     */
    void update(JsonObject json, boolean templateChanged, ModelChanges changes) throws ParseException {
        title = JsonValues.string(json, "title");
        JsonElement fieldsSource = json.get("checklistCustomFields");
        // When the template changed, the fields are rebuilt even if their JSON is equal. The
        // source is stored first, so the next update compares against this JSON.
        if (templateChanged || !Objects.equals(fieldsSource, checklistCustomFieldsSource)) {
            checklistCustomFieldsSource = fieldsSource;
            checklistCustomFields = DMCustomField.fromJson(JsonValues.objects(json, "checklistCustomFields"), reviewSummary::findRole);
        }
        // Items are matched by id: a matched item keeps its object and takes its JSON, and an
        // unmatched one is built new. The two new lists are not read after the call. Every update
        // assigns a new list, so a list fetched earlier no longer reflects later items.
        checklistItems = Collections.unmodifiableList(ModelChanges.merge(checklistItems, JsonValues.objects(json, "checklistItems"),
                DMChecklistItem::getId, item -> JsonValues.integerOrNull(item, "id"),
                item -> DMChecklistItem.fromJson(item, reviewSummary), (item, itemJson) -> item.update(itemJson, changes),
                new ArrayList<DMChecklistItem>(), new ArrayList<DMChecklistItem>()));
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<? extends IChecklistItem> getChecklistItems() {
        return checklistItems;
    }

    public List<? extends ICustomField> getChecklistCustomFields() {
        return checklistCustomFields;
    }

    @Override
    public String toString() {
        return title;
    }
}
