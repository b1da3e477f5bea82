/*
 * Supplies the label text and icon for review summary file entries in a viewer. The text is the
 * entry's name, with a notice appended for files whose source is Simulink. The icon is picked by
 * source: URL and Simulink files try the open-browser command's icon, and other files, or those
 * for which that lookup gives nothing, use the editor registry's icon for the file's base name.
 * Reverted, deleted, excluded, added and included files then get a corner overlay. Every image
 * comes from one resource manager owned by the provider, so all returned images stay valid only
 * until dispose.
 */
package com.welvitro.collaborator.ui.review.materials;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.Constants;
import com.welvitro.jface.LabelProvider2;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandImageService;

class ReviewSummaryFileLabelProvider extends LabelProvider2<ReviewSummaryFile> {
	/**
	 * Images created here are reference-counted against the shared JFace resources, and disposing
	 * this manager releases every image it handed out.
	 */
	private final LocalResourceManager imageManager = new LocalResourceManager(JFaceResources.getResources());

	public String getText(ReviewSummaryFile fileNode) {
		String text = fileNode.getName();

		IReviewSummaryFile file = fileNode.getFile();
		if (file.getFileSource() == FileSource.SIMULINK) {
			// The two tabs set the notice apart from the name in the label.
			text += "\t\t (This file was uploaded as a Simulink archive, please use web version of Collaborator for review)";
		}

		return text;
	}

	public Image getImage(ReviewSummaryFile fileNode) {
		IReviewSummaryFile file = fileNode.getFile();

		ImageDescriptor imageDesc = null;
		if (file.getFileSource() == FileSource.URL || file.getFileSource() == FileSource.SIMULINK) {
			ICommandImageService imageService = PlatformUI.getWorkbench().getService(
					ICommandImageService.class);
			imageDesc = imageService.getImageDescriptor(CollaboratorUI.COMMAND_OPEN_BROWSER);
		}
		// A platform whose browser command has no icon gives none: the registry's icon for the
		// name then, as for files.
		if (imageDesc == null) {
			IWorkbench workbench = PlatformUI.getWorkbench();
			IEditorRegistry editorRegistry = workbench.getEditorRegistry();

			// FilenameUtils.getName drops the directories, e.g. "src/a/Foo.java" becomes
			// "Foo.java", so the icon follows the editor associated with that name.
			imageDesc = editorRegistry.getImageDescriptor(FilenameUtils.getName(file.getPath()));
		}
		Image image = imageManager.createImage(imageDesc);

		// The visitor maps the change type to an overlay key, and every type other than reverted,
		// deleted, excluded, added and included returns null, meaning no overlay.
		String decorationKey = file.getChangeType().accept(new ChangeType.IChangeTypeVisitor<String>() {
			@Override
			public String visitUploaded() {
				return null;
			}

			public String visitUnknown() {
				return null;
			}

			public String visitReverted() {
				return Constants.IMG_REVERTED_OVERLAY;
			}

			@Override
			public String visitReviewed() {
				return null;
			}

			@Override
			public String visitModified() {
				return null;
			}

			@Override
			public String visitIntegrated() {
				return null;
			}

			@Override
			public String visitDeleted() {
				return Constants.IMG_DELETED_OVERLAY;
			}

			@Override
			public String visitExcluded() {
				return Constants.IMG_EXCLUDED_OVERLAY;
			}

			@Override
			public String visitBranched() {
				return null;
			}

			@Override
			public String visitAdded() {
				return Constants.IMG_ADDED_OVERLAY;
			}

			public String visitAddedDirectory() {
				return null;
			}

			public String visitExcludedDirectory() {
				return null;
			}

			public String visitIncluded() {
				return Constants.IMG_INCLUDED_OVERLAY;
			}

			public String visitIncludedDirectory() {
				return null;
			}

			public String visitIncludedDirectoryOnly() {
				return null;
			}
		});
		// A key that resolves to no descriptor leaves the base image undecorated.
		ImageDescriptor decorationDesc = decorationKey == null ? null : CollaboratorUI.getImageDescriptor(decorationKey);
		// The composite is also created through the manager, so it is freed with the base image on
		// dispose.
		if (decorationDesc != null)
			image = imageManager.createImage(new DecorationOverlayIcon(image, decorationDesc, IDecoration.BOTTOM_RIGHT));

		return image;
	}

	@Override
	public void dispose() {
		// Frees every image this provider returned, so the viewer must not draw them after this.
		imageManager.dispose();

		super.dispose();
	}
}
