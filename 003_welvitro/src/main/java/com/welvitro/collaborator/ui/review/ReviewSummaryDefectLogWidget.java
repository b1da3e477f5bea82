/*
 * Shows a review summary's defect log as a table, one row per defect log entry, with a status
 * icon, ID, creator, one column per defect custom field, description, file and location. Rows stay
 * current because one listener object per entry is registered on the entry, its defect and each
 * defect custom field, and kept in a map so that same object can be removed later. A
 * review-summary listener hooks or unhooks entries as they are added or deleted and then refreshes
 * the table, and disposing the table unhooks everything. Rows sort by defect creation date, and
 * opening rows runs the open-file command for those that have a file path.
 */
package com.welvitro.collaborator.ui.review;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTarget;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.impl.DMUser;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IDefectListener;
import com.welvitro.ccollab.datamodel.client.listener.IDefectLogEntryListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.util.CommandOpenListener;
import com.welvitro.jface.IStructuredContentProvider2;
import com.welvitro.jface.StructuredContentProvider2;
import com.welvitro.jface.ViewerComparator2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.services.IServiceLocator;

public class ReviewSummaryDefectLogWidget extends BaseTableViewerWidget<IReviewSummary, IDefectLogEntry> {

	/**
	 * Maps each hooked entry to the exact listener instance registered for it, because
	 * unhookListeners must pass that same instance to every remove call on the entry, its defect
	 * and its custom fields.
	 */
	private final Map<IDefectLogEntry, DefectMultiListener> defectListeners = new HashMap<IDefectLogEntry, DefectMultiListener>();
	/**
	 * Handles only entries being added to or removed from the log; changes inside an existing row
	 * are handled by DefectMultiListener.
	 */
	private final IReviewSummaryListener listener = new ReviewSummaryAdapter() {
		@Override
		public void defectLogAdded(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> addedDefectLog) {
			for (IDefectLogEntry defectLogEntry : addedDefectLog) {
				// New entries are hooked before the refresh, so their rows receive later content
				// updates.
				hookListeners(defectLogEntry);
			}
			defectLogChanged();
		}

		@Override
		public void defectLogDeleted(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> deletedDefectLog) {
			for (IDefectLogEntry defectLogEntry : deletedDefectLog) {
				unhookListeners(defectLogEntry);
			}
			defectLogChanged();
		}

		private void defectLogChanged() {
			// refresh(false) re-reads the element list from the content provider, adding and
			// removing rows, without forcing a label update of rows that remain.
			tableViewer.refresh(false);
		}
	};

	public ReviewSummaryDefectLogWidget(Composite parent, int style, final IReviewSummary reviewSummary, IServiceLocator serviceLocator, IWorkbenchSite site) {
		super(parent, style, reviewSummary, site);
		// Entries already in the log are hooked here; the adapter hooks only the entries passed to
		// defectLogAdded.
		reviewSummary.addReviewSummaryListener(listener);
		for (IDefectLogEntry defectLogEntry : reviewSummary.getDefectLog()) {
			hookListeners(defectLogEntry);
		}
		// On disposal the summary listener is removed and every entry currently in the log is
		// unhooked, so the data model keeps no listeners that would update a disposed table.
		tableViewer.getControl().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				reviewSummary.removeReviewSummaryListener(listener);
				for (IDefectLogEntry defectLogEntry : reviewSummary.getDefectLog()) {
					unhookListeners(defectLogEntry);
				}
			}
		});
		// Sorts ascending by the creation date of each entry's defect, so a defect created earlier
		// appears above one created later.
		tableViewer.setComparator(new ViewerComparator2<IDefectLogEntry>() {
			@Override
			public int compare(Viewer viewer, IDefectLogEntry o1, IDefectLogEntry o2) {
				final Date date1 = o1.getDefect().getCreationDate();
				final Date date2 = o2.getDefect().getCreationDate();
				return date1.compareTo(date2);
			}
		});
		tableViewer.addOpenListener(new CommandOpenListener<IDefectLogEntry>(serviceLocator, CollaboratorUI.COMMAND_OPEN_REVIEW_FILE_ID) {
			/**
			 * Only open defect log entries that have a file associated with them
			 */
			@Override
			public void open(List<IDefectLogEntry> elements) {
				// Entries without a file path are dropped; for example, if three rows are opened
				// and only one has a path, only that one is passed to the command, and if none has
				// a path the command is not run at all.
				elements = Lists.newArrayList(Iterables.filter(elements, new Predicate<IDefectLogEntry>() {
					public boolean apply(IDefectLogEntry defectLogEntry) {
						return defectLogEntry.getFilePath() != null;
					}
				}));
				if (!elements.isEmpty()) {
					super.open(elements);
				}
			}
		});
	}

	/**
	 * Registers a single DefectMultiListener three ways: as entry listener, as defect listener,
	 * and as custom field listener for each of the summary's defect custom fields.
	 */
	private void hookListeners(IDefectLogEntry defectLogEntry) {
		DefectMultiListener listener = new DefectMultiListener(defectLogEntry);
		defectLogEntry.addDefectLogEntryListener(listener);
		IDefect defect = defectLogEntry.getDefect();
		defect.addDefectListener(listener);
		// Custom field listeners are registered per field, so one registration is made for each
		// field of the input.
		for (ICustomField customField : input.getDefectCustomFields()) {
			defect.addCustomFieldListener(customField, listener);
		}
		defectListeners.put(defectLogEntry, listener);
	}

	private void unhookListeners(IDefectLogEntry defectLogEntry) {
		// If the entry was never hooked, the miss is logged with the defect's ID and nothing is
		// removed.
		DefectMultiListener listener = defectListeners.get(defectLogEntry);
		if (listener == null) {
			CollaboratorUI.log("Could not find listener for defect log entry " + defectLogEntry.getDefect().getId(), null);
			return;
		}
		defectLogEntry.removeDefectLogEntryListener(listener);
		IDefect defect = defectLogEntry.getDefect();
		defect.removeDefectListener(listener);
		// Removal walks the same list of custom fields from the input as hookListeners did, so
		// each per-field registration made there is undone here.
		for (ICustomField customField : input.getDefectCustomFields()) {
			defect.removeCustomFieldListener(customField, listener);
		}
		defectListeners.remove(defectLogEntry);
	}

	@Override
	protected IStructuredContentProvider2<IReviewSummary, IDefectLogEntry> createContentProvider() {
		return new StructuredContentProvider2<IReviewSummary, IDefectLogEntry>() {
			@Override
			public List<? extends IDefectLogEntry> getElements(IReviewSummary inputElement) {
				// The rows are exactly the entries in the summary's defect log.
				return inputElement.getDefectLog();
			}
		};
	}

	@Override
	protected Iterable<? extends Column> createColumns() {
		// Indexes follow display order: status 0, ID 1, creator 2, then custom fields from 3; with
		// two custom fields, description is 5, file 6 and location 7.
		int i = 0;
		columnByIndex.put(i++, createStatusColumn());
		columnByIndex.put(i++, createIdColumn());
		columnByIndex.put(i++, createCreatorColumn());
		for (ICustomField customField : input.getDefectCustomFields()) {
			columnByIndex.put(i++, createCustomFieldColumn(customField));
		}
		columnByIndex.put(i++, createDescriptionColumn());
		columnByIndex.put(i++, createFileColumn());
		columnByIndex.put(i++, createLocationColumn());
		return columnByIndex.values();
	}

	private Column createLocationColumn() {
		return new Column() {
			@Override
			protected String getLabel() {
				return "Location";
			}
			@Override protected String getFullText(IDefectLogEntry d) {
				// The location cell shows the entry locator's toString form.
				return d.getLocator().toString();
			}
			@Override protected int getWeight() {
				return 10;
			}
		};
	}

	private Column createFileColumn() {
		return new Column() {
			@Override
			protected String getLabel() {
				return "File";
			}
			// The cell shows only the file name, while the full text keeps the whole path; for
			// example "src/a/B.java" shows as "B.java". A null path becomes "" through
			// defaultString, so both texts are then empty.
			@Override protected String getSingleLineText(IDefectLogEntry d) {
				return FilenameUtils.getName(getFullText(d));
			}
			@Override protected String getFullText(IDefectLogEntry d) {
				return StringUtils.defaultString(d.getFilePath());
			}
			@Override protected int getWeight() {
				return 20;
			}
		};
	}

	private Column createDescriptionColumn() {
		return new Column() {
			@Override
			protected String getLabel() {
				return "Description";
			}
			@Override
			protected String getFullText(IDefectLogEntry d) {
				return d.getDefect().getText();
			}
			@Override
			protected int getWeight() {
				return 30;
			}
		};
	}

	private Column createCustomFieldColumn(final ICustomField customField) {
		return new Column() {
			@Override
			protected String getLabel() {
				return customField.getTitle();
			}
			@Override
			protected String getSingleLineText(IDefectLogEntry d) {
				// In the cell, values are joined with ", " and any newline is replaced by a space,
				// keeping the row to one line; the full text puts each value on its own line. For
				// example, values "a" and "b" show as "a, b".
				return StringUtils.join(d.getDefect().getCustomFieldValue(customField), ", ").replaceAll("\n", " ");
			}
			@Override
			protected String getFullText(IDefectLogEntry d) {
				return StringUtils.join(d.getDefect().getCustomFieldValue(customField), "\n");
			}
			@Override
			protected int getWeight() {
				return 20;
			}
		};
	}

	private Column createCreatorColumn() {
		return new Column() {
			@Override
			protected String getLabel() {
				return "Creator";
			}
			@Override
			protected String getFullText(IDefectLogEntry d) {
				// The creator's initials are shown; a null creator shows as "".
				IContributor creator = d.getDefect().getCreator();
				if (creator != null) {
					return creator.getInitials();
				}
				return "";
			}
			@Override
			protected int getWeight() {
				return 10;
			}
		};
	}

	private Column createIdColumn() {
		return new Column() {
			@Override
			protected String getLabel() {
				return "ID";
			}

			@Override
			protected String getFullText(IDefectLogEntry d) {
				// The ID is the defect ID with a "D" prefix, for example 42 gives "D42".
				return "D" + d.getDefect().getId();
			}

			@Override
			protected int getWeight() {
				return 10;
			}
		};
	}

	private Column createStatusColumn() {
		return new Column() {
			@Override
			protected String getLabel() {
				return "";
			}

			@Override
			protected String getFullText(IDefectLogEntry d) {
				return "";
			}

			@Override
			protected int getWeight() {
				return 5;
			}

			@Override
			protected Image getImage(IDefectLogEntry d) {
				// This column has no header or text; its only content is the icon for the defect's
				// current state, taken from DefectWidget.
				return DefectWidget.getImage(d.getDefect().getState());
			}
		};
	}

	/**
	 * One instance exists per hooked entry and remembers that entry; every change it reacts to
	 * triggers an update of that entry's row only.
	 */
	private class DefectMultiListener implements IDefectLogEntryListener, IDefectListener, ICustomFieldListener {

		private final IDefectLogEntry defectLogEntry;

		public DefectMultiListener(IDefectLogEntry defectLogEntry) {
			this.defectLogEntry = defectLogEntry;
		}

		private void defectLogEntryChanged() {
			// Passing null properties asks the viewer for a full relabel of this one element
			// instead of a refresh of the whole table.
			tableViewer.update(defectLogEntry, null);
		}

		public void locatorChanged(IDefectLogEntry defectLogEntry, ILocator locator) {
			defectLogEntryChanged();
		}
		public void fileVersionIdChanged(IDefectLogEntry defectLogEntry, Integer fileVersionId) {
			defectLogEntryChanged();
		}

		public void textChanged(IDefect defect, String newText) {
			defectLogEntryChanged();
		}
		public void stateChanged(IDefect defect, DefectState newState) {
			defectLogEntryChanged();
		}
		public void assigneeChanged(IDefect defect, DMUser assignee) {
			defectLogEntryChanged();
		}

		/** {@inheritDoc} */
		public void externalNameChanged(IDefect defect, String externalName) {
			// The external name change also triggers a row update, like text, state and assignee
			// changes.
			defectLogEntryChanged();
		}

		/** {@inheritDoc} */
		public void whyNotAllowedToFixChanged(IDefect iDefect, String whyNotAllowedToFix) {
			// ignore
		}

		/** {@inheritDoc} */
		public void whyNotAllowedToRejectChanged(IDefect iDefect, String whyNotAllowedToReject) {
			// this function will not affect the column corresponding to defectLogEntry
			// ignore
		}

		/** {@inheritDoc} */
		public void whyNotAllowedToDeleteChanged(IDefect defect, String whyNotAllowedToDelete) {

		}

		/** {@inheritDoc} */
		public void whyNotAllowedToModifyChanged(IDefect defect, String whyNotAllowedToModify) {

		}

		/**
		 * Changes to any of the defect's registered custom fields update the row, which covers the
		 * custom field columns.
		 */
		public void customFieldChanged(ICustomFieldTarget target, ICustomField customField, HashSet<String> newValue) {
			defectLogEntryChanged();
		}
	}
}
