/*
 * Keeps an ordered, changeable list of decorators and, when asked to decorate, runs each one on
 * the same StyledText in insertion order. Decorators can be added or removed between calls.
 */
package com.welvitro.swt.text;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.custom.StyledText;

/**
 * {@link com.welvitro.swt.text.IStyledTextDecorator} that wraps several other {@link IStyledTextDecorator} combines their
 * operation.
 *
 */
public class CompositeStyledTextDecorator implements IStyledTextDecorator {
    final List<IStyledTextDecorator> decorators;

    public CompositeStyledTextDecorator() {
        this(Collections.<IStyledTextDecorator>emptyList());
    }

    private CompositeStyledTextDecorator(List<IStyledTextDecorator> decorators) {
        // Copies into a new ArrayList so add and remove work; the fixed-size list from
        // Arrays.asList in of() would reject them.
        this.decorators = Lists.newArrayList(decorators);
    }

    public void add(IStyledTextDecorator decorator) {
        decorators.add(decorator);
    }

    public void remove(IStyledTextDecorator decorator) {
        // Removes only the first equal entry, so a decorator added twice still runs once.
        decorators.remove(decorator);
    }

    @Override
    public void decorate(StyledText text) {
        for (IStyledTextDecorator decorator : decorators) {
            decorator.decorate(text);
        }
    }

    public static CompositeStyledTextDecorator of(IStyledTextDecorator... decorators) {
        return new CompositeStyledTextDecorator(Arrays.asList(decorators));
    }
}
