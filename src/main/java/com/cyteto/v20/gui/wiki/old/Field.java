/*
 * Resolves one named value for a wiki page and shows it as a field of the view's document. Setters
 * configure the instance before view runs. view takes the value from the first source that applies
 * (search, result, query, explicit context link or the view's own context document), stores it in
 * the document, sets properties that depend on its kind, and adds a field component, with a column
 * configuration for list values when columns are given. text writes the configuration back as
 * markup with ;key:value options.
 */
package com.cyteto.v20.gui.wiki.old;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.config.gui5.ColumnConfigField;
import com.cyteto.v20.gui.cgi.list.config.gui5.ColumnConfigTemplate;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.wiki.WikiView;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.util.html.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class Field implements Element {

	/**
	 * Field name in the document; it may be a dotted path such as Customer.City, whose last
	 * segment setFieldProperties looks up.
	 */
	private String name;
	/**
	 * Comes from setType or, inside view, from a single-type query or the context document;
	 * because view can overwrite it, text called after view can print the derived value.
	 */
	private String type;
	private String[] columns;
	private String result;
	private String link;
	private String[] search;
	private Map<String, List<String>> fieldSearch;
	private String ignore;
	private DocumentLink context;
	private String query;
	private String format;
	
	public Field( String name ) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setColumns( String[] columns ) {
		this.columns = columns;
	}
	
	public void setResult( String result ) {
		this.result = result;
	}

	public void setLink( String link ) {
		this.link = link;
	}

	public void setType( String type ) {
	    this.type = type;
	}
	
	/**
	 * A malformed link string is swallowed and context keeps its previous value, so view then
	 * falls back to the view's own context.
	 */
	public void setContext( String context ) {
		try {
			this.context = new DocumentLink( context );
		} catch (MalformedDocumentLinkException e) {
			// ignore silently
		}
	}
	
	public void setQuery( String query ) {
		this.query = query;
	}

	public void setFormat( String format ) {
		this.format = format;
	}
	
	public boolean isSearch() {
		return search != null || fieldSearch != null;
	}
	
	public void setSearch( String[] search ) {
		this.search = search;
	}
	
	public String[] getSearch() {
	    return search;
	}
	
	public Map<String, List<String>> getFieldSearch() {
	    return fieldSearch;
	}
	
	/**
	 * Groups entries by a "datastore.type" key. An entry may be datastore.type.field, type.field
	 * or field, and datastore and type carry over from earlier entries. Example: Sales.Order.Id,
	 * Name, Invoice.No gives Sales.Order [Id, Name] and Sales.Invoice [No]. Entries with more than
	 * three parts are skipped, and a null array leaves the map as it was.
	 */
	public void setFieldSearch( String[] search ) {
	    if( search != null ) {
	        fieldSearch = new HashMap<>();
	        String datastore = "Default";
	        String type = null;
	        for( String s : search ) {
	            String field = null;
	            String[] parts = s.split( "\\.");
	            int l = parts.length;
	            if( l == 3 ) {
	                datastore = parts[0];
	                type      = parts[1];
	                field     = parts[2];
	            } else if( l == 2 ) {
	                type = parts[0];
	                field = parts[1];
	            } else if( l == 1 ) {
	                field = parts[0];
	            }
	            if( field != null ) {
	                List<String> list = fieldSearch.get( datastore + '.' + type );
	                if( list == null ) {
	                    list = new ArrayList<>();
	                    fieldSearch.put( datastore + '.' + type, list );
	                }
	                list.add( field );
	            }
	        }
	    }
	}
	
	public String getIgnore() {
	    return ignore;
	}
	
	public void setIgnore( String ignore ) {
	    this.ignore = ignore;
	}

    @Override
	public void html( Html html ) {
	}	
	
	@Override
	public void html( Tag tag ) {
	}

    @Override
	public Geometry view( WikiView view, Geometry geometry, TableComponent table ) {

		Value value = null;
		boolean setProperties = false;
		Application application = view.getApplication();

        // Sources are tried in a fixed order and only the first that applies is used; a search
        // field starts from a type-code-0 value and a result field from a type-code-7 value.
        if( isSearch() ) {
			value = new Value( (byte) 0 );
		} else if( result != null ) {
			value = new Value( (byte) 7 );
		} else if( query != null ) {
		  Query q = null;
		  if( q == null ) {
			// The query is looked up by client id and name. When it is found, it is performed and
			// its collection is wrapped, and a query over exactly one type fills in type if none
			// was set.
			q = application.getQueryManager().getQuery( application.getClientId(), query );
		  }
		  if( q != null ) {
			value = new Value( 
			  application.perform( q ).getCollection() );
			if( type == null && q.getTypeCount() == 1 ) {
			  type = q.getType();
			}
		  }	
		} else if( context != null ) {
			try {
				// A missing linked document leaves value null, which the fallback below turns into
				// a type-code-0 value.
				value = view.getApplication().load( context ).getLinked( name );
			} catch (DataNotFoundException e) {
				// ignore silently
			}
		} else {
		    if( view.getContext() != null ) {
		      // The name "Context" shows the context document itself; any other name reads the
		      // linked value and marks the linked field's properties to be copied over.
		      if( name.equals( "Context" ) ) {
		        value = new Value( view.getContext() );
		      } else {
		        if( value == null ) {
		  	      value = view.getContext().getLinked( name ); 
		        }
		        setProperties = true;
		      }
		    } 
		}
		
		if( value == null ) {
			value = new Value( (byte) 0 );
		}

		// A type-code-7 value with a format adds no field. Format count draws a label with the
		// collection size, for example "12" for twelve entries; any other format draws nothing,
		// though the geometry still advances.
		if ( value.getType() == 7 && this.format != null ) {
			if ( format.equals( "count" ) ) {
				view.addLabel( geometry,
						"" + value.collectionValue().size(), table );
			}
		} else {
	
		  // The value is stored under name first; the property calls and addField below all
		  // address it by that name.
		  view.getDocument().addValue( name, value );
		  
		  if ( setProperties ) {
              setFieldProperties( view, name );
		  }
		  
		  // Exactly one of three properties is set: list values become read-only lists, search
		  // fields fire "actionEvent:Search_" plus the name on confirm, and all other fields are
		  // disabled.
		  if ( value.getType() == 7 ) {
		      
		      view.getDocument().setProperty( 
		          this.name, FieldProperty.ForceReadOnlyList, true );
		      
	      } else if( this.isSearch() ) {
	          
		      view.getDocument().setProperty( 
			      this.name, FieldProperty.OnConfirm, "actionEvent:Search_" + name );
		      
		  } else {
		      
		      view.getDocument().setProperty( 
		          this.name, FieldProperty.Enabled, false );
              
	      }
	      
	      if( link != null ) {
	    	  view.getDocument().setProperty(  
	    			  name, FieldProperty.OpenAction, "actionEvent:Link_" + link );
	      }
	
		  FieldComponent field = view.addField( geometry, name, table );
	        
		  if ( value.getType() == 7 ) {
			    // Without a view context, a known type limits which document type the list allows;
			    // with a context, type is replaced by the context document's "datastore.type".
			    if ( view.getContext() == null ) {
	                if( type == null ) {
	                  // TODO determine type
	                }
	                if( type != null ) {
	                    view.getDocument().setProperty( 
	                        this.name, 
	                        FieldProperty.AllowedDocumentType, 
	                        this.type );
	                }
	            } else {
	                type = view.getContext().getDatastoreName() + '.' + view.getContext().getType();
	            }
		    
		    // Columns are joined with commas for the config value. With a context, the config
		    // comes from the context template's field. Without one, type is split at its first
		    // dot, so "Sales.Order" gives datastore Sales and type Order, and a type without a dot
		    // uses datastore "Default".
		    if( columns != null ) {
		    	Value columnConfig = new Value( StringList.toString( columns, "," ) );
		    	
		    	ColumnConfig config = null;
		    	
		    	if( view.getContext() != null ) {
		    		config = ColumnConfigField.get( 
		    				application, 
		    				view.getContext().getTemplate(), 
		    				name, 
		    				columnConfig );
		    	} else {
		    		if( type != null ) {
		    			String datastore = "Default";
		    			String documentType = type;
		    			int index = documentType.indexOf( '.' );
		    			if( index != -1 ) {
		    				datastore = documentType.substring( 0, index );
		    				documentType = documentType.substring( index + 1 );
		    			}
		    			DocumentTemplate template = application.getTemplate( 
		    					datastore, 
		    					documentType );
		    			List<String> list = new ArrayList<>( columns.length );
		    			for( String column : columns ) {
		    				list.add( column );
		    			}
		    			config = ColumnConfigTemplate.get( 
		    					application, 
		    					template, 
		    					list );
		    		}
		    	}
		    	
		    	// With neither a context nor a type no config is built, and setColumnConfig is not
		    	// called.
		    	if( config != null ) {
		    		field.setColumnConfig( config );
		    	}
		    		
		    } 
	      }	
		}
		
		return geometry.next();
		
	}

    /**
     * Follows the dotted name from the context document to the document that holds the last
     * segment, then copies each property of that field onto name in the view's document. For
     * Customer.Address.City the field looked up is City; a name without a dot is used whole,
     * because lastIndexOf returns -1. Missing data or denied access ends the copying silently.
     */
    private void setFieldProperties( WikiView view, String name ) {
        try {
            Document linkedContext = view.getContext().followLinks( name, true, false, false, true );
            if( linkedContext != null ) {
                String fieldName = name.substring( name.lastIndexOf( "." ) + 1 );
                if( linkedContext.hasValue( fieldName ) ) {
                    DocumentField field = linkedContext.getField( fieldName );
                    for( Map.Entry<String, Value> entry : field.getPropertiesMap().entrySet() ) {
                        view.getDocument().setProperty( name, entry.getKey(), entry.getValue() );
                    }   
                }
            }    
        } catch (DataNotFoundException | AccessException e) {
            // silent
        }
    }

    private String translate( String text, Translator translator, boolean localize ) {
    	return text;
    }
    
    /**
     * Markup starts with result, else query, else the field name, then adds format, context, type,
     * search or fieldsearch (search wins when both are set), ignore, columns and link, in that
     * order. Example: name Order.Id with columns A, B and link x gives
     * [field:Order.Id;columns:A,B;link:x].
     */
    @Override
	public void text(StringBuilder builder, Translator translator, boolean localize) {

		if ( result != null ) {
			builder.append( "[result:" ).append( result );
		} else if ( query != null ) {
			builder.append( "[query:" ).append( query );
		} else {
			builder.append( "[field:" );
			if ( translator != null ) {
				// With a translator, the name is split on dots and each segment is passed through
				// translate before the segments are joined again.
				StringTokenizer t = new StringTokenizer( name, "." );
				while ( t.hasMoreTokens() ) {
					builder.append( translate( t.nextToken(), translator,
							localize ) );
					if ( t.hasMoreTokens() ) {
						builder.append( "." );
					}
				}
			} else {
				builder.append( name );
			}
		}

		if ( format != null ) {
			builder.append( ";format:" ).append( format );
		}
		
		if( context != null ) {
			builder.append( ";context:" ).append( context );
		}
		
		if( type != null ) {
            builder.append( ";type:" );
            if( translator != null ) {
               builder.append( translate( type, translator, localize ) );
            } else {
               builder.append( type );
            }
	    }	
		
		if( search != null ) {
			builder.append( ";search:" );
			for( int i=0; i<search.length; i++ ) {
				if( i > 0 ) {
					builder.append( "," );
				}
	            if( translator != null ) {
	               builder.append( translate( search[ i ], translator, localize ) );
	            } else {
	               builder.append( search[ i ] );
	            }
			}
		}
		else if( fieldSearch != null ) {
            builder.append( ";fieldsearch:" );
            int i = 0;
            // Keys come from a HashMap, so the order of types in the output is not fixed; each key
            // is written with a trailing dot followed by its fields.
            for( String type : fieldSearch.keySet() ) {
                if( i > 0 ) {
                    builder.append( "," );
                }                   
                if( translator != null ) {
                    builder.append( translate( type, translator, localize ) );
                 } else {
                    builder.append( type );
                 }
                builder.append( "." );
                List<String> fields = fieldSearch.get( type );
                // fields after the first one of a type are listed without type prefix
                int j = 0;
                for( String field : fields ) {
                    if( j > 0 ) {
                        builder.append( "," );
                    }
                    if( translator != null ) {
                        builder.append( translate( field, translator, localize ) );
                     } else {
                        builder.append( field );
                     }
                    j++;
                    i++;
                }
                
            }
        }
        
        if( ignore != null ) {
            builder.append( ";ignore:" ).append( ignore );
        }		

		if( columns != null ) {
			builder.append( ";columns:" );
			for( int i=0; i<columns.length; i++ ) {
				if( i > 0 ) {
					builder.append( "," );
				}
	            if( translator != null ) {
	               builder.append( translate( columns[ i ], translator, localize ) );
	            } else {
	               builder.append( columns[ i ] );
	            }
			}
		}
		
		if( link != null ) {
			builder.append( ";link:" ).append( link );
		}

		builder.append( "]" );
	}    
	
	/**
	 * Calls text without a translator, so names are written as stored.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		text( builder, null, false );
		return builder.toString();
	}
}
