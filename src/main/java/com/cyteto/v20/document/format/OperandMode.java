/*
 * Keeps a fixed pair of operand-mode constants, TEXT and EXPRESSION, held in VALS in mode order,
 * and lets a server collection list them. The public constructor makes a placeholder that only
 * copies each constant's mode number into that collection. forName and create look constants up by
 * name. readResolve maps deserialized constants back to the shared instances.
 */
package com.cyteto.v20.document.format;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * The operand modes of a ValueBasedFormat (ValueBasedFormat.TEXT, ValueBasedFormat.EXPRESSION),
 * published as the server collection "OperandMode" that the format editor offers.
 */
public class OperandMode implements Comparable, Serializable, ProgrammingConstants {

    private static final long serialVersionUID = 1L;

    public static final String COLLECTION_NAME = "OperandMode";

    private final String name;
    private final int mode;

    /**
     * Creates an unnamed instance whose only job is to publish the mode numbers into a server
     * collection; the captions come from category Value.OperandMode.
     */
    public OperandMode( ServerCollectionManager serverCollectionManager ) {
        // Marks the placeholder; with mode -1, readResolve keeps it as it is instead of indexing
        // VALS.
        name = null;
        mode = -1;
        ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
        // Called from outside, this runs after static initialization, so VALS is filled and the
        // modes are added in VALS order.
        for ( OperandMode operandMode : VALS ) {
            collection.add( Value.create( operandMode.getMode() ) );
        }
    }

    private OperandMode( String name, int mode ) {
        this.name = name;
        this.mode = mode;
    }

    /**
     * These constants must stay above VALS, whose initializer reads them in text order; moved
     * below, the array would hold nulls.
     */
    public static final OperandMode TEXT = new OperandMode( "Text", ValueBasedFormat.TEXT );
    public static final OperandMode EXPRESSION = new OperandMode( "Expression", ValueBasedFormat.EXPRESSION );

    public static final OperandMode DEFAULT = TEXT;

    /**
     * Indexed by mode number, which readResolve relies on.
     */
    private static final OperandMode[] VALS = { TEXT, EXPRESSION };

    @Override
    public String getCollectionName() {
        return COLLECTION_NAME;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getMode() {
        return mode;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int compareTo( Object object ) {
        // Orders by mode number, so TEXT sorts before EXPRESSION when its mode is lower; any other
        // type of argument throws ClassCastException.
        return this.mode - ( (OperandMode) object ).mode;
    }

    @SuppressWarnings("unused")
    private Object readResolve() throws ObjectStreamException {
        // A deserialized TEXT or EXPRESSION becomes the shared constant again, so == comparisons
        // keep working after serialization.
        return mode >= 0 ? VALS[mode] : this;
    }

    /**
     * Exact, case-sensitive match on the name.
     */
    public static OperandMode forName( String name ) throws ClassNotFoundException {
        for ( OperandMode operandMode : VALS ) {
            if ( operandMode.name.equals( name ) )
                return operandMode;
        }
        // A null or unknown name reaches this line.
        throw new ClassNotFoundException( "Invalid OperandMode name: '" + name + "'" );
    }

    /**
     * Ignores this instance and delegates to forName.
     */
    public OperandMode create( String name ) throws ClassNotFoundException {
        return OperandMode.forName( name );
    }

    @Override
    public void reload() {
    }

    @Override
    public List getAll() {
        return Arrays.asList( VALS );
    }

    @Override
    public ProgrammingConstants getDefault() {
        return DEFAULT;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

}
