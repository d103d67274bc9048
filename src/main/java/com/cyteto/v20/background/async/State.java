/*
 * Lifecycle of a task: New when built, Running during execution, then Success or Error depending
 * on the response.
 */
package com.cyteto.v20.background.async;

public enum State {
    
    New,
    Running,
    Success,
    Error;
    
}
