/*
 * Computes line-level differences between a left, a right and an optional ancestor document for
 * the compare merge viewer. It repeats the base merger's diff pass but hands the range search to
 * an abstract method that receives plain line arrays. doDiff and findDiff both build line
 * comparators, run the range search inside a cancellable progress runnable, then turn each line
 * range into character offsets and a Diff object. The base class keeps the needed fields, methods
 * and Diff constructor private, so all access to its state goes through small reflection helpers
 * that look the member up by name and signature on every call. doDiff replaces the base class's
 * change-diff and all-diff lists, while findDiff stores nothing and only builds diffs until one
 * covers the requested position.
 */
package com.welvitro.collaborator.ui.review.compare;

import com.google.common.base.Function;
import com.welvitro.collaborator.ui.CollaboratorUI;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.contentmergeviewer.ITokenComparator;
import org.eclipse.compare.internal.CompareMessages;
import org.eclipse.compare.internal.DocLineComparator;
import org.eclipse.compare.internal.merge.DocumentMerger;
import org.eclipse.compare.rangedifferencer.IRangeComparator;
import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * Re-implements the diff computation of DocumentMerger, reaching its private
 * members through reflection, so that subclasses can supply the line ranges
 * via {@link #findRanges(IProgressMonitor, String[], String[], String[])}.
 */
public abstract class ExtensibleDocumentMerger extends DocumentMerger {

	/**
	 * The input is passed straight to DocumentMerger, which holds the documents and regions that
	 * the reflective getDocument and getRegion calls later read back.
	 */
	public ExtensibleDocumentMerger(IDocumentMergerInput input) {
		super(input);
	}

	/**
	 * Default implementation that takes three linecomparators, reads the lines from
	 * them and returns the result of calling {@link #findRanges(IProgressMonitor, String[], String[], String[])}
	 * on the lines.
	 */
	protected RangeDifference[] findRanges(IProgressMonitor pm, DocLineComparator ancestor, DocLineComparator left, DocLineComparator right) {
		// The 100 ticks are split 20/20/20 for reading the three line sets and 40 for the range
		// search. Example: once the left lines are read, 40 of 100 ticks are used.
		SubMonitor progress = SubMonitor.convert(pm, 100);
		String[] ancestorLines = getLines(ancestor, progress.newChild(20));
		String[] leftLines = getLines(left, progress.newChild(20));
		String[] rightLines = getLines(right, progress.newChild(20));

		// A null comparator (no ancestor) arrives here as an empty array, so subclasses must treat
		// a zero-length ancestor as a two-way comparison rather than expect null.
		return findRanges(progress.newChild(40), ancestorLines, leftLines, rightLines );
	}

	/**
	 * Given the specified three lists of lines, return a list of {@link RangeDifference}s. See
	 * eclipse's javadocs for DocumentMerger#findRanges(IProgressMonitor, DocLineComparator,
	 * DocLineComparator, DocLineComparator) for more information.
	 */
	protected abstract RangeDifference[] findRanges(IProgressMonitor monitor, String [] ancestorLines, String[] leftLines, String[] rightLines );


	/**
	 * Gets the lines.
	 */
	private String[] getLines(DocLineComparator lineComparator, IProgressMonitor monitor) {
		// A missing comparator yields a shared empty array, and the monitor is left untouched in
		// that case.
		if(lineComparator == null) return ArrayUtils.EMPTY_STRING_ARRAY;
		// The range count is the number of lines in the comparator's region, so the returned array
		// has exactly this length, with index i holding line i.
		final int numLines = lineComparator.getRangeCount();
		monitor.beginTask("Reading lines", numLines);
		Function<Integer, String> lineReader = null;
		try {
			// The single-argument extract is tried first. Class.getDeclaredMethod searches only
			// DocLineComparator itself, so an inherited method of that name would not be found
			// here.
			final Method extractMethod = DocLineComparator.class.getDeclaredMethod("extract", int.class);
			extractMethod.setAccessible(true);
			// The reader wraps reflection failures in an unchecked exception, because
			// Function.apply cannot declare checked exceptions. The wrapped exception then aborts
			// the whole line read.
			lineReader = new Function<Integer, String>() {
				public String apply(Integer lineNo) {
					try {
						return (String) extractMethod.invoke(lineComparator, lineNo);
					} catch (InvocationTargetException e) {
						CollaboratorUI.log("Error generating diff", e);
						throw new RuntimeException("Error generating diff", e);
					} catch (IllegalAccessException e) {
						CollaboratorUI.log("Error generating diff", e);
						throw new RuntimeException("Error generating diff", e);
					}
				}
			};
		} catch(SecurityException e) {
			CollaboratorUI.log("Error generating diff", e);
			throw new RuntimeException("Error generating diff", e);
		} catch(NoSuchMethodException e) {
			// When extract(int) does not exist, the lookup falls back to the two-argument form
			// before giving up.
			try {
				// The fallback is always invoked with false as its second argument.
				final Method extractMethod = DocLineComparator.class.getDeclaredMethod("extract", int.class, boolean.class);
				extractMethod.setAccessible(true);
				lineReader = new Function<Integer, String>() {
					public String apply(Integer lineNo) {
						try {
							return (String) extractMethod.invoke(lineComparator, lineNo, false);
						} catch (InvocationTargetException e) {
							CollaboratorUI.log("Error generating diff", e);
							throw new RuntimeException("Error generating diff", e);
						} catch (IllegalAccessException e) {
							CollaboratorUI.log("Error generating diff", e);
							throw new RuntimeException("Error generating diff", e);
						}
					}
				};
			} catch(SecurityException e2) {
				CollaboratorUI.log("Error generating diff", e2);
				throw new RuntimeException("Error generating diff", e2);
			} catch(NoSuchMethodException e2) {
				// Both lookup failures are logged so that the absence of either signature is
				// visible. Only the second exception becomes the cause of the thrown error.
				CollaboratorUI.log("Error generating diff - couldn't find method DocLineComparator.extract(int)", e);
				CollaboratorUI.log("Error generating diff - couldn't find method DocLineComparator.extract(int, boolean)", e2);
				throw new RuntimeException("Error generating diff", e2);
			}
		}

		// Lines are read one at a time in index order, advancing the monitor by one per line. This
		// matches the numLines total given to beginTask.
		String[] lines = new String[numLines];
		for(int i = 0; i < numLines; ++i) {
			lines[i] = lineReader.apply(i);
			monitor.worked(1);
		}

		monitor.done();
		return lines;
	}

	/**
	 * Mirrors DocumentMerger.doDiff, except it replaces the logic in the
	 * runnable with a call to findRanges(IProgressMonitor, String[], String[], String[])
	 */
	public void doDiff() throws CoreException {
		try {
			// The change-diff list is cleared before anything else. An early return for a missing
			// document therefore still leaves an empty change list behind.
			setChangeDiffs(new ArrayList<Diff>());

			// 'L', 'R' and 'A' select the left, right and ancestor contributor in the base class's
			// private getDocument and getRegion.
			final IDocument lDoc= getDocument('L');
			final IDocument rDoc= getDocument('R');
			if (lDoc == null || rDoc == null)
				return;

			final Position lRegion= getRegion('L');
			final Position rRegion= getRegion('R');
			IDocument aDoc= null;
			Position aRegion= null;
			boolean threeWay= isThreeWay();
			// The ancestor is loaded only for a three-way compare that does not ignore the
			// ancestor. Otherwise aDoc stays null and every later ancestor step is skipped.
			if (threeWay && !isIgnoreAncestor()) {
				aDoc= getDocument('A');
				aRegion= getRegion('A');
			}

			// resetPositions is called even with a null ancestor document, relying on the base
			// method to accept null.
			resetPositions(lDoc);
			resetPositions(rDoc);
			resetPositions(aDoc);

			final boolean ignoreWhiteSpace= isIgnoreWhitespace();
			// All three comparators use the same whitespace setting, so line equality is judged
			// consistently across left, right and ancestor.
			final DocLineComparator sright= new DocLineComparator(rDoc, toRegion(rRegion), ignoreWhiteSpace);
			final DocLineComparator sleft= new DocLineComparator(lDoc, toRegion(lRegion), ignoreWhiteSpace);
			final DocLineComparator sancestor= aDoc != null ? new DocLineComparator(aDoc, toRegion(aRegion), ignoreWhiteSpace) : null;

			// compute line diffs
			final Object[] result= new Object[1];

			// These final copies, and the one-element result array, let the anonymous runnable
			// read the comparators and write its result back to this method.
			final DocLineComparator sa= sancestor;
			final DocLineComparator sl= sleft;
			final DocLineComparator sr= sright;
			// The base class's maxWork sizes the progress task for the runnable. It is static, so
			// the reflective invoke passes null as the receiver.
			int maxWork= maxWork(sa, sl, sr);
			// The runnable calls the comparator overload of findRanges, which reads the lines and
			// then calls the subclass's array overload.
			IRunnableWithProgress runnable= new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InterruptedException, InvocationTargetException {
					monitor.beginTask(CompareMessages.DocumentMerger_0, maxWork);
					try {
						result[0]= findRanges(monitor, sa, sl, sr);
					} catch (OutOfMemoryError e) {
						// An out-of-memory failure is turned into an InvocationTargetException, so
						// the caller takes the same fallback path as any other failure.
						System.gc();
						throw new InvocationTargetException(e);
					}
					// Cancellation is checked only after findRanges returns. A cancelled run then
					// leaves result unread, because the InterruptedException skips the assignment.
					if (monitor.isCanceled())
						throw new InterruptedException();
					monitor.done();
				}
			};

			RangeDifference[] e= null;
			try {
				// The runnable context from the compare configuration is asked to fork the work
				// and allow cancelling.
				getCompareConfiguration().getContainer().run(true, true, runnable);
				e= (RangeDifference[]) result[0];
			} catch (InvocationTargetException ex) {
				// problem occurred. Treat as binary diff.
				Diff diff= newDiff(null, RangeDifference.NOCHANGE, aDoc, aRegion, 0, aDoc != null ? aDoc.getLength() : 0, lDoc, lRegion, 0, lDoc.getLength(), rDoc, rRegion, 0, rDoc.getLength());
				ArrayList allDiffs= new ArrayList();
				allDiffs.add(diff);
				setAllDiffs(allDiffs);
				throw new CoreException(new Status(IStatus.ERROR, CompareUI.PLUGIN_ID, 0, CompareMessages.DocumentMerger_1, ex.getTargetException())); //$NON-NLS-0$
			} catch (InterruptedException ex) {
				// operation got canceled. Do nothing. Leave range diffs (i.e. token diffs) as is
			}

			// After a cancel, e is still null, so the all-diff list keeps its previous contents
			// while the change list stays the empty one set at the start.
			if (e == null)
				return;

			int ndiffs= e.length;
			ArrayList newAllDiffs= new ArrayList();

			for (int i= 0; i < ndiffs; i++) {

				RangeDifference es= e[i];

				int ancestorStart= 0, ancestorEnd= 0;
				if (sancestor != null) {
					// Without an ancestor comparator, the ancestor offsets stay 0..0.
					ancestorStart= sancestor.getTokenStart(es.ancestorStart());
					ancestorEnd= getTokenEnd2(sancestor, es.ancestorStart(), es.ancestorLength());
				}

				int leftStart= sleft.getTokenStart(es.leftStart());
				int leftEnd= getTokenEnd2(sleft, es.leftStart(), es.leftLength());

				int rightStart= sright.getTokenStart(es.rightStart());
				int rightEnd= getTokenEnd2(sright, es.rightStart(), es.rightLength());

				Diff diff= newDiff(null, es.kind(), aDoc, aRegion, ancestorStart, ancestorEnd, lDoc, lRegion, leftStart, leftEnd, rDoc, rRegion, rightStart, rightEnd);
				newAllDiffs.add(diff);

				// For a patch hunk, the base class's Diff-based useChange alone decides whether
				// the diff is recorded, with no text extraction or token diff.
				if (isPatchHunk()) {
					if (useChange(diff))
						recordChangeDiff(diff);
				} else if (ignoreWhiteSpace || useChange(es.kind())) { // WHITESPACE
					// Ancestor text is extracted only when an ancestor comparator exists, so a
					// stays null in a two-way compare.
					String a= null;
					if (sancestor != null) // get only if needed
						a= extract2(aDoc, sancestor, es.ancestorStart(), es.ancestorLength());
					String s= extract2(lDoc, sleft, es.leftStart(), es.leftLength());
					String d= extract2(rDoc, sright, es.rightStart(), es.rightLength());
					// With whitespace ignored, the diff is marked whitespace-only when every side
					// trims to empty. A null ancestor counts as empty.
					if (ignoreWhiteSpace) {
						// compare ignoring all white spaces
						if ((a == null || a.trim().length() == 0) && s.trim().length() == 0 && d.trim().length() == 0)
							setDiffIsWhitespace(diff, true);
					}
					// look further only if this is not a pure add
					if (useChange(diff)) { // WHITESPACE
						// Recording happens after the whitespace flag is set, so the Diff-based
						// useChange sees that flag when it decides.
						recordChangeDiff(diff);
						// A token-level diff runs only when both left and right text are
						// non-empty. Pure additions or deletions keep just the line-level diff.
						if (s.length() > 0 && d.length() > 0) { // WHITESPACE
							// instead of diff we could be using default
							// here
							if (a == null && sancestor != null) // get if not yet done
								a= extract2(aDoc, sancestor, es.ancestorStart(), es.ancestorLength());
							// The arguments go in ancestor, right, left order, which is the
							// parameter order of the base class's simpleTokenDiff.
							simpleTokenDiff(diff, aDoc, a, rDoc, d, lDoc, s);
						}
					}
				}

			}

			// The new list replaces the base class's all-diff list only after every range
			// converted without error.
			setAllDiffs(newAllDiffs);
		} catch (SecurityException e) {
			// Each reflection failure is logged and rethrown as a CoreException under the plugin
			// ID. IllegalArgumentException is caught too, although it is unchecked.
			CollaboratorUI.log("Error generating diff", e);
			throw new CoreException(new Status(IStatus.ERROR, CollaboratorUI.ID, "Error generating diff", e));
		} catch (IllegalArgumentException e) {
			CollaboratorUI.log("Error generating diff", e);
			throw new CoreException(new Status(IStatus.ERROR, CollaboratorUI.ID, "Error generating diff", e));
		} catch (NoSuchFieldException e) {
			CollaboratorUI.log("Error generating diff", e);
			throw new CoreException(new Status(IStatus.ERROR, CollaboratorUI.ID, "Error generating diff", e));
		} catch (IllegalAccessException e) {
			CollaboratorUI.log("Error generating diff", e);
			throw new CoreException(new Status(IStatus.ERROR, CollaboratorUI.ID, "Error generating diff", e));
		} catch (InvocationTargetException e) {
			CollaboratorUI.log("Error generating diff", e);
			throw new CoreException(new Status(IStatus.ERROR, CollaboratorUI.ID, "Error generating diff", e));
		} catch (NoSuchMethodException e) {
			CollaboratorUI.log("Error generating diff", e);
			throw new CoreException(new Status(IStatus.ERROR, CollaboratorUI.ID, "Error generating diff", e));
		} catch (InstantiationException e) {
			CollaboratorUI.log("Error generating diff", e);
			throw new CoreException(new Status(IStatus.ERROR, CollaboratorUI.ID, "Error generating diff", e));
		}
	}


	private void setChangeDiffs(ArrayList changeDiffs) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		// Replaces the base class's private change-diff list by writing the field directly on this
		// instance.
		Field fChangeDiffsField = DocumentMerger.class.getDeclaredField("fChangeDiffs");
		fChangeDiffsField.setAccessible(true);
		fChangeDiffsField.set(this, changeDiffs);
	}

	private IDocument getDocument(char contributor) throws SecurityException, NoSuchMethodException, InvocationTargetException, IllegalArgumentException, IllegalAccessException {
		// Every helper below repeats lookup, setAccessible and invoke on each call. A missing
		// member surfaces as NoSuchMethodException or NoSuchFieldException.
		Method getDocumentMethod = DocumentMerger.class.getDeclaredMethod("getDocument", new Class[] {char.class});
		getDocumentMethod.setAccessible(true);
		return (IDocument) getDocumentMethod.invoke(this, new Object[] {contributor});
	}

	private Position getRegion(char contributor) throws SecurityException, NoSuchMethodException, InvocationTargetException, IllegalArgumentException, IllegalAccessException {
		Method getRegionMethod = DocumentMerger.class.getDeclaredMethod("getRegion", new Class[] {char.class});
		getRegionMethod.setAccessible(true);
		return (Position) getRegionMethod.invoke(this, new Object[] { contributor });
	}

	private void resetPositions(IDocument document) throws SecurityException, NoSuchMethodException, InvocationTargetException, IllegalArgumentException, IllegalAccessException {
		Method resetPositionsMethod = DocumentMerger.class.getDeclaredMethod("resetPositions", new Class[] { IDocument.class });
		resetPositionsMethod.setAccessible(true);
		resetPositionsMethod.invoke(this, new Object[] {document});
	}

	private boolean isIgnoreWhitespace() throws SecurityException, NoSuchMethodException, InvocationTargetException, IllegalArgumentException, IllegalAccessException {
		Method isIgnoreWhitespaceMethod = DocumentMerger.class.getDeclaredMethod("isIgnoreWhitespace", new Class[]{});
		isIgnoreWhitespaceMethod.setAccessible(true);
		return (Boolean) isIgnoreWhitespaceMethod.invoke(this, new Object[]{});
	}

	private static IRegion toRegion(Position position) throws SecurityException, NoSuchMethodException, InvocationTargetException, IllegalArgumentException, IllegalAccessException {
		Method toRegionMethod = DocumentMerger.class.getDeclaredMethod("toRegion", new Class[] { Position.class });
		toRegionMethod.setAccessible(true);
		// toRegion is static, so null is passed as the receiver.
		return (IRegion) toRegionMethod.invoke(null, new Object[]{position});
	}

	private static int maxWork(IRangeComparator a, IRangeComparator l, IRangeComparator r) throws SecurityException, NoSuchMethodException, InvocationTargetException, IllegalArgumentException, IllegalAccessException {
		Method maxWorkMethod = DocumentMerger.class.getDeclaredMethod("maxWork", new Class[] {IRangeComparator.class, IRangeComparator.class, IRangeComparator.class} );
		maxWorkMethod.setAccessible(true);
		return (Integer) maxWorkMethod.invoke(null, new Object[] { a,l,r });
	}

	private Diff newDiff(Diff parent, int dir, IDocument ancestorDoc, Position aRange, int ancestorStart, int ancestorEnd, IDocument leftDoc, Position lRange, int leftStart, int leftEnd, IDocument rightDoc, Position rRange, int rightStart, int rightEnd) throws SecurityException, NoSuchMethodException, InvocationTargetException, IllegalArgumentException, IllegalAccessException, InstantiationException {
		// Diff is an inner class of DocumentMerger, so its declared constructor takes the
		// enclosing merger as a leading argument. This instance is passed for that slot.
		Constructor<Diff> diffConstructor = Diff.class.getDeclaredConstructor(new Class[] { DocumentMerger.class, Diff.class, int.class, IDocument.class, Position.class, int.class, int.class, IDocument.class, Position.class, int.class, int.class, IDocument.class, Position.class, int.class, int.class });
		diffConstructor.setAccessible(true);
		return diffConstructor.newInstance(new Object[] { this, parent, dir, ancestorDoc, aRange, ancestorStart, ancestorEnd, leftDoc, lRange, leftStart, leftEnd, rightDoc, rRange, rightStart, rightEnd  });
	}

	private void setAllDiffs(ArrayList allDiffs) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		// Writing the private all-diff field replaces the whole list in one step.
		Field fAllDiffsField = DocumentMerger.class.getDeclaredField("fAllDiffs");
		fAllDiffsField.setAccessible(true);
		fAllDiffsField.set(this, allDiffs);
	}

	/**
	 * getTokenEnd2 is a static helper of the base class that takes a start index and a token
	 * count.
	 */
	private static int getTokenEnd2(ITokenComparator tc, int start, int length) throws SecurityException, NoSuchMethodException, InvocationTargetException, IllegalArgumentException, IllegalAccessException {
		Method getTokenEnd2Method = DocumentMerger.class.getDeclaredMethod("getTokenEnd2", new Class[] {ITokenComparator.class, int.class, int.class });
		getTokenEnd2Method.setAccessible(true);
		return (Integer) getTokenEnd2Method.invoke(null, new Object[] { tc, start, length });
	}

	private boolean isPatchHunk() throws SecurityException, NoSuchMethodException, InvocationTargetException, IllegalArgumentException, IllegalAccessException {
		Method isPatchHunkMethod = DocumentMerger.class.getDeclaredMethod("isPatchHunk");
		isPatchHunkMethod.setAccessible(true);
		return (Boolean) isPatchHunkMethod.invoke(this);
	}

	private void recordChangeDiff(Diff diff) throws SecurityException, NoSuchMethodException, InvocationTargetException, IllegalArgumentException, IllegalAccessException {
		Method recordChangeDiffMethod = DocumentMerger.class.getDeclaredMethod("recordChangeDiff", new Class[] { Diff.class });
		recordChangeDiffMethod.setAccessible(true);
		recordChangeDiffMethod.invoke(this, new Object[] {diff} );
	}

	private boolean useChange(int kind) throws SecurityException, NoSuchMethodException, InvocationTargetException, IllegalArgumentException, IllegalAccessException {
		Method useChangeMethod = DocumentMerger.class.getDeclaredMethod("useChange", new Class[] {int.class});
		useChangeMethod.setAccessible(true);
		// The kind is boxed because Method.invoke takes Object arguments. The Boolean result is
		// unboxed by the cast.
		return (Boolean) useChangeMethod.invoke(this, new Object[] { Integer.valueOf(kind) });
	}

	private String extract2(IDocument doc, ITokenComparator tc, int start, int length) throws SecurityException, NoSuchMethodException, InvocationTargetException, IllegalArgumentException, IllegalAccessException {
		Method extract2Method = DocumentMerger.class.getDeclaredMethod("extract2", new Class[] {IDocument.class, ITokenComparator.class, int.class, int.class});
		extract2Method.setAccessible(true);
		return (String) extract2Method.invoke(this, new Object[] {doc, tc, start, length });
	}

	private static void setDiffIsWhitespace(Diff diff, boolean value) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		Field fIsWhitespaceField = Diff.class.getDeclaredField("fIsWhitespace");
		fIsWhitespaceField.setAccessible(true);
		// Field.set unwraps the Boolean when the target field is a primitive boolean.
		fIsWhitespaceField.set(diff, Boolean.valueOf(value));
	}

	private void simpleTokenDiff(Diff baseDiff, IDocument ancestorDoc, String a, IDocument rightDoc, String d, IDocument leftDoc, String s) throws SecurityException, NoSuchMethodException, InvocationTargetException, IllegalArgumentException, IllegalAccessException {
		Method simpleTokenDiffMethod = DocumentMerger.class.getDeclaredMethod("simpleTokenDiff", new Class[] {Diff.class, IDocument.class, String.class, IDocument.class, String.class, IDocument.class, String.class});
		simpleTokenDiffMethod.setAccessible(true);
		// The base method receives the already extracted strings together with their documents.
		simpleTokenDiffMethod.invoke(this, new Object[] { baseDiff, ancestorDoc, a, rightDoc, d, leftDoc, s } );
	}

	@Override
	public Diff findDiff(final char type, int pos) throws CoreException {
		// Mirrors doDiff's comparator setup and range search, but uses the workbench progress
		// service and returns the first matching diff instead of storing diffs.
		try {
			IDocument aDoc= null;

			final IDocument lDoc= getDocument('L');
			final IDocument rDoc= getDocument('R');
			if (lDoc == null || rDoc == null)
				return null;

			// The regions are never assigned in this method, so the comparators and the diffs
			// built below all receive null positions.
			Position aRegion= null;
			Position lRegion= null;
			Position rRegion= null;
			boolean threeWay= isThreeWay();
			if (threeWay && !isIgnoreAncestor())
				aDoc= getDocument('A');

			final boolean ignoreWhiteSpace= isIgnoreWhitespace();
			// The whitespace setting must match the one used in doDiff, or line ranges could
			// differ from the stored diffs.
			final DocLineComparator sright= new DocLineComparator(rDoc, toRegion(rRegion), ignoreWhiteSpace);
			final DocLineComparator sleft= new DocLineComparator(lDoc, toRegion(lRegion), ignoreWhiteSpace);
			final DocLineComparator sancestor= aDoc != null ? new DocLineComparator(aDoc, toRegion(aRegion), ignoreWhiteSpace) : null;

			// compute line diffs
			final Object[] result= new Object[1];

			final DocLineComparator sa= sancestor;
			final DocLineComparator sl= sleft;
			final DocLineComparator sr= sright;
			int maxWork= maxWork(sa, sl, sr);
			IRunnableWithProgress runnable= new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InterruptedException, InvocationTargetException {
					monitor.beginTask(CompareMessages.DocumentMerger_2, maxWork);
					try {
						result[0]= findRanges(monitor, sa, sl, sr);
					} catch (OutOfMemoryError e) {
						System.gc();
						throw new InvocationTargetException(e);
					}
					if (monitor.isCanceled())
						throw new InterruptedException();
					monitor.done();
				}
			};

			// The workbench progress service runs the runnable here, in place of the compare
			// configuration's container.
			IProgressService progressService= PlatformUI.getWorkbench().getProgressService();
			RangeDifference[] e= null;
			try {
				// Failures here produce no fallback diff and are raised directly. A cancel leaves
				// e null, so null is returned.
				progressService.run(true, true, runnable);
				e= (RangeDifference[]) result[0];
			} catch (InvocationTargetException ex) {
				// problem occurred; no binary diff is generated here
				throw new CoreException(new Status(IStatus.ERROR, CompareUI.PLUGIN_ID, 0, CompareMessages.DocumentMerger_3, ex.getTargetException())); //$NON-NLS-0$
			} catch (InterruptedException ex) {
				// operation got canceled. Do nothing. Leave range diffs (i.e. token diffs) as is
			}

			if (e == null)
				return null;

			// Diffs are built in the order findRanges returned them. The first one whose range on
			// the given side contains pos is returned, so overlapping matches later in the array
			// are never seen.
			for (int i= 0; i < e.length; i++) {

				RangeDifference es= e[i];
				int kind= es.kind();

				int ancestorStart= 0, ancestorEnd= 0;
				if (sancestor != null) {
					ancestorStart= sancestor.getTokenStart(es.ancestorStart());
					ancestorEnd= getTokenEnd2(sancestor, es.ancestorStart(), es.ancestorLength());
				}


				int leftStart= sleft.getTokenStart(es.leftStart());
				int leftEnd= getTokenEnd2(sleft, es.leftStart(), es.leftLength());

				int rightStart= sright.getTokenStart(es.rightStart());
				int rightEnd= getTokenEnd2(sright, es.rightStart(), es.rightLength());

				Diff diff= newDiff(null, kind, aDoc, aRegion, ancestorStart, ancestorEnd, lDoc, lRegion, leftStart, leftEnd, rDoc, rRegion, rightStart, rightEnd);

				// The Diff's private isInRange checks pos against the range of the contributor
				// named by type.
				if (diffIsInRange(diff, type, pos))
					return diff;
			}
		} catch (SecurityException e) {
			CollaboratorUI.log("Error generating diff", e);
			throw new CoreException(new Status(IStatus.ERROR, CollaboratorUI.ID, "Error generating diff", e));
		} catch (IllegalArgumentException e) {
			CollaboratorUI.log("Error generating diff", e);
			throw new CoreException(new Status(IStatus.ERROR, CollaboratorUI.ID, "Error generating diff", e));
		} catch (IllegalAccessException e) {
			CollaboratorUI.log("Error generating diff", e);
			throw new CoreException(new Status(IStatus.ERROR, CollaboratorUI.ID, "Error generating diff", e));
		} catch (InvocationTargetException e) {
			CollaboratorUI.log("Error generating diff", e);
			throw new CoreException(new Status(IStatus.ERROR, CollaboratorUI.ID, "Error generating diff", e));
		} catch (NoSuchMethodException e) {
			CollaboratorUI.log("Error generating diff", e);
			throw new CoreException(new Status(IStatus.ERROR, CollaboratorUI.ID, "Error generating diff", e));
		} catch (InstantiationException e) {
			CollaboratorUI.log("Error generating diff", e);
			throw new CoreException(new Status(IStatus.ERROR, CollaboratorUI.ID, "Error generating diff", e));
		}

		// Reached when no diff covers the position, including an empty range array.
		return null;
	}

	private static boolean diffIsInRange(Diff diff, char type, int pos) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// isInRange is invoked on the Diff itself, not on the merger.
		Method isInRangeMethod = Diff.class.getDeclaredMethod("isInRange", new Class[] {char.class, int.class });
		isInRangeMethod.setAccessible(true);
		return (Boolean) isInRangeMethod.invoke(diff,new Object[] {type, pos });
	}
}
