/*
 * Wraps a collection's iterator so each element gets one unit of the monitor's work through its
 * own sub-monitor. next() opens the sub-monitor and checks cancellation; the following hasNext()
 * or next() closes it, so an element's processing must finish before the loop advances.
 */
package com.welvitro.progress;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Iterates a collection giving each element one unit of the monitor's work, available to the
 * element's processing as {@link #getIterationProgressMonitor()}.
 */
public class IteratorWithProgress<T> implements Iterator<T> {
    private final Iterator<T> iterator;
    private final IProgressMonitor monitor;
    private IProgressMonitor iterationMonitor;

    private IteratorWithProgress(Collection<T> items, String taskName, IProgressMonitor monitor) {
        this.iterator = items.iterator();
        this.monitor = monitor;
        // Total work is the element count; 3 items give 3 units, one per next().
        monitor.beginTask(taskName, items.size());
    }

    public static <T> IteratorWithProgress<T> getIterator(Collection<T> items, String taskName, IProgressMonitor monitor) {
        return new IteratorWithProgress<T>(items, taskName, monitor);
    }

    public boolean hasNext() {
        endIteration();
        boolean hasNext = iterator.hasNext();
        if (!hasNext) {
            // Finishes the whole task once the items run out.
            monitor.done();
        }
        return hasNext;
    }

    public T next() {
        endIteration();
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }
        // One unit of the parent; getIterationProgressMonitor() exposes it to the element's work.
        iterationMonitor = new SubProgressMonitor(monitor, 1);
        return iterator.next();
    }

    private void endIteration() {
        if (iterationMonitor != null) {
            iterationMonitor.done();
            iterationMonitor = null;
        }
    }

    /**
     * Null before the first next() and after hasNext() has closed the current one.
     */
    public IProgressMonitor getIterationProgressMonitor() {
        return iterationMonitor;
    }

    public void remove() {
        iterator.remove();
    }
}
