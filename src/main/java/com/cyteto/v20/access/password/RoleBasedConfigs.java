package com.cyteto.v20.access.password;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ConfigDatastore;

/**
 * The password configs, one per role, read from the config documents of type DOCUMENTTYPE. The
 * document named "Default" has no role and applies to everybody whose default role has no config
 * of its own. Configs are read on each call, so changes apply at once.
 */
public class RoleBasedConfigs {

	public static final String DOCUMENTTYPE = "PasswordManagerConfig";

	public static final String DEFAULT = "Default";


	/**
	 * The config of the user's default role (matched by the role's name or id), else "Default",
	 * else an empty config. A null user gets "Default".
	 */
	public PasswordManagerConfig getConfig( User user ) {

		String role = getRoleName( user );
		String roleId = user == null || user.getDefaultRole() == null ? null : user.getDefaultRole().toString();

		if ( role != null || roleId != null ) {
			for ( String name : ConfigDatastore.findAll( DOCUMENTTYPE ) ) {
				if ( DEFAULT.equals( name ) ) {
					continue;
				}
				PasswordManagerConfig config = load( name );
				if ( config != null && config.getRole() != null
					&& ( config.getRole().equals( role ) || config.getRole().equals( roleId ) ) ) {
					return config;
				}
			}
		}

		PasswordManagerConfig config = ConfigDatastore.has( DOCUMENTTYPE, DEFAULT ) ? load( DEFAULT ) : null;
		return config != null ? config : new PasswordManagerConfig();
	}


	private static String getRoleName( User user ) {
		if ( user == null || user.getDefaultRole() == null || Server.getServer() == null ) {
			return null;
		}
		Group group = AccessManager.getInstance().getGroupById( user.getClientId(), user.getDefaultRole() );
		return group == null ? null : group.getName();
	}


	private static PasswordManagerConfig load( String name ) {
		try {
			return new PasswordManagerConfig( ConfigDatastore.readConfigDocument( DOCUMENTTYPE, name ) );
		}
		catch ( Exception ex ) {
			BsmLogger.log( "Cannot read password config '" + name + "'", ex );
			return null;
		}
	}

}
