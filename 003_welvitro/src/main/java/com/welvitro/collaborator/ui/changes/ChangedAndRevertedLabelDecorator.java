/*
 * Label decorator that marks each tree element with its SCM state, read through IAdaptable. An
 * element whose checkout is in the given reverted set shows as reverted, a controlled file as
 * modified, and any other element by its own state. Text gets the state in brackets, and icons get
 * a small arrow overlay drawn on a widened canvas.
 */
package com.welvitro.collaborator.ui.changes;

import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.Constants;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

public class ChangedAndRevertedLabelDecorator implements ILabelDecorator
{
	/**
	 * The overlay images are loaded once, when the class is initialised, and every instance shares
	 * them.
	 */
	private static final ImageData ADDING_OVERLAY = CollaboratorUI.getImageDescriptor(Constants.IMG_ADDING_ARROW_OVERLAY).getImageData();
	private static final ImageData CHANGED_OVERLAY = CollaboratorUI.getImageDescriptor(Constants.IMG_CHANGED_ARROW_OVERLAY).getImageData();
	private static final ImageData DELETED_OVERLAY = CollaboratorUI.getImageDescriptor(Constants.IMG_DELETED_ARROW_OVERLAY).getImageData();
	private static final ImageData REVERTED_OVERLAY = CollaboratorUI.getImageDescriptor(Constants.IMG_REVERTED_ARROW_OVERLAY).getImageData();
	/**
	 * Copied into a hash set, so membership uses the checkouts' equals and hashCode, and later
	 * changes to the caller's collection have no effect.
	 */
	private Set<IScmLocalCheckout> revertedCheckouts;

	public ChangedAndRevertedLabelDecorator(Collection<? extends IScmLocalCheckout> revertedCheckouts)
	{
		this.revertedCheckouts = new HashSet<IScmLocalCheckout>(revertedCheckouts);
	}

	public void addListener(ILabelProviderListener listener)
	{
	}

	public void dispose()
	{
	}

	/**
	 * Always false, and the listener methods keep no listeners, so this decorator itself never
	 * asks the viewer to relabel.
	 */
	public boolean isLabelProperty(Object element, String property)
	{
		return false;
	}

	public void removeListener(ILabelProviderListener listener)
	{
	}

	private static String getStateString(IScmCommitInfo.State state)
	{
		switch (state)
		{
		case ADDING:
			return "adding";

		case BRANCHING:
			return "branching";

		case CONTROLLED:
			return "controlled";

		case DELETING:
			return "deleting";

		case INTEGRATING:
			return "modified";

		case REVERTED:
			return "reverted";

		case UNCONTROLLED:
			return "uncontrolled";

		case UNKNOWN:
			return "unknown";
		}

		throw new RuntimeException("Unrecognized File Revision state");
	}

	/**
	 * Creates a new Image from the composite descriptor on every call.
	 */
	public Image decorateImage(Image image, Object element)
	{
		ImageDescriptor imageDescriptor = ImageDescriptor.createFromImage(image);

		return decorateImage(imageDescriptor, element).createImage();
	}

	public ImageDescriptor decorateImage(ImageDescriptor input, Object element)
	{
		final ImageData inputData = input.getImageData();
		final ImageData overlayData;

		switch (getState(element))
		{
			case ADDING:
				overlayData = ADDING_OVERLAY;
				break;
			case DELETING:
				overlayData = DELETED_OVERLAY;
				break;
			case INTEGRATING:
				overlayData = CHANGED_OVERLAY;
				break;
			case REVERTED:
				overlayData = REVERTED_OVERLAY;
				break;
			default:
				overlayData = null;
		}

		// Example: a 16x16 icon with an 8-pixel-tall arrow gives a 21x16 image with the arrow at x
		// 11, y 4, covering the icon's last 5 pixels and the 5 added ones. States without an
		// overlay still get the wider canvas.
		return new CompositeImageDescriptor()
        {
            @Override
            protected Point getSize()
            {
                return new Point(inputData.width + 5, inputData.height);
            }

            @Override
            protected void drawCompositeImage(int width, int height)
            {
                drawImage(inputData, 0, 0);
                if (overlayData != null)
                    drawImage(overlayData, inputData.width - 5, inputData.height / 2 - overlayData.height / 2);
            }
        };
	}

	public String decorateText(String text, Object element)
	{
		IScmCommitInfo.State state = getState(element);
		// getState never returns CONTROLLED, so this branch passes through uncontrolled and
		// unknown elements. For example, an added "A.java" becomes "A.java (adding)" and a
		// controlled one becomes "A.java (modified)".
		if (state == IScmCommitInfo.State.CONTROLLED
		    || state == IScmCommitInfo.State.UNCONTROLLED
		    || state == IScmCommitInfo.State.UNKNOWN)
			return text;
		else
			return text + " (" + getStateString(state) + ")";
	}

	private IScmCommitInfo.State getState(Object element) {
    	if (!(element instanceof IAdaptable))
    		return IScmCommitInfo.State.UNKNOWN;

		IAdaptable adaptable = (IAdaptable)element;
		IScmLocalCheckout checkout = adaptable.getAdapter(IScmLocalCheckout.class);
		// A reverted checkout takes precedence over any state the element adapts to.
		if (checkout != null && this.revertedCheckouts.contains(checkout))
			return IScmCommitInfo.State.REVERTED;

		IScmCommitInfo.State state = adaptable.getAdapter(IScmCommitInfo.State.class);
		if (state == null)
		    state = IScmCommitInfo.State.UNKNOWN;
		else if (state == IScmCommitInfo.State.CONTROLLED) {
		    state = IScmCommitInfo.State.INTEGRATING;
		}
		return state;
	}
}
