package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * support class for <code>AutoNumber</code>
 * 
 */

public class AutoNumberElement extends NumberFormatElement {
	/**
	 * this function returns if c is an allowed char according to the given Type
	 * @param c the character to check
	 * @param type result of specification.getIDTYPE()
	 * @return true if the character matches the type
	 */
	protected static boolean characterMatchType(char c, IdType type) {
		// ALPHA accepts any Unicode letter. ROMAN accepts only the seven numeral letters, in
		// either case. Any other type gives false.
		if (type == IdType.ALPHA) {
			if (Character.isLetter(c))
				return true;
			return false;
		}
		if (type == IdType.DECIMAL) {
			if (Character.isDigit(c))
				return true;
			return false;
		}
		if (type == IdType.ROMAN) {
			switch (Character.toUpperCase(c)) {
			case 'C':
				return true;
			case 'D':
				return true;
			case 'L':
				return true;
			case 'I':
				return true;
			case 'X':
				return true;
			case 'V':
				return true;
			case 'M':
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * the actual value is found on one of both ends depending on left paramerter
	 * @param value the string to search
	 * @param left true if beginning of string should be used
	 * @param type the id type
	 * @return the subsequence containing only the valid part
	 *         or null if nothing was found
	 */
	
	protected static String getNumberPart( String value, boolean left, IdType type) {

		// Returns the first run of matching characters seen from the chosen end: "AB12CD34" as
		// DECIMAL gives "12" from the left and "34" from the right.
		if (value == null)
			return null;
		boolean startValue = false; // a matching character was found
		boolean gotValue = false; // the end of the part was found
		int startIndex = 0;
		if (left) { // part is found on express string beginning
			for (int i = 0; i < value.length(); i++) {
				if (!characterMatchType( value.charAt( i ), type )) {
					if (startValue) { // just found the end
						value = value.substring( startIndex, i );
						gotValue = true;
						break;
					}
				} else { // match type
					if (!startValue) {
						startIndex = i;
						startValue = true;
					}
				}
			}
			if (startValue && !gotValue) // value goes until end of string
				value = value.substring( startIndex );
		} else { // part is found on express string ending
			for (int i = value.length() - 1; i >= 0; i--) {
				if (!characterMatchType( value.charAt( i ), type )) {
					if (startValue) { // just found the beginning
						// Here startIndex is the exclusive end of the run.
						value = value.substring( i + 1, startIndex ); // includes end
						gotValue = true;
						break;
					}
				} else { // match type
					if (!startValue) { // first found character of string
						startIndex = i + 1; // excludes end
						startValue = true;
					}
				}
			}
			if (startValue && !gotValue) // value goes until begin of string
				value = value.substring( 0, startIndex );
		}
		if (!startValue)
			return null;
		
		return value;
	}

	
	/**
	 * The value is uppercased first. START must be >= 0 for DECIMAL, all letters for ALPHA, or a
	 * positive leading numeral for ROMAN. STEP must be > 0, and WRAP must be exactly "0" or "1".
	 */
	protected static boolean isValidAttribute(String type, String attribute, String value, AutoNumberSpecification specification) {
		if (type == null) {
			return false;
		}
		if (attribute == null) {
			return false;
		}
		if (value == null) {
			return false;
		}
		type = type.toUpperCase().trim();
		attribute = attribute.toUpperCase().trim();
		value = value.toUpperCase();
		if (attribute.equals( "START" )) { // value has type of "IDTYPE"
			if (specification.hasIDTYPE()
					&& specification.getIDTYPE() != IdType.DECIMAL) {
				if (specification.getIDTYPE() == IdType.ALPHA) {
					for (int i = 0; i < value.length(); i++)
						if (!Character.isLetter( value.charAt( i ) ))
							return false;
				} else if (specification.getIDTYPE() == IdType.ROMAN) {
					value = getNumberPart( value, true, IdType.ROMAN );
					if (value == null)
						return false;
					if (getIntFromRoman( value ) > 0) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
				return true;
			} else {
				if (new Value( value ).intValue() >= 0)
					return true;
				return false;
			}

		} else if (attribute.equals( "STEP" )) {
			if (new Value( value ).intValue() > 0) {
				return true;
			} else {
				return false;
			}
		} else if (attribute.equals( "WRAP" )) {
			if (value.equals( "0" ) || value.equals( "1" )) {
				return true;
			} else {
				return false;
			}
		} else if (attribute.equals( "MAX" )) {
			// With MINLENGTH set, MAX must be at least that long, and a ROMAN MAX is rejected.
			if (new Value( value ).intValue() > 0) {
				if (specification.hasMINLENGTH()) {
					int minlength = specification.getMINLENGTH();
					if (specification.hasIDTYPE()
							&& specification.getIDTYPE() != IdType.DECIMAL) {
						if (specification.getIDTYPE() == IdType.ALPHA) // value is of type ALPHA
						{
							for (int i = 0; i < value.length(); i++)
								if (!Character.isLetter( value.charAt( i ) ))
									return false;
						} else { // value is of another type
							return false;
						}
						if (value.length() < minlength) {
							return false;
						} else {
							return true;
						}
					} else {
						if (new Value( value, (byte) 1 ).stringValue().length() < minlength) {
							return false;
						}
						return true;
					}
				} else {
					return true;
				}


			} else {
				return false;
			}
		} else if (attribute.equals( "IDTYPE" )) {
			if (value.equals( "ALPHA" ))
				return true;
			else if (value.equals( "DECIMAL" ))
				return true;
			else if (value.equals( "ROMAN" ))
				return true;
			else
				return false;

		} else {
			return NumberFormatElement.isValidAttribute(type, attribute, value);
		}
	}

	/**
	 * Only 1..3999 can be written, for example 1994 gives "MCMXCIV".
	 */
	protected static String getRomanFromInt(int i) throws NumberExceededException {
		if (i >= 4000 || i <= 0) {
			throw new NumberExceededException( "Roman Numbers must be between 0 and 4000");
		}

		StringBuffer number = new StringBuffer();

		while (i >= 1000) {
			i -= 1000;
			number.append( "M" );
		}
		if (i >= 900) {
			i -= 900;
			number.append( "CM" );
		}
		if (i >= 500) {
			i -= 500;
			number.append( "D" );
		}
		if (i >= 400) {
			i -= 400;
			number.append( "CD" );
		}
		while (i >= 100) {
			i -= 100;
			number.append( "C" );
		}
		if (i >= 90) {
			i -= 90;
			number.append( "XC" );
		}
		if (i >= 50) {
			i -= 50;
			number.append( "L" );
		}
		if (i >= 40) {
			i -= 40;
			number.append( "XL" );
		}

		while (i >= 10) {
			i -= 10;
			number.append( "X" );
		}

		// After the tens are removed i is below 10, so 9 and 4 can only occur exactly.
		if (i == 9) {
			i -= 9;
			number.append( "IX" );
		}
		if (i >= 5) {
			i -= 5;
			number.append( "V" );
		}
		if (i == 4) {
			i -= 4;
			number.append( "IV" );
		}

		while (i >= 1) {
			i -= 1;
			number.append( "I" );
		}

		return number.toString();
	}

	/**
	 * converts a roman number to an int; a character followed by a
	 * character of higher value is subtracted from it
	 * 
	 * @param number the roman number
	 * @return int
	 */
	protected static int getIntFromRoman(String number) {
		// "MCMXCIV" gives 1000+900+90+4 = 1994. Malformed input is not rejected: "IIII" gives 4,
		// and non-numeral characters count 0.
		int i = 0;
		char c;
		int index = 0;
		while (index < number.length()) {
			c = Character.toUpperCase( number.charAt( index ) );
			if (c == 'M') {
				index++;
				i += 1000;
				continue;
			}
			if (index < number.length() - 1) {
				char next = Character.toUpperCase( number.charAt( index + 1 ) );
				if (getRomanCharValue( next ) > getRomanCharValue( c )) {
					i += getRomanCharValue( next ) - getRomanCharValue( c );
					index += 2;
					continue;
				}
			}
			i += getRomanCharValue( c );
			index++;
		}
		return i;
	}

	protected static int getRomanCharValue(char c) {
		switch (c) {
		case 'C':
			return 100;
		case 'D':
			return 500;
		case 'L':
			return 50;
		case 'I':
			return 1;
		case 'X':
			return 10;
		case 'V':
			return 5;
		case 'M':
			return 1000;
		}
		return 0;
	}
	
	public AutoNumberElement( Document specificationDocument ) throws FormatException {
		super( specificationDocument );
		// A MAX with MINLENGTH but no LENGTH fixes the length at MINLENGTH.
		if (specification.hasMAX() && specification.hasMINLENGTH()
				&& !specification.hasLENGTH()) {
			specification.setLENGTH( specification.getMINLENGTH() );
		}
		
	}
	
	@Override
	protected void assureValues() {
		// IDTYPE is defaulted first because the START and FILL defaults depend on it. ROMAN gets
		// no FILL default.
		if (!specification.hasIDTYPE()) {
			specification.setIDTYPE( IdType.DECIMAL );
		}
		specification.makeIdTypeUpperCase();

		if (!specification.hasWRAP()) {
			specification.setWRAP( true );
		}
		if (!specification.hasSTEP()) {
			specification.setSTEP( 1 );
		}
		if (!specification.hasSTART()) {
			if (specification.getIDTYPE() == IdType.DECIMAL)
				specification.setSTART( "1" );
			if (specification.getIDTYPE() == IdType.ALPHA)
				specification.setSTART( "A" );
			if (specification.getIDTYPE() == IdType.ROMAN)
				specification.setSTART( "I" );
		}
		if (!specification.hasFILL()) {
			if (specification.getIDTYPE() == IdType.DECIMAL)
				specification.setFILL( "0" );
			if (specification.getIDTYPE() == IdType.ALPHA)
				specification.setFILL( "_" );
		}
	}
	
	@Override
	public String getValue( Document actualDocument , String delimeter ) {
		try {
			// With a null value isValid is false, so this returns the formatted START.
			return increase( actualDocument, null, delimeter );
		} catch( NumberExceededException ex ) {
			// fall back to the start value
			return generateNumber( specification.getSTART(), delimeter );
			
		}
	}

	public String increase( Document actualDocument, String value, String delimeter ) throws NumberExceededException {
		if (!isValid( value, actualDocument, delimeter )) {
			return generateNumber( specification.getSTART(), delimeter );
		} else {
			return generateNumber( increaseNumber(value, delimeter), delimeter );
		}
	}

	
	protected String getNumberPart( String value ) {
		IdType type = specification.getIDTYPE();
		return getNumberPart( value, true, type );
	}

	protected String generateNumber(String number, String delimeter) {
			return format(number, true, delimeter);
	}

	/**
	 * The normal path returns the bare number part and increase formats it. The wrap path returns
	 * an already formatted START.
	 */
	protected String increaseNumber(String number, String delimeter) throws NumberExceededException { 
		// returns the next number
		// with respect to wrap, step and max;
		// if no number part is found the start value is returned
		String oldNumber = number;
		
		number = getNumberPart( number );
		if (number == null) {
			return generateNumber(specification.getSTART(), delimeter);
		}
		IdType type = specification.getIDTYPE();
		if (type == IdType.ALPHA) {
			for (int i = 0; i < specification.getSTEP(); i++) { // STEP adds
				number = alphaInc(number);
			}
			// check for MAX and WRAP
			if (specification.hasMAX()
					&& !getHigher(specification.getMAX(), number).equals(specification.getMAX())) { // new value is higher
				if (specification.getWRAP()) {
					return generateNumber( specification.getSTART(), delimeter);
				} else {
					throw new NumberExceededException( "old number was "+oldNumber+", new number is "+number+", step is "+specification.getSTEP()+", max is "+specification.getMAXAsLong() );
				}
			} else {
				return number;
			}
		} else if (type == IdType.DECIMAL) {
			long value = Long.valueOf(number).longValue();
			value += specification.getSTEP();
			if (specification.hasMAX() && value > specification.getMAXAsLong()) {
				if (specification.getWRAP()) {
					return generateNumber( specification.getSTART(), delimeter);
				} else {
					throw new NumberExceededException( "old number was "+oldNumber+", new number is "+value+", step is "+specification.getSTEP()+", max is "+specification.getMAXAsLong() );
				}
			} else {
				return Long.valueOf(value).toString();
			}
		} else if (type == IdType.ROMAN) {
			int value = getIntFromRoman(number);
			value += specification.getSTEP();
			// Beyond 3999 this throws NumberExceededException even when WRAP is on.
			number = getRomanFromInt(value); // that's again a string
			if (specification.hasMAX() && !getHigher(specification.getMAX(), number).equals(specification.getMAX())) { // new value is higher
				if (specification.getWRAP()) {
					return generateNumber( specification.getSTART(), delimeter);
				} else {
					throw new NumberExceededException( "old number was "+oldNumber+", new number is "+number+", step is "+specification.getSTEP()+", max is "+specification.getMAXAsLong() );
				}
			} else {
				return number;
			}
		} else {
			return null;
		}
	}
	
	@Override
	public boolean isValid( String value , Document actualDocument , String delimeter ) {
		// Any value containing one character of the type is valid; the document and delimiter are
		// not used.
		if (getNumberPart( value ) != null) {
			return true;
		}
		return false;
	}

	@Override
	protected boolean isValidAttribute( String attribute, String value ) {
		return isValidAttribute( specification.getDocumentType(), attribute, value, specification );
	}

    @Override
    protected boolean isFixedValue() {
    		return false;
    }
    
    @Override
    protected boolean allowSaveCurrentNumber() {
    		return true;
    }
    
	@Override
	protected boolean isFixedSize() {
		if (specification.hasLENGTH()) {
			return true;
		}
		return false;
	}

	@Override
	protected int getLength( Document actualDocument , String delimeter ) {
		if (specification.hasLENGTH()) {
			return specification.getLENGTH();
		}
		return -1;
	}

	
	protected String getHigher( String oldValue1, String oldValue2 ) {
		if (oldValue1 == null)
			return oldValue2;
		if (oldValue2 == null)
			return oldValue1;

		IdType type = specification.getIDTYPE();

		String value1 = getNumberPart( oldValue1 );
		String value2 = getNumberPart( oldValue2 );
		// ALPHA compares length first and then raw characters, so "Z" is lower than "AA" and case
		// matters.
		if ( type == IdType.ALPHA) { // value has type of "IDTYPE"
			if (value1.length() < value2.length())
				return oldValue2;
			else if (value2.length() < value1.length())
				return oldValue1;
			else
				// same length
				for (int i = 0; i < value1.length(); i++)
					if (value1.charAt( i ) > value2.charAt( i )) {
						return oldValue1;
					} else if (value1.charAt( i ) < value2.charAt( i )) {
						return oldValue2;
					}
			// both values are equal
			return oldValue1;
		} else if (type == IdType.DECIMAL) {
			// Compares numerically, so "10" is higher than "9".
			long v1 = Long.valueOf(value1).longValue();
			long v2 = Long.valueOf(value2).longValue();
			if (v2 > v1)
				return oldValue2;
			return oldValue1;
		} else if (type == IdType.ROMAN) {
			int v1 = getIntFromRoman(value1);
			int v2 = getIntFromRoman(value2);
			if (v2 > v1)
				return oldValue2;
			return oldValue1;
		} else {
			return null;
		}
	}

	// if all characters are 'Z', the result is one character longer and consists of 'A's only
	private String alphaInc(String number) {
		// "AZ" gives "BA". A lowercase 'z' carries like 'Z', but the padding is always uppercase
		// 'A'.
		for (int i = number.length() - 1; i >= 0; i--) {
			if (Character.toUpperCase(number.charAt(i)) != 'Z') {
				StringBuffer tmp = new StringBuffer(number.substring(0, i));
				tmp.append((char) (number.charAt(i) + 1));
				while (tmp.length() < number.length()) {
					tmp.append('A');
				}
				return tmp.toString();
			}
		}
		StringBuffer tmp = new StringBuffer();
		while (tmp.length() <= number.length()) {
			tmp.append('A');
		}
		return tmp.toString();
	}
}
