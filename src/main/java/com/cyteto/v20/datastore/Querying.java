package com.cyteto.v20.datastore;

/**
 * Marks a query whose conditions the datastores can evaluate themselves, as opposed to other
 * document finders such as scripts or actions.
 */
public interface Querying {

}
