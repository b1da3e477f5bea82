/*
 * Shows product errors in a JFace ErrorDialog titled with the product name. The dialog is sized to
 * half the monitor's width. Under the message it can add a link to the preferences, for
 * configuration errors, and a link that saves the debug log. toStatus turns the error text and
 * throwable into the IStatus that the base dialog displays.
 */
package com.welvitro.collaborator.ui;

import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.collaborator.Collaborator;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class CollaboratorErrorDialog extends ErrorDialog {
    /**
     * Built once when the class loads, using the current product's support address. The <a> tags
     * mark the part of the SWT Link that can be clicked.
     */
    private static final String SAVE_LOG_LINK_PROMPT = "To get help with this problem, <a>save the error log</a> and send it to "
            + Product.current.getProductSupportEmail()
            + " along with a detailed description of what you were doing when the problem occurred.";

    private final boolean link;
    private final boolean saveLog;
    private final Throwable tbl;

    public CollaboratorErrorDialog(Shell shell, String error, Throwable tbl, boolean link, boolean saveLog) {
        // The display mask includes OK, INFO, WARNING and ERROR, so statuses of any of these
        // severities are shown.
        super(shell, CollaboratorUI.PRODUCT_NAME + " Error", error, toStatus(error, tbl), IStatus.OK | IStatus.INFO | IStatus.WARNING | IStatus.ERROR);
        this.tbl = tbl;
        this.link = link;
        this.saveLog = saveLog;
    }

    /**
     * Passing true for the changed flag makes the shell recompute its size instead of using cached
     * values. For example, a 1920-pixel-wide client area gives a width hint of 960.
     */
    protected Point getInitialSize() {
        Shell shell = getShell();
        // Width is half the monitor's client area; height of SWT.DEFAULT lets the shell compute it
        // from that width.
        return shell.computeSize(shell.getMonitor().getClientArea().width / 2, SWT.DEFAULT, true);
    }

    protected Control createDialogArea(Composite composite) {
        final Composite dialogArea = (Composite)super.createDialogArea(composite);
        // The links composite is created only when at least one link will go into it. The same two
        // conditions are checked again below to decide which links to add. The preferences link
        // needs a throwable, the link flag and a throwable that Collaborator classifies as a
        // configuration error.
        if ((tbl != null && link && Collaborator.isConfigError(tbl)) || saveLog) {
            Composite linksComposite = new Composite(dialogArea, SWT.NONE);
            GridLayout linksLayout = new GridLayout();
            linksLayout.marginHeight = 0;
            linksLayout.marginWidth = 0;
            linksComposite.setLayout(linksLayout);
            GridData linksLayoutData = new GridData(SWT.DEFAULT, SWT.DEFAULT, true, true);
            // Spans two columns of the dialog area's grid, so the links sit below the full width
            // of the message.
            linksLayoutData.horizontalSpan = 2;
            linksComposite.setLayoutData(linksLayoutData);

            if (tbl != null && link && Collaborator.isConfigError(tbl)) {
                ErrorUI.createPrefsLink(linksComposite);
            }

            if (saveLog) {
                Link saveLogLink = new Link(linksComposite, SWT.NONE);
                saveLogLink.setLayoutData(new GridData(SWT.DEFAULT, SWT.DEFAULT, true, false));
                saveLogLink.setText(SAVE_LOG_LINK_PROMPT);
                saveLogLink.addSelectionListener(new SelectionAdapter(){
                    // The log is saved with this dialog's shell as the parent.
                    public void widgetSelected(SelectionEvent e) {
                        ErrorUI.saveDebugLog(getShell());
                    }
                });
            }
        }
        return dialogArea;
    }

    /**
     * A CoreException's own status is reused as it is. Otherwise the message comes from the
     * throwable, falling back to its toString when getMessage is null; a new IOException with no
     * message gives java.io.IOException. With no throwable, the error text is used, and
     * "Unspecified error" covers a null text. The built Status carries no exception.
     */
    private static IStatus toStatus(String error, Throwable tbl) {
        if (tbl instanceof CoreException) {
            return ((CoreException)tbl).getStatus();
        }
        String statusMessage;
        if (tbl != null) {
            statusMessage = StringUtils.defaultString(tbl.getMessage(), tbl.toString());
        }
        else {
            statusMessage = error;
        }
        return new Status(IStatus.ERROR, CollaboratorUI.ID, 0, StringUtils.defaultString(statusMessage, "Unspecified error"), null);
    }
}
