package com.cyteto.v20.figures.base;

import com.cyteto.v20.figures.FigureFactory;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;

/**
 * A figure computed by a JavaFigure class ("java:" names); the figure object is its factory.
 * The document type is the name after "java:", parameters included.
 */
public class JavaFigureId extends FigureId {

    private static final long serialVersionUID = 1L;

    private final transient JavaFigure javaFigure;


    public JavaFigureId( JavaFigure javaFigure, FigureType figureType, FigureSource figureSource, String documentType ) {
        super( figureType + "_" + figureSource + "_" + documentType );
        this.javaFigure = javaFigure;
    }


    public FigureFactory createFactory() {
        javaFigure.setFigureId( this );
        return javaFigure;
    }

}
