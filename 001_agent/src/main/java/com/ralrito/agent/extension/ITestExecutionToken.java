/*
 * A token string with its signature, passed to token-taking device actions.
 */
package com.ralrito.agent.extension;

public interface ITestExecutionToken {
	String getToken();

	String getSignature();
}
