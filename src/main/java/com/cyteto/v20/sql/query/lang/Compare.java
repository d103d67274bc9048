/*
 * Renders one binary comparison between two operands as SQL, optionally wrapped as NOT ( ... ).
 * The comparator chooses the SQL operator; equality and inequality against a null literal become
 * IS and IS NOT, and a Column on the right side is converted with forReference before rendering.
 * equal and notEqual are shorthand factories for the non-negated forms.
 */
package com.cyteto.v20.sql.query.lang;

import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.sql.query.SimpleSql;
import com.cyteto.v20.sql.query.Sql;

public class Compare implements Exp {


    private boolean negate;
    private Operand operand1;
    /**
     * Declared as Object, but the constructor only ever assigns a Comparator.Type, and toSql
     * matches it with == against the enum constants.
     */
    private Object comparator;
    private Operand operand2;


    public Compare( boolean negate,
                    Operand operand1,
                    Comparator.Type comparator,
                    Operand operand2 ) {

        this.negate = negate;
        this.operand1 = operand1;
        this.comparator = comparator;
        this.operand2 = operand2;

    }


    @Override
    public Sql toSql() {

        Sql compare = null;

        if ( comparator == Comparator.Type.Equal ) {
            // In SQL, a = NULL is never true, so a null literal switches the operator and renders
            // e.g. a IS NULL.
            if ( operand2 instanceof Literal && ((Literal)operand2).isNull() ) {
                compare = Sql.IS;
            } else {
                compare = new SimpleSql( "=" );
            }
        } else if ( comparator == Comparator.Type.NotEqual ) {
            if ( operand2 instanceof Literal && ((Literal)operand2).isNull() ) {
                compare = Sql.IS_NOT;
            } else {
                compare = new SimpleSql( "<>" );
            }
        } else if ( comparator == Comparator.Type.Less ) {
            compare = new SimpleSql( "<" );
        } else if ( comparator == Comparator.Type.LessOrEqual ) {
            compare = new SimpleSql( "<=" );
        } else if ( comparator == Comparator.Type.Greater ) {
            compare = new SimpleSql( ">" );
        } else if ( comparator == Comparator.Type.GreaterOrEqual ) {
            compare = new SimpleSql( ">=" );
        } else if ( comparator == Comparator.Type.StartsWith ) {
            // StartsWith, EndsWith and ContainsText all render as LIKE, so any difference between
            // them has to come from the right operand's SQL.
            compare = new SimpleSql( "LIKE" );
        } else if ( comparator == Comparator.Type.EndsWith ) {
            compare = new SimpleSql( "LIKE" );
        } else if ( comparator == Comparator.Type.ContainsText ) {
            compare = new SimpleSql( "LIKE" );
        }

        Sql sql = new Sql( operand1.toSql() );
        sql = sql.append( compare );

        Operand op2 = operand2;
        if ( op2 instanceof Column ) {
            // Only the right-hand side is converted; operand1 is rendered as given.
            op2 = ((Column)op2).forReference();
        }
        sql = sql.append( op2.toSql() );

        // The order of the prepends matters: OPEN goes on first and NOT ahead of it, giving NOT (
        // a < b ).
        if ( negate ) {
            sql = sql.prepend( Sql.OPEN );
            sql = sql.append( Sql.CLOSE );
            sql = sql.prepend( Sql.NOT );
        }

        return sql;

    }


    @Override
    public String toString() {
        return toSql().getCode();
    }
    


    public static Compare equal( Operand op1, Operand op2 ) {
        return new Compare( false, op1, Comparator.Type.Equal, op2 );
    }


    public static Compare notEqual( Operand op1, Operand op2 ) {
        return new Compare( false, op1, Comparator.Type.NotEqual, op2 );
    }


}
