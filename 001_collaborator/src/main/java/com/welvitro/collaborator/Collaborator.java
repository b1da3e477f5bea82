package com.welvitro.collaborator;

import com.welvitro.CollabClientRuntimeException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ISettableGlobalOptions;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.client.ICollabClientInterface;
import com.welvitro.ccollab.client.LoginUtils;
import com.welvitro.ccollab.client.NullClient;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;
import com.welvitro.collaborator.preferences.PrefsHelper;
import com.welvitro.collaborator.resourcebundlers.Messages;
import com.welvitro.util.CollabClientBrowserLaunchingException;
import com.welvitro.util.ListenerList;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class Collaborator {
    public static String   PRODUCT_NAME = Product.current.getProductName();
    
    public static final String ID = "com.welvitro.collaborator";
    /**
     * Created lazily on first use, under the class lock of {@link #getContentManager()}.
     */
    private static ClientContentManager contentManager;

    private static final ListenerList<IConnectionConfigListener> CONFIG_LISTENERS = new ListenerList<IConnectionConfigListener>();

    /**
     * Family of jobs in this plugin
     */
    public static final Object JOB_FAMILY = new Object();

    private static final String CLIENT_INTERFACE_EXTENSION_POINT = "clientInterface";
    private static final String CLASS_ATTRIBUTE = "class";

    static {
        // The libraries' logging (commons-logging over Java logging) goes to the platform log.
        java.util.logging.Logger.getLogger("").addHandler(new CommonsLoggingBridge());
    }

    private Collaborator() {
    }

    /**
     * Utility method for logging a status message and an accompanying exception with this plugin.
     *
     * @param message A detailed status message
     * @param exception A previous exception
     */
    public static void log(String message, Throwable exception) {
        log(new Status(IStatus.ERROR, ID, IStatus.OK, message, exception));
    }

    /**
     * Utility method for logging a status message with this plugin.
     *
     * @param message A detailed status message
     */
    public static void log(String message) {
        log(message, null);
    }

    /**
     * Utility method for logging a status with this plugin.
     *
     * @param status Status to log
     */
    public static void log(IStatus status) {
        Platform.getLog(Platform.getBundle(ID)).log(status);
    }

    /**
     * Utility method for logging an exception with this plugin.
     *
     * @param e Exception to log
     */
    public static void log(Exception e) {
        //get an message from this exception; or if the exception has no message,
        //use a message indicating the problem class instead
        String message = e.getLocalizedMessage();
        // An exception with a null or empty message is logged with a message naming its class
        // instead, so the log entry is never blank.
        if (message == null || "".equals(message)) {
            message = Messages.getString("general.error.message", new Object[] { e.getClass().getName() });
        }

        log(new Status(IStatus.ERROR, ID, IStatus.OK, message, e));
    }

    /**
     * Get a content manager
     *
     * @return An instance of <code>ClientContentManager</code>
     * @throws RuntimeException If the content manager store can't be set up
     */
    public static synchronized ClientContentManager getContentManager() {
        // The cache lives in this plugin's state area under "content-cache"; a failure to create
        // it is raised unchecked because callers have no way to recover.
        if (contentManager == null) {
            
            File contentCacheDir = Platform.getStateLocation(Platform.getBundle(ID))
                                           .append("content-cache")
                                           .toFile();
            try {
                FileUtils.forceMkdir(contentCacheDir);
                contentManager = ClientContentManager.create(contentCacheDir);
            }
            catch (IOException e) {
                throw new RuntimeException("Plugin data area not writable", e);
            }
        }
        return contentManager;
    }

    /**
     * Performs a simple connection test to the configured client/server, throwing an
     * exception if there is a problem.
     * 
     * @param prefsHelper The preferences to test the connection with
     * @throws CollabClientRuntimeException
     */
    public static void testClientConnection(PrefsHelper prefsHelper) throws CollabClientRuntimeException {
        try {
            IGlobalOptions options = getOptions(prefsHelper);
            LoginUtils.jsonLogin(options, Collaborator.getClientInterface());

        } catch (CollabClientException e) {
            // Only the message is carried over, so the original stack trace is lost.
            throw new CollabClientRuntimeException(e.getMessage());
        }
    }

    public static UserInfo  jsonLogin() throws CollabClientRuntimeException {
        try {
        	UserInfo userInfo = LoginUtils.jsonLogin(Collaborator.getOptions(), Collaborator.getClientInterface());
        	// The product token is saved only after a successful login.
        	ConfigUtils.saveProductToken(Product.getFeatures().getToken());
        	return userInfo;
        } catch (CollabClientException e) {
            throw new CollabClientRuntimeException(e.getMessage());
        }
    }

    public static void executeJson(Command command, UserInfo userInfo, IScmOptions scmOptions, IProgressMonitor monitor) throws CollabClientException {
        command.validateAndExecute(userInfo, Collaborator.getClientInterface(), Collaborator.getOptions(), scmOptions, monitor);
        
    }
    /**
     * Get the global options configured from the preferences of the GUI.
     *
     * @return An instance of <code>IGlobalOptions</code>
     * @throws CollabClientServerConnectivityException If the configured server URL is not valid
     */
    public static IGlobalOptions getOptions() throws CollabClientServerConnectivityException {
        return getOptions(PrefsHelper.getPrefs());
    }

    /**
     * A blank URL leaves the URL null rather than failing here; only a non-blank malformed URL is
     * rejected.
     */
    private static IGlobalOptions getOptions(PrefsHelper prefs) throws CollabClientServerConnectivityException {
        URL url = null;
        try {
            if (!StringUtils.isBlank(prefs.getUrl())) {
            	url = new URL(prefs.getUrl());
            }
        } catch (MalformedURLException e) {
            throw new CollabClientServerConnectivityException(
                    CollabClientServerConnectivityException.ConnectionErrorType.NO_URL,
                    "Configured " + PRODUCT_NAME + " Server URL is not a valid URL: " + e.getMessage(), e);
        }
        ISettableGlobalOptions options = new GlobalOptions();

        options.setUrl(url);
        options.setServerProxyHost(prefs.getHttpProxy());
        options.setServerProxyPort(prefs.getHttpPort());

        options.setUser(prefs.getUser());
        options.setPassword(prefs.getPassword());
        options.setOverwriteTrustStoreInSsl(prefs.getOverwriteTrustStoreInSSL());

        return options;
    }

    /**
     * Get the client interface appropriate for this GUI
     *
     * @return The ICollabClientInterface instance
     */
    public static ICollabClientInterface getClientInterface() {
        // Read from the extension registry on every call, so each call may create a new client
        // interface instance.
        IConfigurationElement interfaceElements[] = Platform.getExtensionRegistry().getConfigurationElementsFor(ID, CLIENT_INTERFACE_EXTENSION_POINT);

        //Without a registered client interface fall back to a null client;
        //with several, prefer the one matching the running product.
        if (ArrayUtils.isEmpty(interfaceElements)) {
            return new NullClient();
        }

        // With one registration it is used directly; with several, the first stays the default
        // unless one matches the expected id for IDE or standalone mode.
        IConfigurationElement interfaceElement = interfaceElements[0];

        if (interfaceElements.length > 1) {
            String guessConfigElementId;
            if (isRunningIDE()) {
                guessConfigElementId = "com.welvitro.collaborator.ui.ide.clientInterface";
            } else {
                guessConfigElementId = "com.welvitro.collaborator.ui.standalone.clientInterface";
            }

            IConfigurationElement[] suggested = Platform.getExtensionRegistry().getConfigurationElementsFor(ID, CLIENT_INTERFACE_EXTENSION_POINT, guessConfigElementId);
            if (!ArrayUtils.isEmpty(suggested)) {
                interfaceElement = suggested[0];
            }
            if (isDebugging()) {
                // Printed only when the plugin's debug option is enabled.
                System.out.println("Warning: More than one client interface registered!  Choosing: " + interfaceElement.getDeclaringExtension().getLabel());
            }
        }

        //create a client interface management utility
        try {
            return (ICollabClientInterface)interfaceElement.createExecutableExtension(CLASS_ATTRIBUTE);
        } catch (CoreException e) {
            log("Could not load client interface from extension point", e);
            // A registered class that cannot be created is logged and replaced by a null client,
            // so callers never get null.
            return new NullClient();
        }
    }

    public static boolean isConfigError(Throwable throwable) {
        // Matches the exception itself or any exception in its cause chain.
        return throwable instanceof CollabClientServerConnectivityException ||
                ExceptionUtils.indexOfType(throwable, CollabClientServerConnectivityException.class) != -1 ||
                throwable instanceof CollabClientBrowserLaunchingException ||
                ExceptionUtils.indexOfType(throwable, CollabClientBrowserLaunchingException.class) != -1;
    }

    /**
     * Initialized once when the class loads; a missing debug option parses as false.
     */
    private static boolean debugging = Boolean.valueOf(Platform.getDebugOption(ID + "/debug")).booleanValue();

    public static boolean isDebugging() {
        return debugging;
    }

    public static boolean isRunningIDE() {
        // True if the command line names the IDE workbench or the running product is the Eclipse
        // SDK IDE.
        return (ArrayUtils.contains(Platform.getCommandLineArgs(), "org.eclipse.ui.ide.workbench") ||
                Platform.getProduct() != null && "org.eclipse.sdk.ide".equals(Platform.getProduct().getId()));
    }

    public static void addConnectionConfigListener(IConnectionConfigListener listener) {
        CONFIG_LISTENERS.add(listener);
    }

    public static void removeConnectionConfigListener(IConnectionConfigListener listener) {
        CONFIG_LISTENERS.remove(listener);
    }


    public static void fireConnectionConfigChanged()
    {
        // Listeners run synchronously on the calling thread.
        for (IConnectionConfigListener listener : CONFIG_LISTENERS.getListeners()) {
            listener.connectionConfigChanged();
        }
    }

    public static URL   getUrl(IReviewSummary reviewSummary)
    {
    	try {
    		// Built from the URL in the preferences; a blank or invalid URL fails unchecked. The
    		// flag is true while the review is in the planning phase.
    		return new URL(DataModelUtils.getUrlToReviewFull(new URL(PrefsHelper.getPrefs().getUrl()),
    				reviewSummary.getReviewId(), reviewSummary.getMovingOn().getPhase() == Phase.PLANNING));
    	}
    	catch (MalformedURLException ex) {
    		throw new RuntimeException(ex);
    	}
    }
}
