/*
 * Holds the UTF-8 charset and builds an XStream from the shared utility, registering the alias
 * annotations of the header, row and cell classes so their XML names apply.
 */
package com.cyteto.v20.report.brd;

import com.cyteto.v20.util.xml.XStreamUtils;
import com.thoughtworks.xstream.XStream;

import java.nio.charset.Charset;

public class BrdInOut {

    protected static Charset charset = Charset.forName( "UTF-8" ); 
    
    /**
	 * Create and configure XStream for this.
	 * @return the XStream.
	 */
    protected XStream createXStream() {
        XStream xStream = XStreamUtils.createXStream();
        xStream.processAnnotations( BrdHeader.class );
        xStream.processAnnotations( BrdRow.class );
        xStream.processAnnotations( BrdCell.class );
        return xStream;
    }
    
}
