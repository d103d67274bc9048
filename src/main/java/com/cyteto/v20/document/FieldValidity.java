/*
 * Holds the outcome of validating a field: a severity byte where 0 means valid, a plain or
 * localized message, a style and a list of actions that can resolve the problem. Results are
 * chained through more, so add appends to the tail, raises this node's severity to the highest
 * seen and gathers the added node's actions. getLocalizedComment and toString walk the chain to
 * build one message, and flatten turns the chain into a list, head first.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.SimpleLocalizeableChain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FieldValidity implements Serializable {

	private static final long serialVersionUID = 1L;





	/**
	 * Severity, where 0 means valid; add only ever raises it, e.g. 1 combined with 3 gives 3.
	 */
	private byte validity;


	private String comment;


	private LocalizeableChain localizedComment;
	
	/**
	 * Chooses how getLocalizedComment renders a localized message; only 0 and 1 produce text, and
	 * any other value yields an empty string for this node.
	 */
	byte style;
	
	/**
	 * An additional validity, if more then one files are invalid (or not complete)
	 */
	private FieldValidity more;
	
	private List<Action> resolveActions = new ArrayList<Action>( );
	
	public FieldValidity( byte validity, String comment, byte style ) {
		this.validity = validity;
		this.comment = comment;
		this.style = style;
	}

	public FieldValidity( byte validity, LocalizeableObject localizedComment, byte style ) {
	    this( validity, localizedComment, style, null );
	}

    public FieldValidity( byte validity, LocalizeableObject localizedComment, byte style, Action resolveAction ) {
    	this.validity = validity;
    	this.style = style;
    	if ( resolveAction != null ) {
    	    resolveActions.add( resolveAction );
    	}
    	// A chain passed in is stored as is; any other localizable object is wrapped in a
    	// single-item chain.
    	if ( localizedComment instanceof LocalizeableChain ) {
    		this.localizedComment = ( LocalizeableChain ) localizedComment;
    	}
    	else {
    		this.localizedComment = new SimpleLocalizeableChain( localizedComment );
    	}
    }

	

	
	
	public String toString( ) {
		// The pieces are joined with no separator, and the rest of the chain follows recursively.
		return ( comment != null ? comment : "" ) + ( localizedComment != null ? "" + localizedComment : "" ) + ( more == null ? "" : more.toString( ) );
	}

	public LocalizeableChain getLocalizedComment( ) {
		return getLocalizedComment( true, ", " );
	}

	public LocalizeableChain getLocalizedComment( boolean includeSubs ) {
		return getLocalizedComment( includeSubs, ", " );
	}
	

	public LocalizeableChain getLocalizedComment( boolean includeSubs, String sep ) {
		LocalizeableChain result = null;
		if ( localizedComment != null ) {
			if ( style == 0 ) {
				result = new SimpleLocalizeableChain( localizedComment );
			}
			else if ( style == 1 ) {
				result = new SimpleLocalizeableChain( localizedComment );
			}
		}
		else {
			// Without a localized message, the plain comment is wrapped in a LocalizedString
			// together with "Validity".
			result = new LocalizedString( "Validity", comment );
		}

		if ( result == null ) {
			result = new LocalizedString( null, "" );
		}

		if ( includeSubs && more != null ) {
			// With a null separator, this node's text is replaced by the rest of the chain's, so
			// for a chain a, b, c only c's message remains; otherwise each following message is
			// appended after sep.
			if ( sep == null ) {
				result = more.getLocalizedComment( includeSubs, sep );
			}
			else {
				result.append( sep, more.getLocalizedComment( includeSubs, sep ) );
			}
		}

		return result;
	}

	public void add( FieldValidity fieldValidity ) {
		if ( fieldValidity.validity > validity ) {
			validity = fieldValidity.validity;
		}
		// New results go to the end of the chain, so the order of add calls is the display order.
		if ( more == null ) {
			more = fieldValidity;
		}
		else {
			more.add( fieldValidity );
		}
		// Because add recurses down the chain, every node between this one and the tail also
		// gathers the new node's actions.
		resolveActions.addAll( fieldValidity.getResolveActions( ) );
	}

	public byte getValidity( ) {
		return validity;
	}
	
	public boolean isValid( ) {
		return validity == 0;
	}
	
	
	public List<Action> getResolveActions( ) {
	    return resolveActions;
	}
	
    public List<FieldValidity> flatten( ) {
        List<FieldValidity> flat = new ArrayList<FieldValidity>( );
        flat.add( this );
        if ( more != null ) {
            flat.addAll( more.flatten( ) );
        }
        return flat;
    }

	
}
