package org.prilelin.exception;

/**
 * Base of the checked exceptions that the framework and its tasks throw. The source, where one is
 * given, names the object that failed.
 */
public class NimbleCheckedRuntimeException extends Exception {

	private static final long serialVersionUID = 1L;

	public NimbleCheckedRuntimeException(String message) {
		super(message);
	}

	public NimbleCheckedRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public NimbleCheckedRuntimeException(Object source, String message) {
		super(source.getClass().getSimpleName() + ": " + message);
	}

	public NimbleCheckedRuntimeException(Object source, Throwable cause) {
		super(source.getClass().getSimpleName() + ": " + cause, cause);
	}
}
