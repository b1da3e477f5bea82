/*
 * Checks how SCM profiles are loaded, migrated and stored, using both the UI ScmConfigManager and
 * the standalone one. Before each test the profile and instance folders of the preference
 * directory are deleted. A new git repository is then made in a temporary folder, and a legacy
 * preferences file is written with two profiles, so every first load starts by migrating those
 * two. The tests count the profile files, record listener calls, lock a profile file from another
 * process, and check which SCM system a folder resolves to.
 */
package com.welvitro.collaborator.tests;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.ScmOptions;
import com.welvitro.collaborator.ui.ScmConfig;
import com.welvitro.collaborator.ui.ScmConfigManager;
import com.welvitro.scm.impl.none.NoneSystem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Test;

/**
 * J12: SCM profiles in the preference directory, in the UI bundle and the standalone bundle.
 */
public class ScmProfilesTest {
    private final File prefDir = new File(ConfigUtils.getPreferenceDirectory());
    /**
     * The legacy location the managers migrate from; setup writes it, and one test deletes it to
     * show that migration does not repeat.
     */
    private final File legacy = new File(prefDir,
            "instance/.metadata/.plugins/org.eclipse.core.runtime/.settings/com.welvitro.collaborator.prefs");
    private File gitFolder;

    @Before
    public void freshPreferenceDirectory() throws Exception {
        FileUtils.deleteDirectory(new File(prefDir, "profiles"));
        FileUtils.deleteDirectory(new File(prefDir, "instance"));
        gitFolder = Files.createTempDirectory("scm-profile").toFile();
        // Setup fails unless git exits with 0, so the later git detection has a real repository to
        // find.
        assertEquals(0, new ProcessBuilder("git", "init", "-q").directory(gitFolder).start().waitFor());
        legacy.getParentFile().mkdirs();
        // Two profiles numbered 1 and 2, one with a path and a dialog setting and the other naming
        // git, plus an unrelated key that must not become a profile.
        Files.write(legacy.toPath(), ("scmConfigs/1/path=" + gitFolder + "\nscmConfigs/1/Dialog Settings/x=y\n"
                + "scmConfigs/2/scm=git\nother=1\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void legacyProfilesAreMigratedOnceAndChangesKeepTheirFiles() throws Exception {
        ScmConfigManager migrated = ScmConfigManager.load(new NullProgressMonitor());
        assertEquals(2, migrated.getScmConfigs().size());
        File profiles = new File(prefDir, "profiles");
        // One file per migrated profile in the profiles folder.
        assertEquals(2, profiles.list().length);

        // With the legacy file gone, a second load that still finds two profiles shows they now
        // come from the profiles folder.
        legacy.delete();
        ScmConfigManager loaded = ScmConfigManager.load(new NullProgressMonitor());
        assertEquals(2, loaded.getScmConfigs().size());

        List<List<ScmConfig>> told = new ArrayList<List<ScmConfig>>();
        // Copies each list the listener receives, so later changes to the manager's list do not
        // alter what was recorded.
        ScmConfigManager.IScmConfigsListener listener = configs -> told.add(new ArrayList<ScmConfig>(configs));
        loaded.addListener(listener);
        try {
            ScmOptions options = new ScmOptions();
            options.setCurrentDirectory(gitFolder);
            loaded.add(options);
            assertEquals(3, profiles.list().length);
            loaded.remove(loaded.getScmConfigs().get(0));
            assertEquals(2, profiles.list().length);
            // One call each for the add and the remove; after the remove, three minus one leaves
            // two profiles.
            assertEquals(2, told.size());
            assertEquals(2, told.get(1).size());
        } finally {
            loaded.removeListener(listener);
        }
    }

    /** A profile that another process holds locked is left as it is, and the caller is told. */
    @Test
    public void aLockedProfileIsNotWrittenOver() throws Exception {
        ScmConfigManager manager = ScmConfigManager.load(new NullProgressMonitor());
        ScmConfig profile = manager.getScmConfigs().get(0);
        // Derives the options file path from the dialog settings file by swapping the extension.
        File file = new File(ScmConfigManager.getDialogSettingsFile(profile).getPath().replace(".dialogSettings", ".options"));
        // Read before locking, so the content can be compared after the refused write.
        String saved = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        Process locker = UiTestUtils.lockInAnotherProcess(file);
        try {
            manager.add(profile);
            fail("wrote a profile that another process holds");
        } catch (IOException e) {
            assertThat(e.getMessage(), containsString("is locked by another process"));
        }
        // Destroying the helper process releases its lock before the file is read again.
        locker.destroy();
        assertEquals(saved, FileUtils.readFileToString(file, StandardCharsets.UTF_8));
    }

    @Test
    public void profilesDetectGitOrFallBackToNone() throws Exception {
        ScmOptions inGit = new ScmOptions();
        inGit.setCurrentDirectory(gitFolder);
        ScmOptions plain = new ScmOptions();
        plain.setCurrentDirectory(Files.createTempDirectory("no-scm").toFile());
        assertEquals("git", new ScmConfig(inGit).getScmSystem(null, new NullProgressMonitor()).getName());
        // A folder outside any repository resolves to the none system instance.
        assertEquals(NoneSystem.INSTANCE, new ScmConfig(plain).getScmSystem(null, new NullProgressMonitor()));
        assertEquals("git", new com.welvitro.collaborator.standalone.ScmConfig(inGit)
                .getScmSystem(null, new NullProgressMonitor()).getName());
    }

    @Test
    public void standaloneManagerMigratesAndAddsProfiles() throws Exception {
        com.welvitro.collaborator.standalone.ScmConfigManager manager =
                com.welvitro.collaborator.standalone.ScmConfigManager.load(new NullProgressMonitor());
        assertEquals(2, manager.getScmConfigs().size());
        manager.add(new ScmOptions());
        // A fresh load reads back three profiles, so the add wrote a file rather than only
        // changing the list in memory.
        assertEquals(3, com.welvitro.collaborator.standalone.ScmConfigManager.load(new NullProgressMonitor())
                .getScmConfigs().size());
    }
}
