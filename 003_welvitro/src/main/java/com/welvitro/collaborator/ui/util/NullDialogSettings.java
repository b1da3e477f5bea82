/*
 * Dialog settings that keep nothing: puts, loads and saves are discarded, lookups answer as if
 * nothing were stored, and numeric getters throw NumberFormatException. They can stand in wherever
 * ISimpleSaveDialogSettings is expected but nothing should persist.
 */
package com.welvitro.collaborator.ui.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.eclipse.jface.dialogs.IDialogSettings;

public class NullDialogSettings implements ISimpleSaveDialogSettings {
	private final String name;

	public NullDialogSettings() {
		// With no name given, the name is the empty string.
		this("");
	}

	public NullDialogSettings(String name) {
		this.name = name;
	}

	public IDialogSettings addNewSection(String sectionName) {
		// The new section is not kept, so a later getSection call for the same name still returns
		// null.
		return new NullDialogSettings(sectionName);
	}

	public void addSection(IDialogSettings section) {
	}

	public String get(String key) {
		return null;
	}

	public String[] getArray(String key) {
		return null;
	}

	/**
	 * Returns false, the same answer as for an unstored key.
	 */
	public boolean getBoolean(String key) {
		return false;
	}

	/**
	 * The numeric getters have no value to parse, so they throw as for a missing key.
	 */
	public double getDouble(String key) throws NumberFormatException {
		throw new NumberFormatException("No value stored for '" + key + "' key");
	}

	public float getFloat(String key) throws NumberFormatException {
		throw new NumberFormatException("No value stored for '" + key + "' key");
	}

	public int getInt(String key) throws NumberFormatException {
		throw new NumberFormatException("No value stored for '" + key + "' key");
	}

	public long getLong(String key) throws NumberFormatException {
		throw new NumberFormatException("No value stored for '" + key + "' key");
	}

	public String getName() {
		return name;
	}

	public IDialogSettings getSection(String sectionName) {
		return null;
	}

	/**
	 * Returns null rather than an empty array, so callers that loop over sections must check for
	 * null.
	 */
	public IDialogSettings[] getSections() {
		return null;
	}

	public void load(Reader reader) throws IOException {
	}

	public void load(String fileName) throws IOException {
	}

	public void put(String key, String[] value) {
	}

	public void put(String key, double value) {
	}

	public void put(String key, float value) {
	}

	public void put(String key, int value) {
	}

	public void put(String key, long value) {
	}

	public void put(String key, String value) {
	}

	public void put(String key, boolean value) {
	}

	public void save(Writer writer) throws IOException {
	}

	public void save(String fileName) throws IOException {
	}

	public void save() {
	}
}
