/*
 * Holds one process-wide pool of Application objects keyed by User. ApplicationFactory fills the
 * pool, and the pool uses default GenericKeyedObjectPool settings. The constructor registers the
 * pool with ReloadManager, and a reload empties the pool's idle instances so later borrows build
 * fresh ones.
 */
package com.cyteto.v20.background;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;

import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class ApplicationPool implements ReloadHook {

    private static final ApplicationPool instance = new ApplicationPool();

    public static ApplicationPool getInstance() {
        return instance;
    }

    private GenericKeyedObjectPool<User, Application> pool;

    public ApplicationPool() {
        KeyedPoolableObjectFactory<User, Application> factory
                           = new ApplicationFactory();
        GenericKeyedObjectPool.Config config = new GenericKeyedObjectPool.Config();
        pool = new GenericKeyedObjectPool<User, Application>(factory, config);
        // Registration happens in the constructor, so the static instance registers as the class
        // initialises. Any instance made through the public constructor registers too.
        ReloadManager.register(this);
    }

    public GenericKeyedObjectPool<User, Application> getPool() {
        return pool;
    }

    @Override
    public String getUniqueId() {
        return getClass().getSimpleName();
    }

    // Always sorts this hook after all others.
    @Override
    public int compareTo(ReloadHook o) {
        return Integer.MAX_VALUE;
    }

    @Override
    public void reload() {
        // clear drops only idle instances; Applications already borrowed stay with their
        // borrowers.
        pool.clear();
    }

}
