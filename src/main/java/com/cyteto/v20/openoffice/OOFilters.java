/*
 * Maps each Format to its OpenOffice export filter name and file extension, and maps an extension
 * back to its format. Static blocks fill these lookup tables once. propertiesForSave builds the
 * store property array, while guessFormat and getFormatByString resolve a format from a file name
 * or a string.
 */
package com.cyteto.v20.openoffice;

import com.sun.star.beans.PropertyValue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Some helper code for OpenOffice-Filternames
 */
public class OOFilters {
  
	public enum Format {
		ODT,
		WORD97,
		RTF,
		PDF,
		DOCX
	}
	private static Map <Format, String> filterNames = new HashMap <Format, String>();

	static {
	  filterNames.put(Format.WORD97, "MS Word 97");
	  filterNames.put(Format.RTF, "Rich Text Format");
	  filterNames.put(Format.PDF, "writer_pdf_Export");
	  filterNames.put(Format.ODT, "writer8");
	  
	  filterNames.put(Format.DOCX, "MS Word 2007 XML");
	}
	
	private static Map <Format, String> extensions = new HashMap <Format, String>();
	/**
	 * Reverse of extensions, built from it, so only extensions listed there can be resolved.
	 */
	private static Map <String, Format> formats = new HashMap <String, Format>();

	static {
	  extensions.put(Format.WORD97, "doc");
	  extensions.put(Format.RTF, "rtf");
	  extensions.put(Format.PDF, "pdf");
	  extensions.put(Format.ODT, "odt");
	  extensions.put(Format.DOCX, "docx");
	  
	  for (Map.Entry <Format, String> entry : extensions.entrySet()) {
	    formats.put(entry.getValue(), entry.getKey());
	  }
	}
	
	/**
	 * The format must not be null, since equals is called on it. The array has one entry,
	 * FilterName, except for PDF, which gets a second entry. For PDF the result is
	 * [FilterName=writer_pdf_Export, FilterData=[ExportBookmarksToPDFDestination=true]].
	 */
	public static PropertyValue[] propertiesForSave(Format format) {
	  PropertyValue[] properties = null;
	  int size = 1;
	  if (format.equals(Format.PDF)) {
	    size = 2;
	  }
    properties = new PropertyValue[size];
	  
	  properties[0] = new PropertyValue();
	  properties[0].Name = "FilterName";
	  properties[0].Value = filterNames.get(format);
	  
	  if (format.equals(Format.PDF)) {
	    PropertyValue [] filterData = new PropertyValue[1];
	    filterData[0] = new PropertyValue();
	    filterData[0].Name = "ExportBookmarksToPDFDestination";
	    filterData[0].Value = Boolean.valueOf(true);
	    
      properties[properties.length -1] = new PropertyValue();
      properties[properties.length -1].Name = "FilterData";
      properties[properties.length -1].Value = filterData;
	    
	  }
	  
	  return properties;
	}
	
	public static String getExtension(Format format) {
	  return extensions.get(format);
	}
	
	/**
	 * Uses the text after the last dot, lower-cased: "Report.DOCX" gives "docx" and DOCX. A name
	 * without a dot gives null, and "a.tar.gz" gives "gz", which is unmapped, so also null.
	 */
	public static Format guessFormat(File file) {
	  Format ret = null;
	  String extension = file.getName();
	  int sep = extension.lastIndexOf(".");
	  if (sep != -1) {
	    extension = extension.substring(sep+1).toLowerCase();
	    ret = formats.get(extension);
	  }
	  return ret;
	}

	/**
	 * Falls back to ODT for null or unknown input; "PDF" matches because it is lower-cased to
	 * "pdf".
	 */
	public static Format getFormatByString(String formatString) {
		Format ret = Format.ODT;
		if (formatString != null && formats.get(formatString.toLowerCase()) != null) {
			ret = formats.get(formatString.toLowerCase());
		}
		return ret;
	}
}
