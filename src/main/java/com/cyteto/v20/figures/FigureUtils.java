package com.cyteto.v20.figures;

/**
 * Tells the kinds of figure names apart by their prefix.
 */
public class FigureUtils {

    /**
     * "expression:" followed by an expression over the document's fields.
     */
    public static boolean isExpression( String figureName ) {
        return figureName != null && figureName.startsWith( "expression:" );
    }


    /**
     * "bshclass:" followed by a script below scripts/.
     */
    public static boolean isBsh( String figureName ) {
        return figureName != null && figureName.startsWith( "bshclass:" );
    }


    /**
     * "java:" followed by the name of a JavaFigure class.
     */
    public static boolean isJava( String figureName ) {
        return figureName != null && figureName.startsWith( "java:" );
    }

}
