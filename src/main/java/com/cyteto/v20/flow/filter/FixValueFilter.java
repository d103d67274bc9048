/*
 * Post-filter that writes a set of fixed field values onto each resulting data item. Each value is
 * stored as given, or, when expression evaluation is on, its string form is parsed as an
 * Expression and evaluated against the item. During evaluation the application's values serve as
 * variables when an application is present. A value that fails to parse is logged as an error and
 * stored unevaluated.
 */
package com.cyteto.v20.flow.filter;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ApplicationValues;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;

import java.util.HashMap;
import java.util.Map;

public class FixValueFilter extends PostFixFilter {

    /**
     * Maps each field name to its value; add writes into this same map, the one given to the
     * constructor.
     */
    private Map<String,Value> fixedValues;
    private boolean evaluateAsExpressions;
    private Map<String,Expression> expressionCache = new HashMap<>();


    public FixValueFilter( Target target, Map<String, Value> fixedValues ) {
        this( target, fixedValues, false );
    }


    public FixValueFilter( Target target, Map<String, Value> fixedValues, boolean evaluateAsExpressions ) {
        super( target );
        this.fixedValues = fixedValues;
        this.evaluateAsExpressions = evaluateAsExpressions;
    }


    @Override
    protected void postFilter( DataItem result, FlowContext context ) {

        // Empty variables are the fallback when evaluation is off or the context has no
        // application.
        ApplicationValues variables = new ApplicationValues();

        if ( evaluateAsExpressions && context.getApplication() != null ) {
            variables = context.getApplication().getApplicationValues();
        }

        FigureAgeDefinition maxAge = new FigureAgeDefinition( Double.MAX_VALUE );
        // Only a Document gives the parameter a document; any other DataItem yields a null one.
        FigureParam param = BasicParam.total( result instanceof Document ? (Document)result : null, false );

        for (Map.Entry<String,Value> entry : fixedValues.entrySet()) {

            String field = entry.getKey();
            Value value = entry.getValue();

            if ( evaluateAsExpressions) {

                Expression expression = getExpression( field, value, context );
                if ( expression != null ) {
                    try {
                        // If evaluation throws AccessException or DataNotFoundException, value
                        // keeps the raw fixed value and is stored as it is.
                        value = expression.eval( null, param, false, maxAge, variables ).getValue();
                    }
                    catch ( AccessException | DataNotFoundException ignored ) {}
                }
            }

            result.set( field, value );
        }
    }


    private Expression getExpression( String field, Value value, FlowContext context ) {

        Expression expression = expressionCache.get( field );

        // The string form of the Value is what gets parsed; on a ParseException null is returned,
        // so the caller stores the raw value.
        if (expression==null && !expressionCache.containsKey( field )) {
            try {
                expression = Expression.parse( ""+value );
            }
            catch ( ParseException ex ) {
                context.getLog().log( LogLevel.ERROR,
                        new LocalizedString( "Flow", "Invalid expression :'" + value + "'" ),
                        ex
                );
            }
        }

        return expression;
    }


    public void add( String field, Value value ) {
        fixedValues.put( field, value );
    }


    public boolean evalsExpressions() {
        return this.evaluateAsExpressions;
    }
}
