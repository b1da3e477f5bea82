package com.welvitro.collaborator.ui.util;

import com.welvitro.collaborator.ui.CollaboratorUI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.eclipse.jface.dialogs.DialogSettings;

/**
 * Dialog settings backed by one file, loaded when built and written whole on save.
 */
public class FileDialogSettings extends DialogSettings implements ISimpleSaveDialogSettings {
	private final File file;

	/**
	 * Creates a new dialog settings whose contents will be loaded from and
	 * persisted to the given file.
	 * 
	 * @param file
	 *            File to load/store settings from/to.
	 */
	public FileDialogSettings(File file) {
		// No section name is given for the root.
		super(null);

		this.file = file;
		try {
			// A missing file gives empty settings; a file that cannot be read is logged and also
			// leaves the settings empty.
			if (file.exists())
				load(file.getAbsolutePath());
		} catch (IOException e) {
			CollaboratorUI.log("Error loading dialog settings: " + e.getMessage(), e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welvitro.collaborator.ui.util.ISimpleSaveDialogSettings#save()
	 */
	@Override
	public void save() {
		FileOutputStream stream = null;
		Writer writer = null;
		try {
			// Opened for appending, so the file is emptied only once the lock is held and a locked
			// file keeps its settings.
			stream = new FileOutputStream(file, true);
			// A lock held elsewhere makes the save fail and be logged, not retried.
			FileLock lock = stream.getChannel().tryLock();
			if (lock == null)
				throw new IOException(file + " is locked by another process");
			stream.getChannel().truncate(0);

			// UTF-8, the charset load reads the file in.
			writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
			save(writer);
		} catch (IOException e) {
			CollaboratorUI.log("Error saving dialog settings: " + e.getMessage(), e);
		} finally {
			// The writer is closed first so buffered text is flushed before the stream closes.
			IOUtils.closeQuietly(writer);
			IOUtils.closeQuietly(stream);
		}
	}
}
