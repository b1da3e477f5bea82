/*
 * Keeps the list of SCM configurations shown in the UI and mirrors it in a profiles folder under
 * the preference directory, with one properties file per configuration named after it plus
 * ".options" and an optional ".dialogSettings" file beside it. load builds the manager from that
 * folder, or on first run migrates the legacy Eclipse preferences into it. add and remove then
 * write or delete the files, update the list and notify the registered listeners, which are held
 * statically so all instances share them.
 */
package com.welvitro.collaborator.ui;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ScmOptions;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.utils.Hashing;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOExceptionWithCause;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;

/**
 * Manager class, handling storing/loading of configurations, for use by UI elements.
 */
public class ScmConfigManager {
	private static final String PROFILES = "profiles";
	
	/**
	 * Returns the live list that add and remove change, not a copy.
	 */
	public List<ScmConfig> getScmConfigs() {
		return scmConfigs;
	}
		
	private final List<ScmConfig> scmConfigs;
	
	private ScmConfigManager(List<ScmConfig> scmConfigs) {
		this.scmConfigs = scmConfigs;
	}
	
	/**
	 * Load the configurations from disk, migrating from legacy configurations if they are found
	 */
	public static ScmConfigManager load(IProgressMonitor monitor) throws IOException {
		
		// Load from new settings
		File profilesParentFolder = new File(ConfigUtils.getPreferenceDirectory(), PROFILES);
		// A missing profiles folder marks the first run: each legacy configuration goes through
		// add, which writes its file and, if it has no name, gives it a GUID and appends it to the
		// list.
		if (!profilesParentFolder.exists()) {
			// old settings
			ScmConfigManager manager = new ScmConfigManager(Lists.<ScmConfig>newArrayList());
			// Convert to new settings dir on load
			for (ScmConfig config : loadLegacy()) {
				manager.add(config);
			}
			// Created even when there is no legacy configuration, so the next load reads this
			// folder instead of looking for the legacy file again.
			FileUtils.forceMkdir(profilesParentFolder);
			return manager;
		} else {
			List<ScmConfig> configs = Lists.newArrayList();
			// Only files ending in "options" are read, and the profile name is the file name
			// without its extension, e.g. "abc.options" gives "abc", so getFile later resolves to
			// the same file.
			for (File actProfile : profilesParentFolder.listFiles((FileFilter) FileFilterUtils.suffixFileFilter("options"))) {
				IScmOptions scmOptions = ConfigUtils.loadConfigFile(actProfile).getB();
				ScmConfig scmConfig = new ScmConfig(scmOptions);
				scmConfig.name = FilenameUtils.getBaseName(actProfile.getName());
				configs.add(scmConfig);
			}
			return new ScmConfigManager(configs);
		}
	}

	/**
	 * Reads the legacy preference file as properties and groups keys of the form
	 * scmConfigs/<id>/<option> by id, e.g. "scmConfigs/3/path" becomes option "path" of group "3",
	 * with one configuration per group. A missing or unreadable file gives an empty list, and the
	 * result follows hash-map order, not id order.
	 */
	@SuppressWarnings("unchecked")
	private static List<ScmConfig> loadLegacy() {
		File configFile = 
				new File(ConfigUtils.getPreferenceDirectory(), 
				"instance/.metadata/.plugins/org.eclipse.core.runtime/.settings/com.welvitro.collaborator.prefs");
		if (!configFile.isFile()) {
			return Collections.emptyList();
		}
		
		Properties p = new Properties();
		InputStream is = null;
		try {
			is = new FileInputStream(configFile);
			p.load(is);
		} catch (IOException e) {
			return Collections.emptyList();
		} finally {
			IOUtils.closeQuietly(is);
		}
		
		Pattern pattern = Pattern.compile("scmConfigs/(\\d+)/(.*)");
		Map<String, Map<String, String>> mapPerId = Maps.newHashMap();
		for (Map.Entry<Object, Object> act : p.entrySet()) {
			String key = (String) act.getKey();
			String val = (String) act.getValue();
			
			Matcher m = pattern.matcher(key);
			if (!m.matches()) {
				continue;
			}
			String id = m.group(1), configName = m.group(2);
			// Keys under "Dialog Settings" are not options and are dropped.
			if (configName.startsWith("Dialog Settings")) continue;
			if (!mapPerId.containsKey(id)) {
				mapPerId.put(id, Maps.<String, String>newHashMap());
			}
			Map<String, String> config = mapPerId.get(id);
			config.put(configName, val);
		}
		
		List<ScmConfig> ret = Lists.newArrayListWithExpectedSize(mapPerId.size());
		for (Map<String, String> configMap : mapPerId.values()) {
			ScmOptions scmOptions = new ScmOptions();
			ValidateBeanUtils.loadFromMapBestEffort(configMap, scmOptions);
			String folder = configMap.get("path");
			if (StringUtils.isNotBlank(folder)) {
				scmOptions.setCurrentDirectory(new File(folder));
			}
			ret.add(new ScmConfig(scmOptions));
		}
		
		return ret;
	}

	public void add(IScmOptions scmOptions) throws IOException {
		ScmConfig scmConfig = new ScmConfig(scmOptions);
		add(scmConfig);
	}

	private static File getFile(ScmConfig scmConfig) {
		File profilesParentFolder = new File(ConfigUtils.getPreferenceDirectory(), PROFILES);
		return new File(profilesParentFolder, scmConfig.name + ".options");
	}
	
	public static File getDialogSettingsFile(ScmConfig scmConfig) {
		File profilesParentFolder = new File(ConfigUtils.getPreferenceDirectory(), PROFILES);
		return new File(profilesParentFolder, scmConfig.name + ".dialogSettings");
	}

	/**
	 * A configuration with no name counts as new: it gets a GUID name and is appended to the list
	 * only after its file is written, so a failed write leaves the list unchanged. A named
	 * configuration only has its file rewritten.
	 */
	public void add(ScmConfig scmConfig) throws IOException {
		boolean newConfig = false;
		if (scmConfig.name == null) {
			// this is a new config
			newConfig = true;
			scmConfig.name = Hashing.getGuid();
		}
		
		Properties props = new Properties();
		try {
			// The cast requires the options to be a ScmOptions at runtime; a
			// GeneralSecurityException from saveToMap reaches the caller as an IOException.
			ValidateBeanUtils.saveToMap(props, (ScmOptions) scmConfig.getOptions(), new ScmOptions());
		} catch (GeneralSecurityException e) {
			throw new IOExceptionWithCause("Error encrypting password-type option", e);
		}
		
		File configFile = getFile(scmConfig);
		FileUtils.forceMkdir(configFile.getParentFile());
		// Opened for appending, so the file is emptied only once it is locked; a file that cannot be
		// opened is reported to the caller.
		FileOutputStream fos = new FileOutputStream(configFile, true);
		try {
			// tryLock returns null when another process holds the lock, and the profile is then not
			// written; it throws where the file system has no locks, and the profile is written
			// without one. The lock is released when the stream is closed in the finally block.
			boolean lockedElsewhere;
			try {
				lockedElsewhere = fos.getChannel().tryLock() == null;
			} catch (IOException e) {
				lockedElsewhere = false;
			}
			if (lockedElsewhere) {
				throw new IOException(configFile + " is locked by another process");
			}
			fos.getChannel().truncate(0);
			props.store(fos, null);
		} finally {
			IOUtils.closeQuietly(fos);
		}

		if (newConfig) scmConfigs.add(scmConfig);
		notifyListeners();
	}

	/**
	 * Deletes whichever of the profile's two files exist, then drops the configuration from the
	 * list by equals and notifies listeners; a failed delete throws before the list changes.
	 */
	public void remove(ScmConfig scmConfig) throws IOException {
		File configFile = getFile(scmConfig);
		if (configFile.exists()) {
			FileUtils.forceDelete(configFile);
		}
		File dialogSettingsFile = getDialogSettingsFile(scmConfig);
		if (dialogSettingsFile.exists()) {
			FileUtils.forceDelete(dialogSettingsFile);
		}
		
		scmConfigs.remove(scmConfig);
		notifyListeners();
	}

	private void notifyListeners() {
		// Listeners get a read-only view of the live list, not a snapshot, so it also reflects
		// later changes.
		List<ScmConfig> unmodifiableScmConfigs = Collections.unmodifiableList(scmConfigs);
		for (Object act : listenerList.getListeners()) {
			IScmConfigsListener l = (IScmConfigsListener) act;
			l.scmConfigsChanged(unmodifiableScmConfigs);
		}
	}
	
	//// LISTENER MGMT ////
	
	public static interface IScmConfigsListener {
		void scmConfigsChanged(List<ScmConfig> configList);
	}
	
	public void addListener(IScmConfigsListener l) {
		listenerList.add(l);
	}

	public void removeListener(IScmConfigsListener l) {
		listenerList.remove(l);
	}
	
	/**
	 * Static, so a listener added through any manager hears about changes made through every
	 * manager.
	 */
	private static ListenerList listenerList = new ListenerList();
}
