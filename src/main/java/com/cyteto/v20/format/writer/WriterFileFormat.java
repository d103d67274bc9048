package com.cyteto.v20.format.writer;

/**
 * Identifies the destination format
 *
 */
public enum WriterFileFormat {

    /**
     * A PDF document
     */
    PDF,

    /**
     * A RTF document
     */
    RTF,

    /**
     * A simple HTML document.
     */
    HTML,

    /**
     * Excel 97-2003
     */
    XLS,


    /**
     * Comma separated values
     */
    CSV,

    /**
     * Excel 2007
     */
    XLSX,

    CHAMELEON_DATA;


    /**
     * Returns the default file name extension.
     *
     * @return The file name extension without the '.'
     */
    public String getFileExtension() {
        // The extension is the lowercased constant name, e.g. CHAMELEON_DATA gives
        // "chameleon_data".
        String name = name();
        return name.toLowerCase();
    }


    /**
     * Checks if this is an Excel format.
     * @return True if it is an Excel format.
     */
    public boolean isExcel() {
        return this==XLS || this==XLSX;
    }


    /**
     * Checks if this is an HTML format.
     * @return True if it is an HTML format
     */
    public boolean isHTML() {
        return this==HTML;
    }


	public static WriterFileFormat fromFileName( String name ) throws ClassNotFoundException {
		// Matching ignores case and needs the dot, so "report.XLSX" gives XLSX, and "xlsx" alone
		// matches nothing.
		name = name.toLowerCase();
		for(WriterFileFormat af : values()) {
			if(name.endsWith("."+af.getFileExtension())) {
				return af;
			}
		}
		// The message shows the lowercased name; name must not be null.
		throw new ClassNotFoundException("Cannot determine writer format from file name '"+name+"'");
	}

}
