/*
 * Holds three group ids (owner, relatives, friends) and four single-digit access levels, and
 * converts them to and from the text "owner:relatives:friends:DDDD". The string constructor goes
 * through parse, which splits at the last colon and hands the parts to parseAndSetGroups and
 * parseAndSetRights. The static helpers ofDocument and getTabAccessRights start from the empty
 * private constructor, fill it through fieldAccessRights or parseAndSetRights, and turn any
 * failure into null. parseWithTolerance repairs near-miss strings and then uses the string
 * constructor.
 */
package com.cyteto.v20.access.model;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessFormat;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.io.Serializable;
import java.text.ParseException;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

public class IndividualAccessRights implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Integer so the ids can be null; the empty constructor leaves them null, and
	 * getTabAccessRights returns them that way.
	 */
	private Integer owner, relatives, friends;
	/**
	 * When parsed from text, each level is a single decimal digit, 0 to 9.
	 */
	private byte ownerAccess, relativesAccess, friendsAccess, othersAccess;


	public IndividualAccessRights(

		Integer owner, Integer relatives, Integer friends,
		byte ownerAccess, byte relativesAccess, byte friendsAccess, byte othersAccess
	) {
		this.owner         = owner;
		this.relatives     = relatives;
		this.friends       = friends;
		this.ownerAccess   = ownerAccess;
		this.relativesAccess   = relativesAccess;
		this.friendsAccess  = friendsAccess;
		this.othersAccess = othersAccess;
	}


	public IndividualAccessRights(

		int owner, int relatives, int friends,
		byte ownerAccess, byte relativesAccess, byte friendsAccess, byte othersAccess
	) {
		this.owner         = owner;
		this.relatives     = relatives;
		this.friends       = friends;
		this.ownerAccess   = ownerAccess;
		this.relativesAccess   = relativesAccess;
		this.friendsAccess  = friendsAccess;
		this.othersAccess = othersAccess;
	}


	/**
	 * The groups are taken as given and the four levels come from the CreateAccessRights getters.
	 */
	public IndividualAccessRights(

		Integer owner, Integer relatives, Integer friends,
		CreateAccessRights createAccessRights
	) {
		this.owner = owner;
		this.relatives = relatives;
		this.friends = friends;
		this.ownerAccess = createAccessRights.getOwnerAccess();
		this.relativesAccess = createAccessRights.getRelativesAccess();
		this.friendsAccess = createAccessRights.getFriendsAccess();
		this.othersAccess = createAccessRights.getOthersAccess();
	}


	public IndividualAccessRights(

		int owner, int relatives, int friends,
		CreateAccessRights createAccessRights
	) {
		this.owner = owner;
		this.relatives = relatives;
		this.friends = friends;
		this.ownerAccess = createAccessRights.getOwnerAccess();
		this.relativesAccess = createAccessRights.getRelativesAccess();
		this.friendsAccess = createAccessRights.getFriendsAccess();
		this.othersAccess = createAccessRights.getOthersAccess();
	}


	/**
	 * Empty instance, filled in by the parsing helpers
	 */
	private IndividualAccessRights() {
	}



	public IndividualAccessRights( String text ) throws ParseException {
		parse( text );
	}



	public IndividualAccessRights( IndividualAccessRights accessRights ) {
		this.owner = accessRights.getOwner();
		this.relatives = accessRights.getRelatives();
		this.friends = accessRights.getFriends();
		this.ownerAccess = accessRights.getOwnerAccess();
		this.relativesAccess = accessRights.getRelativesAccess();
		this.friendsAccess = accessRights.getFriendsAccess();
		this.othersAccess = accessRights.getOthersAccess();
	}



	public IndividualAccessRights( AccessFormat accessFormat ) {

		this(
			accessFormat.owner, accessFormat.relatives, accessFormat.friends,
			accessFormat.ownerAccess, accessFormat.relativesAccess, accessFormat.friendsAccess,
			accessFormat.othersAccess
		);
	}





	/**
	 * Resolves the field name to its index through the document and delegates to the index
	 * overload.
	 */
	public static IndividualAccessRights ofDocument( Document document, String field ) {
		int index = document.getIndex( field );
		return ofDocument( document, index );
	}





	/**
	 * Reads the field's "AccessRights" property. A missing, null or blank property gives null, and
	 * so does any exception while parsing, including a failed group lookup.
	 */
	public static IndividualAccessRights ofDocument( Document document, int field ) {
		DocumentField documentField = document.getField( field );
		Value property = documentField.getProperty( "AccessRights" );
		if ( property == null ) return null;
		if ( property.isNull() ) return null;
		if ( property.stringValue().trim().isEmpty() ) return null;

		String value = property.stringValue();

		try {
			IndividualAccessRights individualAccessRights = new IndividualAccessRights();
			individualAccessRights.fieldAccessRights( document, value );
			return individualAccessRights;
		}
		catch ( Exception e ) {
			return null;
		}
	}






	/**
	 * Counterpart to IndividualAccessRights.format().
	 * Tries to repair malformed format strings instead of dropping them.
	 *
	 * @param value String value
	 *
	 * @return IndividualAccessRights object, or null if the value could not be made sense of.
	 */
	public static IndividualAccessRights parseWithTolerance( String value ) {

		IndividualAccessRights result = null;

		// With two colons the colon before the access digits is taken to be missing, and the last
		// four characters are split off as orfo: "12:3:77531" becomes "12:3:7:7531". The length
		// check keeps the substring in range.
		if ( StringUtils.countMatches( value, ":" ) == 2 && value.length() > 4 ) {

			String orfo = value.substring( value.length() - 4 );
			value = value.substring( 0, value.length() - 4 ) + ":" + orfo;
			try {
				result = new IndividualAccessRights( value );
			}
			catch ( ParseException ignore ) {
			}
		}

		else if ( StringUtils.countMatches( value, ":" ) == 3 ) {
			StringTokenizer st = new StringTokenizer( value, ":" );
			Integer user    = Integer.parseInt( st.nextToken() );
			Integer domain  = Integer.parseInt( st.nextToken() );
			Integer special = Integer.parseInt( st.nextToken() );
			String orfo     = st.nextToken();
			// A short orfo is right-padded with zeros, e.g. "75" becomes "7500". A longer one is
			// left as it is, fails the four-digit check, and null is returned.
			if ( orfo.length() < 4 ) {
				orfo = (orfo + "0000").substring( 0, 4 );
			}
			try {
				return new IndividualAccessRights( user + ":" + domain + ":" + special + ":" + orfo );
			}
			catch ( ParseException ignore ) {
			}
		}

		// Any other colon count, or a failed parse in the two-colon branch, returns null.
		return result;
	}





	/**
	 * Fetch the access rights for a specific tab of a document template.
	 *
	 * @param template Document template
	 * @param tab Tab name
	 *
	 * @return IndividualAccessRights, or null
	 */
	public static IndividualAccessRights getTabAccessRights(

		DocumentTemplate template, String tab ) {

		// The tab name is appended to the property name, e.g. tab "Main" reads
		// "TabAccessRights_Main".
		Value tabRightsV = template.getProperty( "TabAccessRights_" + tab );
		if ( !J.notNull( tabRightsV ) ) return null;
		String rightsS = tabRightsV.stringValue();
		try {
			// Only the four digits are parsed, so the group ids of the returned object stay null;
			// any failure is logged and gives null.
			IndividualAccessRights rights = new IndividualAccessRights();
			rights.parseAndSetRights( rightsS );
			return rights;
		}
		catch ( Exception e ) {
			BsmLogger.logger.error(

				"Error parsing tab access rights in: " +
					template.getType() + " tab: " + tab + ", error in value: " + rightsS, e
			);
			return null;
		}
	}






	/**
	 * The access bytes are appended as decimal numbers with no separators, so groups 12, 3, 7 and
	 * levels 7, 5, 3, 1 give "12:3:7:7531", which parse reads back.
	 */
	public String format() {
		return 	owner  + ":" + relatives + ":" + friends + ":" +
				ownerAccess + relativesAccess + friendsAccess + othersAccess;
	}






	private void parse( String s ) throws ParseException {

		if ( s == null )
			throw new ParseException( "Invalid format for IndividualAccessRights: null", 0 );

		if ( s.trim().isEmpty() )
			throw new ParseException(
				"String without (non-whitespace) characters cannot be parsed as " +
					"IndividualAccessRights", 0 );

		// Splitting at the last colon turns "1:2:3:4567" into groups "1:2:3" and rights "4567";
		// any extra colons end up in the groups part and fail its check.
		int pos = s.lastIndexOf(":");
		if ( pos >= 0 ) {
			String groups = s.substring( 0, pos );
			String rights = s.substring( pos+1 );
			parseAndSetGroups( groups );
			parseAndSetRights( rights );
			return;
		}

		throw new ParseException( "Invalid format for IndividualAccessRights: '" + s  + "'", 0 );
	}






	private void parseAndSetGroups( String groups ) throws ParseException {

		// Requires exactly three non-empty tokens without colons. A NumberFormatException from
		// setGroups is not a ParseException, so it passes straight out instead of reaching the
		// throw below.
		if ( groups != null && groups.matches("([^:]+:){2}[^:]+") ) {
			String[] vals = groups.split(":");
			try {
				setGroups( vals );
				return;
			} catch( ParseException ex ) {
				// will be handled below
			}
		}


		throw new ParseException("Invalid format for IndividualAccessRights: '" + groups + "'", 0);
	}





	/**
	 * Only the first three entries are read, which is why fieldAccessRights can pass its
	 * four-token array whole.
	 */
	private void setGroups( String[] games ) throws ParseException {
		if ( games == null || games.length < 3 )
			throw new ParseException(
				"Invalid group format for IndividualAccessRights.", 0
			);
		final int owner     = Integer.parseInt( games[0] );
		final int relatives = Integer.parseInt( games[1] );
		final int friends   = Integer.parseInt( games[2] );
		setOwner( owner );
		setRelatives( relatives );
		setFriends( friends );
	}






	/**
	 * From 4 digits
	 */
	private void parseAndSetRights( String s ) throws ParseException {

		if ( s != null && s.matches("(\\d){4}") ) {
			// Subtracting 48, the character code of '0', turns each digit character into its value
			// 0 to 9.
			int ownerAccess   = s.charAt( 0 ) - 48;
			int relativesAccess   = s.charAt( 1 ) - 48;
			int friendsAccess  = s.charAt( 2 ) - 48;
			int othersAccess = s.charAt( 3 ) - 48;
			setOwnerAccess( (byte)ownerAccess );
			setRelativesAccess( (byte)relativesAccess );
			setFriendsAccess( (byte)friendsAccess );
			setOthersAccess( (byte)othersAccess );
			return;
		}
		throw new ParseException("Invalid format for IndividualAccessRights: '" + s + "'", 0);
	}




	private void fieldAccessRights( Document d, String s ) throws ParseException {

		// Accepts the full "a:b:c:DDDD" form or four digits alone. A matching string always splits
		// into 4 tokens or 1 token, so the final throw is reached only when the pattern does not
		// match.
		if ( s != null && s.matches("(([^:]+:){3})?(\\d){4}") ) {
			String[] toks = s.split(":");
			if ( toks.length == 4 ) {
				setGroups( toks );
				s = toks[3];
				parseAndSetRights( s );
				return;
			}
			if ( toks.length == 1 ) {
				s = toks[0];
				// With only the digits given, the group ids are copied from the document's own
				// rights through AccessManager.getRights; a null result becomes a ParseException.
				IndividualAccessRights rights = AccessManager.getRights( d, true );
				if ( rights == null )
					throw new ParseException(
						"Group format could not be fetched from document", 0 );

				setOwner( rights.getOwner() );
				setRelatives( rights.getRelatives() );
				setFriends( rights.getFriends() );
				parseAndSetRights( s );
				return;
			}
		}
		throw new ParseException("Invalid format for IndividualAccessRights: '" + s + "'", 0);
	}





	public String toString() {
		return format();
	}




	/**
	 * Compares the three group ids with equals and the four levels by value.
	 */
	public boolean equals( Object o ) {
		IndividualAccessRights other = (IndividualAccessRights) o;
		return  owner.equals( other.getOwner()) &&
				relatives.equals( other.getRelatives()) &&
				friends.equals( other.getFriends()) &&
				ownerAccess == other.getOwnerAccess() &&
				relativesAccess == other.getRelativesAccess() &&
				friendsAccess == other.getFriendsAccess() &&
				othersAccess == other.getOthersAccess();
	}




	public Integer getOwner() {
		return owner;
	}

	public void setOwner(Integer owner) {
		this.owner = owner;
	}

	public Integer getRelatives() {
		return relatives;
	}

	public void setRelatives(Integer relatives) {
		this.relatives = relatives;
	}

	public Integer getFriends() {
		return friends;
	}

	public void setFriends(Integer friends) {
		this.friends = friends;
	}

	public byte getOwnerAccess() {
		return ownerAccess;
	}

	public void setOwnerAccess(byte ownerAccess) {
		this.ownerAccess = ownerAccess;
	}

	public byte getRelativesAccess() {
		return relativesAccess;
	}

	public void setRelativesAccess(byte relativesAccess) {
		this.relativesAccess = relativesAccess;
	}

	public byte getFriendsAccess() {
		return friendsAccess;
	}

	public void setFriendsAccess(byte friendsAccess) {
		this.friendsAccess = friendsAccess;
	}

	public byte getOthersAccess() {
		return othersAccess;
	}

	public void setOthersAccess(byte othersAccess) {
		this.othersAccess = othersAccess;
	}

}
