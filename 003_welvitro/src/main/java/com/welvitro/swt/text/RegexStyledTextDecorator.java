/*
 * Finds every match of a regular expression in a StyledText's full text and hands each match, in
 * order, to a subclass hook.
 */
package com.welvitro.swt.text;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.custom.StyledText;

public abstract class RegexStyledTextDecorator implements IStyledTextDecorator {
    private final Matcher matcher;

    public RegexStyledTextDecorator(Pattern pattern) {
        this.matcher = pattern.matcher("");
    }

    @Override
    public final void decorate(StyledText text) {
        // The single matcher is reused, so each call rescans the widget's current text from the
        // start.
        matcher.reset(text.getText());
        while (matcher.find()) {
            // A snapshot, so the hook sees fixed match bounds.
            decorate(text, matcher.toMatchResult());
        }
    }

    protected abstract void decorate(StyledText text, MatchResult match);

    protected Pattern getPattern() {
        return matcher.pattern();
    }
}
