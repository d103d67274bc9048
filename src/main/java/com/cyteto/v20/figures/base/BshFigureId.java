/*
 * Identifies a figure computed by a bsh script and creates a factory for that script file.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.figures.FigureFactory;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;

import java.io.File;

/**
 * A figure computed by a bsh script ("bshclass:" names); it brings its own factory.
 */
public class BshFigureId extends FigureId {

    private static final long serialVersionUID = 1L;

    private final File bshFile;


    public BshFigureId( File bshFile, FigureType figureType, FigureSource figureSource, String documentType ) {
        // Type "bsh", source "figure" and path "scripts/a.bsh" give "bsh_figure_scripts/a.bsh".
        // documentType is not part of the text, so ids that differ only in document type are
        // equal.
        super( figureType + "_" + figureSource + "_" + bshFile.getPath() );
        this.bshFile = bshFile;
    }


    public FigureFactory createFactory() {
        return new BshFigureFactory( bshFile, this );
    }

}
