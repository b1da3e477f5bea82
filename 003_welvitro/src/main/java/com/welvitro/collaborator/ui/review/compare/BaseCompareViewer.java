/*
 * Wraps a JFace viewer so it can act as a compare viewer for a review file. The constructor checks
 * its inputs and reports the viewer's selections and control events to the model's refresh job as
 * activity. It also listens to the workbench selection service, and scrolls to a locator when a
 * selection names this viewer as its conversation context. Conversation context listeners are kept
 * in a list and notified by fireLocatorSelected, which also registers activity.
 * getUserTextDecorator joins automatic-link and file-link decorators built from the model's review
 * file.
 */
package com.welvitro.collaborator.ui.review.compare;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IVersionLocatable;
import com.welvitro.collaborator.ui.ActivityListener;
import com.welvitro.collaborator.ui.AutomaticLinkStyledTextDecorator;
import com.welvitro.collaborator.ui.review.IConversationContext;
import com.welvitro.collaborator.ui.review.IConversationContextListener;
import com.welvitro.swt.SwtUtils;
import com.welvitro.swt.text.CompositeStyledTextDecorator;
import com.welvitro.swt.text.IStyledTextDecorator;
import com.welvitro.util.ListenerList;

import java.util.Map;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchSite;

public class BaseCompareViewer<V extends Viewer> implements ICompareViewer
{
  protected final ListenerList<IConversationContextListener> conversationContextListeners = new ListenerList<IConversationContextListener>();
  private final V viewer;
  private final ICompareModel model;
  private final IWorkbenchSite site;

  /**
   * Basic implementation of {@link ICompareViewer}.
   */
  protected BaseCompareViewer(V viewer, ICompareModel model, IWorkbenchSite site)
  {
    // Each of the three arguments must be non-null, or an IllegalArgumentException is thrown
    // before any listener is attached.
    Preconditions.checkArgument(viewer != null);
    Preconditions.checkArgument(model != null);
    Preconditions.checkArgument(site != null);

    this.viewer = viewer;
    this.model = model;
    this.site = site; 
    {
      // A single ActivityListener gets both the viewer's selection changes and its control events,
      // and forwards them to the model's refresh job; no field keeps a reference to it.
      final ActivityListener activityListener = new ActivityListener(model.getRefreshJob());
      viewer.addSelectionChangedListener(activityListener);
      activityListener.hook(viewer.getControl());
    }
    
    // this viewer will scroll to locators if they are selected
    ISelectionService selectionService = site.getService(ISelectionService.class);
    // Without a selection service this viewer never reacts to locators selected elsewhere in the
    // workbench.
    if (selectionService != null) {
      selectionService.addSelectionListener(new ISelectionListener() {
        @Override
        public void selectionChanged(IWorkbenchPart part, ISelection selection)
        {
          // The context in the selection is compared by reference, so only selections that name
          // this very instance are handled, and other compare viewers on the same site ignore
          // them.
          if (BaseCompareViewer.this != SwtUtils.getSelection(selection, IConversationContext.class)) {
            return;
          }
          final ILocator selectedLocator = SwtUtils.getSelection(selection, ILocator.class);
          if (selectedLocator != null) {
            // selectAndReveal does nothing here, so scrolling happens only in subclasses that
            // override it.
            selectAndReveal(selectedLocator);
          }
        }
      });
    }
  }
  
  @Override
  public V getViewer()
  {
    return viewer;
  }
  
  protected ICompareModel getModel()
  {
    return model;
  }

  @Override
  public ILocator getCurrentLocator()
  {
  	// TODO: return something sensible for some editors? For example, selected line of text
    return null;
  }
  
  @Override
  public final ILocator getLocator(IVersionLocatable locatable)
  {
    // The locatable is cast to IConversation before the model resolves it, so the argument must be
    // an IConversation.
    return model.getLocator((IConversation) locatable);
  }


  @Override
  public final void addConversationContextListener(IConversationContextListener listener)
  {
    conversationContextListeners.add(listener);
  }

  @Override
  public final void removeConversationContextListener(IConversationContextListener listener)
  {
    conversationContextListeners.remove(listener);
  }

  protected final void fireLocatorSelected(ILocator locator){
  	model.getRefreshJob().registerActivity(); // because "select is activity" 
    // Listeners are called in list order, only after the activity has been registered.
    for (IConversationContextListener listener : conversationContextListeners.getListeners()) {
      listener.locatorSelected(locator);
    }
  }

  @Override
  public void addKeyListener(KeyListener listener)
  {
  }

  @Override
  public void removeKeyListener(KeyListener listener)
  {
  }

  @Override
  public String getWhyNotAllowedToStartNewConversation()
  {
    return null;
  }
  
  @Override
  public boolean allowsLabelLocators()
  {
  	// override for some editors, which do not support selecting line of text
    return true;
  }
  
  protected void selectAndReveal(ILocator locator)
  {
    // implement by subclasses
  }

  @Override
  public IStyledTextDecorator getUserTextDecorator()
  {
    // Automatic links are added to the composite first, then links to the review's files.
    final CompositeStyledTextDecorator decorator = new CompositeStyledTextDecorator();
    decorator.add(AutomaticLinkStyledTextDecorator.create(model.getReviewFile().getAutomaticLinks(), site));
    // For example, with review id 3 and path-to-version ids {"a.c" -> 7}, the map gets "a.c" ->
    // CompareReference(3, 7).
    final int reviewId = getModel().getReviewFile().getId();
    final Map<String, CompareReference> nameToFile = Maps.newHashMap();
    for (Map.Entry<String, Integer> entry: model.getReviewFile().getReviewPathVersionIds().entrySet()) {
      nameToFile.put(entry.getKey(), new CompareReference(reviewId, entry.getValue().intValue()));
    }
    decorator.add(new LinkToFileStyledTextDecorator(nameToFile, site));
    return decorator;
  }
  
  /**
   * Factory for a plain viewer that needs no subclass behaviour, so selectAndReveal stays a no-op.
   */
  public static BaseCompareViewer<Viewer> create(Viewer viewer, ICompareModel model, IWorkbenchSite site)
  {
    return new BaseCompareViewer<Viewer>(viewer, model, site);
  }
}
