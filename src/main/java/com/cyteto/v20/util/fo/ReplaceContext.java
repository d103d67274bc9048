/*
 * Carries the Velocity engine and the current table and list names down through FoUtils
 * substitution. The names are final, and the set methods return a new instance, so a change
 * applies only to the subtree it is passed to.
 */
package com.cyteto.v20.util.fo;

import org.apache.velocity.app.VelocityEngine;

public class ReplaceContext {

    private final String currentTableName;
    private final String listName;


    /**
     * Shared between all copies made by the set methods, so every level of the tree uses the same
     * engine.
     */
    private VelocityEngine velocityEngine;
    
    
    public ReplaceContext( VelocityEngine velocityComponent, String currentTableName, String listName ) {
        this.velocityEngine = velocityComponent;
        this.currentTableName = currentTableName;
        this.listName = listName;
    }
    
    
    /**
     * Keeps the engine and list name and replaces only the table name; the instance this is called
     * on does not change.
     */
    public ReplaceContext setCurrentTable( String currentTableName ) {
        return new ReplaceContext( velocityEngine, currentTableName, listName );
    }
    
    
    /**
     * Keeps the engine and table name and replaces only the list name; the instance this is called
     * on does not change.
     */
    public ReplaceContext setCurrentList( String listName ) {
        return new ReplaceContext( velocityEngine, currentTableName, listName );
    }
    
    
    public VelocityEngine getVelocityEngine() {
        return velocityEngine;
    }
    
    
}
