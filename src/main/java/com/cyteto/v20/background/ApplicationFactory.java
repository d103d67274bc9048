/*
 * Supplies the pooled objects for a commons-pool keyed pool. When the pool has no idle instance
 * for a User key, makeObject builds a new UserApplication for that user.
 */
package com.cyteto.v20.background;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

public class ApplicationFactory implements KeyedPoolableObjectFactory<User, Application> {

    @Override
    public Application makeObject(User user) throws Exception {
        return new UserApplication(user);
    }

    @Override
    public void destroyObject(User user, Application application) throws Exception {
    }

    @Override
    public boolean validateObject(User user, Application application) {
        // Returning true accepts every pooled Application, whatever state it is in.
        return true;
    }

    @Override
    public void activateObject(User user, Application application) throws Exception {
    }

    @Override
    public void passivateObject(User user, Application application) throws Exception {
    }

}
