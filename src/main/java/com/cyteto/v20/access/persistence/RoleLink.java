package com.cyteto.v20.access.persistence;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;

import java.io.Serializable;
import java.util.Objects;

/**
 * Reference to a role (a group) of one client by its id, as stored in the link fields of user and
 * group documents. A role link without id stands for "no role".
 */
public class RoleLink implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	
	private final String clientId;
	
	private final Integer roleId;
	
	
	
	public RoleLink( String clientId, Integer roleId ) {
		this.clientId = clientId;
		this.roleId = roleId;
	}
	
	
	
	/**
	 * An empty link gives a role link without id. A link to a group that the client does not hold
	 * gives null.
	 */
	public static RoleLink forLink( Application application, String clientId, DocumentLink link ) {
		if ( link == null ) {
			return new RoleLink( clientId, null );
		}
		try {
			DocumentLink nonStandard = Links.getNonStandardLink( application, clientId, link );
			return new RoleLink( clientId, Value.toInt( nonStandard.getKey( 0 ) ) );
		}
		catch ( DataNotFoundException ex ) {
			return null;
		}
	}
	
	
	
	public Integer getRoleId() {
		return roleId;
	}
	
	
	
	public boolean isNull() {
		return roleId == null;
	}
	
	
	
	/**
	 * The link to the role's "Group" document in the "Rights" datastore, in standard form where the
	 * document can be loaded. Null for a role link without id.
	 */
	public DocumentLink getDocumentLink( Application application ) {
		if ( roleId == null ) {
			return null;
		}
		DocumentLink link = new DocumentLink( "Rights", GroupDocument.DOCUMENT_TYPE, new Value( roleId.intValue() ) );
		if ( application != null ) {
			try {
				link = Links.getStandardLink( application, clientId, link );
			}
			catch ( DataNotFoundException ex ) {
				// keep the link by id
			}
		}
		return link;
	}
	
	
	
	@Override
	public boolean equals( Object o ) {
		if ( !( o instanceof RoleLink ) ) {
			return false;
		}
		RoleLink other = (RoleLink) o;
		return Objects.equals( clientId, other.clientId ) && Objects.equals( roleId, other.roleId );
	}
	
	
	
	@Override
	public int hashCode() {
		return Objects.hash( clientId, roleId );
	}

}
