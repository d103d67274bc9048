/*
 * Decides whether a document, a document link or a whole datastore passes a filter built from
 * include and exclude rules. Each rule pairs a datastore name with a document type and is parsed
 * from text of the form datastore,type, where an empty part or * matches anything. A candidate
 * passes when the include list is empty or one of its rules matches, and then only if no exclude
 * rule matches, so a matching exclusion overrides any include.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DocumentIncludeExclude implements Serializable {

	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * An empty include list accepts everything; the exclude list is applied afterwards in both
	 * accept methods.
	 */
	private List<Rule> includes = new ArrayList();
	private List<Rule> excludes = new ArrayList();
	
	
	public DocumentIncludeExclude() {
		
	}
	
	
	public DocumentIncludeExclude( ValueList include, ValueList exclude ) {

		this();
		
		include( include );
		exclude( exclude );
		
	}
	
	
	public void include( ValueList include ) {
		
		for ( int i=0; i<include.size(); i++ ) {
			add( true, include.get( i ).stringValue() );
		}
		
	}
	
	
	public void exclude( ValueList exclude ) {
		
		for ( int i=0; i<exclude.size(); i++ ) {
			add( false, exclude.get( i ).stringValue() );
		}
		
	}
	
	
	public void exclude( String datastore, String documentType ) {
		
		excludes.add( new Rule( datastore, documentType ) );
		
	}
	
	
	public void include( String datastore, String documentType ) {
		
		includes.add( new Rule( datastore, documentType ) );
		
	}
	
	
	/**
	 * A document without a datastore is rejected even when both lists are empty.
	 */
	public boolean accept( Document document ) {
		
		if ( document.getDatastore() == null ) {
			return( false );
		}
		return( accept( document.getDatastore().getName(), document.getType() ) );
		
	}
	
	
	public boolean accept( DocumentLink link ) {

		return( accept( link.getDatastore( ), link.getType( ) ) );

	}
	
	
	/**
	 * Example: includes [*.Order] and excludes [Sales.*]; datastore Sales with type Order matches
	 * the include and then the exclude, giving false, while Archive with type Order gives true.
	 */
	public boolean accept( String datastore, String documentType ) {
		
		boolean accept = false;
		
		// includes
		if ( includes.size() != 0 ) {
			for ( int i=0; i<includes.size(); i++ ) {
				if ( includes.get( i ).evaluate( datastore, documentType ) ) {
					accept = true; 
					break;
				}
			}
		} else {
			accept = true;
		}
		if ( accept == false ) {
			return( false );
		}

		// excludes
		for ( int i=0; i<excludes.size(); i++ ) {
			if ( excludes.get( i ).evaluate( datastore, documentType ) ) {
				accept = false; 
				break;
			}
		}
		
		return( accept );
		
	}
	
	
	public boolean acceptDatastore( Datastore datastore ) {
		
		return( acceptDatastore( datastore.getName() ) );
		
	}
	
	
	/**
	 * Unlike accept, an exclude rule vetoes a datastore only when its document type is a wildcard,
	 * so excluding Sales,Order still accepts datastore Sales; include rules count whatever their
	 * type.
	 */
	public boolean acceptDatastore( String datastore ) {
		
		boolean accept = false;
		
		// includes
		if ( includes.size() != 0 ) {
			for ( int i=0; i<includes.size(); i++ ) {
				if ( includes.get( i ).evaluateDatastore( datastore, false ) ) {
					accept = true; 
					break;
				}
			}
		} else {
			accept = true;
		}
		if ( accept == false ) {
			return( false );
		}

		// excludes
		for ( int i=0; i<excludes.size(); i++ ) {
			if ( excludes.get( i ).evaluateDatastore( datastore, true ) ) {
				accept = false; 
				break;
			}
		}
		
		return( accept );
		
	}
	
	
	class Rule implements Serializable {

		
		private static final long serialVersionUID = 1L;
		
		
		String datastore;
		String documentType;
		
		
		/**
		 * Trimming is used only to detect a wildcard. Other values are stored untrimmed, so the
		 * rule text Sales, Order keeps the type as " Order" with a leading space and will not
		 * match type Order.
		 */
		Rule( String datastore, String documentType ) {
		
			// an empty value or "*" matches everything and is stored as null
			this.datastore		= datastore;
			this.documentType 	= documentType;
			if ( 
				( this.datastore != null  )
				&&
				(
						( this.datastore.trim().length() == 0 ) 
					||
						( this.datastore.trim().equals( "*" ) )
				)
			) {
				this.datastore = null;
			}
			if ( 
					( this.documentType != null  )
					&&
					(
							( this.documentType.trim().length() == 0 ) 
						||
							( this.documentType.trim().equals( "*" ) )
					)
				) {
				this.documentType = null;
			}
			
		}
		
		
		/**
		 * A null checked datastore fails only rules with a specific datastore, and a null checked
		 * type fails only rules with a specific type.
		 */
		boolean evaluate( String checkDatastore, String checkDocumentType ) {
	
			if ( datastore != null ) {
				if ( checkDatastore == null ) {
					return( false );
				}
				if ( datastore.equals( checkDatastore ) == false ) {
					return( false );
				}
			}
			
			if ( documentType != null ) {
				return( documentType.equals( checkDocumentType ) );
			}
			
			return( true );
		}
		
		
		boolean evaluateDatastore( String checkDatastore, boolean anyDocumentOnly ) {
	
			if ( datastore != null ) {
				if ( checkDatastore == null ) {
					return( false );
				}
				if ( datastore.equals( checkDatastore ) == false ) {
					return( false );
				}
			}
			if ( ( anyDocumentOnly )&&( documentType != null ) ) {
				return( false );
			}
			return( true );
			
		}
		
		
		public String toString() {
			
			return( ( datastore == null ? "*" : datastore ) + "." + ( documentType == null ? "*" : documentType ) );
			
		}
		
		
	}

	
	public String toString() {
		
		return( "include: " + includes + " exclude: " + excludes );
		
	}


	public void include( String rule ) {

		add( true, rule );
		
	}


	public void exclude( String rule ) {

		add( false, rule );
		
	}
	
	
	/**
	 * The rule is split at its first comma, so a,b,c gives datastore a and type b,c. Text without
	 * a comma is reported on standard error and no rule is added, and a null rule throws
	 * NullPointerException.
	 */
	public void add( boolean include, String rule ) {

		if ( rule.indexOf( "," ) == -1 ) {
			
			System.err.println( "Rule '" + rule + "' is incorrect. Syntax: <datastore>,<document type> Use * for <all>." );
			
		} else {
		
			String datastore = rule.substring( 0, rule.indexOf( "," ) );
			String documentType = rule.substring( rule.indexOf( "," ) + 1 );
			if ( include ) {
				include( datastore, documentType );
			} else {
				exclude( datastore, documentType );
			}
			
		}
		
	}
	

	
}
