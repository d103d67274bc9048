package com.cyteto.v20.tablestream.util;

import com.cyteto.v20.tablestream.FileWriter;
import com.cyteto.v20.tablestream.Row;
import com.cyteto.v20.tablestream.SortIndex;
import com.cyteto.v20.tablestream.TableWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects rows in memory and writes them, sorted by the sort index, into part files of at most
 * splitCount rows each. The part files are named by the pattern, with "${num}" replaced by the
 * part number from 1, e.g. "report-1.ts".
 */
public class SplitWriter
			implements TableWriter
{

	private int splitCount;
	private FileWriter fileWriter;
	private File dir;
	private String pattern;
	private SortIndex sortIndex;
	private List<Row> rows = new ArrayList<>();
	private int parts;


	public SplitWriter( int splitCount, FileWriter fileWriter, File dir, String pattern, SortIndex sortIndex ) {
		this.splitCount = Math.max( 1, splitCount );
		this.fileWriter = fileWriter;
		this.dir = dir;
		this.pattern = pattern;
		this.sortIndex = sortIndex;
	}


	@Override
	public void write( Row row ) throws IOException {
		rows.add( row );
		if( rows.size() >= splitCount ) {
			writePart();
		}
	}


	/**
	 * Writes the rows still held as the last part.
	 */
	@Override
	public void close() throws IOException {
		if( !rows.isEmpty() ) {
			writePart();
		}
	}


	private void writePart() throws IOException {
		rows.sort( Row.comparator( sortIndex ) );
		fileWriter.open( new File( dir, pattern.replace( "${num}", String.valueOf( ++parts ) ) ) );
		try {
			for( Row row : rows ) {
				fileWriter.write( row );
			}
		}
		finally {
			fileWriter.close();
		}
		rows.clear();
	}

}
