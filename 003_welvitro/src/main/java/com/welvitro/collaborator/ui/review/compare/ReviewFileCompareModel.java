package com.welvitro.collaborator.ui.review.compare;

import com.welvitro.ccollab.binary.ZoomScale;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.impl.DMConversation;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewFile;
import com.welvitro.ccollab.datamodel.client.impl.DMVersion;
import com.welvitro.ccollab.datamodel.diff.VersionDiffUtils;
import com.welvitro.collaborator.ClientContentManager;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.NotAllowedToAccessVersionContentException;
import com.welvitro.collaborator.jobs.FileRefreshJob;
import com.welvitro.collaborator.preferences.PrefsHelper;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.review.IConversationContext;
import com.welvitro.diffs.Diff;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.ui.IReusableEditor;

/**
 * The versions of a review file the compare editor shows, downloaded from the server: the left
 * one, where new conversations go, and the one on the right (if any). Documents the server renders
 * as pages are shown page by page. The conversations of other versions are placed on the left
 * version's lines when both versions' text is at hand, and otherwise named by version and place.
 * The left side is always the server's version, never a local file.
 */
public class ReviewFileCompareModel extends AbstractCompareModel {
    private static final String NO_VERSION_LABEL = "No version";

    private final ICompareConfig config;
    private final DMReviewFile reviewFile;
    private final DMVersion left;
    private final DMVersion right;
    private final CopyOnWriteArrayList<ICompareModelListener> listeners = new CopyOnWriteArrayList<ICompareModelListener>();
    /** By version id: where each line of the version is on the left version, once computed. */
    private final Map<Integer, int[]> lineMaps = new HashMap<Integer, int[]>();

    /**
     * @param right the version on the right, or null to compare with empty content
     */
    public ReviewFileCompareModel(ICompareConfig config, FileRefreshJob refreshJob, IClientSystemGlobals clientSystemGlobals,
            DMReviewFile reviewFile, DMVersion left, DMVersion right) {
        super(refreshJob, clientSystemGlobals, reviewFile);
        this.config = config;
        this.reviewFile = reviewFile;
        this.left = left;
        this.right = right;
    }

    @Override
    public ICompareConfig getConfig() {
        return config;
    }

    @Override
    public String getTitle() {
        return FilenameUtils.getName(left.getPath()) + " (Review #" + reviewFile.getReviewId() + ")";
    }

    @Override
    public void configure(CompareConfiguration cc) {
        cc.setLeftLabel(getLabel(left));
        cc.setRightLabel(right == null ? NO_VERSION_LABEL : getLabel(right));
        cc.setLeftEditable(false);
        cc.setRightEditable(false);
        cc.setProperty(CompareConfiguration.IGNORE_WHITESPACE,
                Boolean.valueOf(PrefsHelper.getPrefs().getIgnoreWhiteSpaceInEclipseEditor()));
    }

    /**
     * Downloads the content of both versions (and that of the other versions with conversations on
     * lines, to place them) into the content cache, or the page images of a paged document.
     *
     * @return a node with the two versions, or for a paged document a node with one child per page
     */
    @Override
    public Object prepareInput(IProgressMonitor monitor) throws CollabClientServerConnectivityException, IOException,
            NotAllowedToAccessVersionContentException {
        if (isLiveUrl(left)) {
            return new DiffNode(new ServerCompareVersion(left), right == null ? null : new ServerCompareVersion(right));
        }
        ClientContentManager contentManager = Collaborator.getContentManager();
        // The page count is that of the longer version, so each page of either one is shown.
        int pageCount = Math.max(left.getPageCount(), right == null ? 0 : right.getPageCount());
        if (pageCount > 0) {
            SubMonitor progress = SubMonitor.convert(monitor, "Downloading pages of " + left.getPath(), 2 * pageCount);
            DiffNode root = new DiffNode(Differencer.NO_CHANGE);
            for (int page = 0; page < pageCount; page++) {
                ITypedElement leftPage = getPage(contentManager, left, page, progress.newChild(1));
                ITypedElement rightPage = getPage(contentManager, right, page, progress.newChild(1));
                // A version with fewer pages gives null past its last page. No right page shows as
                // an addition, no left page as a deletion, and both as a change.
                int kind = rightPage == null ? Differencer.ADDITION : leftPage == null ? Differencer.DELETION : Differencer.CHANGE;
                new DiffNode(root, kind, null, leftPage, rightPage);
            }
            return root;
        }

        List<DMVersion> versions = reviewFile.getVersions();
        // There is one tick each for the left and right content and one per version in the loop.
        // When there is no right version, its tick is simply never claimed.
        SubMonitor progress = SubMonitor.convert(monitor, "Downloading " + left.getPath(), 2 + versions.size());
        ITypedElement leftElement = getContent(contentManager, left, progress.newChild(1));
        ITypedElement rightElement = right == null ? null : getContent(contentManager, right, progress.newChild(1));
        for (DMVersion version : versions) {
            SubMonitor child = progress.newChild(1);
            // Line conversations of other versions are placed only when their text is already
            // cached, which getLines checks. So it is fetched here, off the UI thread. Deleted
            // versions have no content to fetch. The tick is taken even when nothing is fetched,
            // so the progress stays even.
            if (version != left && version != right && version.getContentMd5() != null && hasLineConversations(version)) {
                contentManager.getContent(version, child);
            }
        }
        return new DiffNode(leftElement, rightElement);
    }

    private static boolean isLiveUrl(IVersion version) {
        return version.getFileSource() == FileSource.URL || version.getFileSource() == FileSource.SIMULINK;
    }

    private boolean hasLineConversations(DMVersion version) {
        for (IConversation conversation : reviewFile.getConversations()) {
            if (reviewFile.getVersion(conversation) == version && ((DMConversation) conversation).getLocator().getType() == LocatorType.LINE) {
                return true;
            }
        }
        return false;
    }

    private static ITypedElement getContent(ClientContentManager contentManager, DMVersion version, IProgressMonitor monitor)
            throws CollabClientServerConnectivityException, IOException, NotAllowedToAccessVersionContentException {
        // A version without content is one where the file was deleted. It shows as empty text.
        if (version.getContentMd5() == null) {
            // The file is deleted in this version.
            return new ServerContentCompareVersion(version, new ClientContentManager.IContentAccessor() {
                @Override
                public InputStream getContent() {
                    return new ByteArrayInputStream(new byte[0]);
                }
            });
        }
        return new ServerContentCompareVersion(version, contentManager.getContent(version, monitor));
    }

    /**
     * @param page the page, 0 for the first one
     * @return the page of the version, or null if the version has no such page
     */
    private static ITypedElement getPage(ClientContentManager contentManager, DMVersion version, int page, IProgressMonitor monitor)
            throws CollabClientServerConnectivityException, IOException, NotAllowedToAccessVersionContentException {
        if (version == null || page >= version.getPageCount()) {
            return null;
        }
        return new ServerPageCompareVersion(version, page,
                contentManager.getPageContent(version, page + 1, ZoomScale.ONEHUNDRED_PERCENT, monitor));
    }

    /**
     * @return the conversation's own locator if it is about the file as a whole or on the left
     *         version; for a line of another version, the matching line of the left version; else
     *         a label naming the version and the place
     */
    @Override
    public ILocator getLocator(IConversation convo) {
        if (convo == reviewFile.getOverallConversation()) {
            return OverallLocator.INSTANCE;
        }
        ILocator locator = ((DMConversation) convo).getLocator();
        DMVersion version = reviewFile.getVersion(convo);
        // A conversation with no version, or on the left version, already has the left version's
        // places.
        if (version == null || version == left) {
            return locator;
        }
        if (locator.getType() == LocatorType.LINE) {
            int[] lineMap = getLineMap(version);
            if (lineMap != null) {
                int line = Math.max(0, Math.min(((LineLocator) locator).getLineNumber() - 1, lineMap.length - 1));
                return new LineLocator(lineMap.length == 0 ? 1 : lineMap[line] + 1);
            }
        }
        return new LabelLocator(getLabel(version) + ", " + locator);
    }

    /**
     * @return for each line of the version, the index of the same or nearest line of the left
     *         version; null when the text of either is not in the content cache
     */
    private int[] getLineMap(DMVersion version) {
        int[] lineMap = lineMaps.get(version.getId());
        if (lineMap == null) {
            String[] prev = getLines(version);
            String[] curr = getLines(left);
            // Nothing is stored on a miss, so a later call tries again once the content is cached.
            if (prev == null || curr == null) {
                return null;
            }
            Diff[] diffs = VersionDiffUtils.computeDifferences(prev, curr, PrefsHelper.getPrefs().getIgnoreWhiteSpaceInEclipseEditor(),
                    false, PrefsHelper.getPrefs().getIgnoreSequenceNumberInEclipseEditor());
            lineMap = new int[prev.length];
            int prevIdx = 0;
            int currIdx = 0;
            for (Diff diff : diffs) {
                for (; prevIdx < diff.prevStartIdx; prevIdx++, currIdx++) {
                    lineMap[prevIdx] = currIdx;
                }
                // Changed lines go to the lines that replace them, deleted ones to the line after.
                for (int i = 0; i < diff.prevCount; i++) {
                    lineMap[diff.prevStartIdx + i] = diff.currStartIdx + Math.min(i, Math.max(diff.currCount - 1, 0));
                }
                prevIdx = diff.prevStartIdx + diff.prevCount;
                currIdx = diff.currStartIdx + diff.currCount;
            }
            for (; prevIdx < prev.length; prevIdx++, currIdx++) {
                lineMap[prevIdx] = currIdx;
            }
            for (int i = 0; i < lineMap.length; i++) {
                // A deletion at the end of the file points one past the last new line, so this
                // clamps it back. Against an empty left text, every entry becomes 0.
                lineMap[i] = Math.max(0, Math.min(lineMap[i], curr.length - 1));
            }
            lineMaps.put(version.getId(), lineMap);
        }
        return lineMap;
    }

    /**
     * @return the lines of the version's text as the text viewer has them, or null when it is not
     *         in the content cache
     */
    private static String[] getLines(DMVersion version) {
        if (version.getContentMd5() == null) {
            return new String[0];
        }
        ClientContentManager contentManager = Collaborator.getContentManager();
        if (!contentManager.isCached(version.getContentMd5())) {
            // Content is not downloaded from here. Without a cache hit, the caller falls back to a
            // label.
            return null;
        }
        try {
            InputStream in = contentManager.getContent(version, new NullProgressMonitor()).getContent();
            Document document;
            try {
                // A JFace Document splits the lines the way the text viewer does, so indexes from
                // the diff match the viewer's lines. The line regions leave out the delimiters.
                document = new Document(IOUtils.toString(in, StandardCharsets.UTF_8));
            } finally {
                in.close();
            }
            String[] lines = new String[document.getNumberOfLines()];
            for (int i = 0; i < lines.length; i++) {
                IRegion region = document.getLineInformation(i);
                lines[i] = document.get(region.getOffset(), region.getLength());
            }
            return lines;
        } catch (IOException | NotAllowedToAccessVersionContentException | BadLocationException | CollabClientServerConnectivityException e) {
            // A cache read that fails gives null, like a cache miss, so the conversation gets a
            // label instead of a line.
            CollaboratorUI.log("Could not read the cached content of " + version, e);
            return null;
        }
    }

    /**
     * @return "Version N" by the version's place among the file's versions, with its path when the
     *         file had another one then
     */
    private String getLabel(DMVersion version) {
        // Versions count from 1, so the first one is "Version 1". A version not in the list would
        // read "Version 0".
        String label = "Version " + (reviewFile.getVersions().indexOf(version) + 1);
        if (!version.getPath().equals(left.getPath())) {
            label += " (" + version.getPath() + ")";
        }
        return label;
    }

    @Override
    public IVersion getNewConversationVersion() {
        return left;
    }

    @Override
    public boolean isAfterVersionLocalFile() {
        return false;
    }

    @Override
    public boolean isAfterFileModified() {
        return false;
    }

    @Override
    public void addCompareModelListener(ICompareModelListener l) {
        // Adding the same listener twice keeps one entry. The copy-on-write list lets listeners be
        // added or removed while others are being notified.
        listeners.addIfAbsent(l);
    }

    @Override
    public void removeCompareModelListener(ICompareModelListener l) {
        listeners.remove(l);
    }

    /**
     * Lists the file's versions in both combos (the right one also offers no version); choosing
     * another version opens the editor on the chosen versions, at the place the viewer shows now.
     */
    @Override
    public void configureVersionSelect(final CCombo vsbLeftVersion, final CCombo vsbRightVersion, final IReusableEditor editor,
            final IConversationContext context) {
        final List<DMVersion> versions = reviewFile.getVersions();
        vsbRightVersion.add(NO_VERSION_LABEL);
        for (DMVersion version : versions) {
            vsbLeftVersion.add(getLabel(version));
            vsbRightVersion.add(getLabel(version));
        }
        vsbLeftVersion.select(versions.indexOf(left));
        // Index 0 of the right combo is the no-version entry, so every version sits one further
        // down there than in the left combo.
        vsbRightVersion.select(right == null ? 0 : versions.indexOf(right) + 1);

        SelectionAdapter listener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                int leftIndex = vsbLeftVersion.getSelectionIndex();
                int rightIndex = vsbRightVersion.getSelectionIndex();
                if (leftIndex < 0) {
                    return;
                }
                DMVersion newLeft = versions.get(leftIndex);
                // Index 0 or no selection means no right version, and the config then gets
                // NO_VERSION rather than PREVIOUS_VERSION.
                DMVersion newRight = rightIndex <= 0 ? null : versions.get(rightIndex - 1);
                // Choosing the versions already shown does not reopen the editor.
                if (newLeft == left && newRight == right) {
                    return;
                }
                final ReviewFileCompareEditorInput input = new ReviewFileCompareEditorInput(new ReviewFileCompareConfig(
                        reviewFile.getReviewId(), newLeft.getId(), newRight == null ? ReviewFileCompareConfig.NO_VERSION : newRight.getId()),
                        context.getCurrentLocator());
                // The combos go with the viewer the new input replaces, so not from their own event.
                e.display.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        editor.setInput(input);
                    }
                });
            }
        };
        vsbLeftVersion.addSelectionListener(listener);
        vsbRightVersion.addSelectionListener(listener);
    }

    /**
     * Stops the refresh job; the editor shows another model now, or none.
     */
    @Override
    public void dispose() {
        // Stopping the refresh job is what ends the model's background work. Listeners are dropped
        // so none of them hold on to it.
        getRefreshJob().stop();
        listeners.clear();
    }

    /**
     * @return null: the left side is never a local file
     */
    @Override
    public IFile getLocalFile() {
        return null;
    }
}
