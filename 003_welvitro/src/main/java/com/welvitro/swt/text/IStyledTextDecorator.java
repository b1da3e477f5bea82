package com.welvitro.swt.text;

import org.eclipse.swt.custom.StyledText;

/**
 * Decorate the given styled text
 *
 */
public interface IStyledTextDecorator {
    /**
     * Called with the whole widget; implementations apply styles to it in place.
     */
    void decorate(StyledText text);
}
