/*
 * Lets a running task poll whether cancellation has been requested.
 */
package com.ralrito.agent.extension;

public interface ICancellationToken {

    boolean isCancellationRequested();
    
}
