/*
 * Describes on/off switches for buttons, with one getter and setter pair for each Button constant,
 * plus get and set keyed by Button, iteration over Button values and a format method returning a
 * String.
 */
package com.cyteto.v20.gui.layouts;

public interface Buttons extends Iterable<Button> {

	boolean getNew(); public void setNew( boolean on );

	boolean getCut(); public void setCut( boolean on );

	boolean getCopy(); public void setCopy( boolean on );

	boolean getPaste(); public void setPaste( boolean on );

	boolean getRemove(); public void setRemove( boolean on );

	boolean getNavigator(); public void setNavigator( boolean on );

	boolean getUpload(); public void setUpload( boolean on );

	boolean getSort(); public void setSort( boolean on );

	boolean getFind(); public void setFind( boolean on );

	boolean getGoto(); public void setGoto( boolean on );

	boolean getInvert(); public void setInvert( boolean on );

	boolean getReport(); public void setReport( boolean on );

	boolean getPrint(); public void setPrint( boolean on );

	boolean getListToDock(); public void setListToDock( boolean on );

	boolean getToOverview(); public void setToOverview( boolean on );

	/**
	 * Generic form of the named setters, choosing the switch by its Button constant.
	 */
	void set( Button button, boolean on );

	/**
	 * Generic counterpart of the named getters, keyed by Button.
	 */
	boolean get( Button button );

	String format();

}
