/*
 * Contract for attaching a stream as a named file to a numbered task and reading one back;
 * implementations may report I/O, argument, checked client or runtime client errors.
 */
package com.welvitro.collaborator.mylyn;

import com.welvitro.CollabClientRuntimeException;
import com.welvitro.collaborator.client.exceptions.CollabClientException;

import java.io.IOException;
import java.io.InputStream;

public interface IMylynApi
{
	public void attach( int taskId, String fileName, InputStream content ) throws IOException, IllegalArgumentException, CollabClientException, CollabClientRuntimeException;

	public InputStream getAttachment( int taskId, String filename ) throws IOException, IllegalArgumentException, CollabClientException, CollabClientRuntimeException;
}
