/*
 * Defines a fixed, serializable set of password check results as constant instances, each numbered
 * in declaration order by a shared static counter, with lookup by name and ordering by that
 * number. A static array lists the constants in the same order, so each constant's ordinal is also
 * its index there, which deserialization and the list accessors rely on. The public constructor
 * builds a server collection under the class's collection name and fills it with the names of all
 * constants. The lifecycle hooks do nothing.
 */
package com.cyteto.v20.access.password;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PasswordQuality implements Comparable, Serializable, ProgrammingConstants {
    
    
    
    public static final String COLLECTION_NAME = "PasswordQuality";
    
    
    
    @Override
    public String getCollectionName() {
        return COLLECTION_NAME;
    }
    
    
    
    public PasswordQuality(
            ServerCollectionManager serverCollectionManager) {
        
        // The instance built here has no name of its own and is used only to fill the collection
        // with the constants' names.
        name = null;
        
        ReloadableCollection collection
                = new SimpleServerCollection(
                        serverCollectionManager,
                        COLLECTION_NAME );
        
        Iterator iterator = getAll().iterator();
        while (iterator.hasNext()) {
            collection.add(
                    Value.create(
                            ((PasswordQuality)iterator.next()).getName() ) );
        }
    }
    
    
    
    /**
     * Static fields initialize in textual order, so this counter is 0 before the first constant
     * below is created: OK gets 0, TOO_SHORT 1, and so on up to INVALID_OTP at 11.
     */
    private static int nextOrdinal = 0;

    private final String name;
    private final int ordinal = nextOrdinal++;

    private PasswordQuality(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }

    /**
     * Sorts by declaration order, so comparing TOO_SHORT (1) with OK (0) gives 1, a positive
     * result; an argument of any other type fails on the cast.
     */
    public int compareTo(Object o) {
        return ordinal - ((PasswordQuality)o).ordinal;
    }
    
    
    
    public static final PasswordQuality OK
            = new PasswordQuality("OK");
    
    public static final PasswordQuality TOO_SHORT
            = new PasswordQuality("TOO_SHORT");
    
    public static final PasswordQuality TOO_FEW_LOWERCASE_CHARS
            = new PasswordQuality("TOO_FEW_LOWERCASE_CHARS");
    
    public static final PasswordQuality TOO_FEW_UPPERCASE_CHARS
            = new PasswordQuality("TOO_FEW_UPPERCASE_CHARS");
    
    public static final PasswordQuality TOO_FEW_DIGITS
            = new PasswordQuality("TOO_FEW_DIGITS");
    
    public static final PasswordQuality TOO_FEW_SPECIAL_CHARS
            = new PasswordQuality("TOO_FEW_SPECIAL_CHARS");
    
    public static final PasswordQuality TOO_FEW_SPACES
            = new PasswordQuality("TOO_FEW_SPACES");
    
    public static final PasswordQuality WRONG_PASSWORD
            = new PasswordQuality("WRONG_PASSWORD");
    
    public static final PasswordQuality PASSWORD_MUST_CHANGE
            = new PasswordQuality("PASSWORD_MUST_CHANGE");
    
    public static final PasswordQuality PREVIOUS_PASSWORD_NOT_EXPIRED
            = new PasswordQuality("PREVIOUS_PASSWORD_NOT_EXPIRED");
    
    public static final PasswordQuality PASSWORD_STORED_IN_HISTORY
            = new PasswordQuality("PASSWORD_STORED_IN_HISTORY");

    public static final PasswordQuality INVALID_OTP
            = new PasswordQuality("INVALID_OTP");



    /**
     * Replaces each deserialized copy with the matching constant, found by its ordinal, so
     * identity comparisons keep working after a serialization round trip.
     */
    private Object readResolve() throws ObjectStreamException {
        return VALS[ordinal];
    }
    
    /**
     * Scans the constants in order and matches names exactly, case included; an unknown or null
     * name ends in ClassNotFoundException quoting the given value.
     */
    public static PasswordQuality forName(String name)
            throws ClassNotFoundException {
        for (int i = 0; i < VALS.length; ++i) {
            if (VALS[i].name.equals(name)) {
                return VALS[i];
            }
        }
        throw new ClassNotFoundException(
                    "Invalid PasswordQuality name: '" + name + "'" );
    }
    
    public PasswordQuality create(String name)
            throws ClassNotFoundException {
        return forName(name);
    }
    
    @Override
    public void reload() {
    }
    
    /**
     * The list wraps the constant array, so it has a fixed size and keeps declaration order.
     */
    public List getAll() {
        return Arrays.asList(VALS);
    }
    
    public static PasswordQuality[] all() {
        return VALS;
    }
    
    public ProgrammingConstants getDefault() {
        return DEFAULT;
    }
    
    @Override
    public void start() {
    }
    
    @Override
    public void stop() {
    }
    
    public int getOrder() {
        return Integer.MIN_VALUE;
    }
    
    
    public static final PasswordQuality DEFAULT = OK;
    
    
    
    /**
     * Must keep the same order as the constant declarations, because readResolve indexes this
     * array by ordinal; it must also come after them in the text, or it would be filled with
     * nulls.
     */
    private static final PasswordQuality[] VALS
        = new PasswordQuality[] {
            OK, TOO_SHORT, TOO_FEW_LOWERCASE_CHARS, TOO_FEW_UPPERCASE_CHARS,
            TOO_FEW_DIGITS, TOO_FEW_SPECIAL_CHARS, TOO_FEW_SPACES,
            WRONG_PASSWORD, PASSWORD_MUST_CHANGE,
            PREVIOUS_PASSWORD_NOT_EXPIRED, PASSWORD_STORED_IN_HISTORY,
            INVALID_OTP };
    
}
