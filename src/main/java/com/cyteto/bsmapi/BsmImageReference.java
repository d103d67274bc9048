/*
 * Immutable pairing of an icon name with an image kind; the pixel factory covers standard pixel
 * icons, while vector ones need the constructor.
 */
package com.cyteto.bsmapi;

public class BsmImageReference {

	public static enum Type {
		STANDARD_PIXEL,
		STANDARD_VECTOR,
	}
	
	
	private final Type type;
	private final String iconName;
	
	
	public static final BsmImageReference pixel( String iconName ) {
		return new BsmImageReference( Type.STANDARD_PIXEL, iconName );
	}
	
	
	public BsmImageReference( Type type, String iconName ) {
		this.type = type;
		this.iconName = iconName;
	}
	
	
	public String getIconName() {
		return iconName;
	}
	
	
	public Type getType() {
		return type;
	}
	
	
}
