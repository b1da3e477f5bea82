/*
 * Gives a server-side compare element readable content by fetching bytes through a content
 * accessor, and declares those bytes as UTF-8 for the compare framework.
 */
package com.welvitro.collaborator.ui.review.compare;

import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.collaborator.ClientContentManager;
import com.welvitro.collaborator.Collaborator;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

/**
 * Server-side file with local content cache
 */
public class ServerContentCompareVersion extends ServerCompareVersion implements IEncodedStreamContentAccessor {
    private final ClientContentManager.IContentAccessor contentAccessor;

    public ServerContentCompareVersion(IVersion version, ClientContentManager.IContentAccessor contentAccessor) {
        super(version);
        this.contentAccessor = contentAccessor;
    }

    @Override
    public InputStream getContents() throws CoreException {
        try {
            // Each call asks the accessor for content; an IOException becomes an error-level
            // CoreException carrying the plugin ID, code 0 and the original exception.
            return contentAccessor.getContent();
        } catch (IOException e) {
            throw new CoreException(new Status(Status.ERROR, Collaborator.ID, 0, "Error loading content from cache", e));
        }
    }

    @Override
    public String getCharset() {
        // Fixed for every file, so the framework decodes all content from this element as UTF-8.
        return "UTF-8";
    }
}
