/*
 * Builds an ordered chain of PathSteps from a configuration node and runs a document collection
 * through it. The node's name is the starting type and its value the first target type; a child
 * node named after the current target, if present, supplies the next hop, and so on until no child
 * matches. Each hop becomes a default link-following step, a query step or a registered special
 * step. go() then feeds each step's output into the next one.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.util.SimpleNode;

import java.util.Vector;

class Path {
  
    /**
     * Holds PathStep objects in traversal order; index 0 is applied first.
     */
    protected Vector steps;

    /**
     * baseType stays the starting type, while targetType ends as the type reached by the last hop.
     */
    protected String baseType, targetType;

    public Path( Application server, SimpleNode config ) {

        steps = new Vector();

        // check template
        if ( Templates.getTemplate( server, server.getCurrentDatastoreName(), config.getName() ) != null ) {

            baseType = config.getName();

            targetType = config.getValue();

            // first step
            if ( getAttribute( config, "Special" ) != null ) {

                PathStep newStep;

                String special = getAttribute( config, "Special" );

                // For a Query step, TargetField falls back to the node's own name, and the node's
                // value becomes the queried document type.
                if ( special.equals( "Query" ) ) {

                    String targetField = getAttribute( config, "TargetField" );

                    if ( targetField == null ) {
                        targetField = config.getName();
                    }

                    newStep = PathStep.getQuery( config.getValue(), config.getAttribute( "SourceField" ), targetField );

                } else {
                    newStep = PathStep.getSpecial( baseType, config.getAttribute( "Special" ) );
                }

                if ( newStep == null ) {
                    server.handleException( new NullPointerException( "Pathstep is NULL!!!" ) );
                }

                steps.addElement( newStep );

            } else {

                PathStep newStep = PathStep.getDefault( baseType, targetType );

                if ( newStep == null ) {
                    server.handleException( new NullPointerException( "Pathstep is NULL!!!" ) );
                }

                steps.addElement( newStep );
            }

            // following steps
            while ( config.get( targetType ) != null ) { // there are more steps

                String oldTarget = targetType;
                targetType = config.get( targetType ).getValue();

                // followNode is fetched by the previous target after targetType has advanced, so
                // it is the child that describes this hop.
                SimpleNode followNode = config.get( oldTarget );

                // special?
                if ( getAttribute( followNode, "Special" ) != null ) { // yes

                    PathStep newStep;

                    String special = getAttribute( followNode, "Special" );
                    if ( special.equals( "Query" ) ) {

                        String targetField = getAttribute( followNode, "TargetField" );

                        if ( targetField == null ) {
                            targetField = followNode.getName();
                        }

                        newStep = PathStep.getQuery( followNode.getValue(), followNode.getAttribute( "SourceField" ), targetField );
                    } else {
                        // Special steps of later hops are still looked up under baseType.
                        newStep = PathStep.getSpecial( baseType, getAttribute( followNode, "Special" ) );
                    }

                    if ( newStep == null ) {
                        server.handleException( new NullPointerException( "Pathstep is NULL!!!" ) );
                    }

                    steps.addElement( newStep );

                    // Skips the default step below, so each hop adds exactly one step.
                    continue;
                }

                PathStep newStep = PathStep.getDefault( oldTarget, targetType );
                if ( newStep == null ) {
                    server.handleException( new NullPointerException( "Pathstep is NULL!!!" ) );
                }
                steps.addElement( newStep );
            }

        } else {
            server.handleException( new NullPointerException( "Predefined Paths in Charts are not implemented yet!" ) );
        }
    }

    /**
     * A null result from any step stays null through the remaining steps, since PathStep.doStep
     * returns null for null input; with no steps the input itself comes back.
     */
    public CollectionDocument go( CollectionDocument input, boolean checkAccess ) {
        CollectionDocument inputData = input;
        for ( int i = 0; i < stepCount(); i++ ) {
            inputData = doStep( i, inputData, checkAccess );
        }

        return inputData;
    }

    //	stepNumber =	0..n
    protected CollectionDocument doStep( int stepNumber, CollectionDocument inputData, boolean checkAccess ) {

        return ( (PathStep) steps.elementAt( stepNumber ) ).doStep( inputData, checkAccess );

    }

    //	getter
    public String getBaseType() {
        return baseType;
    }

    public String getTargetType() {
        return targetType;
    }

    public int stepCount() {
        return steps.size();
    }

    //	private helpers
    private String getAttribute( SimpleNode node, String name ) {
        // Returns null for a missing attribute, so callers can test presence with a null check.
        if ( !node.hasAttribute( name ) ) {
            return null;
        } else {
            return node.getAttribute( name );
        }
    }

    @Override
    public String toString() {
        return "Path " + this.baseType + " > " + this.targetType + " Steps: " + this.steps;
    }

}
