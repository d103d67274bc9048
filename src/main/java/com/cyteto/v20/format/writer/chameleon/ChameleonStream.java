/*
 * Shares one charset and one XStream setup between ChameleonWriter and ChameleonReader. This way
 * both sides agree on the XML encoding and on the annotation-driven aliases of the configuration,
 * token and closer classes.
 */
package com.cyteto.v20.format.writer.chameleon;

import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.Document;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.writer.WriterConfiguration;
import com.cyteto.v20.util.xml.XStreamUtils;
import com.thoughtworks.xstream.XStream;

import java.nio.charset.Charset;

public class ChameleonStream {
	
	
	
	public static Charset charset = Charset.forName( "UTF-8" );
	
	
	
	public static XStream createXStreamForChameleon() {
		
		XStream xStream = XStreamUtils.createXStream();
		
		xStream.processAnnotations( WriterConfiguration.class );
		
		xStream.processAnnotations( Document.class );
		xStream.processAnnotations( Table.class );
		xStream.processAnnotations( Cell.class );
		xStream.processAnnotations( SimpleCell.class );
		xStream.processAnnotations( Text.class );
		
		// Closer must be registered as well, because the writer emits Closer markers between
		// tokens and the reader has to map their short alias back to the class.
		xStream.processAnnotations( Closer.class );
		
		return xStream;
		
	};

}
