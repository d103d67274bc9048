/*
 * Models X-MICROSOFT-CDO-INTENDEDSTATUS for ical4j and mirrors the busy-status property in
 * structure. Each constructor fixes the property name and the shared PropertyFactoryImpl. The
 * argument-taking forms route the value through setValue after super has run. The stored string is
 * returned unchanged by getValue. validate() delegates to the parameter validator built when the
 * instance is created.
 */
package com.cyteto.v20.collab.icalendar.properties;

import net.fortuna.ical4j.model.Escapable;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyFactoryImpl;
import net.fortuna.ical4j.validate.ValidationException;
import net.fortuna.ical4j.validate.Validator;
import net.fortuna.ical4j.validate.property.OneOrLessParameterValidator;

public class XMicrosoftCdoIntendedstatus extends Property implements Escapable
{
	private static final long serialVersionUID = -614004808143377595L;

	/**
	 * Same five names as the busy-status property; they are applied to the parameters passed in or
	 * created at construction.
	 */
	private final Validator<Property> validator = (Validator) new OneOrLessParameterValidator(
			new String[] { "FREE", "TENTATIVE", "BUSY", "OOF", "WORKINGELSEWHERE" } );

	private String value;

	public XMicrosoftCdoIntendedstatus()
	{
		super( "X-MICROSOFT-CDO-INTENDEDSTATUS", new ParameterList(), PropertyFactoryImpl.getInstance() );
	}

	public XMicrosoftCdoIntendedstatus( String aValue )
	{
		super( "X-MICROSOFT-CDO-INTENDEDSTATUS", new ParameterList(), PropertyFactoryImpl.getInstance() );

		setValue( aValue );
	}

	public XMicrosoftCdoIntendedstatus( ParameterList aList, String aValue )
	{
		super( "X-MICROSOFT-CDO-INTENDEDSTATUS", aList, PropertyFactoryImpl.getInstance() );

		setValue( aValue );
	}

	@Override
	public void validate() throws ValidationException
	{
		validator.validate( this );
	}

	@Override
	public String getValue()
	{
		return value;
	}

	/**
	 * Performs no range or format check, so a value outside the five names is still accepted here.
	 */
	@Override
	public void setValue( String value ) throws IllegalArgumentException
	{
		this.value = value;
	}

}
