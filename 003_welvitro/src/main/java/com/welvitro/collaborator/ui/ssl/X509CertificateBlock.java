/*
 * Holds one bordered, read-only, multi-line text control with both scroll bars, filling a grid
 * layout without margins.
 */
package com.welvitro.collaborator.ui.ssl;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * The area that shows a certificate chain as text; {@link X509CertificateViewer} fills it.
 */
public class X509CertificateBlock extends Composite {
    final Text text;

    public X509CertificateBlock(Composite parent, int style) {
        super(parent, style);
        setLayout(GridLayoutFactory.fillDefaults().create());
        text = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        // The hint asks for a preferred size of 500 by 250 pixels; grab lets the text take any
        // spare room in both directions.
        text.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).hint(500, 250).create());
    }
}
