/*
 * Keeps a list of chosen files that a list viewer shows by path. Add Files opens a multi-select
 * file dialog and appends the picks, Remove drops the selected entries, and the viewer's selection
 * turns the Remove button on or off. getSupportingDocuments hands out a read-only copy of the
 * list.
 */
package com.welvitro.collaborator.ui.wizards;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Wizard page for files that go with the changes, such as specifications or screenshots: they are
 * uploaded to the review as they are, outside any SCM. The page is optional and always complete.
 */
public class SupportingDocumentsSelectionPage extends WizardPage {
	/**
	 * The viewer takes this same list as its input, so each change to it needs only a refresh to
	 * show.
	 */
	private final List<File> supportingDocuments = new ArrayList<File>();
	private ListViewer documentsViewer;
	private Button removeButton;

	public SupportingDocumentsSelectionPage() {
		super("supportingDocumentsPage", "Supporting Documents", null);
		setDescription("Add documents to upload to the Review with the changes (optional)");
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);

		documentsViewer = new ListViewer(composite, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Spanning two rows lets the list stand beside both buttons, which stack in the second
		// column.
		listData.verticalSpan = 2;
		documentsViewer.getControl().setLayoutData(listData);
		documentsViewer.setContentProvider(new ArrayContentProvider());
		documentsViewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return ((File) element).getPath();
			}
		});
		documentsViewer.setInput(supportingDocuments);

		Button addButton = new Button(composite, SWT.PUSH);
		addButton.setText("Add Files...");
		addButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addFiles();
			}
		});

		removeButton = new Button(composite, SWT.PUSH);
		removeButton.setText("Remove");
		removeButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		// Nothing is selected yet, so there is nothing to remove.
		removeButton.setEnabled(false);
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Entries are matched by File.equals, which compares the paths.
				supportingDocuments.removeAll(((IStructuredSelection) documentsViewer.getSelection()).toList());
				documentsViewer.refresh();
				// The removed entries were the whole selection, and neither the removal nor the
				// refresh raises an SWT selection event, so the button is turned off here.
				removeButton.setEnabled(false);
			}
		});
		documentsViewer.getList().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				removeButton.setEnabled(!documentsViewer.getSelection().isEmpty());
			}
		});

		setControl(composite);
	}

	private void addFiles() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
		dialog.setText("Add Supporting Documents");
		// A null result means the dialog was cancelled, and the list stays as it is.
		if (dialog.open() == null) {
			return;
		}
		// A file already in the list is not added twice.
		for (String name : dialog.getFileNames()) {
			// The dialog reports bare names, so each is joined to the folder the files were picked
			// from.
			File file = new File(dialog.getFilterPath(), name);
			if (!supportingDocuments.contains(file)) {
				supportingDocuments.add(file);
			}
		}
		documentsViewer.refresh();
	}

	/**
	 * @return the documents chosen, in the order they were added; empty before the page is shown
	 */
	public List<File> getSupportingDocuments() {
		// A copy, so callers can neither change the page's list nor see later edits to it.
		return Collections.unmodifiableList(new ArrayList<File>(supportingDocuments));
	}
}
