/*
 * Turns text that matches an automatic link's regex into clickable links in a StyledText. The
 * constructor compiles the regex, adding CASE_INSENSITIVE unless the link is case-sensitive.
 * decorate receives each match and registers a link whose click opens a URL built from the link's
 * templates. create combines one decorator per configured link into a single composite decorator.
 */
package com.welvitro.collaborator.ui;

import com.welvitro.ccollab.datamodel.client.IAutomaticLink;
import com.welvitro.collaborator.ui.util.PlatformUIUtils;
import com.welvitro.swt.SwtUtils;
import com.welvitro.swt.text.CompositeStyledTextDecorator;
import com.welvitro.swt.text.IStyledTextDecorator;
import com.welvitro.swt.text.RegexStyledTextDecorator;

import java.util.Collections;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.ui.IWorkbenchSite;

public class AutomaticLinkStyledTextDecorator extends RegexStyledTextDecorator implements IStyledTextDecorator {
    private final IAutomaticLink autoLink;
    private final IWorkbenchSite site;

    public AutomaticLinkStyledTextDecorator(IAutomaticLink autoLink, IWorkbenchSite site) {
        super(Pattern.compile(autoLink.getRegex(), autoLink.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE));
        this.autoLink = autoLink;
        this.site = site;
    }

    /**
     * The pattern is re-run on the matched text alone, so that replaceAll can expand group
     * references in the URL and tooltip templates. For example, with regex BUG-(\d+), URL format
     * bug/$1 and match BUG-42, the URL becomes bug/42.
     */
    protected void decorate(StyledText text, MatchResult matchResult) {
        Matcher newMatcher = getPattern().matcher(matchResult.group());
        final String url = newMatcher.replaceAll(autoLink.getUrlFormat());
        String toolTip = newMatcher.replaceAll(autoLink.getTooltip());
        SwtUtils.addLink(text, matchResult.start(), matchResult.end(), toolTip, new Runnable(){
            
            public void run() {
                // A click runs the open-browser command with the URL as its parameter. If the
                // command fails, the failure is logged rather than shown to the user.
                try {
                    PlatformUIUtils.executeCommand(site,
                            CollaboratorUI.COMMAND_OPEN_BROWSER,
                            Collections.singletonMap(CollaboratorUI.COMMAND_OPEN_BROWSER_PARAM_URL, url), null);
                        } catch (ExecutionException e) {
                            CollaboratorUI.log("Error launching browser", e); //$NON-NLS-1$
                        }
                
            }
        });
        
    }
    
    /**
     * An empty list gives a composite decorator with no children.
     */
    public static IStyledTextDecorator create(List<? extends IAutomaticLink> autoLinks, IWorkbenchSite site) {
        CompositeStyledTextDecorator decorator = new CompositeStyledTextDecorator();
        for(IAutomaticLink autoLink : autoLinks) {
            decorator.add(new AutomaticLinkStyledTextDecorator(autoLink, site));
        }
        return decorator;
    }
}
