/*
 * Shows a checkbox tree of files under the given roots and works out which files the SCM reports
 * as modified. Once a review is chosen, it also works out which files were reverted, using the
 * local paths already recorded for that review, and turns the checked files into a change adapter.
 * The four file maps (modified or reverted, to checkout or to state) are shared state: they are
 * filled by the progress runnables, read by the tree's filter and decorator, and served to the
 * platform by getAdapter for the file type registered in createControl. createControl defers
 * filling the tree to a later UI-thread run, and setVisible or getSelectedChangesAdapter recompute
 * the reverted files when the review changes. Subclasses supply containment tests, the SCM
 * queries, the viewer providers and the building of the final adapter.
 */
package com.welvitro.collaborator.ui.wizards;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.JsonBatchCommand;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.review.materials.request.LocalFilesRequest;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.collaborator.preferences.PrefsHelper;
import com.welvitro.collaborator.scm.IScmChangeAdapter;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.changes.ChangedAndRevertedFilter;
import com.welvitro.collaborator.ui.changes.ChangedAndRevertedLabelDecorator;
import com.welvitro.collaborator.ui.changes.ChangesSelectionBlock;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * R is the common resource type, and C and F are its subtypes for roots or folders and for files;
 * checked leaves of the tree are cast to F.
 */
public abstract class AbstractFileChangesSelectionPage<R extends IAdaptable, C extends R, F extends R> extends WizardPage implements IChangesSelectionPage, IAdapterFactory {
    private ChangedAndRevertedFilter scmFilter;
    private ChangedAndRevertedLabelDecorator scmDecorator;
    private ITreeContentProvider treeProvider;

    protected ChangesSelectionBlock block;
    private final Collection<? extends C> roots;
    private final Collection<? extends C> initialSelectionFolders;
    /**
     * The constructor copies this into an ArrayList, so updateInitialSelectionFiles can clear and
     * refill it in place; it then holds the checked leaves from the last time the page was shown.
     */
    private final Collection<? extends F> initialSelectionFiles;
    private final Class<F> fileType;
    /**
     * The maps start as immutable empty maps, so getAdapter and getSelectedChangesAdapter can read
     * them before any scan. Each scan assigns a new HashMap rather than mutating the old one.
     */
    private Map<F, IScmLocalCheckout> modifiedFileToCheckout = Collections.emptyMap();
    private Map<F, IScmCommitInfo.State> modifiedFileToState = Collections.emptyMap();
    /**
     * The reverted maps stay empty until resetRevertedFilesJson runs for a selected review.
     */
    private Map<F, IScmLocalCheckout> revertedFileToCheckout = Collections.emptyMap();
    private Map<F, IScmCommitInfo.State> revertedFileToState = Collections.emptyMap();
    /**
     * The review for which reverted files were last computed; initializeChecks skips the
     * recomputation while the selected review still equals it.
     */
    private ReviewInfo reviewInfoCache;


    public AbstractFileChangesSelectionPage(Iterable<? extends C> roots, Iterable<? extends C> initialSelectionFolders, Iterable<? extends F> initialSelectionFiles, Class<F> fileType) {
        super("changesPage", "Select Files", null);
        this.roots = Lists.newArrayList(roots);
        this.initialSelectionFolders = Lists.newArrayList(initialSelectionFolders);
        this.initialSelectionFiles = Lists.newArrayList(initialSelectionFiles);
        this.fileType = fileType;
        setDescription("Select files to add to the Review");
    }

    protected Collection<? extends C> getInitialSelectionFolders() {
        return initialSelectionFolders;
    }

    public Collection<? extends F> getInitialSelectionFiles() {
        return initialSelectionFiles;
    }

    /**
     * Builds one contains() predicate per initial selection folder and ORs them, so a resource
     * passes if any folder holds it; the result is a lazy filtered view. With no initial folders,
     * Guava's empty OR is always false and nothing passes.
     */
    private <E extends R> Iterable<E> filterInitialSelection(Iterable<E> resources) {
        Function<C, Predicate<R>> toInFolderPredicate = new Function<C, Predicate<R>>() {
            public Predicate<R> apply(final C initialSelectionFolder) {
                return new Predicate<R>() {
                    @Override
                    public boolean apply(R resource) {
                        return contains(initialSelectionFolder, resource);
                    }
                };
            }
        };
        return Iterables.filter(resources, Predicates.or(Iterables.transform(initialSelectionFolders, toInFolderPredicate)));
    }
    
    protected abstract boolean contains(C root, R resource);

    
    protected abstract Map<F, IScmLocalCheckout> getModifiedFiles(C root, IProgressMonitor monitor) throws ScmCommunicationException;
    
    /**
     * Runs in the wizard container, forked and not cancellable, giving 90 of 100 ticks to the
     * per-root scan and 10 to the state queries. Results from each root are merged with putAll, so
     * a file returned by two roots keeps the later root's checkout. SCM errors are wrapped in
     * InvocationTargetException to leave run() and are unwrapped in the catch below.
     */
    private void initializeModifiedFiles() {
        try {
            getContainer().run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask("Calculating modified files", 100);

                    modifiedFileToCheckout = new HashMap<F, IScmLocalCheckout>();
                    IteratorWithProgress<? extends C> rootItr = IteratorWithProgress.getIterator(roots, "Calculating modified files", new SubProgressMonitor(monitor, 90));
                    while (rootItr.hasNext()) {
                        try {
                            modifiedFileToCheckout.putAll(getModifiedFiles(rootItr.next(), rootItr.getIterationProgressMonitor()));
                        }
                        catch (ScmCommunicationException e) {
                            throw new InvocationTargetException(e);
                        }
                    }

                    modifiedFileToState = new HashMap<F, IScmCommitInfo.State>();
                    IteratorWithProgress<Map.Entry<F, IScmLocalCheckout>> entryItr = IteratorWithProgress.getIterator(modifiedFileToCheckout.entrySet(), "Calculating state of files", new SubProgressMonitor(monitor, 10));
                    while (entryItr.hasNext()) {
                        Map.Entry<F, IScmLocalCheckout> entry = entryItr.next();
                        try {
                            modifiedFileToState.put(entry.getKey(), entry.getValue().getState(entryItr.getIterationProgressMonitor()));
                        }
                        catch (ScmCommunicationException e) {
                            throw new InvocationTargetException(e);
                        }
                    }

                    monitor.done();
                }
            });
        }
        catch (InvocationTargetException e) {
            Throwable targetException = e.getTargetException();
            String errorMessage = "Error initalizing changed files.";
            // String.matches needs the whole message to match, so the hint is added only for that
            // exact error text, with any whitespace between the words.
            if (targetException.getMessage() != null && targetException.getMessage().matches("git:\\s+fatal:\\s+bad\\s+revision\\s+'HEAD'")){
                errorMessage += " Git repo appears to be empty or in a detached HEAD state.";
            }
            CollaboratorUI.openError(getShell(), errorMessage, targetException, false, true);
            setErrorMessage(errorMessage);
            // Marks the page incomplete, so the wizard cannot finish under the default
            // Wizard.canFinish.
            setPageComplete(false);
        }
        catch (InterruptedException e) {
            // An interruption is only logged, and the maps keep whatever the runnable had filled.
            CollaboratorUI.log("Interrupted initializing changed files", e);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // Removes the adapter factory registered in createControl, so the platform stops calling
        // getAdapter on a disposed page.
        Platform.getAdapterManager().unregisterAdapters(this);
    }

    /**
     * Removes every filter, then puts the SCM filter back only while "show unchanged" is off. The
     * filter is null until the deferred setup in createControl has run.
     */
    protected void resetFilters() {
        block.treeViewer.resetFilters();
        if (!block.showUnchangedFilesCheckBox.getSelection() && scmFilter != null) {
            block.treeViewer.addFilter(scmFilter);
        }
    }

    public void createControl(Composite parent) {
        block = new ChangesSelectionBlock(parent, SWT.NONE);
        setControl(block);

        // Registers this page as the adapter factory for fileType, so adapting any F object
        // reaches getAdapter.
        Platform.getAdapterManager().registerAdapters(this, fileType);

        // Runs later on the UI thread, after createControl has returned. It then fills the
        // modified maps and builds the providers, the filter and the initial checks.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                initializeModifiedFiles();
                // The reverted files are usually still empty here, so the decorator starts with no
                // reverted checkouts until refreshRevertedFilter replaces it.
                scmDecorator = new ChangedAndRevertedLabelDecorator(revertedFileToCheckout.values());

                block.treeViewer.setLabelProvider(getLabelProvider(scmDecorator));
                block.treeViewer.setSorter(getSorter());

                treeProvider = getContentProvider(modifiedFileToCheckout.keySet());
                block.treeViewer.setContentProvider(treeProvider);

                block.treeViewer.setInput(roots);
                // Sets.union is a live view, but over the key sets of the maps current at this
                // moment. Because the scans later assign new maps, refreshRevertedFilter has to
                // build a fresh filter.
                scmFilter = new ChangedAndRevertedFilter(Sets.union(modifiedFileToCheckout.keySet(), revertedFileToCheckout.keySet()), treeProvider);

                setCheckedAndReveal(modifiedFileToCheckout.keySet());
                
                // Toggling "show unchanged" reapplies the filters and re-expands the checked
                // leaves, so checked files stay visible.
                SelectionListener filtersListener = new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        resetFilters();
                        block.treeViewer.expandCheckedLeaves();
                    }
                };
                
                block.showUnchangedFilesCheckBox.addSelectionListener(filtersListener);
            }
        });
    }

    protected abstract ILabelProvider getLabelProvider(final ChangedAndRevertedLabelDecorator scmDecorator);
    protected abstract ViewerSorter getSorter();
    protected abstract ITreeContentProvider getContentProvider(Collection<F> modifiedFiles);

    /**
     * Turns "show unchanged" on when there are no SCM files, or when some initial selection file
     * is not among them and would otherwise be hidden. For example, SCM files {a, b} and initial
     * files {a, c} give containsAll false, so unchanged files are shown. It then checks the SCM
     * files inside the initial folders plus every initial file.
     */
    private void setCheckedAndReveal(Collection<F> scmFiles) {
        boolean showUnchangedFiles;
        if (scmFiles.isEmpty()) {
            showUnchangedFiles = true;
        }
        else {
            showUnchangedFiles = !scmFiles.containsAll(initialSelectionFiles);
        }
        block.showUnchangedFilesCheckBox.setSelection(showUnchangedFiles);
        // Must follow setSelection, because resetFilters reads the checkbox state.
        resetFilters();
        block.treeViewer.setCheckedElements(Lists.newArrayList(Iterables.concat(
            filterInitialSelection(scmFiles),
            initialSelectionFiles
        )).toArray());

        block.treeViewer.expandCheckedLeaves();
    }

    /**
     * Recomputes the checks each time the page becomes visible. SCM errors are shown in a dialog
     * and not rethrown.
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (!visible) {
            return;
        }

        try {
            initializeChecks();
        }
        catch (ScmCommunicationException e) {
            CollaboratorUI.openError(getShell(), "Error initializing checks", e, false, true);
        }
    }

    /**
     * Saves the current checked leaves as the initial selection first, so the user's choices
     * survive the re-check. getWizard() must be an AddToReviewWizard, or the cast fails.
     */
    protected void initializeChecks() throws ScmCommunicationException {
        updateInitialSelectionFiles(getCheckedFiles());

        ReviewInfo reviewInfo = ((AddToReviewWizard)getWizard()).reviewPage.getReviewInfo();
        if (reviewInfo == null) {return;}

        // The cache is set only after every step succeeds, so a failed recomputation is retried on
        // the next call.
        if (!reviewInfo.equals(reviewInfoCache)) {

            resetRevertedFilesJson(reviewInfo);
            refreshRevertedFilter();

            setCheckedAndReveal((getModifiedAndRevertedFiles()));
            
            reviewInfoCache = reviewInfo;
        }
    }

    /**
     * Fetches the local paths the review already holds for this client's host GUID, then rescans
     * every root for reverted files with the same 90/10 progress split. If the JSON call fails,
     * the error is shown and previouslyModifiedFiles stays null, which is still passed to
     * getRevertedFiles.
     */
    protected void resetRevertedFilesJson(ReviewInfo reviewInfo) throws ScmCommunicationException {
        String hostGuid = PrefsHelper.getPrefs().getClientGuid();

        List<File> reviewLocalPaths = null;
        try
        {
            JsonBatchCommand jsonBatchCommand = new JsonBatchCommand();
            CollaboratorJsonApi jsonApi = jsonBatchCommand.getCollaboratorJsonApi();
            LocalFilesRequest filesRequest = JsonUtils.create(LocalFilesRequest.class);
            filesRequest.setReviewId(reviewInfo.getReviewId());
            filesRequest.setHostGuid(hostGuid);

            List<String> paths = jsonApi.reviewApi().reviewMaterialsApi().getLocalFiles(reviewInfo.getReviewId(), hostGuid);
            reviewLocalPaths = DataModelUtils.getReviewLocalPaths(paths);
        }
        catch (CollabClientException e)
        {
            CollaboratorUI.openError(getShell(), "JSON protocol error in getLocalFiles", e, false, false);
        }
        // This is a final copy, so the anonymous runnable can capture it.
        final List<File> previouslyModifiedFiles = reviewLocalPaths;

        try {
            getContainer().run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException {
                    revertedFileToCheckout = new HashMap<F, IScmLocalCheckout>();
                    IteratorWithProgress<? extends C> rootItr = IteratorWithProgress.getIterator(roots, "Calculating reverted files", new SubProgressMonitor(monitor, 90));
                    while (rootItr.hasNext()) {
                        try {
                            // Each root receives the current modified checkouts and the review's
                            // earlier paths, and later roots win for duplicate files.
                            revertedFileToCheckout.putAll(getRevertedFiles(rootItr.next(), modifiedFileToCheckout.values(), previouslyModifiedFiles, rootItr.getIterationProgressMonitor()));
                        }
                        catch (ScmCommunicationException e) {
                            throw new InvocationTargetException(e);
                        }
                    }

                    revertedFileToState = new HashMap<F, IScmCommitInfo.State>();
                    IteratorWithProgress<Map.Entry<F, IScmLocalCheckout>> entryItr = IteratorWithProgress.getIterator(revertedFileToCheckout.entrySet(), "Calculating state of reverted files", new SubProgressMonitor(monitor, 10));
                    while (entryItr.hasNext()) {
                        Map.Entry<F, IScmLocalCheckout> entry = entryItr.next();
                        try {
                            revertedFileToState.put(entry.getKey(), entry.getValue().getState(entryItr.getIterationProgressMonitor()));
                        }
                        catch (ScmCommunicationException e) {
                            throw new InvocationTargetException(e);
                        }
                    }
                }
            });
        }
        catch (InvocationTargetException e) {
            // ensure we report any errors retrieving Reverted Files
            if (e.getTargetException() instanceof ScmCommunicationException)
            {
                throw (ScmCommunicationException)e.getTargetException();
            }

            // Any other cause, like an interruption, is only logged, and the reverted maps keep
            // whatever the runnable had filled.
            CollaboratorUI.log("Could not get Reverted Files", e);
        }
        catch (InterruptedException e) {
            CollaboratorUI.log("Could not get Reverted Files", e);
        }
    }

    /**
     * With the control created, the selection is every checked tree element after refreshing the
     * checks. Without it, the maps are computed directly and getDefaultSelection stands in for the
     * checks. Selected files found in the maps are then replaced by their checkouts, and the
     * HashSet merges checkouts shared by several files. For example, files {a, b, x}, with a and b
     * modified under checkout k1 and x in neither map, give checkouts {k1} and unmapped files {x}.
     */
    public IScmChangeAdapter getSelectedChangesAdapter() throws ScmCommunicationException {
        Collection<F> files;
        if (isControlCreated()) {
            initializeChecks();
            files = getCheckedElements();
        }
        else {
            initializeModifiedFiles();
            ReviewInfo reviewInfo = ((AddToReviewWizard)getWizard()).reviewPage.getReviewInfo();
            if (reviewInfo != null) {
                resetRevertedFilesJson(reviewInfo);
            }
            files = getDefaultSelection(modifiedFileToCheckout.keySet(), revertedFileToCheckout.keySet());
        }

        Collection<IScmLocalCheckout> modifiedAndRevertedCheckouts = new HashSet<IScmLocalCheckout>();
        modifiedAndRevertedCheckouts.addAll(Maps.filterKeys(modifiedFileToCheckout, Predicates.in(files)).values());
        // Removing the modified files before the reverted lookup means a file in both maps adds
        // only its modified checkout.
        files.removeAll(modifiedFileToCheckout.keySet());
        modifiedAndRevertedCheckouts.addAll(Maps.filterKeys(revertedFileToCheckout, Predicates.in(files)).values());
        files.removeAll(revertedFileToCheckout.keySet());
        return doGetSelectedChangesAdapter(modifiedAndRevertedCheckouts, files);
    }

    protected abstract IScmChangeAdapter doGetSelectedChangesAdapter(Collection<? extends IScmLocalCheckout> modifiedAndRevertedChecoutus, Collection<? extends R> unmappedFiles);

    /**
     * Returns a mutable HashSet, which getSelectedChangesAdapter relies on when it removes mapped
     * files. It holds the modified and reverted files inside the initial folders plus every
     * initial file.
     */
    private Collection<F> getDefaultSelection(Set<F> modifiedFiles, Set<F> revertedFiles) {
        Collection<F> defaultSelection = new HashSet<F>();
        Iterables.addAll(defaultSelection, filterInitialSelection(Iterables.concat(modifiedFiles, revertedFiles)));
        defaultSelection.addAll(initialSelectionFiles);
        return defaultSelection;
    }

    
    protected abstract Map<F, IScmLocalCheckout> getRevertedFiles(C root, Collection<IScmLocalCheckout> modifiedLocalCheckouts, List<File> previouslyModifiedFiles, IProgressMonitor monitor) throws ScmCommunicationException;
    
    /**
     * Answers only for instances of fileType and only for the two adapter types in getAdapterList.
     * The modified maps are checked first, so a file in both maps gets its modified checkout and
     * state. Everything else yields null.
     */
    public Object getAdapter(Object adaptableObject, Class adapterType) {
        if (!fileType.isInstance(adaptableObject)) {
            return null;
        }
        F file = (F)adaptableObject;
        if (adapterType == IScmLocalCheckout.class) {
            if (modifiedFileToCheckout.containsKey(file)) {
                return modifiedFileToCheckout.get(file);
            }
            else if (revertedFileToCheckout.containsKey(file)) {
                return revertedFileToCheckout.get(file);
            }
            else {
                return null;
            }
        }
        else if (adapterType == IScmCommitInfo.State.class) {
            if (modifiedFileToState.containsKey(file)) {
                return modifiedFileToState.get(file);
            }
            else if (revertedFileToState.containsKey(file)) {
                return revertedFileToState.get(file);
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    public Class[] getAdapterList() {
        return new Class[] {IScmLocalCheckout.class, IScmCommitInfo.State.class};
    }

    /**
     * A new filter and decorator are built over the current maps. The decorator is installed with
     * a new label provider at once, but the viewer's installed filter only changes on the next
     * resetFilters call.
     */
    private void refreshRevertedFilter() {
        scmFilter = new ChangedAndRevertedFilter(Sets.union(modifiedFileToCheckout.keySet(), revertedFileToCheckout.keySet()), treeProvider);
        scmDecorator = new ChangedAndRevertedLabelDecorator(revertedFileToCheckout.values());
        block.treeViewer.setLabelProvider(getLabelProvider(scmDecorator));
        block.treeViewer.refresh();
    }

    /**
     * Keeps only the modified or reverted files that are checked now. A newly found reverted file
     * that was not already checked is therefore dropped.
     */
    private Set<F> getModifiedAndRevertedFiles() {
        Set<F> scmFiles = new HashSet<F>(modifiedFileToCheckout.keySet());
        scmFiles.addAll(revertedFileToCheckout.keySet());
        removeUncheckedFiles(scmFiles);
        return scmFiles;
    }

    /**
     * getCheckedLeaves returns only checked leaf elements, while getCheckedElements below returns
     * every checked element, including any checked containers.
     */
    private Set<F> getCheckedFiles() {
        Object[] checkedLeaves = block.treeViewer.getCheckedLeaves();
        Set<F> checkedFiles = new HashSet<F>();
        
         for (Object checkedFile : checkedLeaves) {
            checkedFiles.add((F)checkedFile);
        }
        
        return checkedFiles;
    }

    private Set<F> getCheckedElements() {
         Object[] typelessCheckedElements = block.treeViewer.getCheckedElements();
         Set<F> checkedElements = new HashSet<F>();
        
         for (Object typelessCheckedElement : typelessCheckedElements) {
            checkedElements.add((F)typelessCheckedElement);
        }
        
        return checkedElements;
    }

    /**
     * Has the same effect as retaining only the files among the current checked leaves.
     */
    private void removeUncheckedFiles(Set<F> scmFiles) {
        Set<F> selectedFiles = getCheckedFiles();
        Set<F> uncheckedFiles = new HashSet<F>();

        for (F scmFile : scmFiles) {
            if (!selectedFiles.contains(scmFile)) {
                uncheckedFiles.add(scmFile);
            }
        }

        scmFiles.removeAll(uncheckedFiles);
    }

    /**
     * A null or empty set leaves the initial selection unchanged, so showing the page with nothing
     * checked keeps the earlier selection.
     */
    private void updateInitialSelectionFiles(Set initialFiles) {
        if (initialFiles != null && !initialFiles.isEmpty()) {
            initialSelectionFiles.clear();
            initialSelectionFiles.addAll(initialFiles);
        }
    }
}
