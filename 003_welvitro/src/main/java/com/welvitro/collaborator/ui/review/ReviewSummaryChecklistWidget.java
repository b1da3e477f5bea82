/*
 * Shows a review's checklist as a table with four fixed columns (status check box, title, user,
 * date), followed by one column for each checklist custom field. The selected item's custom fields
 * are edited through the controls inherited from the custom-field widget. The constructor builds
 * the columns and hooks a phase listener that narrows custom-field columns to zero width in phases
 * where the field is hidden. It then sets the content and selects the first row, so the field
 * controls have a target. Ticking a status box writes the user and date into the row and sends the
 * new status to the server; on failure the row is restored from the model and a warning is shown.
 * Saving yields a review edit command with the selected item's custom field values, or a no-op
 * when nothing is dirty.
 */
package com.welvitro.collaborator.ui.review;

import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.CommandNoop;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewEdit;
import com.welvitro.ccollab.datamodel.client.IChecklistItem;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTarget;
import com.welvitro.ccollab.datamodel.client.IReviewChecklist;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.listener.IChecklistItemListener;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ChecklistItemAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.CustomFieldAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.collaborator.JsonAPIHandler;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.ISaveableListener;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.jface.ColumnLabelProvider2;
import com.welvitro.jface.ISelectionChangedListener2;
import com.welvitro.jface.LabelProviderChangedEvent2;
import com.welvitro.jface.StructuredContentProvider2;
import com.welvitro.jface.TableViewer2;
import com.welvitro.jface.TableViewerColumn2;
import com.welvitro.swt.TableWrapData2;
import com.welvitro.swt.text.IStyledTextDecorator;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class ReviewSummaryChecklistWidget extends CustomFieldTargetWidget
{
	/**
	 * Per-column flag holding whether the phase listener last showed the column; only that
	 * listener reads and writes it.
	 */
	private static final String COLUMN_VISIBLE_KEY = ReviewSummaryChecklistWidget.class.getName() + ".columnVisible";
	/**
	 * Links a custom-field column to its field; the four fixed columns carry no value under this
	 * key.
	 */
	private static final String CUSTOM_FIELD_KEY =  ReviewSummaryChecklistWidget.class.getName() + ".customField";
	private final double COLUMN_WIDTH_RATIO = .075;
	/**
	 * Computed once, after the superclass constructor has run, as 7.5% of the shell width at that
	 * time. For example, a 1200-pixel shell gives (int)(1200 * .075) = 90 pixels; later shell
	 * resizes do not change it.
	 */
	private final int COLUMN_MINIMAL_WIDTH = (int) (getShell().getBounds().width * COLUMN_WIDTH_RATIO);
	/**
	 * Total weight split evenly among columns; integer division drops the remainder, so 7 columns
	 * get 100 / 7 = 14 each.
	 */
	private final int TABLE_WIDTH_TOLAL_PERCENT = 100;
	/**
	 * Reads tableViewer, which the constructor assigns before it registers this listener.
	 */
	private final IReviewMovingOnListener phaseVisibilityListener = new ReviewMovingOnAdapter()
	{
		@Override
		public void phaseChanged(IReviewMovingOn movingOn, Phase phase)
		{
			// Column data goes to the column layout of the table's placeholder, which sizes the
			// columns each time the placeholder is laid out.
			TableColumnLayout tableLayout = (TableColumnLayout) tableViewer.getControl().getParent().getLayout();
			// Shown columns keep the equal share they are built with.
			int columnWeight = TABLE_WIDTH_TOLAL_PERCENT / tableViewer.getControl().getColumnCount();

			// Becomes true when at least one custom-field column's last recorded visibility
			// differs from its visibility in the new phase.
			boolean visibilityChanged = false;
			for(TableColumn column: tableViewer.getControl().getColumns())
			{
				// A column that has never been marked is shown, as it is built, so the first phase
				// change flags every custom field hidden in that phase as changed.
				boolean columnVisible = !Boolean.FALSE.equals(column.getData(COLUMN_VISIBLE_KEY));
				// Null for the fixed columns. A custom field whose title matches a fixed column's
				// text, ignoring case (e.g. "date"), takes the fixed-column branch below and is
				// never narrowed.
				ICustomField customField = (ICustomField) column.getData(CUSTOM_FIELD_KEY);
				if (customField != null && columnVisible != customField.getVisiblePhases().contains(phase))
				{
					visibilityChanged = true;
				}
				
				// Fixed columns always get their share
				if(STATUS.equalsIgnoreCase(column.getText()) || TITLE.equalsIgnoreCase(column.getText()) || USER.equalsIgnoreCase(column.getText()) || DATE.equalsIgnoreCase(column.getText()))
				{
					tableLayout.setColumnData(column, new ColumnWeightData(columnWeight, COLUMN_MINIMAL_WIDTH, true));
				}
				else
				{
					// Custom field columns get their share when visible in the phase, width 0 otherwise
					if (customField.getVisiblePhases().contains(phase))
						tableLayout.setColumnData(column, new ColumnWeightData(columnWeight, COLUMN_MINIMAL_WIDTH, true));
					else
					{
						tableLayout.setColumnData(column, new ColumnPixelData(0, false, false));
					}
					// Recorded so the next phase change compares against what was shown last.
					column.setData(COLUMN_VISIBLE_KEY, customField.getVisiblePhases().contains(phase));
				}
			}
			// The columns are laid out again at once only when some column's visibility differs
			// from the phase; otherwise the data set here takes effect at the next resize.
			if (visibilityChanged)
			{
				tableViewer.getControl().getParent().layout();
			}
		}
	};
	/**
	 * Item whose custom fields are edited and saved. It is null until a row is selected and stays
	 * null when the checklist has no items.
	 */
	private IChecklistItem selectedChecklistItem;
	private final TableViewer2<IReviewChecklist, IChecklistItem> tableViewer;
	private static final String STATUS = "Status";
	private static final String USER = "User";
	private static final String TITLE = "Title";
	private static final String DATE = "Date";
	private static final String CHECKBUTTON = "CheckButton";
	private static final String NON_AVAILABLE = "-";
	private static final int STATUS_COLUMN_INDEX = 0;
	private static final int TITLE_COLUMN_INDEX = 1;
	private static final int CREATOR_COLUMN_INDEX = 2;
	private static final int DATE_COLUMN_INDEX = 3;
	private IUser self;
	IReviewChecklist reviewChecklist;
	
	/**
	 * A null checklist gives a table with only the fixed columns and no rows. Columns are added
	 * before the phase listener is registered, so the listener's first pass finds all of them.
	 */
	public ReviewSummaryChecklistWidget(Composite parent, int style, IClientSystemGlobals clientSystemGlobals, final IReviewSummary reviewSummary, IReviewChecklist reviewChecklist, ISaveableListener saveableListener, IStyledTextDecorator userTextDecorator)
	{
		super(parent, style, reviewSummary, saveableListener);
		this.self = clientSystemGlobals.getSelf();
		List<? extends ICustomField> customFields = reviewChecklist!=null?reviewChecklist.getChecklistCustomFields():Collections.EMPTY_LIST;
		
		TableWrapData2 layoutData = new TableWrapData2(TableWrapData2.FILL_GRAB, TableWrapData2.FILL_GRAB, 1, 4);
		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		// The placeholder holds only the table, because a TableColumnLayout sizes the columns of
		// the single table in its composite.
		Composite tablePlaceholder = new Composite(this, SWT.NONE);
		tablePlaceholder.setLayoutData(layoutData);
		tablePlaceholder.setLayout(tableColumnLayout);
		
		tableViewer = TableViewer2.create(tablePlaceholder, SWT.V_SCROLL | SWT.H_SCROLL
				| SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer.getControl().setHeaderVisible(true);
		tableViewer.getControl().setLinesVisible(true);
		GridData gridData = new GridData(GridData.FILL_BOTH);
	    gridData.heightHint = 70;
		tableViewer.getControl().setLayoutData(gridData);
		// With RECREATE, the tool tip content is built anew each time it shows, so it always
		// reflects the hovered cell.
		ColumnToolTip.enableFor(tableViewer.getInner(), ColumnViewerToolTipSupport.RECREATE);
		
		addTableViewerColumns(tableViewer, customFields, tableColumnLayout);
		// The dispose listener removes this registration, so the review model stops calling into a
		// disposed table.
		reviewSummary.getMovingOn().addMovingOnListener(phaseVisibilityListener);
		addDisposeListener(new DisposeListener()
		{
			@Override
			public void widgetDisposed(DisposeEvent e)
			{
				reviewSummary.getMovingOn().removeMovingOnListener(phaseVisibilityListener);
			}
		});

		ReviewMovingOnAdapter.init(reviewSummary.getMovingOn(), phaseVisibilityListener);

		tableViewer.setContentProvider(new ChecklistContentProvider());
		// The content provider turns a null input into an empty list.
		tableViewer.setInput(reviewChecklist);
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener2<IChecklistItem>()
		{
			@Override
			public void selectionChanged(List<IChecklistItem> selection)
			{
				// With multiple selection allowed, only the first selected item becomes the target
				// of the custom field controls and of the save command.
				IChecklistItem checklistItem = SmartBearUtils.getFirstObject(selection);
				selectedChecklistItem = checklistItem;
				setTarget(checklistItem);
			}
		});
		
		// Setting a table selection from code fires no selection event in SWT, so the first row's
		// item is made the target here by hand.
		TableItem[] items = tableViewer.getTable().getItems();
		if(items.length > 0)
		{
			IChecklistItem checklistItem = (IChecklistItem)items[0].getData();
			tableViewer.getTable().setSelection(0);
			selectedChecklistItem = checklistItem;
			setTarget(checklistItem);
		}

		// The custom field controls are added after the target is set, below the table in this
		// composite.
		addCustomFieldControls(customFields, userTextDecorator);
		
	}

	/**
	 * Re-reads every row from the checklist and runs the label providers again.
	 */
	public void refreshTabble(){
		tableViewer.refresh();
	}
	
	/**
	 * The fixed columns must be created first and in this order, because the cell-index constants
	 * (status 0, title 1, creator 2, date 3) used when a box is ticked rely on it.
	 */
	private void addTableViewerColumns(TableViewer2 tableViewer, List<? extends ICustomField > customFields, TableColumnLayout tableColumnLayout)
	{
		TableViewerColumn2<IChecklistItem> statusColumn = TableViewerColumn2.create(tableViewer);
		statusColumn.getColumn().setText(STATUS);
		statusColumn.getColumn().setToolTipText("Status of Checklist");
		statusColumn.setLabelProvider(new ChecklistColumnLabelProvider(STATUS, tableViewer));
		
		TableViewerColumn2<IChecklistItem> titleColumn = TableViewerColumn2.create(tableViewer);
		titleColumn.getColumn().setText(TITLE);
		titleColumn.getColumn().setToolTipText("Title of Checklist");
		titleColumn.setLabelProvider(new ChecklistColumnLabelProvider(TITLE, tableViewer));
		// Title cells open a text editor showing the item name.
		titleColumn.setEditingSupport(new CheckLengthEditingSupport(tableViewer.getInner()));

		TableViewerColumn2<IChecklistItem> userColumn = TableViewerColumn2.create(tableViewer);
		userColumn.getColumn().setText(USER);
		userColumn.getColumn().setToolTipText("User of Checklist");
		userColumn.setLabelProvider(new ChecklistColumnLabelProvider(USER, tableViewer));
		
		TableViewerColumn2<IChecklistItem> dateColumn = TableViewerColumn2.create(tableViewer);
		dateColumn.getColumn().setText(DATE);
		dateColumn.getColumn().setToolTipText("Date of Checklist");
		dateColumn.setLabelProvider(new ChecklistColumnLabelProvider(DATE, tableViewer));
		
		// One column per field, in list order, titled with the field's title, with its description
		// as the header tool tip and the field stored on the column.
		for(ICustomField field: customFields)
		{
			TableViewerColumn2<ICustomFieldTarget> fieldColumn = TableViewerColumn2.create(tableViewer);
			fieldColumn.getColumn().setText(field.getTitle());
			fieldColumn.getColumn().setToolTipText(field.getDescription());
			fieldColumn.getColumn().setData(CUSTOM_FIELD_KEY, field);
			fieldColumn.setLabelProvider(new CustomFieldColumnLabelProvider(field));
		}
		
		TableColumn[] columns = tableViewer.getTable().getColumns();
		// Example: 4 fixed columns plus 3 fields make 7 columns, each weighted 100 / 7 = 14,
		// resizable, with the minimum width computed above.
		int columnWeight = columns.length != 0 ? TABLE_WIDTH_TOLAL_PERCENT / columns.length : 1;
		for (TableColumn tableColumn : columns)
		{
			//Every column gets an equal share of the total table width
			tableColumnLayout.setColumnData(tableColumn, new ColumnWeightData(columnWeight, COLUMN_MINIMAL_WIDTH, true));
		}
	}
	
	/**
	 * Tooltip that shows the cell text in a scrollable text box.
	 */
	private static class ColumnToolTip extends ColumnViewerToolTipSupport
	{
		/**
		 * The support object hooks itself onto the viewer's control when constructed, so no
		 * reference needs to be kept.
		 */
		public static void enableFor(ColumnViewer viewer, int style)
		{
			new ColumnToolTip(viewer, style, false);
		}

		private ColumnToolTip(ColumnViewer viewer, int style, boolean manualActivation)
		{
			super(viewer, style, manualActivation);
		}

		@Override
		protected Composite createToolTipContentArea(Event event,
				final org.eclipse.swt.widgets.Composite parent)
		{
			final ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
			scrolledComposite.setExpandHorizontal(true);
			scrolledComposite.setExpandVertical(true);
			
			// Box side is 0.3 pixels per character, with a floor of 100. Text of up to 336
			// characters gets a 100-pixel square, and 500 characters gives (int)(0.3 * 500) = 150.
			final String value = getText(event);
			int length = value.length();
			double ratio = 0.3 * length;
			int size = Math.max((int) ratio, 100);
			
			scrolledComposite.setMinSize(size, size);
			// The text box wraps and scrolls so long cell values, such as multi-line custom field
			// values, stay readable inside the fixed-size area.
			Text text = new Text(scrolledComposite, SWT.MULTI | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL | SWT.LEFT);
			text.setText(value);
			text.setSize(size, size);
			scrolledComposite.setContent(text);
			return scrolledComposite;
		}
	}
	
	static class CheckLengthEditingSupport extends EditingSupport
	{
		private final TableViewer viewer;
		private TextCellEditor editor = null;

		/**
		 * A single text editor is created on the table and shared by every row of the column;
		 * input is capped at 1024 characters.
		 */
		public CheckLengthEditingSupport(TableViewer viewer)
		{
			super(viewer);
			this.viewer = viewer;
			editor = new TextCellEditor(viewer.getTable());
			Text text = (Text) editor.getControl();
			text.setTextLimit(1024); // characters
		}

		@Override
		protected CellEditor getCellEditor(Object element)
		{
			return editor;
		}

		@Override
		protected boolean canEdit(Object element)
		{
			return true;
		}

		@Override
		protected Object getValue(Object element)
		{
			// The editor opens showing the item's current name.
			return ((IChecklistItem) element).getName();
		}

		// Empty setValue
		protected void setValue(Object element, Object userInput)
		{
			return;
		}
	}
	
	/**
	 * Only custom field edits count as unsaved. Status ticks go straight to the server and never
	 * make the widget dirty.
	 */
	public boolean isDirty()
	{
		return isCustomFieldsDirty();
	}
	
	public Command getSaveCommand()
	{
		if (!isDirty())
			return CommandNoop.INSTANCE;

		CommandReviewEdit cmd = new CommandReviewEdit();

		// Values are collected for the selected item only.
		cmd.setChecklistItemCustomFields(getCustomFieldValueRefs(selectedChecklistItem));

		return cmd;
	}

	private static final class ChecklistContentProvider extends StructuredContentProvider2<IReviewChecklist, IChecklistItem>
	{
		final IChecklistItemListener checklistItemListener = new ChecklistItemAdapter()
		{
			@Override
			public void checklistItemStatusChanged(IChecklistItem item, boolean newStatus, IUser newUser, Date newTimestamp)
			{
				getViewer().update(item, null);
				getViewer().refresh();
			}
		};

		@Override
		public List<? extends IChecklistItem> getElements(IReviewChecklist inputElement)
		{
			// A null input gives an empty list, so the table shows no rows.
			return inputElement != null ? inputElement.getChecklistItems() : Collections.<IChecklistItem> emptyList();
		}
	}
	
	
	
	/**
	* Label provider for a custom field column.
	*/
	private static final class CustomFieldColumnLabelProvider extends ColumnLabelProvider2<ICustomFieldTarget>
	{
		/**
		 * One listener is shared by all cells of the column. A change to any target's value for
		 * this field relabels that target's row.
		 */
		private final ICustomFieldListener listener = new CustomFieldAdapter()
		{
			@Override
			public void customFieldChanged(ICustomFieldTarget target, ICustomField customField, HashSet<String> newValue)
			{
				fireLabelProviderChanged(new LabelProviderChangedEvent2<ICustomFieldTarget>(CustomFieldColumnLabelProvider.this, target));
			}
		};
		private final ICustomField field;
		
		private CustomFieldColumnLabelProvider(ICustomField field)
		{
			this.field = field;
		}
		@Override
		public void update(ViewerCell cell, final ICustomFieldTarget target)
		{
			super.update(cell, target);
			// The listener is added each time the cell is updated, and it is removed when the
			// row's table item is disposed.
			target.addCustomFieldListener(field, listener);
			cell.getItem().addDisposeListener(new DisposeListener()
			{
				@Override
				public void widgetDisposed(DisposeEvent e)
				{
					target.removeCustomFieldListener(field, listener);
				}
			});
		}

		@Override
		public String getText(ICustomFieldTarget target)
		{
			// Values are joined with ", " and newlines are turned into spaces so each cell stays
			// on one line. For example, values "a" and "b\nc" show as "a, b c", in the
			// collection's iteration order.
			return StringUtils.join(target.getCustomFieldValue(field), ", ").replaceAll("\n", " ");
		}
		
		@Override
		public String getToolTipText(ICustomFieldTarget target)
		{
			// The tool tip keeps one value per line, shown in the scrollable tool tip box.
			return StringUtils.join(target.getCustomFieldValue(field), "\n");
		}
	}

	/**
	* Shows the actual content in the cell.
	**/
	private final class ChecklistColumnLabelProvider extends ColumnLabelProvider2<IChecklistItem>
	
	{
		/**
		 * Shared by the rows this provider draws. On a status change from the model, the item's
		 * labels are refreshed, and then the whole viewer.
		 */
		private final IChecklistItemListener listener = new ChecklistItemAdapter()
		{
			@Override
			public void checklistItemStatusChanged(IChecklistItem iChecklistItem, boolean newStatus, IUser newUser, Date newTimestamp)
			{
				fireLabelProviderChanged(new LabelProviderChangedEvent2<IChecklistItem>(ChecklistColumnLabelProvider.this,
						iChecklistItem));
				tableViewer.update(iChecklistItem, null);
				tableViewer.refresh();
			}
		};
		private String columnName;
		/**
		 * Holds the viewer passed in and shadows the widget's own field; here both are the same
		 * viewer.
		 */
		private TableViewer2 tableViewer;
		private ChecklistColumnLabelProvider(String columnName, TableViewer2 tableViewer)
		{
			this.columnName = columnName;
			this.tableViewer = tableViewer;
		}
		
		private Map<Object, Button> buttons = new HashMap<Object, Button>();

		/**
		* Fills the cell according to its column; the status column gets a check box button.
		*/
		@Override
		public void update(ViewerCell cell, final IChecklistItem iChecklistItem)
		{
			// Each fixed column has its own provider instance, so columnName alone decides what
			// the cell gets.
			TableItem item = (TableItem) cell.getItem();
			
			iChecklistItem.addChecklistItemListener(listener);
			
			cell.getItem().addDisposeListener(new DisposeListener()
			{
				@Override
				public void widgetDisposed(DisposeEvent event)
				{
					iChecklistItem.removeChecklistItemListener(listener);
				}
			});
			// If it is status column.
			if (STATUS.equalsIgnoreCase(columnName))
			{
				// One check box per row, cached on the table item. It is recreated when missing or
				// disposed, for example after the table rebuilds its items.
				Button buttonCheckBox = (Button) item.getData(CHECKBUTTON);
				if (buttonCheckBox == null || buttonCheckBox.isDisposed())
				{
					// The button is a child of the table, so the table editor can lay it over the
					// cell.
					buttonCheckBox = new Button((Composite) cell.getViewerRow().getControl(), SWT.CHECK);
					buttonCheckBox.addSelectionListener(new SelectionAdapter()
					{
						public void widgetSelected(SelectionEvent event)
						{
							try
							{
								Button btn = ((Button) event.getSource());
								String displayName = NON_AVAILABLE;
								String dateUpdatedString = NON_AVAILABLE;
								
								// Ticking fills in the current user (or "-" when there is none)
								// and the current time; unticking puts "-" in both cells.
								if (btn.getSelection())
								{
									if (self != null)
									{
										displayName = self.getDisplayName();
									}
									// Formatted with Date.toString, the same format the date
									// column uses for model timestamps.
									dateUpdatedString = (new Date()).toString();
								}
								// The row is updated before the server call, so the change shows
								// at once.
								item.setText(CREATOR_COLUMN_INDEX, displayName);
								item.setText(DATE_COLUMN_INDEX, dateUpdatedString);

								// The status sent is the box's state after the click.
								JsonAPIHandler.setChecklistItemStatus(iChecklistItem.getReviewSummary().getId(), iChecklistItem.getId(), btn.getSelection());
							}
							catch (CollabClientException e)
							{
								ClosureReturn<Throwable> error = new ClosureReturn<Throwable>();
								error.set(e);
								// The server kept the old status, so the row shows the model's again.
								tableViewer.update(iChecklistItem, null);
								MessageDialog.openWarning(CollaboratorUI.getShell(), "Operation canceled",
										Strings.defaultIfBlank(e.getMessage(), "Operation canceled."));
							}
						}
					});

					TableEditor editor = new TableEditor(item.getParent());
					editor.grabHorizontal = true;
					// The table editor places the button over this item's status cell and
					// stretches it across the cell's width.
					editor.setEditor(buttonCheckBox, item, cell.getColumnIndex());
					editor.layout();
					item.setData(CHECKBUTTON, buttonCheckBox);
				}
				// On every update the box follows the model's status, overriding what was last
				// clicked whenever the two differ.
				buttonCheckBox.setSelection(iChecklistItem.getStatus());
			}
			// If it is User column.
			else if (USER.equalsIgnoreCase(columnName))
			{
				// A user is shown only when the item is ticked and has a user; otherwise the cell
				// shows "-".
				if (iChecklistItem.getStatus() && iChecklistItem.getUser() != null)
					cell.setText(iChecklistItem.getUser().getDisplayName());
				else
					cell.setText(NON_AVAILABLE);
			}
			// If it is Title column.
			else if (TITLE.equalsIgnoreCase(columnName))
			{
				cell.setText(iChecklistItem.getName());
			}
			else //If it is Date Column.
			{
				// Any column name other than status, user or title reaches this branch. The
				// timestamp is shown only while the item is ticked.
				Date dateCreated;
				dateCreated = iChecklistItem.getTimestamp();

				if (dateCreated != null && iChecklistItem.getStatus())
					cell.setText(dateCreated.toString());
				else
					cell.setText(NON_AVAILABLE);
			}

		}

		/**
		 * Provide tooltip text for each column.
		 * @param iChecklistItem element from the model
		 * @return tooltip text
		 */
		@Override
		public String getToolTipText(IChecklistItem iChecklistItem)
		{
			String toolTipText = "";
			// columnName is always one of the four constants. Status falls to the default case and
			// gets an empty tool tip, as does a user or date column when the item is unticked or
			// the value is null.
			switch (columnName)
			{
				case TITLE:
					toolTipText = iChecklistItem.getName();
					break;
				case USER:
					if (iChecklistItem.getStatus() && iChecklistItem.getUser() != null)
						toolTipText = iChecklistItem.getUser().getDisplayName();
					break;
				case DATE:
					Date dateCreated;
					dateCreated = iChecklistItem.getTimestamp();
					if (dateCreated != null && iChecklistItem.getStatus())
						toolTipText = dateCreated.toString();
					break;
				default:
					toolTipText = "";
			}
			return toolTipText;
		}
	}
}
