/*
 * Runs Eclipse workbench commands by id with optional parameters and an explicit selection, and
 * reads the current selection out of a command's evaluation context. executeCommand gets the
 * command and handler services from the service locator and builds a ParameterizedCommand from the
 * map. It then executes it in the handler service's current state, wrapped in a child context that
 * carries the given selection when there is one. The selection readers try the menu selection,
 * then the current selection, then the context's default variable, returning the first usable
 * result. The ExecutionEvent overloads delegate to the context overloads.
 */
package com.welvitro.collaborator.ui.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.swt.SwtUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractParameterValueConverter;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IParameter;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.ParameterType;
import org.eclipse.core.commands.ParameterValueConversionException;
import org.eclipse.core.commands.Parameterization;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISources;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.services.IServiceLocator;

/**
 * An enum with no constants cannot be instantiated, so this type only holds static helpers.
 */
public enum PlatformUIUtils
{
    ;

    /**
     * A zero-length array is passed to toArray so the list yields a Parameterization[] of exactly
     * its own size; it can be shared because an empty array has nothing to change.
     */
    private final static Parameterization[] EMPTY_PARAMETERIZATION_ARRAY = new Parameterization[0];

    // for safe execution
    public static boolean executeCommand( IServiceLocator serviceLocator, String commandId, Map<String, Object> params,
            List<?> selection ) throws ExecutionException
    {
        // Returns false and logs in four cases: a service or the command cannot be found, the
        // command is undefined, not enabled, or not handled; true means the handler ran. An
        // ExecutionException from the handler propagates to the caller, and a bad parameter key or
        // value throws IllegalArgumentException instead of returning false.
        ICommandService commandService = serviceLocator.getService( ICommandService.class );
        if( commandService == null )
        {
            CollaboratorUI.log( "Could not locate ICommandService from " + serviceLocator, null );
            return false;
        }
        IHandlerService handlerService = serviceLocator.getService( IHandlerService.class );
        if( handlerService == null )
        {
            CollaboratorUI.log( "Could not locate IHandlerService from " + serviceLocator, null );
            return false;
        }
        Command command = commandService.getCommand( commandId );
        if( command == null )
        {
            CollaboratorUI.log( "Could not locate '" + commandId + "' command from " + commandService, null );
            return false;
        }

        // populate parameters
        ParameterizedCommand parameterizedCommand;
        try
        {
            // A null or empty map gives a command without parameterizations.
            if( params == null || params.isEmpty() )
            {
                parameterizedCommand = new ParameterizedCommand( command, null );
            }
            else
            {
                List<Parameterization> paramList = Lists.newArrayListWithCapacity( params.size() );
                for( Map.Entry<String, Object> entry : params.entrySet() )
                {
                    String key = entry.getKey();
                    IParameter parameter = null;
                    parameter = command.getParameter( key );
                    // An unknown key fails loudly: params {"foo": v} on a command without "foo"
                    // throws IllegalArgumentException naming the command id and "foo".
                    Preconditions.checkArgument( parameter != null, "Command %s does not have a parameter %s", commandId, key );

                    ParameterType parameterType = command.getParameterType( key );
                    // Without a declared parameter type the map value must already be a String, or
                    // the cast fails with ClassCastException.
                    if( parameterType == null )
                    {
                        paramList.add( new Parameterization( parameter, ( String )entry.getValue() ) );
                        continue;
                    }

                    // When the parameter type has a converter, the value may be any object the
                    // converter accepts, and its string form is what gets stored; a conversion
                    // failure is rethrown with the key and value.
                    AbstractParameterValueConverter valueConverter = parameterType.getValueConverter();
                    if( valueConverter != null )
                    {
                        String val;
                        try
                        {
                            val = valueConverter.convertToString( entry.getValue() );
                        }
                        catch( ParameterValueConversionException e )
                        {
                            throw new IllegalArgumentException( "Error converting parameter '" + key + "' value '"
                                    + entry.getValue() + "'", e );
                        }
                        paramList.add( new Parameterization( parameter, val ) );
                    }
                    else
                    {
                        // A type with no converter is treated like an untyped parameter, so the
                        // value must again be a String.
                        paramList.add( new Parameterization( parameter, ( String )entry.getValue() ) );
                    }
                }

                parameterizedCommand = new ParameterizedCommand( command,
                        paramList.toArray( EMPTY_PARAMETERIZATION_ARRAY ) );
            }
        }
        catch( NotDefinedException e )
        {
            // getParameter and getParameterType throw NotDefinedException when the command id is
            // not defined, so an unknown command ends here as false.
            CollaboratorUI.log( "Command " + commandId + " not defined", e );
            return false;
        }

        IEvaluationContext context = handlerService.getCurrentState();
        // With a selection, a child context is layered over the current state: its default
        // variable is the raw list, and the current-selection variable is the list wrapped as a
        // StructuredSelection. Other variables still resolve through the parent. An empty list
        // still replaces the current selection with an empty one.
        if( selection != null )
        {
            ISelection iSelection = new StructuredSelection( selection );
            context = new EvaluationContext( context, selection );
            context.addVariable( ISources.ACTIVE_CURRENT_SELECTION_NAME, iSelection );
        }
        try
        {
            // No trigger event is passed; handlers see only the context built above.
            handlerService.executeCommandInContext( parameterizedCommand, null, context );
        }
        catch( NotDefinedException e )
        {
            CollaboratorUI.log( "Command " + parameterizedCommand + " not defined", e );
            return false;
        }
        catch( NotEnabledException e )
        {
            CollaboratorUI.log( "Command " + parameterizedCommand + " not enabled", e );
            return false;
        }
        catch( NotHandledException e )
        {
            CollaboratorUI.log( "Command " + parameterizedCommand + " not handled", e );
            return false;
        }

        return true;
    }

    /**
     * Returns the current selected object of the specified {@code type}, or {@code null}, if there is no such selection.
     * 
     * @param event
     *            The event
     * @param type
     *            The type we are looking for
     * @return The current selected object, or null
     */
    public static <T> T getSelection( ExecutionEvent event, Class<T> type )
    {
        // A null or non-evaluation application context yields null rather than an exception.
        if( event.getApplicationContext() instanceof IEvaluationContext )
            return PlatformUIUtils.getSelection( ( IEvaluationContext )event.getApplicationContext(), type );
        return null;
    }

    /**
     * Returns the current selected object of the specified {@code type}, or {@code null}, if there is no such selection.
     * 
     * @param context
     *            The evaluation context
     * @param type
     *            The type we are looking for
     * @return The current selected object, or null
     */
    public static <T> T getSelection( IEvaluationContext context, Class<T> type )
    {
        // The three sources are tried in order and the first non-null result wins. If the menu
        // selection holds nothing of the requested type, SwtUtils is asked again with the current
        // selection.
        T selection = null;
        ISelection swtSelection = null;

        // direct menu selection has priority
        swtSelection = getSelectionVariable( context, ISources.ACTIVE_MENU_SELECTION_NAME );
        if( swtSelection != null )
            selection = SwtUtils.getSelection( swtSelection, type );

        if( selection != null )
            return selection;

        // then context selection
        swtSelection = getSelectionVariable( context, ISources.ACTIVE_CURRENT_SELECTION_NAME );
        if( swtSelection != null )
            selection = SwtUtils.getSelection( swtSelection, type );

        if( selection != null )
            return selection;

        // and finally workbench selection
        swtSelection = getSelectionVariable( context, null );
        if( swtSelection != null )
            selection = SwtUtils.getSelection( swtSelection, type );

        return selection;
    }

    /**
     * Returns the current selected objects of the specified {@code type}. Will always return a list, maybe empty
     * 
     * @param event
     *            The event
     * @param type
     *            The type we are looking for
     * @return The list of currently selected objects
     */
    public static <T> List<T> getMultiSelection( ExecutionEvent event, Class<T> type )
    {
        if( event.getApplicationContext() instanceof IEvaluationContext )
            return PlatformUIUtils.getMultiSelection( ( IEvaluationContext )event.getApplicationContext(), type );
        return Collections.emptyList();
    }

    /**
     * Returns the current selected objects of the specified {@code type}. Will always return a list, maybe empty
     * 
     * @param context
     *            The evaluation context
     * @param type
     *            The type we are looking for
     * @return The list of currently selected objects
     */
    public static <T> List<T> getMultiSelection( IEvaluationContext context, Class<T> type )
    {
        // Starts as the immutable empty list, so it is returned when no source is an ISelection.
        // An empty result from one source falls through to the next, so a source counts only if it
        // yields at least one element.
        List<T> selection = Collections.emptyList();
        ISelection swtSelection = null;

        // direct menu selection has priority
        swtSelection = getSelectionVariable( context, ISources.ACTIVE_MENU_SELECTION_NAME );
        if( swtSelection != null )
            selection = SwtUtils.getMultiSelection( swtSelection, type );

        if( !selection.isEmpty() )
            return selection;

        // then context selection
        swtSelection = getSelectionVariable( context, ISources.ACTIVE_CURRENT_SELECTION_NAME );
        if( swtSelection != null )
            selection = SwtUtils.getMultiSelection( swtSelection, type );

        if( !selection.isEmpty() )
            return selection;

        // and finally workbench selection
        swtSelection = getSelectionVariable( context, null );
        if( swtSelection != null )
            selection = SwtUtils.getMultiSelection( swtSelection, type );

        return selection;
    }

    private static ISelection getSelectionVariable( IEvaluationContext context, String name )
    {
        // Any value that is not an ISelection, including null, becomes null, so callers need only
        // a null check.
        Object var = name == null ? context.getDefaultVariable() : context.getVariable( name );
        return ( var instanceof ISelection ) ? ( ISelection )var : null;
    }
}
