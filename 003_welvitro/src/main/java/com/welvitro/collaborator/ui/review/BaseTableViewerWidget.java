/*
 * Builds a bordered, multi-select, full-row-select table inside a TableViewer2 and fills it from
 * subclass hooks. The constructor runs initTable, initColumns and initTableViewer in that order.
 * The first installs a TableLayout. The second adds one table column per Column, with its weight
 * and label provider. The third sets the content provider, input and comparator. Each Column turns
 * an element into cell text, an image and a tooltip.
 */
package com.welvitro.collaborator.ui.review;

import com.welvitro.jface.CellLabelProvider2;
import com.welvitro.jface.IStructuredContentProvider2;
import com.welvitro.jface.TableViewer2;
import com.welvitro.jface.TableViewerColumn2;
import com.welvitro.jface.ViewerComparator2;

import java.util.LinkedHashMap;

import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbenchSite;

public abstract class BaseTableViewerWidget<I, E> {
	protected final I input;
	protected final TableViewer2<I, E> tableViewer;
	protected final LinkedHashMap<Integer, Column> columnByIndex = new LinkedHashMap<Integer, Column>();
	protected IWorkbenchSite site;

	/**
	 * The abstract hooks createColumns and createContentProvider are called from this constructor,
	 * so they run before any subclass field initializers and must not rely on subclass fields.
	 */
	public BaseTableViewerWidget(Composite parent, int style, I input, IWorkbenchSite site) {
		this.input = input;
		this.site = site;

		this.tableViewer = TableViewer2.create(new Table(parent, style | SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION));
		initTable();
		initColumns();
		initTableViewer();
	}
	
	public BaseTableViewerWidget(Composite parent, int style, I input, IWorkbenchSite site, Composite left) {
		this.input = input;
		this.site = site;

		this.tableViewer = TableViewer2.create(new Table(left, style | SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION));
		initTable();
		initColumns();
		initTableViewer();
	}

	protected abstract Iterable<? extends Column> createColumns();

	protected abstract IStructuredContentProvider2<I, E> createContentProvider();

	/**
	 * The default null leaves the viewer unsorted; override to supply a sort order.
	 */
	protected ViewerComparator2<E> getComparator() {
		return null;
	}


	protected Table initTable() {
		Table table = tableViewer.getControl();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		TableLayout layout = new TableLayout();
		table.setLayout(layout);
		return table;
	}

	private void initTableViewer() {
		tableViewer.setContentProvider(createContentProvider());
		tableViewer.setInput(input);
		tableViewer.setComparator(getComparator());

	}

	protected void initColumns() {
		Table table = tableViewer.getControl();

		ColumnViewerToolTipSupport.enableFor(tableViewer.getInner());

		for (final Column c : createColumns()) {
			TableColumn col = new TableColumn(table, SWT.NONE);
			col.setText(c.getLabel());
			col.setMoveable(true);
			col.setResizable(true);
			

			TableViewerColumn2<E> viewerColumn = new TableViewerColumn2<E>(tableViewer, col);
			viewerColumn.setLabelProvider(new CellLabelProvider2<E>() {

				@Override
				public void update(ViewerCell cell, E element) {
					cell.setText(c.getSingleLineText(element));
					cell.setImage(c.getImage(element));
				}

				@Override
				public String getToolTipText(E element) {
					return c.getFullText(element);
				}
			});

			// The cast relies on initTable having run first and installed a TableLayout. Weights
			// share the table width proportionally: weights 1 and 3 give a quarter and three
			// quarters.
			TableLayout layout = (TableLayout) table.getLayout();
			layout.addColumnData(new ColumnWeightData(c.getWeight(), true));
		}
	}

	public Table getControl() {
		return tableViewer.getControl();
	}

	protected abstract class Column {

		protected abstract int getWeight();

		protected abstract String getLabel();

		/**
		 * Replaces each line feed with a space so the cell stays on one line, for example "a\nb"
		 * becomes "a b". The tooltip still shows the full text.
		 */
		protected String getSingleLineText(E e) {
			return getFullText(e).replaceAll("\n", " ");
		}

		protected abstract String getFullText(E e);

		protected Image getImage(E e) {

			return null;
		}
	}
}
