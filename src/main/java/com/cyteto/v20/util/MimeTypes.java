package com.cyteto.v20.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Mime types are a way to specify the content type of a piece of data, e.g. a
 *  file. Most user agents (web browers etc.) require a mime type for correct
 *  recognition, especially if data is transmitted over the wire.
 * 
 *  This class allows to associate a mime type to a certain file extension. The
 *  standard mime types are pre-loaded. {@link #extractMimeType(String)}
 *  simplifies reading of content type headers.
 *  
 */
public class MimeTypes {
	
	
	
	public static Map<String, String> mimeTypeByExtension = new HashMap<> ();
	public static Map<String, String> mainExtensionByMimeType = new HashMap<> ();
	public static Map<String, Set<String>> extensionsByMimeType = new HashMap<> ();
	
	
	
	/** retrieve the mime type for a certain file name. Note that only the file
	 * 	name extension is looked up, i.e. the character sequence after the last
	 * 	dot in the file name. The lookup is case insensitive, i.e.
	 *  <code>moVIE.AvI</code> will result in <code>video/x-msvideo</code>.
	 * 
	 *  @param	fileName	the file name to be looked up
	 *  @return	the found mime type or <code>application/octet-stream</code>
	 * 			if no mime type can be found (generic binary).
	 */
	
	public static String getMimeType (String fileName) {
		
		// Unknown, missing or null names all fall back to this generic binary type.
		String result = "application/octet-stream";
		
		if (fileName != null) {
			
			int index = fileName.lastIndexOf ('.');
			
			// Requires the dot after the first character, so a name like ".profile" has no
			// extension here and gets the fallback. A trailing dot yields an empty extension,
			// which is not in the map.
			if (index > 0) {
				
				String extension = fileName.substring (index + 1);
				// Keys are matched in lower case, so an entry registered with upper-case letters
				// is never reached through this method.
				extension = extension.toLowerCase ();
				String mimeType = mimeTypeByExtension.get (extension);
				
				if (mimeType != null)
					result = mimeType;
				
			}
			
		}
		
		return result;
		
	}
	
	
	
	/** retrieve a file extension for a certain mime type. If the mime type is
	 *  ambiguous, the most common extension is chosen. This is not done
	 *  automatically, but defined in the central map. If there isn't an
	 *  explicit mapping, the main extension is the only one. If there are
	 *  several reasonable extensions, <code>txt</code> is returned.
	 *  
	 *  @param	mimeType	the mime type
	 *  @return	the extension for that type
	 */
	
	public static String getMainExtensionForMimeType (String mimeType) {
		
		if (mimeType != null) {
			
			// An explicit main extension wins. Otherwise a type with exactly one extension uses
			// it. Null, unknown and ambiguous types all get "txt". For example, "image/jpeg" gives
			// "jpg", but "image/tiff" has both "tif" and "tiff" and no main entry, so it gives
			// "txt".
			String extension = mainExtensionByMimeType.get (mimeType);
			
			if (extension == null) {
				
				Set<String> extensions = getExtensionsForMimeType (mimeType);
				
				if (extensions.size () == 1)
					extension = extensions.iterator ().next ();
				
			}
			
			if (extension != null)
				return extension;
			
		}
		
		return "txt";
			
	}
	
	
	
	/** retrieve all defined extensions for a certain mime type
	 *  
	 *  @param	mimeType	the mime type
	 *  @return	the known extensions
	 */
	
	public static Set<String> getExtensionsForMimeType (String mimeType) {
		
		if (mimeType != null) {
		
			// The returned set is the one stored in the registry, so callers must not modify it.
			// Unknown or null types get an immutable empty set.
			Set<String> extensions = extensionsByMimeType.get (mimeType);
			
			if (extensions != null)
				return extensions;
			
		}
		
		return Collections.emptySet ();
		
	}
	
	
	
	/**
	 * Registers an extension without making it the main one for its type.
	 */
	private static void set (String extension, String mimeType) {
		
		set (extension, mimeType, false);
		
	}
	
	
	
	/**
	 * Later calls overwrite earlier ones. An extension maps to the type of its last call, and a
	 * type's main extension is the last one flagged true. The earlier type still lists the
	 * extension in extensionsByMimeType, so the two maps need not agree. For example, "xls" looks
	 * up as "application/x-msexcel" but is still listed under "application/excel".
	 */
	private static void set (String extension, String mimeType,
			boolean isMainExtension) {
		
		// Both values are trimmed, so a padded entry such as "xl " is stored as "xl".
		extension = extension.trim ();
		mimeType = mimeType.trim ();
		
		mimeTypeByExtension.put (extension, mimeType);
		Set<String> extensions = extensionsByMimeType.get (mimeType);
		
		if (extensions == null) {
			
			extensions = new HashSet<> ();
			extensionsByMimeType.put (mimeType, extensions);
			
		}
		
		extensions.add (extension);
		
		if (isMainExtension)
			mainExtensionByMimeType.put (mimeType, extension);
		
	}
	
	
	
	/** extract the first mime type found in a header. The string is split by
	 * 	semicolons. If a known mime type is found, it is returned. Otherwise
	 * 	the first part of the string. Extracting such string is useful, because
	 * 	mime types are sometimes provided in HTTP headers together with more
	 * 	attributes like the character set:
	 * 	<code>text/json;charset=UTF-8</code>.
	 * 
	 * 	@param	contentType	the content type HTTP header value
	 * 	@return	the mime type within that header value
	 * 
	 */
	
	public static String extractMimeType (String contentType) {
		
		if (contentType != null) {
			
			String firstSplit = null;
			
			// Takes the first part, in order, that is a registered type, matched case-sensitively.
			// Otherwise it returns the first trimmed part. "charset=UTF-8; text/html" gives
			// "text/html", and "foo/bar;q=1" gives "foo/bar". An empty string gives "".
			for (String split : contentType.split (";")) {
				
				split = split.trim ();
				
				if (extensionsByMimeType.containsKey (split)) {
					
					return split;
					
				}
				
				if (firstSplit == null)
					firstSplit = split;
				
			}
			
			return firstSplit;
			
		} else {
			
			// Null input returns null.
			return contentType;
			
		}
		
	}
	
	
	
	static {
		
		set ("txt", "text/plain", true);
		set ("html", "text/html", true);
		set ("htm", "text/html");
		set ("css", "text/css");
		set ("gif", "image/gif", true);
		set ("jpg", "image/jpeg", true);
		set ("jpe", "image/jpeg");
		set ("jpeg", "image/jpeg");
		set ("png", "image/png");
		set ("ico", "image/x-icon");
		set ("svg", "image/svg+xml");
		set ("java", "text/plain");
		set ("body", "text/html");
		set ("rtx", "text/richtext");
		set ("tsv", "text/tab-separated-values");
		set ("etx", "text/x-setext");
		set ("ps", "application/x-postscript");
		set ("class", "application/java");
		set ("csh", "application/x-csh");
		set ("sh", "application/x-sh");
		set ("tcl", "application/x-tcl");
		set ("tex", "application/x-tex");
		set ("texinfo", "application/x-texinfo");
		set ("texi", "application/x-texinfo");
		set ("t", "application/x-troff");
		set ("tr", "application/x-troff");
		set ("roff", "application/x-troff");
		set ("man", "application/x-troff-man");
		set ("me", "application/x-troff-me");
		set ("ms", "application/x-wais-source");
		set ("src", "application/x-wais-source");
		set ("zip", "application/zip");
		set ("bcpio", "application/x-bcpio");
		set ("cpio", "application/x-cpio");
		set ("gtar", "application/x-gtar");
		set ("shar", "application/x-shar");
		set ("sv4cpio", "application/x-sv4cpio");
		set ("sv4crc", "application/x-sv4crc");
		set ("tar", "application/x-tar");
		set ("ustar", "application/x-ustar");
		set ("dvi", "application/x-dvi");
		set ("hdf", "application/x-hdf");
		set ("latex", "application/x-latex");
		set ("bin", "application/octet-stream");
		set ("oda", "application/oda");
		set ("pdf", "application/pdf", true);
		// Re-registers "ps" under another type. Lookups of "ps" now return this type, and it
		// becomes the main extension of "application/postscript".
		set ("ps", "application/postscript", true);
		set ("eps", "application/postscript");
		set ("ai", "application/postscript");
		set ("rtf", "application/rtf");
		set ("nc", "application/x-netcdf");
		set ("cdf", "application/x-netcdf");
		set ("cer", "application/x-x509-ca-cert");
		set ("exe", "application/octet-stream");
		set ("gz", "application/x-gzip");
		set ("Z", "application/x-compress");
		set ("z", "application/x-compress");
		set ("hqx", "application/mac-binhex40");
		set ("mif", "application/x-mif");
		set ("ief", "image/ief");
		set ("tiff", "image/tiff");
		set ("tif", "image/tiff");
		set ("ras", "image/x-cmu-raster");
		set ("pnm", "image/x-portable-anymap");
		set ("pbm", "image/x-portable-bitmap");
		set ("pgm", "image/x-portable-graymap");
		set ("ppm", "image/x-portable-pixmap");
		set ("rgb", "image/x-rgb");
		set ("xbm", "image/x-xbitmap");
		set ("xpm", "image/x-xpixmap");
		set ("xwd", "image/x-xwindowdump");
		set ("au", "audio/basic");
		set ("snd", "audio/basic");
		set ("aif", "audio/x-aiff");
		set ("aiff", "audio/x-aiff");
		set ("aifc", "audio/x-aiff");
		set ("wav", "audio/x-wav", true);
		set ("mpeg", "video/mpeg");
		set ("mpg", "video/mpeg", true);
		set ("mpe", "video/mpeg");
		set ("mp4", "video/mp4");
		set ("qt", "video/quicktime");
		set ("mov", "video/quicktime");
		set ("avi", "video/x-msvideo", true);
		set ("movie", "video/x-sgi-movie");
		set ("avx", "video/x-rad-screenplay");
		set ("wrl", "x-world/x-vrml");
		set ("mpv2", "video/mpeg2");
		set ("xls", "application/x-excel");
		set ("eml", "message/rfc822");
		set ("ics", "text/calendar");
		set ("diff", "text/plain");
		
		// OpenOffice
		set ("odt", "application/vnd.oasis.opendocument.text", true);
		set ("odp", "application/vnd.oasis.opendocument.presentation", true);
		set ("ods", "application/vnd.oasis.opendocument.spreadsheet", true);
		set ("odc", "application/vnd.oasis.opendocument.chart", true);
		set ("odf", "application/vnd.oasis.opendocument.formula", true);
		set ("odb", "application/vnd.oasis.opendocument.database", true);
		set ("odi", "application/vnd.oasis.opendocument.image", true);
		set ("odg", "application/vnd.oasis.opendocument.graphics", true);
		
		// MS Office
		set ("doc", "application/msword", true);
		set ("dot", "application/msword");
		set ("xl ", "application/excel");
		set ("xla", "application/excel");
		set ("xla", "application/x-excel");
		set ("xla", "application/x-msexcel");
		set ("xlb", "application/excel");
		set ("xlb", "application/vnd.ms-excel");
		set ("xlb", "application/x-excel");
		set ("xlc", "application/excel");
		set ("xlc", "application/vnd.ms-excel");
		set ("xlc", "application/x-excel");
		set ("xld", "application/excel");
		set ("xld", "application/x-excel");
		set ("xlk", "application/excel");
		set ("xlk", "application/x-excel");
		set ("xll", "application/excel");
		set ("xll", "application/vnd.ms-excel");
		set ("xll", "application/x-excel");
		set ("xlm", "application/excel");
		set ("xlm", "application/vnd.ms-excel");
		set ("xlm", "application/x-excel");
		set ("xls", "application/excel");
		// Each of these calls makes "xls" the main extension of its own type, and the type lookup
		// for "xls" ends at the last one.
		set ("xls", "application/vnd.ms-excel", true);
		set ("xls", "application/x-excel", true);
		set ("xls", "application/x-msexcel", true);
		set ("xlt", "application/excel");
		set ("xlt", "application/x-excel");
		set ("xlv", "application/excel");
		set ("xlv", "application/x-excel");
		set ("xlw", "application/excel");
		set ("xlw", "application/vnd.ms-excel");
		set ("xlw", "application/x-excel");
		set ("xlw", "application/x-msexcel");
		set ("pot", "application/mspowerpoint");
		set ("pot", "application/vnd.ms-powerpoint");
		set ("ppa", "application/vnd.ms-powerpoint");
		set ("pps", "application/mspowerpoint");
		set ("pps", "application/vnd.ms-powerpoint");
		set ("ppt", "application/mspowerpoint", true);
		set ("ppt", "application/powerpoint", true);
		set ("ppt", "application/vnd.ms-powerpoint", true);
		set ("ppt", "application/x-mspowerpoint", true);
		set ("ppz", "application/mspowerpoint");
		
		// MS Office 2007
		set ("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		set ("dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
		set ("docm", "application/vnd.ms-word.document.macroEnabled.12");
		set ("dotm", "application/vnd.ms-word.template.macroEnabled.12");
		set ("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		set ("xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
		set ("xlsm", "application/vnd.ms-excel.sheet.macroEnabled.12");
		set ("xltm", "application/vnd.ms-excel.template.macroEnabled.12");
		set ("xlam", "application/vnd.ms-excel.addin.macroEnabled.12");
		set ("xlsb", "application/vnd.ms-excel.sheet.binary.macroEnabled.12");
		set ("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		set ("potx", "application/vnd.openxmlformats-officedocument.presentationml.template");
		set ("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
		set ("ppam", "application/vnd.ms-powerpoint.addin.macroEnabled.12");
		set ("pptm", "application/vnd.ms-powerpoint.presentation.macroEnabled.12");
		set ("potm", "application/vnd.ms-powerpoint.presentation.macroEnabled.12");
		set ("ppsm", "application/vnd.ms-powerpoint.slideshow.macroEnabled.12");
		
	}

}
