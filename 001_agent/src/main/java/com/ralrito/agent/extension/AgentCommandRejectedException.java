/*
 * Checked exception that IExecutionContext.sendAgentCommand declares for a rejected command. Its
 * constructors only pass their arguments on to Exception.
 */
package com.ralrito.agent.extension;

public class AgentCommandRejectedException extends Exception {

	public AgentCommandRejectedException() {
		super();
	}

	public AgentCommandRejectedException(String message) {
		super(message);
	}

	public AgentCommandRejectedException(Throwable cause) {
		super(cause);
	}

	public AgentCommandRejectedException(String message, Throwable cause) {
		super(message, cause);
	}

	public AgentCommandRejectedException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	/**
	 * A fixed serialization id keeps serialized instances compatible while the class shape stays
	 * the same.
	 */
	private static final long serialVersionUID = -5689184920731416612L;

}
