/*
 * Raised when the server marks a content download as forbidden, carrying its reason.
 */
package com.welvitro.collaborator;

public class NotAllowedToAccessVersionContentException extends Exception {
	
	public NotAllowedToAccessVersionContentException(String reason) {
		super(reason);
	}

}
