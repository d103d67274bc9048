/*
 * Defines a fixed set of output formats as singleton constants, each with a name and an ordinal
 * taken from a static counter in declaration order. Lookups map names, legacy byte codes and
 * writer file formats to and from these constants. Deserialization swaps a read instance for the
 * matching constant, so identity comparisons with == keep working.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.format.writer.WriterFileFormat;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class OutputFormat implements Comparable<OutputFormat>, Serializable, Reporting {

	private static final long serialVersionUID = 1L;

	private final String name;

	/**
	 * Declared before the constants so it is already 0 when their static initializers run; HTML
	 * thus gets ordinal 0, XML 1, and so on.
	 */
	private static int nextOrdinal = 0;

	private final int ordinal = nextOrdinal++;

	private OutputFormat( String name ) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

	/**
	 * Orders formats by declaration order; e.g. HTML.compareTo(PDF) gives 0 - 3 = -3.
	 */
	public int compareTo( OutputFormat object ) {
		return ordinal - object.ordinal;
	}

	public static final OutputFormat HTML = new OutputFormat("HTML");
    public static final OutputFormat XML = new OutputFormat("XML");
    public static final OutputFormat CSV = new OutputFormat("CSV");
    public static final OutputFormat PDF = new OutputFormat("PDF");
    public static final OutputFormat RTF = new OutputFormat("RTF");
    public static final OutputFormat VIEW = new OutputFormat("VIEW");
    public static final OutputFormat EDIT = new OutputFormat("EDIT");
    public static final OutputFormat XLS = new OutputFormat("XLS");
    public static final OutputFormat CHART = new OutputFormat("CHART");
    public static final OutputFormat OPENOFFICE = new OutputFormat("OPENOFFICE");
    public static final OutputFormat LIST = new OutputFormat("LIST");
    public static final OutputFormat XLSX = new OutputFormat("XLSX");
    public static final OutputFormat DASHBOARD = new OutputFormat("DASHBOARD");
    public static final OutputFormat WATCH = new OutputFormat("WATCH");
    public static final OutputFormat DATASTORE = new OutputFormat("DATASTORE");
    public static final OutputFormat CHAMELEON_DATA = new OutputFormat("CHAMELEON_DATA");

	/**
	 * VIEW is the fallback that fromLegacy and toLegacy use for unmapped input.
	 */
	public static final OutputFormat DEFAULT =VIEW;

	// indexed by ordinal, see readResolve()
	private static final OutputFormat[] VALS = {HTML, XML, CSV, PDF, RTF, VIEW, EDIT, XLS, CHART, OPENOFFICE, LIST, XLSX, DASHBOARD, WATCH, DATASTORE };

	/**
	 * Looks up the constant by the deserialized ordinal, which works because VALS lists the
	 * constants in the same order the counter numbered them.
	 */
	private Object readResolve() throws ObjectStreamException {
		return VALS[ordinal];
	}

	public boolean isWeb() {
		return this == HTML || this == VIEW;
	}

	/**
	 * Matches case-insensitively by upper-casing the input, so "pdf" returns PDF; a null or
	 * unmatched name throws ClassNotFoundException quoting the name.
	 */
	public static OutputFormat forName( String name ) throws ClassNotFoundException {
		if ( name != null ) {
			name = name.toUpperCase();
			for ( int i = 0; i < VALS.length; i++ ) {
				if ( VALS[i].name.equals(name) )
					return VALS[i];
			}
		}
		throw new ClassNotFoundException( "Invalid output format: '" + name + "'" );
	}

	/**
	 * Decodes the stored byte codes 0 to 9; any other code, including negatives, yields DEFAULT.
	 */
	public static OutputFormat fromLegacy( byte outputFormat ) {
		if ( outputFormat == 0 ) {
			return HTML;
		}
		if ( outputFormat == 1 ) {
			return XML;
		}
		if ( outputFormat == 2 ) {
			return CSV;
		}
		if ( outputFormat == 3 ) {
			return PDF;
		}
		if ( outputFormat == 4 ) {
			return RTF;
		}
		if ( outputFormat == 5 ) {
			return VIEW;
		}
		if ( outputFormat == 6 ) {
			return EDIT;
		}
		if ( outputFormat == 7 ) {
			return XLS;
		}
		if ( outputFormat == 9 ) {
			return XLSX;
		}
		if ( outputFormat == 8 ) {
			return CHART;
		}
		return DEFAULT;
	}

	/**
	 * Inverse of fromLegacy; formats without a code, such as LIST, fall back to DEFAULT's code 5.
	 */
	public static byte toLegacy( OutputFormat f ) {
		if ( f == HTML ) {
			return 0;
		}
		if ( f == XML ) {
			return 1;
		}
		if ( f == CSV ) {
			return 2;
		}
		if ( f == PDF ) {
			return 3;
		}
		if ( f == RTF ) {
			return 4;
		}
		if ( f ==VIEW ) {
			return 5;
		}
		if ( f == EDIT ) {
			return 6;
		}
		if ( f == XLS ) {
			return 7;
		}
		if ( f == XLSX ) {
			return 9;
		}
		if ( f == CHART ) {
			return 8;
		}
		return toLegacy(DEFAULT);
	}

	/**
	 * VIEW shares the HTML writer format with HTML; formats with no writer mapping, such as XML or
	 * EDIT, return null, so callers must check for it.
	 */
	public WriterFileFormat toWriterFormat() {
        if ( this == HTML ) {
            return WriterFileFormat.HTML;
        }
        if ( this == CSV ) {
            return WriterFileFormat.CSV;
        }
        if ( this == PDF ) {
            return WriterFileFormat.PDF;
        }
        if ( this == RTF ) {
            return WriterFileFormat.RTF;
        }
        if ( this == VIEW ) {
            return WriterFileFormat.HTML;
        }
        if ( this == XLS ) {
            return WriterFileFormat.XLS;
        }
        if ( this == XLSX ) {
            return WriterFileFormat.XLSX;
        }
        if ( this == CHAMELEON_DATA ) {
            return WriterFileFormat.CHAMELEON_DATA;
        }
        return null;
    }

    public boolean isExcel() {
       return this == XLS || this == XLSX;
    }


}
