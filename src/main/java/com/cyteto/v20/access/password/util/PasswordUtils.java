/*
 * Turns a list of password problems into localized error entries in an in-memory log, and builds
 * random passwords and salt strings. createLog reads each limit it reports from the password
 * configuration for the given user. createRandomPassword first collects the requested number of
 * digits, spaces, special characters, lowercase and uppercase letters, then pads the collection
 * from NON_SPACE up to the requested length. It then shuffles by drawing characters at random
 * positions. All of this randomness comes from one shared SecureRandom.
 */
package com.cyteto.v20.access.password.util;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.access.password.PasswordManagerConfig;
import com.cyteto.v20.access.password.PasswordQuality;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.time.DurationUtils;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.RandomStringUtils;

public class PasswordUtils {

  
  /**
   * Adds one ERROR entry per problem, in list order, so a duplicate problem gives a duplicate
   * entry. A problem matched by no branch adds nothing, and an empty list returns an empty log.
   */
  public static MemoryLog createLog(Application app,
      User user,
      List<PasswordQuality> problems) {
    
    MemoryLog log = new MemoryLog(app);
    // The manager is used only in the PREVIOUS_PASSWORD_NOT_EXPIRED branch, to find how long until
    // the password may change.
    PasswordManager m = PasswordManager.getInstance();
    // Config is looked up per user, so the minimums quoted in the messages are that user's limits,
    // turned into strings for $0.
    PasswordManagerConfig config = PasswordManagerConfig.getInstance(user);
    
    Iterator<PasswordQuality> i = problems.iterator();
    while (i.hasNext()) {
      PasswordQuality pp = i.next();
      if (pp == PasswordQuality.TOO_SHORT) {
        log.log(Log.ERROR, new LocalizedString("Password",
            "Password min length is $0",
            "" + config.getPWMinLength()));
      } else
      if (pp == PasswordQuality.TOO_FEW_DIGITS) {
        log.log(Log.ERROR, new LocalizedString("Password",
            "Password min number of digits is $0",
            "" + config.getPWMinDigits()));
      } else
      if (pp == PasswordQuality.TOO_FEW_SPECIAL_CHARS) {
        log.log(Log.ERROR, new LocalizedString("Password",
            "Password min number of special chars is $0",
            "" + config.getPWMinSpecialChar()));
      } else
      if (pp == PasswordQuality.TOO_FEW_LOWERCASE_CHARS) {
        log.log(Log.ERROR, new LocalizedString("Password",
            "Password min number of lower case chars is $0",
            "" + config.getPWMinLowerCase()));
      } else
      if (pp == PasswordQuality.TOO_FEW_UPPERCASE_CHARS) {
        log.log(Log.ERROR, new LocalizedString("Password",
            "Password min number of upper case chars is $0",
            "" + config.getPWMinUpperCase()));
      } else
      if (pp == PasswordQuality.TOO_FEW_SPACES) {
        log.log(Log.ERROR, new LocalizedString("Password",
            "Password min number of space chars is $0",
            "" + config.getPWMinSpace()));
      } else
      if (pp == PasswordQuality.WRONG_PASSWORD) {
        log.log(Log.ERROR, new LocalizedString("Password",
            "Wrong password"));
      } else 
      if (pp == PasswordQuality.PASSWORD_MUST_CHANGE) {
        log.log(Log.ERROR, new LocalizedString("Password",
            "Password must change"));
      } else 
      if (pp == PasswordQuality.PASSWORD_STORED_IN_HISTORY) {
        log.log(Log.ERROR, new LocalizedString("Password",
            "Password has been used already. Please choose another password."));
      } else
      if (pp == PasswordQuality.PREVIOUS_PASSWORD_NOT_EXPIRED) {
        String loc = "Password cannot be changed; not meeting minimum age requirement ($0).";
        // The remaining time is formatted from milliseconds and prefixed with the localized word
        // "Remaining". The whole text fills $0 of the message.
        Duration d = m.getDurationUntilMinimumAge(user);
        String rem = Loc.local("Document", "Remaining").toString(app);
        rem += ": " + DurationUtils.formatTranslateTruncate(app, d.toMillis(), 5);
        log.log(Log.ERROR, new LocalizedString("Password",
            loc,
            rem));
        
      } else
      if (pp == PasswordQuality.INVALID_OTP) {
        // Unlike the other branches, this message comes from the TOTP domain rather than Password.
        log.log(Log.ERROR, Loc.local("TOTP", "One time password is invalid"));
      }
    }
    
    return log;
  }
  
  
  /**
   * Pool used for the specialChars count. NON_SPACE, used for padding, holds these plus digits and
   * uppercase letters, but no lowercase letters and no space.
   */
  public static final String SPECIAL_CHARS = "!\"§$%&/()=?\\*+~'#_-<>[]{};:,.|";
  public static final String NON_SPACE = "!\"§$%&/()=?\\*+~'#_-<>[]{};:,.|0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  
  private static final Random RANDOM = new SecureRandom();
  
  /**
   * The result has max(length, digits+spaces+specialChars+lowercase+uppercase) characters, plus
   * one if it would end in a space. Example: length 8 with 2 digits, 1 space, 1 special, 1 lower
   * and 1 upper collects 6 characters, pads 2 from NON_SPACE, and shuffles the 8.
   */
  public static String createRandomPassword(int length,
      int digits,
      int spaces,
      int specialChars,
      int lowercase,
      int uppercase) {
    
    List<Character> password = new ArrayList<>();
    
    for (int i=0; i<digits; i++) {
      // nextDouble() lies in [0,1), so times 10 cast to int gives 0 to 9.
      password.add((char) ('0' + (int) (RANDOM.nextDouble() * 10)));
    }
    
    for (int i=0; i<spaces; i++) {
      password.add(' ');
    }
    
    for (int i=0; i<specialChars; i++) {
      password.add(SPECIAL_CHARS.charAt((int) (RANDOM.nextDouble() * SPECIAL_CHARS.length())));
    }
    
    for (int i=0; i<lowercase; i++) {
      password.add(randomUppercaseLetter().toLowerCase().charAt(0));
    }
    
    for (int i=0; i<uppercase; i++) {
      password.add(randomUppercaseLetter().charAt(0));
    }
    
    // Padding only runs when the required counts add up to less than length.
    while (password.size() < length) {
      password.add(NON_SPACE.charAt((int) (RANDOM.nextDouble() * NON_SPACE.length())));
    }
    
    // When every collected character is a space, the leading-space rule is lifted. Otherwise the
    // loop below could never place a first character and would not finish. An empty list also sets
    // this, and then yields "".
    boolean mustStartWithNonSpace = spaces == password.size();
    
    String returnValue = "";
    while (password.size() > 0) {
      // Picks a random remaining position. A rejected leading space stays in the list and another
      // position is drawn, so each character is used exactly once.
      int r = (int) (RANDOM.nextDouble() * password.size());
      char c = password.get(r);
      if (c != ' ' || returnValue.length() != 0 || mustStartWithNonSpace) {
        // space at start not allowed (yet?)
        returnValue += c;
        password.remove(r);
      }
    }
    
    // The appended character makes the result one longer than the collected characters.
    if (returnValue.endsWith(" ")) {
      // space at end not allowed (yet?)
      returnValue += NON_SPACE.charAt((int) (RANDOM.nextDouble() * NON_SPACE.length()));
    }
    
    return returnValue;
  }
  
  
  private static String randomUppercaseLetter() {
    // 'A' plus 0 to 25 gives one letter A to Z.
    return "" + (char) ('A' + (int) (RANDOM.nextDouble() * 26));
  }
  
  
  /**
   * Returns len characters drawn by RandomStringUtils from letters and digits, using a new
   * SecureRandom.
   */
  public static String createSalt(int len) {
    Random random = new SecureRandom();
    byte bytes[] = new byte[64];
    random.nextBytes(bytes);
    return RandomStringUtils.random(len, 0, 0, true, true, null, random);
  }

}
