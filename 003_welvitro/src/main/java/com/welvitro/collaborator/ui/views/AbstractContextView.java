/*
 * Base for views that show one page per workbench part they judge important, and a message page
 * for every other part. Subclasses decide what is important and build the pages, while this class
 * decides when to rebuild them. A single shared listener re-checks the current part whenever a
 * multi-page part switches pages. broadcastReconsiderPart lets any part ask every open context
 * view to re-check it.
 */
package com.welvitro.collaborator.ui.views;

import com.google.common.collect.Iterables;
import com.google.common.collect.ObjectArrays;
import com.welvitro.collaborator.PlatformUtils;
import com.welvitro.util.SmartBearUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.MessagePage;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.PageBookView;

public abstract class AbstractContextView extends PageBookView
{
	/**
	 * First adapts the part itself; only for editors does it fall back to adapting the editor's
	 * input.
	 */
	protected static <T> T getAdapter( IWorkbenchPart part, Class<T> clazz )
	{
		if( part == null )
			return null;

		T adapter = PlatformUtils.CastStrategy.ADAPT.cast( part, clazz );
		if( adapter == null && part instanceof IEditorPart )
		{
			adapter = PlatformUtils.CastStrategy.ADAPT.cast( ( ( IEditorPart )part ).getEditorInput(), clazz );
		}

		return adapter;
	}

	final String defaultPageMessage;

	public AbstractContextView( String defaultPageMessage )
	{
		this.defaultPageMessage = defaultPageMessage;
	}

	protected void reconsiderPart( IWorkbenchPart part )
	{
		PageRec pageRec = getPageRec( part );
		// A part was important if it already has a page record whose page is not the default
		// message page.
		boolean wasImportant = pageRec != null && pageRec.page != getDefaultPage();
		boolean isImportant = isImportant( part );
		// Only a change in importance rebuilds the page; otherwise the existing page stays.
		if( wasImportant == isImportant )
			return;

		// Replaying deactivate, close, open and activate makes PageBookView drop the old page
		// record and create a fresh page, or the default page, for the part.
		partDeactivated( part );
		partClosed( part );
		partOpened( part );
		partActivated( part );
	}

	protected void resetPages()
	{
		// Read before the loop deactivates and closes the pages of all parts.
		IWorkbenchPart currentPart = getCurrentContributingPart();

		IWorkbenchPage workbenchPage = getSite().getPage();
		for( IWorkbenchPartReference partRef : Iterables.concat( Arrays.asList( workbenchPage.getViewReferences() ),
				Arrays.asList( workbenchPage.getEditorReferences() ) ) )
		{
			// Passing false skips parts that have not been restored instead of creating them.
			IWorkbenchPart part = partRef.getPart( false );
			if( part == null )
				continue;

			partDeactivated( part );
			partClosed( part );
		}

		reconsiderPart( currentPart );
	}

	@Override
	public void partActivated( IWorkbenchPart part )
	{
		super.partActivated( part );

		// Page-switching parts get the shared listener so that a page change can alter their
		// importance; partClosed removes the same instance.
		if( part instanceof IPageChangeProvider )
			( ( IPageChangeProvider )part ).addPageChangedListener( pageChangedListener );
	}

	private final IPageChangedListener pageChangedListener = new IPageChangedListener()
	{
		// Re-checks the current contributing part rather than the event's source.
		public void pageChanged( PageChangedEvent event )
		{
			IWorkbenchPart part = getCurrentContributingPart();
			if( part != null )
				reconsiderPart( part );
		}
	};

	@Override
	public void partClosed( IWorkbenchPart part )
	{
		super.partClosed( part );

		if( part instanceof IPageChangeProvider )
			( ( IPageChangeProvider )part ).removePageChangedListener( pageChangedListener );
	}

	/**
	 * Shown for every part that isImportant rejects.
	 */
	protected IPage createDefaultPage( PageBook book )
	{
		MessagePage page = new MessagePage();
		page.setMessage( defaultPageMessage );
		initPage( page );
		page.createControl( book );
		return page;
	}

	@Override
	protected IWorkbenchPart getBootstrapPart()
	{
		final IWorkbenchPage page = getSite().getPage();
		List<IWorkbenchPart> parts = new ArrayList<IWorkbenchPart>();
		for( IWorkbenchPartReference partRef : ObjectArrays.concat( page.getViewReferences(),
				page.getEditorReferences(), IWorkbenchPartReference.class ) )
		{
			IWorkbenchPart part = partRef.getPart( false );
			if( isImportant( part ) )
				parts.add( part );
		}

		// The active part sorts before every other part. Among the rest, views sort before editors.
		// The first part of the sorted list becomes the bootstrap part.
		Collections.sort( parts, new Comparator<IWorkbenchPart>()
		{
			public int compare( IWorkbenchPart p1, IWorkbenchPart p2 )
			{
				// Two parts of the same kind compare equal, and Collections.sort is stable, so
				// they keep the order of view references followed by editor references.
				if( p1.equals( page.getActivePart() ) )
					return -1;
				else if( p2.equals( page.getActivePart() ) )
					return 1;
				else if( p1 instanceof IEditorPart && p2 instanceof IViewPart )
					return 1;
				else if( p1 instanceof IViewPart && p2 instanceof IEditorPart )
					return -1;
				else
					return 0;
			}
		} );

		return SmartBearUtils.getFirstObject( parts );
	}

	/**
	 * The subclass only builds the Page; this method initializes it, creates its control in the
	 * page book, and records it against the part.
	 */
	protected PageRec doCreatePage( IWorkbenchPart part )
	{
		Page page = internalDoCreatePage( part );
		initPage( page );
		page.createControl( getPageBook() );
		return new PageRec( part, page );
	}

	protected abstract Page internalDoCreatePage( IWorkbenchPart part );

	protected void doDestroyPage( IWorkbenchPart part, PageRec pageRecord )
	{
		if( pageRecord.page != null )
			pageRecord.page.dispose();
	}

	/**
	 * Views that are not yet instantiated return null from getView(false) and fail the instanceof
	 * check, so they are skipped.
	 */
	public static void broadcastReconsiderPart( IWorkbenchPart part )
	{
		for( IViewReference viewReference : part.getSite().getPage().getViewReferences() )
		{
			IViewPart viewPart = viewReference.getView(false);
			if( viewPart instanceof  AbstractContextView )
				( ( AbstractContextView )viewPart ).reconsiderPart( part );
		}
	}
}
