package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.ITemplateChecklist;

/**
 * A checklist that the review's template offers and that can be added to the review.
 */
public class DMTemplateChecklist implements ITemplateChecklist {
    private final Integer id;
    private final String title;

    public DMTemplateChecklist(Integer id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * @return the checklist of a JSON object {"id", "title"}
     */
    public static DMTemplateChecklist fromJson(JsonObject json) {
        // The id is null when it is absent or null, not 0. The title is null when absent.
        return new DMTemplateChecklist(JsonValues.integerOrNull(json, "id"), JsonValues.string(json, "title"));
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return title;
    }
}
