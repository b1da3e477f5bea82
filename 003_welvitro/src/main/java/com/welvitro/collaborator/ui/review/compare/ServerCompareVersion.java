/*
 * Presents a server-side file version to the Eclipse compare framework as a typed element. It
 * derives the name and type from the version's path and picks an icon by the file's source.
 */
package com.welvitro.collaborator.ui.review.compare;

import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.collaborator.ui.CollaboratorUI;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.ITypedElement;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandImageService;

/**
 * Provides basic presentation services for server-side file
 */
public class ServerCompareVersion implements ITypedElement {
    private final IVersion version;

    public ServerCompareVersion(IVersion version) {
        this.version = version;
    }

    public final IVersion getVersion() {
        return version;
    }

    @Override
    public Image getImage() {
        // URL and Simulink sources get the open-browser command's icon; every other source gets
        // the icon that CompareUI links to the file name.
        if (version.getFileSource() == FileSource.URL || version.getFileSource() == FileSource.SIMULINK) {
            IWorkbench workbench = PlatformUI.getWorkbench();
            ICommandImageService service = workbench.getService(ICommandImageService.class);
            // The shared resource manager gives the same image on every call.
            return JFaceResources.getResources().createImage(service.getImageDescriptor(CollaboratorUI.COMMAND_OPEN_BROWSER));
        }
        return CompareUI.getImage(getName());
    }

    @Override
    public String getName() {
        // Last segment of the path, e.g. src/a/Foo.java gives Foo.java.
        return FilenameUtils.getName(version.getPath());
    }

    @Override
    public String getType() {
        // Extension without the dot, e.g. Foo.java gives java; a path with no extension gives an
        // empty string.
        return FilenameUtils.getExtension(version.getPath());
    }
}
