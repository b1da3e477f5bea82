/*
 * Shows the review conversations of the active workbench part and lets the user save edits made in
 * them. A ConversationsPage is built only for parts that adapt to the four required interfaces.
 * Every page gets the same style set, and the two toolbar check boxes edit that set before
 * rebuilding the pages. The view counts as dirty only when its current page is, and it learns of
 * changes through saveableListener, which fires PROP_DIRTY. Saving runs the page's server
 * commands. Closing a part whose page is dirty first asks whether to save.
 */
package com.welvitro.collaborator.ui.views;

import com.google.common.base.Objects;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.collaborator.jobs.ClientModelRefreshJob;
import com.welvitro.collaborator.ui.ActivityListener;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.Constants;
import com.welvitro.collaborator.ui.ISaveableListener;
import com.welvitro.collaborator.ui.review.ConversationWidget.Style;
import com.welvitro.collaborator.ui.review.IConversationContext;
import com.welvitro.swt.SwtUtils;
import com.welvitro.util.SmartBearUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.WordUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.Page;

public class ConversationsView extends AbstractContextView implements ISaveablePart
{
  private static final String DEFAULT_SHOW_DEFECTS_LABEL = "Show &Defects";

  public static final String ID = "com.welvitro.collaborator.ui.views.ConversationsView";

  /**
   * Starts with every Style present, which matches the toggle actions being created checked. This
   * one set object is handed to each page in internalDoCreatePage.
   */
  private final Set<Style> conversationStyle = EnumSet.allOf(Style.class);

  private final ToggleStyleAction showCommentsAction = new ToggleStyleAction("Show &Comments", CollaboratorUI.getImageDescriptor(Constants.IMG_COMMENT), Style.COMMENTS);
  private final ToggleStyleAction showDefectsAction = new ToggleStyleAction(DEFAULT_SHOW_DEFECTS_LABEL, CollaboratorUI.getImageDescriptor(Constants.IMG_DEFECT_FIXED), Style.DEFECTS);

  private final IAction newViewAction = new Action("&New Conversations View")
  {
    @Override
    public void run()
    {
      try
      {
        // The current time in milliseconds is the secondary id, so each click opens its own view
        // instance instead of re-showing an existing one.
        getSite().getPage().showView(ID, Long.toString(System.currentTimeMillis()), IWorkbenchPage.VIEW_ACTIVATE);
      }
      catch (PartInitException e)
      {
        CollaboratorUI.openError(getSite().getShell(), "Error opening New Conversation View", e, false, false);
      }
    }
  };

  /**
   * Construct a new ConversationsView
   */
  public ConversationsView()
  {
    super("Select a file or Review to see Conversations");
  }

  @Override
  public void init(IViewSite site) throws PartInitException
  {
    super.init(site);

    //initialize actions
    IActionBars actionBars = site.getActionBars();
    IToolBarManager toolBarManager = actionBars.getToolBarManager();
    toolBarManager.add(showCommentsAction);
    toolBarManager.add(showDefectsAction);

    IMenuManager menuManager = actionBars.getMenuManager();
    menuManager.add(newViewAction);
  }

  @Override
  protected boolean isImportant(IWorkbenchPart part)
  {
    // IVersion is not checked here, so a part without it still gets a page and
    // internalDoCreatePage passes whatever getAdapter returns for it.
    return (getAdapter(part, IClientSystemGlobals.class) != null) && (getAdapter(part, IConversationProvider.class) != null) && (getAdapter(part, IConversationContext.class) != null) &&
      (getAdapter(part, ActivityListener.class) != null);
  }

  @Override
  protected Page internalDoCreatePage(IWorkbenchPart part)
  {
    IClientSystemGlobals clientSystemGlobals = getAdapter(part, IClientSystemGlobals.class);
    IConversationProvider conversationProvider = getAdapter(part, IConversationProvider.class);
    IVersion newConversationsVersion = getAdapter(part, IVersion.class);
    IConversationContext convoContext = getAdapter(part, IConversationContext.class);
    ActivityListener activityListener = getAdapter(part, ActivityListener.class);
    // saveableListener is declared further down, but it is an instance field initialised at
    // construction, so it is set by the time pages are created.
    return new ConversationsPage(conversationStyle, clientSystemGlobals, conversationProvider, newConversationsVersion, convoContext, activityListener, saveableListener);
  }

  @Override
  protected void showPageRec(PageRec pageRec)
  {
    super.showPageRec(pageRec);

    if (pageRec.page instanceof ConversationsPage)
    {
      IClientSystemGlobals clientSystemGlobals = ((ConversationsPage)pageRec.page).getClientSystemGlobals();
      // The label follows the server's plural defect name, capitalised, and escapeMnemonics is
      // applied to it. For example, "issues" becomes "Show Issues".
      showDefectsAction.setText("Show " + SwtUtils.escapeMnemonics(WordUtils.capitalize(clientSystemGlobals.getDefectsLabelPlural())));
    }
    else
    {
      showDefectsAction.setText(DEFAULT_SHOW_DEFECTS_LABEL);
    }
  }

  public void partActivated( IWorkbenchPart part )
  {
    // The page is captured before and after activation because isDirty reads the current page.
    // Switching pages can change the dirty state even when no page changed.
    final IPage oldPage = getCurrentPage();

    super.partActivated(part);

    final IPage newPage = getCurrentPage();

    // Objects.equal accepts nulls, so a switch from or to having no page still fires the
    // notification.
    if (! Objects.equal(oldPage, newPage)) { saveableListener.dirtyStateMayHaveChanged(); }
  }

  @Override
  public void partClosed(IWorkbenchPart part)
  {
    PageRec pageRec = getPageRec(part);

    if (pageRec != null && pageRec.page instanceof ConversationsPage && ((ConversationsPage)pageRec.page).isDirty()) {
      ConversationsPage page = (ConversationsPage)pageRec.page;
      
      IClientSystemGlobals clientSystemGlobals = page.getClientSystemGlobals();
      String defectsLabelPlural = clientSystemGlobals.getDefectsLabelPlural();

      // The && short-circuits. When the page reports save errors, the question is never shown and
      // no commands run.
      boolean canSave = page.getSaveErrorMessages().isEmpty() &&
          MessageDialog.openQuestion(
              getSite().getShell(),
              "Save " + WordUtils.capitalize(defectsLabelPlural),
              "Save changes to " + defectsLabelPlural + " on " + page.getConversationProvider().getName() + "?");

      if (canSave) {

        CollaboratorUI.executeServerCommands(page.getSaveCommands(), getSite(), false);
      }
    }

    // The save prompt runs before super.partClosed so the page record and its save commands are
    // still available.
    super.partClosed(part);
  }

  @Override
  public boolean isSaveAsAllowed()
  {
    return false;
  }

  @Override
  public void doSaveAs()
  {
    throw new RuntimeException("SaveAs not allowed");
  }

  @Override
  public boolean isSaveOnCloseNeeded()
  {
    return true;
  }

  @Override
  public boolean isDirty()
  {
    final IPage page = getCurrentPage();
    if (page instanceof ConversationsPage) { return ((ConversationsPage) page).isDirty(); }

    return false;
  }

  @Override
  public void doSave(IProgressMonitor monitor)
  {
    IPage rawPage = getCurrentPage();
    // Parts without a ConversationsPage, and clean pages, have nothing to save and return without
    // touching the monitor.
    if (! (rawPage instanceof ConversationsPage)) return;
    ConversationsPage page = (ConversationsPage) rawPage;

    if (! page.isDirty()) return;

    List<String> saveErrorMessages = page.getSaveErrorMessages();
    if (! saveErrorMessages.isEmpty())
    {
      MessageDialog.openError(getSite().getShell(), "Can not save", SmartBearUtils.getFirstObject(saveErrorMessages));
      // Cancelling the monitor tells the workbench the save did not happen.
      monitor.setCanceled(true);
      return;
    }

    // The review refresh jobs in the loop below are started whether or not the commands succeeded.
    // They are looked up by the conversation provider's id.
    boolean success = CollaboratorUI.executeServerCommands(page.getSaveCommands(), monitor);
    if (! success) { monitor.setCanceled(true); }

    //Hack: Changes were most likely made to the page.getConversationProvider().  Let's refresh it.
    for (Job job : Job.getJobManager().find(ClientModelRefreshJob.getReviewFamily(page.getConversationProvider().getId()))) {
      ((ClientModelRefreshJob)job).start();
    }
  }

  private final ISaveableListener saveableListener = new ISaveableListener()
  {
    @Override
    public void dirtyStateMayHaveChanged()
    {
      firePropertyChange(PROP_DIRTY);
    }
  };

  /**
   * A check-box action tied to one Style, which adds or removes that style in the shared set.
   */
  private class ToggleStyleAction extends Action
  {
    private final Style style;

    public ToggleStyleAction(String text, ImageDescriptor image, Style style)
    {
      super(text, IAction.AS_CHECK_BOX);
      this.style = style;
      setImageDescriptor(image);
      setChecked(true);
    }

    public void run()
    {
      if (isChecked())
        conversationStyle.add(style);
      else
        conversationStyle.remove(style);
      // resetPages runs after the set is changed so that the pages built afterwards see the new
      // styles.
      resetPages();
    }
  }
}
