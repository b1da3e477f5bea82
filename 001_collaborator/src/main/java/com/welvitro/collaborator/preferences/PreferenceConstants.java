/*
 * Key names of the plugin's preferences, all stored under the QUALIFIER node; the strings are the
 * stored keys themselves, so renaming one leaves values saved earlier under the old name.
 */
package com.welvitro.collaborator.preferences;

public interface PreferenceConstants
{
	String QUALIFIER = "com.welvitro.collaborator";

	String P_URL = "url";

	String P_USER = "user";

	/**
	 * A non-null value under this key takes precedence over P_SERVER_PASS_KEY in
	 * PrefsHelper.getPassword.
	 */
	String P_PASSWORD = "password";

	String P_SERVER_PASS_KEY = "serverPassKey";

	String P_HTTP_PROXY = "proxy";

	String P_HTTP_PORT = "port";

	String P_DECORATE_WORKSPACE_FILES = "backgroundRefresh";

	String P_ACTION_REFRESH = "actionRefresh";

	String P_ACTION_FILE_HISTORY = "fileHistory";

	String P_SWITCH_PERSPECTIVE = "switchPerspective";

	String P_POPUP_WELCOME = "popupWelcome";

	/**
	 * Not read by PrefsHelper, whose getClientGuid goes to ConfigUtils instead.
	 */
	String P_HOST_GUID = "hostGUID";

	String P_WARN_UNSUPPORTED_SCM = "warnUnsupportedSCM";

	String P_REVIEW_IN_ECLIPSE = "reviewInEclipse";

	String P_IGNORE_WHITESPACE_IN_ECLIPSE_EDITOR = "ignoreWhitespaceInEclipseEditor";

	String P_OVERWRITE_TRUSTSTORE_IN_SSL = "overwriteTrustStoreInSSL";

	String P_IGNORE_SEQUENCENUMBER_IN_ECLIPSE_EDITOR = "ignoreSequenceNumberInEclipseEditor";

	String EXTERNAL_DIFF_SINGLE_FILE_COMMAND = "externalDiffSingleFileCommand";

	String EXTERNAL_DIFF_SINGLE_FILE_ARGUMENTS = "externalDiffSingleFileArguments";

	String EXTERNAL_DIFF_MULTIPLE_FILES_COMMAND = "externalDiffMultipleFilesCommand";

	String EXTERNAL_DIFF_MULTIPLE_FILES_ARGUMENTS = "externalDiffMultipleFilesArguments";

	String P_DIALOG_SETTINGS = "dialogSettings";
}
