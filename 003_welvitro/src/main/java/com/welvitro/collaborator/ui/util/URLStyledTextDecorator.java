/*
 * Turns each email-or-URL match in a StyledText into a clickable link. Clicking the link runs the
 * workbench's open-browser command, passing either the matched URL or a mailto: address built from
 * the email, and logs any execution failure.
 */
package com.welvitro.collaborator.ui.util;

import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.swt.SwtUtils;
import com.welvitro.swt.text.RegexStyledTextDecorator;
import com.welvitro.text.HyperlinkTextDecorator;

import java.util.Collections;
import java.util.regex.MatchResult;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.ui.IWorkbenchSite;

public class URLStyledTextDecorator extends RegexStyledTextDecorator
{
	private final IWorkbenchSite site;

	public URLStyledTextDecorator( IWorkbenchSite site )
	{
		super( HyperlinkTextDecorator.EMAIL_OR_URL_PATTERN );

		this.site = site;
	}

	protected void decorate( StyledText styledText, MatchResult matchResult )
	{
		// Group 1 holds a URL match and group 2 an email match; a null URL is taken to mean the
		// match was an email.
		final String url = matchResult.group(1);
		final String email = matchResult.group(2);

		SwtUtils.addLink(styledText, matchResult.start(), matchResult.end(),
				(url == null ? "Send email" : url), new Runnable()
				{
					public void run()
					{
						try {
							PlatformUIUtils.executeCommand(site, CollaboratorUI.COMMAND_OPEN_BROWSER,
									Collections.singletonMap(CollaboratorUI.COMMAND_OPEN_BROWSER_PARAM_URL, (url == null ? "mailto:" + email : url)), null);
						}
						catch (ExecutionException e) {
							CollaboratorUI.log("Error launching browser", e);
						}
					}
				});
	}
}
