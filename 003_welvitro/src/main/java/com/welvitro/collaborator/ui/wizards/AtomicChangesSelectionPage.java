/*
 * Base wizard page for choosing SCM changelists to add to a review. Subclasses only supply the
 * viewer through createViewer. Until the control exists, the selection comes from
 * defaultSelection; after that it comes from the viewer. Each selected element becomes an
 * IScmChangelist, either directly or through the platform adapter manager. The list then passes
 * through overridable hooks for sort order, include and exclude masks, and the post-commit flag
 * before it is wrapped in a ScmChangeAdapter.
 */
package com.welvitro.collaborator.ui.wizards;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.scm.IScmChangeAdapter;
import com.welvitro.collaborator.scm.ScmChangeAdapter;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.util.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class AtomicChangesSelectionPage extends WizardPage implements IChangesSelectionPage
{
  protected final String atomicChangesLabel;
  private IStructuredSelection defaultSelection = StructuredSelection.EMPTY;
  protected final IScmOptions options;

  public AtomicChangesSelectionPage(String atomicChangesLabel, IScmOptions options)
  {
    super("AtomicChangesSelectionPage", "Select " + atomicChangesLabel, null);
    this.atomicChangesLabel = atomicChangesLabel;
    this.options = options;
    setDescription("Select " + atomicChangesLabel + " to add to the Review");
  }

  public void setDefaultSelection(IStructuredSelection selection)
  {
    // A null selection is normalised to EMPTY so that size() and toArray() elsewhere never see
    // null.
    defaultSelection = selection != null ? selection : StructuredSelection.EMPTY;

    // Before createControl, the selection is only stored; getSelection returns it until the viewer
    // exists.
    if (isControlCreated() && !defaultSelection.isEmpty()) { viewer.setSelection(defaultSelection); }
  }

  protected IStructuredSelection getDefaultSelection()
  {
    return defaultSelection;
  }

  @Override
  public String getSuggestedNewReviewTitle()
  {
    // Titles are derived from the default selection, not from what the user has since selected in
    // the viewer.
    List<IScmChangelist> changelists = Lists.newArrayListWithExpectedSize(defaultSelection.size());
    for (Object element : defaultSelection.toArray())
    {
      changelists.add(toAtomicChange(element));
    }

    return changelists.isEmpty() ? null : getSuggestedNewReviewTitle(changelists);
  }

  protected IScmChangelist toAtomicChange(Object element)
  {
    if (element instanceof IScmChangelist) { return (IScmChangelist) element; }

    // loadAdapter may activate the plug-in that supplies the adapter. An element that cannot be
    // adapted aborts with a RuntimeException rather than being skipped.
    IScmChangelist change = (IScmChangelist) Platform.getAdapterManager().loadAdapter(element, IScmChangelist.class.getName());
    if (change == null) { throw new RuntimeException("Could not get IScmChangelist for element " + element); }

    return change;
  }

  protected static String getSuggestedNewReviewTitle(List<IScmChangelist> changelists)
  {
    // A single changelist yields "formatted id - comment", and a null comment becomes empty.
    // Several changelists yield their formatted ids joined together.
    if (changelists.size() == 1)
    {
      IScmChangelist changelist = changelists.get(0);
      return changelist.getClientConfiguration().getScmSystem().formatChangelist(changelist.getId()) + " - " +
        StringUtils.defaultString(changelist.getCommitInfo().getComment());
    }

    String title = Strings.joinHumanReadable(changelists, new Function<IScmChangelist, String>()
    {
      @Override
      public String apply(IScmChangelist iScmChangelist)
      {
        return iScmChangelist.getClientConfiguration().getScmSystem().formatChangelist(iScmChangelist.getId());
      }
    }, false);
    // A joined title longer than 255 characters produces no suggestion at all rather than a
    // truncated one.
    return title.length() > 255 ? null : title;
  }

  protected IStructuredSelection getSelection()
  {
    final IStructuredSelection selection;

    if (isControlCreated())
    {
      //Use the current selection.
      selection = (IStructuredSelection) viewer.getSelection();
    }
    else
    {
      //Use the default selection.
      selection = defaultSelection;
    }

    return selection;
  }

  protected List<IScmChangelist> getSelectedScmChangeList()
  {
    IStructuredSelection selection = getSelection();

    List<IScmChangelist> changes = new ArrayList<IScmChangelist>(selection.size());
    Iterator<Object> itr = selection.iterator();
    while (itr.hasNext())
    {
      changes.add(toAtomicChange(itr.next()));
    }

    return changes;
  }

  protected List<IScmChangelist> sortSelectedChangesets(List<IScmChangelist> changeList)
  {
    return changeList;
  }

  public IScmChangeAdapter getSelectedChangesAdapter() throws ScmCommunicationException
  {
    List<IScmChangelist> changes = getSelectedScmChangeList();

    // Exclude and include masks for the changeset
    List<String> exludelist = getExcludedMask();
    List<String> includelist = getIncludedMask();

    // The default implementation returns the list unchanged, so order follows the selection unless
    // a subclass overrides it.
    changes = sortSelectedChangesets(changes);

    return new ScmChangeAdapter(changes.toArray(new IScmChangelist[changes.size()]), atomicChangesLabel, options, isPostCommit(), exludelist, includelist);
  }

  /**
   * Both masks are null by default and are passed to ScmChangeAdapter as they are.
   */
  public List<String> getIncludedMask()
  {
    return null;
  }

  public List<String> getExcludedMask()
  {
    return null;
  }

  protected StructuredViewer viewer;

  protected abstract StructuredViewer createViewer(Composite composite);

  protected Control getTopControl()
  {
    return viewer.getControl();
  }

  public void createControl(Composite parent)
  {
    // The viewer must be assigned first, because getTopControl reads it.
    viewer = createViewer(parent);
    setControl(getTopControl());
  }

  protected boolean isPostCommit()
  {
    return false;
  }

  public void clearView()
  {
    // Assumes createControl has run, because viewer is still null before it.
    viewer.setInput(null);
    viewer.refresh();
  }
}
