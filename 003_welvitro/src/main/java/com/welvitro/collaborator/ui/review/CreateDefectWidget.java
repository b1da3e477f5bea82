/*
 * Wraps a DefectWidget form and a right-aligned Create button, turning the form's contents into a
 * defect-creation command that runs through the command runner. updateEnablement recomputes the
 * button state and its disabled tooltip when any of these happens: the provider's refusal reason
 * changes, the form reports a possible dirty-state change, a key is pressed or released, or the
 * text or editable flag is set. Ctrl+Return inside the form and a click on the button both lead to
 * create, which clears the form after running the command. The provider listener is attached in
 * the constructor and detached on dispose.
 */
package com.welvitro.collaborator.ui.review;

import com.welvitro.ccollab.client.commands.admin.review.defect.CommandDefectCreate;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationProviderAdapter;
import com.welvitro.collaborator.ui.ICommandRunner;
import com.welvitro.collaborator.ui.ISaveableListener;
import com.welvitro.swt.Button2;
import com.welvitro.swt.SwtUtils;
import com.welvitro.swt.text.IStyledTextDecorator;
import com.welvitro.util.SmartBearUtils;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class CreateDefectWidget extends Composite implements ITextReciever {

    private final IConversationProvider conversationProvider;
    private final ICommandRunner commandRunner;
    private final DefectWidget newDefectWidget;
    private final Button2 createButton;
    private boolean editable = true;

    public CreateDefectWidget(
            Composite parent,
            final int style,
            IClientSystemGlobals clientSystemGlobals,
            final IConversationProvider conversationProvider,
            final ICommandRunner commandRunner,
            final IStyledTextDecorator textDecorator) {
        super(parent, style);
        this.conversationProvider = conversationProvider;
        this.commandRunner = commandRunner;

        final TableWrapLayout layout = new TableWrapLayout();
        layout.numColumns = 1;
        SwtUtils.setMargins(layout, 0);
        setLayout(layout);

        // saveableListener is a field initialised before this constructor body runs, even though
        // it is declared at the end of the class, so it is non-null here. The traverse listener is
        // built before createButton is assigned, which is why it tests for null. A Ctrl+Return
        // that arrives before the button exists is consumed without creating a defect.
        newDefectWidget = new DefectWidget(
                this,
                SwtUtils.BASE_COMPOSITE_STYLE,
                conversationProvider.getDefectCustomFields(),
                clientSystemGlobals,
                commandRunner,
                saveableListener,
                textDecorator,
                new TraverseListener() {
                    // Ctrl+Return creates the defect
                    @Override
                    public void keyTraversed(TraverseEvent e) {
                        if ((e.detail == SWT.TRAVERSE_RETURN) && ((e.stateMask & SWT.CTRL) != 0)) {
                            e.doit = false;
                            if (createButton != null && createButton.isEnabled()) {
                                create();
                            }
                        }
                    }
                });
        newDefectWidget.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));

        createButton = new Button2(this, SWT.PUSH);
        createButton.setLayoutData(new TableWrapData(TableWrapData.RIGHT));
        createButton.setText("Create");
        createButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                create();
            }
        });

        // Declared final so the dispose listener can capture the same instance and remove it.
        final IConversationProviderListener conversationProviderListener = new ConversationProviderAdapter() {
            @Override
            public void whyNotAllowedToCreateDefectChanged(IConversationProvider conversationProvider, String whyNotAllowedToCreateDefect) {
                updateEnablement();
            }
        };

        conversationProvider.addConversationProviderListener(conversationProviderListener);
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                conversationProvider.removeConversationProviderListener(conversationProviderListener);
            }
        });

        ConversationProviderAdapter.init(conversationProvider, conversationProviderListener);
    }

    /**
     * Does no checks of its own: the button can be clicked only when enabled, and the keyboard
     * path tests isEnabled. The form is cleared afterwards so it is ready for the next defect.
     */
    private void create() {
        CommandDefectCreate createCommand = newDefectWidget.getCreateCommand();
        commandRunner.run(createCommand, true);
        newDefectWidget.setText("");
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        updateEnablement();
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean setFocus() {
        return newDefectWidget.setFocus();
    }

    /**
     * The provider's reason takes priority. Only when it is blank is a reason taken from the
     * form's error messages, so a form with validation errors blocks creation and shows one of
     * them as the tooltip. Blank results become null, and the button is enabled only when the
     * widget is editable and no reason remains.
     */
    private void updateEnablement() {
        String whyNot = conversationProvider.getWhyNotAllowedToCreateDefect();
        if (StringUtils.isBlank(whyNot)) {
            whyNot = SmartBearUtils.getFirstObject(newDefectWidget.getErrorMessages());
        }
        if (StringUtils.isBlank(whyNot)) {
            whyNot = null;
        }

        // The whole form receives the editable flag, so every field locks together with the
        // button.
        newDefectWidget.setEditable(isEditable());
        createButton.setDisabledToolTipText(SwtUtils.escapeMnemonics(whyNot));
        createButton.setEnabled(isEditable() && StringUtils.isBlank(whyNot));
    }

    public void setText(String text) {
        // Enablement is refreshed afterwards because the form's error messages may depend on its
        // contents.
        newDefectWidget.setText(text);
        updateEnablement();
    }

    public String getText() {
        return newDefectWidget.getText();
    }

    public void keyPressed(KeyEvent e) {
        // Keys go to the form first so its state is current before the error messages are re-read
        // for enablement.
        newDefectWidget.keyPressed(e);
        updateEnablement();
    }

    public void keyReleased(KeyEvent e) {
        newDefectWidget.keyReleased(e);
        updateEnablement();
    }

    /**
     * Passed to the form so that edits it reports as possibly changing its dirty state also
     * re-check enablement.
     */
    private final ISaveableListener saveableListener = new ISaveableListener() {
        @Override
        public void dirtyStateMayHaveChanged() {
            updateEnablement();
        }
    };
}
