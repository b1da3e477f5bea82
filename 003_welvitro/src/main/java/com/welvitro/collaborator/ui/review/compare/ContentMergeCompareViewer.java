/*
 * Adapts an Eclipse ContentMergeViewer as a compare viewer, and lays read-only combos over its
 * left and right labels so the model can wire up version selection. Both combos must be created
 * before configureVersionSelect runs, left first and then right. If either is missing, the failure
 * is logged and the viewer works without version selection. Side and ISideVisitor let callers
 * branch on left or right through visitor dispatch.
 */
package com.welvitro.collaborator.ui.review.compare;

import com.welvitro.collaborator.ui.CollaboratorUI;

import java.lang.reflect.Field;

import org.eclipse.compare.contentmergeviewer.ContentMergeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IReusableEditor;

public class ContentMergeCompareViewer<V extends ContentMergeViewer> extends BaseCompareViewer<V> implements
    ICompareViewer
{
  protected ContentMergeCompareViewer(V viewer, ICompareModel model, IReusableEditor editor)
  {
    super(viewer, model, editor.getEditorSite());
    // The lookups use the exact private field names, so each one depends on ContentMergeViewer
    // declaring a field of that name.
    CCombo left = createVersionSelectCombo(viewer, "fLeftLabel");
    CCombo right = createVersionSelectCombo(viewer, "fRightLabel");
    if (left != null && right != null) {
      getModel().configureVersionSelect(left, right, editor, this);
    }
    else {
      CollaboratorUI.log("Could not add version selection controls to diff viewer", null);
    }
  }
  
  /**
   * Each constant calls its own visitor method and returns that result, so code handles a side
   * with accept(visitor) instead of a switch.
   */
  public enum Side {
    LEFT {
      @Override
      public <T> T accept(ISideVisitor<T> visitor)
      {
        return visitor.visitLeft();
      }
    },
    RIGHT {
      @Override
      public <T> T accept(ISideVisitor<T> visitor)
      {
        return visitor.visitRight();
      }
    };
    
    public abstract <T> T accept(ISideVisitor<T> visitor);
  }
  
  public interface ISideVisitor<T> {
    T visitLeft();
    T visitRight();
  }
  
  private static CCombo createVersionSelectCombo(ContentMergeViewer viewer, String labelFieldName)
  {
    // We are accessing the private field fLeftLabel/fRightLabel of ContentMergeViewer by reflection.
    // The field has to be in place for version select to work; a combo is laid over the label.
    Field labelField;
    try {
      // getDeclaredField searches only ContentMergeViewer itself, so the lookup is done on that
      // class whatever the viewer's runtime subclass is.
      labelField = ContentMergeViewer.class.getDeclaredField(labelFieldName);
    }
    catch (SecurityException e) {
      CollaboratorUI.log("Error finding " + labelFieldName + " in ContentMergeViewer", e);
      return null;
    }
    catch (NoSuchFieldException e) {
      CollaboratorUI.log("Error finding " + labelFieldName + " in ContentMergeViewer", e);
      return null;
    }
    // This is needed to read a private field; without it get throws IllegalAccessException.
    labelField.setAccessible(true);
    final Control label;
    try {
      label = (Control)labelField.get(viewer);
    }
    catch (IllegalArgumentException e) {
      throw e;
    }
    catch (IllegalAccessException e) {
      CollaboratorUI.log("Error getting " + labelFieldName + " in ContentMergeViewer", e);
      return null;
    }
    final Composite labelParent = label.getParent();
    // The combo shares the label's parent, and moveAbove raises it in the z-order so it covers the
    // label.
    final CCombo combo = new CCombo(labelParent, SWT.READ_ONLY);
    combo.moveAbove(label);
    label.addControlListener(new ControlListener() {
      private void moveComboOver()
      {
        Rectangle bounds = label.getBounds();
        // For example, label bounds (10, 5, 200, 20) give the combo (10, 5, 199, 19). The combo is
        // repositioned only when the label fires a resize or move event.
        combo.setBounds(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
      }
      
      public void controlResized(ControlEvent e)
      {
        moveComboOver();        
      }
      
      public void controlMoved(ControlEvent e)
      {
        moveComboOver();
      }
    });
    return combo;
  }
  
  public static ContentMergeCompareViewer<ContentMergeViewer> create(ContentMergeViewer viewer, ICompareModel model,
      IReusableEditor editor)
  {
    // Static factory that fixes the type parameter to ContentMergeViewer.
    return new ContentMergeCompareViewer<ContentMergeViewer>(viewer, model, editor);
  }
}
