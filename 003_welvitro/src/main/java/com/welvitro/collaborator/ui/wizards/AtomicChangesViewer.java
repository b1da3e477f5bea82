/*
 * Lists SCM changelists in a multi-select table whose ID, Author, Date and Comment columns are
 * defined by the Column enum. Clicking a header sorts the rows. The visible TableItems are sorted
 * by the clicked cell text, then each row's ID text is mapped back to its changelist and the input
 * is set again in that order. The Date column is parsed as dates and the ID column as integers.
 * Either falls back to plain text order if parsing throws, and empty cells are handled separately
 * before any parsing.
 */
package com.welvitro.collaborator.ui.wizards;

import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.impl.tfs.TfsShelveset;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class AtomicChangesViewer extends TableViewer
{
  /**
   * index must match creation order, because the constructor adds columns in values() order and
   * the label provider finds a column by index. weight is a share of the table width: with 10, 20,
   * 20 and 20, ID gets 10/70 of it.
   */
  enum Column  {
    ID(0, "ID", 10) {
      @Override
      public String getValue(IScmChangelist changelist)
      {
        return changelist.getId();
      }
    },

    AUTHOR(1, "Author", 20) {
      @Override
      public String getValue(IScmChangelist changelist)
      {
        return changelist.getCommitInfo().getAuthor();
      }
    },

    DATE(2, "Date", 20) {
      @Override
      public String getValue(IScmChangelist changelist)
      {
        Date changelistDate = changelist.getCommitInfo().getDate();
        if (changelistDate == null) return "";
        // Uses the same default date-time format that orderByDateOrAlphabetically parses with, so
        // this text can be read back for sorting.
        return DateFormat.getDateTimeInstance().format(changelistDate);
      }
    },

    COMMENT(3, "Comment", 20) {
      @Override
      public String getValue(IScmChangelist changelist)
      {
        return changelist.getCommitInfo().getComment();
      }
    };

    public final int index;
    public final String text;
    public final int weight;

    Column(int index, String text, int weight) {
      this.index = index;
      this.text = text;
      this.weight = weight;
    }

    public abstract String getValue(IScmChangelist changelist);
  }

  public AtomicChangesViewer(Composite parent, int style)
  {
    // Multi-select and full-row selection are always added to the caller's style bits.
    super(new Table(parent, style | SWT.MULTI | SWT.FULL_SELECTION));
    Table table = getTable();
    table.setHeaderVisible(true);
    table.setLinesVisible(true);

    TableLayout layout = new TableLayout();
    table.setLayout(layout);

    for (Column column : Column.values()) {
      TableColumn col = new TableColumn(table, SWT.NONE);
      col.setText(column.text);
      col.setMoveable(true);
      col.setResizable(true);
      // sortSelectionAdapter is already set here, because field initialisers run before the rest
      // of the constructor body.
      col.addSelectionListener(sortSelectionAdapter);
      layout.addColumnData(new ColumnWeightData(column.weight, true));
    }
    setLabelProvider(new AtomicChangeLabelProvider());
  }
  private SelectionAdapter sortSelectionAdapter = new SelectionAdapter()
  {
    public void widgetSelected(SelectionEvent selectionEvent)
    {
        if (selectionEvent.widget instanceof TableColumn) {
          TableColumn tableColumn = (TableColumn) selectionEvent.widget;
          sortTableByColumn(tableColumn);
        }
    }
  };

  private void sortTableByColumn(TableColumn selectedColumn) {
    Table table = getTable();

    // With no rows or no columns there is nothing to sort, and the sort indicator stays as it was.
    if(ArrayUtils.isEmpty(table.getItems()) || selectedColumn == null || ArrayUtils.isEmpty(table.getColumns())) {
        return;
    }
    List<TableColumn> columnsList = Arrays.asList(table.getColumns());
    // getColumns returns creation order even after the user drags columns around, so this index
    // still lines up with Column.index.
    int currentColumnIndex = (columnsList.contains(selectedColumn))? columnsList.indexOf(selectedColumn) : 0;
    // Clicking the same header again flips the direction. A new header starts at UP. UP gives 1
    // and DOWN gives -1. For example, clicking Author twice gives 1 and then -1.
    int sortDirectionChanger = getSortDirection(table, selectedColumn);

    List<TableItem> tableItemList = Arrays.asList(table.getItems());

    if (Column.DATE.index == currentColumnIndex){
        orderByDateOrAlphabetically(tableItemList, currentColumnIndex, sortDirectionChanger);
    }
    else if (Column.ID.index == currentColumnIndex) {
        orderAsNumbersOrStrings(tableItemList, currentColumnIndex, sortDirectionChanger);
    }
    else {
        orderAlphabetically(tableItemList, currentColumnIndex, sortDirectionChanger);
    }

    // Sorting the TableItem list does not move any table rows. The new order only takes effect
    // when reorderData sets the input again.
    reorderData(tableItemList);
    table.redraw();
  }

  private static int DEFAULT_SORT_DIRECTION = SWT.UP;

  private int getSortDirection(Table table, TableColumn selectedColumn)
  {
    TableColumn sortColumn = table.getSortColumn();
    int currentSortDirection = table.getSortDirection();
    if (sortColumn == selectedColumn) {
        currentSortDirection = currentSortDirection == SWT.UP ? SWT.DOWN : SWT.UP;
    } else {
        table.setSortColumn(selectedColumn);
        currentSortDirection = DEFAULT_SORT_DIRECTION;
    }
    table.setSortDirection(currentSortDirection);
    // The result is used as a multiplier on each comparison, so -1 reverses the order.
    return currentSortDirection == DEFAULT_SORT_DIRECTION? 1 : -1;
  }

  private void reorderData(List<TableItem> tableStrings)
  {
    List<IScmChangelist> changeLists = new ArrayList<>();

    if (getInput() instanceof List) {
      // When the input is a List, changeLists refers to that same list object.
      changeLists = (List<IScmChangelist>)getInput();
    }
    if (getInput() instanceof TfsShelveset[]) {
      TfsShelveset[] shelvesets = (TfsShelveset[])getInput();
      for(TfsShelveset shelvest : shelvesets) {
        changeLists.add(shelvest);
      }
    }
    // Any other input type leaves the list empty, so nothing is reordered.
    if(!changeLists.isEmpty()) {
        Map<String, IScmChangelist> idDataMap = toIdChangeListMap(changeLists);
        List<IScmChangelist> reorderedDataSet = new ArrayList<>();

        for(TableItem line : tableStrings)
        {
            // Rows are matched back to changelists by their ID cell text. An ID missing from the
            // map adds null to the new input.
            reorderedDataSet.add(idDataMap.get(line.getText(Column.ID.index)));
        }

        setInput(reorderedDataSet);
    }
  }

  private Map<String, IScmChangelist> toIdChangeListMap(List<IScmChangelist> data) {
    Map<String, IScmChangelist> map = new HashMap<>();
    for(IScmChangelist changeset : data) {
        // Changelists with the same id collapse into one entry, and the last one wins.
        map.put(changeset.getId(), changeset);
    }
    return map;
  }

  private void orderByDateOrAlphabetically(List<TableItem> tableStrings, final int currentColumnIndex, final int sortDirectionChanger)
  {
    final DateFormat dateF = DateFormat.getDateTimeInstance();

    try {
       Collections.sort(tableStrings, new Comparator<TableItem>() {
          @Override
          public int compare(TableItem row1, TableItem row2) {
              Integer emptyStringCheck = pushEmptyStringsToTheEndOfList(row1.getText(currentColumnIndex), row2.getText(currentColumnIndex));
              if(emptyStringCheck != null){
                  // The empty-cell result is multiplied by -sortDirectionChanger here, while the
                  // ID and text comparators use +sortDirectionChanger. So ascending order (1) puts
                  // empty dates first, e.g. 1 * -1 = -1 when row1 is empty.
                  return emptyStringCheck * (-sortDirectionChanger);
              }
              try {
                Date date1 = dateF.parse(row1.getText(currentColumnIndex));
                Date date2 = dateF.parse(row2.getText(currentColumnIndex));
                return date1.compareTo(date2)*sortDirectionChanger;
              } catch (ParseException e) {
                // The checked ParseException is wrapped so it can leave compare(). It propagates
                // out of Collections.sort to the catch below, which switches to text order.
                throw new IllegalArgumentException(e.getMessage());
              }
          }
      });
    } catch (IllegalArgumentException e) {
        CollaboratorUI.log("Can't sort by date, sorting alphabetically", e);
        orderAlphabetically(tableStrings, currentColumnIndex, sortDirectionChanger);
    }
  }

  // we need it, because "" can't be parsed as date and thrown an exception with
  // any valid date. So if we have empty strings we should push them on the end
  private Integer pushEmptyStringsToTheEndOfList(String str1, String str2) {
    if (str1.isEmpty() && !str2.isEmpty()) {
      return 1;
    }
    if (str2.isEmpty() && !str1.isEmpty()) {
      return -1;
    }
    if (str1.isEmpty() && str2.isEmpty()) {
      return 0;
    }

    // null tells the caller that both cells have text and the real comparison must run.
    return null;
  }

  private void orderAsNumbersOrStrings(List<TableItem> tableStrings, final int currentColumnIndex, final int sortDirectionChanger)
  {
      try {
          Collections.sort(tableStrings, new Comparator<TableItem>() {
              @Override
              public int compare(TableItem row1, TableItem row2) {
                  Integer emptyStringCheck = pushEmptyStringsToTheEndOfList(row1.getText(currentColumnIndex), row2.getText(currentColumnIndex));
                  if(emptyStringCheck != null) {
                    return emptyStringCheck * sortDirectionChanger;
                  }
                  // Non-numeric IDs such as hashes throw NumberFormatException, which ends this
                  // sort and falls back to text order.
                  Integer int1 = new Integer(row1.getText(currentColumnIndex));
                  Integer int2 = new Integer(row2.getText(currentColumnIndex));
                  return int1.compareTo(int2)*sortDirectionChanger;
              }
          });
      } catch (NumberFormatException e) {
          CollaboratorUI.log("Can't sort as numeric, sorting alphabetically", e);
          orderAlphabetically(tableStrings, currentColumnIndex, sortDirectionChanger);
      }
  }

  private void orderAlphabetically(List<TableItem> tableStrings, final int currentColumnIndex, final int sortDirectionChanger)
  {
      Collections.sort(tableStrings, new Comparator<TableItem>() {
          @Override
          public int compare(TableItem row1, TableItem row2) {
              Integer emptyStringCheck = pushEmptyStringsToTheEndOfList(row1.getText(currentColumnIndex), row2.getText(currentColumnIndex));
              if(emptyStringCheck != null) {
                return emptyStringCheck * sortDirectionChanger;
              }

              String cellText1 = row1.getText(currentColumnIndex);
              String cellText2 = row2.getText(currentColumnIndex);
              // String.compareTo compares character codes, so it is case-sensitive: "Zed" sorts
              // before "alice".
              return cellText1.compareTo(cellText2) * sortDirectionChanger;
          }
      });
  }

  private static class AtomicChangeLabelProvider extends LabelProvider implements ITableLabelProvider
  {
    @Override
    public Image getColumnImage(Object element, int columnIndex)
    {
      return null;
    }

    @Override
    public String getColumnText(Object element, int columnIndex)
    {
      IScmChangelist changelist = Platform.getAdapterManager().getAdapter(element, IScmChangelist.class);
      if (changelist == null) {
        CollaboratorUI.log("Could not get IScmChangelist for element " + element, null);
        return "? error ?";
      }

      for (Column column : Column.values()) {
        if (columnIndex == column.index) {
          // The linear scan maps the SWT column index to its enum constant. An index no constant
          // has reaches the exception below.
          return column.getValue(changelist);
        }
      }

      throw new RuntimeException("Unexpected table column index: " + columnIndex);
    }
  }
}
