/*
 * Wraps files as platform objects so that Eclipse adapters can be applied to them. Equality and
 * hash code follow the wrapped file, so wrappers of equal files are interchangeable in sets and
 * maps. wrapper returns a lazy view that creates a new wrapper for each file as the view is
 * iterated.
 */
package com.welvitro.collaborator.standalone.changes;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.io.File;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.PlatformObject;

/**
 * Wraps a {@link File} so that adapters can be applied to it.
 */
public class AdaptableFile extends PlatformObject implements IAdaptable {

	public final File file;

	public AdaptableFile(File file) {
		this.file = file;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AdaptableFile && file.equals(((AdaptableFile) obj).file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}

	public static Iterable<AdaptableFile> wrapper(Iterable<File> files) {
		return Iterables.transform(files, new Function<File, AdaptableFile>() {
			@Override
			public AdaptableFile apply(File file) {
				return new AdaptableFile(file);
			}
		});
	}
}
