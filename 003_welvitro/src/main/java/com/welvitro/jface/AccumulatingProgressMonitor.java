package com.welvitro.jface;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;

/**
 * A progress monitor that may be used from any thread and forwards to a monitor of the user
 * interface (e.g. a ProgressMonitorPart) on the display's thread, without waiting for it. Work
 * and sub-task names reported before the display thread gets to them are coalesced into a single
 * update; the other calls are forwarded one by one, in order. Cancellation is read and set on the
 * wrapped monitor directly.
 */
public class AccumulatingProgressMonitor extends ProgressMonitorWrapper {
    private final Display display;
    /**
     * The pending update that later work and sub-task names are added to, or null when the next
     * one must be posted anew. Guarded by this.
     */
    private PendingUpdate pendingUpdate;

    public AccumulatingProgressMonitor(IProgressMonitor monitor, Display display) {
        super(monitor);
        // Checked at once, because every later call posts to the display.
        if (display == null) {
            throw new IllegalArgumentException("display must not be null");
        }
        this.display = display;
    }

    @Override
    public void beginTask(final String name, final int totalWork) {
        // Posted through post(), so that work reported afterwards is not merged into an update
        // queued before this call.
        post(new Runnable() {
            public void run() {
                getWrappedProgressMonitor().beginTask(name, totalWork);
            }
        });
    }

    @Override
    public void setTaskName(final String name) {
        post(new Runnable() {
            public void run() {
                getWrappedProgressMonitor().setTaskName(name);
            }
        });
    }

    @Override
    public synchronized void subTask(String name) {
        // The first name creates and posts an update. Later names before it runs only replace its
        // name, so only the latest is shown.
        if (pendingUpdate == null) {
            pendingUpdate = new PendingUpdate();
            pendingUpdate.subTask = name;
            postInOrder(pendingUpdate);
        } else {
            pendingUpdate.subTask = name;
        }
    }

    @Override
    public void worked(int work) {
        internalWorked(work);
    }

    @Override
    public synchronized void internalWorked(double work) {
        // Example: worked(1) three times before the display thread runs gives one
        // internalWorked(3).
        if (pendingUpdate == null) {
            pendingUpdate = new PendingUpdate();
            pendingUpdate.work = work;
            postInOrder(pendingUpdate);
        } else {
            pendingUpdate.work += work;
        }
    }

    @Override
    public void done() {
        post(new Runnable() {
            public void run() {
                getWrappedProgressMonitor().done();
            }
        });
    }

    @Override
    public void setBlocked(final IStatus reason) {
        post(new Runnable() {
            public void run() {
                AccumulatingProgressMonitor.super.setBlocked(reason);
            }
        });
    }

    @Override
    public void clearBlocked() {
        post(new Runnable() {
            public void run() {
                AccumulatingProgressMonitor.super.clearBlocked();
            }
        });
    }

    /**
     * Posts a call that must not be merged with others; work reported afterwards goes into a new
     * update, so the order of the calls is kept.
     */
    private synchronized void post(Runnable runnable) {
        pendingUpdate = null;
        postInOrder(runnable);
    }

    /**
     * Runs the runnable later on the display's thread; dropped once the display is gone.
     */
    private void postInOrder(Runnable runnable) {
        // Skips the exception in the usual case. The catch covers disposal between this check and
        // asyncExec.
        if (display.isDisposed()) {
            return;
        }
        try {
            display.asyncExec(runnable);
        } catch (SWTException e) {
            // The display was disposed meanwhile: there is nothing left to show progress on.
        }
    }

    /**
     * Work and the latest sub-task name gathered until the display thread forwards them.
     */
    private final class PendingUpdate implements Runnable {
        String subTask;
        double work;

        public void run() {
            String subTaskToShow;
            double workToShow;
            // Values are copied under the lock and forwarded outside it, so reporting threads do
            // not wait while the wrapped monitor updates.
            synchronized (AccumulatingProgressMonitor.this) {
                // Detached before forwarding, so what is reported from now on is posted anew.
                if (pendingUpdate == this) {
                    // Cleared only while still the pending one: a newer update posted after some
                    // call must keep gathering.
                    pendingUpdate = null;
                }
                subTaskToShow = subTask;
                workToShow = work;
            }
            IProgressMonitor monitor = getWrappedProgressMonitor();
            // Null when only work was reported.
            if (subTaskToShow != null) {
                monitor.subTask(subTaskToShow);
            }
            // An update holding only a sub-task name has no work to forward.
            if (workToShow > 0) {
                monitor.internalWorked(workToShow);
            }
        }
    }
}
