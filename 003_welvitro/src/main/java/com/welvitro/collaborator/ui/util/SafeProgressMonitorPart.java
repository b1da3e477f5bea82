/*
 * A ProgressMonitorPart whose progress calls do nothing once the widget is disposed, so work that
 * keeps reporting after its container closes does not touch a disposed SWT control. Each override
 * checks isDisposed and only then delegates to the base class.
 */
package com.welvitro.collaborator.ui.util;

import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

public class SafeProgressMonitorPart extends ProgressMonitorPart
{
    public SafeProgressMonitorPart( Composite parent, Layout layout )
    {
        super( parent, layout );
    }

    public SafeProgressMonitorPart( Composite parent, Layout layout, int progressIndicatorHeight )
    {
        super( parent, layout, progressIndicatorHeight );
    }

    @Override
    public void beginTask( String name, int totalWork )
    {
        // The check runs on every call because the part can be disposed between one progress
        // report and the next.
        if( isDisposed() )
            return;

        super.beginTask( name, totalWork );
    }

    @Override
    protected void updateLabel()
    {
        if( isDisposed() )
            return;

        super.updateLabel();
    }

    @Override
    public void internalWorked( double work )
    {
        if( isDisposed() )
            return;

        super.internalWorked( work );
    }

    @Override
    public void done()
    {
        if( isDisposed() )
            return;

        super.done();
    }
}
