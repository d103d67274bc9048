/*
 * Tracks which tables the expressions of one statement have already pulled in, and hands out table
 * aliases. Contexts form a chain: the public no-argument constructor creates a hidden root that
 * owns the Aliases instance, and every child shares that same instance, so aliases stay unique
 * across nested expressions. A context with a parent forwards every lookup and registration
 * upward, so tables end up registered only in the parentless root. Each newly registered table is
 * also pushed into the statement's FROM list through addFrom.
 */
package com.cyteto.v20.sql.query;

import com.cyteto.v20.J;
import com.cyteto.v20.sql.query.lang.Column;
import com.cyteto.v20.sql.query.lang.Delete;
import com.cyteto.v20.sql.query.lang.Table;

import java.util.HashMap;
import java.util.Map;

/** Managing tables and aliases in an expression. For child expressions,
 * create a child context. */
public class ExpressionContext {


    private Map<String, Table> tablesByName = new HashMap<>();
    private Aliases aliases;
    private ExpressionContext parent;


    public ExpressionContext() {
        // This context becomes a child of the hidden root built here, so even its own getTable and
        // addTable calls are answered by that root.
        parent = new ExpressionContext( true );
        aliases = parent.aliases;
    }


    public ExpressionContext( ExpressionContext parent ) {
        this.parent = parent;
        aliases = parent.aliases;
    }


    private ExpressionContext( boolean dummy ) { 
        aliases = new Aliases( 1 );
    }


    /**
     * Returns the Table already registered under this name, or registers a new one and adds it to
     * select's FROM list; a second call with the same name returns the same Table and adds nothing
     * to FROM.
     */
    public Table getTable( String tableName, Column mainJoinColumn, String localJoinColumn, Delete select ) {
        Table table = tablesByName.get( tableName );
        if ( table == null ) {
            if ( parent != null ) {
                return parent.getTable( tableName, mainJoinColumn, localJoinColumn, select );
            }
            table = registerTable( tableName, mainJoinColumn, localJoinColumn, select );
            select.addFrom( table );
        }
        return table;
    }


    /**
     * Unlike getTable this skips the lookup, so a repeated name yields a fresh Table with a new
     * alias that replaces the earlier map entry and is added to FROM a second time.
     */
    public Table addTable( String tableName, Column mainJoinColumn, String localJoinColumn, Delete select ) {
        if ( parent != null ) {
            return parent.addTable( tableName, mainJoinColumn, localJoinColumn, select );
        }

        Table table = registerTable( tableName, mainJoinColumn, localJoinColumn, select );
        select.addFrom( table );
        return table;
    }


    private Table registerTable( String tableName, Column mainJoinColumn, String localJoinColumn, Delete select ) {

        String alias = null;
        // A statement whose isDelete returns true gets tables without aliases; otherwise the alias
        // is derived from the name minus its first character, e.g. "TCustomer" hands "Customer" to
        // createAlias.
        if ( ! select.isDelete() ) { 
            alias = aliases.createAlias( tableName.substring( 1 ) );  // strip first character
        }
        Table table = new Table( tableName, alias, mainJoinColumn, localJoinColumn );
        tablesByName.put( tableName, table );
        return table;
    }


    @Override
    public String toString() {
        return J.toString( this );
    }


}
