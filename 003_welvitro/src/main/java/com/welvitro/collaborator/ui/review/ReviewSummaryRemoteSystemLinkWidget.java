/*
 * Shows a form for linking the review to an item in a remote system, with a table of the existing
 * links below it. The constructor builds a reference field, a read-only combo of remote systems
 * loaded from the server, and an add button, then takes the table viewer from a RemoteSystemTable
 * and sets its sorting and content. Each change, whether from the add button, a row button or a
 * review summary event, goes through the same reload: clearTable disposes the row controls and
 * items, then resetTable fetches the review summary again and sets it as the table input. The
 * column label provider caches each row's values in its TableItem data and overlays hyperlink and
 * button controls through TableEditors. A general info listener shows or hides the parent section
 * to match the review template.
 */
package com.welvitro.collaborator.ui.review;

import com.welvitro.ccollab.datamodel.client.IRemoteSystem;
import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.impl.DMRemoteSystem;
import com.welvitro.ccollab.datamodel.client.listener.IRemoteSystemItemListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.RemoteSystemItemAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewGeneralInfoAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.collaborator.JsonAPIHandler;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.Constants;
import com.welvitro.collaborator.ui.ISaveableListener;
import com.welvitro.collaborator.ui.util.HTMLParser;
import com.welvitro.collaborator.ui.util.PlatformUIUtils;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.jface.CollectionContentProvider;
import com.welvitro.jface.ComboViewer2;
import com.welvitro.jface.IStructuredContentProvider2;
import com.welvitro.jface.LabelProvider2;
import com.welvitro.jface.LabelProviderChangedEvent2;
import com.welvitro.jface.StructuredContentProvider2;
import com.welvitro.jface.StyledCellLabelProvider2;
import com.welvitro.jface.TableViewer2;
import com.welvitro.jface.TableViewerColumn2;
import com.welvitro.jface.ViewerComparator2;
import com.welvitro.swt.RightSizeText;
import com.welvitro.swt.SwtUtils;
import com.welvitro.swt.TableWrapData2;
import com.welvitro.util.Strings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class ReviewSummaryRemoteSystemLinkWidget extends Composite
{
	/**
	 * Keys for TableItem data and column labels. LINK_ITEMS, STATUS, REMOTE_SYSTEM, ACTION and
	 * REMOVE are also column labels. The others are joined into data keys, e.g. ITEM + ID gives
	 * "ItemId" and REFRESH + BUTTON gives "RefreshButton". REFRESH and REMOVE also double as the
	 * action names sent to the server.
	 */
	private static final String HYPERLINK = "HyperLink";
	private static final String EDITOR = "Editor";
	private static final String REFRESH = "Refresh";
	private static final String REMOVE = "Remove";
	private static final String LABEL = "Label";
	private static final String BUTTON = "Button";
	private static final String LINK_ITEMS = "Linked Item";
	private static final String STATUS = "Status";
	private static final String REMOTE_SYSTEM = "Remote System";
	private static final String ACTION = "Action";
	private static final String ITEM = "Item";
	private static final String TITLE = "Title";
	private static final String URL = "Url";
	private static final String ID = "Id";

	/**
	 * Holds the links table. It is built on the parent section, not on this composite, after the
	 * form controls exist.
	 */
	final RemoteSystemTable remoteSystemTable;

	final TableViewer2<IReviewSummary, IRemoteSystemItem> tableViewer;

	private RightSizeText referenceText;

	/**
	 * Read-only combo of the remote systems; its first selected element supplies the id for a new
	 * link.
	 */
	final ComboViewer2 remoteSystemItemViewer;

    /**
     * Told that the dirty state may have changed whenever the combo text is modified.
     */
    ISaveableListener saveableListener;

	/**
	 * Any add or delete of remote system items on the summary triggers a full clear and reload, so
	 * the rows' cached data and overlaid controls are rebuilt from fresh server data.
	 */
	private final IReviewSummaryListener listener = new ReviewSummaryAdapter()
	{
		@Override
		public void remoteSystemItemsAdded(IReviewSummary reviewSummary, ArrayList<? extends IRemoteSystemItem> remoteSystemItems)
		{
			remoteSystemItemChanged(reviewSummary.getId());
		}

		@Override
		public void remoteSystemItemsDeleted(IReviewSummary reviewSummary, ArrayList<? extends IRemoteSystemItem> remoteSystemItems)
		{
			remoteSystemItemChanged(reviewSummary.getId());
		}

		private void remoteSystemItemChanged(Integer reviewId)
        {
			// Clearing must come first: the row controls are disposed while their TableItems still
			// exist, and removing the items drops the cached data that the label provider would
			// otherwise reuse.
			clearTable();
			resetTable(reviewId);
        }
	};

    /**
     * Follows template changes so the section is shown only while the new template enables remote
     * system links.
     */
    private final IReviewGeneralInfoListener reviewGeneralInfoListener = new ReviewGeneralInfoAdapter() {
        @Override
        public void reviewTemplateChanged(IReviewGeneralInfo generalInfo, IReviewTemplate reviewTemplate) {
            setSectionVisible(reviewTemplate.isRemoteSystemLinksEnabled());
        }
    };

    public ReviewSummaryRemoteSystemLinkWidget(Composite section, int style, ISaveableListener saveableListener, final IReviewSummary reviewSummary, IWorkbenchSite site)
    {
        super(section, style);
        // The initial visibility comes from the current template before any listener is
        // registered, so later template changes only adjust it.
        setSectionVisible(reviewSummary.getGeneralInfo().getReviewTemplate().isRemoteSystemLinksEnabled());
        reviewSummary.getGeneralInfo().addReviewGeneralInfoListener(reviewGeneralInfoListener);
        this.saveableListener = saveableListener;
        // Both listeners stay registered until this widget is disposed.
        reviewSummary.addReviewSummaryListener(listener);
        // The review summary outlives this widget, so both listeners are removed with it.
        addDisposeListener(new DisposeListener()
        {
            @Override
            public void widgetDisposed(DisposeEvent e)
            {
                reviewSummary.getGeneralInfo().removeReviewGeneralInfoListener(reviewGeneralInfoListener);
                reviewSummary.removeReviewSummaryListener(listener);
            }
        });
        GridLayout gridLayout = new GridLayout(2, true);
		gridLayout.marginWidth = 15;
		gridLayout.marginHeight = 10;
        // The two-column setting passed to the constructor is overwritten here, so the widget lays
        // out in a single column with margins of 15 by 10 pixels.
        gridLayout.numColumns = 1;

		this.setLayout(gridLayout);

        {
    		// Two-column row: the left pane holds the label and field pairs, and the right pane
    		// holds the add button without grabbing extra width.
    		Composite composite = new Composite(this, SWT.NONE);
            GridData data = new GridData(GridData.FILL_BOTH);
    		data.horizontalSpan = 1;
    		composite.setLayoutData(data );
    		GridLayout layout = new GridLayout();
    		layout.numColumns = 2;
    		composite.setLayout(layout);

            Composite left = new Composite(composite, SwtUtils.BASE_COMPOSITE_STYLE);
            left.setLayoutData(GridDataFactory.fillDefaults()
                    .grab(true, false)
                    .create());

            Composite right = new Composite(composite, SwtUtils.BASE_COMPOSITE_STYLE);
            right.setLayoutData(GridDataFactory.fillDefaults()
                    .create());

            left.setLayout(GridLayoutFactory.swtDefaults()
                            .numColumns(2)
                            .create()
            );

            {
                Label referenceLabel = new Label(left, SWT.NONE);
                referenceLabel.setText("Reference:");
                referenceText = new RightSizeText(left, SWT.SINGLE| SWT.BORDER);
                // The width hint is only five border widths, e.g. 10 pixels for a 2-pixel border,
                // so the field's width comes from grabbing the spare space rather than from its
                // content.
                referenceText.setLayoutData(GridDataFactory.fillDefaults()
                        .span(1, 1)
                        .grab(true, true)
                        .hint(5* referenceText.getBorderWidth(), SWT.DEFAULT)
                        .create());
            }
            
            {
                Label remoteSystemLabel = new Label(left, SWT.NONE);
                remoteSystemLabel.setText("Remote Sytem:");

                Combo combo = new Combo(left, SWT.READ_ONLY);
                combo.setLayoutData(GridDataFactory.fillDefaults()
    	            	.create());
                // The combo is wrapped before fillRemoteSystemItemViewer runs, because that method
                // sets the providers and input on this viewer.
                remoteSystemItemViewer = ComboViewer2.create(combo);
                remoteSystemItemViewer.setComparator(new ViewerComparator2<DMRemoteSystem>());
                fillRemoteSystemItemViewer();
            }

            right.setLayout(GridLayoutFactory.swtDefaults()
                            .create());
            {Button addRemoteSystem = new Button(right, SWT.PUSH);
            addRemoteSystem.setText("Add Remote System");
            addRemoteSystem.setLayoutData(GridDataFactory.fillDefaults()
            	.create());

            addRemoteSystem.addSelectionListener(new SelectionAdapter()
    	        {
    	        	@Override
    	            public void widgetSelected(SelectionEvent event)
    	        	{
    	        		// The reference text is sent exactly as typed, even when empty. With no
    	        		// combo selection, remoteSystemId stays null and null is passed on to the
    	        		// server call.
    	        		String reference = referenceText.getText();
    	        		java.util.List<DMRemoteSystem> remoteSystems = remoteSystemItemViewer.getSelection();
    	        		Integer remoteSystemId = null;
    	        		if (remoteSystems != null && remoteSystems.size() > 0)
    	        			remoteSystemId = remoteSystems.get(0).getId();
    	        		
    	        		try
                        {
                            JsonAPIHandler.addRemoteSystemLink(reviewSummary.getId(), remoteSystemId, reference);
                            // After a successful add, the table is cleared and rebuilt from the
                            // server's copy of the review rather than updated in place.
                            clearTable();
                            resetTable(reviewSummary.getId());
                            
                        }
                        catch (CollabClientException e)
                        {
                        	final ClosureReturn<Throwable> error = new ClosureReturn<Throwable>();
                            error.set(e);

                            // Strip the JSON API prefix and the error code suffix from the message;
                            // a message without them, such as a connection error, is shown whole.
                            String errorMessage = StringUtils.substringBeforeLast(
                                    StringUtils.removeStart(e.getMessage(), "JSON API Error: "), " (Code: ");
                            
                            // Strings.defaultIfBlank supplies "Operation canceled." when stripping
                            // leaves a blank message.
                            MessageDialog.openWarning(CollaboratorUI.getShell(), "Operation canceled", Strings.defaultIfBlank(errorMessage,
                                    "Operation canceled."));
                        }
    	            	
    	        	}
    	        
    	        });
    	    }
        }
    	
        //Create the remote system table
        remoteSystemTable = new RemoteSystemTable(section, style, reviewSummary, site, this);

        tableViewer = remoteSystemTable.getTableViewer();
        // Rows are sorted by title in case-sensitive String order, so "Zeta" sorts before "alpha".
        tableViewer.setComparator(new ViewerComparator2<IRemoteSystemItem>()
        {
            @Override
            public int compare(Viewer viewer, IRemoteSystemItem o1, IRemoteSystemItem o2)
            {
                String title1 = o1.getTitle();
                String title2 = o2.getTitle();

                return title1.compareTo(title2);
            }
        });
        
        // Replaces the content provider with one that lists the input summary's remote system
        // items, the same elements the table's own provider returns.
        tableViewer.setContentProvider(new RemoteSystemContentProvider());
        
        // When the table control goes away, the links and button panes overlaid on its rows are
        // disposed with it.
        tableViewer.getControl().addDisposeListener(new DisposeListener()
        {
            @Override
            public void widgetDisposed(DisposeEvent e)
            {
            	disposeControls();
            }
        });
    }

    /**
     * Hides or shows the parent section. Setting exclude as well as visibility makes a hidden
     * section take no layout space. The parent's layout data must be a TableWrapData2, or the cast
     * fails.
     */
    private void setSectionVisible(boolean isVisible)
    {
        Composite section = getParent();
        ((TableWrapData2)section.getLayoutData()).exclude = !isVisible;
        section.setVisible(isVisible);
    }

	/**
	 * Sets up the combo and loads its choices once from the server. If getRemoteSystems throws,
	 * the input is never set and the modify listener is never attached, so the combo stays empty
	 * and never marks the editor dirty.
	 */
	private void fillRemoteSystemItemViewer()
	{
		try
		{
			remoteSystemItemViewer.setContentProvider(CollectionContentProvider.getInstance());
			// Each remote system is shown in the combo by its title.
			remoteSystemItemViewer.setLabelProvider(new LabelProvider2<IRemoteSystem>()
			{
				@Override
				public String getText(IRemoteSystem remoteSystem)
				{
					return remoteSystem.getTitle();
				}
			});

			List<DMRemoteSystem> dmRemoteSystems = JsonAPIHandler.getRemoteSystems();
			remoteSystemItemViewer.setInput(dmRemoteSystems);
			remoteSystemItemViewer.getCombo().addModifyListener(new ModifyListener()
			{
				@Override
				public void modifyText(ModifyEvent e)
				{
					saveableListener.dirtyStateMayHaveChanged();
				}
			});
		}
		catch (CollabClientException e)
		{
			// A failure to reach the server gets an error dialog. A ParseException of the response
			// gets a warning with its message, or "Operation canceled." when that message is
			// blank.
			CollaboratorUI.openError(getShell(), "Error connecting to server to load RemoteSystems", e,
					false, false);
		}
		catch (ParseException parserError)
		{
			final ClosureReturn<Throwable> error = new ClosureReturn<Throwable>();
			error.set(parserError);

			MessageDialog.openWarning(CollaboratorUI.getShell(), "Operation canceled", Strings.defaultIfBlank(parserError.getMessage(),
					"Operation canceled."));
		}
	}

	/**
	 * Supplies the summary's remote system items as the table rows. Its item listener refreshes
	 * the viewer when an item's status changes.
	 */
	private static final class RemoteSystemContentProvider extends
	        StructuredContentProvider2<IReviewSummary, IRemoteSystemItem>
	{
	    @Override
	    public List<? extends IRemoteSystemItem> getElements(IReviewSummary inputElement)
	    {
	        return inputElement.getRemoteSystemItems();
	    }

	    final IRemoteSystemItemListener remoteSystemItemListener = new RemoteSystemItemAdapter() {

            @Override
            public void remoteSystemItemStatusChanged(IRemoteSystemItem item, String newStatus)
            {
                // The item's labels are updated first, and then the whole viewer is refreshed so
                // that sorting is applied again.
                getViewer().update(item, null);
                getViewer().refresh();
            }
	    };
	}

	/**
	 * One instance is made per column; the column's label decides what update renders. Row values
	 * are cached in TableItem data on first render and read from there afterwards, so they change
	 * only after the items are removed and re-created by clearTable.
	 */
	private final class RemoteSystemColumnLabelProvider extends StyledCellLabelProvider2<IRemoteSystemItem>
    {
        private final IRemoteSystemItemListener listener = new RemoteSystemItemAdapter()
        {
        	@Override
            public void remoteSystemItemStatusChanged(IRemoteSystemItem item, String newStatus)
            {
                // Tells viewers that this item's labels changed, then updates and refreshes the
                // table.
                fireLabelProviderChanged(new LabelProviderChangedEvent2<IRemoteSystemItem>(RemoteSystemColumnLabelProvider.this, item));
                tableViewer.update(item, null);
                tableViewer.refresh();
            }
        };

        private BaseTableViewerWidget<IReviewSummary, IRemoteSystemItem>.Column column;

        private IWorkbenchSite site;

        private RemoteSystemColumnLabelProvider(IWorkbenchSite site, BaseTableViewerWidget<IReviewSummary, IRemoteSystemItem>.Column column)
        {
        	super();
            this.column = column;
            this.site = site;
        }

        @Override
        public void update(ViewerCell cell, final IRemoteSystemItem iRemoteSystemItemInput)
        {
            TableItem item = (TableItem)cell.getItem();
            
            
            final IWorkbenchSite siteWork = site;
            
            // A missing URL falls back to the title. The result is cached under "Url" and is also
            // used as the link target.
            String itemUrl = (String)item.getData(URL);
            if (itemUrl == null ) 
            {
                if (iRemoteSystemItemInput.getUrl() != null) 
                	itemUrl = iRemoteSystemItemInput.getUrl();
                else
                	itemUrl = iRemoteSystemItemInput.getTitle();
                item.setData(URL,itemUrl);
            }
            
            String itemTitle = (String)item.getData(TITLE);
            if (itemTitle == null ) 
            {
            	itemTitle = iRemoteSystemItemInput.getTitle();
            	item.setData(TITLE,itemTitle);
            }
            
            String itemStatus = (String)item.getData(STATUS);
            if (itemStatus == null ) 
            {
            	// The status is cached upper-cased. A null status leaves the key unset, so it is
            	// read again from the item on every update.
            	itemStatus = iRemoteSystemItemInput.getStatus() != null ? iRemoteSystemItemInput.getStatus().toUpperCase() : null;
            	item.setData(STATUS,itemStatus);
            }

            String itemSystem = (String)item.getData(REMOTE_SYSTEM);
            if (itemSystem == null ) 
            {
            	// An item without a remote system caches an empty string, so the Remote System
            	// cell shows blank.
            	if (iRemoteSystemItemInput == null || iRemoteSystemItemInput.getRemoteSystem() == null)
            			itemSystem = "";
            	else
            		itemSystem = iRemoteSystemItemInput.getRemoteSystem().getTitle();
            	item.setData(REMOTE_SYSTEM,itemSystem);
            }
            
            
            // The remote system item's id, later passed to the server by the row buttons.
            Integer itemId = (Integer)item.getData(ITEM + ID);
            if (itemId == null ) 
            {
            	itemId = iRemoteSystemItemInput.getId();
            	item.setData(ITEM + ID,itemId);
            }

            // Column labels are matched without regard to case. A label that matches none of these
            // branches leaves the cell unchanged.
            if (LINK_ITEMS.equalsIgnoreCase(column.getLabel()))
            {
                Hyperlink link = (Hyperlink)item.getData(HYPERLINK);

                // Each row builds its link once and rebuilds it only after it has been disposed,
                // e.g. by clearTable.
                if (link == null || link.isDisposed())
                {
                	link = new Hyperlink(item.getParent(), SWT.NONE);
                	String urlString = itemUrl != null ? itemUrl : itemTitle;
                	HTMLParser htmlParser = new HTMLParser();
                	// The URL or title text may contain HTML anchors. When it does, the first
                	// anchor supplies the text and target, and the tooltip lists every anchor's
                	// address, each preceded by ten spaces; two anchors give "          a
                	// b".
                	ArrayList<HTMLParser.HTMLLinkElement> linkElements = htmlParser.extractHTMLLinks(urlString);
                	
                	if (linkElements.size() > 0)
                	{
                		HTMLParser.HTMLLinkElement linkElem = linkElements.get(0);
                		link.setText(linkElem.getLinkElement());
                    	link.setHref(linkElem.getLinkAddress());
                    	
                    	String toolTip = "";
                    	for (HTMLParser.HTMLLinkElement linkElement : linkElements)
    					{
    						toolTip += "          " + linkElement.getLinkAddress();
    					}
                    	link.setToolTipText(toolTip);
                	}
                	else
                	{
                		// No anchor was found, so the title is shown and the URL, or the title as
                		// its fallback, becomes the target and tooltip.
                		link.setText(itemTitle);
                    	link.setHref(itemUrl);
                    	link.setToolTipText(itemUrl);
                	}
                    
                    link.setUnderlined(true);
                    // The target is read once, when the link is made, and the listener below keeps
                    // that value.
                    final String url = link.getHref().toString(); 
                    link.addHyperlinkListener(new HyperlinkAdapter()
                    {
                        @Override
                        public void linkActivated(HyperlinkEvent e)
                        {
                            try
                            {
                                // Opens the target through the workbench's open-browser command,
                                // passing an empty string instead of a null URL. A failure is only
                                // logged.
                                PlatformUIUtils.executeCommand(siteWork, CollaboratorUI.COMMAND_OPEN_BROWSER, Collections
                                        .singletonMap(CollaboratorUI.COMMAND_OPEN_BROWSER_PARAM_URL, url == null ? "" : url), null);
                            }
                            catch (ExecutionException ee)
                            {
                                CollaboratorUI.log("Error launching browser", ee);
                            }
                        }

                    });
                    // The TableEditor lays the link over this cell and grows it to fill the cell.
                    // Both are stored in the row data so disposeControls can find them.
                    TableEditor editor = new TableEditor(item.getParent());
                    editor.grabHorizontal = true;
                    editor.grabVertical = true;
                    editor.setEditor(link, item, cell.getColumnIndex());
                    editor.layout();
                    item.setData(HYPERLINK, link);
                	item.setData(HYPERLINK + EDITOR, editor);
                }
            }
            else if (ACTION.equalsIgnoreCase(column.getLabel()))
            {
            	// The Action column carries the refresh button and the Remove column the remove
            	// button. Both pass the owning review's id and the cached item id.
            	handleActionButton(item, cell, iRemoteSystemItemInput.getReviewSummary().getId(), itemTitle, itemId, REFRESH); 
            }
            else if (REMOVE.equalsIgnoreCase(column.getLabel()))
            {
            	handleActionButton(item, cell, iRemoteSystemItemInput.getReviewSummary().getId(), itemTitle, itemId, REMOVE); 
            }
            else if (REMOTE_SYSTEM.equalsIgnoreCase(column.getLabel()))
            {
            	cell.setText(itemSystem);
            }
            else if (STATUS.equalsIgnoreCase(column.getLabel()))
            {
            	cell.setText(itemStatus);
            }
        }
    }
	
	/**
	 * Gives the row's cell a button for one action, "Refresh" or "Remove". It is built at most
	 * once per row and action, and rebuilt after disposal. The action name is both the image
	 * choice and the command sent to the server.
	 */
	private void handleActionButton(TableItem item, ViewerCell cell, int reviewId, String title, Integer remoteSystemId, final String action)
	{
        Button buttonAction = (Button)item.getData(action + BUTTON);
        // The button, its label and its editor are keyed by action name, so the refresh and remove
        // cells of one row keep separate controls. Its pane is made only with the button.
        if (buttonAction == null || buttonAction.isDisposed())
        {
            Composite buttonPane = new Composite(item.getParent(), SWT.NONE);
            buttonPane.setLayout(new FillLayout());
        	buttonAction = new Button(buttonPane, SWT.PUSH);
            // Any action other than refresh gets the deleted-overlay image.
            if (REFRESH.equalsIgnoreCase(action))
            	buttonAction.setImage(CollaboratorUI.getImage(Constants.IMG_REFRESH_ENABLED));
            else
            	buttonAction.setImage(CollaboratorUI.getImage(Constants.IMG_DELETED_OVERLAY));
            buttonAction.setAlignment(SWT.CENTER);
            
	        // Final copies for the listener below. The values are fixed when the button is made
	        // and are not updated if the row's data changes.
	        final String itemTitle = title;
	        final Integer itemId = remoteSystemId;
	        final int controlId = reviewId;
            buttonAction.addSelectionListener(new SelectionAdapter()
            {
            	@Override
                public void widgetSelected(SelectionEvent event)
            	{
            		// Only a remove asks for confirmation; declining stops before any server call.
            		// A refresh goes straight to the server.
            		if (REMOVE.equalsIgnoreCase(action))
            		{
            			boolean allowRemove = MessageDialog.openQuestion(
            					CollaboratorUI.getShell(),
            					"Confirm Remove Remote System Lnk",
            					"Are you sure you want to remove this remote system link: " + itemTitle + "?");
                				
            			if (!allowRemove) return;
            		}
            		
            		try
                    {
                        // Sends the review id, the item id and the action name to the server.
                        JsonAPIHandler.modifyRemoteSystems(controlId, itemId, action);
                        
                    }
                    catch (CollabClientException e)
                    {
                    	final ClosureReturn<Throwable> error = new ClosureReturn<Throwable>();
                        error.set(e);

                        // Strip the JSON API prefix and the error code suffix from the message,
                        // as when a link is added; a message without them is shown whole.
                        String errorMessage = StringUtils.substringBeforeLast(
                                StringUtils.removeStart(e.getMessage(), "JSON API Error: "), " (Code: ");
                        
                        MessageDialog.openWarning(CollaboratorUI.getShell(), 
                        		"Operation canceled", 
                        		Strings.defaultIfBlank(errorMessage,"Operation canceled."));
                 
                    	// On failure the warning is shown and the table keeps its current rows.
                    	return;
                    }
                    // The table's child controls and items are torn down before reloading, so no
                    // editor is left pointing at a deleted row, and the rows' cached texts (the
                    // refreshed status) are read again.
                    clearTable();
                    resetTable(controlId);
            	}
            	
            });

            // The pane's FillLayout splits its width equally between the button and this blank
            // label, so the button takes half of the cell.
            Label blankLabel = new Label(buttonPane, SWT.NONE);
            blankLabel.setText("               ");

            TableEditor editor = new TableEditor(item.getParent());
            editor.grabHorizontal = true;
            editor.grabVertical = true;
            editor.setEditor(buttonPane, item, cell.getColumnIndex());
            editor.layout();
            // Each control is stored under the action name plus its suffix, such as
            // "RemoveEditor", which is the key disposeControls looks for.
            item.setData(action + EDITOR, editor);
            item.setData(action + LABEL, blankLabel);
            item.setData(action + BUTTON, buttonAction);
        }
	}
    
	/**
	 * Disposes the TableEditors stored in the rows, then every child control of the table, which
	 * covers the links and button panes. The TableItems themselves are left in place.
	 */
	private void disposeControls()
	{
        if (tableViewer.getTable() != null && tableViewer.getTable().getChildren() != null)
        {
            // The rows' editors go too, so their listeners do not pile up on the table.
            for (TableItem row : tableViewer.getTable().getItems())
                for (String key : new String[] { HYPERLINK, REFRESH, REMOVE })
                    if (row.getData(key + EDITOR) instanceof TableEditor)
                        ((TableEditor)row.getData(key + EDITOR)).dispose();
            // Each child is checked for disposal first, because children can already be gone by
            // this point.
            for(Control item : tableViewer.getTable().getChildren())
            {
                if (item != null && !item.isDisposed())
                {
                    item.dispose();
                }
            }
        }
	}
	
	/**
	 * Disposes the overlaid controls while their rows still exist, then removes every item. The
	 * removal discards the data cached on each row, so the next render reads the model again.
	 */
	private void clearTable()
	{
        disposeControls();

        tableViewer.getTable().clearAll();
        tableViewer.getTable().removeAll();
	}
	
	/**
	 * Fetches a fresh summary for the review id from the server and makes it the table input. On a
	 * client or parse error, a warning is shown and the input is left unchanged; after clearTable,
	 * that leaves the table without rows.
	 */
	private void resetTable(Integer reviewId)
	{
		try
        {
            IReviewSummary input = JsonAPIHandler.getReviewSummary(reviewId);
            tableViewer.setInput(input);
            tableViewer.refresh();
        }
        catch (CollabClientException e)
        {
        	final ClosureReturn<Throwable> error = new ClosureReturn<Throwable>();
            error.set(e);

            MessageDialog.openWarning(CollaboratorUI.getShell(), "Operation canceled", Strings.defaultIfBlank(e.getMessage(),
                    "Operation canceled."));
 
        	return;
        }
        catch (ParseException parserError)
		{
			final ClosureReturn<Throwable> error = new ClosureReturn<Throwable>();
			error.set(parserError);

			MessageDialog.openWarning(CollaboratorUI.getShell(), "Operation canceled", Strings.defaultIfBlank(parserError.getMessage(),
					"Operation canceled."));
		}
	}
	
	/**
	 * Builds the links table with five columns. Their weights sum to 100, so each one is a
	 * percentage of the table width.
	 */
	private class RemoteSystemTable extends BaseTableViewerWidget<IReviewSummary, IRemoteSystemItem>
    {
        RemoteSystemTable(Composite section, int style, IReviewSummary reviewSumamry, IWorkbenchSite site, Composite left)
        {
            super(section, style, reviewSumamry, site, left);
        }

        /**
         * Lists the summary's remote system items. The outer constructor later replaces this
         * provider with RemoteSystemContentProvider.
         */
        @Override
        protected IStructuredContentProvider2<IReviewSummary, IRemoteSystemItem> createContentProvider()
        {
        	return new StructuredContentProvider2<IReviewSummary, IRemoteSystemItem>()
            {
                @Override
                public List<? extends IRemoteSystemItem> getElements(IReviewSummary inputElement)
                {
                    return inputElement.getRemoteSystemItems();
                }
            };
        }

        @Override
        protected Table initTable()
        {
            Table table = tableViewer.getControl();
            table.setHeaderVisible(true);
            table.setLinesVisible(true);

            GridData gridData = new GridData(GridData.FILL_BOTH);
            // A height hint of 70 pixels keeps the table short when the section first lays out.
            gridData.heightHint = 70;
            table.setLayoutData(gridData);

            return table;
        }

        @Override
        protected Iterable<? extends Column> createColumns()
        {
            // Columns are stored under keys 0 to 4. Calling this again overwrites the same keys
            // rather than adding duplicates.
            int i = 0;
            columnByIndex.put(i++, createSystemColumn());
            columnByIndex.put(i++, createTitleColumn());
            columnByIndex.put(i++, createStatusColumn());
            columnByIndex.put(i++, createActionColumn());
            columnByIndex.put(i++, createRemoveColumn());
            return columnByIndex.values();
        }

        public TableViewer2<IReviewSummary, IRemoteSystemItem> getTableViewer()
        {
            return tableViewer;
        }

        private Column createSystemColumn()
        {
            // Column widths come from getWeight. The label provider renders cells from cached row
            // data keyed by getLabel, not from getFullText.
            return new Column()
            {
                @Override
                protected String getLabel()
                {
                    return REMOTE_SYSTEM;
                }

                @Override
                protected String getFullText(IRemoteSystemItem workItem)
                {
                    if (workItem != null && workItem.getRemoteSystem() != null)
                    	return workItem.getRemoteSystem().getTitle();
                    
                    return "";
                }

                @Override
                protected int getWeight()
                {
                    return 20;
                }
            };
        }

        private Column createTitleColumn()
        {
            return new Column()
            {
                @Override
                protected String getLabel()
                {
                    return LINK_ITEMS;
                }

                @Override
                protected String getFullText(IRemoteSystemItem workItem)
                {
                    // A link's text is its URL when it has one, otherwise its title.
                    if (workItem.getUrl() != null)
                    	return workItem.getUrl();
                    
                    return workItem.getTitle();
                }

                @Override
                protected int getWeight()
                {
                    return 45;
                }
            };
        }

        private Column createStatusColumn()
        {
            return new Column()
            {
                @Override
                protected String getLabel()
                {
                    return STATUS;
                }

                @Override
                protected String getFullText(IRemoteSystemItem workItem)
                {
                    // The status is upper-cased, e.g. "open" becomes "OPEN". A null status stays
                    // null.
                    return workItem.getStatus() != null ? workItem.getStatus().toUpperCase() : null;
                }

                @Override
                protected int getWeight()
                {
                    return 15;
                }
            };
        }

        private Column createActionColumn()
        {
            return new Column()
            {
                @Override
                protected String getLabel()
                {
                    return ACTION;
                }

                @Override
                protected String getFullText(IRemoteSystemItem workItem)
                {
                    // Blank text, because this column shows the refresh button overlaid by
                    // handleActionButton.
                    return "";
                }

                @Override
                protected int getWeight()
                {
                    return 10;
                }
            };
        }

        private Column createRemoveColumn()
        {
            return new Column()
            {
                @Override
                protected String getLabel()
                {
                    return REMOVE;
                }

                @Override
                protected String getFullText(IRemoteSystemItem workItem)
                {
                    // Blank text, because this column shows the remove button overlaid by
                    // handleActionButton.
                    return "";
                }

                @Override
                protected int getWeight()
                {
                    return 10;
                }
            };
        }

        @Override
        protected void initColumns()
        {
            // Makes one TableColumn per Column, in the order createColumns returns them. Each gets
            // its own label provider, and the map lets the resize handler find each column's
            // weight.
            Table table = tableViewer.getControl();

            ColumnViewerToolTipSupport.enableFor(tableViewer.getInner());

            final Map<TableColumn, Column> columns = new HashMap<TableColumn, RemoteSystemTable.Column>();
            for (Column c : createColumns())
            {
                final TableColumn col = new TableColumn(table, SWT.NONE);
                col.setText(c.getLabel());
                col.setMoveable(true);
                col.setResizable(true);

                TableViewerColumn2<IRemoteSystemItem> viewerColumn = new TableViewerColumn2<IRemoteSystemItem>(tableViewer, col);
                viewerColumn.setLabelProvider(new RemoteSystemColumnLabelProvider(site, c));

                columns.put(col, c);
            }

            // On every resize, each column is set to its weight's share of the client width, using
            // integer division. With a 633-pixel width the columns get 126, 284, 94, 63 and 63
            // pixels, leaving 3 pixels unused.
            table.addListener(SWT.Resize, new Listener()
            {
                @Override
                public void handleEvent(Event event)
                {
                    Table table = (Table)event.widget;

                    int columnCount = table.getColumnCount();
                    // A table without columns has nothing to size.
                    if (columnCount == 0)
                    {
                        return;
                    }

                    Rectangle area = table.getClientArea();
                    int totalAreaWdith = area.width;

                    for (TableColumn column : table.getColumns())
                    {
                        Column c = columns.get(column);
                        column.setWidth(totalAreaWdith * c.getWeight() / 100);
                    }
                }
            });
        }
    }
}
