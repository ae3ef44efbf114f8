/*
 * Checked exception carrying an optional message and cause for the reader toolkit.
 */
package com.belbeRio.readerdk.Tool;

public class FtException extends Exception {

	public FtException() {
		super();
	}

	public FtException(String detailMessage) {
		super(detailMessage);
	}

	public FtException(String message, Throwable cause) {
		super(message, cause);
	}

}
