/*
 * Shared base for BddReader and BddWriter that supplies the UTF-8 charset and an XStream set up
 * for the BDD element names. Reader and writer both take their XStream from createXStream, so the
 * element aliases are the same on both sides.
 */
package com.cyteto.v20.document.bdd;

import com.cyteto.v20.util.xml.XStreamUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;

public class BddInOut {
	
	
	protected static Charset charset = Charset.forName("UTF-8"); 
	

	protected XStream createXStream() {
		XStream xStream = XStreamUtils.createXStream();
		xStream.processAnnotations( BddFileIno.class);
		xStream.processAnnotations( BddHeadRow.class);
		xStream.processAnnotations( BddColumn.class);
		xStream.processAnnotations( BddRow.class);
		xStream.processAnnotations( BddValue.class);
		// All types are denied first, then null, primitives and the listed classes are allowed, so
		// a stream can only produce objects of these types.
		xStream.addPermission( NoTypePermission.NONE );
		xStream.addPermission( NullPermission.NULL );
		xStream.addPermission( PrimitiveTypePermission.PRIMITIVES );
		xStream.allowTypes( new Class[] {
			String.class,
			ArrayList.class,
			LinkedList.class,
			BddFileIno.class,
			BddHeadRow.class,
			BddColumn.class,
			BddRow.class,
			BddValue.class
		} );
		return xStream;
	}
	
	
	
}
