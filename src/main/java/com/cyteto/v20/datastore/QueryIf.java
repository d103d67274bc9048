/*
 * Deprecated subclass of Query that adds no members of its own.
 */
package com.cyteto.v20.datastore;

@Deprecated
public class QueryIf extends Query {

}
