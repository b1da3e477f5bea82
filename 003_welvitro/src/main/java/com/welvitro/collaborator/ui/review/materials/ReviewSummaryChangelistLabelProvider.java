/*
 * Labels changelist rows with their name, falling back to the first line of the description and
 * then to the word "Changelist", always with the same changelist icon. A listener attached while
 * the text is computed redraws the row when the name or description changes. After disposal, that
 * listener removes itself on its next event.
 */
package com.welvitro.collaborator.ui.review.materials;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryChangelistListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryChangelistAdapter;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.Constants;
import com.welvitro.jface.LabelProvider2;
import com.welvitro.jface.LabelProviderChangedEvent2;
import com.welvitro.util.Strings;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.graphics.Image;

class ReviewSummaryChangelistLabelProvider extends LabelProvider2<IReviewSummaryChangelist>
{
	private final IReviewSummaryChangelistListener changelistListener = new ReviewSummaryChangelistAdapter()
	{
		private void labelChanged(IReviewSummaryChangelist changelist)
		{
			// The listener is never removed at disposal time, so it detaches itself on the first
			// change it sees afterwards.
			if (isDisposed())
				changelist.removeChangelistListener(this);
			else
				fireLabelProviderChanged(new LabelProviderChangedEvent2<IReviewSummaryChangelist>(ReviewSummaryChangelistLabelProvider.this, changelist));
		}

		@Override
		public void nameChanged(IReviewSummaryChangelist changelist, String name)
		{
			labelChanged(changelist);
		}

		@Override
		public void descriptionChanged(IReviewSummaryChangelist changelist, String description)
		{
			labelChanged(changelist);
		}
	};

	@Override
	public String getText(IReviewSummaryChangelist changelist)
	{
		changelist.addChangelistListener(changelistListener);
		String label = changelist.getName();
		// isBlank treats null, empty and whitespace-only strings alike, so a name of "  " falls
		// through to the description.
		if (StringUtils.isBlank(label))
			label = Strings.getFirstLine(changelist.getDescription());
		// When both the name and the description's first line are blank, the generic label is used
		// instead.
		if (StringUtils.isBlank(label))
			label = "Changelist";
		return label;
	}

	@Override
	public Image getImage(IReviewSummaryChangelist changelist)
	{
		return CollaboratorUI.getImage(Constants.IMG_CHANGELIST);
	}
}
