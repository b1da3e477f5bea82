package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.listener.ICommentListener;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.IConversationSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryFileListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;

import java.util.ArrayList;
import java.util.List;

/**
 * No-op review summary listener; subclasses override only what they need. Also holds helpers that
 * replay a summary's contents into a listener, and that register one listener on every object of
 * a kind in a summary.
 */
public class ReviewSummaryAdapter implements IReviewSummaryListener {

    /**
     * All eight callbacks are empty. The static init and deInit below call them with the summary's
     * contents.
     */
    @Override
    public void participantsAdded(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> addedParticipants) {
    }

    @Override
    public void participantsRemoved(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> removedParticipants) {
    }

    @Override
    public void scmMaterialsAdded(IReviewSummary reviewSummary, ArrayList<? extends IScmMaterials> addedMaterials) {
    }

    @Override
    public void scmMaterialsDeleted(IReviewSummary reviewSummary, ArrayList<? extends IScmMaterials> deletedMaterials) {
    }

    @Override
    public void defectLogAdded(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> addedEntries) {
    }

    @Override
    public void defectLogDeleted(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> deletedEntries) {
    }

    @Override
    public void remoteSystemItemsAdded(IReviewSummary reviewSummary, ArrayList<? extends IRemoteSystemItem> addedItems) {
    }

    @Override
    public void remoteSystemItemsDeleted(IReviewSummary reviewSummary, ArrayList<? extends IRemoteSystemItem> deletedItems) {
    }

    /**
     * Sends the summary's current contents to the listener once, as added: participants, SCM
     * materials, defect log entries and remote system links, each only if there are any. It does
     * not register the listener.
     */
    public static void init(IReviewSummary reviewSummary, IReviewSummaryListener listener) {
        // The order is participants, materials, defect log, then remote items. deInit walks the
        // same kinds in reverse, so whatever was set up last is taken down first.
        if (!reviewSummary.getParticipants().isEmpty()) {
            // Each call gets a new copy, so the listener may keep the list even after the
            // summary's own collection changes.
            listener.participantsAdded(reviewSummary, new ArrayList<IReviewParticipant>(reviewSummary.getParticipants()));
        }
        if (!reviewSummary.getMaterials().isEmpty()) {
            listener.scmMaterialsAdded(reviewSummary, new ArrayList<IScmMaterials>(reviewSummary.getMaterials()));
        }
        if (!reviewSummary.getDefectLog().isEmpty()) {
            listener.defectLogAdded(reviewSummary, new ArrayList<IDefectLogEntry>(reviewSummary.getDefectLog()));
        }
        if (!reviewSummary.getRemoteSystemItems().isEmpty()) {
            listener.remoteSystemItemsAdded(reviewSummary, new ArrayList<IRemoteSystemItem>(reviewSummary.getRemoteSystemItems()));
        }
    }

    /**
     * The reverse of {@link #init(IReviewSummary, IReviewSummaryListener)}: sends the summary's
     * current contents to the listener once, as removed, so that it can drop whatever it attached
     * to them. It does not unregister the listener.
     */
    public static void deInit(IReviewSummary reviewSummary, IReviewSummaryListener listener) {
        // This is init's order reversed, so anything a listener attached to participants is
        // dropped only after everything else is gone.
        if (!reviewSummary.getRemoteSystemItems().isEmpty()) {
            listener.remoteSystemItemsDeleted(reviewSummary, new ArrayList<IRemoteSystemItem>(reviewSummary.getRemoteSystemItems()));
        }
        if (!reviewSummary.getDefectLog().isEmpty()) {
            listener.defectLogDeleted(reviewSummary, new ArrayList<IDefectLogEntry>(reviewSummary.getDefectLog()));
        }
        if (!reviewSummary.getMaterials().isEmpty()) {
            listener.scmMaterialsDeleted(reviewSummary, new ArrayList<IScmMaterials>(reviewSummary.getMaterials()));
        }
        if (!reviewSummary.getParticipants().isEmpty()) {
            listener.participantsRemoved(reviewSummary, new ArrayList<IReviewParticipant>(reviewSummary.getParticipants()));
        }
    }

    /**
     * Starts a chain that registers one listener on every object of a kind that the summary
     * holds, for example
     * {@code allHelper(summary).allMaterials().allChangelists().allFiles().addReviewSummaryFileListener(listener, false)}.
     * See {@link AllHelper}.
     */
    public static AllHelper allHelper(IReviewSummary reviewSummary) {
        // A new helper is built on each call and nothing is cached, so a fresh call picks up
        // objects added since the last one.
        return new AllHelper(reviewSummary);
    }

    /**
     * The start of an {@link ReviewSummaryAdapter#allHelper(IReviewSummary)} chain.
     * <p>
     * Each step collects the objects of its kind that exist when it is called; objects added to
     * the summary later are not covered. The boolean argument of the add methods is {@code init}:
     * when true, each object's current state is also sent to the listener right after it is
     * registered, as the adapters' static init methods do; when false, the listener only hears
     * of later changes.
     */
    public static final class AllHelper {
        /**
         * Only the summary is kept here. Each step below reads its collections at the moment it is
         * called.
         */
        private final IReviewSummary reviewSummary;

        private AllHelper(IReviewSummary reviewSummary) {
            this.reviewSummary = reviewSummary;
        }

        /**
         * @return the summary's SCM materials
         */
        public AllMaterials allMaterials() {
            // The materials are copied now, so later changes to the summary do not reach any step
            // taken from this object.
            return new AllMaterials(new ArrayList<IScmMaterials>(reviewSummary.getMaterials()));
        }

        /**
         * @return the review's own conversations: the overall one and those at other places of
         *         the review (not the conversations of its files)
         */
        public AllConversations allConversations() {
            List<IConversation> conversations = new ArrayList<IConversation>();
            // The overall conversation may be null, and it is then left out. When it is present it
            // comes first in the list.
            IConversation overall = reviewSummary.getOverallConversation();
            if (overall != null) {
                conversations.add(overall);
            }
            conversations.addAll(reviewSummary.getConversations());
            return new AllConversations(conversations);
        }
    }

    /**
     * SCM materials of a summary. See {@link AllHelper}.
     */
    public static final class AllMaterials {
        private final List<IScmMaterials> materials;

        private AllMaterials(List<IScmMaterials> materials) {
            this.materials = materials;
        }

        /**
         * @return the changelists of all these materials
         */
        public AllChangelists allChangelists() {
            // Flattened in material order. No duplicates are removed.
            List<IReviewSummaryChangelist> changelists = new ArrayList<IReviewSummaryChangelist>();
            for (IScmMaterials material : materials) {
                changelists.addAll(material.getChangelists());
            }
            return new AllChangelists(changelists);
        }
    }

    /**
     * Changelists of a summary. See {@link AllHelper}.
     */
    public static final class AllChangelists {
        private final List<IReviewSummaryChangelist> changelists;

        private AllChangelists(List<IReviewSummaryChangelist> changelists) {
            this.changelists = changelists;
        }

        /**
         * @return the files of all these changelists
         */
        public AllFiles allFiles() {
            // Flattened in changelist order, so a file listed under several changelists appears
            // once for each of them.
            List<IReviewSummaryFile> files = new ArrayList<IReviewSummaryFile>();
            for (IReviewSummaryChangelist changelist : changelists) {
                files.addAll(changelist.getFiles());
            }
            return new AllFiles(files);
        }
    }

    /**
     * Files of a summary's changelists. See {@link AllHelper}.
     */
    public static final class AllFiles {
        private final List<IReviewSummaryFile> files;

        private AllFiles(List<IReviewSummaryFile> files) {
            this.files = files;
        }

        /**
         * Registers the listener on every file.
         *
         * @param init whether to also send each file's current conversations, as added, right
         *            after registering
         */
        public void addReviewSummaryFileListener(IReviewSummaryFileListener listener, boolean init) {
            for (IReviewSummaryFile file : files) {
                // The listener is registered before the init call, so it is already attached when
                // it hears the current conversations.
                file.addFileListener(listener);
                // A file with no conversations gets no conversationsAdded call, matching the other
                // init helpers.
                if (init && !file.getConversations().isEmpty()) {
                    listener.conversationsAdded(file, new ArrayList<IConversationSummary>(file.getConversations()));
                }
            }
        }

        /**
         * @return the conversation summaries of all these files
         */
        public AllFileConversations allConversations() {
            // The conversations are collected as the files hold them now. Conversations added
            // later are not covered.
            List<IConversationSummary> conversations = new ArrayList<IConversationSummary>();
            for (IReviewSummaryFile file : files) {
                conversations.addAll(file.getConversations());
            }
            return new AllFileConversations(conversations);
        }
    }

    /**
     * Conversation summaries of the files of a summary. See {@link AllHelper}.
     */
    public static final class AllFileConversations {
        private final List<IConversationSummary> conversations;

        private AllFileConversations(List<IConversationSummary> conversations) {
            this.conversations = conversations;
        }

        /**
         * Registers the listener on every conversation summary.
         *
         * @param init whether to also send each one's current unread state right after
         *            registering (its state for the current user has no getter and is not sent)
         */
        public void addConversationSummaryListener(IConversationSummaryListener listener, boolean init) {
            for (IConversationSummary conversation : conversations) {
                // The listener is registered even when init is false. init only adds the
                // unread-state call.
                conversation.addConversationSummaryListener(listener);
                if (init) {
                    // This is sent for every conversation, true or false, so the listener starts
                    // with a value for each one.
                    listener.unreadStateChanged(conversation, conversation.isUnread());
                }
            }
        }
    }

    /**
     * The review's own conversations. See {@link AllHelper#allConversations()}.
     */
    public static final class AllConversations {
        private final List<IConversation> conversations;

        private AllConversations(List<IConversation> conversations) {
            this.conversations = conversations;
        }

        /**
         * Registers the listener on every conversation.
         *
         * @param init whether to also send each one's current state right after registering, as
         *            {@link ConversationAdapter#init(IConversation, IConversationListener)} does
         */
        public void addConversationListener(IConversationListener listener, boolean init) {
            for (IConversation conversation : conversations) {
                // The listener is registered before ConversationAdapter.init, so it is already
                // attached when it hears the current comments and defects.
                conversation.addConversationListener(listener);
                if (init) {
                    // This sends comments and defects as added, but it does not register the
                    // listener on the comments. Use allComments for that.
                    ConversationAdapter.init(conversation, listener);
                }
            }
        }

        /**
         * @return the comments of all these conversations
         */
        public AllComments allComments() {
            // The comments are taken as the conversations hold them now. A comment added later is
            // not covered.
            List<IComment> comments = new ArrayList<IComment>();
            for (IConversation conversation : conversations) {
                comments.addAll(conversation.getComments());
            }
            return new AllComments(comments);
        }
    }

    /**
     * Comments of the review's own conversations. See {@link AllHelper}.
     */
    public static final class AllComments {
        private final List<IComment> comments;

        private AllComments(List<IComment> comments) {
            this.comments = comments;
        }

        /**
         * Registers the listener on every comment.
         *
         * @param init whether to also send each one's current state right after registering, as
         *            {@link CommentAdapter#init(IComment, ICommentListener)} does
         */
        public void addCommentListener(ICommentListener listener, boolean init) {
            for (IComment comment : comments) {
                // The listener is registered before CommentAdapter.init, like in the other add
                // methods.
                comment.addCommentListener(listener);
                if (init) {
                    CommentAdapter.init(comment, listener);
                }
            }
        }
    }
}
