package com.cyteto.v20.tablestream;

import com.cyteto.v20.tablestream.tsfile.TSReader;
import com.cyteto.v20.tablestream.tsfile.TSWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Operations on table stream files.
 */
public class TS
{

	/**
	 * Merges all sorted table stream files of the directory into one file sorted by the sort
	 * index. At most maxOpenFiles files are read at the same time; with more files, groups are
	 * merged into intermediate files in the directory first. An empty directory gives an empty
	 * file.
	 */
	public void join( File dir, File target, SortIndex sortIndex, int maxOpenFiles ) throws IOException {
		File[] found = dir.listFiles( File::isFile );
		List<File> files = new ArrayList<>( found == null ? new ArrayList<>() : Arrays.asList( found ) );
		int maxFiles = Math.max( 2, maxOpenFiles );
		int round = 0;
		while( files.size() > maxFiles ) {
			List<File> merged = new ArrayList<>();
			++round;
			for( int i = 0; i < files.size(); i += maxFiles ) {
				File part = new File( dir, "join-" + round + "-" + i + ".ts.tmp" );
				merge( files.subList( i, Math.min( i + maxFiles, files.size() ) ), part, sortIndex );
				merged.add( part );
			}
			files = merged;
		}
		merge( files, target, sortIndex );
	}


	private void merge( List<File> files, File target, SortIndex sortIndex ) throws IOException {
		Comparator<Row> rowOrder = Row.comparator( sortIndex );
		PriorityQueue<Source> queue = new PriorityQueue<>( Math.max( 1, files.size() ),
				( a, b ) -> rowOrder.compare( a.row, b.row ) );
		TSWriter writer = new TSWriter();
		writer.open( target );
		try {
			for( File file : files ) {
				Source source = new Source( new TSReader( file ) );
				if( source.advance() ) {
					queue.add( source );
				}
			}
			while( !queue.isEmpty() ) {
				Source source = queue.poll();
				writer.write( source.row );
				if( source.advance() ) {
					queue.add( source );
				}
			}
		}
		finally {
			for( Source source : queue ) {
				source.reader.close();
			}
			writer.close();
		}
	}


	/**
	 * An open file and its current row.
	 */
	private static class Source {

		private TSReader reader;
		private Row row;

		Source( TSReader reader ) {
			this.reader = reader;
		}

		/**
		 * Reads the next row; at the end the reader is closed and false returned.
		 */
		boolean advance() {
			row = reader.next();
			if( row == null ) {
				reader.close();
				return false;
			}
			return true;
		}
	}

}
