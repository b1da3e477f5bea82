/*
 * Wizard page that builds the option string for an SCM diff command. The user can type it into a
 * shared text box or have one of several diff builders generate it, with each builder shown as a
 * tab and a custom tab always first. Switching tabs or changing a builder's controls copies that
 * builder's args into the text box unless the user has typed their own, and typing jumps back to
 * the custom tab. The userModifiedDiffArgs flag, guarded by enableDiffArgsListener, records
 * whether the text is user input, and it decides both overwriting and what gets persisted.
 * createControl restores the args, the selected tab and each builder's settings from the SCM's
 * settings file. dispose writes back the args, the tab and the selected builder's settings, and
 * getSelectedChangesAdapter tokenizes the text into a git diff upload command.
 */
package com.welvitro.collaborator.ui.wizards;

import com.welvitro.beans.IScmOptions;
import com.welvitro.ccollab.client.commands.admin.review.AbstractReviewCommand;
import com.welvitro.ccollab.client.commands.diffs.AddScmDiffsCommandDescriptor;
import com.welvitro.ccollab.client.commands.diffs.CommandAddGitDiffs;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.scm.IScmChangeAdapter;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.ScmConfig;
import com.welvitro.collaborator.ui.ScmConfigManager;
import com.welvitro.collaborator.ui.UIName;
import com.welvitro.collaborator.ui.diffs.IDiffBuilder;
import com.welvitro.collaborator.ui.diffs.IDiffBuilderListener;
import com.welvitro.collaborator.ui.util.FileDialogSettings;
import com.welvitro.collaborator.ui.util.ISimpleSaveDialogSettings;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.swt.RightSizeText;
import com.welvitro.swt.SwtUtils;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Wizard page for the diff commands requires the user to enter a new args string.
 */
public class DiffChangesSelectionPage extends WizardPage implements IChangesSelectionPage
{
	/**
	 * Keys in the per-SCM settings file; the saved args are blank unless the user typed them.
	 */
	private static final String DIALOG_SETTINGS_DIFF_ARGS = "Diff Args";
	private static final String DIALOG_SETTINGS_SELECTED_TAB = "Selected tab index";

	private final AddScmDiffsCommandDescriptor diffCommandDescriptor;
	private final ScmConfig scmConfig;
	/**
	 * Builders in tab order: index 0 is always the CustomDiffBuilder, so a tab index maps directly
	 * to a list index.
	 */
	private final List<IDiffBuilder> diffBuilders;

	// Set to false when programmatically setting the diff args string so the modify listener can determine
	// if the user made the modification and if the apply button should be enabled.
	private boolean enableDiffArgsListener = true;
	/**
	 * True while the text box holds user-typed text; builder changes and programmatic sets clear
	 * it, and dispose persists the text only while it is true.
	 */
	private boolean userModifiedDiffArgs = false;

	private TabFolder tabFolder;
	private RightSizeText diffArgsText;
	/**
	 * One Apply button per non-custom builder; the custom builder has no entry, so lookups for it
	 * return null.
	 */
	private Map<IDiffBuilder, Button> applyButtons;
	/**
	 * Set only by the four-argument constructor and passed to the git diff command in
	 * getSelectedChangesAdapter.
	 */
	IScmClientConfiguration clientConfig;

	protected static final int TAB_INDEX_CUSTOM = 0;


	public DiffChangesSelectionPage( AddScmDiffsCommandDescriptor diffCommand, ScmConfig scmConfig, List<IDiffBuilder> diffBuilders )
	{
		super( "Specify Diff" );

		this.diffCommandDescriptor = diffCommand;
		this.scmConfig = scmConfig;

		setTitle( "Specify Diff Options" );
		setDescription( "Specify command-line options to pass directly to the '" + diffCommand.getHumanReadableCommandName() + "' command" );

		// The custom builder is prepended, e.g. two supplied builders give a list of three with
		// the custom one at TAB_INDEX_CUSTOM.
		this.diffBuilders = new ArrayList<IDiffBuilder>( diffBuilders.size() + 1 );
		this.diffBuilders.add( new CustomDiffBuilder() );
		this.diffBuilders.addAll( diffBuilders );
	}

	public DiffChangesSelectionPage( IScmClientConfiguration clientConfig, AddScmDiffsCommandDescriptor diffCommand, ScmConfig scmConfig, List<IDiffBuilder> diffBuilders )
	{
		this(diffCommand, scmConfig, diffBuilders);
		this.clientConfig = clientConfig;
	}

	@Override
	public String getSuggestedNewReviewTitle()
	{
		// There aren't useful suggestions for titles for the SCM Diff commands since any string can be specified for diff command
		return null;
	}

	public void createControl( Composite parent )
	{
		Composite composite = new Composite( parent, SWT.NONE );
		composite.setLayoutData( GridDataFactory.fillDefaults().create() );
		composite.setLayout( GridLayoutFactory.fillDefaults().create() );

		tabFolder = new TabFolder( composite, SWT.NONE );
		tabFolder.setLayoutData( GridDataFactory.fillDefaults().grab( true, true ).create() );

		applyButtons = new HashMap<IDiffBuilder, Button>();
		// One tab per builder in list order, which keeps tab indexes aligned with diffBuilders.
		for( final IDiffBuilder diffBuilder : diffBuilders )
		{
			final TabItem tab = new TabItem( tabFolder, SWT.NONE );
			tab.setText( diffBuilder.getName() );
			tab.setToolTipText( diffBuilder.getDescription() );

			Composite tabComposite = new Composite( tabFolder, SWT.NONE );
			tabComposite.setLayoutData( GridDataFactory.fillDefaults().grab( true, true ).create() );
			tabComposite.setLayout( GridLayoutFactory.swtDefaults().create() );

			// Changes to the builder's controls and presses of its Apply button both route into
			// this listener's modified().
			DiffBuilderListener listener = new DiffBuilderListener( diffBuilder );
			diffBuilder.createControl( tabComposite, getShell(), listener );

			// The custom tab needs no Apply button, since its args are the text box itself.
			if( !( diffBuilder instanceof CustomDiffBuilder ) )
			{
				Button applyButton = new Button( tabComposite, SWT.NONE );
				applyButton.setLayoutData( GridDataFactory.swtDefaults()
						.align( SWT.END, SWT.CENTER )
						.create() );
				applyButton.setText( "Apply" );
				applyButton.addSelectionListener( listener );
				applyButtons.put( diffBuilder, applyButton );
			}

			// Settings are loaded after the builder's controls exist, from a section named after
			// the builder.
			diffBuilder.init( getDiffBuilderDialogSettings( diffBuilder ) );

			tab.setControl( tabComposite );
		}

		tabFolder.addSelectionListener( new SelectionAdapter()
		{
			@Override
			public void widgetSelected( SelectionEvent e )
			{
				tabSelectionChanged();
			}
		} );

		Label diffArgsLabel = new Label( composite, SWT.NONE );
		diffArgsLabel.setText( "'" + diffCommandDescriptor.getHumanReadableCommandName() + "' options:" );
		diffArgsLabel.setLayoutData( GridDataFactory.swtDefaults()
				.grab( true, false )
				.align( SWT.BEGINNING, SWT.BOTTOM )
				.create() );

		diffArgsText = new RightSizeText( composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP );
		SwtUtils.setName( diffArgsText, UIName.WIZARD_DIFF_PAGE_DIFF_OPTIONS_TEXT );
		diffArgsText.setLayoutData( GridDataFactory.fillDefaults()
				.grab( true, true )
				.hint( SWT.DEFAULT, diffArgsText.getLineHeight() * 3 )	// Show three lines
				.create() );
		// Restored before the modify listener is added, so this setText is not mistaken for an
		// edit; since dispose saves blank for non-user text, a non-blank value is treated as user
		// input.
		String diffArgs = getScmDialogSettings().get( DIALOG_SETTINGS_DIFF_ARGS );
		diffArgsText.setText( StringUtils.defaultString( diffArgs ) );
		userModifiedDiffArgs = StringUtils.isNotBlank( diffArgs );
		diffArgsText.addModifyListener( new ModifyListener()
		{
			public void modifyText( ModifyEvent e )
			{
				// User edits move to the custom tab and clear any builder warning; edits made
				// through internalSetDiffArgs land in the else branch.
				if( enableDiffArgsListener )
				{
					tabFolder.setSelection( TAB_INDEX_CUSTOM );
					setMessage( null );
					userModifiedDiffArgs = true;
				}
				else
				{
					// Programmatic changes are not treated as user modifications, so they are not persisted
					userModifiedDiffArgs = false;
				}
			}
		} );

		// Restores the last tab, defaulting to the custom tab; tabSelectionChanged is called
		// directly because SWT sends no selection event for setSelection.
		tabFolder.setSelection( NumberUtils.parseInteger( getScmDialogSettings().get( DIALOG_SETTINGS_SELECTED_TAB ), 0 ) );
		tabSelectionChanged();

		setControl( composite );
	}

	/**
	 * Sets the text as a program change: the listener is off during setText, so the modify event
	 * clears userModifiedDiffArgs instead of switching tabs, and the finally block turns it back
	 * on even if setText throws.
	 */
	private void internalSetDiffArgs( String diffArgs )
	{
		try
		{
			enableDiffArgsListener = false;
			// Early in the `createControl()` flow this may be called before the diffArgsText widget exists
			if( diffArgsText != null )
			{
				diffArgsText.setText( StringUtils.defaultString( diffArgs ) );
			}
		}
		finally
		{
			enableDiffArgsListener = true;
		}
	}

	/**
	 * Builds a git diff command from the text split into tokens; before createControl the args are
	 * empty.
	 */
	public IScmChangeAdapter getSelectedChangesAdapter() throws ScmCommunicationException
	{
		final CommandAddGitDiffs diffCommand = new CommandAddGitDiffs( clientConfig );
		final String diffArgs;
		final String[] diffArgsArray;
		if(null == diffArgsText) {
			diffArgs = "";
			diffArgsArray = new String[0];
		} else {
			diffArgs = diffArgsText.getText();
			diffArgsArray = Strings.parseStringTokens(diffArgs);
		}
		diffCommand.setUserDiffArgs(diffArgsArray);
		// The adapter captures the command and the raw text as they are at this call; it always
		// reports itself non-empty and shows the raw text.
		return new IScmChangeAdapter()
		{
			public boolean isEmpty()
			{
				return false;
			}

			public AbstractReviewCommand getUploadCommand()
			{
				return diffCommand;
			}

			public String getDisplayLabel()
			{
				return diffCommandDescriptor.getHumanReadableCommandName() + " arguments";
			}

			public String getDisplayContents()
			{
				return diffArgs;
			}

			public IScmOptions getScmOptions()
			{
				return scmConfig.getOptions();
			}
		};
	}

	/**
	 * Each call makes a new settings object over the SCM's settings file, so dispose keeps one
	 * instance for all its puts and the single save.
	 */
	private ISimpleSaveDialogSettings getScmDialogSettings()
	{
		return new FileDialogSettings( ScmConfigManager.getDialogSettingsFile( scmConfig ) );
	}

	private IDialogSettings getDiffBuilderDialogSettings( IDiffBuilder diffBuilder )
	{
		return CollaboratorUI.getDialogSettingsSection( getScmDialogSettings(), diffBuilder.getName() );
	}

	/**
	 * Saves blank args unless the user typed them, so builder output is not restored as user input
	 * next time; only the selected tab's builder saves its settings.
	 */
	@Override
	public void dispose()
	{
		ISimpleSaveDialogSettings dialogSettings = getScmDialogSettings();

		if( diffArgsText != null )
		{
			if( userModifiedDiffArgs )
				dialogSettings.put( DIALOG_SETTINGS_DIFF_ARGS, diffArgsText.getText() );
			else
				dialogSettings.put( DIALOG_SETTINGS_DIFF_ARGS, "" );
		}

		if( tabFolder != null )
		{
			int selectedTabIndex = tabFolder.getSelectionIndex();
			dialogSettings.put( DIALOG_SETTINGS_SELECTED_TAB, selectedTabIndex );
			IDiffBuilder selectedDiffBuilder = diffBuilders.get( selectedTabIndex );
			selectedDiffBuilder.save( CollaboratorUI.getDialogSettingsSection( dialogSettings, selectedDiffBuilder.getName() ) );
		}

		// One save after all the puts writes everything to the file.
		dialogSettings.save();
		super.dispose();
	}

	/**
	 * Shows the selected builder's warning, clearing it via null when the warning is empty, and
	 * copies the builder's args unless the user typed text. Apply is enabled only when user text
	 * exists: e.g. typing '-w' on the custom tab and switching to a builder tab keeps '-w' and
	 * enables Apply, and pressing Apply replaces it with the builder's args.
	 */
	private void tabSelectionChanged()
	{
		IDiffBuilder diffBuilder = diffBuilders.get( tabFolder.getSelectionIndex() );

		setMessage( StringUtils.defaultIfEmpty( diffBuilder.getWarningMessage(), null ), WARNING );
		if( !userModifiedDiffArgs )
			internalSetDiffArgs( diffBuilder.getDiffArgs() );

		Button applyButton = applyButtons.get( diffBuilder );
		if( applyButton != null )
			applyButton.setEnabled( userModifiedDiffArgs );
	}


	/**
	 * One listener per builder; text, selection and Apply events all funnel into modified().
	 */
	private class DiffBuilderListener implements IDiffBuilderListener
	{
		private final IDiffBuilder diffBuilder;


		public DiffBuilderListener( IDiffBuilder diffBuilder )
		{
			this.diffBuilder = diffBuilder;
		}

		/**
		 * Builder changes always win over user text: the flag is cleared, the builder's args
		 * replace the text, and Apply is disabled until the user types again.
		 */
		public void modified()
		{
			// Cleared here directly as well, since internalSetDiffArgs skips setText when the text
			// box does not exist yet.
			userModifiedDiffArgs = false;

			setMessage( StringUtils.defaultIfEmpty( diffBuilder.getWarningMessage(), null ), WARNING );
			internalSetDiffArgs( diffBuilder.getDiffArgs() );

			Button applyButton = applyButtons.get( diffBuilder );
			if( applyButton != null )
				applyButton.setEnabled( false );
		}

		public void modifyText( ModifyEvent e )
		{
			modified();
		}

		public void widgetDefaultSelected( SelectionEvent e )
		{
			modified();
		}

		public void widgetSelected( SelectionEvent e )
		{
			modified();
		}
	}

	/**
	 * Builder for the custom tab: it holds no state of its own and reads the shared text box.
	 */
	private class CustomDiffBuilder implements IDiffBuilder
	{
		public void init( IDialogSettings dialogSettings )
		{
			// No settings persisted for custom command args
		}

		public void save( IDialogSettings dialogSettings )
		{
			// No settings persisted for custom command args
		}

		public void createControl( Composite parent, Shell parentShell, IDiffBuilderListener listener )
		{
			Composite composite = new Composite( parent, SWT.NONE );
			composite.setLayoutData( GridDataFactory.fillDefaults().grab( true, true ).create() );
			composite.setLayout( GridLayoutFactory.swtDefaults().margins( 10, 10 ).create() );

			Label commandLabel = new Label( composite, SWT.CENTER | SWT.WRAP );
			commandLabel.setText( "Enter options to be passed to the '" + diffCommandDescriptor.getHumanReadableCommandName() + "' command." );
			commandLabel.setLayoutData( GridDataFactory.fillDefaults()
					.grab( true, true )
					.align( SWT.CENTER, SWT.CENTER )
					.minSize( 0, SWT.DEFAULT )
					.create() );

			// Some command-line options will break diffs.  Notify the user not to use those options.
			int numArgsToAvoid = diffCommandDescriptor.getArgsToAvoid().size();
			// More than three options get a two-column list, one to three get a sentence, and none
			// get no hint.
			if( numArgsToAvoid > 3 )
				createTwoColumnArgsToAvoidControl( composite );
			else if( numArgsToAvoid > 0 )
				createSentenceArgsToAvoidControl( composite );
		}

		private void createSentenceArgsToAvoidControl( Composite parent )
		{
			List<String> argsToAvoid = diffCommandDescriptor.getArgsToAvoid();
			int numArgs = argsToAvoid.size();
			// Returns without adding a label when the list is empty.
			if( 0 == numArgs )
				return;

			Label argsToAvoidLabel = new Label( parent, SWT.CENTER | SWT.WRAP );
			argsToAvoidLabel.setLayoutData( GridDataFactory.swtDefaults()
					.grab( true, true )
					.align( SWT.CENTER, SWT.CENTER )
					.minSize( 0, SWT.DEFAULT )
					.create() );

			StringBuilder avoidMsg = new StringBuilder( "Avoid using the " );
			avoidMsg.append( Strings.joinHumanReadable( argsToAvoid, Strings.SINGLE_QUOTE_FUNCTION, true ) );
			// Singular or plural wording follows the option count.
			if( numArgs > 1 )
				avoidMsg.append( " options because they" );
			else
				avoidMsg.append( " option because it" );
			avoidMsg.append( " may change the format of the diff output." );

			argsToAvoidLabel.setText( avoidMsg.toString() );
		}

		private void createTwoColumnArgsToAvoidControl( Composite parent )
		{
			if( !diffCommandDescriptor.getArgsToAvoid().isEmpty() )
			{
				Label argsLabel = new Label( parent, SWT.CENTER | SWT.WRAP );
				argsLabel.setText( "Avoid using the following options:" );
				argsLabel.setLayoutData( GridDataFactory.swtDefaults()
						.grab( true, false )
						.align( SWT.CENTER, SWT.BOTTOM )
						.create() );

				Composite composite = new Composite( parent, SWT.NONE );
				composite.setLayoutData( GridDataFactory.fillDefaults().grab( true, false ).create() );
				// The option labels fill the two columns row by row, and null entries show as
				// empty text.
				composite.setLayout( GridLayoutFactory.swtDefaults().spacing( 5, 3 ).numColumns( 2 ).create() );

				for( String arg : diffCommandDescriptor.getArgsToAvoid() )
				{
					Label argLabel = new Label( composite, SWT.WRAP );
					argLabel.setLayoutData( GridDataFactory.swtDefaults().grab( true, true ).align( SWT.CENTER, SWT.CENTER ).create() );
					argLabel.setText( StringUtils.defaultString( arg ) );
				}
			}
		}

		public String getDescription()
		{
			return "Manually specify diff arguments";
		}

		/**
		 * Reads the live text, so selecting the custom tab with no user text just rewrites the
		 * same text as a program change; it needs diffArgsText to exist.
		 */
		public String getDiffArgs()
		{
			return diffArgsText.getText();
		}

		public String getWarningMessage()
		{
			return null;
		}

		public String getName()
		{
			return "Custom";
		}
	}
}
