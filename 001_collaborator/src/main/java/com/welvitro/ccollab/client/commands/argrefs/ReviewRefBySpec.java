package com.welvitro.ccollab.client.commands.argrefs;

/**
 * Names the review a command acts on by its spec: the review's id as text, such as "12".
 */
public class ReviewRefBySpec {
    private final String spec;

    /**
     * @param spec the review's id as text
     */
    public ReviewRefBySpec(String spec) {
        this.spec = spec;
    }

    /**
     * @return the review's id as text
     */
    public String getSpec() {
        return spec;
    }

    @Override
    public String toString() {
        // Shows, for example, "review 12" for the spec "12"; the spec is not parsed here.
        return "review " + spec;
    }
}
