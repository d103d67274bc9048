/*
 * Carries what a script run needs as inputs: application, optional document, view, output writer,
 * and evaluation and condition contexts. It also holds slots for results (a value list, a single
 * value, a condition flag, an evaluation result and a generic result) and a free name-to-object
 * map. Constructors derive what they can: a view yields its document, and the document yields its
 * application. Application, writer and view are transient, so they are null after deserialization.
 * CompiledBshClass sets the interpreter before each run.
 */
package com.cyteto.v20.scripting.bsh;

import bsh.Interpreter;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.EvaluationContext;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.views.OverviewView;
import com.cyteto.v20.util.autonumber.AutoNumberScriptContext;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * Context parameters for interactive scripts with an application and current
 * document handle (optional).
 * 
 */
public class ContextParameters
        implements ApplicationComponent, Iterable<String>, Serializable {

	private static final long serialVersionUID = 1L;

	private transient Application application;
    private transient PrintWriter out;

    private Document document;
    private EvaluationContext evaluationContext;
    private transient View view;
    private Object source;
    private String sourceField;
    private ValueList resultCollection;
    private Value resultValue;


    /**
     * The view must be non-null and return a non-null document, because the document's application
     * is read directly.
     */
    public ContextParameters(View view) {
    	
        this.view = view;
        this.document = view.getDocument();
        this.application = document.getApplication();
        
    }

    /**
     * Without a writer, out() falls back to standard output.
     */
    public ContextParameters( View view, PrintWriter out ) {
    	
        this( view );
        this.out = out;
        
    }

    /**
     * Document and view stay null, so getSoureType reports UNDEFINED until they are set.
     */
    public ContextParameters( Application application ) {
    	
        this.application = application;
        
    }

    /**
     * The document must be non-null; its application is taken from it.
     */
    public ContextParameters(Document document) {

        this.document = document;
        this.application = document.getApplication();
        
    }

    /**
     * All fields are null and the data map is empty; callers fill them through setters or put.
     */
    public ContextParameters() {
        // Standard constructor
    }


    /**
     * @return the application
     */
    public Application getApplication() {
        return application;
    }

    /**
     * @param application the application to set
     */
    public void setApplication( Application application ) {
        this.application = application;
    }

    /**
     * @return the document
     */
    public Document getDocument() {
        return document;
    }

    /**
     * @param document the document to set
     */
    public void setDocument( Document document ) {
        this.document = document;
    }

    
    public void setEvaluationContext( EvaluationContext context ) {
    	evaluationContext = context;
    }
    
    public EvaluationContext getEvaluationContext() {
    	return evaluationContext;
    }


    /**
     * @return the view
     */
    public View getView() {
        return view;
    }

    
    /**
     * @param view the view to set
     */
    public void setView( View view ) {
        this.view = view;
    }


    /**
     * Lower-case alias of {@link #getView()}.
     * 
     * @deprecated use {@link #getView()}
     */
    @Deprecated
    public View getview() {

        return getView();

    }


    /**
     * Lower-case alias of {@link #setView(View)}.
     * 
     * @deprecated use {@link #setView(View)}
     */
    @Deprecated
    public void setview( View view ) {

        setView( view );

    }


    /**
     * @return the source
     */
    public Object getSource() {
        return source;
    }

    /**
     * @param source the source to set
     */
    public void setSource( Object source ) {
        this.source = source;
    }


    /**
     * @return the sourceField
     */
    public String getSourceField() {
        return sourceField;
    }

    /**
     * @param sourceField the sourceField to set
     */
    public void setSourceField( String sourceField ) {
        this.sourceField = sourceField;
    }

    /**
     * An overview view wins first. Next comes FIELD, when sourceField names a value the document
     * has. Example: a document with sourceField "amount" but no such value gives DOCUMENT. With no
     * document at all, the result is UNDEFINED.
     */
    public SourceType getSoureType() {
        if( (this.view != null) && (this.view instanceof OverviewView) ) {
            return SourceType.OVERVIEW;
        }
        else {
            if( (document != null) && (sourceField != null) && document.hasValue( sourceField ) ) {
                return SourceType.FIELD;
            }
            else {
                return (document != null) ? SourceType.DOCUMENT : SourceType.UNDEFINED;
            }
        }
    }

    public PrintWriter out() {
        // Each call without a writer creates a new PrintWriter on System.out without autoflush, so
        // text appears only once that writer is flushed.
        return (out == null) ? new PrintWriter( System.out ) : out;
    }
    public ValueList getResultCollection() {
        return resultCollection;
    }

    /**
     * Forwards to setResultCollection, so both setters fill the same field.
     */
    @Deprecated
    public void setCollection( ValueList collection ) {
        this.setResultCollection( collection );
    }

    public void setResultCollection( ValueList resultCollection ) {
        this.resultCollection = resultCollection;
    }

    public Value getResultValue() {
        return resultValue;
    }

    public void setResultValue( Value value ) {
        this.resultValue = value;
    }

    /**
     * Stays false unless a script sets it.
     */
    private boolean conditionResult = false;
    public boolean getConditionResult(){
        return conditionResult;
    }
    public void setConditionResult( boolean condresult ) {
        conditionResult = condresult;
    }
    
    private EvaluationResult evaluationResult = null;
    public EvaluationResult getEvaluationResult(){
        return evaluationResult;
    }
    public void setEvaluationResult( EvaluationResult evaluationResult ) {
        this.evaluationResult = evaluationResult;
    }
    
    
    private Lifetime lifetime; //used to persist objects from script to script
    public Lifetime getLifetime() { 
        return lifetime;
    }
    public void setLifetime( Lifetime lifetime ) { 
        this.lifetime = lifetime;
    }
    
    /**
     * This is overwritten by CompiledBshClass.execute, so it refers to the interpreter of the most
     * recent run.
     */
    private Interpreter interpreter;
    public Interpreter getInterpreter() {
        return interpreter;
    }
    public void setInterpreter( Interpreter interpreter ) {
        this.interpreter = interpreter;
    }
    
    private AutoNumberScriptContext autoNumberScriptContext;
    public AutoNumberScriptContext getAutoNumberScriptContext() { 
        return autoNumberScriptContext;
    }
    public void setAutoNumberScriptContext( AutoNumberScriptContext anContext ) { 
        this.autoNumberScriptContext = anContext;
    }

    /**
     * A HashMap: putting an existing name replaces its value, null names and values are accepted,
     * and an unknown name reads as null.
     */
    private Map<String,Object> data = new HashMap<>();
    
    public <T> void put( String name, T obj ) {
        
        data.put( name, obj );
        
    }
    
    
    /**
     * The cast is unchecked, so a wrong expected type fails with ClassCastException where the
     * caller assigns the result.
     */
    @SuppressWarnings( "unchecked" )
    public <T> T get( String name ) {
        
        return (T)data.get( name );
        
    }
    
    
    /**
     * Returns the map's live key set: later puts show up in it, and removing a name from it
     * removes the entry.
     */
    public Collection<String> getNames() {
        
        return data.keySet();
        
    }

    
    /**
     * Iteration follows HashMap order, which is unspecified.
     */
    public Iterator<String> iterator() {
        
        return data.keySet().iterator();
        
    }
    

    
    /**
     * Condition context is required to pass data to conditions (like the
     * current {@link EvaluationContext}).
     */
    private ConditionContext conditionContext;
    
    
    public ConditionContext getConditionContext() {
        return this.conditionContext;
    }
    
    
    public void setConditionContext( ConditionContext context ) {
        this.conditionContext = context;
    }
    
    
    
    private Object result;
    
    
    /**
     * Uses the same unchecked cast as get, so the caller's expected type decides the check.
     */
    @SuppressWarnings( "unchecked" )
    public <T> T getResult() {
        
        return (T)this.result;
        
    }
    
    
    public <T> void setResult( T result ) {
        
        this.result = result;
        
    }


}
