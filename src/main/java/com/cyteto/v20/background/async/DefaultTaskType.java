/*
 * Categories of work that a worker can be marked default for, so that TaskManager can route tasks
 * without a named worker.
 */
package com.cyteto.v20.background.async;

public enum DefaultTaskType {
    
    TimedAction,
    BackgroundQuery,
    BackgroundChart;
    
}
