/*
 * Turns raw string values into SQL text for each supported database dialect: quoted strings,
 * numbers, booleans, date and time literals, NULL tests, comments, statement separators and
 * primary-key clauses. Callers get one SQL object per dialect from getSQL. It creates the object
 * on first request and keeps it in a static map, so later requests for that dialect return the
 * same object and the same number formatter. The method f branches first on the dialect, then on
 * the kind constant, and builds its result from the string it was given. stringLiteral supplies
 * the quoting every dialect uses, and the is-methods let callers group related dialects.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.datastore.SqlDialect;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.exception.ExceptionFormatter;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 *  Formats values as SQL literals and keywords for the various database
 *  dialects.
 */
public class SQL implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Kind constants passed as the identifier to f. Every dialect branch compares them with ==, so
   * two constants that share a value are treated the same everywhere.
   */
  public final static int TABLE = 1;
  public final static int STRING = 2;
  /**
   * DOCUMENT_LINK has the same value as DATE, so f cannot tell them apart and formats a
   * DOCUMENT_LINK value as a date.
   */
  public final static int DOCUMENT_LINK = 3;
  public final static int DATE = 3;
  public final static int DATETIME = 4;
  public final static int TIME = 5;
  public final static int FLOAT = 6;
  public final static int INTEGER = 7;
  public final static int BOOLEAN = 8;
  /**
   * Every dialect branch except Informix turns the _LITERAL kinds into DATE, DATETIME and TIME
   * before choosing a format. Informix gives them their own DATETIME(...) forms instead.
   */
  public final static int DATE_LITERAL = 9;
  public final static int DATETIME_LITERAL = 10;
  public final static int TIME_LITERAL = 11;
  public final static int IS_NULL = 12;
  public final static int NULL = 13;
  public final static int NOT_NULL = 14;
  /**
   * The kinds from here on are not values. COMMENT wraps text as an SQL comment,
   * STATEMENT_SEPARATOR ignores its input and returns the dialect's separator, and PRIMARYKEY
   * builds a constraint clause from a table name.
   */
  public static final int COMMENT = 100;
  public final static int STATEMENT_SEPARATOR = 101;
  public final static int PRIMARYKEY = 201;

  /**
   * Used only by the SQL Server 7 and SQL Server JDBC string branch of f, which swaps each char of
   * code 128 in a value for the char of code 8364 before quoting.
   */
  public final static char EURO = (char) 128;
  public final static char EURO_UNICODE = (char) 8364;

  public static final int PRECISION = 6;


  /**
   * Set once in the constructor; every branch choice in f reads it.
   */
  private SqlDialect dialect;

  /**
   * Built once per instance in the constructor and reused by every FLOAT conversion for this
   * dialect.
   */
  protected DecimalFormat formatter;


  /**
   * Cache keyed by dialect and filled lazily by getSQL. This class only ever puts into it, so a
   * cached object stays for as long as the class is loaded.
   */
  private static Map<SqlDialect, SQL> dialects = new HashMap<>();

  /**
   * Looks up a dialect by name. The name is upper-cased before SqlDialect.forName, so "oracle" and
   * "ORACLE" resolve alike. A ClassNotFoundException from the lookup is rethrown unchecked with
   * the given name in its message. A null name fails in toUpperCase before any lookup happens.
   */
  @Deprecated
  public static SQL getSQL(String dialect) {
    try {
      return getSQL(SqlDialect.forName(dialect.toUpperCase()));
    }
    catch (ClassNotFoundException ex) {
      throw new RuntimeException("Invalid SQL dialect: " + dialect, ex);
    }
  }


  /**
   *  Gets the SQL for a specific database.
   */
  public static SQL getSQL(SqlDialect dialect) {

    // The first call for a dialect constructs and stores the object; every later call for that
    // dialect returns the stored one.
    SQL result = dialects.get(dialect);

    if (result == null) {
      result = new SQL(dialect);
      dialects.put(dialect, result);
    }

    return result;
  }


  /**
   * Private, so outside code obtains instances through getSQL and its cache.
   */
  private SQL(SqlDialect dialect) {

    this.dialect = dialect;

    // Starts from the default locale's number format, then overrides the settings that differ
    // between locales so numeric literals always come out in SQL syntax.
    formatter = (DecimalFormat) DecimalFormat.getInstance();
    // A grouping size of 0 stops thousands separators, so 1234567 is written as 1234567 with no
    // grouping marks.
    formatter.setGroupingSize(0);
    // Allows at most seven digits after the point. Longer fractions are rounded by the format's
    // default half-even mode, so 0.123456789 becomes 0.1234568, while 2.0 prints as 2.
    formatter.setMaximumFractionDigits(7);
    // The separator is forced to '.' because a locale that uses ',' would otherwise produce 1,5
    // for one and a half, which SQL reads as two values. getDecimalFormatSymbols returns a copy,
    // so the changed symbols must be set back on the formatter to take effect.
    DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
    symbols.setDecimalSeparator('.');
    formatter.setDecimalFormatSymbols(symbols);
  }


  public SqlDialect getDialect() {
    return dialect;
  }


  /**
   *  Formats the given value of the given kind (one of the constants above)
   *  for this dialect. Errors are handled and the value returned unchanged.
   */
  public String f(int identifier, String original) {
    // result starts as the input, so any kind a dialect block does not handle comes back
    // unchanged. The first six dialects form one else-if chain; MySQL, HSQLDB/H2 and PROGRESS are
    // separate if blocks below it. Inside a block, PRIMARYKEY is set first, the _LITERAL kinds are
    // remapped, and then one else-if chain picks the kind. The keyword kinds come before the null
    // test so that they work without a value.
    String result = original;
    try {
      // Access writes date and time literals between # marks. Month, day and hour stay unpadded;
      // only minutes and seconds get a leading zero.
      if (dialect == SqlDialect.ACCESS) {
        // No kind in the chain below matches 201, so this result stands unless original is null,
        // in which case the null branch replaces it with NULL. For example, "ORDERS" gives
        // CONSTRAINT PK_ORDERS PRIMARY KEY.
        if (identifier == PRIMARYKEY) {
          result = "CONSTRAINT PK_" + original + " PRIMARY KEY";
        }
        // The remap has to happen before the chain, because the chain only has branches for DATE,
        // DATETIME and TIME.
        if (identifier == DATE_LITERAL) {
          identifier = DATE;
        }
        if (identifier == DATETIME_LITERAL) {
          identifier = DATETIME;
        }
        if (identifier == TIME_LITERAL) {
          identifier = TIME;
        }

        if (identifier == TABLE) {
          result = original;
        } else if (identifier == COMMENT) {
          result = "/* " + original + " */";
        } else if (identifier == STATEMENT_SEPARATOR) {
          result = ";";
        } else if (identifier == IS_NULL) {
          if (original.equals("=")) {
            result = "IS NULL";
          } else {
            result = "IS NOT NULL";
          }
        } else if (identifier == NULL) {
          // NULL and NOT_NULL ignore original and return column-constraint keywords, so they also
          // work when original is null.
          result = "NULL";
        } else if (identifier == NOT_NULL) {
          result = "NOT NULL";
        } else if (original == null) {
          result = "NULL";
        } else if (identifier == STRING) {
          result = stringLiteral(original);
        } else if (identifier == DATE) {
          // An empty date string becomes lowercase null and is never parsed.
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            // Calendar numbers months from 0, hence the +1. Year Y, month field 2 and day 5 give
            // #Y-3-5#.
            result = "#" + date.get(Calendar.YEAR) + "-" + (date.get(Calendar.MONTH) + 1) + "-" + date.get(Calendar.DAY_OF_MONTH) + "#";
          }
        } else if (identifier == DATETIME) {
          if (original.equals("")) {
            result = "null";
          } else {
            // The date part stays unpadded and only minute and second are padded. Hour 9, minute
            // 5, second 7 produce 9:05:07 after the date, inside the # marks.
            DateTime date = new DateTime(original);
            String minuteString = "";
            String secondString = "";
            int minute = date.get(Calendar.MINUTE);
            int second = date.get(Calendar.SECOND);
            if (minute < 10) {
              minuteString = "0" + minute;
            } else {
              minuteString = "" + minute;
            }
            if (second < 10) {
              secondString = "0" + second;
            } else {
              secondString = "" + second;
            }
            result = "#" + date.get(Calendar.YEAR) + "-" + (date.get(Calendar.MONTH) + 1) + "-"
                    + date.get(Calendar.DAY_OF_MONTH) + " " + date.get(Calendar.HOUR_OF_DAY) + ":"
                    + minuteString + ":" + secondString + "#";
          }
        } else if (identifier == TIME) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            String minuteString = "";
            String secondString = "";
            int minute = date.get(Calendar.MINUTE);
            int second = date.get(Calendar.SECOND);
            if (minute < 10) {
              minuteString = "0" + minute;
            } else {
              minuteString = "" + minute;
            }
            if (second < 10) {
              secondString = "0" + second;
            } else {
              secondString = "" + second;
            }
            result = "#" + date.get(Calendar.HOUR_OF_DAY) + ":"
                    + minuteString + ":" + secondString + "#";
          }
        } else if (identifier == FLOAT) {
          // Value parses the text first; the formatter set up in the constructor then decides the
          // digits and separator.
          result = formatter.format(new Value(original, (byte) 2).doubleValue());
        } else if (identifier == INTEGER) {
          // INTEGER is written unquoted, as the long that Value.toLong derives from the text.
          result = "" + Value.toLong(original);
        } else if (identifier == BOOLEAN) {
          // Anything that does not trim to "1" becomes 0. A value that does is returned as given,
          // surrounding spaces included.
          if (!original.trim().equals("1")) {
            result = "0";
          }
        }
      } else if (dialect == SqlDialect.SQLSERVER) {
        // SQL Server uses single-quoted literals and GO as separator, and its null test writes =
        // NULL and <> NULL. It has no NULL or NOT_NULL branch, so those kinds give NULL when
        // original is null and return original otherwise.
        if (identifier == PRIMARYKEY) {
          result = "CONSTRAINT PK_" + original + " PRIMARY KEY";
        }
        if (identifier == DATE_LITERAL) {
          identifier = DATE;
        }
        if (identifier == DATETIME_LITERAL) {
          identifier = DATETIME;
        }
        if (identifier == TIME_LITERAL) {
          identifier = TIME;
        }

        if (identifier == TABLE) {
          result = original;
        } else if (identifier == COMMENT) {
          result = "/* " + original + " */";
        } else if (identifier == STATEMENT_SEPARATOR) {
          result = "GO";
        } else if (identifier == IS_NULL) {
          // "=" gives = NULL; any other operator string gives <> NULL.
          if (original.equals("=")) {
            result = "= NULL";
          } else {
            result = "<> NULL";
          }
        } else if (original == null) {
          result = "NULL";
        } else if (identifier == STRING) {
          result = stringLiteral(original);
        } else if (identifier == DATE) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            // Same field layout as Access but single-quoted: year Y, month field 2 and day 5 give
            // 'Y-3-5'.
            result = "'" + date.get(Calendar.YEAR) + "-" + (date.get(Calendar.MONTH) + 1) + "-" + date.get(Calendar.DAY_OF_MONTH) + "'";
          }
        } else if (identifier == DATETIME) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            String minuteString = "";
            String secondString = "";
            int minute = date.get(Calendar.MINUTE);
            int second = date.get(Calendar.SECOND);
            if (minute < 10) {
              minuteString = "0" + minute;
            } else {
              minuteString = "" + minute;
            }
            if (second < 10) {
              secondString = "0" + second;
            } else {
              secondString = "" + second;
            }
            result = "'" + date.get(Calendar.YEAR) + "-" + (date.get(Calendar.MONTH) + 1) + "-"
                    + date.get(Calendar.DAY_OF_MONTH) + " " + date.get(Calendar.HOUR_OF_DAY) + ":"
                    + minuteString + ":" + secondString + "'";
          }
        } else if (identifier == TIME) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            String minuteString = "";
            String secondString = "";
            int minute = date.get(Calendar.MINUTE);
            int second = date.get(Calendar.SECOND);
            if (minute < 10) {
              minuteString = "0" + minute;
            } else {
              minuteString = "" + minute;
            }
            if (second < 10) {
              secondString = "0" + second;
            } else {
              secondString = "" + second;
            }
            result = "'" + date.get(Calendar.HOUR_OF_DAY) + ":"
                    + minuteString + ":" + secondString + "'";
          }
        } else if (identifier == FLOAT) {
          result = formatter.format(new Value(original, (byte) 2).doubleValue());
        } else if (identifier == INTEGER) {
          result = "" + Value.toLong(original);
        } else if (identifier == BOOLEAN) {
          // Booleans are quoted here: '1' when the value trims to 1 and '0' for everything else.
          if (!original.trim().equals("1")) {
            result = "'0'";
          } else {
            result = "'1'";
          }
        }
      } else if (dialect == SqlDialect.SYBASE) {
        // Sybase formats exactly like the SQL Server block but also handles the NULL and NOT_NULL
        // keyword kinds.
        if (identifier == PRIMARYKEY) {
          result = "CONSTRAINT PK_" + original + " PRIMARY KEY";
        }
        if (identifier == DATE_LITERAL) {
          identifier = DATE;
        }
        if (identifier == DATETIME_LITERAL) {
          identifier = DATETIME;
        }
        if (identifier == TIME_LITERAL) {
          identifier = TIME;
        }

        if (identifier == TABLE) {
          result = original;
        } else if (identifier == COMMENT) {
          result = "/* " + original + " */";
        } else if (identifier == STATEMENT_SEPARATOR) {
          result = "GO";
        } else if (identifier == IS_NULL) {
          if (original.equals("=")) {
            result = "= NULL";
          } else {
            result = "<> NULL";
          }
        } else if (identifier == NULL) {
          result = "NULL";
        } else if (identifier == NOT_NULL) {
          result = "NOT NULL";
        } else if (original == null) {
          result = "NULL";
        } else if (identifier == STRING) {
          result = stringLiteral(original);
        } else if (identifier == DATE) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            result = "'" + date.get(Calendar.YEAR) + "-" + (date.get(Calendar.MONTH) + 1) + "-" + date.get(Calendar.DAY_OF_MONTH) + "'";
          }
        } else if (identifier == DATETIME) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            String minuteString = "";
            String secondString = "";
            int minute = date.get(Calendar.MINUTE);
            int second = date.get(Calendar.SECOND);
            if (minute < 10) {
              minuteString = "0" + minute;
            } else {
              minuteString = "" + minute;
            }
            if (second < 10) {
              secondString = "0" + second;
            } else {
              secondString = "" + second;
            }
            result = "'" + date.get(Calendar.YEAR) + "-" + (date.get(Calendar.MONTH) + 1) + "-"
                    + date.get(Calendar.DAY_OF_MONTH) + " " + date.get(Calendar.HOUR_OF_DAY) + ":"
                    + minuteString + ":" + secondString + "'";
          }
        } else if (identifier == TIME) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            String minuteString = "";
            String secondString = "";
            int minute = date.get(Calendar.MINUTE);
            int second = date.get(Calendar.SECOND);
            if (minute < 10) {
              minuteString = "0" + minute;
            } else {
              minuteString = "" + minute;
            }
            if (second < 10) {
              secondString = "0" + second;
            } else {
              secondString = "" + second;
            }
            result = "'" + date.get(Calendar.HOUR_OF_DAY) + ":"
                    + minuteString + ":" + secondString + "'";
          }
        } else if (identifier == FLOAT) {
          result = formatter.format(new Value(original, (byte) 2).doubleValue());
        } else if (identifier == INTEGER) {
          result = "" + Value.toLong(original);
        } else if (identifier == BOOLEAN) {
          if (!original.trim().equals("1")) {
            result = "'0'";
          } else {
            result = "'1'";
          }
        }
      } else if (dialect == SqlDialect.SQLSERVER7 || dialect == SqlDialect.SQLSERVER_JDBC) {
        // These two dialects write dates as eight digits with no separators, with month and day
        // padded to two places. Their null test uses IS NULL rather than = NULL, and unquoted 0
        // for booleans.
        if (identifier == PRIMARYKEY) {
          result = "CONSTRAINT PK_" + original + " PRIMARY KEY";
        }
        if (identifier == DATE_LITERAL) {
          identifier = DATE;
        }
        if (identifier == DATETIME_LITERAL) {
          identifier = DATETIME;
        }
        if (identifier == TIME_LITERAL) {
          identifier = TIME;
        }

        if (identifier == TABLE) {
          result = original;
        } else if (identifier == COMMENT) {
          result = "/* " + original + " */";
        } else if (identifier == STATEMENT_SEPARATOR) {
          result = "GO";
        } else if (identifier == IS_NULL) {
          if (original.equals("=")) {
            result = "IS NULL";
          } else {
            result = "IS NOT NULL";
          }
        } else if (identifier == NULL) {
          result = "NULL";
        } else if (identifier == NOT_NULL) {
          result = "NOT NULL";
        } else if (original == null) {
          result = "NULL";
        } else if (identifier == STRING) {

          if (original != null) {
            // Only text that contains the EURO char is rewritten; other strings go to
            // stringLiteral as they are.
            if (original.indexOf(EURO) != -1) {
              original = original.replace(EURO, EURO_UNICODE);
            }
          }

          result = stringLiteral(original);

        } else if (identifier == DATE) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            String monthString = "" + (date.get(Calendar.MONTH) + 1);
            String dayString = "" + date.get(Calendar.DAY_OF_MONTH);
            // Padding keeps the eight-digit form fixed-width. Without it, month 1 day 12 and month
            // 11 day 2 would both come out as Y112.
            if (monthString.length() == 1) {
              monthString = "0" + monthString;
            }
            if (dayString.length() == 1) {
              dayString = "0" + dayString;
            }
            // Year Y, month field 2 and day 5 give 'Y0305'.
            result = "'" + date.get(Calendar.YEAR) + monthString + dayString + "'";
          }
        } else if (identifier == DATETIME || identifier == TIME) {
          // Times are written as full date and time values here
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            String monthString = "" + (date.get(Calendar.MONTH) + 1);
            String dayString = "" + date.get(Calendar.DAY_OF_MONTH);
            if (monthString.length() == 1) {
              monthString = "0" + monthString;
            }
            if (dayString.length() == 1) {
              dayString = "0" + dayString;
            }
            String minuteString = "";
            String secondString = "";
            int minute = date.get(Calendar.MINUTE);
            int second = date.get(Calendar.SECOND);
            if (minute < 10) {
              minuteString = "0" + minute;
            } else {
              minuteString = "" + minute;
            }
            if (second < 10) {
              secondString = "0" + second;
            } else {
              secondString = "" + second;
            }
            // The padded date comes first, then an unpadded hour, so 9:05:07 on that day gives
            // 'Y0305 9:05:07'. TIME values take this same path.
            result = "'" + date.get(Calendar.YEAR) + monthString + dayString + " " + date.get(Calendar.HOUR_OF_DAY)
                    + ":" + minuteString + ":" + secondString + "'";
          }
        } else if (identifier == FLOAT) {
          result = formatter.format(new Value(original, (byte) 2).doubleValue());
        } else if (identifier == INTEGER) {
          result = "" + Value.toLong(original);
        } else if (identifier == BOOLEAN) {
          // Unquoted 0 for anything that does not trim to 1. A value that does trim to 1 is
          // returned as given.
          if (!original.trim().equals("1")) {
            result = "0";
          }
        }
      } else if (dialect == SqlDialect.ORACLE || dialect == SqlDialect.ORACLE_ODBC) {
        // Oracle wraps every date and time in TO_DATE with an explicit format mask and pads every
        // field, hour included, to two digits.
        if (identifier == PRIMARYKEY) {
          result = "CONSTRAINT PK_" + original + " PRIMARY KEY";
        }
        if (identifier == DATE_LITERAL) {
          identifier = DATE;
        }
        if (identifier == DATETIME_LITERAL) {
          identifier = DATETIME;
        }
        if (identifier == TIME_LITERAL) {
          identifier = TIME;
        }

        if (identifier == TABLE) {
          result = original;
        } else if (identifier == COMMENT) {
          result = "/* " + original + " */";
        } else if (identifier == STATEMENT_SEPARATOR) {
          result = ";";
        } else if (identifier == IS_NULL) {
          if (original.equals("=")) {
            result = "IS NULL";
          } else {
            result = "IS NOT NULL";
          }
        } else if (identifier == NULL) {
          result = "NULL";
        } else if (identifier == NOT_NULL) {
          result = "NOT NULL";
        } else if (original == null) {
          result = "NULL";
        } else if (identifier == STRING) {
          result = stringLiteral(original);
        } else if (identifier == DATE) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            String monthString = "" + (date.get(Calendar.MONTH) + 1);
            if (monthString.length() == 1) {
              monthString = "0" + monthString;
            }
            String dayString = "" + date.get(Calendar.DAY_OF_MONTH);
            if (dayString.length() == 1) {
              dayString = "0" + dayString;
            }

            // Year Y, month field 2 and day 5 give TO_DATE( 'Y-03-05', 'YYYY-mm-dd' ).
            result = "TO_DATE( '" + date.get(Calendar.YEAR) + "-" + monthString + "-"
                    + dayString + "', 'YYYY-mm-dd' )";
          }
        } else if (identifier == DATETIME) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            String monthString = "" + (date.get(Calendar.MONTH) + 1);
            if (monthString.length() == 1) {
              monthString = "0" + monthString;
            }
            String dayString = "" + date.get(Calendar.DAY_OF_MONTH);
            if (dayString.length() == 1) {
              dayString = "0" + dayString;
            }
            String hourString = "";
            String minuteString = "";
            String secondString = "";
            int hour = date.get(Calendar.HOUR_OF_DAY);
            int minute = date.get(Calendar.MINUTE);
            int second = date.get(Calendar.SECOND);
            if (hour < 10) {
              hourString = "0" + hour;
            } else {
              hourString = "" + hour;
            }
            if (minute < 10) {
              minuteString = "0" + minute;
            } else {
              minuteString = "" + minute;
            }
            if (second < 10) {
              secondString = "0" + second;
            } else {
              secondString = "" + second;
            }

            // The mask uses HH24, so the hour is read on a 24-hour clock, matching HOUR_OF_DAY.
            // Hour 21 stays 21 and needs no AM/PM marker.
            result = "TO_DATE( '" + date.get(Calendar.YEAR) + "-" + monthString + "-" + dayString +
                    " " + hourString + ":" + minuteString + ":" + secondString + "', 'YYYY-mm-dd HH24:MI:SS' )";
          }
        } else if (identifier == TIME) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            String hourString = "";
            String minuteString = "";
            String secondString = "";
            int hour = date.get(Calendar.HOUR_OF_DAY);
            int minute = date.get(Calendar.MINUTE);
            int second = date.get(Calendar.SECOND);
            if (hour < 10) {
              hourString = "0" + hour;
            } else {
              hourString = "" + hour;
            }
            if (minute < 10) {
              minuteString = "0" + minute;
            } else {
              minuteString = "" + minute;
            }
            if (second < 10) {
              secondString = "0" + second;
            } else {
              secondString = "" + second;
            }

            // Only the time fields are written and the mask has no date part. Hour 9, minute 5,
            // second 7 give TO_DATE( '09:05:07', 'HH24:MI:SS' ).
            result = "TO_DATE( '" + hourString + ":" + minuteString + ":" + secondString + "', 'HH24:MI:SS' )";
          }
        } else if (identifier == FLOAT) {
          result = formatter.format(new Value(original, (byte) 2).doubleValue());
        } else if (identifier == INTEGER) {
          result = "" + Value.toLong(original);
        } else if (identifier == BOOLEAN) {
          if (!original.trim().equals("1")) {
            result = "'0'";
          } else {
            result = "'1'";
          }
        }
      } else if (dialect == SqlDialect.INFORMIX) {
        // Informix does not remap the _LITERAL kinds; they reach their own DATETIME(...) branches
        // further down. DATE, DATETIME and TIME use TO_DATE with %-style masks.
        if (identifier == PRIMARYKEY) {
          // The table name is not used, so this gives PRIMARY KEY followed by a space unless
          // original is null.
          result = "PRIMARY KEY ";
        }

        if (identifier == TABLE) {
          result = original;
        } else if (identifier == COMMENT) {
          // Informix comments use the line form, so anything placed after the comment on the same
          // line of generated SQL becomes part of the comment.
          result = "-- " + original;
        } else if (identifier == STATEMENT_SEPARATOR) {
          result = ";";
        } else if (identifier == IS_NULL) {
          if (original.equals("=")) {
            result = "IS NULL";
          } else {
            result = "IS NOT NULL";
          }
        } else if (identifier == NULL) {
          // NULL yields an empty string here rather than a keyword.
          result = "";
        } else if (identifier == NOT_NULL) {
          result = "NOT NULL";
        } else if (original == null) {
          result = "NULL";
        } else if (identifier == STRING) {
          result = stringLiteral(original);
        } else if (identifier == DATE) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            String monthString = "" + (date.get(Calendar.MONTH) + 1);
            if (monthString.length() == 1) {
              monthString = "0" + monthString;
            }
            String dayString = "" + date.get(Calendar.DAY_OF_MONTH);
            if (dayString.length() == 1) {
              dayString = "0" + dayString;
            }

            // Month and day are padded: year Y, month field 2 and day 5 give TO_DATE( 'Y-03-05',
            // '%Y-%m-%d' ).
            result = "TO_DATE( '" + date.get(Calendar.YEAR) + "-" + monthString + "-"
                    + dayString + "', '%Y-%m-%d' )";
          }
        } else if (identifier == DATETIME) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            String monthString = "" + (date.get(Calendar.MONTH) + 1);
            if (monthString.length() == 1) {
              monthString = "0" + monthString;
            }
            String dayString = "" + date.get(Calendar.DAY_OF_MONTH);
            if (dayString.length() == 1) {
              dayString = "0" + dayString;
            }
            String hourString = "";
            String minuteString = "";
            String secondString = "";
            int hour = date.get(Calendar.HOUR_OF_DAY);
            int minute = date.get(Calendar.MINUTE);
            int second = date.get(Calendar.SECOND);
            if (hour < 10) {
              hourString = "0" + hour;
            } else {
              hourString = "" + hour;
            }
            if (minute < 10) {
              minuteString = "0" + minute;
            } else {
              minuteString = "" + minute;
            }
            if (second < 10) {
              secondString = "0" + second;
            } else {
              secondString = "" + second;
            }

            result = "TO_DATE( '" + date.get(Calendar.YEAR) + "-" + monthString + "-" + dayString +
                    " " + hourString + ":" + minuteString + ":" + secondString + "', '%Y-%m-%d %H:%M:%S' )";
          }
        } else if (identifier == TIME) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            String hourString = "";
            String minuteString = "";
            String secondString = "";
            int hour = date.get(Calendar.HOUR_OF_DAY);
            int minute = date.get(Calendar.MINUTE);
            int second = date.get(Calendar.SECOND);
            if (hour < 10) {
              hourString = "0" + hour;
            } else {
              hourString = "" + hour;
            }
            if (minute < 10) {
              minuteString = "0" + minute;
            } else {
              minuteString = "" + minute;
            }
            if (second < 10) {
              secondString = "0" + second;
            } else {
              secondString = "" + second;
            }

            result = "TO_DATE( '" + hourString + ":" + minuteString + ":" + secondString + "', '%H:%M:%S' )";
          }
        } else if (identifier == DATE_LITERAL) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            String monthString = "" + (date.get(Calendar.MONTH) + 1);
            if (monthString.length() == 1) {
              monthString = "0" + monthString;
            }
            String dayString = "" + date.get(Calendar.DAY_OF_MONTH);
            if (dayString.length() == 1) {
              dayString = "0" + dayString;
            }
            // Written without quotes: year Y, month field 2 and day 5 give DATETIME( Y-03-05 )
            // YEAR TO DAY.
            result = "DATETIME( " + date.get(Calendar.YEAR) + "-" + monthString + "-"
                    + dayString + " ) YEAR TO DAY";
          }
        } else if (identifier == DATETIME_LITERAL) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            String monthString = "" + (date.get(Calendar.MONTH) + 1);
            if (monthString.length() == 1) {
              monthString = "0" + monthString;
            }
            String dayString = "" + date.get(Calendar.DAY_OF_MONTH);
            if (dayString.length() == 1) {
              dayString = "0" + dayString;
            }
            String hourString = "";
            String minuteString = "";
            String secondString = "";
            int hour = date.get(Calendar.HOUR_OF_DAY);
            int minute = date.get(Calendar.MINUTE);
            int second = date.get(Calendar.SECOND);
            if (hour < 10) {
              hourString = "0" + hour;
            } else {
              hourString = "" + hour;
            }
            if (minute < 10) {
              minuteString = "0" + minute;
            } else {
              minuteString = "" + minute;
            }
            if (second < 10) {
              secondString = "0" + second;
            } else {
              secondString = "" + second;
            }

            // Padded like DATETIME, with the YEAR TO SECOND qualifier covering every field that is
            // written.
            result = "DATETIME( " + date.get(Calendar.YEAR) + "-" + monthString + "-" + dayString +
                    " " + hourString + ":" + minuteString + ":" + secondString + " ) YEAR TO SECOND";
          }
        } else if (identifier == TIME_LITERAL) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            String hourString = "";
            String minuteString = "";
            String secondString = "";
            int hour = date.get(Calendar.HOUR_OF_DAY);
            int minute = date.get(Calendar.MINUTE);
            int second = date.get(Calendar.SECOND);
            if (hour < 10) {
              hourString = "0" + hour;
            } else {
              hourString = "" + hour;
            }
            if (minute < 10) {
              minuteString = "0" + minute;
            } else {
              minuteString = "" + minute;
            }
            if (second < 10) {
              secondString = "0" + second;
            } else {
              secondString = "" + second;
            }

            // Hour 9, minute 5, second 7 give DATETIME( 09:05:07 ) HOUR TO SECOND.
            result = "DATETIME( " + hourString + ":" + minuteString + ":" + secondString + " ) HOUR TO SECOND";
          }
        } else if (identifier == FLOAT) {
          result = formatter.format(new Value(original, (byte) 2).doubleValue());
        } else if (identifier == INTEGER) {
          result = "" + Value.toLong(original);
        } else if (identifier == BOOLEAN) {
          if (!original.trim().equals("1")) {
            result = "'0'";
          } else {
            result = "'1'";
          }
        }
      }

      // Value formatting for MySQL databases:
      if (isMySql()) {
        // This is a separate if rather than another else-if, so it runs after the chain above.
        // When it matches, its assignments overwrite any result set there.
        if (identifier == PRIMARYKEY) {
          // The name goes through StringUtils.replace with "." and "" before it becomes part of
          // the constraint name.
          result = "CONSTRAINT PK_" + StringUtils.replace(original, ".", "") + " PRIMARY KEY";
        }
        if (identifier == DATE_LITERAL) {
          identifier = DATE;
        }
        if (identifier == DATETIME_LITERAL) {
          identifier = DATETIME;
        }
        if (identifier == TIME_LITERAL) {
          identifier = TIME;
        }

        if (identifier == TABLE) {
          result = original;
        } else if (identifier == COMMENT) {
          result = "/* " + original + " */";
        } else if (identifier == STATEMENT_SEPARATOR) {
          result = ";";
        } else if (identifier == IS_NULL) {
          if (original.equals("=")) {
            result = "IS NULL";
          } else {
            result = "IS NOT NULL";
          }
        } else if (identifier == NULL) {
          result = "NULL";
        } else if (identifier == NOT_NULL) {
          result = "NOT NULL";
        } else if (original == null) {
          // A null DATETIME becomes the empty quoted string '' for every MySQL dialect except
          // MYSQL5, which gets NULL like the other kinds.
          if (identifier == DATETIME && dialect != SqlDialect.MYSQL5) {
            result = "''";
          } else {
            result = "NULL";
          }
        } else if (identifier == STRING) {
          result = stringLiteral(original);
        } else if (identifier == DATE) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            // Unpadded like Access but single-quoted, so year Y, month field 2 and day 5 give
            // 'Y-3-5'.
            result = "'" + date.get(Calendar.YEAR) + "-" + (date.get(Calendar.MONTH) + 1) + "-" + date.get(Calendar.DAY_OF_MONTH) + "'";
          }
        } else if (identifier == DATETIME) {
          if (original.equals("")) {
            // Empty datetimes are written as an empty string, not as null
            result = "''";
          } else {
            DateTime date = new DateTime(original);
            String minuteString = "";
            String secondString = "";
            int minute = date.get(Calendar.MINUTE);
            int second = date.get(Calendar.SECOND);
            if (minute < 10) {
              minuteString = "0" + minute;
            } else {
              minuteString = "" + minute;
            }
            if (second < 10) {
              secondString = "0" + second;
            } else {
              secondString = "" + second;
            }
            result = "'" + date.get(Calendar.YEAR) + "-" + (date.get(Calendar.MONTH) + 1) + "-"
                    + date.get(Calendar.DAY_OF_MONTH) + " " + date.get(Calendar.HOUR_OF_DAY) + ":"
                    + minuteString + ":" + secondString + "'";
          }
        } else if (identifier == TIME) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            String minuteString = "";
            String secondString = "";
            int minute = date.get(Calendar.MINUTE);
            int second = date.get(Calendar.SECOND);
            if (minute < 10) {
              minuteString = "0" + minute;
            } else {
              minuteString = "" + minute;
            }
            if (second < 10) {
              secondString = "0" + second;
            } else {
              secondString = "" + second;
            }
            result = "'" + date.get(Calendar.HOUR_OF_DAY) + ":" + minuteString + ":"
                    + secondString + "'";
          }
        } else if (identifier == FLOAT) {
          result = formatter.format(new Value(original, (byte) 2).doubleValue());
        } else if (identifier == INTEGER) {
          result = "" + Value.toLong(original);
        } else if (identifier == BOOLEAN) {
          // Unquoted 0 unless the value trims to 1, in which case it is returned as given.
          if (!original.trim().equals("1")) {
            result = "0";
          }
        }
      }

      // Value formatting for HSQLDB and H2 databases:
      if (dialect == SqlDialect.HSQLDB || dialect == SqlDialect.H2) {
        // Also a separate if, so it overwrites any result set above. This pair pads every date and
        // datetime field but leaves the TIME hour unpadded.
        if (identifier == PRIMARYKEY) {
          result = "CONSTRAINT PK_" + original + " PRIMARY KEY";
        }
        if (identifier == DATE_LITERAL) {
          identifier = DATE;
        }
        if (identifier == DATETIME_LITERAL) {
          identifier = DATETIME;
        }
        if (identifier == TIME_LITERAL) {
          identifier = TIME;
        }

        if (identifier == TABLE) {
          result = original;
        } else if (identifier == COMMENT) {
          result = "/* " + original + " */";
        } else if (identifier == STATEMENT_SEPARATOR) {
          result = ";";
        } else if (identifier == IS_NULL) {
          if (original.equals("=")) {
            result = "IS NULL";
          } else {
            result = "IS NOT NULL";
          }
        } else if (identifier == NULL) {
          result = "NULL";
        } else if (identifier == NOT_NULL) {
          result = "NOT NULL";
        } else if (original == null) {
          result = "NULL";
        } else if (identifier == STRING) {
          result = stringLiteral(original);
        } else if (identifier == DATE) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            String monthString = "" + (date.get(Calendar.MONTH) + 1);
            if (monthString.length() == 1) {
              monthString = "0" + monthString;
            }
            String dayString = "" + date.get(Calendar.DAY_OF_MONTH);
            if (dayString.length() == 1) {
              dayString = "0" + dayString;
            }
            result = "'" + date.get(Calendar.YEAR) + "-" + monthString + "-" + dayString + "'";
          }
        } else if (identifier == DATETIME) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            String monthString = "" + (date.get(Calendar.MONTH) + 1);
            if (monthString.length() == 1) {
              monthString = "0" + monthString;
            }
            String dayString = "" + date.get(Calendar.DAY_OF_MONTH);
            if (dayString.length() == 1) {
              dayString = "0" + dayString;
            }
            String hourString = "";
            String minuteString = "";
            String secondString = "";
            int hour = date.get(Calendar.HOUR_OF_DAY);
            int minute = date.get(Calendar.MINUTE);
            int second = date.get(Calendar.SECOND);
            if (hour < 10) {
              hourString = "0" + hour;
            } else {
              hourString = "" + hour;
            }
            if (minute < 10) {
              minuteString = "0" + minute;
            } else {
              minuteString = "" + minute;
            }
            if (second < 10) {
              secondString = "0" + second;
            } else {
              secondString = "" + second;
            }
            result = "'" + date.get(Calendar.YEAR) + "-" + monthString + "-" + dayString + " " + hourString
                    + ":" + minuteString + ":" + secondString + "'";
          }
        } else if (identifier == TIME) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            String minuteString = "";
            String secondString = "";
            int minute = date.get(Calendar.MINUTE);
            int second = date.get(Calendar.SECOND);
            if (minute < 10) {
              minuteString = "0" + minute;
            } else {
              minuteString = "" + minute;
            }
            if (second < 10) {
              secondString = "0" + second;
            } else {
              secondString = "" + second;
            }
            // The hour stays unpadded here, unlike DATETIME: hour 9, minute 5, second 7 give
            // '9:05:07'.
            result = "'" + date.get(Calendar.HOUR_OF_DAY) + ":" + minuteString + ":"
                    + secondString + "'";
          }
        } else if (identifier == FLOAT) {
          result = formatter.format(new Value(original, (byte) 2).doubleValue());
        } else if (identifier == INTEGER) {
          result = "" + Value.toLong(original);
        } else if (identifier == BOOLEAN) {
          // Boolean keywords replace digits: true when the value trims to 1, false otherwise.
          if (!original.trim().equals("1")) {
            result = "false";
          } else {
            result = "true";
          }
        }
      }

      // Value formatting for PROGRESS databases:
      if (dialect == SqlDialect.PROGRESS) {
        // Progress pads every field, hour included, in single-quoted literals. Both a null and an
        // empty DATETIME come out as ''.
        if (identifier == PRIMARYKEY) {
          result = "CONSTRAINT PK_" + original + " PRIMARY KEY";
        }
        if (identifier == DATE_LITERAL) {
          identifier = DATE;
        }
        if (identifier == DATETIME_LITERAL) {
          identifier = DATETIME;
        }
        if (identifier == TIME_LITERAL) {
          identifier = TIME;
        }

        if (identifier == TABLE) {
          result = original;
        } else if (identifier == COMMENT) {
          result = "/* " + original + " */";
        } else if (identifier == STATEMENT_SEPARATOR) {
          result = ";";
        } else if (identifier == IS_NULL) {
          if (original.equals("=")) {
            result = "IS NULL";
          } else {
            result = "IS NOT NULL";
          }
        } else if (identifier == NULL) {
          result = "NULL";
        } else if (identifier == NOT_NULL) {
          result = "NOT NULL";
        } else if (original == null) {
          // Only DATETIME gets '' for a null value; every other kind gets NULL.
          if (identifier == DATETIME) {
            result = "''";
          } else {
            result = "NULL";
          }
        } else if (identifier == STRING) {
          result = stringLiteral(original);
        } else if (identifier == DATE) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            String monthString = "" + (date.get(Calendar.MONTH) + 1);
            if (monthString.length() == 1) {
              monthString = "0" + monthString;
            }
            String dayString = "" + date.get(Calendar.DAY_OF_MONTH);
            if (dayString.length() == 1) {
              dayString = "0" + dayString;
            }
            result = "'" + date.get(Calendar.YEAR) + "-" + monthString + "-" + dayString + "'";
          }
        } else if (identifier == DATETIME) {
          if (original.equals("")) {
            // Empty datetimes are written as an empty string, not as null
            result = "''";
          } else {
            DateTime date = new DateTime(original);
            String monthString = "" + (date.get(Calendar.MONTH) + 1);
            if (monthString.length() == 1) {
              monthString = "0" + monthString;
            }
            String dayString = "" + date.get(Calendar.DAY_OF_MONTH);
            if (dayString.length() == 1) {
              dayString = "0" + dayString;
            }
            String hourString = "";
            String minuteString = "";
            String secondString = "";
            int hour = date.get(Calendar.HOUR_OF_DAY);
            int minute = date.get(Calendar.MINUTE);
            int second = date.get(Calendar.SECOND);
            if (hour < 10) {
              hourString = "0" + hour;
            } else {
              hourString = "" + hour;
            }
            if (minute < 10) {
              minuteString = "0" + minute;
            } else {
              minuteString = "" + minute;
            }
            if (second < 10) {
              secondString = "0" + second;
            } else {
              secondString = "" + second;
            }
            result = "'" + date.get(Calendar.YEAR) + "-" + monthString + "-" + dayString + " " + hourString + ":"
                    + minuteString + ":" + secondString + "'";
          }
        } else if (identifier == TIME) {
          if (original.equals("")) {
            result = "null";
          } else {
            DateTime date = new DateTime(original);
            String hourString = "";
            String minuteString = "";
            String secondString = "";
            int hour = date.get(Calendar.HOUR_OF_DAY);
            int minute = date.get(Calendar.MINUTE);
            int second = date.get(Calendar.SECOND);
            if (hour < 10) {
              hourString = "0" + hour;
            } else {
              hourString = "" + hour;
            }
            if (minute < 10) {
              minuteString = "0" + minute;
            } else {
              minuteString = "" + minute;
            }
            if (second < 10) {
              secondString = "0" + second;
            } else {
              secondString = "" + second;
            }
            // Hour 9, minute 5, second 7 give '09:05:07'.
            result = "'" + hourString + ":" + minuteString + ":" + secondString + "'";
          }
        } else if (identifier == FLOAT) {
          result = formatter.format(new Value(original, (byte) 2).doubleValue());
        } else if (identifier == INTEGER) {
          result = "" + Value.toLong(original);
        } else if (identifier == BOOLEAN) {
          if (!original.trim().equals("1")) {
            result = "'0'";
          } else {
            result = "'1'";
          }
        }
      }

    } catch (Exception ex) {
      // Any exception thrown in the branches above is passed to ExceptionFormatter.handle. result
      // keeps the value it had before the throw, which is the input unless an earlier step in the
      // same call had already replaced it.
      ExceptionFormatter.handle(ex);
    }


    return result;
  }


  private String stringLiteral(String value) {
    // Every single quote is doubled so the value cannot end the literal early: it's becomes
    // 'it''s'. For MySQL dialects backslashes are doubled first, because MySQL treats a backslash
    // inside a string literal as an escape, so a\b becomes 'a\\b'. f only calls this after its
    // null check, so value is never null here.
    String escaped = value;
    if (isMySql()) {
      escaped = escaped.replace("\\", "\\\\");
    }
    escaped = escaped.replace("'", "''");
    return "'" + escaped + "'";
  }


  public boolean isMySql() {
    // Delegates to the dialect, so SqlDialect decides which dialects count as MySQL; both f and
    // stringLiteral rely on it.
    return dialect.isMySql();
  }


  public boolean isOracle() {
    // True for the two Oracle dialects, the same pair that f formats with TO_DATE literals.
    return dialect == SqlDialect.ORACLE ||
            dialect == SqlDialect.ORACLE_ODBC;
  }


  public boolean isMssql() {
    // Covers four dialects, including SQLSERVER_NOBOOL, which f does not name in any branch.
    return dialect == SqlDialect.SQLSERVER ||
            dialect == SqlDialect.SQLSERVER7 ||
            dialect == SqlDialect.SQLSERVER_JDBC ||
            dialect == SqlDialect.SQLSERVER_NOBOOL;
  }

}
