/*
 * Fixed set of JNDI authentication constants, none, simple and strong, kept as singletons. Each
 * gets an ordinal from a static counter, and readResolve maps a deserialized copy back to the
 * constant with that ordinal. The public constructor is there to publish the names into the
 * LdapAuthentication server collection.
 */
package com.cyteto.v20.ldap;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * The authentication mechanisms of JNDI (value of Context.SECURITY_AUTHENTICATION) that an LDAP
 * server config may name.
 *
 */
public class LdapAuthentication
    implements Serializable, ProgrammingConstants, ServerComponent {

    private static final long serialVersionUID = 1L;

    public static final String COLLECTION_NAME = "LdapAuthentication";

    /**
     * Static initializers run in textual order, so the counter is set before NONE, SIMPLE and
     * STRONG take ordinals 0, 1 and 2.
     */
    private static int nextOrdinal = 0;

    private final int ordinal = nextOrdinal++;

    private final String name;

    /**
     * Instance used only to publish the names into the server collection. Its name stays null.
     */
    public LdapAuthentication( ServerCollectionManager serverCollectionManager ) {
        name = null;
        ReloadableCollection collection =
                new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
        // VALS is already filled here, because the class is fully initialized before any outside
        // caller can reach this constructor.
        for( LdapAuthentication authentication : VALS ) {
            collection.add( Value.create( authentication.getName() ) );
        }
    };

    private LdapAuthentication( String name ) {
        this.name = name;
    };

    public static final LdapAuthentication NONE = new LdapAuthentication( "none" );

    public static final LdapAuthentication SIMPLE = new LdapAuthentication( "simple" );

    public static final LdapAuthentication STRONG = new LdapAuthentication( "strong" );

    /**
     * Must list the constants in ordinal order, since readResolve indexes it by ordinal.
     */
    private static final LdapAuthentication[] VALS = { NONE, SIMPLE, STRONG };

    @Override
    public String getName() {
        return name;
    };

    @Override
    public String getCollectionName() {
        return COLLECTION_NAME;
    };

    public List getAll() {
        return Arrays.asList( VALS );
    };

    @Override
    public ProgrammingConstants getDefault() {
        return SIMPLE;
    };

    @Override
    public String toString() {
        return getName();
    };

    /**
     * A deserialized SIMPLE has ordinal 1 and resolves to VALS[1], the shared SIMPLE, so identity
     * comparisons keep working.
     */
    private Object readResolve() throws ObjectStreamException {
        return VALS[ ordinal ];
    };

};
