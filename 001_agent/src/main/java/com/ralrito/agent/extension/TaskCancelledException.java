package com.ralrito.agent.extension;

/**
 * Checked exception thrown when a task notices its cancellation token was cancelled.
 */
public class TaskCancelledException extends Exception {

	public TaskCancelledException() {
		super();
	}
}
