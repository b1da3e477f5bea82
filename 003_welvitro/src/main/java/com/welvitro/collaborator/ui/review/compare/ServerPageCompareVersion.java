/*
 * Represents one page of a paged server-side version as its own compare element. It has a page
 * label, the workbench's generic file icon and png as its reported type.
 */
package com.welvitro.collaborator.ui.review.compare;

import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.collaborator.ClientContentManager;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Server-side version of paged view. Contents is one of pages by index
 */
public class ServerPageCompareVersion extends ServerContentCompareVersion {
    /**
     * Zero-based page index; the name shows it one-based, so page 0 is labelled Page 1.
     */
    private final int page;

    public ServerPageCompareVersion(IVersion version, int page, ClientContentManager.IContentAccessor contentAccessor) {
        super(version, contentAccessor);
        this.page = page;
    }

    int getPage() {
        return page;
    }

    @Override
    public String getName() {
        return "Page " + (page + 1);
    }

    @Override
    public Image getImage() {
        return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
    }

    @Override
    public String getType() {
        return "png";
    }
}
