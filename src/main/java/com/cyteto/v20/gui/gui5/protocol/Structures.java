/*
 * Maps view refs to their Structure in insertion order; getView can create missing entries.
 * addToReply copies every entry into the reply's own Structures, creating that map if needed and
 * replacing any structure already stored there under the same ref.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.gui.gui5.Gui5Ref;

import java.util.LinkedHashMap;

public class Structures extends LinkedHashMap<Gui5Ref, Structure> {

	private static final long serialVersionUID = 1L;


	public void addView( Gui5Ref ref, Structure structure ) {
		put( ref, structure );
	}


	public Structure getView( Gui5Ref ref, boolean create ) {
		Structure structure = get( ref );
		if ( structure == null ) {
			if ( create ) {
				structure = new Structure();
				addView( ref, structure );
			}
		}
		return structure;
	}


	public void addToReply( Reply reply ) {
		for ( Gui5Ref ref : keySet() ) {
			reply.getStructures( true ).addView( ref, getView( ref, false ) );
		}
	}
	
}
