/*
 * Holds a review template's name as given, with no check, and renders it as "template <name>" in
 * toString.
 */
package com.welvitro.ccollab.client.commands.argrefs;

/**
 * Names a review template by its name.
 */
public class ReviewTemplateRefByName {
    private final String name;

    public ReviewTemplateRefByName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "template " + name;
    }
}
