/*
 * UI tests that open the action items view as a configured user, wait until its table fills from
 * the server, and compare the rendered rows. The second test stores a wrong password to make the
 * login fail, waits for a non-table panel to come on top, restores the password and presses Retry.
 * Setup stores the server prefs before showing the view. Teardown hides the view and stops the
 * shared refresh job.
 */
package com.welvitro.collaborator.tests;

import static org.junit.Assert.assertEquals;

import com.welvitro.collaborator.standalone.ActionItemsRefreshJob;
import com.welvitro.collaborator.ui.ActionItemsBlock;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J7: the action items view lists what the server computes for the logged-in user.
 */
public class ActionItemsViewTest {
    private static final String VIEW_ID = "com.welvitro.collaborator.ui.views.ActionItemsView";
    private IWorkbenchPage page;
    private ActionItemsBlock<?> block;

    @Before
    public void openView() throws Exception {
        UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, "alice", "alice-pass");
        page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        IViewPart view = page.showView(VIEW_ID);
        // The block is searched from the workbench shell, so the assertion checks that the block
        // found really sits in the opened view's shell.
        block = UiTestUtils.find((Composite) page.getWorkbenchWindow().getShell(), ActionItemsBlock.class);
        assertEquals(view.getSite().getShell(), block.getShell());
    }

    @After
    public void closeView() {
        page.hideView(page.findView(VIEW_ID));
        // The refresh job outlives the view; stopped, it logs in no more during later tests.
        ActionItemsRefreshJob.INSTANCE.stop();
    }

    private Control shown() {
        // The block stacks its panels in a StackLayout, so topControl is whichever one is visible:
        // the table or the error panel.
        return ((StackLayout) block.getLayout()).topControl;
    }

    /**
     * Each row becomes its first three columns joined by " | " and ended by a newline, so an empty
     * table yields an empty string.
     */
    private String rows() {
        Table table = UiTestUtils.find(block, Table.class);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < table.getItemCount(); i++) {
            rows.append(table.getItem(i).getText(0)).append(" | ").append(table.getItem(i).getText(1)).append(" | ")
                    .append(table.getItem(i).getText(2)).append('\n');
        }
        return rows.toString();
    }

    private void waitForRows() {
        // Both checks are needed: the table may be on top while still empty.
        UiTestUtils.waitUntil("the action items", 20000, () -> shown() instanceof Table && !rows().isEmpty());
    }

    @Test
    public void listsTheUsersItemsActionsFirst() {
        waitForRows();
        // A whole-string comparison checks the row order as well as the contents.
        assertEquals("Finish planning the review | Review #2: New report format | Author\n"
                + "Fix the defects | Review #3: Fix rounding in invoices | Author\n"
                + "Wait for the other participants | Review #1: Speed up the login page | Author\n", rows());
    }

    @Test
    public void errorPanelWhenTheLoginFailsAndRetryLoadsAgain() throws Exception {
        waitForRows();
        UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, "alice", "wrong");
        UiTestUtils.waitUntil("the error panel", 20000, () -> !(shown() instanceof Table));
        // A failed login stops the refresh: only Retry loads again.
        UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, "alice", "alice-pass");
        // The Retry button is looked up inside the error panel, which therefore must be a
        // Composite.
        Button retry = UiTestUtils.find((Composite) shown(), Button.class);
        assertEquals("Retry", retry.getText());
        // notifyListeners runs the selection listeners directly, as a click would, without a real
        // mouse event.
        retry.notifyListeners(SWT.Selection, new Event());
        waitForRows();
    }
}
