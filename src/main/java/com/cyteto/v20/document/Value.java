package com.cyteto.v20.document;

import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsm.api.document.legacy.LegacyValueType;
import com.cyteto.v20.J;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.util.ComparableUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FixDateTime;
import com.cyteto.v20.util.MathUtils;
import com.cyteto.v20.util.Maybe;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.lang.Nullable;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import java.awt.Color;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A Value is a container for data. In contrast to Java, all values must have
 * a well defined type, e.g. string. The full set of value types is:<br>
 * <ul>
 * 	<li>string: a string of characters</li>
 * 	<li>integer: an integer number</li>
 * 	<li>float: a float value</li>
 * 	<li>boolean: a boolean value</li>
 * 	<li>date: a date of day precision</li>
 * 	<li>datetime: a date of millisecond precision</li>
 * 	<li>time: a time given as hours, minutes and seconds</li>
 * 	<li>collection: a collection of value objects itself.</li>
 * </ul>
 * In the form of a formal description:
 * <pre>
 * Type ::= ( null | 'string' | 'integer' | 'float' | 'boolean' | 'date' | 'datetime' | 'time' | 'collection' )
 * Value ::= '(' Type ':' ( string ) ')'
 * </pre>
 * 
 * The implementation of value objects must therefore make sure that it can
 * reflect the type of the value in memory. If not only strings were allowed
 * (like in most script languages) then implementing all the comparison and 
 * conversion operations would be much more time consuming. On the other hand,
 * holding the type n memory is validated against during the copy operations,
 * so we add a small price with the goood result that the rest of the code
 * can assume much closer that, in deeply nested structures, all objects have
 * the correct type and do not have to do (fuzzy) conversions all the time
 */
public class Value implements Expressions, Comparable<Value>, Nullable, Serializable, LegacyValueType {

    private static final long serialVersionUID = 1L;
    /**
     * compareTo(byte, ...) and collectionCompare test the comparator against these codes.
     */
    public static final byte EQUAL = 0;
    public static final byte NOT_EQUAL = 1;
    public static final byte LESS = 2;
    public static final byte LESS_OR_EQUAL = 3;
    public static final byte GREATER = 4;
    public static final byte GREATER_OR_EQUAL = 5;
    public static final byte STARTS_WITH = 6;
    public static final byte ENDS_WITH = 7;
    public static final byte CONTAINS = 8;
    public static final byte CONTAINS_ONE = 9;
    public static final byte LINKS_TO = 10;
    /**
     * value holds Long for INTEGER, Double for FLOAT, Boolean, String, DateTime for DATE, DATETIME
     * and TIME, ValueList or DocumentLink. Null means no value, while type still holds. The
     * readers cast by type, so the two must match.
     */
    protected byte type;
    protected Object value;
    /**
     * Set by the setters and convertTo, and cleared by setUnchanged().
     */
    protected boolean changed = false;
    /**
     * One shared German format serves all parsing and printing, with a comma as decimal mark and a
     * dot for grouping. Every use locks on it because NumberFormat instances are not synchronized.
     */
    protected static NumberFormat numberFormat =
        NumberFormat.getNumberInstance(Locale.GERMAN);
    static {
        // Up to ten decimals are printed, and further digits are rounded away in stringValue().
        numberFormat.setMaximumFractionDigits(10);
    }

    public static Value create(byte type) {
        return new Value(type);
    }

    public static Value create(Value original) {
        return new Value(original);
    }

    public static Value create(String original) {
        return new Value(original);
    }

    public static Value create(int original) {
        return new Value(original);
    }

    public static Value create(long original) {
        return new Value(original);
    }

    public static Value create(double original) {
        return new Value(original);
    }

    public static Value create(boolean original) {
        return new Value(original);
    }

    public static Value create(DateTime original) {
        return new Value(original);
    }

    public static Value create(DocumentLink original) {
        return create(original, true);
    }

    public static Value create(DocumentLink original, boolean createDuplicate) {
        return new Value(original, createDuplicate);
    }

    public static Value create(ValueList original) {
        return new Value(original);
    }

    /**
     * @param type
     *            Type::*
     */
    public Value(byte type) {
        this.type = type;
        this.value = null;
        setUnchanged();
    }

    /**
     * Creates a string value. A null or empty string gives a null value.
     * 
     * @param newValue
     *            the string to store.
     */
    public Value(String newValue) {
        this.type = Type.STRING;
        this.value = null;
        // An empty string is stored as null, so "" and null give the same value.
        if (newValue != null && newValue.length() > 0) setValueImpl(newValue);
        setUnchanged();
    }

    public Value(long value) {
        this.type = Type.INTEGER;
        setValueImpl(value);
        setUnchanged();
    }

    public Value(int value) {
        this.type = Type.INTEGER;
        setValueImpl(value);
        setUnchanged();
    }

    public Value(Color color) {
        this.type = Type.INTEGER;
        // A null color gives a null INTEGER value.
        if (color != null) setValueImpl(color.getRGB());
        setUnchanged();
    }

    public Value(double value) {
        this.type = Type.FLOAT;
        setValueImpl(value);
        setUnchanged();
    }

    public Value(boolean value) {
        this.type = Type.BOOLEAN;
        setValueImpl(value);
        setUnchanged();
    }

    public Value(DateTime value) {
        this.type = Type.DATETIME;
        setValueImpl(value);
        setUnchanged();
    }

    public Value(FixDateTime value) {
        this.type = Type.DATETIME;
        setValueImpl(new DateTime(value));
        setUnchanged();
    }

    public Value(LocalDate value) {
        // setValueImpl(DateTime) always sets DATETIME, so the type must be assigned after it to
        // keep DATE here, and TIME in the LocalTime constructor.
        setValueImpl(new DateTime(value));
        this.type = Type.DATE;
        setUnchanged();
    }

    public Value(LocalDateTime value) {
        setValueImpl(new DateTime(value));
        this.type = Type.DATETIME;
        setUnchanged();
    }

    public Value(LocalTime value) {
        setValueImpl(new DateTime(value));
        this.type = Type.TIME;
        setUnchanged();
    }

    public Value(ValueList value) {
        this.type = Type.COLLECTION;
        setValueImpl(value);
        setUnchanged();
    }

    public Value(DocumentLink value) {
        this(value, true);
    }

    public Value(DocumentLink value, boolean createDuplicate) {
        this.type = Type.DOCUMENT_LINK;
        setValueImpl(value, createDuplicate);
        setUnchanged();
    }

    public Value(Value original) {
        // With a null original, the type stays at the field's default and the value stays null.
        if (original != null) this.type = original.type;
        setValueImpl(original);
        setUnchanged();
    }

    /**
     * Converts it to the type always immediately, no lazy evaluation.
     * 
     * @param newValue
     * @param newType
     */
    public Value(String newValue, byte newType) {
        this.type = Type.STRING;
        this.setValue(newValue);
        this.convertTo(newType);
        // setValue and convertTo both set the change flag; clearing it last makes a new value
        // start unchanged. Text that fails to parse becomes the target type's default: "abc" as
        // INTEGER gives 0.
        setUnchanged();
    }

    public Value(long value, byte newType) {
        this.type = Type.INTEGER;
        setValue(value);
        convertTo(newType);
        setUnchanged();
    }

    public Value(int value, byte newType) {
        this.type = Type.INTEGER;
        setValue(value);
        convertTo(newType);
        setUnchanged();
    }

    public Value(Color color, byte newType) {
        this.type = Type.INTEGER;
        // color must not be null here, unlike in Value(Color).
        setValue(color.getRGB());
        convertTo(newType);
        setUnchanged();
    }

    public Value(double value, byte newType) {
        this.type = Type.FLOAT;
        setValue(value);
        convertTo(newType);
        setUnchanged();
    }

    public Value(boolean value, byte newType) {
        this.type = Type.BOOLEAN;
        setValue(value);
        convertTo(newType);
        setUnchanged();
    }

    public Value(DateTime value, byte newType) {
        this.type = Type.DATETIME;
        setValue(value);
        convertTo(newType);
        setUnchanged();
    }

    public Value(ValueList value, byte newType) {
        this.type = Type.COLLECTION;
        setValue(value);
        convertTo(newType);
        setUnchanged();
    }

    public Value(DocumentLink value, byte newType) {
        this.type = Type.DOCUMENT_LINK;
        setValue(value);
        convertTo(newType);
        setUnchanged();
    }

    public Value(Value original, byte newType) {
        // original must not be null here, unlike in Value(Value).
        this.type = original.type;
        setValue(original);
        convertTo(newType);
        setUnchanged();
    }

    public Value(Date value) {
        this(new DateTime(value));
    }

    public Value(PureDate value) {
        this(new DateTime(value), Type.DATE);
    }

    public Value(Time value) {
        this(new DateTime(value), Type.TIME);
    }

    public Value(Document document) {
        this(new DocumentLink(document));
    }

    /**
     * Creates a Value object from the String value. Finds the most likely type,
     * e.g. if the string is '123' we have a number value, for '12.08.1944'
     * we have a date value. Otherwise a string value is created.
     * 
     * @param inputValue
     *            String to parse
     * @return an empty STRING value if inputValue is null, Value object otherwise
     */
    public static Value createMostLikely(String inputValue) {
        // A null input gives an empty STRING value instead of an exception.
        if (inputValue == null) { return new Value(Type.STRING); }
        // check for a document link first
        try {
            DocumentLink documentLink = DocumentLink.parse(inputValue);
            return new Value(documentLink);
        } catch (Exception exception) {
            // not a link
        }
        DateTime dateTime = new DateTime();
        // Milliseconds are cleared up front so a parsed time or date carries none.
        dateTime.set(Calendar.MILLISECOND, 0);
        try {
            dateTime.setTimeFromTimeString(inputValue, true);
            return new Value(dateTime);
        } catch (Exception ignored) {
            try {
                dateTime.setTimeFromDateTimeString(inputValue, true);
                return new Value(dateTime);
            } catch (Exception ignored2) {
                try {
                    dateTime.setTimeFromDateString(inputValue);
                    return new Value(dateTime);
                } catch (Exception ignored3) {
                    // check for number
                    try {
                        // hex numbers need a leading "#" or "0x"
                        Long hex = parseHexImpl(inputValue);
                        // Only hex input yields an INTEGER: "0xff" gives 255.
                        if (hex != null) return new Value(hex.longValue());
                        // Decimal text always yields FLOAT, also for whole numbers: "123" gives
                        // 123.0. The German format reads "1.234,5" as 1234.5. Because parse() may
                        // stop early, "12abc" gives 12.0. NumberFormat instances are not
                        // synchronized, hence the lock.
                        synchronized (numberFormat) {
                            return new Value(
                                numberFormat.parse(inputValue.trim())
                                    .doubleValue());
                        }
                    } catch (ParseException ignored4) {
                        // not a number
                        return new Value(inputValue);
                    }
                }
            }
        }
    }

    // static string conversion functions

    public static String toHex(Color c) {
        // getRGB() puts the alpha byte on top. For an opaque color the hex string has eight
        // digits, and cutting two leaves RRGGBB: opaque red gives ffff0000, returned as ff0000.
        return Integer.toHexString(c.getRGB()).substring(2);
    }

    public static String toHex(int i) {
        return Integer.toHexString(i);
    }

    public static String toHex(long i) {
        return Long.toHexString(i);
    }

    public static boolean toBoolean(Value input) {
        if (input == null) return false;
        return toBoolean(input.toString());
    }

    public static boolean toBoolean(String input) {
        return StringUtils.toBoolean(input);
    }

    public static int toInt(String input) {
        int result = 0;
        try {
            Long hex = parseHexImpl(input);
            if (hex != null) {
                // Narrowing keeps only the low 32 bits: "#100000000" gives 0.
                result = (int)hex.longValue();
            } else {
                synchronized (numberFormat) {
                    // The input must not be null: the hex check returns null, and trim() then
                    // throws a NullPointerException that is not caught here. A fractional number
                    // is truncated: "3,7" gives 3.
                    result = numberFormat.parse(input.trim()).intValue();
                }
            }
        } catch (ParseException ignored) {
            // not an integer -> return 0
        }
        return result;
    }

    public static long toLong(String input) {
        long result = 0L;
        try {
            Long hex = parseHexImpl(input);
            if (hex != null) {
                result = hex;
            } else {
                synchronized (numberFormat) {
                    // As in toInt(), the input must not be null. German grouping applies, so
                    // "1.000" gives 1000 and "1,9" gives 1.
                    result = numberFormat.parse(input.trim()).longValue();
                }
            }
        } catch (ParseException ignored) {
            // not an integer -> return 0
        }
        return result;
    }

    public static double toDouble(String input) {
        double result = 0.0D;
        try {
            Long hex = parseHexImpl(input);
            if (hex != null) {
                result = hex.longValue();
            } else {
                synchronized (numberFormat) {
                    // The comma is the decimal mark: "2,5" gives 2.5, while "2.5" is read as
                    // grouped digits and gives 25.
                    result = numberFormat.parse(input.trim()).doubleValue();
                }
            }
        } catch (ParseException ignored) {
            // not a double -> return 0.0
        }
        return result;
    }

    public static long parseHex(String input) {
        Long hex = parseHexImpl(input);
        // Returns 0 for anything that is not prefixed hex, so a 0 result does not tell "#0" from
        // unparsable text.
        if (hex == null)
            return 0;
        else
            return hex;
    }

    private static Long parseHexImpl(String input) {
        try {
            boolean minus = false;
            input = input.trim();
            // The accepted form is an optional "-", then "#" or "0x"/"0X", then hex digits: "-#ff"
            // gives -255. Anything else yields null, including an empty string, null or plain
            // decimal digits.
            if (input.charAt(0) == '-') {
                minus = true;
                input = input.substring(1);
            }
            char c0 = input.charAt(0);
            if (c0 == '#') {
                input = input.substring(1);
            } else if (input.length() > 2 && c0 == '0') {
                char c1 = input.charAt(1);
                if (c1 == 'x' || c1 == 'X') {
                    input = input.substring(2);
                } else
                    return null;
            } else
                return null;
            // Long.parseLong throws on bad digits or on a number beyond the signed long range; the
            // catch below turns that into null.
            long result = Long.parseLong(input, 16);
            if (minus)
                result = -result;
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Set a new string value.
     * 
     * @param newValue
     *            the new value as a string.
     */
    public boolean setValue(String newValue) {
        String stringValue = this.stringValue();
        boolean thisEmpty = stringValue == null || stringValue.length() == 0;
        boolean newEmpty = newValue == null || newValue.length() == 0;
        if (thisEmpty && newEmpty) {
            return false;
        } else if (!thisEmpty && !newEmpty) {
            if (!stringValue.equals(newValue)) {
                // The text is stored whenever it differs character by character, but the flag
                // follows StringUtils.equal with these options. For a non-STRING value, convertTo
                // below sets the flag to true anyway. So only a STRING value can take new text
                // without being marked changed.
                changed = !StringUtils.equal(stringValue, newValue, true, true, false);
                // Every setter follows the same steps. It remembers the declared type, stores the
                // new data under its native type, then converts back. The value therefore keeps
                // its declared type: setting "12,5" on a FLOAT value parses it to 12.5.
                byte realType = type;
                setValueImpl(newValue);
                this.convertTo(realType);
                return changed;
            }
        } else {
            changed = true;
            byte realType = type;
            setValueImpl(newValue);
            this.convertTo(realType);
            return true;
        }
        return false;
    }

    private void setValueImpl(String newValue) {
        this.type = Type.STRING;
        this.value = newValue;
    }

    /**
     * Set a new long as integer value.
     * 
     * @param newValue
     *            the new value as an integer.
     */
    public boolean setValue(int newValue) {
        return setValue((long)newValue);
    }

    public boolean setValue(long newValue) {
        // A FLOAT value is compared as a double, so setting 3 on 3.0 counts as unchanged; other
        // types compare through longValue().
        if (value == null
            || ((type == Type.FLOAT && doubleValue() != newValue) || (type != Type.FLOAT && longValue() != newValue))
        ) {
            changed = true;
            byte realType = type;
            setValueImpl(newValue);
            this.convertTo(realType);
            return true;
        }
        return false;
    }

    private void setValueImpl(long newValue) {
        this.type = Type.INTEGER;
        this.value = newValue;
    }

    /**
     * Set a new double as float value.
     * 
     * @param newValue
     *            the new value as a float.
     */

    public boolean setValue(double newValue) {
        double roundedValue = newValue;
        // With the flag set, the number is rounded to six decimals before the comparison. A
        // difference smaller than that is neither counted as a change nor stored.
        if (EmergencyFlags.setAndRoundDoubleValue) roundedValue = round(newValue, 6);
        if (value == null || roundedValue != doubleValue()) {
            changed = true;
            byte realType = type;
            setValueImpl(roundedValue);
            this.convertTo(realType);
            return true;
        }
        return false;
    }

    private void setValueImpl(double newValue) {
        this.type = Type.FLOAT;
        this.value = newValue;
    }

    /**
     * Set a new boolean value.
     * 
     * @param newValue
     *            the new value as a boolean.
     */
    public boolean setValue(boolean newValue) {
        if (value == null || newValue != booleanValue()) {
            changed = true;
            byte realType = type;
            setValueImpl(newValue);
            this.convertTo(realType);
            return true;
        }
        return false;
    }

    private void setValueImpl(boolean newValue) {
        this.type = Type.BOOLEAN;
        this.value = newValue;
    }

    public boolean setValue(Time newValue) {
        boolean thisIsNull = isNull();
        boolean newValueIsNull = newValue == null;
        if (thisIsNull && newValueIsNull) return false;
        // Milliseconds are dropped before comparing. A new Time is built for this, so the caller's
        // object stays as it was.
        if (newValue != null && newValue.getMillis() != 0)
            newValue = new Time(
                newValue.getHours(),
                newValue.getMinutes(),
                newValue.getSeconds(),
                0
            );
        if (!thisIsNull && !newValueIsNull) {
            DateTime dateTime = dateTimeValue();
            if (type == Type.TIME) {
                Time time1 = new Time(dateTime);
                Time time2 = new Time(newValue);
                if (time1.equals(time2)) return false;
            } else if (dateTime.equals(newValue)) {
                return false;
            }
        }
        changed = true;
        byte realType = type;
        setValueImpl(new DateTime(newValue));
        this.convertTo(realType);
        return true;
    }

    /**
     * Set a new date value.
     * 
     * @param newValue
     *            the new value as a date.
     */
    public boolean setValue(DateTime newValue) {
        boolean thisIsNull = isNull();
        boolean newValueIsNull = newValue == null || newValue.isNull();
        if (thisIsNull && newValueIsNull) return false;
        // Clears the milliseconds on the caller's object itself, so both sides of the comparison
        // below are whole seconds.
        if (newValue != null)
            newValue.set(Calendar.MILLISECOND, 0);
        if (!thisIsNull && !newValueIsNull) {
            DateTime dateTime = dateTimeValue();
            // Equality depends on the declared type. A TIME value compares only the time of day, a
            // DATE value only the day, and the others the whole timestamp. A match returns false
            // without touching the stored object.
            if (type == Type.TIME) {
                Time time1 = new Time(dateTime);
                Time time2 = new Time(newValue);
                if (time1.equals(time2)) return false;
            } else if (type == Type.DATE) {
                PureDate date1 = new PureDate(dateTime);
                PureDate date2 = new PureDate(newValue);
                if (date1.equals(date2)) return false;
            } else if (dateTime.equals(newValue)) {
                return false;
            }
        }
        changed = true;
        byte realType = type;
        setValueImpl(newValue);
        this.convertTo(realType);
        return true;
    }

    private void setValueImpl(DateTime newValue) {
        this.type = Type.DATETIME;
        if (newValue == null) {
            this.value = null;
        } else {
            this.value = new DateTime(newValue);
            ((DateTime)this.value).set(Calendar.MILLISECOND, 0);
        }
    }

    /**
     * Wraps the collection as value.
     * 
     * @param newValue
     *            the values to assign.
     */
    public boolean setValue(Collection<Value> newValue) {
        ValueList collection = new ValueList();
        collection.addAll(newValue);
        return setValue(collection);
    }

    /**
     * Wraps the ValueList as value.
     * 
     * @param newValue
     *            the ValueList value to assign. If null, the value becomes null.
     */
    public boolean setValue(ValueList newValue) {
        // A null argument always counts as a change, even when this value is null already. The
        // same instance, or an equal list, does not.
        if (value == null || newValue == null || !(newValue == collectionValue() || newValue.equals(collectionValue()))) {
            changed = true;
            byte realType = type;
            setValueImpl(newValue);
            this.convertTo(realType);
            return true;
        }
        return false;
    }

    private void setValueImpl(ValueList newValue) {
        this.type = Type.COLLECTION;
        if (newValue == null) {
            this.value = null;
        } else if (value == null) {
            // An existing list is emptied and refilled in place rather than replaced, so a list
            // obtained earlier from collectionValue() sees the new entries.
            this.value = new ValueList(newValue);
        } else {
            ((ValueList)this.value).clear();
            ((ValueList)this.value).add(newValue, false);
        }
    }

    /**
     * Creates a duplicate of the document link.
     * 
     * @param newValue
     *            the document link to copy
     */
    public boolean setValue(DocumentLink newValue) {
        DocumentLink documentLinkValue = documentLinkValue();
        if ((value == null && newValue == null)
            || (value != null && newValue != null && newValue.equals(documentLinkValue, true))
        )
            return false;
        // The link is replaced whenever the first check found a difference. For a DOCUMENT_LINK
        // value the change is reported only when one side is null or the links differ under
        // equals(..., false). A difference seen only by equals(..., true) is stored without
        // marking this value changed.
        boolean hasChanged = false;
        if ((value == null && newValue != null) || (value != null && newValue == null)) {
            changed = true;
            hasChanged = true;
        } else if (documentLinkValue != null && !newValue.equals(documentLinkValue, false)) {
            changed = true;
            hasChanged = true;
        }
        byte realType = type;
        setValueImpl(newValue, true);
        this.convertTo(realType);
        return hasChanged;
    }

    private void setValueImpl(DocumentLink newValue, boolean createDuplicate) {
        this.type = Type.DOCUMENT_LINK;
        if (newValue == null) {
            this.value = null;
        } else if (createDuplicate) {
            this.value = newValue == null ? null : newValue.createCopy();
        } else {
            this.value = newValue;
        }
    }

    /**
     * Duplicates the other value object.
     * 
     * @param newValue
     *            the other value object with arbitrary type.
     */
    public boolean setValue(Value newValue) {
        // Assigning a value to itself does nothing; otherwise the setters below would compare and
        // rewrite the same data.
        if (newValue == this) { return false; }
        if (newValue != null && newValue.value != null) {
            if (newValue.type == Type.INTEGER) {
                return setValue(newValue.longValue());
            } else if (newValue.type == Type.FLOAT || newValue.type == Type.FLOAT) {
                return setValue(newValue.doubleValue());
            } else if (newValue.type == Type.BOOLEAN) {
                return setValue(newValue.booleanValue());
            } else if (
                newValue.type == Type.DATE || newValue.type == Type.TIME
                    || newValue.type == Type.DATETIME
            ) {
                return setValue((DateTime)newValue.value);
            } else if (newValue.type == Type.COLLECTION) {
                return setValue((ValueList)newValue.value);
            } else if (newValue.type == Type.DOCUMENT_LINK) {
                return setValue((DocumentLink)newValue.value);
            } else {
                return setValue(newValue.stringValue());
            }
        } else {
            if (value != null) {
                changed = true;
                value = null;
            }
            // Returns the accumulated change flag, not whether this call cleared anything, so it
            // can be true when the value was already null. The type is kept.
            return changed;
        }
    }

    public void setValueImpl(Value newValue) {
        if (newValue == this) {
            return;
        } else if (newValue != null && newValue.value != null) {
            if (newValue.type == Type.INTEGER) {
                setValueImpl((long)newValue.longValue());
            } else if (newValue.type == Type.FLOAT || newValue.type == Type.FLOAT) {
                setValueImpl(newValue.doubleValue());
            } else if (newValue.type == Type.BOOLEAN) {
                setValueImpl(newValue.booleanValue());
            } else if (
                newValue.type == Type.DATE || newValue.type == Type.TIME
                    || newValue.type == Type.DATETIME
            ) {
                setValueImpl((DateTime)newValue.value);
                // setValueImpl(DateTime) has just forced DATETIME; this restores DATE or TIME from
                // the source.
                this.type = newValue.type;
            } else if (newValue.type == Type.COLLECTION) {
                setValueImpl((ValueList)newValue.value);
            } else if (newValue.type == Type.DOCUMENT_LINK) {
                setValueImpl((DocumentLink)newValue.value, true);
            } else {
                setValueImpl(newValue.stringValue());
            }
        } else {
            if (value != null) value = null;
            // A null source still hands over its type, so copying an empty DATE value gives an
            // empty DATE value.
            if (newValue != null) this.type = newValue.type;
        }
    }

    /**
     * If the value could not be converted to the requested type, for example a
     * string to numeric type, it will be converted to the default value of
     * the given type.
     * 
     * @param newType
     *            the new type to convert this to.
     */
    public void convertTo(byte newType) {
        if (this.type == newType) { return; }
        // Any real type change counts as a change, also for a null value.
        changed = true;
        if (!isNull()) {
            if (newType == Type.STRING) {
                value = stringValue();
            } else if (newType == Type.INTEGER) {
                // A text that does not parse becomes 0, not null, because toLong() returns 0 for
                // it.
                value = this.longValue();
            } else if (newType == Type.FLOAT) {
                value = this.doubleValue();
            } else if (newType == Type.BOOLEAN) {
                value = this.booleanValue();
            } else if (newType == Type.DATE) {
                // From a TIME value this gives the current date at midnight, because dateValue()
                // ignores the stored day of a TIME.
                value = new DateTime(dateValue());
                ((DateTime)value).set(Calendar.MILLISECOND, 0);
            } else if (newType == Type.DATETIME) {
                value = new DateTime(dateTimeValue());
                ((DateTime)value).set(Calendar.MILLISECOND, 0);
            } else if (newType == Type.TIME) {
                // From DATE or DATETIME this keeps only the time of day, placed on the current
                // date.
                value = new DateTime(timeValue());
                ((DateTime)value).set(Calendar.MILLISECOND, 0);
            } else if (newType == Type.COLLECTION) {
                // Only a COLLECTION has a list to copy. Any other type gets a new empty list, so
                // its old content is dropped and the result counts as null.
                ValueList collectionValue = collectionValue();
                if (collectionValue == null) {
                    value = new ValueList();
                } else {
                    value = new ValueList(collectionValue);
                }
            } else if (newType == Type.DOCUMENT_LINK) {
                value = new DocumentLink(documentLinkValue());
            }
        } else {
            value = null;
        }
        // The type is switched only after the conversion. stringValue(), longValue() and the other
        // readers choose their branch by the current type and must still see the old one.
        this.type = newType;
    }

    /**
     * Returns the type of the value.
     * 
     * @return the type of the value, a Type::* constant.
     */
    public byte getType() {
        return this.type;
    }

    /**
     * @return true if the value is not initialized. If the DateTime object
     *         here is null. this method returns also true.
     */
    @Override
    public boolean isNull() {
        // An empty collection, a null DateTime or a null link counts as no value, like a null
        // reference.
        return value == null || (value instanceof ValueList && ((ValueList)value).size() == 0)
            || (value instanceof DateTime && ((DateTime)value).isNull())
            || (value instanceof DocumentLink && ((DocumentLink)value).isNull());
    }

    public static boolean isNull(Value value) {
        return value == null || value.isNull();
    }

    public static boolean notNull(Value value) {
        return !isNull(value);
    }

    public static final boolean is(Maybe<Value> maybe) {
        return Maybe.is(maybe) && !Maybe.get(maybe).isNull();
    }

    public static final boolean is(Value value) {
        // True only for a non-null value that reads as true, so BOOLEAN false and a null value
        // both give false.
        return notNull(value) && value.booleanValue();
    }

    /**
     * Returns the string representation of the value.
     * 
     * @return string representation if there is any, null otherwise.
     */
    public String stringValue() {
        String result = null;
        if (value != null) {
            if (type == Type.STRING) {
                result = (String)value;
            } else if (type == Type.INTEGER) {
                result = ((Long)value).toString();
            } else if (type == Type.FLOAT) {
                // check it NaN or infinite
                if (
                    Double.isInfinite(((Double)value).doubleValue())
                        || Double.isNaN(((Double)value).doubleValue())
                ) {
                    // NaN and infinity bypass the locale format and print as Double.toString gives
                    // them, "NaN" or "Infinity".
                    result = value.toString();
                } else {
                    synchronized (numberFormat) {
                        result = numberFormat.format((Double)value);
                        // A tiny negative number rounds to no digits and would print as "-0", for
                        // example -0.00000000001. This keeps the text "0".
                        if (result.equals("-0"))
                            result = "0";
                    }
                }
            } else if (type == Type.BOOLEAN) {
                result = ((Boolean)value).booleanValue() ? "1" : "0";
            } else if (type == Type.DATE) {
                result = ((DateTime)value).getDateString();
            } else if (type == Type.DATETIME) {
                result = ((DateTime)value).getDateTimeString();
            } else if (type == Type.TIME) {
                result = ((DateTime)value).getTimeString();
            } else if (type == Type.COLLECTION) {
                result = ((ValueList)value).toString();
            } else if (type == Type.DOCUMENT_LINK) {
                result =
                    ((DocumentLink)value).toString(); // convert link into string
            }
        }
        return result;
    }

    /**
     * Returns the long value. If there is an internal representation other
     * than long, then a conversion of the internal object to long.
     * 
     * @return long value if there is any, 0L otherwise.
     */
    public long longValue() {
        long result = 0l;
        if (value != null) {
            if (type == Type.STRING) {
                result = toLong((String)value);
            } else if (type == Type.INTEGER) {
                result = ((Long)value).longValue();
            } else if (type == Type.FLOAT) {
                result = (long)((Double)value).doubleValue();
            } else if (type == Type.BOOLEAN) {
                result = ((Boolean)value).booleanValue() ? 1 : 0;
            } else if (type == Type.DATE) {
                // DATE and DATETIME give epoch milliseconds.
                result = ((DateTime)value).getTime().getTime();
            } else if (type == Type.DATETIME) {
                result = ((DateTime)value).getTime().getTime();
            } else if (type == Type.TIME) {
                // A TIME counts as minutes since midnight, with seconds dropped: 14:30:45 gives
                // 870.
                result = 60 * ((DateTime)value).get(Calendar.HOUR_OF_DAY);
                result += ((DateTime)value).get(Calendar.MINUTE);
            } else if (type == Type.COLLECTION) {
                // A collection counts as its number of entries.
                result = ((ValueList)value).size();
            } else if (type == Type.DOCUMENT_LINK) {
                // unknown, will never be used
            }
        }
        return result;
    }

    public Date javaDateValue() {
        Date result = null;
        if (value != null) {
            if (type == Type.DATE) {
                result = ((DateTime)value).getTime();
            } else if (type == Type.DATETIME) {
                result = ((DateTime)value).getTime();
            } else if (type == Type.TIME) {
                result = ((DateTime)value).getTime();
            }
        }
        return result;
    }

    /**
     * @return value as int. If there is an internal representation other than
     *         int, then a conversion of the internal object to int is done on
     *         each call.
     */
    public int intValue() {
        return (int)this.longValue();
    }

    /**
     * @return value as color, built from the int value as RGB.
     */
    public Color colorValue() {
        return new Color((int)this.longValue());
    }

    /**
     * Gets the value as a double value. If there is an internal representation
     * other than double, a conversion from int or a parsing from a string may
     * happen.
     * 
     * @return float value if there is any, a number conversion from an
     *         integer representation if there was a long value or, if there
     *         is a different type, a convertion from string.
     */
    public double doubleValue() {
        double result = 0.0D;
        if (value != null) {
            if (type == Type.STRING) {
                result = toDouble((String)value);
            } else if (type == Type.FLOAT) {
                result = ((Double)value).doubleValue();
            } else {
                // All remaining types go through longValue(), so a TIME yields its minutes and a
                // BOOLEAN 1.0 or 0.0.
                result = this.longValue();
            }
        }
        return result;
    }

    public double floatValue() {
        return doubleValue();
    }

    /**
     * Returns the value as boolean. Strings are decoded by
     * StringUtils.toBoolean, numbers are true if they are not zero.
     * 
     * @return the boolean value, false for all other types or a null value
     */
    public boolean booleanValue() {
        boolean result = false;
        if (value != null) {
            if (type == Type.STRING) {
                return StringUtils.toBoolean((String)value);
            } else if (type == Type.INTEGER) {
                result = (this.intValue() != 0);
            } else if (type == Type.FLOAT) {
                result = (this.doubleValue() != 0.0D);
            } else if (type == Type.BOOLEAN) {
                result = ((Boolean)value).booleanValue();
            } else if (
                type == Type.DATE || type == Type.DATETIME || type == Type.TIME
                    || type == Type.COLLECTION
                    || type == Type.DOCUMENT_LINK
            ) {
                // unknown
            }
        }
        return result;
    }

    /**
     * Returns the value as date, with the time of day set to midnight. A TIME
     * value gives the current day.
     * 
     * @return a new DateTime object or null
     */
    public DateTime dateValue() {
        DateTime result = null;
        if (value != null) {
            if (type == Type.STRING) {
                try {
                    result = new DateTime(this.stringValue());
                } catch (Exception ignored) {}
            } else if (type == Type.INTEGER) {
                result = new DateTime(this.longValue());
            } else if (type == Type.FLOAT) {
                // Numbers are read as epoch milliseconds.
                result = new DateTime((long)this.doubleValue());
            } else if (type == Type.BOOLEAN) {
                // unknown
            } else if (type == Type.DATE) {
                result = new DateTime(((DateTime)value));
            } else if (type == Type.DATETIME) {
                result = new DateTime(((DateTime)value));
            } else if (type == Type.TIME) {
                // Only the current date is taken for a TIME; the stored time of day is dropped
                // with the fields cleared below.
                result = new DateTime();
            } else if (type == Type.COLLECTION || type == Type.DOCUMENT_LINK) {
                // unknown
            }
        }
        if (result != null) {
            result.set(Calendar.HOUR_OF_DAY, 0);
            result.set(Calendar.MINUTE, 0);
            result.set(Calendar.SECOND, 0);
            result.set(Calendar.MILLISECOND, 0);
        }
        return result;
    }

    /**
     * Returns the value as date and time, without milliseconds.
     * 
     * @return a new DateTime object or null
     */
    public DateTime dateTimeValue() {
        DateTime result = null;
        if (value != null) {
            if (type == Type.STRING) {
                try {
                    result = new DateTime(this.stringValue());
                } catch (Exception ignored) {}
            } else if (type == Type.INTEGER) {
                result = new DateTime(this.longValue());
            } else if (type == Type.FLOAT) {
                result = new DateTime((long)this.doubleValue());
            } else if (type == Type.BOOLEAN) {
                // unknown
            } else if (type == Type.DATE) {
                result = new DateTime(((DateTime)value));
            } else if (type == Type.DATETIME) {
                result = new DateTime(((DateTime)value));
            } else if (type == Type.TIME) {
                result = new DateTime(((DateTime)value));
            } else if (type == Type.COLLECTION || type == Type.DOCUMENT_LINK) {
                // unknown
            }
        }
        if (result != null) result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    /**
     * Returns the time of day of the value, placed on the current day and
     * without milliseconds.
     * 
     * @return a new DateTime object or null
     */
    public DateTime timeValue() {
        DateTime result = null;
        if (value != null) {
            if (type == Type.STRING) {
                try {
                    result = new DateTime(this.stringValue());
                } catch (Exception outer) {
                    String timeString = stringValue();
                    // Text the DateTime constructor rejects is read as a period from itself to
                    // itself, and the start is taken, so a bare time of day can parse. An error
                    // from that parse is not caught.
                    result = TimePeriod.parse(timeString + "-" + timeString).getStart();
                }
            } else if (type == Type.INTEGER) {
                result = new DateTime(this.longValue());
            } else if (type == Type.FLOAT) {
                result = new DateTime((long)this.doubleValue());
            } else if (type == Type.BOOLEAN) {
                // unknown
            } else if (type == Type.DATE) {
                result = new DateTime(this.dateTimeValue());
            } else if (type == Type.DATETIME) {
                result = new DateTime(this.dateTimeValue());
            } else if (type == Type.TIME) {
                result = new DateTime(this.dateTimeValue());
            } else if (type == Type.COLLECTION || type == Type.DOCUMENT_LINK) {
                // unknown
            }
        }
        if (result != null) {
            // The result always lies on today's date, whatever day the source carried. Two TIME
            // values thus compare by time of day alone.
            DateTime today = new DateTime();
            today.set(Calendar.HOUR_OF_DAY, result.get(Calendar.HOUR_OF_DAY));
            today.set(Calendar.MINUTE, result.get(Calendar.MINUTE));
            today.set(Calendar.SECOND, result.get(Calendar.SECOND));
            today.set(Calendar.MILLISECOND, 0);
            result = today;
        }
        return result;
    }

    /**
     * Returns the collection of a COLLECTION value. An empty collection is
     * created if there is none yet.
     * 
     * @return the collection, or null if this is not a COLLECTION value
     */
    public ValueList collectionValue() {
        // Only a COLLECTION has a list; every other type gets null. Calling this on a null
        // COLLECTION creates an empty list, and isNull() stays true afterwards.
        if (type != Type.COLLECTION) { return null; }
        if (value == null) {
            value = new ValueList();
            // Once a list exists, hasChanged() reads the list's flag instead of this object's. The
            // current flag is therefore copied into the new list so the reported state stays the
            // same.
            if (changed)
                ((ValueList)value).setChanged();
            else
                ((ValueList)value).setUnchanged();
        }
        return (ValueList)value;
    }

    /**
     * @return the collection entries as list, or null if the value is null
     */
    public List<Value> listValue() {
        // The value must be a COLLECTION; a non-null value of another type has no list.
        if (isNull()) { return null; }
        return collectionValue().toList();
    }

    /**
     * @return a copy of the document link, the link parsed from a string
     *         value, or null
     */
    public DocumentLink documentLinkValue() {
        if (type == Type.DOCUMENT_LINK) {
            if (value == null) return null;
            return ((DocumentLink)value).createCopy();
        } else if (type == Type.STRING) {
            try {
                if (this.value == null) return null;
                // A STRING is parsed on every call, and text that is not a link gives null.
                DocumentLink documentLink = DocumentLink.parse(this.stringValue());
                return documentLink;
            } catch (MalformedDocumentLinkException ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Works on number values of type INTEGER and FLOAT. Rounds to the precision
     * given and modifies the data.
     * @param precision Given in digits after comma
     * @deprecated Use {@link #round(double, int)} instead.
     */
    @Deprecated
    public void round(int precision) {
        // Null, infinite and NaN values are left alone. INTEGER, FLOAT and numeric STRING values
        // are rounded and turned back into their own type by setValue.
        if (isNull() || Double.isInfinite(doubleValue()) || Double.isNaN(doubleValue())) { return; }
        double before = doubleValue();
        // BigDecimal.valueOf goes through the decimal text of the double, so 2.675 rounds to 2.68
        // at precision 2; the exact binary value 2.67499... would give 2.67.
        BigDecimal bd = BigDecimal.valueOf(before);
        bd = bd.setScale(precision, RoundingMode.HALF_UP);
        double after = bd.doubleValue();
        setValue(after);
        // The flag ends up telling only whether rounding moved the number, replacing what setValue
        // set.
        changed = (before != after);
    }

    /**
     * <p>Static method to round a double precision value to the given number
     * of digits after comma. If EmergencyFlags.roundNegativeDoubleDown is set,
     * negative values are rounded by their absolute value.</p>
     * @param value double value to round
     * @param precision number of digits after comma
     * @return the rounded value
     */
    public static double round(double value, int precision) {
        // Adding 0.0 turns -0.0 into +0.0, so a negative zero comes back from the check below as
        // plain 0.0 instead of keeping its sign.
        if (value == 0.0) value += 0.0;
        if (Double.isInfinite(value) || Double.isNaN(value) || value == 0.0) return value;
        // The power is cut to int. A negative precision therefore gives 0, the product below is
        // 0.0, and the value comes back unrounded.
        int pow = (int)Math.pow(10d, precision);
        double rounded = value * pow;
        // Infinity or NaN here means the scaling overflowed, and the input is returned as it was.
        if (Double.isInfinite(rounded) || Double.isNaN(rounded) || rounded == 0.0) return value;
        BigDecimal bd = BigDecimal.valueOf(rounded);
        // round the intermediate result to exactly 6 digits before rounding to a whole number
        bd = bd.setScale(6, RoundingMode.HALF_UP);
        rounded = bd.doubleValue();
        // rounding may be changed when rounding negative double down
        boolean roundNegativeDown = EmergencyFlags.roundNegativeDoubleDown;
        // With the flag set, a negative number is rounded by its magnitude, so halves go away from
        // zero: -2.5 at precision 0 gives -3.0. Without it Math.round rounds halves upwards, which
        // gives -2.0.
        if (roundNegativeDown && bd.doubleValue() < 0) {
            rounded = Math.round(Math.abs(rounded)) * -1;
        } else {
            // This is the normal default rounding
            rounded = Math.round(rounded);
        }
        // Dividing by the same power undoes the scaling: 101 / 100 gives 1.01.
        return rounded / pow;
    }

    /**
     * Tests if the type is a string or a collection or URL link.
     * 
     * @param freetext
     *            any kind of text.
     * @param caseSensitive
     *            false if case should be ignored.
     */
    public boolean containsFreetext(String freetext, boolean caseSensitive) {
        if (type == Type.COLLECTION) {
            boolean found = false;
            // In a collection, any entry whose text contains freetext is a match; a null list
            // gives false.
            for (
                int i = 0;
                (this.value != null) && i < ((ValueList)this.value).size(); i++
            ) {
                String stringValue = ((ValueList)this.value).get(i).stringValue();
                if (stringValue != null) {
                    if (
                        (caseSensitive && stringValue.indexOf(freetext) > -1)
                            || (!caseSensitive && stringValue.toUpperCase().indexOf(freetext.toUpperCase()) > -1)
                    ) {
                        found = true;
                        break;
                    }
                }
            }
            return found;
        } else {
            String stringValue = stringValue();
            if (stringValue == null) { return false; }
            // freetext must not be null. Case-insensitive matching uppercases both sides in the
            // default locale.
            if (caseSensitive) {
                return (stringValue.indexOf(freetext) > -1);
            } else {
                return (stringValue.toUpperCase().indexOf(freetext.toUpperCase()) > -1);
            }
        }
    }

    /**
     * Compares two objects to each other. A null value is considered the
     * smallest value. If one of the values is a boolean, then the internal
     * value is calculated, since null values do not exist with boolean values.
     * 
     * @param other
     *            a value to compare to this value.
     */
    @Override
    public int compareTo(Value other) {
        // Null values sort first. other must not be null itself, since other.isNull() is called on
        // it.
        if (isNull()) {
            if (other.isNull()) { return 0; }
            return (-1);
        }
        if (other.isNull()) { return 1; }
        int result;
        if (type == Type.STRING) {
            // A link is compared by its string form against this text.
            if (other.type == Type.DOCUMENT_LINK) {
                String otherString = other.documentLinkValue().toString();
                result = StringUtils.compare((String)value, otherString, true, true, false);
            } else {
                result = StringUtils.compare((String)value, other.stringValue(), true, true, false);
            }
        } else if (type == Type.INTEGER) {
            return intValue() - other.intValue();
        } else if (type == Type.FLOAT) {
            // Only the sign of the difference is returned, so a difference like 0.3 is not lost to
            // an int cast.
            double diff = doubleValue() - other.doubleValue();
            if (diff < 0)
                result = -1;
            else if (diff > 0)
                result = 1;
            else
                result = 0;
        } else if (type == Type.BOOLEAN) {
            if (booleanValue()) {
                if (other.booleanValue())
                    result = 0;
                else
                    result = 1;
            } else {
                if (other.booleanValue())
                    result = -1;
                else
                    result = 0;
            }
        } else if (type == Type.DATE || type == Type.DATETIME) {
            if (other.type == Type.DATE || other.type == Type.DATETIME) {
                result = ((DateTime)value).compare(other.dateTimeValue());
            } else {
                result = -1;
            }
        } else if (type == Type.TIME) {
            if (other.type == Type.TIME)
                result = ((DateTime)value).compareTo(other.dateTimeValue());
            else
                result = -1;
        } else if (type == Type.COLLECTION) {
            if (other.type == Type.COLLECTION)
                result =
                    ((ValueList)value).size() - other.collectionValue().size();
            else
                result = -1;
        } else if (type == Type.DOCUMENT_LINK) {
            String thisString = ((DocumentLink)value).toString();
            String otherString = null;
            if (other.type == Type.DOCUMENT_LINK) {
                otherString = other.documentLinkValue().toString();
            } else {
                otherString = other.stringValue();
            }
            result = thisString.compareTo(otherString);
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Checks the value against the other value with regard to the given
     * comparator.
     * @param comparator
     *            a COMPARATOR_NAME constant. One of EQUAL, LESS, GREATER etc.
     * @param second
     *            the value object to compare to.
     */
    public boolean compareTo(Comparator.Type comparator, Value second) {
        return compareTo(Comparator.toByte(comparator), second);
    }

    /**
     * Checks the value against the other value with regard to the given
     * comparator.
     * 
     * @param comparator
     *            a COMPARATOR_NAME constant. One of EQUAL, LESS, GREATER,
     *            STARTS_WITH, CONTAINS, CONTAINS_ONE.
     * @param second
     *            the value object to compare to.
     */
    public boolean compareTo(
        Comparator.Type comparator, Value second, boolean caseSensitive, double delta
    ) {
        return compareTo(Comparator.toByte(comparator), second, caseSensitive, delta);
    }

    /**
     * Checks the value against the other value with regard to the given
     * comparator.
     * 
     * @param comparator
     *            a COMPARATOR_NAME constant. One of EQUAL, LESS, GREATER,
     *            STARTS_WITH, CONTAINS, CONTAINS_ONE.
     * @param second
     *            the value object to compare to.
     */
    public boolean compareTo(byte comparator, Value second) {
        // The defaults are a case-sensitive comparison and numbers counting as equal within
        // 0.000001.
        return compareTo(comparator, second, true, 0.000001);
    }

    /**
     * Checks the value against the other value with regard to the given
     * comparator.
     * 
     * @param comparator
     *            a COMPARATOR_NAME constant. One of EQUAL, LESS, GREATER,
     *            STARTS_WITH, CONTAINS, CONTAINS_ONE.
     * @param second
     *            the value object to compare to.
     */
    public boolean compareTo(byte comparator, Value second, boolean caseSensitive) {
        return compareTo(comparator, second, caseSensitive, 0.000001);
    }

    /**
     * Checks the value against the other value with regard to the given
     * comparator.
     * 
     * @param comparator
     *            a COMPARATOR_NAME constant. One of EQUAL, LESS, GREATER,
     *            STARTS_WITH, CONTAINS, CONTAINS_ONE.
     * @param second
     *            the value object to compare to.
     */
    public boolean compareTo(byte comparator, Value second, boolean caseSensitive, double delta) {
        if (comparator == EQUAL) {
            // With case sensitivity, and always for BOOLEAN, EQUAL is decided by equals().
            // Case-insensitive EQUAL falls through to the typed comparison below once both sides
            // are non-null.
            if (caseSensitive || type == Type.BOOLEAN) {
                return equals(second);
            } else {
                if (isNull()) {
                    return second == null || second.isNull();
                } else if (second == null || second.isNull()) { return isNull(); }
            }
        } else if (comparator == NOT_EQUAL) {
            if (type == Type.BOOLEAN) {
                return !equals(second);
            } else if (isNull()) {
                return second != null && !second.isNull();
            } else if (second == null || second.isNull()) {
                return !isNull();
            }
        } else if (comparator == LESS) { // LESS means: nulls are smaller than any non-null values
            if (isNull()) {
                return second != null && !second.isNull();
            } else if (second == null || second.isNull()) {
                return false;
            }
        } else if (comparator == LESS_OR_EQUAL) { // LESS OR EQUAL means: nulls are smaller than any non-null values and null values are equal
            // A null value is less than or equal to anything, including another null.
            if (isNull()) {
                return true;
            } else if (second == null || second.isNull()) { return isNull(); }
        } else if (comparator == GREATER) { // GREATER means: nulls are smaller than any non-null values
            if (isNull()) {
                return false;
            } else if (second == null || second.isNull()) { return !isNull(); }
        } else if (comparator == GREATER_OR_EQUAL) { // GREATER OR EQUAL means: nulls are smaller than any non-null values and null values are equal
            if (isNull()) {
                return second == null || second.isNull();
            } else if (second == null || second.isNull()) { return true; }
        } else if (comparator == STARTS_WITH || comparator == ENDS_WITH) {
            if (isNull()) {
                // Here isNull() is false, so a non-null value never starts or ends with a null
                // one.
                return second == null || second.isNull();
            } else if (second == null || second.isNull()) { return isNull(); }
        } else if (comparator == CONTAINS || comparator == CONTAINS_ONE) {
            if (isNull()) {
                // A non-null value contains a null one, while a null value contains only a null
                // one.
                return second == null || second.isNull();
            } else if (second == null || second.isNull()) { return true; }
        }
        // Types that the comparable() table rejects give false for every comparator, NOT_EQUAL
        // included.
        if (!comparable(this, second)) return false;
        byte type2 = second.type;
        boolean result = false;
        if (type == Type.COLLECTION || type2 == Type.COLLECTION) {
            result = collectionCompare(comparator, this, second, caseSensitive);
        } else if (type == Type.DOCUMENT_LINK && type2 == Type.DOCUMENT_LINK
            && this.documentLinkValue() != null && second.documentLinkValue() != null
            && (comparator == EQUAL || comparator == NOT_EQUAL)
        ) {
            if (comparator == EQUAL)
                result = this.documentLinkValue().equals(second.documentLinkValue());
            else
                result = !this.documentLinkValue().equals(second.documentLinkValue());
        } else if (type == Type.STRING) {
            if (second.type == Type.DOCUMENT_LINK) {
                String otherString = second.documentLinkValue().toString();
                result = stringCompare(comparator, this.toString(), otherString, caseSensitive);
            } else {
                result = stringCompare(comparator, this, second, caseSensitive);
            }
        } else if (type == Type.INTEGER || type == Type.FLOAT || type == Type.BOOLEAN) {
            result = numberCompare(comparator, this, second, caseSensitive, delta);
        } else if (type == Type.DATE || type == Type.DATETIME || type == Type.TIME) {
            result = dateTimeCompare(comparator, this, second, caseSensitive);
        } else if (type == Type.DOCUMENT_LINK) {
            String thisString = documentLinkValue().toString();
            String otherString = null;
            if (second.type == Type.DOCUMENT_LINK) {
                otherString = second.documentLinkValue().toString();
            } else {
                otherString = second.stringValue();
            }
            result = stringCompare(comparator, thisString, otherString, caseSensitive);
        }
        return result;
    }

    private static boolean stringCompare(
        byte comparator, Value value1, Value value2, boolean caseSensitive
    ) {
        return stringCompare(comparator, value1.toString(), value2.toString(), caseSensitive);
    }

    private static boolean stringCompare(
        byte comparator, String string1, String string2, boolean caseSensitive
    ) {
        boolean result = false;
        if ((comparator == EQUAL) || (comparator == NOT_EQUAL)) {
            // Case sensitivity applies only to equality and ordering; STARTS_WITH, ENDS_WITH and
            // CONTAINS always compare exactly.
            result = StringUtils.equal(string1, string2, true, true, !caseSensitive);
            if (comparator == NOT_EQUAL) result = !result;
        } else if (comparator == STARTS_WITH) {
            result = string1.startsWith(string2);
        } else if (comparator == ENDS_WITH) {
            result = string1.endsWith(string2);
        } else if (comparator == CONTAINS) {
            result = string1.indexOf(string2) > -1;
        } else {
            int resultInt = StringUtils.compare(string1, string2, true, true, !caseSensitive);
            if (comparator == LESS) {
                result = (resultInt < 0);
            } else if (comparator == LESS_OR_EQUAL) {
                result = (resultInt <= 0);
            } else if (comparator == GREATER) {
                result = (resultInt > 0);
            } else if (comparator == GREATER_OR_EQUAL) {
                result = (resultInt >= 0);
            }
        }
        return result;
    }

    private static boolean numberCompare(
        byte comparator, Value value1, Value value2, boolean caseSensitive, double delta
    ) {
        // A BOOLEAN enters as 1.0 or 0.0, so BOOLEAN true is GREATER than INTEGER 0.
        double number1 = value1.doubleValue();
        double number2 = value2.doubleValue();
        boolean result = false;
        if (comparator == EQUAL) {
            // Only equality uses the tolerance delta; the ordering comparators compare the raw
            // doubles.
            result = MathUtils.equal(number1, number2, delta);
        } else if (comparator == NOT_EQUAL) {
            result = !MathUtils.equal(number1, number2, delta);
        } else if (comparator == LESS) {
            result = (number1 < number2);
        } else if (comparator == LESS_OR_EQUAL) {
            result = (number1 <= number2);
        } else if (comparator == GREATER) {
            result = (number1 > number2);
        } else if (comparator == GREATER_OR_EQUAL) {
            result = (number1 >= number2);
        } else if (comparator == STARTS_WITH || comparator == ENDS_WITH || comparator == CONTAINS) {
            result = stringCompare(comparator, value1, value2, caseSensitive);
        }
        return result;
    }

    private static boolean dateTimeCompare(
        byte comparator, Value value1, Value value2, boolean caseSensitive
    ) {
        long mseconds1 = 0;
        // Each side becomes epoch milliseconds: a DATE at midnight, a TIME on today's date. A
        // DATETIME at 10:00 and a DATE of the same day are therefore ten hours apart and not
        // EQUAL. A side that cannot be read stays 0.
        if (value1.type == Type.DATE && value1.dateValue() != null
            && value1.dateValue().getTime() != null
        )
            mseconds1 = value1.dateValue().getTime().getTime();
        else if (value1.type == Type.DATETIME && value1.dateTimeValue() != null
            && value1.dateTimeValue().getTime() != null
        )
            mseconds1 = value1.dateTimeValue().getTime().getTime();
        else if (value1.type == Type.TIME && value1.timeValue() != null
            && value1.timeValue().getTime() != null
        )
            mseconds1 = value1.timeValue().getTime().getTime();
        else if (value1.type == Type.STRING && value1.dateTimeValue() != null
            && value1.dateTimeValue().getTime() != null
        )
            mseconds1 = value2.dateTimeValue().getTime().getTime();
        long mseconds2 = 0;
        if (value2.type == Type.DATE && value2.dateValue() != null
            && value2.dateValue().getTime() != null
        )
            mseconds2 = value2.dateValue().getTime().getTime();
        else if (value2.type == Type.DATETIME && value2.dateTimeValue() != null
            && value2.dateTimeValue().getTime() != null
        )
            mseconds2 = value2.dateTimeValue().getTime().getTime();
        else if (value2.type == Type.TIME && value2.timeValue() != null
            && value2.timeValue().getTime() != null
        )
            mseconds2 = value2.timeValue().getTime().getTime();
        else if (value2.type == Type.STRING && value2.dateTimeValue() != null
            && value2.dateTimeValue().getTime() != null
        )
            mseconds2 = value2.dateTimeValue().getTime().getTime();
        boolean result = false;
        if (comparator == EQUAL) {
            result = mseconds1 == mseconds2;
        } else if (comparator == NOT_EQUAL) {
            result = mseconds1 != mseconds2;
        } else if (comparator == LESS) {
            result = mseconds1 < mseconds2;
        } else if (comparator == LESS_OR_EQUAL) {
            result = mseconds1 <= mseconds2;
        } else if (comparator == GREATER) {
            result = mseconds1 > mseconds2;
        } else if (comparator == GREATER_OR_EQUAL) {
            result = mseconds1 >= mseconds2;
        } else if (comparator == STARTS_WITH || comparator == ENDS_WITH || comparator == CONTAINS) {
            result = stringCompare(comparator, value1, value2, caseSensitive);
        }
        return result;
    }

    /**
     * Tests if the two values can be compared to each other.
     * 
     * @param documentValue
     *            a reference object for the type. 
     * @param expressionValue
     *            the second value.
     * @return true if both types can be compared, false otherwise.
     */
    public static boolean comparable(Value documentValue, Value expressionValue) {
        if (expressionValue == null) { return false; }
        return comparable(documentValue.getType(), expressionValue.getType());
    }

    /**
     * Tests if the two types can be compared to each other.
     * 
     * @param fieldType
     *            the type of the first value in a comparison, for example 'p'
     *            from a document.
     * @param expressionType
     *            the type of the second value in a comparison, for example 'p'
     *            from a queue expression.
     * @return true if both types can be compared, false otherwise.
     */
    public static boolean comparable(byte fieldType, byte expressionType) {
        // The table is not symmetric, and the first argument is the document side. (BOOLEAN,
        // INTEGER) is comparable but (INTEGER, BOOLEAN) is not. TIME pairs only with TIME, or as
        // the expression side of a STRING field.
        if (fieldType == expressionType) return true;
        if (fieldType == Type.STRING
            && (expressionType == Type.DOCUMENT_LINK
                || expressionType == Type.INTEGER
                || expressionType == Type.FLOAT
                || expressionType == Type.BOOLEAN
                || expressionType == Type.DATE
                || expressionType == Type.DATETIME
                || expressionType == Type.TIME
            )
        )
            return true;
        if (fieldType == Type.DOCUMENT_LINK && expressionType == Type.STRING) return true;
        if (fieldType == Type.INTEGER
            && (expressionType == Type.FLOAT || expressionType == Type.STRING)
        )
            return true;
        if (fieldType == Type.FLOAT
            && (expressionType == Type.INTEGER || expressionType == Type.STRING)
        )
            return true;
        if (fieldType == Type.DATE
            && (expressionType == Type.DATETIME || expressionType == Type.STRING)
        )
            return true;
        if (fieldType == Type.DATETIME
            && (expressionType == Type.DATE || expressionType == Type.STRING)
        )
            return true;
        if (fieldType == Type.BOOLEAN
            && (expressionType == Type.INTEGER || expressionType == Type.STRING)
        )
            return true;
        // A collection on either side is always comparable; collectionCompare decides the rest.
        if (fieldType == Type.COLLECTION || expressionType == Type.COLLECTION) return true;
        return false;
    }

    /**
     * Checks if the object has changed.
     * 
     * @return true all method for changes (e.g. setValue) have been called
     *         since the last call of resetChangeState().
     */
    public boolean hasChanged() {
        // For a COLLECTION the changed field is ignored here and the list's own flag decides.
        if (this.value instanceof ValueList) {
            return ((ValueList)this.value).hasChanged();
        } else {
            return this.changed;
        }
    }

    public void setChanged() {
        this.changed = true;
        if (this.value instanceof ValueList) {
            ((ValueList)this.value).setChanged();
        }
    }

    /**
     * Resets the change state of the object.
     */
    public void resetChangeState() {
        setUnchanged();
    }

    public void setUnchanged() {
        this.changed = false;
        if (this.value instanceof ValueList) {
            ((ValueList)this.value).setUnchanged();
        }
    }

    private static boolean collectionCompare(
        byte comparator, Value value1, Value value2, boolean caseSensitive
    ) {
        if (comparator == CONTAINS_ONE) {
            if (value1.getType() != Type.COLLECTION) {
                // For CONTAINS_ONE, a scalar on either side must be an entry of the collection.
                // Two collections need one shared entry, and there case sensitivity is not
                // applied.
                return value2.collectionValue().contains(value1, caseSensitive);
            } else if (value2.getType() != Type.COLLECTION) {
                return value1.collectionValue().contains(value2, caseSensitive);
            } else {
                return value1.collectionValue().containsAny(value2.collectionValue());
            }
        }
        if (comparator == CONTAINS) {
            if (value1.getType() != Type.COLLECTION) {
                // A scalar contains a collection only if the collection is empty or holds just
                // that scalar.
                if (value2.collectionValue().size() > 1) {
                    return false;
                } else if (value2.collectionValue().size() == 0) { return true; }
                return value2.collectionValue().contains(value1, caseSensitive);
            } else if (value2.getType() == Type.COLLECTION) {
                // CONTAINS with a collection first and a scalar second matches neither branch and
                // is answered by the entry loop further down.
                return value1.collectionValue().containsAll(value2.collectionValue());
            }
        }
        // Equality is CONTAINS in both directions.
        if (comparator == EQUAL) {
            return collectionCompare(CONTAINS, value1, value2, caseSensitive)
                && collectionCompare(CONTAINS, value2, value1, caseSensitive);
        }
        if (comparator == NOT_EQUAL) {
            return !collectionCompare(CONTAINS, value1, value2, caseSensitive)
                || !collectionCompare(CONTAINS, value2, value1, caseSensitive);
        }
        // Reached with a collection first. It is true if any entry itself satisfies the comparator
        // against the second value, e.g. an entry "abc" CONTAINS "b". Ordering comparators end as
        // false.
        if (comparator == STARTS_WITH || comparator == ENDS_WITH || comparator == CONTAINS) {
            ValueList collection = value1.collectionValue();
            if (collection != null) {
                for (Value value : collection) {
                    if (value.compareTo(comparator, value2)) return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns a long text of the value, without type information.
     *
     * @return A long string for the value. However, the correct value of the
     *         original object cannot be deduced from the string.
     */
    @Override
    public String toString() {
        return stringValue();
    }

    /**
     * Returns the default object text of this instance, which shows the
     * class name and the hash code.
     *
     * @return the result of Object.toString()
     */
    public String toAdressString() {
        return super.toString();
    }

    /**
     * Returns a string representation of the value that clearly shows the
     * value and and its type. This method may be used by test cases.
     * 
     * @return the type name followed by the quoted value. Example:
     *         STRING value: STRING "ü"; INTEGER value: INTEGER "1"
     */
    public String debug() {
        return typeName(type) + " \"" + this.toString() + "\"";
    }

    /**
     * Checks the argument for equality. It must not be an equal type of Value.
     * If the other value in the parameter has boolean type, the comparison for
     * BOOLEANs is also made with the boolean type.
     * 
     * @param object
     *            the object to test for equality.
     */
    @Override
    public boolean equals(Object object) {
        if(null == object) {
            return false;
        }
        if (object instanceof Value) {
            Value other = (Value)object;
            // A BOOLEAN on either side makes this a truth comparison. INTEGER 5 equals BOOLEAN
            // true, and a null value equals BOOLEAN false.
            if (type == Type.BOOLEAN || other.type == Type.BOOLEAN)
                return this.booleanValue() == other.booleanValue();
            if (isNull())
                return other.isNull();
            else if (other.isNull())
                return false;
            else if (type != other.type && (type == Type.STRING || other.type == Type.STRING)) //Ausnahme für String
                return this.stringValue().equals(other.stringValue());
            else
                return value.equals(other.value);
        } else
            return false;
    }

    public static boolean equals(Value a, Value b) {
        if (a != null)
            return a.equals(b);
        else if (b != null)
            return b.equals(a);
        else
            return true;
    }

    /**
     * Produces the byte constant for the comparator from an arbitrary object.
     * 
     * @param operatorName
     *            a constant like "=>".
     * @return a byte constant of Comparator.
     */
    public static byte comparator(String operatorName) {
        try {
            return Comparator.toByte(Comparator.fromShort(operatorName));
        } catch (Exception ex) {
            // Any failure to read the operator, an unknown one included, is rethrown unchecked
            // with the name in the message.
            throw new RuntimeException("Illegal comparator " + operatorName, ex);
        }
    }

    /**
     * Produces the comparator name from the comparator byte.
     * 
     * @param operator
     *            a byte constant of Comparator.
     */
    public static String comparatorName(byte operator) {
        return Comparator.toShort(Comparator.fromByte(operator));
    }

    /**
     * Produces the byte constant for the value type from an arbitrary object.
     * 
     * @param typeName
     *            a constant like "INTEGER".
     * @return a byte constant of Type.
     */
    public static byte type(String typeName) {
        // Names are matched exactly, upper case only. An unknown name raises NullPointerException,
        // not IllegalArgumentException.
        if (typeName.equals("STRING"))
            return Type.STRING;
        else if (typeName.equals("INTEGER"))
            return Type.INTEGER;
        else if (typeName.equals("FLOAT"))
            return Type.FLOAT;
        else if (typeName.equals("BOOLEAN"))
            return Type.BOOLEAN;
        else if (typeName.equals("DATE"))
            return Type.DATE;
        else if (typeName.equals("DATETIME"))
            return Type.DATETIME;
        else if (typeName.equals("TIME"))
            return Type.TIME;
        else if (typeName.equals("COLLECTION"))
            return Type.COLLECTION;
        else if (typeName.equals("DOCUMENT_LINK"))
            return Type.DOCUMENT_LINK;
        else
            throw new NullPointerException(
                "Assertion failed: '" + typeName + "' is not a valid type."
            );
    }

    /**
     * Produces the string name of the value type.
     * 
     * @param type
     *            a constant like INTEGER.
     * @return a string name of Type.*.
     */
    public static String typeName(byte type) {
        // An unknown byte raises NullPointerException as well.
        if (type == Type.STRING)
            return "STRING";
        else if (type == Type.INTEGER)
            return "INTEGER";
        else if (type == Type.FLOAT)
            return "FLOAT";
        else if (type == Type.BOOLEAN)
            return "BOOLEAN";
        else if (type == Type.DATE)
            return "DATE";
        else if (type == Type.DATETIME)
            return "DATETIME";
        else if (type == Type.TIME)
            return "TIME";
        else if (type == Type.COLLECTION)
            return "COLLECTION";
        else if (type == Type.DOCUMENT_LINK)
            return "DOCUMENT_LINK";
        else
            throw new NullPointerException(
                "Assertion failed: '" + type + "' is not a valid type."
            );
    }

    public Value apply(String operatorName) {
        return apply(Expression.operator(operatorName));
    }

    /**
     * Applies the unary operator given as legacy byte constant.
     * 
     * @param operator
     *            a legacy constant of an ExpressionOperator such as SUB, NEG etc.
     * @return this value after applying the operator.
     */
    public Value apply(byte operator) {
        return apply(ExpressionOperator.forLegacy(operator));
    }

    public Value apply(ExpressionOperator operator) {
        // A null value is left as it is for every operator.
        if (isNull()) { return this; }
        if (operator == ExpressionOperator.SUB) {
            if (type == Type.INTEGER) {
                setValue(-intValue());
            } else if (type == Type.FLOAT) {
                setValue(-doubleValue());
            }
        } else if (operator == ExpressionOperator.NEG) {
            if (type == Type.BOOLEAN) {
                setValue(!booleanValue());
            }
        } else if (operator == ExpressionOperator.LOWER) {
            if (type == Type.STRING) {
                setValue(stringValue().toLowerCase());
            }
        } else if (operator == ExpressionOperator.UPPER) {
            if (type == Type.STRING) {
                setValue(stringValue().toUpperCase());
            }
        } else if (operator == ExpressionOperator.TRIM) {
            if (type == Type.STRING) {
                setValue(stringValue().trim());
            }
        } else if (operator == ExpressionOperator.ABS) {
            if (type == Type.INTEGER) {
                setValue(java.lang.Math.abs(intValue()));
            } else if (type == Type.FLOAT) {
                setValue(java.lang.Math.abs(doubleValue()));
            }
        }
        return this;
    }

    public Value apply(String operatorName, Value operand) {
        return apply(Expression.operator(operatorName), operand);
    }

    /**
     * Executes the given binary operator.
     * 
     * @param operator
     *            an ExpressionOperator::* constant.
     * @param operand
     *            either this or a correct value object.
     */
    @Deprecated
    public Value apply(byte operator, Value operand) {
        return apply(ExpressionOperator.forLegacy(operator), operand);
    }

    public Value apply(ExpressionOperator operator, Value operand) {
        // A null operand leaves the value unchanged.
        if (operand == null) { return this; }
        if (operator == ExpressionOperator.ADD) {
            if (this.type == Type.STRING) {
                setValue(stringValue() + operand.stringValue());
            } else if (type == Type.INTEGER) {
                // INTEGER and BOOLEAN arithmetic runs in double and is cut back to int, dropping
                // any fraction. A BOOLEAN value turns the result back into BOOLEAN through
                // setValue, so true + (-1) gives false.
                setValue((int)MathUtils.add(intValue(), operand.doubleValue()));
            } else if (type == Type.BOOLEAN) {
                setValue((int)MathUtils.add(intValue(), operand.doubleValue()));
            } else if (type == Type.FLOAT) {
                setValue(MathUtils.add(doubleValue(), operand.doubleValue()));
            } else if (type == Type.DATE) {
                DateTime date = dateValue();
                // DATE and DATETIME move by whole days, TIME below by minutes.
                if (date != null) date.add(Calendar.DAY_OF_MONTH, operand.intValue());
                setValue(date);
            } else if (type == Type.DATETIME) {
                DateTime dateTime = dateTimeValue();
                if (dateTime != null) dateTime.add(Calendar.DAY_OF_MONTH, operand.intValue());
                setValue(dateTime);
            } else if (type == Type.TIME) {
                DateTime time = timeValue();
                if (time != null) time.add(Calendar.MINUTE, operand.intValue());
                setValue(time);
            } else if (type == Type.COLLECTION) {
                collectionValue().add(operand);
            }
        } else if (operator == ExpressionOperator.SUB) {
            if (type == Type.INTEGER) {
                setValue((int)MathUtils.add(intValue(), -operand.doubleValue()));
            } else if (type == Type.BOOLEAN) {
                setValue((int)MathUtils.add(intValue(), -operand.doubleValue()));
            } else if (type == Type.FLOAT) {
                setValue(MathUtils.add(doubleValue(), -operand.doubleValue()));
            } else if (type == Type.DATE) {
                DateTime date = dateValue();
                if (date != null) date.add(Calendar.DAY_OF_MONTH, -operand.intValue());
                setValue(date);
            } else if (type == Type.DATETIME) {
                DateTime dateTime = dateTimeValue();
                if (dateTime != null) dateTime.add(Calendar.DAY_OF_MONTH, -operand.intValue());
                setValue(dateTime);
            } else if (type == Type.TIME) {
                DateTime time = timeValue();
                if (time != null)
                    time.add(Calendar.MINUTE, -operand.intValue());
                setValue(time);
            }
        } else if (operator == ExpressionOperator.MUL) {
            if (type == Type.STRING) {
                String string = stringValue();
                String result = "";
                // The text is repeated operand times: "ab" * 3 gives "ababab", and zero or less
                // gives "".
                for (int i = 0; i < operand.intValue(); i++) {
                    result = result + string;
                }
                setValue(result);
            } else if (type == Type.INTEGER) {
                setValue((int)MathUtils.multiply(intValue(), operand.doubleValue()));
            } else if (type == Type.BOOLEAN) {
                setValue((int)MathUtils.multiply(intValue(), operand.doubleValue()));
            } else if (type == Type.FLOAT) {
                setValue(MathUtils.multiply(doubleValue(), operand.doubleValue()));
            }
        } else if (operator == ExpressionOperator.DIV) {
            if (type == Type.INTEGER) {
                // The cast truncates toward zero: 7 / 2 gives 3 and -7 / 2 gives -3. MOD and POW
                // below are cut the same way.
                setValue((int)(intValue() / operand.doubleValue()));
            } else if (type == Type.BOOLEAN) {
                setValue((int)(intValue() / operand.doubleValue()));
            } else if (type == Type.FLOAT) {
                setValue(doubleValue() / operand.doubleValue());
            }
        } else if (operator == ExpressionOperator.MOD) {
            if (type == Type.INTEGER) {
                setValue((int)(intValue() % operand.doubleValue()));
            } else if (type == Type.BOOLEAN) {
                setValue((int)(intValue() % operand.doubleValue()));
            } else if (type == Type.FLOAT) {
                setValue(doubleValue() % operand.doubleValue());
            }
        } else if (operator == ExpressionOperator.POW) {
            if (type == Type.INTEGER) {
                setValue((int)Math.pow(doubleValue(), operand.doubleValue()));
            } else if (type == Type.BOOLEAN) {
                setValue((int)Math.pow(doubleValue(), operand.doubleValue()));
            } else if (type == Type.FLOAT) {
                setValue(Math.pow(doubleValue(), operand.doubleValue()));
            }
        } else if (operator == ExpressionOperator.LT) {
            if (type == Type.INTEGER) {
                // The comparison result replaces this value's content and type with a BOOLEAN
                // without setting the change flag. Types that are not listed leave the value
                // untouched.
                setValueImpl(intValue() < operand.doubleValue());
            } else if (type == Type.FLOAT) {
                setValueImpl(doubleValue() < operand.doubleValue());
            } else if (type == Type.DATE) {
                setValueImpl(ComparableUtils.compare(dateValue(), operand.dateValue()) < 0);
            } else if (type == Type.DATETIME) {
                setValueImpl(ComparableUtils.compare(dateTimeValue(), operand.dateTimeValue()) < 0);
            } else if (type == Type.TIME) {
                setValueImpl(ComparableUtils.compare(timeValue(), operand.timeValue()) < 0);
            }
        } else if (operator == ExpressionOperator.LTE) {
            if (type == Type.INTEGER) {
                setValueImpl(intValue() <= operand.doubleValue());
            } else if (type == Type.BOOLEAN) {
                setValueImpl(intValue() <= operand.doubleValue());
            } else if (type == Type.FLOAT) {
                setValueImpl(doubleValue() <= operand.doubleValue());
            } else if (type == Type.DATE) {
                setValueImpl(
                    ComparableUtils.compare(dateValue(), operand.dateValue()) <= 0
                );
            } else if (type == Type.DATETIME) {
                setValueImpl(
                    ComparableUtils.compare(dateTimeValue(), operand.dateTimeValue()) <= 0
                );
            } else if (type == Type.TIME) {
                setValueImpl(ComparableUtils.compare(timeValue(), operand.timeValue()) <= 0);
            }
        } else if (operator == ExpressionOperator.GT) {
            if (type == Type.INTEGER) {
                setValueImpl(intValue() > operand.doubleValue());
            } else if (type == Type.BOOLEAN) {
                setValueImpl(intValue() > operand.doubleValue());
            } else if (type == Type.FLOAT) {
                setValueImpl(doubleValue() > operand.doubleValue());
            } else if (type == Type.DATE) {
                setValueImpl(ComparableUtils.compare(dateValue(), operand.dateValue()) > 0);
            } else if (type == Type.DATETIME) {
                setValueImpl(ComparableUtils.compare(dateTimeValue(), operand.dateTimeValue()) > 0);
            } else if (type == Type.TIME) {
                setValueImpl(ComparableUtils.compare(timeValue(), operand.timeValue()) > 0);
            }
        } else if (operator == ExpressionOperator.GTE) {
            if (type == Type.INTEGER) {
                setValueImpl(intValue() >= operand.doubleValue());
            } else if (type == Type.BOOLEAN) {
                setValueImpl(intValue() >= operand.doubleValue());
            } else if (type == Type.FLOAT) {
                setValueImpl(doubleValue() >= operand.doubleValue());
            } else if (type == Type.DATE) {
                setValueImpl(
                    ComparableUtils.compare(dateValue(), operand.dateValue()) >= 0
                );
            } else if (type == Type.DATETIME) {
                setValueImpl(
                    ComparableUtils.compare(dateTimeValue(), operand.dateTimeValue()) >= 0
                );
            } else if (type == Type.TIME) {
                setValueImpl(ComparableUtils.compare(timeValue(), operand.timeValue()) >= 0);
            }
        } else if (operator == ExpressionOperator.EQ) {
            // EQ and NEQ apply to every type and also turn this value into a BOOLEAN.
            setValueImpl(J.equal(this, operand));
        } else if (operator == ExpressionOperator.NEQ) {
            setValueImpl(!J.equal(this, operand));
        }
        return this;
    }

    /**
     * Produces a hash code for the object.
     * 
     * @return the result of Object.hashCode() if value is null, or a result
     *         of value.hashCode() otherwise.
     */
    @Override
    public int hashCode() {
        // Built from the stored object; a null value falls back to the identity hash.
        if (value == null)
            return super.hashCode();
        else
            return value.hashCode();
    }

    /**
     * Make a TRUE value.
     * 
     * @return the TRUE value.
     */
    public static Value TRUE() {
        return new Value(true);
    }

    /**
     * Make a FALSE value.
     * 
     * @return the FALSE value.
     */
    public static Value FALSE() {
        return new Value(false);
    }

    /**
     * Convenience method that return this as the result of applying a
     * expression operator to a Value - returns itself.
     * 
     * @return a reference to this object.
     */
    public Value getValue() {
        return this;
    }

    public static boolean isDate(Value value) {
        return isDate(value.getType());
    }

    public static boolean isDate(byte type) {
        return type == Type.DATE || type == Type.DATETIME || type == Type.TIME;
    }

    public static boolean isNumber(byte type) {
        return type == Type.FLOAT || type == Type.INTEGER;
    }

    public Value(ValueType fieldType) {
        this(fieldType.toLegacy());
    }

    /**
     * Stored as a STRING holding the constant name, which enumValue() reads back.
     */
    public Value(Enum<?> value) {
        this(value.name());
    }

    public void setValue(Enum<?> value) {
        setValue(value.name());
    }

    public Enum<?> enumValue(Class<? extends Enum<?>> returnType) {
        try {
            Method valueOf = returnType.getMethod("valueOf", String.class);
            // The text must match a constant name exactly. Any failure, a null value included,
            // ends in a RuntimeException naming the enum type.
            Enum<?> enumValue = (Enum<?>)valueOf.invoke(null, stringValue());
            return enumValue;
        } catch (Exception ex) {
            throw new RuntimeException(
                "Cannot parse enum (" + returnType.getSimpleName() + "): "
                    + this.value
            );
        }
    }

    /**
     * Creates a new value that has unlinked all links that are contained somewhere
     * inside (collections). If the value itself is a document link, a new document
     * link with unlinked data will be returned, otherwise a copy of this, if it
     * does not contain document links
     * @return the unlinked value
     */
    public Value unlink() {
        Value unlinked = null;
        if (!isNull()) {
            if (this.getType() == Type.DOCUMENT_LINK) {
                DocumentLink documentLink = documentLinkValue().unlink();
                unlinked = new Value(documentLink);
            } else if (getType() == Type.COLLECTION) {
                ValueList collection = new ValueList(this.collectionValue());
                collection.unlink();
                unlinked = new Value(collection);
            }
        }
        // Any other type, or a null value, comes back as a new Value built from this one.
        if (unlinked == null) unlinked = new Value(this);
        return unlinked;
    }

    /**
     * Replaces value, type and change state with a different value, type
     * and change state.
     * @param otherValue
     */
    public void replaceWith(Value otherValue) {
        if (otherValue != null && otherValue.value != null) {
            // Takes over the other value's stored object itself, so both share one DateTime or
            // ValueList, and a later change through one shows in the other.
            changed = otherValue.changed;
            type = otherValue.type;
            value = otherValue.value;
        } else if (value != null) {
            // A null source clears the content but keeps this type.
            changed = true;
            value = null;
        }
    }

    public void replaceWith(DateTime date, byte type) {
        // The date is stored as given. Its milliseconds are not cleared and the change flag is not
        // touched.
        this.type = type;
        value = date;
    }

    public void replaceWith(DocumentLink link) {
        type = Type.DOCUMENT_LINK;
        value = link;
    }

    public Object unbox() {
        // Maps to plain Java objects: INTEGER as Long, FLOAT as Double, DATE as PureDate, DATETIME
        // as the Date from getTime(), TIME as Time, a link as its id text.
        if (isNull())
            return null;

        // Primitive datatypes
        else if (type == Type.STRING)
            return stringValue();
        else if (type == Type.INTEGER)
            return longValue();
        else if (type == Type.FLOAT)
            return doubleValue();
        else if (type == Type.BOOLEAN)
            return booleanValue();

        // Our special types
        else if (type == Type.DATE)
            return new PureDate(dateValue());
        else if (type == Type.DATETIME)
            return dateTimeValue().getTime();
        else if (type == Type.TIME)
            return new Time(timeValue());
        else if (type == Type.DOCUMENT_LINK)
            return documentLinkValue().getId().toString();

        // Collections
        else if (type == Type.COLLECTION)
            return collectionValue().unbox();

        else
            throw new RuntimeException("Value has unknwon type");
    }

    public static Value boxValue(
        Object object, byte type, String allowedDatastore, String allowedDocumentType, byte collectionEntryType
    ) {
        // A null object gives an empty value of the requested type. A Value is copied and
        // converted, so its own type need not match.
        if (object == null) {
            return new Value(type);
        } else if (object instanceof Value) {
            Value value = new Value((Value)object);
            value.convertTo(type);
            return value;
        } else if (type == Type.STRING) {
            return new Value(object.toString());
        } else if (type == Type.INTEGER) {
            if (object instanceof Number)
                return new Value(((Number)object).longValue());
            else
                throw new RuntimeException(
                    "Cannot convert to INTEGER from type " + object.getClass()
                );
        } else if (type == Type.FLOAT) {
            if (object instanceof Number)
                return new Value(((Number)object).doubleValue());
            else
                throw new RuntimeException(
                    "Cannot convert to FLOAT from type " + object.getClass()
                );
        } else if (type == Type.BOOLEAN) {
            if (object instanceof Boolean)
                return new Value(((Boolean)object).booleanValue());
            else if (object instanceof String)
                return new Value(toBoolean((String)object));
            else
                throw new RuntimeException(
                    "Cannot convert to BOOLEAN from type " + object.getClass()
                );
        } else if (type == Type.DATE) {
            if (object instanceof PureDate)
                return new Value((PureDate)object);
            else if (object instanceof Date)
                return new Value(new PureDate((Date)object));
            else if (object instanceof DateTime)
                return new Value(new PureDate((DateTime)object));
            else if (object instanceof String) {
                Value value = new Value((String)object);
                value.convertTo(type);
                return value;
            } else
                throw new RuntimeException(
                    "Cannot convert to DATE from type " + object.getClass()
                );
        } else if (type == Type.DATETIME) {
            if (object instanceof PureDate)
                return new Value(new DateTime((PureDate)object));
            else if (object instanceof Date)
                return new Value((Date)object);
            else if (object instanceof DateTime)
                return new Value((DateTime)object);
            else if (object instanceof String) {
                Value value = new Value((String)object);
                value.convertTo(type);
                return value;
            } else
                throw new RuntimeException(
                    "Cannot convert to DATETIME from type " + object.getClass()
                );
        } else if (type == Type.TIME) {
            if (object instanceof Time) {
                // A Time is placed on today's date before it is converted to TIME.
                Value value = new Value(((Time)object).toDate(new Date()));
                value.convertTo(type);
                return value;
            } else if (object instanceof Date) {
                Value value = new Value((Date)object);
                value.convertTo(type);
                return value;
            } else if (object instanceof DateTime) {
                Value value = new Value((DateTime)object);
                value.convertTo(type);
                return value;
            } else if (object instanceof String) {
                Value value = new Value((String)object);
                value.convertTo(type);
                return value;
            } else
                throw new RuntimeException(
                    "Cannot convert to TIME from type " + object.getClass()
                );
        } else if (type == Type.DOCUMENT_LINK) {
            if (object instanceof DocumentLink)
                return new Value((DocumentLink)object);
            else if (object instanceof DocumentId)
                return new Value(
                    new DocumentLink(
                        allowedDatastore, allowedDocumentType, (DocumentId)object
                    )
                );
            else if (object instanceof String) {
                String string = (String)object;
                // Text starting with "^" is first tried as a full link. If that fails, or without
                // the prefix, the text is taken as an id within the allowed datastore and document
                // type.
                if (string.startsWith("^")) {
                    try {
                        DocumentLink documentLink = new DocumentLink(string);
                        return new Value(documentLink);
                    } catch (MalformedDocumentLinkException inner) {}
                }
                return new Value(
                    new DocumentLink(
                        allowedDatastore, allowedDocumentType, new Value(string)
                    )
                );
            }
        } else if (object instanceof ValueList) {
            return new Value(new ValueList((ValueList)object));
        } else if (object instanceof Collection) {
            // Entries are boxed with collectionEntryType, so a nested collection is refused here
            // rather than one level down.
            if (collectionEntryType == Type.COLLECTION)
                throw new RuntimeException(
                    "Nested collection values are not supported."
                );
            ValueList result = new ValueList();
            for (Object entry : (Collection<?>)object) {
                Value value = boxValue(
                    entry,
                    collectionEntryType,
                    allowedDatastore,
                    allowedDocumentType,
                    collectionEntryType
                );
                result.add(value);
            }
            return new Value(result);
        }
        // Also reached for DOCUMENT_LINK when the object is neither a link, an id nor text.
        throw new RuntimeException("Illegal type constant: " + type);
    }

    public static Value createBoolean(String value) {
        return new Value(value);
    }

    public void clear(byte datatype) {
        // Sets the type without converting, and the old content is dropped.
        this.value = null;
        this.type = datatype;
        setUnchanged();
    }

    /**
     * Method to have a static tool for getting a specific return type for this value.
     * 
     * @param type
     *            The class the value should be casted to.
     * @param value
     *            the value object from which the internal value should be
     *            taken.
     * @return A value from the given instance that is of type T.
     */
    public static <T> T get(Class<T> type, Value value) {
        if (value != null) {
            return value.get(type);
        }
        return null;
    }
    
    /**
     * Method to have a generic return type for this value.
     * 
     * @param cls
     *            The class the value should be casted to.
     * @return A value from the given instance that is of type T.
     */
    public <T> T get(Class<T> cls) {
        if (cls == null || isNull()) return null;
        try {
            // -- String
            if (cls.isAssignableFrom(String.class)) {
                return cls.cast(stringValue());
            }
            // -- Numbers
            else if (cls.isAssignableFrom(Double.class)) {
                return cls.cast(doubleValue());
            } else if (cls.isAssignableFrom(Float.class)) {
                return cls.cast(floatValue());
            } else if (cls.isAssignableFrom(Integer.class)) {
                return cls.cast(intValue());
            }
            // -- Color
            else if (cls.isAssignableFrom(Color.class)) {
                return cls.cast(colorValue());
            }
            // -- Boolean
            else if (cls.isAssignableFrom(Boolean.class)) {
                return cls.cast(booleanValue());
            }
            // -- DateTime
            else if (cls.isAssignableFrom(DateTime.class)) {
                switch (type) {
                case Type.DATE:
                    return cls.cast(dateValue());
                case Type.TIME:
                    return cls.cast(timeValue());
                default:
                    return cls.cast(dateTimeValue());
                }
            } else if (cls.isAssignableFrom(Time.class)) {
                return cls.cast(timeValue());
            } else if (cls.isAssignableFrom(Date.class)) {
                Date date = null;
                // For a STRING value no Date is produced and the result is null; a TIME lies on
                // today's date.
                if (type == Type.TIME) {
                    date = timeValue().getTime();
                } else if (type == Type.DATE) {
                    date = dateValue().getTime();
                } else if (type == Type.DATETIME) {
                    date = dateTimeValue().getTime();
                }
                if (date != null) {
                    return cls.cast(date);
                }
            }
            // Collections
            else if (cls.isAssignableFrom(ValueList.class)) {
                return cls.cast(collectionValue());
            } else if (cls.isAssignableFrom(DocumentLink.class)) {
                return cls.cast(documentLinkValue());
            }
        } catch (ClassCastException cce) {
            // Do nothing, cast failed
        }
        // Also reached when the requested class fits no branch or the cast fails.
        return null;
    }
}
