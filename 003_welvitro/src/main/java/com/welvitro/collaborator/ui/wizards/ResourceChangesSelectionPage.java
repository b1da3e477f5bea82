package com.welvitro.collaborator.ui.wizards;

import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.scm.AbstractFilesChangeAdapter;
import com.welvitro.collaborator.scm.IScmChangeAdapter;
import com.welvitro.collaborator.ui.changes.ChangedAndRevertedLabelDecorator;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.none.NoneSystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * The changes page for workspace resources: the tree shows the roots (projects or folders) with
 * their files, the modified ones (and those of them the review holds that are now reverted)
 * decorated, and deleted files that no longer exist on disk among them.
 */
public class ResourceChangesSelectionPage extends AbstractFileChangesSelectionPage<IResource, IContainer, IFile> {
	/**
	 * SCMs tried when the options name none. NoneSystem is last, so a folder under no SCM still
	 * gets a configuration.
	 */
	private static final List<IScmSystem> DETECT_SCMS = new ArrayList<IScmSystem>(ScmUtils.SCMS);
	static {
		DETECT_SCMS.add(NoneSystem.INSTANCE);
	}

	private final IScmOptions options;
	/**
	 * One working copy per root, found once. These roots are also the ones getRoot searches.
	 */
	private final Map<IContainer, IScmClientConfiguration> clientConfigs = new HashMap<IContainer, IScmClientConfiguration>();
	/** The reverted files' checkouts last found, by root, which the labels show as reverted. */
	private final Map<IContainer, Collection<IScmLocalCheckout>> revertedCheckouts = new HashMap<IContainer, Collection<IScmLocalCheckout>>();
	/**
	 * Built lazily from revertedCheckouts, and dropped whenever they change.
	 */
	private ChangedAndRevertedLabelDecorator revertedDecorator;

	/**
	 * @param roots the folders to show
	 * @param initialSelectionFolders the folders under which the modified files start checked
	 * @param initialSelectionFiles the files that start checked
	 */
	public ResourceChangesSelectionPage(Iterable<? extends IContainer> roots, Iterable<? extends IContainer> initialSelectionFolders,
			Iterable<? extends IFile> initialSelectionFiles, IScmOptions options) {
		super(roots, initialSelectionFolders, initialSelectionFiles, IFile.class);
		this.options = options;
	}

	public String getSuggestedNewReviewTitle() {
		return null;
	}

	@Override
	protected boolean contains(IContainer root, IResource resource) {
		// Workspace paths are compared segment by segment, so /p/a holds /p/a/b but not /p/ab.
		return root.getFullPath().isPrefixOf(resource.getFullPath());
	}

	/**
	 * @return the working copy that holds the root, found with the SCM options, else with the
	 *         first SCM that controls the root's folder, else no SCM
	 */
	private synchronized IScmClientConfiguration getClientConfig(IContainer root, IProgressMonitor monitor) {
		// Synchronized like getRoot, which reads the same map.
		IScmClientConfiguration clientConfig = clientConfigs.get(root);
		if (clientConfig == null) {
			try {
				clientConfig = ScmUtils.requireScm(root.getLocation().toFile(), options, null, monitor, DETECT_SCMS);
			} catch (ScmConfigurationException e) {
				// Rethrown as the exception the callers declare, keeping the message and cause.
				throw new ScmCommunicationException(e.getMessage(), e);
			}
			// Only found configurations are stored. A failure is not cached, so the next call
			// tries again.
			clientConfigs.put(root, clientConfig);
		}
		return clientConfig;
	}

	/**
	 * @return the workspace file at the local path under the root; null when the path is not under
	 *         the root
	 */
	private static IFile toWorkspaceFile(IContainer root, File localPath) {
		IPath rootLocation = root.getLocation();
		if (rootLocation == null) {
			return null;
		}
		try {
			// Both paths are canonical, so links and ".." parts do not break the prefix test.
			String rootPath = rootLocation.toFile().getCanonicalPath();
			String path = localPath.getCanonicalPath();
			// The separator keeps /work/app from holding /work/app2/X.java. The root itself is not
			// a file under it.
			if (!path.startsWith(rootPath + File.separator)) {
				return null;
			}
			// For root /work/app and path /work/app/src/A.java, this is the root's file
			// src/A.java.
			return root.getFile(new Path(path.substring(rootPath.length() + 1)));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Falls back to the absolute path so that a file that can't be resolved still gives a key.
	 */
	private static String canonicalPath(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	@Override
	protected Map<IFile, IScmLocalCheckout> getModifiedFiles(IContainer root, IProgressMonitor monitor) throws ScmCommunicationException {
		Map<IFile, IScmLocalCheckout> modifiedFiles = new HashMap<IFile, IScmLocalCheckout>();
		if (root.getLocation() == null) {
			return modifiedFiles;
		}
		// Checkouts that toWorkspaceFile puts outside the root are dropped.
		for (IScmLocalCheckout checkout : getClientConfig(root, monitor).getModifiedCheckouts(root.getLocation().toFile(), monitor)) {
			IFile file = toWorkspaceFile(root, checkout.getLocalPath());
			if (file != null) {
				modifiedFiles.put(file, checkout);
			}
		}
		return modifiedFiles;
	}

	/**
	 * A file the review holds from this host that is under the root, exists, and is no longer
	 * modified, is reverted.
	 */
	@Override
	protected Map<IFile, IScmLocalCheckout> getRevertedFiles(IContainer root, Collection<IScmLocalCheckout> modifiedLocalCheckouts,
			List<File> previouslyModifiedFiles, IProgressMonitor monitor) throws ScmCommunicationException {
		Map<IFile, IScmLocalCheckout> revertedFiles = new HashMap<IFile, IScmLocalCheckout>();
		// Without earlier files nothing is reverted, and the stored set for this root stays as it
		// was.
		if (previouslyModifiedFiles == null || root.getLocation() == null) {
			return revertedFiles;
		}
		// Compared by canonical path on both sides, so one file reached by two paths still
		// matches.
		Set<String> modifiedPaths = new HashSet<String>();
		for (IScmLocalCheckout checkout : modifiedLocalCheckouts) {
			modifiedPaths.add(canonicalPath(checkout.getLocalPath()));
		}
		for (File previouslyModifiedFile : previouslyModifiedFiles) {
			IFile file = toWorkspaceFile(root, previouslyModifiedFile);
			if (file != null && file.exists() && !modifiedPaths.contains(canonicalPath(previouslyModifiedFile))) {
				revertedFiles.put(file, getClientConfig(root, monitor).getLocalCheckout(previouslyModifiedFile, monitor));
			}
		}
		// Replaces this root's set and drops the decorator under the same lock, so the next label
		// uses every root's latest set.
		synchronized (this) {
			revertedCheckouts.put(root, new ArrayList<IScmLocalCheckout>(revertedFiles.values()));
			revertedDecorator = null;
		}
		return revertedFiles;
	}

	/**
	 * The labels follow the reverted files found last, rather than those known when the labels
	 * were made (none).
	 */
	@Override
	protected ILabelProvider getLabelProvider(final ChangedAndRevertedLabelDecorator scmDecorator) {
		return new DecoratedResourceLabelProvider();
	}

	/**
	 * All roots' reverted checkouts go into one decorator, rebuilt only after a set changes.
	 */
	private synchronized ChangedAndRevertedLabelDecorator getRevertedDecorator() {
		if (revertedDecorator == null) {
			List<IScmLocalCheckout> checkouts = new ArrayList<IScmLocalCheckout>();
			for (Collection<IScmLocalCheckout> rootCheckouts : revertedCheckouts.values()) {
				checkouts.addAll(rootCheckouts);
			}
			revertedDecorator = new ChangedAndRevertedLabelDecorator(checkouts);
		}
		return revertedDecorator;
	}

	@Override
	protected ViewerSorter getSorter() {
		return new ViewerSorter() {
			@Override
			public int category(Object element) {
				// Folders before files.
				return element instanceof IContainer ? 0 : 1;
			}
		};
	}

	@Override
	protected ITreeContentProvider getContentProvider(Collection<IFile> modifiedFiles) {
		return new ResourceContentProvider(modifiedFiles);
	}

	/**
	 * Checked folders stand for the files under them that the tree shows; the files are added by
	 * themselves, without those that are among the checkouts already.
	 */
	@Override
	protected IScmChangeAdapter doGetSelectedChangesAdapter(Collection<? extends IScmLocalCheckout> modifiedAndRevertedCheckouts,
			Collection<? extends IResource> unmappedFiles) {
		// A checked file that is already a checkout is not added a second time.
		Set<String> checkoutPaths = new HashSet<String>();
		for (IScmLocalCheckout checkout : modifiedAndRevertedCheckouts) {
			checkoutPaths.add(canonicalPath(checkout.getLocalPath()));
		}
		// Keeps the tree's order, and holds a file once even when it is reached both by itself and
		// through its folder.
		Set<IFile> files = new LinkedHashSet<IFile>();
		for (IResource resource : unmappedFiles) {
			addFiles(resource, files);
		}
		List<IFile> otherFiles = new ArrayList<IFile>();
		for (IFile file : files) {
			// Only files with a location on disk are kept, which getFile below relies on.
			if (file.getLocation() != null && !checkoutPaths.contains(canonicalPath(file.getLocation().toFile()))) {
				otherFiles.add(file);
			}
		}
		return new AbstractFilesChangeAdapter<IFile>(modifiedAndRevertedCheckouts, otherFiles, options) {
			@Override
			protected File getFile(IFile file) {
				return file.getLocation().toFile();
			}

			@Override
			protected IScmLocalCheckout getCheckout(IFile file, IProgressMonitor progressMonitor) throws ScmCommunicationException {
				// The checkout comes from the working copy of the root the file is under, or of
				// its project.
				return getClientConfig(getRoot(file), progressMonitor).getLocalCheckout(getFile(file), progressMonitor);
			}
		};
	}

	/**
	 * Adds the file, or the files the tree shows under a folder that is checked as a whole.
	 */
	private void addFiles(Object resource, Set<IFile> files) {
		// A grayed folder is only partly checked and adds nothing by itself. block is null before
		// the controls exist.
		if (resource instanceof IFile) {
			files.add((IFile) resource);
		} else if (resource instanceof IContainer && block != null && !block.treeViewer.getGrayed(resource)) {
			// Only the children the tree shows are added.
			for (Object child : block.treeViewer.getFilteredChildren(resource)) {
				addFiles(child, files);
			}
		}
	}

	/**
	 * @return the root the resource is under; its project when none is
	 */
	private synchronized IContainer getRoot(IResource resource) {
		// Only roots whose configuration has already been found are searched.
		for (IContainer root : clientConfigs.keySet()) {
			if (contains(root, resource)) {
				return root;
			}
		}
		return resource.getProject();
	}

	/**
	 * Workbench labels and icons, with the SCM state added. Each element's decorated icon is kept
	 * until the element is decorated again or the provider is disposed.
	 */
	private class DecoratedResourceLabelProvider extends LabelProvider {
		private final WorkbenchLabelProvider workbenchLabelProvider = new WorkbenchLabelProvider();
		/**
		 * The decorated images belong to this provider and are disposed by it. The workbench's own
		 * images are not.
		 */
		private final Map<Object, Image> images = new HashMap<Object, Image>();

		@Override
		public String getText(Object element) {
			return getRevertedDecorator().decorateText(workbenchLabelProvider.getText(element), element);
		}

		@Override
		public Image getImage(Object element) {
			Image image = workbenchLabelProvider.getImage(element);
			if (image == null) {
				return null;
			}
			Image decorated = getRevertedDecorator().decorateImage(image, element);
			// At most one live decorated image per element. The image it replaces is disposed.
			Image previous = images.put(element, decorated);
			if (previous != null) {
				previous.dispose();
			}
			return decorated;
		}

		@Override
		public void dispose() {
			for (Image image : images.values()) {
				image.dispose();
			}
			images.clear();
			workbenchLabelProvider.dispose();
			super.dispose();
		}
	}

	/**
	 * The input is the collection of roots. A folder's children are its members, and the modified
	 * files that do not exist any more (deleted ones) with the folders that lead to them.
	 */
	private static class ResourceContentProvider implements ITreeContentProvider {
		/**
		 * For each folder, its children that no longer exist, taken from the modified files.
		 */
		private final Map<IContainer, Set<IResource>> missingChildren = new HashMap<IContainer, Set<IResource>>();
		private Collection<?> roots = new ArrayList<Object>();

		ResourceContentProvider(Collection<IFile> modifiedFiles) {
			for (IFile file : modifiedFiles) {
				IResource resource = file;
				// Walks up to the first existing resource. For deleted /p/a/b/C.java with a and b
				// gone, p gets a, a gets b, and b gets C.java.
				while (!resource.exists() && resource.getParent() != null) {
					IContainer parent = resource.getParent();
					if (!missingChildren.containsKey(parent)) {
						missingChildren.put(parent, new HashSet<IResource>());
					}
					missingChildren.get(parent).add(resource);
					resource = parent;
				}
			}
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Any input other than a collection shows an empty tree.
			roots = newInput instanceof Collection ? (Collection<?>) newInput : new ArrayList<Object>();
		}

		public Object[] getElements(Object inputElement) {
			return roots.toArray();
		}

		public Object[] getChildren(Object parentElement) {
			if (!(parentElement instanceof IContainer)) {
				return new Object[0];
			}
			IContainer container = (IContainer) parentElement;
			Set<IResource> children = new LinkedHashSet<IResource>();
			// A folder that is not accessible, such as a closed project or a deleted folder, shows
			// only its deleted files.
			if (container.isAccessible()) {
				try {
					for (IResource member : container.members()) {
						// Git's own folder is not a file of the project.
						if (!member.isTeamPrivateMember() && !".git".equals(member.getName())) {
							children.add(member);
						}
					}
				} catch (CoreException e) {
					// A folder that can't be read shows only its deleted files.
				}
			}
			if (missingChildren.containsKey(container)) {
				children.addAll(missingChildren.get(container));
			}
			return children.toArray();
		}

		public Object getParent(Object element) {
			// Roots have no parent in the tree, so walking up stops at them.
			if (!(element instanceof IResource) || roots.contains(element)) {
				return null;
			}
			return ((IResource) element).getParent();
		}

		public boolean hasChildren(Object element) {
			// Builds the children to decide, so a folder with only hidden members shows no expand
			// arrow.
			return getChildren(element).length > 0;
		}

		public void dispose() {
		}
	}
}
