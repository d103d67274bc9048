package com.cyteto.v20.sql.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An immutable piece of SQL code together with the values of its '?' parameters, in the order
 * in which they appear in the code. append and prepend return new instances, so the keyword
 * constants below can be shared.
 */
public class Sql {


    public static final Sql DELETE = new SimpleSql( "DELETE" );
    public static final Sql FROM = new SimpleSql( "FROM" );
    public static final Sql WHERE = new SimpleSql( "WHERE" );
    public static final Sql AS = new SimpleSql( "AS" );
    public static final Sql ON = new SimpleSql( "ON" );
    public static final Sql LEFT_OUTER_JOIN = new SimpleSql( "LEFT OUTER JOIN" );
    public static final Sql COMMA = new SimpleSql( "," );
    public static final Sql OPEN = new SimpleSql( "(" );
    public static final Sql CLOSE = new SimpleSql( ")" );
    public static final Sql NOT = new SimpleSql( "NOT" );
    public static final Sql IS = new SimpleSql( "IS" );
    public static final Sql IS_NOT = new SimpleSql( "IS NOT" );


    private final String code;
    private final List<Object> parameters;


    public Sql( String code, List<Object> parameters ) {
        this.code = code;
        this.parameters = Collections.unmodifiableList( new ArrayList<>( parameters ) );
    }


    public Sql( Sql original ) {
        this( original.code, original.parameters );
    }


    public String getCode() {
        return code;
    }


    /**
     * The values that the '?' markers of getCode() stand for, to be set on a prepared statement.
     */
    public List<Object> getParameters() {
        return parameters;
    }


    /**
     * Joins the code with a single blank; a null part leaves this one as it is.
     */
    public Sql append( Sql other ) {
        if ( other == null ) {
            return this;
        }
        List<Object> joined = new ArrayList<>( parameters );
        joined.addAll( other.parameters );
        return new Sql( join( code, other.code ), joined );
    }


    public Sql prepend( Sql other ) {
        if ( other == null ) {
            return this;
        }
        return other.append( this );
    }


    private static String join( String first, String second ) {
        if ( first.isEmpty() ) {
            return second;
        }
        if ( second.isEmpty() ) {
            return first;
        }
        return first + " " + second;
    }


}
