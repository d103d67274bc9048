package com.cyteto.v20.document.format;

import com.cyteto.v20.application.ApplicationValues;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.util.NiceBackgroundColors;

import java.util.HashMap;
import java.util.Map;

public class NiceColorsForDocumentTypes extends ValueBasedFormatsImpl implements ServerComponent {

   private static final long serialVersionUID = 1L;
  
   private NiceBackgroundColors niceColors;
   
   private Map<String, ValueBasedFormat> cache = new HashMap<String, ValueBasedFormat>();
   
   public NiceColorsForDocumentTypes( NiceBackgroundColors niceColors ) {
      this.niceColors = niceColors;
   }
   
	/**
	 * Evaluate the format of a value, using a background color derived from the hash code of
	 * the value's text.
	 * 
	 * @param value The value of interest
	 * @param variables Application local constants
	 * @return The formatting
	 */
	@Override
	public ValueBasedFormat evaluate( Value value, ApplicationValues variables ) {
		// Concatenation turns a null value into "null", so it still gets a color.
		String name = "" + value;
		ValueBasedFormat format = cache.get( name );
		if ( format == null ) {
		   // The color depends only on name.hashCode(), so equal texts always get the same color.
		   format = new SimpleColorFormat( niceColors.get( name.hashCode() ) );
		}
		return format;
	}
	
	@Override
	public void reload() {
	   // Empties the cache so formats are built again.
	   cache.clear();
	}

}
