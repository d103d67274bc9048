/*
 * Describes a named action: a localized caption, a command string handed to the application,
 * enabled and visible flags with a context name for each state, normal and disabled images, an
 * access-rights byte and a per-call context object. The three constructors chain into the last
 * one, filling in access rights 5 and auto-perform false where they are omitted. perform stores
 * its context and then runs the command only while the action is both enabled and visible. The
 * static helpers turn an access-rights byte into visibility and enabled state by threshold.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.locale.LocalizeableObject;

/**
 * An action has a name and corresponds to a server command.
 * It can be enabled or disabled and switched visible or invisible.
 */
public class Action
{
	private String name;
	private LocalizeableObject caption;
	private String command;
	private boolean autoPerform;
	private boolean enabled;
	private boolean visible;
	private String enabledContext;
	private String disabledContext;
	private String visibleContext;
	private String invisibleContext;
	private String image;
	private String disabledImage;
	private byte accessRights;
	private Object context;

	/**
	 * Access rights 5 passes both static checks below, since 5 is at least 1 and at least 3.
	 */
	@Deprecated
	public Action ( String name, LocalizeableObject caption, String command, boolean visible,
			boolean enabled, String enabledContext, String disabledContext, String visibleContext,
			String invisibleContext, String image, String disabledImage )
	{
		this( name, caption, command, visible, enabled, enabledContext, disabledContext,
				visibleContext, invisibleContext, image, disabledImage, (byte) 5 );
	}

	public Action ( String name, LocalizeableObject caption, String command, boolean visible,
			boolean enabled, String enabledContext, String disabledContext, String visibleContext,
			String invisibleContext, String image, String disabledImage, byte accessRights )
	{
		this( name, caption, command, false, visible,
				enabled, enabledContext, disabledContext, visibleContext, invisibleContext,
				image, disabledImage, accessRights);
	}

	/**
	 * accessRights and autoPerform have no setters, so they keep the values given here for the
	 * life of the object.
	 */
	public Action ( String name, LocalizeableObject caption, String command, boolean autoPerform, boolean visible, boolean enabled,
			String enabledContext, String disabledContext, String visibleContext,
			String invisibleContext, String image, String disabledImage, byte accessRights )
	{
		super();

		this.name = name;
		this.caption = caption;
		this.command = command;
		this.autoPerform = autoPerform;
		this.visible = visible;
		this.enabled = enabled;
		this.enabledContext = enabledContext;
		this.disabledContext = disabledContext;
		this.visibleContext = visibleContext;
		this.invisibleContext = invisibleContext;
		this.image = image;
		this.disabledImage = disabledImage;
		this.accessRights = accessRights;
	}

	public LocalizeableObject getCaption ()
	{
		return caption;
	}

	public String getCommand ()
	{
		return command;
	}

	public String getDisabledContext ()
	{
		return disabledContext;
	}

	public boolean getEnabled ()
	{
		return enabled;
	}

	public String getEnabledContext ()
	{
		return enabledContext;
	}

	public String getInvisibleContext ()
	{
		return invisibleContext;
	}

	public String getName ()
	{
		return name;
	}

	public boolean getVisible ()
	{
		return visible;
	}

	public String getVisibleContext ()
	{
		return visibleContext;
	}

	public void setCaption ( LocalizeableObject caption )
	{
		this.caption = caption;
	}

	public void setCommand ( String command )
	{
		this.command = command;
	}

	public void setDisabledContext ( String disabledContext )
	{
		this.disabledContext = disabledContext;
	}

	public void setEnabled ( boolean enabled )
	{
		this.enabled = enabled;
	}

	public void setEnabledContext ( String enabledContext )
	{
		this.enabledContext = enabledContext;
	}

	public void setInvisibleContext ( String invisibleContext )
	{
		this.invisibleContext = invisibleContext;
	}

	public void setName ( String name )
	{
		this.name = name;
	}

	public void setVisible ( boolean visible )
	{
		this.visible = visible;
	}

	public void setVisibleContext ( String visibleContext )
	{
		this.visibleContext = visibleContext;
	}

	public String getImage ()
	{
		return image;
	}

	public void setImage ( String image )
	{
		this.image = image;
	}

	public String getDisabledImage ()
	{
		return disabledImage;
	}

	public void setDisabledImage ( String disabledImage )
	{
		this.disabledImage = disabledImage;
	}

	public void perform ( Application application ) throws Exception
	{
		perform( application, null );
	}

	public void perform ( Application application, Object context ) throws Exception
	{
		// The context is stored before the enabled check, so it is replaced even when the command
		// does not run; the one-argument perform sets it to null.
		setContext( context );

		if ( getEnabled() && getVisible() )
			application.performAction( command );
	}

	public Object getContext ()
	{
		return context;
	}

	public void setContext ( Object context )
	{
		this.context = context;
	}

	public byte getAccessRights ()
	{
		return accessRights;
	}

	public boolean getAutoPerform ()
	{
		return autoPerform;
	}

	@Override
	public String toString ()
	{
		// For an action named Logout with command application.logout(); this yields Logout
		// ('caption text', application.logout();), with the caption shown through its own
		// toString.
		return getName() + " (\'" + getCaption() + "\', " + getCommand() + ")";
	}

	public static boolean isVisible ( byte rights )
	{
		// The byte is signed, so rights below 1, including any negative value, hide the action; 1
		// and 2 show it, but isEnabled still rejects them.
		return rights >= 1;
	}

	public static boolean isEnabled ( byte rights )
	{
		// Enabling needs rights of 3 or more, so every value that enables an action also makes it
		// visible.
		return rights >= 3;
	}
}
