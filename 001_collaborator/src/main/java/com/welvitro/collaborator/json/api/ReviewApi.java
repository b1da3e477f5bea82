package com.welvitro.collaborator.json.api;

/**
 * Operations on reviews.
 */
public interface ReviewApi {
    UtilitiesApi utilitiesApi();
}
