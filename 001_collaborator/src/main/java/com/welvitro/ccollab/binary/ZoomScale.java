package com.welvitro.ccollab.binary;

/**
 * The scales at which the server renders document pages.
 */
public enum ZoomScale {
    /**
     * Labels are percentages without a % sign, for example "50".
     */
    FIFTY_PERCENT("50"), ONEHUNDRED_PERCENT("100"), TWOHUNDRED_PERCENT("200");

    private final String label;

    private ZoomScale(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
