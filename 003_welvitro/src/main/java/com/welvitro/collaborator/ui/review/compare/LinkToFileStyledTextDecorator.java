/*
 * Turns mentions of review file names in a StyledText into clickable links that open the named
 * file through the open-review-file command. The constructor reduces each path key to its
 * lowercase base name and compiles keyword patterns from those names. It wraps each pattern in an
 * inner regex decorator. decorate runs every inner decorator over the text. On a match, the inner
 * decorator looks up the file by the lowercased matched text, and the link's action hands that
 * file to openFile.
 */
package com.welvitro.collaborator.ui.review.compare;

import com.google.common.collect.Maps;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.util.PlatformUIUtils;
import com.welvitro.filetypes.FileTypeUtils;
import com.welvitro.swt.SwtUtils;
import com.welvitro.swt.text.IStyledTextDecorator;
import com.welvitro.swt.text.RegexStyledTextDecorator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.ui.IWorkbenchSite;

public class LinkToFileStyledTextDecorator implements IStyledTextDecorator {
	private final Map<String, Object> nameToFile;
	private final IWorkbenchSite site;

	private class ReviewFileLinkStyledTextDecorator extends RegexStyledTextDecorator {
		public ReviewFileLinkStyledTextDecorator(Pattern pattern) {
			super(pattern);
		}

		@Override
		protected void decorate(StyledText text, MatchResult matchResult) {
			// Keys are lowercase base names, so the match is lowercased too; the text Main.java
			// looks up main.java, stored from a path such as src/Main.java.
			final Object file = nameToFile.get(matchResult.group().toLowerCase());
			SwtUtils.addLink(text, matchResult.start(), matchResult.end(), "Open in Compare Editor", new Runnable() {
				@Override
				public void run() {
					openFile(file);
				}
			});
		}
	}

	/**
	 * Holds one decorator per compiled pattern and is filled once in the constructor.
	 */
	private List<ReviewFileLinkStyledTextDecorator> decorators;

	public LinkToFileStyledTextDecorator(Map<String, ? extends Object> pathToFile, IWorkbenchSite site) {
		// Paths sharing a base name collide here: for example, a/util.java and b/util.java both
		// map to util.java, and the later entry in the source map's iteration order wins.
		this.nameToFile = Maps.newHashMapWithExpectedSize(pathToFile.size());
		for (Map.Entry<String, ? extends Object> entry : pathToFile.entrySet()) {
			nameToFile.put(FilenameUtils.getName(entry.getKey()).toLowerCase(), entry.getValue());
		}
		this.site = site;

		String extraKeywordChars = "";
		// Patterns are built from the lowercase base names only, with no directory part and no
		// extra keyword characters.
		Set<Pattern> patterns = FileTypeUtils.compileKeywordPatterns(nameToFile.keySet(), false, extraKeywordChars);
		decorators = new ArrayList<ReviewFileLinkStyledTextDecorator>(patterns.size());
		for (Pattern pattern : patterns) {
			decorators.add(new ReviewFileLinkStyledTextDecorator(pattern));
		}
	}

	@Override
	public void decorate(StyledText text) {
		for (IStyledTextDecorator decorator : decorators) {
			decorator.decorate(text);
		}
	}

	/**
	 * Runs the open-review-file command with the file as the only element of its list argument. An
	 * ExecutionException is shown in an error dialog on the site's shell rather than thrown to the
	 * caller.
	 */
	private void openFile(Object file) {
		try {
			PlatformUIUtils.executeCommand(site,
					CollaboratorUI.COMMAND_OPEN_REVIEW_FILE_ID,
					null,
					Collections.singletonList(file));
		} catch (ExecutionException e) {
			CollaboratorUI.openError(site.getShell(),
					"Error opening file",
					e,
					false,
					true);
		}
	}
}
