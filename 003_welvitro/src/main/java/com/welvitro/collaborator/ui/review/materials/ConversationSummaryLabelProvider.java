/*
 * Labels conversation rows in the materials tree: the first column shows the locator text with a
 * read or unread icon, and each further column shows one participant's thread-state icon.
 * Listeners are attached when images are requested and turn data-model changes into label-change
 * events for that single row, so the viewer redraws it. After the provider is disposed, the next
 * event a listener receives removes that listener instead of firing.
 */
package com.welvitro.collaborator.ui.review.materials;

import com.google.common.collect.Iterables;
import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.listener.IConversationSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.IConversationSummaryStateListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationSummaryAdapter;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.Constants;
import com.welvitro.jface.LabelProviderChangedEvent2;
import com.welvitro.jface.TableLabelProvider2;

import org.eclipse.swt.graphics.Image;

class ConversationSummaryLabelProvider extends TableLabelProvider2<IConversationSummary>
{
	/**
	 * Watches the conversation's own unread flag and overall state; both kinds of change redraw
	 * the same row.
	 */
	private final IConversationSummaryListener convoListener = new ConversationSummaryAdapter()
	{
		private void labelChanged(IConversationSummary convo)
		{
			// Listeners are never removed when the provider is disposed, so each one detaches
			// itself lazily on its first event after disposal.
			if (isDisposed())
				convo.removeConversationSummaryListener(this);
			else
				fireLabelChanged(convo);
		}

		@Override
		public void unreadStateChanged(IConversationSummary conversation, boolean isUnread)
		{
			labelChanged(conversation);
		}

		@Override
		public void stateChanged(IConversationSummary conversation, UserThreadState state)
		{
			labelChanged(conversation);
		}
	};

	/**
	 * Per-participant listener; it is registered under a participant, so removal must pass the
	 * same participant back.
	 */
	private final IConversationSummaryStateListener convoStateListener = new IConversationSummaryStateListener()
	{
		@Override
		public void stateChanged(IConversationSummary conversation, IReviewParticipant participant, UserThreadState state)
		{
			if (isDisposed())
				conversation.removeConversationSummaryStateListener(participant, this);
			else
				fireLabelChanged(conversation);
		}
	};

	private void fireLabelChanged(IConversationSummary convo)
	{
		fireLabelProviderChanged(new LabelProviderChangedEvent2<IConversationSummary>(this, convo));
	}

	@Override
	public String getColumnText(IConversationSummary convo, int columnIndex)
	{
		// Participant columns carry only an icon, so their text is empty.
		if (columnIndex == 0)
			return convo.getLocator().toString();
		return "";
	}

	@Override
	public Image getColumnImage(IConversationSummary convo, int columnIndex)
	{
		// Registered here rather than in getColumnText so that any row whose icon is drawn gets
		// watched for unread and state changes.
		convo.addConversationSummaryListener(convoListener);
		String imageKey;
		if (columnIndex == 0)
		{
			if (convo.isUnread())
				imageKey = Constants.IMG_COMMENT_UNREAD;
			else
				imageKey = Constants.IMG_COMMENT;
		}
		else
		{
			// Column 1 maps to participant 0 of those with a user (review pool slots get no column),
			// so the columns must be built from the same participant order as getParticipants here.
			int participantIndex = columnIndex - 1;
			// Guava's Iterables.get throws IndexOutOfBoundsException if there are fewer
			// participants with a user than columns. For example, with participants [A, pool slot
			// without user, B], column 2 gives index 1, which resolves to B.
			IReviewParticipant participant = Iterables.get(Iterables.filter(convo.getFile().getChangelist().getScmMaterials()
					.getReviewSummary().getParticipants(), p -> p.getUser() != null), participantIndex);
			// Each participant column registers its own state listener, so a change for that
			// participant redraws the row.
			convo.addConversationSummaryStateListener(participant, convoStateListener);
			UserThreadState state = convo.getState(participant);
			imageKey = Constants.getImageKey(state);
		}
		return CollaboratorUI.getImage(imageKey);
	}
}
