package com.teltatec.adapter.idp.amazon.exception;

/**
 * Exception class for when HttpClient throws an exception
 * 
 */
public class ProviderHttpException extends Exception {

	/**
	 * Fixed serial version; changing it stops previously serialized instances from deserializing.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor using a message and a cause
	 * 
	 * @param message   the message
	 * @param cause     the cause
	 */
	public ProviderHttpException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Constructor using just a message
	 * @param message   the message
	 */
	public ProviderHttpException(String message) {
		super(message);
	}

}
