/*
 * Handles password checks, password changes and logins as a server component. A login finds the
 * user through the authentication plugins and picks that user's config. It then hands off to the
 * static login, which applies lockout, first-login, quality, expiry and target-user rules. A
 * password change runs quality, minimum-age, history and TOTP checks in that order, and on success
 * stores a new salted SHA-256 hash through the access manager. Problems are reported by appending
 * PasswordQuality values to a caller's list, and the lock tracker is shared by every login handled
 * by this instance.
 */
package com.cyteto.v20.access.password;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationManager;
import com.cyteto.v20.access.authentication.AuthenticationPlugin;
import com.cyteto.v20.access.password.util.PasswordUtils;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.management.UsageLog;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.totp.TotpCheck;
import com.cyteto.v20.totp.TotpSecret;
import com.cyteto.v20.util.DateTime;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;

public class PasswordManager implements ServerComponent {


	private final static Logger logger = Logger.getLogger( "bsm.access" );
	
	/** Interface to the database */
	private final AccessManager accessManager;

	/** The authentication cascade */
	private final AuthenticationManager authenticationManager;

	/** Tracker for failed login attemps */
	private final LockedLogins lockedLogins;
	
	/** For each user, the password config */
	private final RoleBasedConfigs configs;


	public PasswordManager( AccessManager accessManager,
		AuthenticationManager authenticationManager,
		LockedLogins lockedLogins
	) {
		this.accessManager = accessManager;
		this.authenticationManager = authenticationManager;
		this.lockedLogins = lockedLogins;
		// The role-based config set is created here rather than injected; getConfig and getConfigs
		// both work on this same instance.
		this.configs = new RoleBasedConfigs();
	}


	/**
	 * Returns true only if every enabled rule passes, adding one problem per failed rule. When
	 * quality checking is off in the config it returns true without looking at the password.
	 */
	public static boolean checkPasswordQuality(

		PasswordManagerConfig config,
		String password,
		String oldPassword,
		String salt,
		List<PasswordQuality> passwordProblems
	) {

		boolean ok = true;

		// Trimming happens before counting, so leading and trailing whitespace never counts toward
		// the length or the space minimum.
		if ( password == null ) {
			password = "";
		} else {
			password = password.trim();
		}

		// A null list is swapped for a local one, so problems are still computed but the caller
		// never sees them; the login-time check relies on this.
		if ( passwordProblems == null ) {
			passwordProblems = new ArrayList<>();
		}

		if ( config.getCheckPasswordQuality() ) {
	
			// The rules are independent and all of them run. For example, with a minimum length of
			// 8 and one special character, "abc1" collects both TOO_SHORT and
			// TOO_FEW_SPECIAL_CHARS.
			if ( config.getPWMinLength() != null
				&& password.length() < config.getPWMinLength().intValue()
			) {
				ok = false;
				passwordProblems.add( PasswordQuality.TOO_SHORT );
			}
			if ( config.getPWMinDigits() != null
				&& countDigits( password ) < config.getPWMinDigits().intValue()
			) {
				ok = false;
				passwordProblems.add( PasswordQuality.TOO_FEW_DIGITS );
			}
			if ( config.getPWMinSpecialChar() != null
				&& countSpecial( password ) < config.getPWMinSpecialChar().intValue()
			) {
				ok = false;
				passwordProblems.add( PasswordQuality.TOO_FEW_SPECIAL_CHARS );
			}
			if ( config.getPWMinLowerCase() != null
				&& countLower( password ) < config.getPWMinLowerCase().intValue()
			) {
				ok = false;
				passwordProblems.add( PasswordQuality.TOO_FEW_LOWERCASE_CHARS );
			}
			if ( config.getPWMinUpperCase() != null
				&& countUpper( password ) < config.getPWMinUpperCase().intValue()
			) {
				ok = false;
				passwordProblems.add( PasswordQuality.TOO_FEW_UPPERCASE_CHARS );
			}
			if ( config.getPWMinSpace() != null
				&& countSpace( password ) < config.getPWMinSpace().intValue()
			) {
				ok = false;
				passwordProblems.add( PasswordQuality.TOO_FEW_SPACES );
			}
			// The new plaintext is hashed the same way as the stored one, using the old hash and
			// old salt, so re-entering the current password fails with PASSWORD_MUST_CHANGE.
			if ( config.getForceRealChange() != null
				&& config.getForceRealChange()
				&& hashEqual( password, oldPassword, salt )
			) {
				ok = false;
				passwordProblems.add( PasswordQuality.PASSWORD_MUST_CHANGE );
			}
		}
		
		return ok;
	}


  private static int countSpace( String password ) {
    int result = 0;
    for( int i = 0; i < password.length(); i++ ) {
      if( Character.isWhitespace( password.charAt( i ) ) ) {
        result++;
      }
    }
    return result;
  }


  private static int countUpper( String password ) {
    int result = 0;
    for( int i = 0; i < password.length(); i++ ) {
      if( Character.isUpperCase( password.charAt( i ) ) ) {
        result++;
      }
    }
    return result;
  }


  private static int countLower( String password ) {
    int result = 0;
    for( int i = 0; i < password.length(); i++ ) {
      if( Character.isLowerCase( password.charAt( i ) ) ) {
        result++;
      }
    }
    return result;
  }


  /**
   * Anything that is neither whitespace nor a letter or digit counts, so "a b_!" has two special
   * characters: "_" and "!".
   */
  private static int countSpecial( String password ) {
    int result = 0;
    for( int i = 0; i < password.length(); i++ ) {
      char c = password.charAt( i );
      if( !Character.isWhitespace( c ) && !Character.isLetterOrDigit( c ) ) {
        result++;
      }
    }
    return result;
  }


  private static int countDigits( String password ) {
    int result = 0;
    for( int i = 0; i < password.length(); i++ ) {
      if( Character.isDigit( password.charAt( i ) ) ) {
        result++;
      }
    }
    return result;
  }


	@Override
	public void reload() {
	}


	/**
	 *	Change own password.
	 */
	public boolean changePassword(

		Application application,
		String oldPassword,
		String newPassword,
		TotpCheck totpCheck,
		List<PasswordQuality> passwordProblems

	) throws DatastoreException {

		// The caller's own account comes from the application session; the old password must match
		// its stored hash before any new-password rule is checked.
		User user = application.getUser();

		if ( passwordOK( user, oldPassword ) ) {
			return setPassword(

				application,
				user,
				newPassword,
				totpCheck,
				passwordProblems
			);
		} else {
			// This branch adds to the list directly, so the caller must pass a non-null list here,
			// unlike setPassword, which replaces a null one.
			passwordProblems.add( PasswordQuality.WRONG_PASSWORD );
			return false;
		}
	}


	public boolean passwordOK( User user, String password ) {
		// Uses the user's stored hash and salt, so it follows whichever hashing scheme hashEqual
		// picks for that salt.
		return hashEqual( password, user.getPassword(), user.getSalt() );
	}


	/**
	 * With a salt present, the password plus salt is SHA-256 hashed and compared to the stored
	 * value; without one, the MD5 hex form is compared instead.
	 */
	public static boolean hashEqual(
		String password,
		String hashed,
		String salt
	) {
		if ( password == null ) {
			password = "";
		}
		if ( password.length() == 0 && ( hashed == null || hashed.length() == 0 ) ) {
			return true;
		}

		if ( J.notNull( salt ) ) {
			return sha256( password, salt ).equals( hashed );
			
		} else {
			boolean ok = J.equal( md5( password ), hashed );
			if ( !ok ) {
				// fall back to comparing the stored value as plain text
				ok = J.equal( password, hashed );
			}
			
			return ok;
		}
	}


	/**
	 *	Crytographic hash function MD5.
	 */
	public static String md5( String data ) {
		
		// A null input hashes like the empty string; if MD5 is unavailable the error is logged and
		// null is returned.
		if ( data == null ) {
			data = "";
		}

		try {
			
			MessageDigest md = MessageDigest.getInstance( "MD5" );
			byte[] resultBytes = md.digest( data.getBytes() );
			md = null;

			String result = "";
			for ( int i = 0; i < resultBytes.length; i++ ) {
				int x = resultBytes[i];
				String hex = Integer.toHexString( x );
				if ( hex.length() > 1 ) {
					hex = hex.substring( hex.length() - 2 );
				}
				result += hex;
				resultBytes[i] = 0;
			}

			return result;

		} catch (NoSuchAlgorithmException ex) {
			logger.error( ex.getMessage(), ex );
			return null;
		}
	}


	/**
	 * The salt is appended after the data before hashing, and a null part is treated as empty, so
	 * the same pair always gives the same hash.
	 */
	public static String sha256( String data, String salt ) {

		if ( data == null )
			data = "";
			
		if ( salt == null )
			salt = "";
		
		return sha256( data + salt );
	}

	
	/**
	 * Returns sha256 hash value for String data.
	 */
	public static String sha256( String data ) {

		if ( data == null )
			data = "";

		// DigestUtils encodes the string as UTF-8 and returns 64 lowercase hex characters.
		return DigestUtils.sha256Hex( data );
	}


	/**
	 * Sets a password for any user, bypassing the old-password check that changePassword does. The
	 * new hash, salt and change time are written only if every check passes.
	 */
	public boolean setPassword(

		Application application,
		User user,
		String password,
		TotpCheck totpCheck,
		List<PasswordQuality> passwordProblems

	) throws DatastoreException {

		// get config
		PasswordManagerConfig config = getConfig( user );

		if ( passwordProblems == null ) {
			passwordProblems = new ArrayList<>();
		}

		String oldPassword = user.getPassword();
		String oldSalt = user.getSalt();

		// The history is loaded before the checks because it is needed both to reject reused
		// passwords and to record the new hash afterwards.
		PasswordHistory history = PasswordHistory.getInstance(
			application,
			user,
			config
		);

		// Password quality checks
		boolean isPasswordValid = checkPasswordQuality( config, password,
				oldPassword, oldSalt, passwordProblems );

		// Checks on password age
		isPasswordValid = isPasswordValid && checkPasswordAge( user, passwordProblems );

		// password history check, if enabled
		isPasswordValid = isPasswordValid && history.isValid( password, passwordProblems );

		// check TOTP code
		if ( totpCheck != TotpCheck.NO_CHECK ) {
			// Each stage is joined with &&, so once a stage fails the later ones are skipped and
			// the list holds only the first failing stage's problems. TOTP is skipped entirely for
			// NO_CHECK.
			isPasswordValid = isPasswordValid && checkTotp( totpCheck.user, totpCheck.totp, passwordProblems );
		}

		if ( isPasswordValid ) {
			Date now = application.getLocalTime().now().getTime();

			// create a new password salt
			String salt = PasswordUtils.createSalt( 30 );
			// Each change gets a fresh 30-character salt, so the same password never gives the
			// same stored hash twice.
			String hash = sha256( password, salt );

			// keep history only if unique passwords are required
			if ( config.getUniquePasswords().intValue() > 0 ) {
				// getUniquePasswords never returns null, so intValue is always safe here.
				history.addSha256( hash, salt );
			}

			user.setPassword( hash );
			user.setSalt( salt );
			user.setPasswordChanged( now );
			// The user is persisted only after the hash, salt and change date are all set, so a
			// failed check leaves the stored record untouched.
			accessManager.update( user );
		}

		return isPasswordValid;
	}


	/**
	 * Check password age.
	 */
	public boolean checkPasswordAge(

			User user,
			List<PasswordQuality> passwordProblems

			) {

		boolean result = true;

		// A positive duration means the current password is still younger than the minimum age, so
		// changing it is refused.
		Duration duration = getDurationUntilMinimumAge( user );
			
		if ( !duration.isNegative() && !duration.isZero() ) {
			result = false;
			passwordProblems.add( PasswordQuality.PREVIOUS_PASSWORD_NOT_EXPIRED );
		}

		return result;
	}

	/**
	 * Returns how long it takes until the minimum password age is reached.
	 * 
	 * @return zero or negative if the minimum age is reached
	 */
	public Duration getDurationUntilMinimumAge( User user ) {

		// Both dates are cut to midnight, so only calendar days count. For example, with a minimum
		// age of 3 and a change yesterday, compare is today minus 3 and the result is 2 days,
		// which blocks a change; three days after the change it is 0 and a change is allowed.
		if ( user != null && user.getPasswordChanged() != null ) {
		
			// Tage vom passwordChanged setzen.
			Calendar changed = Calendar.getInstance();
    		changed.setTime( user.getPasswordChanged() );
			changed = DateUtils.truncate( changed, Calendar.DAY_OF_MONTH );

			Calendar compare = Calendar.getInstance();
			compare = DateUtils.truncate( compare, Calendar.DAY_OF_MONTH );
			compare.add( Calendar.DAY_OF_MONTH, -getConfig( user ).getPWMinAgeDays().intValue() );
			
			long between = ChronoUnit.DAYS.between( compare.toInstant(), changed.toInstant() );
			return Duration.ofDays( between ); 

		} else {
			return Duration.ZERO;
		}
	}


	/**
	 *	Check a TOTP code for validity.
	 */
	public boolean checkTotp( User user, String totp, List<PasswordQuality> passwordProblems ) {

		// The secret is derived from the given user, which for setPassword comes from the
		// TotpCheck rather than the user whose password changes.
		TotpSecret secret = TotpSecret.of( user );
		if ( !secret.verify( totp ) ) {
			passwordProblems.add( PasswordQuality.INVALID_OTP );
			return false;
		}
		return true;
	}

	
	public User login(

		Application application,
		String login,
		String password,
		String clientId,
		boolean loginCaseSensitive
	) {
		String remoteAddress = application.getRemoteAddress();
		Date currentTime = application.getLocalTime().now().getTime();

		LoginParser loginParser = new LoginParser( clientId, login );

		// The user is looked up before the config, so a failed lookup still passes null to
		// getConfig.
		User user = findUser( loginParser.getLogin(), password, clientId, loginCaseSensitive );
		
		PasswordManagerConfig config = getConfig( user );
		
		LoginResult loginResult = login(

				user,
				config,
				lockedLogins,
				loginParser,
				password,
				clientId,
				loginCaseSensitive,
				remoteAddress,
				currentTime
				);

		application.setLoginStatus( loginResult.getLoginStatus() );
		// The real user is the plugin-found account, set even when the static login later nulls it
		// for being inactive or swaps in a target user.
		application.setRealUser( user );

		return loginResult.getUser();
	}


	/**
	 * Pure decision logic: all inputs are passed in, and the only side effects are on the lock
	 * tracker, the usage log and, for a target login, a server lookup. An empty login skips the
	 * lockout rules entirely.
	 */
	public static LoginResult login(

		User user,
		PasswordManagerConfig config,
		LockedLogins lockedLogins,
		LoginParser loginParser,
		String password,
		String clientId,
		boolean loginCaseSensitive,
		String remoteAddress,
		Date currentTime

	) {
		LoginResult loginResult = new LoginResult();
		
		String login = loginParser.getLogin();
		
		if ( login != null && !login.isEmpty() ) {
			
			Integer attempts = config.getMaxLoginAttempts();

			if ( attempts != null && attempts > 0 ) {

				// The lock is checked before the user is considered, so even a correct password is
				// refused while the login is locked.
				if ( lockedLogins.isLocked( clientId, login ) ) {
					loginResult.setLoginStatus( LoginStatus.createStatusLocked() );
					UsageLog.logger.fatal( lockedLogins.createLockedLogEntry( clientId, login, remoteAddress ) );

					return loginResult;
				}
			}

			if ( attempts != null && attempts > 0 ) {

				// A null user means no plugin accepted the credentials, and the failure is
				// counted. If this attempt reaches the lock threshold, the caller gets the locked
				// status at once.
				if ( user == null ) {
					lockedLogins.failed( clientId, login, remoteAddress );

					if ( lockedLogins.isLocked( clientId, login ) ) {
						loginResult.setLoginStatus( LoginStatus.createStatusLocked() );
						return loginResult;
					}

				} else {
					lockedLogins.loginSuccessful( clientId, login );
				}
			}
		}
		// Normaler Pfad
		boolean passwordWillRunOutSoon = false;
		boolean passwordNoLongerValid = false;

		if ( user != null ) {

			if ( config.getChangePasswordAtFirstLogin() != null
				&& config.getChangePasswordAtFirstLogin().booleanValue()
				&& ( user.getLastLogin() == null || user.getPasswordChanged() == null )
			) {
				// first login or password never changed: a new password is required
				passwordNoLongerValid = true;

			} else if ( config.getCheckPasswordQualityAtLogin() != null &&
					config.getCheckPasswordQualityAtLogin().booleanValue() ) {

				// No old password and a null problem list are passed, so only the plain rules
				// apply and any failure just marks the password as no longer valid.
				passwordNoLongerValid = !checkPasswordQuality(

					config,
					password,
					null,
					user.getSalt(),
					null
				);
			}

			// age OK?
			if ( !passwordNoLongerValid && config.getPWMaxAgeDays() != null ) {

				// A missing change date counts as the epoch, so any max age marks it expired. For
				// example, changed on day 0 with max age 90 and now day 95: a last login on day 80
				// gives a warning, while a last login on day 92 means the expired password was
				// already used once and it is now invalid.
				DateTime endValidity = user.getPasswordChanged() == null
					? new DateTime( 0L )
					: new DateTime( user.getPasswordChanged() );

				endValidity.add( Calendar.DAY_OF_MONTH, config.getPWMaxAgeDays() );

				Date lastLogin = user.getLastLogin() == null
					? new Date( 0L )
					: user.getLastLogin();

				if ( currentTime.after( endValidity.getTime() ) ) {
					if ( lastLogin.after( endValidity.getTime() ) ) {
						// passwort war schon abgelaufen und wurde
						// trotzdem genutzt -> das machen wir nicht!
						passwordNoLongerValid = true;
					} else {
						// passwort ist zwar noch OK, aber läuft demnächst ab
						passwordWillRunOutSoon = true;
					}
				}
			}
			
			// The status flags are computed before an inactive user is nulled, so the result may
			// carry flags with no user.
			if ( !user.getActive() ) {
				user = null;
			}
		}

		loginResult.setLoginStatus( new LoginStatus( passwordNoLongerValid, passwordWillRunOutSoon ) );
		loginResult.setUser( user );
		
		// With a target login, the authenticated account becomes the real user and the target
		// account is returned. The target gets a fresh status with no expiry flags.
		if ( user != null && loginParser.hasTargetLogin() ) {
			
			loginResult = new LoginResult();
			loginResult.setLoginStatus( new LoginStatus( false, false ) );
			loginResult.setRealUser( user );
			
			user = Server.getServer().getAccessManager().findUserByLogin(
					loginParser.getTargetLogin(), clientId, loginCaseSensitive );

			if ( !user.getActive() ) {
				user = null;
			}
			
			loginResult.setUser( user );
		}

		return loginResult;
	}


	private User findUser(

		String login,
		String password,
		String clientId,
		boolean loginCaseSensitive
	) {

		// Plugins are tried in the order the authentication manager gives them, and the first
		// non-null user wins.
		for ( AuthenticationPlugin plugin : authenticationManager.getPlugins() ) {
			User user = plugin.findUser( login, password, clientId, loginCaseSensitive );
			if ( user != null )
				return user;
		}
		return null;
	}


	/**
	 * Returns the password config matching the given user.
	 */
	public PasswordManagerConfig getConfig( User user ) {
		return configs.getConfig( user );
	}

	
	public RoleBasedConfigs getConfigs() {
		return configs;
	}
	



	/**
	 * The built-in minimums apply only when quality checking is off. When it is on, each
	 * configured minimum is used and a null one becomes 0.
	 */
	public String newRandomPassword( PasswordManagerConfig config ) {

		int length = 8;
		int digits = 1;
		int spaces = 0;
		int specialChars = 1;
		int lowercase = 3;
		int uppercase = 2;

		if ( config.getCheckPasswordQuality() == true ) {
			length = config.getPWMinLength() != null
				? config.getPWMinLength().intValue()
				: 0;
			digits = config.getPWMinDigits() != null
				? config.getPWMinDigits().intValue()
				: 0;
			spaces = config.getPWMinSpace() != null
				? config.getPWMinSpace().intValue()
				: 0;
			specialChars = config.getPWMinSpecialChar() != null
				? config.getPWMinSpecialChar().intValue()
				: 0;
			lowercase = config.getPWMinLowerCase() != null
				? config.getPWMinLowerCase().intValue()
				: 0;
			uppercase = config.getPWMinUpperCase() != null 
				? config.getPWMinUpperCase().intValue() 
				: 0;
		}

		return PasswordUtils.createRandomPassword( length, digits, spaces, specialChars, lowercase, uppercase );
	}

	
	public static PasswordManager getInstance() {
		return (PasswordManager) ( Server.getServer().getComponentOfType(
			PasswordManager.class ) );
	}


	public static boolean isLoginCaseSensitive() {
		boolean loginCaseSensitive = true;
		// Logins are case sensitive unless the server property says otherwise.
		if ( Server.hasServerProperty( "LoginCaseSensitive" ) ) {
			loginCaseSensitive = Server.getServerProperty( "LoginCaseSensitive" ).booleanValue();
		}
		return loginCaseSensitive;
	}

	/**
	 * Same lookup as the Application-based login, but the caller supplies the address and time,
	 * and no session state is set.
	 */
	public LoginResult login( 
		String login, 
		String password, 
		String clientId, 
		boolean loginCaseSensitive, 
		String remoteAddress, 
		Date currentTime 
		) {

		LoginParser loginParser = new LoginParser( clientId, login );
		User user = findUser( loginParser.getLogin(), password, clientId, loginCaseSensitive );
		PasswordManagerConfig config = getConfig( user );
		
		return login(

			user,
			config,
			lockedLogins,
			loginParser,
			password,
			clientId,
			loginCaseSensitive,
			remoteAddress,
			currentTime
		);
	}

}
