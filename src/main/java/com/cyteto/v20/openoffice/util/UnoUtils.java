package com.cyteto.v20.openoffice.util;

import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XModel;
import com.sun.star.io.IOException;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.uri.ExternalUriReferenceTranslator;
import com.sun.star.util.CloseVetoException;
import com.sun.star.util.XCloseable;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class UnoUtils {


	
	
	/**
	 * Opens a document in a new frame with its property 'Hidden' set to false.
	 * @param xComponentContext
	 * @param xDesktop
	 * @param documentFile
	 * @throws IOException
	 * @throws com.sun.star.lang.IllegalArgumentException
	 */
	public static void openDocument( 
			XComponentContext xComponentContext, 
			XDesktop xDesktop, 
			File documentFile ) throws IOException, com.sun.star.lang.IllegalArgumentException {

		
		XComponentLoader xComponentLoader =
			(XComponentLoader)UnoRuntime.queryInterface(
				XComponentLoader.class, xDesktop );
		
		PropertyValue[] myProperties = new PropertyValue[1];
		myProperties[0] = new PropertyValue();
		myProperties[0].Name   = "Hidden";
		myProperties[0].Value  = Boolean.valueOf(false);
	
		xComponentLoader.loadComponentFromURL(             
			UnoUtils.createUNOFileURL( xComponentContext, documentFile ),
			"_blank",
			0,
			myProperties );
	
	}
	
	
	
    /*****************************************************************************
    * Function: createUNOFileURL
    * -----------------------------------------------------------------------------
    * Converts an ordinary file URL into an UNO compatible file URL pointing to the
    * same file. That means some characters with reserved semantics were replaced
    * with others without reserved semantics.
    *
    * Warning:
    * Doesn't check if the given URL points to an valid file or shorten unnecessary
    * path segments like "../".
    *
    * Parameters:
    * file: The file.
    *
    * Return Value:
    * The file URL as an UNO compatible file URL. Returns an empty String if
    * the input file cannot be converted into an UNO compatible file URL
    ****************************************************************************/
	public static String createUNOFileURL( XComponentContext xComponentContext, File file ) {
	    
		URL file2url = null;
	    
	    try{
	        file2url = file.toURI().toURL();
	    } catch( MalformedURLException e ){
	        System.out.println( e );
	    }
	    
	    String myUNOFileURL = ExternalUriReferenceTranslator.create( xComponentContext ).translateToInternal( file2url.toExternalForm() );
	    if( myUNOFileURL.length() == 0 && file.getAbsoluteFile().length() > 0 ){
	        System.out.println( "File URL conversion faild. Filelocation contains illegal characters: " + file.getAbsoluteFile() );
	    }
	    return myUNOFileURL;
	    
	}
	
	
	
    /*****************************************************************************
    * Function: close
    * -----------------------------------------------------------------------------
    * Closes a previously opened component.
    *
    * Parameters:
    * xComponent - The Component to be closed.
    ****************************************************************************/
    public static void close( XComponent xComponent )
    {
       XModel xModel = (XModel)UnoRuntime.queryInterface( XModel.class, xComponent );
       if( xModel!=null ){

          XCloseable xCloseable = (XCloseable)UnoRuntime.queryInterface( XCloseable.class, xModel );
          if( xCloseable!=null ){
             try{
                 xCloseable.close( true );
             } catch( CloseVetoException e ){}
          } else {
             try{
	             XComponent xDisposeable = (XComponent)UnoRuntime.queryInterface( XComponent.class, xModel );
	             xDisposeable.dispose();
	         } catch( Exception e )
	         {}
          }
       }
    }
	
	

	


	


}
