/*
 * Opens the add-to-review wizard for the resources selected in the workspace, with the changes
 * page that the command's entry parameter asks for. execute first resolves that entry. It then
 * adapts each selected element to a resource, adding the resource's project to roots and the
 * resource itself to files or folders. The first root's project location becomes the current
 * directory of a fresh ScmOptions, which every page receives. Every entry except ADD_CHANGES
 * resolves an SCM client configuration through findScmConfig and getClientConfig. A
 * ScmConfigurationException there ends the command with an error dialog and no wizard.
 */
package com.welvitro.collaborator.ui.handlers;

import com.welvitro.beans.ScmOptions;
import com.welvitro.ccollab.client.commands.diffs.CommandAddGitDiffs;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.ModalAskUser;
import com.welvitro.collaborator.ui.ScmConfig;
import com.welvitro.collaborator.ui.ScmConfigManager;
import com.welvitro.collaborator.ui.UIName;
import com.welvitro.collaborator.ui.diffs.GitBranchesDiffBuilder;
import com.welvitro.collaborator.ui.diffs.IDiffBuilder;
import com.welvitro.collaborator.ui.wizards.AddToReviewWizard;
import com.welvitro.collaborator.ui.wizards.DiffChangesSelectionPage;
import com.welvitro.collaborator.ui.wizards.IChangesSelectionPage;
import com.welvitro.collaborator.ui.wizards.LocalChangelistsSelectionPage;
import com.welvitro.collaborator.ui.wizards.ProgressWizardDialog;
import com.welvitro.collaborator.ui.wizards.ResourceChangesSelectionPage;
import com.welvitro.collaborator.ui.wizards.SubmittedChangelistsSelectionUpdatedPage;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.git.GitClientConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handles the Add to Review command on the workspace selection (files, folders, projects): opens
 * the add-to-review wizard with the changes page that the command's "entry" parameter names, a
 * UIName of ADD_CHANGES (the default), ADD_LOCAL_CHANGELISTS, ADD_SUBMITTED_CHANGELISTS or
 * ADD_SCM_DIFFS. The working copy is the one that holds the first selected resource's project.
 */
public class AddToReviewHandler extends AbstractHandler {
    /** The id of the command parameter that names the changes page. */
    public static final String PARAM_ENTRY = "entry";

    /**
     * Returns null on every path. Problems the user can act on are shown in dialogs, while an
     * unknown entry is thrown as an ExecutionException.
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveShell(event);
        UIName entry;
        try {
            // A null or empty parameter falls back to ADD_CHANGES. Any other text must match a
            // UIName constant name exactly: "add_changes" makes valueOf throw
            // IllegalArgumentException, which is rethrown below with the raw text.
            entry = UIName.valueOf(StringUtils.defaultIfEmpty(event.getParameter(PARAM_ENTRY), UIName.ADD_CHANGES.name()));
        } catch (IllegalArgumentException e) {
            throw new ExecutionException("Unknown Add to Review entry '" + event.getParameter(PARAM_ENTRY) + "'", e);
        }

        // LinkedHashSets keep selection order and drop duplicates, so two files of one project
        // give a single root. Selection order decides which root comes first, and so which project
        // supplies the working copy.
        Set<IContainer> roots = new LinkedHashSet<IContainer>();
        Set<IContainer> folders = new LinkedHashSet<IContainer>();
        Set<IFile> files = new LinkedHashSet<IFile>();
        // The context-menu selection is preferred; the current selection is used when the command
        // was not started from a context menu.
        ISelection selection = HandlerUtil.getActiveMenuSelection(event);
        if (selection == null) {
            selection = HandlerUtil.getCurrentSelection(event);
        }
        if (selection instanceof IStructuredSelection) {
            for (Object element : ((IStructuredSelection) selection).toList()) {
                // Elements that adapt to no resource are skipped. So are resources without a
                // project, such as the workspace root, whose getProject is null, and resources
                // whose project has no local location.
                IResource resource = Adapters.adapt(element, IResource.class);
                if (resource == null || resource.getProject() == null || resource.getProject().getLocation() == null) {
                    continue;
                }
                // A selected project is also an IContainer, so it lands in both roots and folders.
                roots.add(resource.getProject());
                if (resource instanceof IFile) {
                    files.add((IFile) resource);
                } else if (resource instanceof IContainer) {
                    folders.add((IContainer) resource);
                }
            }
        }
        if (roots.isEmpty()) {
            CollaboratorUI.openWarning(shell, "Select the files, folders or projects to add to a Review.");
            return null;
        }

        // Each root is an IProject, whose getProject returns itself. Its location cannot be null,
        // because the loop skipped such projects.
        IProject project = roots.iterator().next().getProject();
        ScmOptions options = new ScmOptions();
        options.setCurrentDirectory(project.getLocation().toFile());

        AddToReviewWizard wizard;
        try {
            // In the SCM branches only the first project's directory counts, and other selected
            // projects play no part; ADD_CHANGES instead gets every root, folder and file.
            switch (entry) {
            case ADD_LOCAL_CHANGELISTS: {
                IScmClientConfiguration clientConfig = getClientConfig(shell, findScmConfig(options));
                wizard = new AddToReviewWizard("Add " + clientConfig.getScmSystem().getLocalAtomicChangelistsText(),
                        new LocalChangelistsSelectionPage(clientConfig, options));
                break;
            }
            case ADD_SUBMITTED_CHANGELISTS: {
                IScmClientConfiguration clientConfig = getClientConfig(shell, findScmConfig(options));
                wizard = new AddToReviewWizard("Add " + clientConfig.getScmSystem().getSubmittedAtomicChangelistsText(),
                        new SubmittedChangelistsSelectionUpdatedPage(clientConfig, options));
                break;
            }
            case ADD_SCM_DIFFS: {
                ScmConfig scmConfig = findScmConfig(options);
                IScmClientConfiguration clientConfig = getClientConfig(shell, scmConfig);
                // Diffs are built only between git branches, so any other SCM gets a warning and
                // no wizard.
                if (!(clientConfig instanceof GitClientConfiguration)) {
                    CollaboratorUI.openWarning(shell, "Diffs can only be added from a git repository; "
                            + project.getName() + " is not in one.");
                    return null;
                }
                GitBranchesDiffBuilder branchesDiffBuilder = new GitBranchesDiffBuilder(clientConfig);
                IChangesSelectionPage page = new DiffChangesSelectionPage(clientConfig, CommandAddGitDiffs.DESCRIPTOR, scmConfig,
                        Collections.<IDiffBuilder> singletonList(branchesDiffBuilder));
                wizard = new AddToReviewWizard("Add Diffs", page);
                // The builder needs the wizard, but the wizard needs the page that holds the
                // builder, so the builder is given the wizard only after the wizard is built.
                branchesDiffBuilder.setWizard(wizard);
                break;
            }
            case ADD_CHANGES:
                wizard = new AddToReviewWizard("Add Changes", new ResourceChangesSelectionPage(roots, folders, files, options));
                break;
            // Reached by any UIName constant that valueOf accepts but that has no page here.
            default:
                throw new ExecutionException("Add to Review has no entry " + entry);
            }
        } catch (ScmConfigurationException e) {
            CollaboratorUI.openError(shell, "Could not find the SCM of " + project.getName(), e, false, true);
            return null;
        }

        new ProgressWizardDialog(shell, wizard).open();
        return null;
    }

    /**
     * @return the SCM profile of the folder the options name, else a new profile of these options,
     *         added to the SCM profiles
     */
    private static ScmConfig findScmConfig(ScmOptions options) {
        // newConfig is built before loading so that it can be returned even when loading fails. In
        // that case it is only logged, not stored among the profiles.
        ScmConfig newConfig = new ScmConfig(options);
        try {
            ScmConfigManager manager = ScmConfigManager.load(new NullProgressMonitor());
            for (ScmConfig scmConfig : manager.getScmConfigs()) {
                File directory = scmConfig.getOptions().getCurrentDirectory();
                // Both sides are compared as absolute files, so a profile stored with /work/app
                // matches options naming /work/app. The first matching profile is returned, and
                // newConfig is then discarded.
                if (directory != null && directory.getAbsoluteFile().equals(options.getCurrentDirectory().getAbsoluteFile())) {
                    return scmConfig;
                }
            }
            // Reached only when no profile names this directory, so the next call for the same
            // folder finds this one.
            manager.add(newConfig);
        } catch (IOException e) {
            CollaboratorUI.log("Could not load the SCM profiles or add one", e);
        }
        return newConfig;
    }

    /**
     * Questions the SCM setup raises are asked in dialogs over the given shell.
     */
    private static IScmClientConfiguration getClientConfig(Shell shell, ScmConfig scmConfig) throws ScmConfigurationException {
        return scmConfig.getClientConfig(new ModalAskUser(shell), new NullProgressMonitor());
    }
}
