/*
 * Shows either an error panel or a three-column table of action items in the same space, using a
 * StackLayout so that only one of them is visible. setActionItems copies and sorts the items,
 * hands them to the viewer and brings the table to the front. setError forwards the message and
 * throwable to ErrorUI and brings the error panel to the front. When a retry Runnable is supplied,
 * the error panel is a wrapper that holds the ErrorUI and a Retry button that runs the Runnable.
 * Selection and open events come from the wrapped TableViewer2.
 */
package com.welvitro.collaborator.ui;

import com.welvitro.ccollab.datamodel.client.IActionItem;
import com.welvitro.collaborator.JsonAPIHandler;
import com.welvitro.jface.CollectionContentProvider;
import com.welvitro.jface.IOpenListener2;
import com.welvitro.jface.ITableLabelProvider2;
import com.welvitro.jface.LabelProvider2;
import com.welvitro.jface.TableViewer2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ActionItemsBlock<A extends IActionItem> extends Composite {
    private StackLayout stackLayout;
    private Composite errorComponent;
    private ErrorUI errorUI;
    private Table table;
    private TableViewer2<List<? extends A>, A> viewer;

    public ActionItemsBlock(Composite parent) {
        this(parent, null);
    }
    
    public ActionItemsBlock(Composite parent, final Runnable errorRetry) {
        super(parent, SWT.NONE);
        initialize(errorRetry);
    }
    
    private void initialize(Runnable errorRetry) {
        stackLayout = new StackLayout();
        setLayout(stackLayout);

        // With no retry action, the ErrorUI itself is the stack child that setError raises.
        // Otherwise a wrapper composite takes that role, so the ErrorUI and the button stay
        // centred together.
        if(errorRetry == null) {
            errorUI = new ErrorUI(this);
            errorComponent = errorUI;
        }
        else {
            errorComponent = new Composite(this, SWT.NONE);
            errorComponent.setLayout(new GridLayout());
            errorUI = new ErrorUI(errorComponent);
            errorUI.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
        
            Button retryButton = new Button(errorComponent, SWT.PUSH);
            retryButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
            retryButton.setText("Retry");
            retryButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    errorRetry.run();
                }
            });
        }
        
        // The table is the other stack child. Until setActionItems or setError is called,
        // topControl stays null.
        table = new Table(this, SWT.V_SCROLL | SWT.SINGLE | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        TableLayout layout = new TableLayout();
        table.setLayout(layout);

        TableColumn c = new TableColumn(table, SWT.NONE);
        c.setText(Messages.getString("ActionItemsView.taskColumn"));
        // With weights 200, 200 and 100 out of 500, the task and review columns each get 40% of
        // the width and the role column gets 20%.
        layout.addColumnData(new ColumnWeightData(200));

        c = new TableColumn(table, SWT.NONE);
        c.setText(Messages.getString("ActionItemsView.reviewColumn"));
        layout.addColumnData(new ColumnWeightData(200));

        c = new TableColumn(table, SWT.NONE);
        c.setText("Role");
        layout.addColumnData(new ColumnWeightData(100));
        
        
        TableViewer2<List<? extends A>, A> tableViewer = TableViewer2.create(table);
        tableViewer.setContentProvider(CollectionContentProvider.<A>getInstance());
        tableViewer.setLabelProvider(new ItemLabelProvider());
        viewer = tableViewer;
    }

    /**
     * Maps a column index to cell text: 0 is the next action, 1 is the review and 2 is the role.
     * Any other index gives an empty string.
     */
    private static class ItemLabelProvider extends LabelProvider2<IActionItem> implements ITableLabelProvider2<IActionItem> {
        public String getColumnText(IActionItem element, int index) {
            switch (index) {
                case 0:
                    return element.getNextActionText();
                case 1:
                    return element.getReviewText();
                case 2:
                    return element.getRoleText();
            }
            return "";
        }

        /**
         * Only the task column has an icon. It is the important-task image when JsonAPIHandler
         * reports that the item's type needs user action, and the plain task image otherwise.
         */
        public Image getColumnImage(IActionItem element, int index) {
            switch (index) {
                case 0:
                    return JsonAPIHandler.isUserActionRequired(element.getType()) ?
                            CollaboratorUI.getImage(Constants.IMG_IMPORTANT_TASK) : CollaboratorUI.getImage(Constants.IMG_TASK);
                case 1:
                    return null;
            }
            return null;
        }
    }

    /**
     * The items are copied before sorting, so the caller's list is never reordered, even if it is
     * unmodifiable; a null list throws from the ArrayList copy. Sorting uses the items' natural
     * order. The table is raised even when the viewer was not updated.
     */
    public synchronized void setActionItems(List<? extends A> actionItems) {
        if (viewer != null && viewer.getContentProvider() != null) {
            List<? extends A> modifiableActionItems = new ArrayList<A>(actionItems);
            Collections.sort(modifiableActionItems);
            viewer.setInput(modifiableActionItems);
        }

        // Layout is redone only when the visible child actually changes, and it is skipped once
        // the composite is disposed.
        if (stackLayout.topControl != table) {
            stackLayout.topControl = table;
            if (!isDisposed()) {
                layout();
            }
        }
    }
    
    /**
     * The message is always passed to the ErrorUI, even when the error panel is already showing; a
     * relayout happens only on the switch from the table.
     */
    public synchronized void setError(String message, Throwable throwable) {
        errorUI.setError(message, throwable);
        if (stackLayout.topControl != errorComponent) {
            stackLayout.topControl = errorComponent;
            layout();
        }
    }

    /**
     * Exposes the inner JFace viewer so that callers can register it as a selection source.
     */
    public ISelectionProvider getSelectionProvider() {
        return viewer.<ISelectionProvider>getInner();
    }

    public void addOpenListener(IOpenListener2<A> listener) {
        if(viewer != null)
            viewer.addOpenListener(listener);
    }

    
}
