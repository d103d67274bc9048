/*
 * Converts an APT text file to another document format by building an argument list and passing it
 * to the converter's Driver.main, adding the format's extension to the output file name when it is
 * missing. Helpers map a Format to its extension and a loose string to a Format, with HTML as the
 * fallback.
 */
package com.cyteto.v20.util.apt;

import fr.pixware.apt.convert.Driver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AptUtils {

    public static enum Format { HTML, PS, PDF, SGML, XML, RTF, TEX }

    public static void aptconvert( File infile,
                                   File outfile,
                                   Format format,
                                   boolean toc, boolean index ) throws IOException {

        // with trailing point!
        String extension = "." + getExtenstion( format );

        // The check is case-sensitive, so "report" with PDF becomes "report.pdf", but "report.PDF"
        // becomes "report.PDF.pdf".
        if( ! outfile.getName().endsWith( extension ) ) {
            outfile = new File( outfile.getParentFile() , outfile.getName() + extension );
        }
        
        List<String> args = new ArrayList<>();

        // Each optional flag is added only when requested, ahead of the fixed "-pi" options and
        // the two paths.
        if( toc ) {
            args.add( "-toc" );
        }

        if( index ) {
            args.add( "-index" );
        }

        args.add( "-pi" );
        args.add( "html" );
        args.add( "showTitle" );
        args.add( "yes" );

        args.add( outfile.getAbsolutePath() );

        args.add( infile.getAbsolutePath() );

        Driver.main( args.toArray( new String[ args.size() ] ) );

    }

    
    public static String getExtenstion( Format format ) { 
    	
    	switch( format ) { 
    	case HTML : return "html";
    	case PS : return "ps";
    	case PDF : return "pdf";
    	case SGML : return "sgml";
    	case XML : return "xml";
    	case RTF : return "rtf";
    	case TEX : return "tex";
    	default : return "html";
    	}
    	
    }
    
    
    public static Format getFormatFromString( String formatString ) { 

    	// Null or blank input becomes "" and falls through to HTML.
    	formatString = formatString == null ? "" : formatString.trim().toLowerCase();
    	
    	// Checks run in this order, so any string ending in "ps", such as "eps", yields PS.
    	if( formatString.endsWith( "ps" ) ) { 
    		return Format.PS;
    	}
    	if( formatString.endsWith( "pdf" ) ) { 
    		return Format.PDF;
    	}
    	if( formatString.endsWith( "rtf" ) ) { 
    		return Format.RTF;
    	}
    	if( formatString.endsWith( "sgml" ) ) { 
    		return Format.SGML;
    	}
    	if( formatString.endsWith( "sgm" ) ) { 
    		return Format.SGML;
    	}
    	if( formatString.endsWith( "xml" ) ) { 
    		return Format.XML;
    	}
    	if( formatString.endsWith( "tex" ) ) { 
    		return Format.TEX;
    	}
    	return Format.HTML;
    	

    }
    

}
