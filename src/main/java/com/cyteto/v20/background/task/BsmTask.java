package com.cyteto.v20.background.task;

import com.cyteto.v20.locale.LocalizeableObject;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * <p>
 * A {@link Serializable} task to execute in the background.
 * </p>
 */
public abstract class BsmTask<R> implements Callable<R>, Serializable {

    private static final long serialVersionUID = 1L;
    
    
	@Override
    public abstract R call() throws Exception;

    /**
     * Localizable task description. BsmSessionTask writes it to the log when a session starts.
     */
    public abstract LocalizeableObject describe();
    
}
