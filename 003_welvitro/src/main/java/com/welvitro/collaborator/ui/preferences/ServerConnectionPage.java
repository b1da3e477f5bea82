/*
 * An Eclipse preference page for the Collaborator server connection: the server URL (a combo that
 * remembers recent entries), the username, optional proxy host and port, and a trust store
 * overwrite flag, all kept in the plugin's instance-scope preference store. A proxy strategy is
 * worked out once from the enclosing preference dialog and the saved proxy values. It decides
 * whether the proxy editors exist and whether a link to the network settings page is drawn. The
 * Test Connection button copies the editors' current values into a map and runs a connection test
 * off the UI thread with a temporarily shortened timeout. The outcome is then reported through a
 * dialog on the UI thread.
 */
package com.welvitro.collaborator.ui.preferences;

import com.welvitro.CollabClientRuntimeException;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.json.api.JsonClient;
import com.welvitro.collaborator.preferences.PreferenceConstants;
import com.welvitro.collaborator.preferences.PrefsHelper;
import com.welvitro.collaborator.preferences.PrefsWrapper;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.UIName;
import com.welvitro.swt.SwtUtils;
import com.welvitro.util.URIUtils;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.dialogs.PreferenceLinkArea;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * A {@link PreferencePage}
 */
public class ServerConnectionPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	public final static String ID = "com.welvitro.collaborator.ui.ide.preferences.ServerConnectionPage";
	private final static String DIALOG_SETTINGS_SECTION = "Server Connection PrefPage";
	/**
	 * Passed as the capacity of the URL combo's recent-entries list.
	 */
	private final static int URLS_MRU_SIZE = 4;
    /**
     * Whether a page with this id is in the dialog decides the proxy strategy, and it is also the
     * target of the proxy settings link.
     */
    private static final String NETWORK_PREFS_PAGE_ID = "org.eclipse.ui.net.NetPreferences";
    /**
     * If this system property is set, its integer value replaces the default timeout used during
     * Test Connection.
     */
    private static final String USER_TIMEOUT_OVERRIDE = "smartbear.codecollaborator.test.connection.timeout";
    private static final String TIMEOUT = JsonClient.TIMEOUT_PROPERTY;

    /**
     * SHOW draws the proxy editors with no link, HIDE drops them and shows only the link, and
     * DEPRECATE shows both, with the editors labelled deprecated.
     */
    private enum ProxyStrategy
    {
        SHOW(false), HIDE(true), DEPRECATE(true);

        private final boolean showLink;

        private ProxyStrategy(boolean showLink)
        {
            this.showLink = showLink;
        }

        public boolean isShowLink()
        {
            return showLink;
        }
    }

    private ComboFieldEditor url;
	private StringFieldEditor userLogin;
	private StringFieldEditor httpProxyUrl;
	private StringFieldEditor httpProxyPort;
    private BooleanFieldEditor overwriteTrustStoreInSSL;
	
	public ServerConnectionPage()
	{
		// GRID lays out each editor's label and control in columns; the link and button added
		// later span two columns so each takes a full row.
		super(FieldEditorPreferencePage.GRID);
		setTitle("Server Connection");
		setDescription("Enter Collaborator Server URL and credentials\n\n");
	}

	public void init(IWorkbench workbench)
	{
	}

	/**
	 * Builds a new store over the instance scope for the plugin qualifier, which the field editors
	 * load from and save to.
	 */
	public IPreferenceStore doGetPreferenceStore()
	{
		return new ScopedPreferenceStore(new InstanceScope(), PreferenceConstants.QUALIFIER);
	}

	/**
	 * Computed on the first call and cached in proxyStrategy. Because the container is cast to
	 * PreferenceDialog, the page must already sit in such a dialog when this first runs.
	 */
	@SuppressWarnings("restriction")
	private ProxyStrategy getProxyStrategy()
	{
		if (proxyStrategy == null)
		{
			boolean hasNetworkPrefsPage = false;

			@SuppressWarnings("unchecked")
			final List<IPreferenceNode> elements = ((PreferenceDialog) getContainer()).getPreferenceManager().getElements(
			        PreferenceManager.PRE_ORDER);
			for (IPreferenceNode preferenceNode : elements)
			{
				// StringUtils.equals tolerates nodes whose id is null.
				if (StringUtils.equals(preferenceNode.getId(), NETWORK_PREFS_PAGE_ID))
				{
					hasNetworkPrefsPage = true;
					break;
				}
			}

			if (!hasNetworkPrefsPage)
			{
				proxyStrategy = ProxyStrategy.SHOW;
			} else
			{
				final PrefsHelper prefs = PrefsHelper.getPrefs();
				// A saved legacy host or port keeps the proxy editors on the page, marked
				// deprecated, rather than hiding values that are still stored.
				if (StringUtils.isNotBlank(prefs.getHttpProxy()) || (StringUtils.isNotBlank(prefs.getHttpPort())))
				{
					proxyStrategy = ProxyStrategy.DEPRECATE;
				} else
				{
					proxyStrategy = ProxyStrategy.HIDE;
				}
			}
		}
		return proxyStrategy;
	}

	@Override
	protected Control createContents(Composite parent)
	{
		// The superclass calls createFieldEditors here, so the editor fields are set before the
		// button listener can run.
		final Composite composite = (Composite) super.createContents(parent);
        SwtUtils.setName(composite, UIName.PREFS_SERVER_CONNECTION_PAGE);

    	final GridDataFactory gridDataFactory = GridDataFactory.swtDefaults().span(2, 1);
        // Only HIDE and DEPRECATE link to the network page; SHOW means that page is not in the
        // dialog.
        if (getProxyStrategy().isShowLink())
        {
            @SuppressWarnings("restriction")
            final PreferenceLinkArea networkPrefsLink = new PreferenceLinkArea(
                composite, SWT.NONE, NETWORK_PREFS_PAGE_ID, "Set up your proxy settings in <a>{0}</a>.",
                (IWorkbenchPreferenceContainer) getContainer(), null);
            final Control control = networkPrefsLink.getControl();
            control.setLayoutData(gridDataFactory.create());
            
        }
        
		final Button test = new Button(composite, SWT.NONE);
		test.setLayoutData(gridDataFactory.create());
		test.setText("&Test Connection");
	    SwtUtils.setName(test, UIName.PREFS_SERVER_CONNECTION_PAGE_TEST_CONNECTION);
		test.addSelectionListener(selectionAdapter);
		return composite;
	}

	/**
	 * Tests the values currently typed into the editors, which may not have been applied or saved
	 * yet.
	 */
	private final SelectionAdapter selectionAdapter = new SelectionAdapter()
	{
		public void widgetSelected(SelectionEvent event)
		{
			final Map<String, Object> testPrefsStore = new HashMap<String, Object>();
			//sets credentials to test store 
			testPrefsStore.put(PreferenceConstants.P_URL, url.getStringValue());
			testPrefsStore.put(PreferenceConstants.P_USER, userLogin.getStringValue());
			testPrefsStore.put(PreferenceConstants.P_OVERWRITE_TRUSTSTORE_IN_SSL, overwriteTrustStoreInSSL.getBooleanValue());
			// Under HIDE the proxy editors are never created, so they are not read, and the map
			// has no proxy keys, which makes getString return null for them.
			if (getProxyStrategy() != ProxyStrategy.HIDE)
			{
				testPrefsStore.put(PreferenceConstants.P_HTTP_PROXY, httpProxyUrl.getStringValue());
				testPrefsStore.put(PreferenceConstants.P_HTTP_PORT, httpProxyPort.getStringValue());
			}
		
			//copies password from current store 
			testPrefsStore.put(PreferenceConstants.P_PASSWORD, PrefsHelper.getPrefs().getPassword());
			
			try
			{
				// The runnable is forked onto a worker thread and cannot be cancelled; run returns
				// only after it finishes.
				ProgressMonitorDialog dialog = new ProgressMonitorDialog(getShell());
				dialog.setOpenOnRun(true);
				dialog.setCancelable(false);
				dialog.run(true, false, new IRunnableWithProgress()
				{
					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
					{
						monitor.beginTask("Trying to connect to " + CollaboratorUI.PRODUCT_NAME + " Server", IProgressMonitor.UNKNOWN);
                        // A PrefsWrapper backed only by the map. getBoolean unboxes the map value,
                        // so it works only for keys the map holds as Boolean; getLong parses the
                        // string and gives 0 for an absent key.
                        final PrefsHelper testPrefsHelper = new PrefsHelper(new PrefsWrapper()
                        {

                            @Override
                            public String getString(String key)
                            {
                                return (String)testPrefsStore.get(key);
                            }

                            @Override
                            public String getString(String key, String defaultValue)
                            {
                                // Uses containsKey, so a key stored with a null value, such as a
                                // missing saved password, returns null rather than the default.
                                if (testPrefsStore.containsKey(key))
                                {
                                    return getString(key);
                                }
                                return defaultValue;
                            }

                            @Override
                            public long getLong(String key)
                            {
                                String value = getString(key);
                                return value != null ? Long.parseLong(value) : 0;
                            }

                            @Override
                            public boolean getBoolean(String key)
                            {
                                return (Boolean)testPrefsStore.get(key);
                            }
                        }
                        );

                        // Keeps the prior timeout so it can be restored. Integer.getInteger gives
                        // null when the value is not an integer, and the property is then removed
                        // afterwards instead of being restored.
                        final Integer oldTimeout;
                        if (System.getProperties().containsKey(TIMEOUT))
                        {
                            oldTimeout = Integer.getInteger(TIMEOUT);
                        } else {
                            oldTimeout = null;
                        }

                        // The timeout is a JVM-wide system property, so any other code that reads
                        // it during the test sees the test value: the override if set, otherwise
                        // 1000.
                        if (System.getProperties().containsKey(USER_TIMEOUT_OVERRIDE)) {
                            System.setProperty(TIMEOUT, Integer.getInteger(USER_TIMEOUT_OVERRIDE).toString());
                        } else {
                            System.setProperty(TIMEOUT, Integer.toString(1000));
                        }
                        // Only CollabClientRuntimeException is turned into a failure message.
                        // Other exceptions leave run and reach the catch blocks below, which only
                        // log them.
                        Exception exception;
                        try
                        {
						    Collaborator.testClientConnection(testPrefsHelper);
                            exception = null;
                        } catch (CollabClientRuntimeException e)
                        {
                            exception = e;
                        } finally
                        {
                            // Restoration sits in finally, so the previous timeout comes back
                            // whether the test passes or throws.
                            if (oldTimeout != null) {
                                System.setProperty(TIMEOUT, oldTimeout.toString());
                            } else {
                                System.getProperties().remove(TIMEOUT);
                            }
                        }
                        // The anonymous Runnable needs an effectively final copy, because
                        // exception is assigned in more than one branch.
                        final Exception finalException = exception;
                        
                        // Dialogs must be opened on the UI thread, and this code runs on the
                        // worker thread, so the result dialog is queued with asyncExec.
                        Display.getDefault().asyncExec(new Runnable()
                        {
                            @Override
                            public void run() {
                                if (finalException == null)
                                {
                                    MessageDialog.openInformation(getShell(), "Test", "Successfully connected to the "
                                            + CollaboratorUI.PRODUCT_NAME + " Server.");
                                }
                                else
                                {
                                    CollaboratorUI.openError(getShell(), "Could not verify connection to "
                                            + CollaboratorUI.PRODUCT_NAME + " Server", finalException, false, false);
                                }
                            }
                        });
                       
						monitor.done();
					}
				});
			} catch (InvocationTargetException e)
			{
				CollaboratorUI.log("Could not test connection to " + CollaboratorUI.PRODUCT_NAME + " server", e);
			} catch (InterruptedException e)
			{
				CollaboratorUI.log("Could not test connection to " + CollaboratorUI.PRODUCT_NAME + " server", e);
			}
		}
	};
	/**
	 * The superclass builds the whole page, including the button row, so the Defaults button can
	 * be looked up only after this call.
	 */
	@Override
	public
	void createControl(Composite parent)
	{
	    super.createControl(parent);
	    
	    // hide the Defaults button since there are no defaults
	    // in this page
	    final Button defaults = getDefaultsButton();
	    if (defaults != null)
	    {
	        defaults.setVisible(false);
	    }
	}

	/**
	 * The named section of the plugin's dialog settings holds the URL combo's recent-entries list.
	 */
	private IDialogSettings getDialogSettingsSection()
    {
        return CollaboratorUI.getDialogSettingsSection(CollaboratorUI.getDialogSettings(), ServerConnectionPage.DIALOG_SETTINGS_SECTION);
    }

    /**
     * Persists the plugin dialog settings, including the section used by the URL combo, once the
     * page is disposed.
     */
    @Override
    public void dispose()
    {
        super.dispose();

        CollaboratorUI.saveDialogSettings();
    }

    /**
     * Editors appear in the grid in the order they are added here. Under HIDE the two proxy
     * editors are never built, and httpProxyUrl and httpProxyPort stay null.
     */
    protected void createFieldEditors()
	{
		Composite parent = getFieldEditorParent();
	    url = new ComboFieldEditorWithMRU(PreferenceConstants.P_URL, 
	            "&Server URL:", 
	            true, 
	            getDialogSettingsSection(),
	            URLS_MRU_SIZE, 
	            parent) {
			
			@Override
			protected boolean doCheckState()
			{
				// A blank value is rejected with a fixed message, and a malformed one, whether
				// found by the URL constructor or by URIUtils.validateUrl, shows the
				// MalformedURLException message.
				String value = getStringValue();
				
				if (StringUtils.isBlank(value))
				{
					setErrorMessage("Must specify a Server URL");
					return false;
				}

				try
				{
					// This local url hides the page's url field within the try block.
					URL url = new URL(value);
					URIUtils.validateUrl(url);
				} 
				catch (MalformedURLException e)
				{
					this.setErrorMessage(e.getMessage());
					return false;
				}
				return true;
			}
		};
		// The same parent is passed that the editor was built in, so the combo that gets named is
		// the one shown on the page.
		SwtUtils.setName(url.getComboControl(parent), UIName.PREFS_SERVER_CONNECTION_PAGE_URL);
		addField(url);
		
		{
			final Composite composite = getFieldEditorParent();
			userLogin = new StringFieldEditor(PreferenceConstants.P_USER, "Username:", composite);
			addField(userLogin);
			SwtUtils.setName(userLogin.getTextControl(composite), UIName.PREFS_SERVER_CONNECTION_PAGE_USERNAME);
		}
		
		if (getProxyStrategy() != ProxyStrategy.HIDE)
		{
            // For example, under DEPRECATE the label reads "Proxy Host: (deprecated)", and under
            // SHOW it stays "Proxy Host:".
            String nameSuffix = (getProxyStrategy() == ProxyStrategy.DEPRECATE) ? " (deprecated)" : "";
		    final Composite composite = getFieldEditorParent();
		    httpProxyUrl = new StringFieldEditor(PreferenceConstants.P_HTTP_PROXY, "Proxy Host:" + nameSuffix, composite);
		    addField(httpProxyUrl);
		    SwtUtils.setName(httpProxyUrl.getTextControl(composite), UIName.PREFS_SERVER_CONNECTION_PAGE_PROXY_HOST);
		}

		if (getProxyStrategy() != ProxyStrategy.HIDE)
		{
            String nameSuffix = (getProxyStrategy() == ProxyStrategy.DEPRECATE) ? " (deprecated)" : "";
		    final Composite composite = getFieldEditorParent();
		    httpProxyPort = new StringFieldEditor(PreferenceConstants.P_HTTP_PORT, "Proxy Port:" + nameSuffix, composite) {
		        
		        @Override
		        protected boolean doCheckState() {
		            
		            try
		            {
		                String value = getStringValue();
		                // A null or blank port is valid and means no port was given; "8080" parses
		                // and passes, and "abc" fails the check.
		                if (value == null)
		                {
		                    return true;
		                }
		                value = value.trim();
		                
		                if("".equals(value))
		                {
		                    return true;
		                }
		                
		                Integer.parseInt(getStringValue());
		            } catch (NumberFormatException e)
		            {
		                return false;
		            }
		            return true;
		        }
		    };
		    // Set once; the field editor shows this message whenever doCheckState returns false.
		    httpProxyPort.setErrorMessage("Proxy Port must be an integer");
		    addField(httpProxyPort);
		    SwtUtils.setName(httpProxyPort.getTextControl(composite), UIName.PREFS_SERVER_CONNECTION_PAGE_PROXY_PORT);
		}

	    {
	        final Composite composite = getFieldEditorParent();
	        // In GRID style getFieldEditorParent returns the same composite on every call, so this
	        // argument and composite are the same widget.
	        overwriteTrustStoreInSSL = new BooleanFieldEditor(PreferenceConstants.P_OVERWRITE_TRUSTSTORE_IN_SSL, "Overwrite Trust Store in SSL", getFieldEditorParent());
	        addField(overwriteTrustStoreInSSL);
	        SwtUtils.setName(overwriteTrustStoreInSSL.getDescriptionControl(composite), UIName.PREFS_SERVER_CONNECTION_PAGE_OVERWRITE_TRUST_STORE_INSSL);
	    }
	}
    
	/**
	 * Null until getProxyStrategy first runs; it is never reset, so one strategy holds for the
	 * life of the page.
	 */
	private ProxyStrategy proxyStrategy;
}
