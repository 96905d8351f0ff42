/*
 * A checked exception for business failures that carries only a message, such as an ErrorMsg text.
 */
package com.galmelix.bidm.exception;

/**
 * 后端业务异常
 */
public class BoeException extends Exception {

	private static final long serialVersionUID = 1L;

	public BoeException(String message) {
		super(message);
	}
}
