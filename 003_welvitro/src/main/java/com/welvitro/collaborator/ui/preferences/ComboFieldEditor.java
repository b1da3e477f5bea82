/*
 * A JFace preference field editor that shows a label and an SWT combo whose text is stored as a
 * string preference. The combo is built lazily by getComboControl, which also wires one of three
 * validation triggers. Every trigger, and any item selection, funnels into valueChanged, which
 * reruns checkState and fires validity and value change events. Loading looks the stored string up
 * among the combo items and, when it is absent, puts it in front of the configured values so it
 * can still be shown. oldValue is shared by loading, setStringValue and valueChanged to decide
 * when a value change event is due.
 */
package com.welvitro.collaborator.ui.preferences;

import com.welvitro.util.Strings;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Allows to edit a text String using combo field editor
 */
public class ComboFieldEditor extends FieldEditor {
    /**
     * Validation triggers; setValidateStrategy accepts only these three, and the choice takes
     * effect only when the combo is created.
     */
    public static final int VALIDATE_ON_KEY_STROKE = 0;
    public static final int VALIDATE_ON_FOCUS_LOST = 1;
    public static final int VALIDATE_ON_MODIFY = 2;

    /**
     * Sentinel for widthInChars and textLimit meaning no fixed width or limit.
     */
    public static int UNLIMITED = -1;

    private boolean isValid;
    /**
     * Last text reported as the current value; valueChanged compares the combo text with it so a
     * value change event fires only on a real difference.
     */
    private String oldValue;
    /**
     * Reset to null by the dispose listener, which the null checks in loading, focus and value
     * accessors rely on.
     */
    Combo comboField;
    private int widthInChars = UNLIMITED;
    private int textLimit = UNLIMITED;
    private String errorMessage;
    private boolean emptyStringAllowed = true;
    private int validateStrategy = VALIDATE_ON_MODIFY;
    /**
     * Base item list, never null because the constructor replaces null with an empty array; doLoad
     * builds a new array from it instead of changing it.
     */
    private final String[] values;
    private final boolean caseSensitive;
    private final boolean readOnly;

    /**
     * Order matters: init stores the name and label, then width and strategy are set before
     * createControl, because doFillIntoGrid reads widthInChars and getComboControl reads
     * validateStrategy while building the widget.
     */
    public ComboFieldEditor(String name, String labelText, String[] values, boolean caseSensitive, boolean readOnly, int width, int strategy, Composite parent) {
        this.values = (String[]) ObjectUtils.defaultIfNull(values, ArrayUtils.EMPTY_STRING_ARRAY);
        this.caseSensitive = caseSensitive;
        this.readOnly = readOnly;
        init(name, labelText);
        widthInChars = width;
        setValidateStrategy(strategy);
        isValid = false;
        errorMessage = "Field contains an invalid value";
        createControl(parent);
    }


    public ComboFieldEditor(String name, String labelText, String[] values, boolean caseSensitive, boolean readOnly, int width, Composite parent) {
        this(name, labelText, values, caseSensitive, readOnly, width, VALIDATE_ON_MODIFY, parent);
    }


    public ComboFieldEditor(String name, String labelText, String[] values, boolean caseSensitive, boolean readOnly, Composite parent) {
        this(name, labelText, values, caseSensitive, readOnly, UNLIMITED, parent);
    }


    protected void adjustForNumColumns(int numColumns) {
        GridData gd = (GridData) comboField.getLayoutData();
        // The label takes one column and the combo the rest; for example 3 columns give a span of
        // 2, and only a span of 1 grabs extra space.
        gd.horizontalSpan = numColumns - 1;
        // only grab excess space when the combo spans a single column
        gd.grabExcessHorizontalSpace = (gd.horizontalSpan == 1);
    }

    /**
     * Non-blank text is required unless empty strings are allowed, and the doCheckState hook must
     * also agree; the error message is shown or cleared as a side effect.
     */
    protected boolean checkState() {

        boolean result = false;

        if (emptyStringAllowed) {
            result = true;
        }
        if (comboField == null) {
            result = false;
        }

        String txt = comboField.getText();

        // Replaces the earlier assignments; for example text "  " with empty strings disallowed
        // gives false, skipping doCheckState.
        result = txt.trim().length() > 0 || emptyStringAllowed;

        // call doCheckState(), a hook method for sub-classes
        result = result && doCheckState();

        if (result) {
            clearErrorMessage();
        } else {
            showErrorMessage(errorMessage);
        }


        return result;
    }

    protected boolean doCheckState() {
        return true;
    }

    /**
     * The label is created before the combo so it sits in the first grid column.
     */
    protected void doFillIntoGrid(Composite parent, int numColumns) {
        getLabelControl(parent);

        comboField = getComboControl(parent);
        GridData gd = new GridData();
        gd.horizontalSpan = numColumns - 1;
        if (widthInChars != UNLIMITED) {
            GC gc = new GC(comboField);
            try {
                // Approximates widthInChars characters by the width of one "X"; for example 20
                // characters at 7 pixels give a hint of 140.
                Point extent = gc.textExtent("X");
                gd.widthHint = widthInChars * extent.x;
            } finally {
                // A GC holds a native resource, so it is disposed even if measuring fails.
                gc.dispose();
            }
        } else {
            // Without a width, the combo fills and grows with its column.
            gd.horizontalAlignment = GridData.FILL;
            gd.grabExcessHorizontalSpace = true;
        }
        comboField.setLayoutData(gd);
    }

    /**
     * Finds value among the items, exactly or ignoring case as configured. A value not found
     * replaces the items with values preceded by it: values {a, b} and stored c give items {c, a,
     * b} with c selected.
     */
    private void doLoad(String value) {
        if (comboField != null) {
            int index;
            if (caseSensitive) {
                index = ArrayUtils.indexOf(comboField.getItems(), value);
            } else {
                index = Strings.indexOfCaseInsensitive(comboField.getItems(), value);
            }
            if (index == -1) {
                // Starts again from values, so a value prepended by an earlier load is dropped
                // from the list.
                comboField.setItems((String[]) ArrayUtils.add(values, 0, value));
                index = 0;
            }

            comboField.select(index);
        }
    }


    protected void doLoad() {
        if (comboField != null) {
            String value = getPreferenceStore().getString(getPreferenceName());
            doLoad(value);
            // Sets the loaded text as the baseline that valueChanged compares against.
            oldValue = value;
        }
    }

    /**
     * Unlike doLoad, oldValue is left alone and valueChanged runs, so the default is revalidated
     * and reported as a change when its text differs.
     */
    protected void doLoadDefault() {
        if (comboField != null) {
            String value = getPreferenceStore().getDefaultString(getPreferenceName());
            doLoad(value);
        }
        valueChanged();
    }

    protected void doStore() {
        // Stores the typed or selected text, not an item index, so free text is kept unless the
        // combo is read-only.
        getPreferenceStore().setValue(getPreferenceName(), comboField.getText());
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getNumberOfControls() {
        // One label plus one combo.
        return 2;
    }

    /**
     * The live widget text wins; once the widget is disposed the stored preference is returned
     * instead.
     */
    public String getStringValue() {
        if (comboField != null)
            return comboField.getText();

        return getPreferenceStore().getString(
                getPreferenceName());
    }

    protected Combo getComboControl() {
        return comboField;
    }

    /**
     * Builds the combo only once; later calls just verify, through checkParent, that the same
     * parent is passed.
     */
    public Combo getComboControl(Composite parent) {
        if (comboField == null) {
            int style = SWT.DROP_DOWN;
            if (readOnly) {
                // Read-only restricts the text to the listed items.
                style |= SWT.READ_ONLY;
            }
            comboField = new Combo(parent, style);
            comboField.setItems(values);
            comboField.setFont(parent.getFont());
            switch (validateStrategy) {
                case VALIDATE_ON_KEY_STROKE:
                    comboField.addKeyListener(new KeyAdapter() {
                        public void keyReleased(KeyEvent e) {
                            valueChanged();
                        }
                    });
                    break;
                case VALIDATE_ON_FOCUS_LOST:
                    // Typing only clears the error; validation waits until focus leaves.
                    comboField.addKeyListener(new KeyAdapter() {
                        public void keyPressed(KeyEvent e) {
                            clearErrorMessage();
                        }
                    });
                    comboField.addFocusListener(new FocusAdapter() {
                        public void focusGained(FocusEvent e) {
                            refreshValidState();
                        }

                        public void focusLost(FocusEvent e) {
                            valueChanged();
                            clearErrorMessage();
                        }
                    });
                    break;
                case VALIDATE_ON_MODIFY:
                    comboField.addModifyListener(new ModifyListener() {
                        public void modifyText(ModifyEvent e) {
                            valueChanged();
                        }
                    });
                    break;
                default:
                    Assert.isTrue(false, "Unknown validate strategy");//$NON-NLS-1$
                    break;
            }
            // Item selection triggers validation under every strategy, including focus lost.
            comboField.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent selectionEvent) {
                    valueChanged();
                }
            });
            comboField.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent event) {
                    comboField = null;
                }
            });
            // UNLIMITED (-1) and 0 leave the combo's own limit in place.
            if (textLimit > 0) {//Only set limits above 0
                comboField.setTextLimit(textLimit);
            }
        } else {
            checkParent(comboField, parent);
        }
        return comboField;
    }


    public boolean isEmptyStringAllowed() {
        return emptyStringAllowed;
    }


    public boolean isValid() {
        return isValid;
    }


    protected void refreshValidState() {
        // Caches the result so isValid and valueChanged can compare old and new validity.
        isValid = checkState();
    }


    public void setEmptyStringAllowed(boolean b) {
        emptyStringAllowed = b;
    }


    public void setErrorMessage(String message) {
        errorMessage = message;
    }


    public void setFocus() {
        if (comboField != null) {
            comboField.setFocus();
        }
    }

    /**
     * Null is treated as empty text, and nothing fires when the text is unchanged.
     */
    public void setStringValue(String value) {
        if (comboField != null) {
            if (value == null)
                value = "";//$NON-NLS-1$ 

            // The current text becomes the baseline so valueChanged reports the change from it to
            // value.
            oldValue = comboField.getText();
            if (!oldValue.equals(value)) {
                comboField.setText(value);
                valueChanged();
            }
        }
    }

    /**
     * Applied now if the combo exists, otherwise when it is created, where only positive limits
     * are used.
     */
    public void setTextLimit(int limit) {
        this.textLimit = limit;
        if (comboField != null) {
            comboField.setTextLimit(limit);
        }
    }

    /**
     * Listeners are attached only when the combo is built, so calling this afterwards does not
     * change which events validate.
     */
    public void setValidateStrategy(int value) {
        Assert
                .isTrue(value == VALIDATE_ON_FOCUS_LOST
                        || value == VALIDATE_ON_KEY_STROKE
                        || value == VALIDATE_ON_MODIFY);
        validateStrategy = value;
    }

    public void showErrorMessage() {
        showErrorMessage(errorMessage);
    }


    /**
     * Marks the value as no longer the default, revalidates, fires IS_VALID only when validity
     * flips and VALUE only when the text differs from oldValue, then advances oldValue.
     */
    protected void valueChanged() {
        setPresentsDefaultValue(false);
        boolean oldState = isValid;
        refreshValidState();

        if (isValid != oldState) {
            fireStateChanged(IS_VALID, oldState, isValid);
        }

        String newValue = comboField.getText();
        if (!newValue.equals(oldValue)) {
            fireValueChanged(VALUE, oldValue, newValue);
            oldValue = newValue;
        }
    }

    public void setEnabled(boolean enabled, Composite parent) {
        super.setEnabled(enabled, parent);
        // Returns the existing combo, or creates it on this parent if none exists.
        getComboControl(parent).setEnabled(enabled);
    }
}
