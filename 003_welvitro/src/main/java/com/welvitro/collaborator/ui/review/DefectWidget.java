/*
 * Builds an SWT composite that shows one review defect (an id label, a state icon, state-changing
 * links, the comment text and custom field editors) or, when no defect is given, a blank form for
 * entering a new one. The main constructor lays out the controls. For an existing defect it then
 * subscribes defectListener and customFieldListener so model changes flow back into the text,
 * links, icon and field widgets, and it drops those subscriptions on dispose. User edits only
 * notify saveableListener; isDirty, getErrorMessages, getCreateCommand and getSaveCommand read the
 * controls on demand. updateEnablement alone decides which links and editors are usable, from the
 * editable flag, the defect state and its "why not allowed" strings.
 */
package com.welvitro.collaborator.ui.review;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.admin.review.defect.CommandDefectCreate;
import com.welvitro.ccollab.client.commands.admin.review.defect.CommandDefectDelete;
import com.welvitro.ccollab.client.commands.admin.review.defect.CommandDefectEdit;
import com.welvitro.ccollab.client.commands.admin.review.defect.CommandDefectMarkExternal;
import com.welvitro.ccollab.client.commands.admin.review.defect.CommandDefectMarkFixed;
import com.welvitro.ccollab.client.commands.admin.review.defect.CommandDefectMarkNotExternal;
import com.welvitro.ccollab.client.commands.admin.review.defect.CommandDefectMarkOpen;
import com.welvitro.ccollab.client.commands.argrefs.DefectRefById;
import com.welvitro.ccollab.client.commands.argrefs.ICustomFieldRef;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTarget;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IDefectListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.CustomFieldAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.DefectAdapter;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.Constants;
import com.welvitro.collaborator.ui.ICommandRunner;
import com.welvitro.collaborator.ui.ISaveableListener;
import com.welvitro.collaborator.ui.customfield.CustomFieldWidgetFactory;
import com.welvitro.collaborator.ui.customfield.ICustomFieldWidget;
import com.welvitro.swt.SwtUtils;
import com.welvitro.swt.TableWrapLayout2;
import com.welvitro.swt.text.IStyledTextDecorator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * A widget for displaying and editing a defect, or for entering a new one.  The "mark open/fixed",
 * "track externally" and "delete" links are only enabled for the defect states they apply to.
 */
public class DefectWidget extends Composite implements ITextReciever
{
	/**
	 * Pushes model changes into the controls. It is only registered when a defect exists, so the
	 * links and icon label it touches are non-null whenever it runs.
	 */
	private final IDefectListener defectListener = new DefectAdapter()
	{
		public void whyNotAllowedToModifyChanged( IDefect defect, String whyNotAllowedToModify )
		{
			// Enablement is recomputed before the tool tip changes, so a blank reason re-enables
			// whatever the current state allows.
			updateEnablement();

			// set tool tip to the reason modification is not allowed
			String toolTip = StringUtils.defaultString( SwtUtils.escapeMnemonics( whyNotAllowedToModify ), null );
			text.setToolTipText( toolTip );
		}

		public void whyNotAllowedToDeleteChanged( IDefect defect, String whyNotAllowedToDelete )
		{
			updateEnablement();
		}

		public void textChanged( IDefect defect, String newText )
		{
			// A null model text is shown as an empty string, and the dirty check runs again
			// because the control may now match the model or differ from it.
			text.setText( StringUtils.defaultString( newText ) );
			SwtUtils.resizeVerticalIfNecessary( text );
			saveableListener.dirtyStateMayHaveChanged();
		}

		public void stateChanged( IDefect defect, DefectState newState )
		{
			// Model notifications can still arrive after the controls are gone, so the method
			// stops here rather than touch disposed widgets.
			if ( defectImage.isDisposed() )
			{
				// widget has been disposed
				return;
			}

			defectImage.setImage( getImage( newState ) );
			// For example, FIXED gives "Mark Open" and "Track Externally", OPEN gives "Mark Fixed"
			// and "Track Externally", and EXTERNAL gives "Mark Fixed" and "Not External". The
			// labels change length, so both links are laid out again.
			toggleOpenFixedLink.setText( "<a>" + ( newState == DefectState.FIXED ? "Mark Open" : "Mark Fixed" ) + "</a>" );
			toggleExternalLink.setText( "<a>" + ( newState == DefectState.EXTERNAL ? "Not External" : "Track Externally" ) + "</a>" );
			layout( new Control[]
			{ toggleOpenFixedLink, toggleExternalLink } );
			updateEnablement();
		}
	};

	private final ICustomFieldListener customFieldListener = new ICustomFieldListener()
	{
		public void customFieldChanged( ICustomFieldTarget target, ICustomField customField, HashSet<String> newValue )
		{
			// The listener is only added for fields from the same list that filled
			// customFieldWidgets, so this lookup finds a widget, and that list being non-empty
			// also means customFieldsExpando exists.
			customFieldWidgets.get( customField ).setValue( newValue );
			// The collapsed header shows every field's value. For example, values {a, b} and {c}
			// read "a, b / c".
			customFieldsExpando.setText( StringUtils
					.defaultString( SwtUtils.escapeMnemonics( getCustomFieldsSummary( defect, customFieldWidgets.keySet() ) ) ) );
			saveableListener.dirtyStateMayHaveChanged();
		}
	};

	private final ICustomFieldWidget.ICustomFieldWidgetModifyListener customFieldWidgetModifyListener =
			new ICustomFieldWidget.ICustomFieldWidgetModifyListener()
			{
				@Override
				public void widgetModified( ICustomFieldWidget widget, HashSet<String> newValue )
				{
					// This only signals a possible change; isDirty later compares the widget
					// values with the model.
					saveableListener.dirtyStateMayHaveChanged();
				}
			};

	private final IClientSystemGlobals clientSystemGlobals;
	/**
	 * Null means a new-defect form. It decides whether buttons and listeners are created, and
	 * which of getCreateCommand and getSaveCommand may be called.
	 */
	private final IDefect defect;
	private final ICommandRunner commandRunner;
	private final ISaveableListener saveableListener;

	/**
	 * These four controls are only created by createButtonsControl, so they stay null for a new
	 * defect; updateEnablement touches them only when defect is non-null.
	 */
	private CLabel defectImage;
	private Link toggleOpenFixedLink;
	private Link toggleExternalLink;
	private Link deleteLink;
	private StyledText text;
	/**
	 * Stays null when the custom field list is empty.
	 */
	private ExpandableComposite customFieldsExpando;
	/**
	 * Insertion order follows the customFields list, so the summary, the error messages and the
	 * command field references all use that order.
	 */
	private final LinkedHashMap<ICustomField, ICustomFieldWidget> customFieldWidgets = Maps.newLinkedHashMap();
	/**
	 * A caller-controlled switch, separate from the model's own permission strings;
	 * updateEnablement requires both.
	 */
	private boolean editable = true;

	/**
	 * Creates a widget for entering a new defect, without buttons or separator.
	 *
	 * @param parent           the parent composite
	 * @param style            used to create this Composite.
	 * @param traverseListener added to the text control and to every custom field control
	 */
	public DefectWidget( Composite parent, int style, List<? extends ICustomField> customFields,
	                     IClientSystemGlobals clientSystemGlobals, ICommandRunner commandRunner,
	                     ISaveableListener saveableListener, IStyledTextDecorator userTextDecorator,
	                     final TraverseListener traverseListener )
	{
		// The null toolkit, false separator flag and null defect give a form with no buttons, text
		// spanning both columns and custom fields shown expanded.
		this( parent, style, null, false, null, customFields, clientSystemGlobals, commandRunner, saveableListener, userTextDecorator );
		// The traverse listener can only be added here, after the delegated constructor has
		// created the text and field controls.
		text.addTraverseListener( traverseListener );
		for ( ICustomFieldWidget widget : customFieldWidgets.values() )
		{
			widget.getControl().addTraverseListener( traverseListener );
		}

	}

	/**
	 * Creates a defect control.
	 *
	 * @param parent          the parent composite for this defect
	 * @param style           used to create this Composite.
	 * @param formToolkit     the optional form toolkit, used to create the separator
	 * @param createSeparator true if a separator should be created above the buttons and text
	 * @param defect          the defect backing this control, or null for a new defect
	 * @param customFields    the custom fields to show for the defect
	 */
	public DefectWidget( Composite parent, int style, FormToolkit formToolkit, boolean createSeparator, IDefect defect,
	                     List<? extends ICustomField> customFields, IClientSystemGlobals clientSystemGlobals,
	                     ICommandRunner commandRunner, ISaveableListener saveableListener,
	                     IStyledTextDecorator userTextDecorator )
	{
		super( parent, style );
		this.clientSystemGlobals = clientSystemGlobals;
		this.defect = defect;
		this.commandRunner = commandRunner;
		this.saveableListener = saveableListener;

		TableWrapLayout layout = new TableWrapLayout();
		// Two columns: the buttons sit left of the text, while the separator and the custom fields
		// span both.
		layout.numColumns = 2;
		layout.bottomMargin = 0;
		setLayout( layout );

		// A separator needs both the flag and a toolkit; the flag alone with a null toolkit adds
		// nothing.
		if ( createSeparator && formToolkit != null )
		{
			Control separator = formToolkit.createCompositeSeparator( this );
			TableWrapData layoutData = new TableWrapData( TableWrapData.FILL_GRAB );
			layoutData.heightHint = 1;
			layoutData.colspan = 2;
			separator.setLayoutData( layoutData );
		}

		if ( defect != null )
		{
			Control buttons = createButtonsControl( this );
			buttons.setLayoutData( new TableWrapData( TableWrapData.FILL ) );
		}

		Control textControl = createTextControl( this, userTextDecorator );

		TableWrapData layoutData = new TableWrapData( TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB );
		// if no buttons, then let text take both columns
		if ( defect == null )
		{
			layoutData.colspan = 2;
		}

		textControl.setLayoutData( layoutData );

		if ( !customFields.isEmpty() )
		{
			Control customFieldsControl = createCustomFieldsControl( this, customFields, userTextDecorator );
			// Row span 1 and column span 2 put the custom fields on their own row under the text.
			customFieldsControl.setLayoutData( new TableWrapData( TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB, 1, 2 ) );
		}

		if ( defect != null )
		{
			// Listeners are attached only after every control is built, because the listener
			// bodies read text, the links and customFieldWidgets.
			defect.addDefectListener( defectListener );
			for ( ICustomField customField : customFields )
			{
				defect.addCustomFieldListener( customField, customFieldListener );
			}

			DefectAdapter.init( defect, defectListener );
			CustomFieldAdapter.init( defect, customFields, customFieldListener );

			// the defect outlives this widget, so it must stop calling into it
			addDisposeListener( new DisposeListener()
			{
				public void widgetDisposed( DisposeEvent e )
				{
					// Both subscriptions are removed using the same listener instances, so each
					// listener object must stay a single final field.
					defect.removeDefectListener( defectListener );
					CustomFieldAdapter.removeListener( defect, customFields, customFieldListener );
				}
			} );
		}

	}

	private Control createButtonsControl( Composite parent )
	{
		// Guava throws IllegalStateException here, because the id label and every link action read
		// the defect.
		Preconditions.checkState( defect != null, "createButtonsControl() assumes defect exists" );
		Composite buttons = new Composite( parent, SWT.NONE );
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		SwtUtils.setMargins( layout, 0 );
		buttons.setLayout( layout );

		defectImage = new CLabel( buttons, SWT.NONE );
		// For id 42 the label reads "D42"; the icon is set by stateChanged.
		defectImage.setText( "D" + defect.getId() );
		defectImage.setLayoutData( new org.eclipse.swt.layout.GridData() );

		toggleOpenFixedLink = new Link( buttons, SWT.NONE );
		toggleOpenFixedLink.setLayoutData( new org.eclipse.swt.layout.GridData() );
		toggleOpenFixedLink.addSelectionListener( new SelectionAdapter()
		{
			public void widgetSelected( final SelectionEvent e )
			{
				Command command;
				// OPEN leads to marking fixed and any other state to marking open. The link is
				// only enabled in OPEN or FIXED, so the second branch serves FIXED.
				if ( defect.getState() == DefectState.OPEN )
				{
					command = new CommandDefectMarkFixed();
				}
				else
				{
					command = new CommandDefectMarkOpen();
				}

				commandRunner.run( command, true );
			}
		} );

		toggleExternalLink = new Link( buttons, SWT.NONE );
		toggleExternalLink.setLayoutData( new org.eclipse.swt.layout.GridData() );
		toggleExternalLink.addSelectionListener( new SelectionAdapter()
		{
			public void widgetSelected( final SelectionEvent e )
			{
				if ( defect.getState() == DefectState.EXTERNAL )
				{
					CommandDefectMarkNotExternal command = new CommandDefectMarkNotExternal();
					commandRunner.run( command, true );
				}
				else
				{
					// The dialog starts from the current control text, which may include unsaved
					// edits; cancelling it runs no command.
					TrackExternallyDialog dialog = new TrackExternallyDialog( getShell(), getText(), clientSystemGlobals );
					dialog.setBlockOnOpen( true );
					if ( dialog.open() == Dialog.OK )
					{
						CommandDefectMarkExternal command = new CommandDefectMarkExternal();
						command.setExternalName( dialog.getExternalName() );
						commandRunner.run( command, true );
					}
				}
			}
		} );

		deleteLink = new Link( buttons, SWT.NONE );
		// The label is fixed because only enablement changes for delete, unlike the two toggle
		// links relabelled in stateChanged.
		deleteLink.setText( "<a>Delete</a>" );
		deleteLink.setLayoutData( new org.eclipse.swt.layout.GridData() );
		deleteLink.addSelectionListener( new SelectionAdapter()
		{
			public void widgetSelected( SelectionEvent e )
			{
				commandRunner.run( new CommandDefectDelete(), true );
			}
		} );

		return buttons;
	}

	private StyledText createTextControl( Composite parent, final IStyledTextDecorator decorator )
	{
		text = new StyledText( parent, SWT.BORDER | SWT.WRAP );

		text.addModifyListener( new ModifyListener()
		{
			public void modifyText( ModifyEvent e )
			{
				// Old styles are cleared before decorating so that decorations computed for the
				// previous text do not remain at stale offsets.
				SwtUtils.clearStylesAndLinks( text );
				decorator.decorate( text );
				SwtUtils.resizeVerticalIfNecessary( text );
				saveableListener.dirtyStateMayHaveChanged();
			}
		} );

		return text;
	}

	public void setEditable( boolean editable )
	{
		this.editable = editable;
		// Recomputing at once applies the flag to the links, text and custom fields.
		updateEnablement();
	}

	public boolean isEditable()
	{
		return editable;
	}

	private void updateEnablement()
	{
		// A new defect can always be modified. Otherwise modification needs a blank reason,
		// meaning null, empty or only whitespace.
		boolean canModify = defect == null || StringUtils.isBlank( defect.getWhyNotAllowedToModify() );

		if ( defect != null )
		{
			boolean canDelete = StringUtils.isBlank( defect.getWhyNotAllowedToDelete() );

			DefectState state = defect.getState();

			// For an editable FIXED defect with no restriction, only the open/fixed toggle is
			// enabled. External tracking and delete need OPEN or EXTERNAL, and a rejected defect
			// disables all three.
			toggleOpenFixedLink.setEnabled( isEditable() && canModify
					&& ( state == DefectState.FIXED || state == DefectState.OPEN ) );
			toggleExternalLink.setEnabled( isEditable() && canModify
					&& ( state == DefectState.OPEN || state == DefectState.EXTERNAL ) );
			deleteLink.setEnabled( isEditable() && canDelete
					&& ( state == DefectState.OPEN || state == DefectState.EXTERNAL ) );
		}

		// text is only writable if defect is open
		text.setEnabled( isEditable() );
		// Enabled depends only on the editable flag, while editing needs permission and an OPEN or
		// new defect, so a FIXED defect's text stays enabled but read-only.
		text.setEditable( canModify && ( defect == null || defect.getState() == DefectState.OPEN ) );

		// custom fields as well
		for ( ICustomFieldWidget customFieldWidget : customFieldWidgets.values() )
		{
			// The same rule as the text, with the editable flag added, since field widgets have
			// only one switch.
			customFieldWidget.setEditable( isEditable() && canModify && ( defect == null || defect.getState() == DefectState.OPEN ) );
		}
	}

	/////////////////////////////////////////////////////////////////////////////////
	// ITextReciever methods

	public boolean setFocus()
	{
		return text.setFocus();
	}

	public String getText()
	{
		return text.getText();
	}

	public void setText( String text )
	{
		this.text.setText( StringUtils.defaultString( text ) );
		SwtUtils.resizeVerticalIfNecessary( this.text );
		saveableListener.dirtyStateMayHaveChanged();
	}

	public void keyPressed( KeyEvent e )
	{
		// Key handling is left to the shared helper, which receives this widget and the text
		// control.
		ITextReciever.Util.handleKeyPress( this, e, text );
	}

	public void keyReleased( KeyEvent e )
	{
		// unused
	}

	List<String> getErrorMessages()
	{
		// Capacity allows one message for the text plus one per custom field, the most this method
		// can add.
		List<String> errorMessages = new ArrayList<String>( 1 + customFieldWidgets.size() );

		if ( StringUtils.isBlank( this.text.getText() ) )
		{
			// For a singular label "defect" the message reads "Defect text can not be blank".
			errorMessages.add( WordUtils.capitalize( clientSystemGlobals.getDefectLabelSingular() ) + " text can not be blank" );
		}

		for ( ICustomFieldWidget customFieldWidget : customFieldWidgets.values() )
		{
			String customFieldErrorMessage = customFieldWidget.getCustomField().getErrorMessage( customFieldWidget.getValue(), false, true );
			if ( StringUtils.isNotBlank( customFieldErrorMessage ) )
			{
				errorMessages.add( customFieldErrorMessage );
			}
		}

		return errorMessages;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Custom field support

	private Control createCustomFieldsControl( Composite parent, List<? extends ICustomField> customFields,
	                                           IStyledTextDecorator userTextDecorator )
	{
		customFieldsExpando = new ExpandableComposite( parent, SWT.NONE );
		if ( defect == null )
		{
			// An existing defect's fields start collapsed behind the summary header, while a
			// new-defect form opens them for entry.
			customFieldsExpando.setExpanded( true );
		}

		customFieldsExpando.addExpansionListener( new ExpansionAdapter()
		{
			public void expansionStateChanged( final ExpansionEvent e )
			{
				// Expanding or collapsing changes the widget's height, so the enclosing form must
				// reflow.
				SwtUtils.reflowForm( parent );
			}
		} );

		Composite customFieldsComposite = new Composite( customFieldsExpando, SWT.NONE );
		TableWrapLayout2 customFieldsLayout = new TableWrapLayout2();
		customFieldsLayout.numColumns = 2;
		customFieldsLayout.rightMargin = 0;
		customFieldsLayout.horizontalSpacing = 8;    // use a slightly larger gap than default
		customFieldsComposite.setLayout( customFieldsLayout );

		for ( ICustomField customField : customFields )
		{
			// layoutWithLabel returns a pair and only its B element, the field widget, is kept;
			// the label is left to the layout.
			final ICustomFieldWidget widget = CustomFieldWidgetFactory.layoutWithLabel(
					customFieldsComposite,
					SWT.BORDER,
					customField,
					userTextDecorator, null ).getB();

			// A shared listener is enough because it ignores which widget changed.
			widget.addModifyListener( customFieldWidgetModifyListener );
			customFieldWidgets.put( customField, widget );
		}

		customFieldsExpando.setClient( customFieldsComposite );

		return customFieldsExpando;
	}

	//////////////////////////////////////////////////////////////////////////

	public CommandDefectCreate getCreateCommand()
	{
		// Guava throws IllegalStateException if this widget was built around an existing defect.
		Preconditions.checkState( defect == null );
		CommandDefectCreate command = new CommandDefectCreate();
		command.setComment( text.getText() );
		command.setCustomFields( toRefs( customFieldWidgets.values() ) );
		return command;
	}

	public CommandDefectEdit getSaveCommand()
	{
		Preconditions.checkState( defect != null );
		CommandDefectEdit command = new CommandDefectEdit();
		// The existing defect is identified by id only, and the text and all custom field values
		// are always sent, changed or not.
		command.setDefect( new DefectRefById( defect.getId() ) );
		command.setComment( text.getText() );
		command.setCustomFields( toRefs( customFieldWidgets.values() ) );
		return command;
	}

	public boolean isDirty()
	{
		if ( defect == null )
		{
			// A new-defect form has no model to compare against, so it never reports unsaved
			// changes.
			return false;  // defect dirty state only applies when editing a defect
		}

		// text changed?
		if ( !text.getText().equals( defect.getText() ) )
		{
			return true;
		}

		// custom field value changed?
		for ( ICustomFieldWidget customFieldWidget : customFieldWidgets.values() )
		{
			// ObjectUtils.equals treats two nulls as equal, so a field left empty on both sides
			// stays clean.
			if ( !ObjectUtils.equals( customFieldWidget.getValue(), defect.getCustomFieldValue( customFieldWidget.getCustomField() ) ) )
			{
				return true;
			}
		}

		return false;
	}

	//////////////////////////////////////////////////////////////////////////

	/**
	 * Converts from custom field widgets to custom field references.
	 * NOTE: The resulting references will maintain live references to the custom field widgets.
	 *
	 * @param customFieldWidgets the custom field widgets
	 * @return a custom field reference list
	 */
	private static ICustomFieldRef[] toRefs( Collection<ICustomFieldWidget> customFieldWidgets )
	{
		List<ICustomFieldRef> customFieldRefs = new ArrayList<ICustomFieldRef>( customFieldWidgets.size() );
		for ( final ICustomFieldWidget customFieldWidget : customFieldWidgets )
		{
			// The title becomes the reference key and is read once, when the reference is built.
			final String key = customFieldWidget.getCustomField().getTitle();
			customFieldRefs.add( new ICustomFieldRef()
			{
				public String getTitle()
				{
					return key;
				}

				public Set<String> getValues( MetaDataDescription.Type unused )
				{
					// The type argument is ignored; typed and untyped lookups return the same set.
					return getValues();
				}

				public Set<String> getValues()
				{
					return values;
				}

				public Set<String> getRawValues()
				{
					return values;
				}

				// This initializer runs when the reference is created, so the values are taken
				// then, while getUser and getChecklistItemId ask the widget on every call.
				private Set<String> values = customFieldWidget.getValue();

				public String getUser()
				{
					return customFieldWidget.getUser();
				}

				public Integer getChecklistItemId()
				{
					return customFieldWidget.getChecklistItemId();
				}
			} );

		}

		// EMPTY_ARRAY fixes the element type; a non-empty list is copied into a new array of the
		// right size.
		return customFieldRefs.toArray( ICustomFieldRef.EMPTY_ARRAY );
	}

	private static String getCustomFieldsSummary( ICustomFieldTarget target, Collection<? extends ICustomField> customFields )
	{
		StringBuilder summary = new StringBuilder();
		boolean first = true;
		for ( ICustomField customField : customFields )
		{
			if ( !first )
			{
				// The separator goes before every field except the first, so no leading or
				// trailing " / " appears.
				summary.append( " / " );
			}
			first = false;
			// Each field's values are joined in the order its set iterates.
			summary.append( StringUtils.join( target.getCustomFieldValue( customField ), ", " ) );
		}
		return summary.toString();
	}

	/**
	 * The visitor maps each of the four states to its own image key, so every state gets an icon.
	 */
	private static final DefectState.IDefectStateVisitor<String> DEFECT_ICON_KEY_VISITOR =
			new DefectState.IDefectStateVisitor<String>()
			{
				@Override
				public String visitOpen()
				{
					return Constants.IMG_DEFECT_OPEN;
				}

				@Override
				public String visitFixed()
				{
					return Constants.IMG_DEFECT_FIXED;
				}

				@Override
				public String visitReject()
				{
					return Constants.IMG_DEFECT_REJECT;
				}

				@Override
				public String visitExternal()
				{
					return Constants.IMG_DEFECT_EXTERNALIZED;
				}
			};

	static Image getImage( DefectState state )
	{
		// accept dispatches to the visit method for the state, and the returned key selects a
		// shared image.
		final String iconKey = state.accept( DEFECT_ICON_KEY_VISITOR );
		return CollaboratorUI.getImage( iconKey );
	}
}
