/*
 * Text widget that corrects its computed height for wrapping text on win32: when the text ends
 * with a line delimiter, one extra line height is added. Both computeSize overloads pass through
 * that adjustment.
 */
package com.welvitro.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public final class RightSizeText extends Text {
	private final boolean workaround86529;

	public RightSizeText(Composite parent, int style) {
		super(parent, style);

		workaround86529 = (style & SWT.WRAP) != 0 && "win32".equals(SWT.getPlatform()); //$NON-NLS-1$
	}

	/**
	 * Emptied because SWT's own check rejects subclasses of Text.
	 */
	@Override
	protected void checkSubclass() {
		// don't do anything - risky workaround
	}

	private Point getFixedSize(Point size) {
		if (!workaround86529) {
			return size;
		}

		int y = size.y;

		// Example: text "ab" plus delimiter, computed height 20, line height 15, returns height
		// 35.
		if (getText().endsWith(getLineDelimiter())) {
			y += getLineHeight();
		}

		return new Point(size.x, y);
	}

	@Override
	public Point computeSize(int wHint, int hHint) {
		return getFixedSize(super.computeSize(wHint, hHint));
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return getFixedSize(super.computeSize(wHint, hHint, changed));
	}
}
