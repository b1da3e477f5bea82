/*
 * Holds the string keys used to register and fetch the UI's images, each key's value equal to its
 * own constant name, and maps a UserThreadState to one of those keys. The mapping is one stateless
 * visitor shared by every caller: getImageKey hands it to the state's accept method, and the visit
 * method for that state's kind supplies the key. Keys for users, conversation pins and overlays
 * are only declared here; the visitor returns only the comment, accepted and defect keys, or null.
 */
package com.welvitro.collaborator.ui;

import com.welvitro.ccollab.datamodel.client.UserThreadState;

/**
 * 
 * Misc application specific constant definitions
 * 
 */
public class Constants
{
	/**
	 * Every key's value equals its own constant name, which keeps all keys distinct from one
	 * another.
	 */
	public static final String IMG_TASK = "IMG_TASK";
	public static final String IMG_IMPORTANT_TASK = "IMG_IMPORTANT_TASK";
	public static final String IMG_NEW_REVIEW_WIZARD = "IMG_NEW_REVIEW_WIZARD";
	public static final String IMG_EXISTING_REVIEW_WIZARD = "IMG_EXISTING_REVIEW_WIZARD";
	public static final String IMG_REFRESH_ENABLED = "IMG_REFRESH_ENABLED";
	public static final String IMG_REFRESH_DISABLED = "IMG_REFRESH_DISABLED";
	public static final String IMG_EXPAND_ALL = "IMG_EXPAND_ALL";
	public static final String IMG_COLLAPSE_ALL = "IMG_COLLAPSE_ALL";
	public static final String IMG_COLLAB_LOGO_16 = "IMG_COLLAB_LOGO_16";
	public static final String IMG_COLLAB_LOGO_24 = "IMG_COLLAB_LOGO_24";
	public static final String IMG_COLLAB_LOGO_32 = "IMG_COLLAB_LOGO_32";
	public static final String IMG_COLLAB_LOGO_48 = "IMG_COLLAB_LOGO_48";

	public static final String IMG_USER = "IMG_USER";
	public static final String IMG_USER_ADD = "IMG_USER_ADD";
	public static final String IMG_USER_NEW = "IMG_USER_NEW";
	public static final String IMG_USER_ACTIVE = "IMG_USER_ACTIVE";
	public static final String IMG_USER_WAITING = "IMG_USER_WAITING";
	public static final String IMG_USER_FINISHED = "IMG_USER_FINISHED";

	public static final String IMG_REVIEW_POOL = "IMG_REVIEW_POOL";

	public static final String IMG_COMMENT_UNREAD = "IMG_COMMENT_UNREAD";
	public static final String IMG_COMMENT = "IMG_COMMENT";
	public static final String IMG_ACCEPTED = "IMG_ACCEPTED";
	public static final String IMG_DEFECT_OPEN = "IMG_DEFECT_OPEN";
	public static final String IMG_DEFECT_FIXED = "IMG_DEFECT_FIXED";
	public static final String IMG_DEFECT_REJECT = "IMG_DEFECT_REJECT";
	public static final String IMG_DEFECT_EXTERNALIZED = "IMG_DEFECT_EXTERNALIZED";
	public static final String IMG_REJECT = "IMG_REJECT";
	public static final String IMG_WEB = "IMG_WEB";

	public static final String IMG_SCM_MATERIALS = "IMG_SCM_MATERIALS";
	public static final String IMG_CHANGELIST = "IMG_CHANGELIST";
	public static final String IMG_SCM_CONSOLIDATION_METHOD = "IMG_SCM_CONSOLIDATION_METHOD";
	public static final String IMG_CHILDREN_STYLE = "IMG_CHILDREN_STYLE";

	public static final String IMG_CONVO_PIN_SELECTED = "IMG_CONVO_PIN_SELECTED";
	public static final String IMG_CONVO_PIN_READ = "IMG_CONVO_PIN_READ";
	public static final String IMG_CONVO_PIN_UNREAD = "IMG_CONVO_PIN_UNREAD";
	public static final String IMG_CONVO_PIN_DEFECT_OPEN = "IMG_CONVO_PIN_DEFECT_OPEN";
	public static final String IMG_CONVO_PIN_DEFECT_RESOLVED = "IMG_CONVO_PIN_DEFECT_RESOLVED";

	/**
	 * The only constant here that is not an image key: an int width rather than a string.
	 */
	public static final int IMG_OVERLAY_ARROW_WIDTH = 11;

	public static final String IMG_ADDING_ARROW_OVERLAY = "IMG_ADDING_ARROW_OVERLAY";
	public static final String IMG_CHANGED_ARROW_OVERLAY = "IMG_CHANGED_ARROW_OVERLAY";
	public static final String IMG_DELETED_ARROW_OVERLAY = "IMG_DELETED_ARROW_OVERLAY";
	public static final String IMG_REVERTED_ARROW_OVERLAY = "IMG_REVERTED_ARROW_OVERLAY";
	public static final String IMG_ADDED_OVERLAY = "IMG_ADDED_OVERLAY";
	public static final String IMG_INCLUDED_OVERLAY = "IMG_INCLUDED_OVERLAY";
	public static final String IMG_DELETED_OVERLAY = "IMG_DELETED_OVERLAY";
	public static final String IMG_EXCLUDED_OVERLAY = "IMG_EXCLUDED_OVERLAY";
	public static final String IMG_REVERTED_OVERLAY = "IMG_REVERTED_OVERLAY";

	/**
	 * Stateless, so one shared instance serves every call to getImageKey; it yields one key per
	 * thread state kind, or null for a thread with no comment.
	 */
	private static final UserThreadState.IUserThreadStateVisitor<String> USER_THREAD_STATE_IMAGE_KEY_VISITOR = new UserThreadState.IUserThreadStateVisitor<String>()
	{
		@Override
		public String visitNoComment()
		{
			// Null rather than a key, so callers of getImageKey get null for a thread without
			// comments and must treat it as no image.
			return null;
		}

		@Override
		public String visitChatting()
		{
			// A chatting thread gets the plain comment key, not IMG_COMMENT_UNREAD; this visitor
			// does not tell read from unread.
			return IMG_COMMENT;
		}

		@Override
		public String visitAccepted()
		{
			return IMG_ACCEPTED;
		}

		@Override
		public String visitDefectOpen()
		{
			// Each defect state maps to its own key, so open, fixed, rejected and externalized
			// defects get distinct images.
			return IMG_DEFECT_OPEN;
		}

		@Override
		public String visitDefectFixed()
		{
			return IMG_DEFECT_FIXED;
		}

		@Override
		public String visitDefectReject()
		{
			return IMG_DEFECT_REJECT;
		}

		@Override
		public String visitDefectExternalized()
		{
			return IMG_DEFECT_EXTERNALIZED;
		}
	};

	/**
	 * Resolves a thread state to its image key, e.g. a defect-fixed state yields IMG_DEFECT_FIXED
	 * and a no-comment state yields null; a null state throws NullPointerException at the accept
	 * call.
	 */
	public static final String getImageKey(UserThreadState state)
	{
		return state.accept(USER_THREAD_STATE_IMAGE_KEY_VISITOR);
	}
}
