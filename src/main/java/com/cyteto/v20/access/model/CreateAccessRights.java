package com.cyteto.v20.access.model;

import java.io.Serializable;
import java.text.ParseException;

/**
 * The access bytes a new document gets for its owner, relatives, friends and others. The text form
 * is one digit each, in that order: owner 5, relatives 4, friends 2, others 0 gives "5420".
 */
public class CreateAccessRights implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Used when neither the document type nor the config define create rights: all rights for the
	 * owner, full access for relatives, read access for friends, none for others.
	 */
	public static final CreateAccessRights DEFAULT = new CreateAccessRights( (byte) 5, (byte) 4, (byte) 2, (byte) 0 );

	private final byte ownerAccess, relativesAccess, friendsAccess, othersAccess;


	public CreateAccessRights( byte ownerAccess, byte relativesAccess, byte friendsAccess, byte othersAccess ) {
		this.ownerAccess = ownerAccess;
		this.relativesAccess = relativesAccess;
		this.friendsAccess = friendsAccess;
		this.othersAccess = othersAccess;
	}


	/**
	 * Reads the form written by format. Throws ParseException for null or anything but four digits
	 * 0 to 5.
	 */
	public CreateAccessRights( String text ) throws ParseException {
		byte[] rights = GeneralAccessRights.parseDigits( text, 4, "CreateAccessRights" );
		this.ownerAccess = rights[0];
		this.relativesAccess = rights[1];
		this.friendsAccess = rights[2];
		this.othersAccess = rights[3];
	}


	public byte getOwnerAccess() {
		return ownerAccess;
	}


	public byte getRelativesAccess() {
		return relativesAccess;
	}


	public byte getFriendsAccess() {
		return friendsAccess;
	}


	public byte getOthersAccess() {
		return othersAccess;
	}


	public String format() {
		return "" + ownerAccess + relativesAccess + friendsAccess + othersAccess;
	}


	/**
	 * Same as format, so the rights can be set as a property value.
	 */
	@Override
	public String toString() {
		return format();
	}

}
