/*
 * Runs queued background tasks one at a time on a daemon worker thread and reports their progress
 * in the dialog's own progress part. The constructor rejects wizards that need no progress monitor
 * and creates the queue and worker. open starts the worker, runAsync enqueues tasks, and close
 * nulls the queue and interrupts the worker so it returns. One lock is shared by queued tasks and
 * forked run calls, so the two never drive the progress part at the same time.
 */
package com.welvitro.collaborator.ui.wizards;

import com.google.common.base.Preconditions;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.util.SafeProgressMonitorPart;
import com.welvitro.jface.AccumulatingProgressMonitor;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class ProgressWizardDialog extends TestableWizardDialog {
	/**
	 * Held by the worker while a queued task has a real monitor, and by every forked run call.
	 */
	private final Object progressIndicatorLock = new Object();
	/**
	 * Set to null by close; both worker loops test it to decide whether to keep going.
	 */
	private BlockingQueue<ISimpleRunnableWithProgress> queue;
	/**
	 * Daemon, so it never keeps the JVM alive; it is started only by open, so tasks queued earlier
	 * wait until then.
	 */
	private final Thread asyncWorker;
	private static final int pageMinWidth = 730;
	private static final int pageMinHeight = 620;

	/**
	 * Unlike IRunnableWithProgress, run declares no checked exceptions; the worker logs anything a
	 * task throws.
	 */
	public interface ISimpleRunnableWithProgress {
		void run(IProgressMonitor monitor);
	}

	public ProgressWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
		Preconditions.checkArgument(newWizard.needsProgressMonitor(), "Wizard doesn't need a progress monitor");

		queue = new LinkedBlockingQueue<ISimpleRunnableWithProgress>();

		asyncWorker = new AsyncWorkerThread();
		asyncWorker.setDaemon(true);
	}

	@Override
	public int open() {
		asyncWorker.start();
		// super.open may block until the dialog closes, so the worker has to be started first.
		return super.open();
	}

	@Override
	protected Point getInitialSize() {
		// Example: a 500x400 default grows to 730x620; on a 1920x1080 client area the caps are
		// 1728x972, so it stays; on 800x600 it shrinks to 720x540.
		Point size = super.getInitialSize();
		size.x = Math.max(size.x, pageMinWidth);
		size.y = Math.max(size.y, pageMinHeight);

		Rectangle clientArea = getShell().getDisplay().getPrimaryMonitor().getClientArea();
		size.x = Math.min(size.x , clientArea.width - (clientArea.width / 10));
		size.y = Math.min(size.y, clientArea.height - (clientArea.height / 10));
		return size;
	}

	protected ProgressMonitorPart getProgressMonitor() {
		// The cast holds because createProgressMonitorPart always returns a ProgressMonitorPart.
		return (ProgressMonitorPart) super.getProgressMonitor();
	}

	public void runAsync(ISimpleRunnableWithProgress runnable) {
		queue.add(runnable);
	}

	@Override
	protected ProgressMonitorPart createProgressMonitorPart(Composite composite, GridLayout pmlayout) {
		// SWT.DEFAULT gives the progress indicator its default height.
		return new SafeProgressMonitorPart(composite, pmlayout, SWT.DEFAULT) {
			/**
			 * Keeps the progress part always visible, whatever visibility is requested.
			 */
			@Override
			public void setVisible(boolean visible) {
				super.setVisible(true);
			}
		};
	}

	@Override
	public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable) throws
			InvocationTargetException, InterruptedException {
		// Only forked runs take the lock; a non-forked run goes straight to the superclass.
		if (!fork) {
			super.run(fork, cancelable, runnable);
			return;
		}
		super.run(fork, cancelable, new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				// Waits for any queued task now reporting progress, then keeps new queued tasks
				// from starting a monitored run until this runnable ends.
				synchronized (progressIndicatorLock) {
					runnable.run(monitor);
				}
			}
		});

	}

	@Override
	public boolean close() {
		boolean result = super.close();
		if (result) {
			// Cleared before the interrupt, so the worker's catch block sees a null queue and
			// returns instead of logging and looping.
			queue = null;

			//make sure the worker thread actually quits
			asyncWorker.interrupt();
		}
		return result;
	}

	private class AsyncWorkerThread extends Thread {
		@Override public void run() {
			// Polls every 500 ms, because the worker starts before super.open builds the dialog
			// and the progress part may not exist yet.
			while (queue != null && getProgressMonitor() == null) {
				try {
					//wait for the progress monitor to exist...
					sleep(500);
				} catch (InterruptedException e) {
					if (queue == null) {
						return;
					}
					CollaboratorUI.log("Async worker thread interrupted", e);
					// Clears the interrupt flag, so the next sleep or take does not throw again at
					// once.
					interrupted();
				}
			}
			while (queue != null) {
				try {
					// Blocks until a task is queued; the interrupt from close wakes it.
					ISimpleRunnableWithProgress runnable = queue.take();
					ProgressMonitorPart progressPart = getProgressMonitor();
					if (progressPart == null) {
						runnable.run(new NullProgressMonitor());
					} else {
						synchronized (progressIndicatorLock) {
							IProgressMonitor monitor = new AccumulatingProgressMonitor(progressPart, progressPart.getDisplay());
							try {
								runnable.run(monitor);
							}
							finally {
								// In a finally block, so the monitor is finished even when the
								// task throws.
								monitor.done();
							}
						}
					}
				} catch (InterruptedException e) {
					if (queue == null) {
						return;
					}
					CollaboratorUI.log("Async worker thread interrupted", e);
					interrupted();
				}
				catch (Throwable e) {
					CollaboratorUI.log("Error running operation", e);
				}
			}
		}
	}
}
