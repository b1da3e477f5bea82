/*
 * Shows a review's participants in a table with a name column and one column per participant
 * custom field from the review template, and lets the user edit the chosen row's field values
 * through controls from the parent class. The constructor builds the columns, fills the table
 * through a content provider that refreshes when participants change, and preselects the signed-in
 * user's row. Listeners on the review keep the edit target on the signed-in user as that user
 * joins or leaves, and hide field columns not visible in the current phase. Every listener added
 * to the review is removed when the widget is disposed, and saving sends the selected
 * participant's values as one review edit command.
 */
package com.welvitro.collaborator.ui.review;

import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.CommandNoop;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewEdit;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTarget;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.CustomFieldAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.collaborator.ui.ISaveableListener;
import com.welvitro.jface.ColumnLabelProvider2;
import com.welvitro.jface.ISelectionChangedListener2;
import com.welvitro.jface.LabelProviderChangedEvent2;
import com.welvitro.jface.StructuredContentProvider2;
import com.welvitro.jface.TableViewer2;
import com.welvitro.jface.TableViewerColumn2;
import com.welvitro.jface.ViewerFilter2;
import com.welvitro.swt.TableWrapData2;
import com.welvitro.swt.text.IStyledTextDecorator;
import com.welvitro.util.SmartBearUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ParticipantCustomFieldsWidget extends CustomFieldTargetWidget {
  /**
   * Per-column data keys: the visible key holds the visibility last applied by the phase listener,
   * and the field key holds the ICustomField of a field column; the name column has neither, which
   * is how the phase listener tells the columns apart.
   */
  private static final String COLUMN_VISIBLE_KEY = ParticipantCustomFieldsWidget.class.getName() + ".columnVisible";
  private static final String CUSTOM_FIELD_KEY = ParticipantCustomFieldsWidget.class.getName() + ".customField";
  
  private final TableViewer2<IReviewSummary, IReviewParticipant> tableViewer;
  /**
   * Row whose values getSaveCommand saves; stays null while nothing is selected and the signed-in
   * user is not a participant.
   */
  private IReviewParticipant selectedParticipant;
  private IUser self;
  
  public ParticipantCustomFieldsWidget(Composite parent, int style, IClientSystemGlobals clientSystemGlobals, final IReviewSummary reviewSummary, ISaveableListener saveableListener, IStyledTextDecorator userTextDecorator) {
    super(parent, style, reviewSummary, saveableListener);

    // The signed-in user, matched by equals against each participant's user to find the row to
    // preselect and to follow that user's joins and leaves.
    self = clientSystemGlobals.getSelf();

    final List<? extends ICustomField> customFields = reviewSummary.getGeneralInfo().getTemplate().getParticipantCustomFields();
    tableViewer = TableViewer2.create(this, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
    tableViewer.getControl().setLayoutData(new TableWrapData2(TableWrapData2.FILL_GRAB, TableWrapData2.FILL_GRAB, 1, 4));
    tableViewer.getControl().setHeaderVisible(true);
    tableViewer.getControl().setLinesVisible(true);
    ColumnViewerToolTipSupport.enableFor(tableViewer.getInner());

    TableViewerColumn2<IReviewParticipant> nameColumn = TableViewerColumn2.create(tableViewer);
    nameColumn.getColumn().setText("Name");
    nameColumn.getColumn().setToolTipText("Name of participant");
    nameColumn.setLabelProvider(new ColumnLabelProvider2<IReviewParticipant>() {
      public String getText(IReviewParticipant participant) {
        return participant.getUser().getDisplayName();
      }
    });

    // Field columns are created in template order after the name column, so column i+1 belongs to
    // customFields.get(i); the phase listener finds the field through the column data rather than
    // this index.
    for (ICustomField field : customFields) {
      TableViewerColumn2<ICustomFieldTarget> fieldColumn = TableViewerColumn2.create(tableViewer);
      fieldColumn.getColumn().setText(field.getTitle());
      fieldColumn.getColumn().setToolTipText(field.getDescription());
      fieldColumn.getColumn().setData(CUSTOM_FIELD_KEY, field);
      fieldColumn.setLabelProvider(new CustomFieldColumnLabelProvider(field));
    }
    // The listener fields are already assigned here, because instance initializers run after the
    // super constructor returns and before this body; the dispose hook removes the listener again.
    reviewSummary.getMovingOn().addMovingOnListener(phaseVisibilityListener);
    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        reviewSummary.getMovingOn().removeMovingOnListener(phaseVisibilityListener);
      }
    });
    ReviewMovingOnAdapter.init(reviewSummary.getMovingOn(), phaseVisibilityListener);

    tableViewer.setContentProvider(new ParticipantContentProvider());
    // Rows are only made for participants with a user, although getElements still returns the
    // others.
    tableViewer.addFilter(new ViewerFilter2<IReviewParticipant>() {
      public boolean select(Viewer viewer, Object parentElement, IReviewParticipant participant) {
        IUser user = participant.getUser();
        if (user != null) {
          return true;
        }
        else {
          return false;
        }
      }
    });
    // Setting the input after the content provider and filter fills the table now, which the
    // preselection loop below depends on; it also hooks the provider's refresh listener to the
    // summary.
    tableViewer.setInput(reviewSummary);
    tableViewer.addSelectionChangedListener(new ISelectionChangedListener2<IReviewParticipant>() {
      // A selection made by the user replaces the preselected row and becomes both the row to save
      // and the target of the field controls.
      public void selectionChanged(List<IReviewParticipant> selection) {
        IReviewParticipant reviewParticipant = SmartBearUtils.getFirstObject(selection);
        selectedParticipant = reviewParticipant;
        setTarget(reviewParticipant);
      }
    });

    // Table.setSelection sends no selection event, so the listener above does not run for this
    // preselection and both fields are set directly. Only the first row of the signed-in user is
    // chosen; if there is none, nothing is selected.
    TableItem[] items = tableViewer.getTable().getItems();
    for (int i = 0; i < items.length; i++) {
      IReviewParticipant participant = (IReviewParticipant)items[i].getData();
      IUser user = participant.getUser();
      if (user != null && user.equals(self)) {
        currentParticipant = participant;
        selectedParticipant = participant;
        tableViewer.getTable().setSelection(i);
        break;
      }
    }
    addCustomFieldControls(customFields, userTextDecorator);
    reviewSummary.addReviewSummaryListener(reviewSummaryListener);
    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        reviewSummary.removeReviewSummaryListener(reviewSummaryListener);
      }
    });
    ReviewSummaryAdapter.init(reviewSummary, reviewSummaryListener);
  }

  /**
   * Switches to the signed-in user's entry when that user is added and drops the target when that
   * user is removed; changes to other participants leave the current selection alone.
   */
  private final IReviewSummaryListener reviewSummaryListener = new ReviewSummaryAdapter() {
    @Override
    public void participantsAdded(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> addedParticipants) {
      for (IReviewParticipant participant : addedParticipants) {
        IUser user = participant.getUser();
        if (user != null && user.equals(self)) {
          currentParticipant = participant;
          selectedParticipant = participant;
          setTarget(participant);
          break;
        }
      }
    }

    @Override
    public void participantsRemoved(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> removedParticipants) {
      for (IReviewParticipant participant : removedParticipants) {
        IUser user = participant.getUser();
        if (user != null && user.equals(self)) {
          currentParticipant = null;
          selectedParticipant = null;
          setTarget(null);
          break;
        }
      }
    }
  };
  
  private final IReviewMovingOnListener phaseVisibilityListener = new ReviewMovingOnAdapter() {
    @Override
    public void phaseChanged(IReviewMovingOn movingOn, Phase phase) {
      TableLayout tableLayout = new TableLayout();

      // Each column's stored flag starts absent, read as false, so the first phase change counts
      // as a change only if some field is visible in that phase. Example: fields A (visible in the
      // phase) and B (not): A compares false with true, marking a change, and the layout becomes
      // name weight, A weight, B fixed zero pixels.
      boolean visibilityChanged = false;
      // Column data is added in column order, one entry per column, since TableLayout matches
      // entries to columns by position.
      for (TableColumn column : tableViewer.getControl().getColumns()) {
        boolean columnVisible = Boolean.TRUE.equals(column.getData(COLUMN_VISIBLE_KEY));
        
        ICustomField customField = (ICustomField)column.getData(CUSTOM_FIELD_KEY);
        if (customField != null && columnVisible != customField.getVisiblePhases().contains(phase)) {
          visibilityChanged = true;
        }

        if (customField == null) {
          tableLayout.addColumnData(new ColumnWeightData(0));
        }
        else {
          // Fields not visible in the current phase get a zero-width column
          if (customField.getVisiblePhases().contains(phase)) {
            tableLayout.addColumnData(new ColumnWeightData(0));
          }
          else {
            tableLayout.addColumnData(new ColumnPixelData(0, false, false));
          }
          // Flags are updated for every field column even when the layout is not reapplied, so the
          // next comparison is made against this phase.
          column.setData(COLUMN_VISIBLE_KEY, customField.getVisiblePhases().contains(phase));
        }
      }
      
      // The layout is only replaced and rerun when at least one field column switched visibility,
      // so phase changes that keep the same columns leave the current widths as they are.
      if (visibilityChanged) {
        tableViewer.getControl().setLayout(tableLayout);
        tableViewer.getControl().layout();
      }
    }
  };
  
  /**
   * Dirtiness comes only from the inherited custom field state.
   */
  public boolean isDirty() {
    return isCustomFieldsDirty();
  }
  
  /**
   * Saves the values of selectedParticipant, which follows the table selection and the signed-in
   * user's joining or leaving, not necessarily currentParticipant; a clean widget returns
   * CommandNoop.INSTANCE.
   */
  public Command getSaveCommand() {
    if (isDirty()) {
      CommandReviewEdit cmd = new CommandReviewEdit();
      cmd.setParticipantCustomFields(getCustomFieldValueRefs(selectedParticipant));
      return cmd;
    }
    return CommandNoop.INSTANCE;
  }

  /**
   * Supplies the summary's participants as rows and refreshes the viewer whenever participants are
   * added or removed, so the rows and filter follow the review.
   */
  private static final class ParticipantContentProvider extends StructuredContentProvider2<IReviewSummary, IReviewParticipant> {

    private final IReviewSummaryListener listener = new ReviewSummaryAdapter() {
      @Override
      public void participantsAdded(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> addedParticipants) {
        getViewer().refresh();
      }

      @Override
      public void participantsRemoved(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> removedParticipants) {
        getViewer().refresh();
      }
    };

    /**
     * Moves the refresh listener from the previous input to the new one, so the provider listens
     * only to the summary it currently shows.
     */
    protected void doInputChanged(IReviewSummary oldReviewSummary, IReviewSummary newReviewSummary) {
      if (oldReviewSummary != null) {
        oldReviewSummary.removeReviewSummaryListener(listener);
      }

      if (newReviewSummary != null) {
        newReviewSummary.addReviewSummaryListener(listener);
      }
    }

    public Collection<? extends IReviewParticipant> getElements(IReviewSummary reviewSummary) {
      return reviewSummary.getParticipants();
    }
  }

  /**
   * Shows one custom field's values for each row, with one instance per field column. Its listener
   * fires a label change naming just the changed target, so the viewer updates that element.
   */
  private static final class CustomFieldColumnLabelProvider extends ColumnLabelProvider2<ICustomFieldTarget> {

    private final ICustomFieldListener listener = new CustomFieldAdapter() {
      @Override
      public void customFieldChanged(ICustomFieldTarget target, ICustomField customField, HashSet<String> newValue) {
        fireLabelProviderChanged(new LabelProviderChangedEvent2<ICustomFieldTarget>(CustomFieldColumnLabelProvider.this, target));
      }
    };

    private final ICustomField field;

    private CustomFieldColumnLabelProvider(ICustomField field) {
      this.field = field;
    }

    /**
     * Adds the listener every time the cell is updated (the target keeps it once); the item gets
     * one dispose hook for each target it shows, which removes it when the table item goes away.
     */
    public void update(ViewerCell cell, final ICustomFieldTarget target) {
      super.update(cell, target);
      target.addCustomFieldListener(field, listener);
      // The item data key is per field title, for example the class name plus ".customField.Role"
      // for a field titled Role, so each column records on its own which target the item last
      // showed and adds a dispose hook only when that target changes.
      if (cell.getItem().getData(CUSTOM_FIELD_KEY + "." + field.getTitle()) != target) {
        cell.getItem().setData(CUSTOM_FIELD_KEY + "." + field.getTitle(), target);
        cell.getItem().addDisposeListener(new DisposeListener() {
          public void widgetDisposed(DisposeEvent e) {
            target.removeCustomFieldListener(field, listener);
          }
        });
      }
    }

    public String getText(ICustomFieldTarget target) {
      // Values are joined by a comma and space, with line breaks turned into spaces to keep the
      // cell on one line; values a and b-newline-c give "a, b c".
      return StringUtils.join(target.getCustomFieldValue(field), ", ").replaceAll("\n", " ");
    }

    public String getToolTipText(ICustomFieldTarget target) {
      // The tooltip keeps the full text, one value per line, shown through the tooltip support
      // enabled in the constructor.
      return StringUtils.join(target.getCustomFieldValue(field), "\n");
    }
  }
}
