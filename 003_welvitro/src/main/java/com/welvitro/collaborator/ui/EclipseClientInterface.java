/*
 * Bridges the collaboration client's callbacks to the Eclipse UI. Text prompts run modally on the
 * display thread through syncExec, and the entered value is carried back to the calling thread in
 * a ClosureReturn. A cancelled dialog becomes an OperationCanceledException. Password prompts go
 * to ModalAskUser, and certificate confirmation is delegated to an X.509 dialog helper. After a
 * login, the cached ticket is stored in place of the password. Info messages reach the plugin log
 * only while debugging. Review opening, changelist editing, file selection and multi-line prompts
 * show no UI here.
 */
package com.welvitro.collaborator.ui;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.ccollab.client.AuthorizationResponseInfo;
import com.welvitro.ccollab.client.ICollabClientInterface;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.collaborator.ui.ssl.EclipseX509UserConfirmation;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.ScmMultiVersionChange;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.InputDialog;

public class EclipseClientInterface implements ICollabClientInterface
{
	/**
	 * Held only so getOptions can return it; it stays null until a caller sets it.
	 */
	private IGlobalOptions options;

	public void setOptions( IGlobalOptions options )
	{
		this.options = options;
	}

	public IGlobalOptions getOptions()
	{
		return options;
	}

	public String askUser( final String prompt, final String defaultValue )
	{
		// syncExec blocks this thread until the dialog closes, so the holder is filled before it
		// is read below. The anonymous Runnable could not assign a local variable directly.
		final ClosureReturn<String> response = ClosureReturn.create();
        CollaboratorUI.getShell().getDisplay().syncExec( new Runnable()
		{
			public void run()
			{
                // No validator is passed, so any text, including an empty string, is accepted on
                // OK. Only Cancel or closing the dialog yields null.
                InputDialog dialog = new InputDialog( CollaboratorUI.getShell(), Product.current.getProductName(), prompt, defaultValue, null );
				int returnCode = dialog.open();
				if( returnCode == InputDialog.OK )
				{
					response.set( dialog.getValue() );
				}
				else
				{
					response.set( null );
				}
			}
		} );

		if( response.get() == null )
		{
			throw new OperationCanceledException();
		}
		// noinspection NullableProblems
		// If the value is null, then it means cancel was pressed, in which case we throw.
        return response.get();
	}

	public String askUserPassword( final String prompt )
	{
		ModalAskUser m = new ModalAskUser( CollaboratorUI.getShell() );
		return m.askPass( prompt );
	}

	public void handleAuthorizationResponse( AuthorizationResponseInfo authorizationResponseInfo )
	{
		// The argument is not read; the ticket comes from the product's cache. When the ticket is
		// blank, nothing is saved and any stored password stays.
		String loginTicketId = Product.current.getCachedLoginTicketId();
		if( StringUtils.isNotBlank( loginTicketId ) )
		{
			ConfigUtils.saveLoginTicketId( loginTicketId );
			ConfigUtils.clearPassword();
		}
	}

	public void logInfo( String message )
	{
		if( CollaboratorUI.isDebugging() )
		{
			CollaboratorUI.log( new Status( Status.INFO, CollaboratorUI.ID, 0, message, null ) );
		}
	}

	public void openReview( Engine engine, int reviewId )
	{
	}

	public void openReview( ReviewInfo reviewInfo )
	{
	}

	public Set<IScmLocalCheckout> selectFiles( IScmClientConfiguration clientConfig, Set<IScmLocalCheckout> initialFiles, IProgressMonitor monitor )
			throws CollabClientException
	{
		// current implementation always accepts the original file set
        return initialFiles;
	}

	public ScmChangeset editChangelist( ScmMultiVersionChange changelist, IProgressMonitor monitor )
			throws CollabClientException
	{
		return null;
	}

	public boolean confirmCertificateChain( X509Certificate[] chain, String message ) throws CertificateException
	{
		return new EclipseX509UserConfirmation().confirmCertificateChain( chain, message );
	}

	public String askUserMultiLine( String prompt, String defaultValue ) throws CollabClientException
	{
		return defaultValue;
	}
}
