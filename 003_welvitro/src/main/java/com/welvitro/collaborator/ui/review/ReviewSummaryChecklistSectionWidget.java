/*
 * Builds a review panel where the user picks a template checklist from a combo and adds it to the
 * review on the server, and where each of the review's checklists sits in its own closable tab.
 * The constructor creates one tab per checklist of the given summary. Adding and closing both go
 * through updateChecklist, which calls the JSON API, reloads the summary, refills the combo and,
 * on add, creates the tab for the new checklist. Two maps keyed by tab hold each tab's widget and
 * its checklist id and are filled together; isDirty and getSaveCommand read the widget map.
 * Switching tabs sends the newly selected tab's save command to the server when it is a review
 * edit.
 */
package com.welvitro.collaborator.ui.review;

import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewEdit;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.IReviewChecklist;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.ITemplateChecklist;
import com.welvitro.collaborator.JsonAPIHandler;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.ISaveableListener;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.jface.CollectionContentProvider;
import com.welvitro.jface.ComboViewer2;
import com.welvitro.jface.LabelProvider2;
import com.welvitro.jface.ViewerComparator2;
import com.welvitro.swt.SwtUtils;
import com.welvitro.swt.text.IStyledTextDecorator;
import com.welvitro.util.Strings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ReviewSummaryChecklistSectionWidget extends Composite {

    /**
     * Lists the review's template checklists; fillChecklistItemViewer sets its input again after
     * every successful add or remove.
     */
    final ComboViewer2 listChecklistViewer;
    /**
     * Widget shown in each tab; read by isDirty, getSaveCommand and the tab selection listener.
     */
    Map< CTabItem, ReviewSummaryChecklistWidget > tabReviewChecklistMap = new HashMap< CTabItem, ReviewSummaryChecklistWidget >();
    /**
     * Checklist id of each tab. Its size counts the open tabs, which blocks closing the last one,
     * and its values show which checklist is new after an add.
     */
    Map< CTabItem, Integer > reviewChecklistMap = new HashMap< CTabItem, Integer >();

    final CTabFolder tabFolder;
    /**
     * The one tab selection listener in use, kept so it can be removed before a replacement is
     * added; null until addSelectionListenerToTabFolder first runs.
     */
    SelectionAdapter tabSelectionListener = null;
    
    /**
     * Set after a successful add and cleared by the first isDirty call that finds no dirty tab.
     */
    private boolean refresh = false;
	
	public ReviewSummaryChecklistSectionWidget ( 
			Composite parent, int style, final IClientSystemGlobals clientSystemGlobals,
			final IReviewSummary reviewSummary, final ISaveableListener saveableListener,
			IStyledTextDecorator userTextDecorator ) {
		super ( parent, style );
				
		// Captured once so the close, add and tab selection listeners can all send it to the
		// server.
		final int reviewId = reviewSummary.getId ();
		GridLayout gridLayout = new GridLayout ( 2, true );
		gridLayout.marginWidth = 15;
		gridLayout.marginHeight = 10;
		// The layout is built with two equal columns, but numColumns is then set to 1, so the
		// panel stacks its children in a single column.
		gridLayout.numColumns = 1;
		setLayout ( gridLayout );
		
		Composite composite = new Composite ( this, SWT.NONE );
		GridData data = new GridData ( SWT.FILL, SWT.FILL, true, true );
		data.horizontalSpan = 1;
		composite.setLayoutData ( data );
		
		GridLayout layout = new GridLayout ();
		// The left part (label and combo) and the right part (button) share the first row; the tab
		// folder created later is the third child, so it falls into the first cell of the second
		// row.
		layout.numColumns = 2;
		composite.setLayout ( layout );
		
		final Composite left = new Composite ( composite, SwtUtils.BASE_COMPOSITE_STYLE );
		left.setLayoutData ( GridDataFactory.fillDefaults ().grab ( true, false ).create () );
		
		final Composite right = new Composite ( composite, SwtUtils.BASE_COMPOSITE_STYLE );
		right.setLayoutData ( GridDataFactory.fillDefaults ().create () );
		
		left.setLayout ( GridLayoutFactory.swtDefaults ().numColumns ( 2 ).create () );
		final Label checklistLabel = new Label ( left, SWT.NONE );
		checklistLabel.setText ( "Checklist:" );
		final Combo combo = new Combo ( left, SWT.DROP_DOWN );
		combo.setLayoutData ( GridDataFactory.fillDefaults ().create () );
		listChecklistViewer = ComboViewer2.create ( combo );
		listChecklistViewer.setComparator ( new ViewerComparator2 < ITemplateChecklist >() );
		// Replaces the layout data set above: the combo grabs the spare space, with a width hint
		// of five times its border width.
		combo.setLayoutData ( GridDataFactory.fillDefaults ().span ( 1, 1 ).grab ( true, true ).hint ( 5 * combo.getBorderWidth (), SWT.DEFAULT ).create () );
		// Runs before the add button exists; it also attaches the combo's modify listener that
		// reports possible dirty state.
		fillChecklistItemViewer ( reviewSummary, saveableListener );
		
		right.setLayout ( GridLayoutFactory.swtDefaults ().create () );
		final Button addChecklist = new Button ( right, SWT.PUSH );
		addChecklist.setText ( "Add Checklist" );
		addChecklist.setLayoutData ( GridDataFactory.fillDefaults ().create () );
		
		List <? extends IReviewChecklist> reviewChecklistList = reviewSummary.getReviewChecklists ();		
		tabFolder = new CTabFolder ( composite, SWT.NONE );
		tabFolder.setLayoutData ( GridDataFactory.fillDefaults ().grab ( true, true ).create () );

		// One tab per checklist, in the order the summary returns them.
		for ( IReviewChecklist iReviewChecklist : reviewChecklistList )
			createChecklistItem ( tabFolder, clientSystemGlobals, reviewSummary, iReviewChecklist, saveableListener, userTextDecorator );
		
		// Closing a tab removes its checklist from the review; the last remaining checklist cannot be closed.
		tabFolder.addCTabFolder2Listener ( new CTabFolder2Adapter () {
		
			public void close ( CTabFolderEvent event ) {					
				// Closing is refused without a dialog when only one tab is left.
				if ( reviewChecklistMap.size () > 1 ) {
					boolean shouldCloseChecklist = MessageDialog.openQuestion(
							getShell(), "Confirm Remove this checklist", "Please confirm that you would like to remove the checklist from this review." );
					if ( shouldCloseChecklist ) {
						// remove checklist from review
						CTabItem tabItem = (CTabItem) event.item;
						// Unboxing is safe here because createChecklistItem puts every tab into
						// both maps.
						int checklistId = reviewChecklistMap.get ( tabItem );
						// Only the server side and the maps are changed here; the tab itself goes
						// away because event.doit stays true, and stays when the server refuses.
						if ( updateChecklist ( reviewId, checklistId, false, clientSystemGlobals, saveableListener, userTextDecorator ) ) {
							reviewChecklistMap.remove ( tabItem );
							tabReviewChecklistMap.remove ( tabItem );
						} else
							event.doit = false;
					} else
						event.doit = false;
				} else 
					event.doit = false;
			}
		});
		
		// Selects the first tab and installs the listener that saves the selected tab's checklist.
		addSelectionListenerToTabFolder ( reviewId );
		
		addChecklist.addSelectionListener ( new SelectionAdapter () {
			
			public void widgetSelected ( final SelectionEvent event ) {
				List<ITemplateChecklist> templateChecklists =
					listChecklistViewer.getSelection ();
				
				// Select One List at a time at this moment
				if ( templateChecklists != null && templateChecklists.size () > 0 ) {
					boolean shouldAddChecklist = MessageDialog.openQuestion(
							getShell (), "Confirm Add this checklist", "Please confirm that you would like to add the checklist to this review." );
					if ( shouldAddChecklist ) {
						// Only the first selected template is added, even if the viewer returns
						// more.
						Integer checklistId = templateChecklists.get ( 0 ).getId ();
						// add checklist to the review
						// Forces the next isDirty call to report true once, because an add changes
						// the review without touching any tab's own dirty state.
						if ( updateChecklist ( reviewId, checklistId, true, clientSystemGlobals, saveableListener, userTextDecorator ) )
							refresh = true;
					}
					else
						event.doit = false;
				} else 
					MessageDialog.openWarning ( CollaboratorUI.getShell (), "Operation canceled",
					Strings.defaultIfBlank("No any checklist in the list.", "Operation canceled.") );
			}
		} );
	}

	/**
	 * Adds or removes one checklist on the server, then refreshes the combo and, on add, creates
	 * the tab for it. Failures are shown as a warning dialog, an unreadable summary as an error.
	 *
	 * @return false if the server refused the change
	 */
	private boolean updateChecklist ( int reviewId, int checklistId, boolean doesAddChecklist, 
			IClientSystemGlobals clientSystemGlobals, ISaveableListener saveableListener, IStyledTextDecorator userTextDecorator ) {
		try {
			if ( doesAddChecklist )
				JsonAPIHandler.addReviewChecklist ( reviewId, checklistId );
			else
				JsonAPIHandler.removeReviewChecklist ( reviewId, checklistId );
			
			// The summary is fetched again so the combo and the new tab use the server's state
			// after the change.
			IReviewSummary updatedReviewSummary = JsonAPIHandler.getReviewSummary ( reviewId );
			fillChecklistItemViewer ( updatedReviewSummary, saveableListener );
			
			if ( doesAddChecklist ) {
				List<? extends IReviewChecklist> updatedReviewChecklistList = updatedReviewSummary.getReviewChecklists ();
				for ( IReviewChecklist updatedReviewChecklist : updatedReviewChecklistList ) {
					// Picks the first checklist whose id has no tab yet. For example, with tabs
					// for ids 4 and 7 and an updated summary listing 4, 7 and 9, only a tab for 9
					// is created and the loop stops.
					if ( !reviewChecklistMap.values ().contains ( updatedReviewChecklist.getId () ) ) {
						// add checklist UI
						createChecklistItem ( tabFolder, clientSystemGlobals, updatedReviewSummary, updatedReviewChecklist, saveableListener, userTextDecorator );
						break;
					}
				}
				// reset the selectionListener since there is a new checklist added
				addSelectionListenerToTabFolder ( reviewId );
			}
		} catch ( CollabClientException e ) {
			ClosureReturn<Throwable> error = new ClosureReturn ();
			error.set (e);	
			String errorMessage = e.getMessage ();
			// Strips the "JSON API Error: " prefix and the "(Code: InternalError )" suffix of the
			// server's refusal; any other message is shown as it is.
			if ( errorMessage != null && errorMessage.startsWith ( "JSON API Error: " ) && errorMessage.endsWith ( "(Code: InternalError )" ) ) {
				int beginIndex = "JSON API Error: ".length ();
				int endIndex = errorMessage.length () - "(Code: InternalError )".length ();
				errorMessage = errorMessage.substring ( beginIndex, endIndex );
			}
			// A null or blank message falls back to "Operation canceled.".
			MessageDialog.openWarning ( CollaboratorUI.getShell (), "Operation canceled",
					Strings.defaultIfBlank( errorMessage, "Operation canceled.") );
			return false;
		} catch ( ParseException e ) {
			ClosureReturn<Throwable> error = new ClosureReturn ();
			error.set (e);
			// After a parse error the change has already been sent, and the method still returns
			// true. The close listener therefore drops the tab from both maps and lets it close.
			CollaboratorUI.openError ( CollaboratorUI.getShell (), "Error reading the review from the server", e, false, false );
		}
		return true;
	}
	
	private void addSelectionListenerToTabFolder ( final int reviewId ) {
		// Set initial focus
		tabFolder.setSelection ( 0 );
		
		if ( tabSelectionListener != null )
			tabFolder.removeSelectionListener ( tabSelectionListener );
		
		tabSelectionListener = new SelectionAdapter () {
			public void widgetSelected(final SelectionEvent event ) {
				// The folder's current selection is the tab just chosen, so its widget is found
				// through the tab map.
				ReviewSummaryChecklistWidget reviewSummaryChecklistWidget = tabReviewChecklistMap.get ( tabFolder.getSelection () );
				List<Command> commands = new ArrayList<Command> ();
				Command cmd = reviewSummaryChecklistWidget.getSaveCommand ();
				// Only a CommandReviewEdit is given the review id, as a string, and sent to the
				// server; any other command from the tab is not sent.
				if ( cmd instanceof CommandReviewEdit ) {
					( (CommandReviewEdit) cmd ).setReview ( Integer.toString ( reviewId ) );
					commands.add ( cmd );
					// A NullProgressMonitor means no progress is shown while the command runs.
					CollaboratorUI.executeServerCommands ( commands, new NullProgressMonitor () );
				}
			}
		};
		tabFolder.addSelectionListener ( tabSelectionListener );
	}
	
	/**
	 * Builds one closable tab around a ReviewSummaryChecklistWidget and registers it in both maps;
	 * updateChecklist calls it again when a checklist is added.
	 */
	private void createChecklistItem ( CTabFolder tabFolder, 
			IClientSystemGlobals clientSystemGlobals, IReviewSummary reviewSummary,
			IReviewChecklist iReviewChecklist, ISaveableListener saveableListener, IStyledTextDecorator userTextDecorator ) {
		// Create a new item in the tabfolder. Add a new tab on tabfolder as well.
		CTabItem tab = new CTabItem ( tabFolder, SWT.CLOSE );
		tab.setText ( iReviewChecklist.getTitle () );
		
		// The content composite is a child of the folder, because setControl needs a control whose
		// parent is the tab's folder.
		Composite tabComposite = new Composite ( tabFolder, SWT.NONE );
		tabComposite.setLayout ( new FillLayout () );
		
		Composite checklistWidget = new ReviewSummaryChecklistWidget ( tabComposite, 
				SwtUtils.BASE_COMPOSITE_STYLE, clientSystemGlobals, reviewSummary, iReviewChecklist, 
				saveableListener, userTextDecorator );
		
		tab.setControl ( tabComposite );
		
		// Add this tab item and checklistWidget to the map for further process such as save
		ReviewSummaryChecklistWidget reviewSummaryChecklistWidget = (ReviewSummaryChecklistWidget) checklistWidget;
		tabReviewChecklistMap.put ( tab, reviewSummaryChecklistWidget );
		// Both maps must get the tab at the same time. The close listener and isDirty rely on them
		// holding the same keys.
		reviewChecklistMap.put ( tab, iReviewChecklist.getId () );
		// Loads the new widget's table contents right after it is placed in the tab.
		reviewSummaryChecklistWidget.refreshTabble ();
	}
	
	/**
	 * Dirty when any tab's widget is dirty, or once after a successful add. A dirty tab returns
	 * early, so the add flag is kept until a call finds no dirty tab.
	 */
	public boolean isDirty () {
		for ( ReviewSummaryChecklistWidget reviewSummaryChecklistWidget : tabReviewChecklistMap.values () ) {
			if ( reviewSummaryChecklistWidget.isDirty () )
				return true;
		}
		if ( refresh ) {
			refresh = false;
			return true;
		}
		return false;
	}
	
	/**
	 * One command per tab in the map's iteration order, which is not the visual tab order; the
	 * caller is expected to run them.
	 */
	public List<Command> getSaveCommand () {
		List<Command> cmds = new ArrayList< Command > ();
		
		// collect the save command of each checklist tab
		for ( ReviewSummaryChecklistWidget reviewSummaryChecklistWidget : tabReviewChecklistMap.values () ) {
			Command command = reviewSummaryChecklistWidget.getSaveCommand ();
			cmds.add ( command );
		}
		return cmds;
	}
	
	/**
	 * Called from the constructor and after each add or remove. Each call sets the providers and
	 * the input again and adds another modify listener to the combo.
	 */
	private void fillChecklistItemViewer ( IReviewSummary reviewSummary, 
			final ISaveableListener saveableListener ) {
		listChecklistViewer.setContentProvider ( CollectionContentProvider.getInstance ()  );
		listChecklistViewer.setLabelProvider ( new LabelProvider2 <ITemplateChecklist> () {
			
			public String getText( ITemplateChecklist iTemplateChecklist ) {
				return iTemplateChecklist.getTitle ();
			}
		} );
		// The summary's template checklists become the combo's choices; the comparator set in the
		// constructor orders them.
		List <? extends ITemplateChecklist> templateChecklistLists = reviewSummary.getTemplateChecklists ();
		listChecklistViewer.setInput ( templateChecklistLists );
		
		listChecklistViewer.getCombo ().addModifyListener ( new ModifyListener () {
			
			@Override
			public void modifyText ( ModifyEvent e ) {
				// Any edit in the combo text asks the owner to re-check dirty state, which ends in
				// isDirty.
				saveableListener.dirtyStateMayHaveChanged ();				
			}
		});
	}
	
}
