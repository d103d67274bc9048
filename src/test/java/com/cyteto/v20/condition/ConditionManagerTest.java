/*
 * Builds a ConditionManager over an in-memory realm whose records are keyed "clientId/name", then
 * checks which conditions manager.get returns for a name or comma-separated name list and how they
 * evaluate. setUp installs a single-client ClientManagerConfig and wires manager, realm and
 * factory together through a StandardConditionProvider. It also stores two field conditions for
 * client "0", and tests add more records through store and config. Cache invalidation is driven by
 * firing datastore events on the same DatastoreEventManager the manager was built with. tearDown
 * resets the global ClientManagerConfig instance.
 */
package com.cyteto.v20.condition;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.condition.base.SimpleContext;
import com.cyteto.v20.condition.config.ConditionConfigRealm;
import com.cyteto.v20.condition.config.ConditionFactory;
import com.cyteto.v20.condition.config.StandardConditionProvider;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.entity.EntityAddress;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;
import com.cyteto.v20.multiclient.ClientManagerConfig;

/**
 * Conditions by name, as the server joins them: the manager asks the standard provider, which has
 * the factory build them from the ConditionConfig records of the realm; a name list is an AND of
 * its known parts, evaluated in three-valued logic.
 */
public class ConditionManagerTest
{

    /** The realm's records by client id and name. */
    private final Map<String, ConditionConfig> records = new HashMap<String, ConditionConfig>();

    /**
     * Shared with the manager's constructor, so wasChanged and wasDeleted calls made here reach
     * the manager's cache.
     */
    private DatastoreEventManager events;

    private ConditionManager manager;

    @Before
    public void setUp()
    {
        // The config is a static instance, so it is set before the manager is built and cleared in
        // tearDown. Here the flag is false; the multi-client test replaces it with true.
        ClientManagerConfig.setInstance( new ClientManagerConfig( false ) );
        events = new DatastoreEventManager();
        manager = new ConditionManager( null, events );
        // Looks records up under the same "clientId/name" key that store writes, so a name stored
        // for another client, or not stored at all, yields null.
        ConditionConfigRealm realm = new ConditionConfigRealm()
        {
            @Override
            public AbstractEntityImpl find( String clientId, EntityAddress address )
            {
                return records.get( clientId + "/" + address.getName() );
            }
        };
        // The provider object is not kept; the tests rely on its construction alone to make the
        // manager answer get calls from this realm and factory.
        new StandardConditionProvider( manager, realm, new ConditionFactory( manager ) );
        // After name and type, arguments alternate key and value: "German" is a FieldValue
        // condition that holds when field Country is Equal to "DE".
        store( "0", config( "German", "FieldValue", "FieldName", "Country", "FieldComparator", "Equal", "FieldValue", "DE" ) );
        // "Complete" lists its mandatory fields as one comma-separated text.
        store( "0", config( "Complete", "MandatoryFields", "MandatoryFields", "Name, City" ) );
    }

    @After
    public void tearDown()
    {
        ClientManagerConfig.setInstance( null );
    }

    @Test
    public void compoundNameChecksAllPartsOfTheItem() throws Exception
    {
        // City is present but empty, which the mandatory check treats as missing, while Name is
        // filled and Country matches.
        Document customer = new Document( (Application) null );
        customer.set( "Country", new Value( "DE" ) );
        customer.set( "Name", new Value( "Miller" ) );
        customer.set( "City", new Value( "" ) );

        // Both parts are ANDed, with a space after the comma.
        Condition condition = manager.get( "0", "Complete, German" );
        // With ShowMessage.If.NotTrue, the False result reports City as the only field involved,
        // since Name and the German part are satisfied.
        EvaluationResult result = condition.evaluate( new SimpleContext( null, customer, null ), ShowMessage.If.NotTrue );
        Assert.assertEquals( ConditionResult.Type.False, result.getResult() );
        Assert.assertEquals( Arrays.asList( "City" ), Arrays.asList( result.getFieldsInvolved().keySet().toArray() ) );

        // City filled makes both parts True; then Country "AT" fails German alone, which is enough
        // to make the AND False.
        customer.set( "City", new Value( "Bonn" ) );
        Assert.assertEquals( ConditionResult.Type.True, evaluate( condition, customer ) );
        customer.set( "Country", new Value( "AT" ) );
        Assert.assertEquals( ConditionResult.Type.False, evaluate( condition, customer ) );
        // without an item the field conditions cannot tell
        Assert.assertEquals( ConditionResult.Type.Undecided, evaluate( condition, null ) );
    }

    @Test
    public void unknownPartsAreDroppedAndCacheLastsUntilAConfigChanges() throws Exception
    {
        // The unknown part is dropped, so "Unknown,German" yields the very same cached object as
        // "German". A list of nothing but unknown names yields null.
        Condition german = manager.get( "0", "German" );
        Assert.assertSame( german, manager.get( "0", "Unknown,German" ) );
        Assert.assertNull( manager.get( "0", "Unknown" ) );

        // Clearing the records means only a reload would notice them gone. A changed "Address"
        // document keeps the cache, but a deleted ConditionConfig document empties it, so the next
        // get finds no record.
        records.clear();
        events.wasChanged( stored( "Address" ) );
        Assert.assertSame( german, manager.get( "0", "German" ) );
        events.wasDeleted( stored( "ConditionConfig" ) );
        Assert.assertNull( manager.get( "0", "German" ) );
    }

    @Test
    public void configuredOperatorNegationAndIfConditionsApply() throws Exception
    {
        // Any has CompoundAnd "0" and turns True because Yes holds; All has "1" and turns False
        // because No fails. NotYes negates True to False, and If or Unless parts that block leave
        // the result Undecided. An inactive config is not offered at all.
        ConditionConfig no = store( "0", config( "No", "False" ) );
        ConditionConfig yes = store( "0", config( "Yes", "True" ) );
        store( "0", config( "Any", "Compound", "CompoundAnd", "0", "CompoundConditions", Arrays.asList( no, yes ) ) );
        store( "0", config( "All", "Compound", "CompoundAnd", "1", "CompoundConditions", Arrays.asList( no, yes ) ) );
        store( "0", config( "NotYes", "True", "Negate", Boolean.TRUE ) );
        store( "0", config( "OnlyIfNo", "True", "IfConditions", Arrays.asList( no ) ) );
        store( "0", config( "UnlessYes", "True", "UnlessConditions", Arrays.asList( yes ) ) );
        store( "0", config( "Off", "True", "Active", Boolean.FALSE ) );

        Assert.assertEquals( ConditionResult.Type.True, evaluate( manager.get( "0", "Any" ), null ) );
        Assert.assertEquals( ConditionResult.Type.False, evaluate( manager.get( "0", "All" ), null ) );
        Assert.assertEquals( ConditionResult.Type.False, evaluate( manager.get( "0", "NotYes" ), null ) );
        Assert.assertEquals( ConditionResult.Type.Undecided, evaluate( manager.get( "0", "OnlyIfNo" ), null ) );
        Assert.assertEquals( ConditionResult.Type.Undecided, evaluate( manager.get( "0", "UnlessYes" ), null ) );
        Assert.assertNull( manager.get( "0", "Off" ) );
    }

    @Test
    public void badConfigurationsAreRefused() throws Exception
    {
        // The factory is called directly so its ApplicationException is seen. The provider path
        // below swallows it.
        ConditionFactory factory = new ConditionFactory( manager );
        ConditionConfig self = config( "Self", "True" );
        // Self names a condition of the same name "Self" among its own IfConditions.
        self.getData().setValue( "IfConditions", Arrays.asList( config( "Self", "False" ) ) );
        ConditionConfig[] bad = { self, config( "Odd", "NoSuchType" ),
            config( "Special", "Special", "SpecialConditionClass", "java:Foo" ) };
        for ( ConditionConfig config : bad ) {
            try {
                factory.createCondition( "0", config );
                Assert.fail( config.getName() );
            } catch ( ApplicationException expected ) {
                // refused
            }
        }
        // the provider logs the error and knows no such condition
        store( "0", self );
        // The self-referencing record is stored, yet get still returns null because building it
        // failed.
        Assert.assertNull( manager.get( "0", "Self" ) );
    }

    @Test
    public void otherClientsUseOnlyMultiClientConditionsOfTheRootClient() throws Exception
    {
        // In multi-client mode, client 7 sees the root client's MultiClient records and its own,
        // but not root's German, which lacks the flag. Client 8 cannot see client 7's Own.
        ClientManagerConfig.setInstance( new ClientManagerConfig( true ) );
        store( "0", config( "Shared", "True", "MultiClient", Boolean.TRUE ) );
        store( "7", config( "Own", "False" ) );

        Assert.assertEquals( ConditionResult.Type.True, evaluate( manager.get( "7", "Shared" ), null ) );
        Assert.assertEquals( ConditionResult.Type.False, evaluate( manager.get( "7", "Own" ), null ) );
        Assert.assertNull( manager.get( "7", "German" ) );
        Assert.assertNull( manager.get( "8", "Own" ) );
    }

    /**
     * Runs with ShowMessage.If.Never and keeps only the result type. A null item gives field
     * conditions nothing to read.
     */
    private static ConditionResult.Type evaluate( Condition condition, Document item )
    {
        return condition.evaluate( new SimpleContext( null, item, null ), ShowMessage.If.Never ).getResult();
    }

    /**
     * Serves only as the payload of an event; its Conditions datastore and type decide whether the
     * manager reacts.
     */
    private static Document stored( String type ) throws Exception
    {
        Document document = new Document( (Application) null );
        document.setDatastore( "Conditions" );
        document.setType( type );
        return document;
    }

    /**
     * Uses the same key form as the realm, so a second config with the same client and name
     * replaces the first. The config is returned so it can go into compound or If lists.
     */
    private ConditionConfig store( String clientId, ConditionConfig config )
    {
        records.put( clientId + "/" + config.getName(), config );
        return config;
    }

    /**
     * An odd number of trailing arguments makes keysAndValues[i + 1] throw
     * ArrayIndexOutOfBoundsException. A non-String key throws ClassCastException.
     */
    private static ConditionConfig config( String name, String type, Object... keysAndValues )
    {
        ConditionConfig config = new ConditionConfig( null, new SimpleNamedDataSupport() );
        config.getData().setValue( "Name", name );
        config.getData().setValue( "Type", type );
        for ( int i = 0; i < keysAndValues.length; i += 2 ) {
            config.getData().setValue( (String) keysAndValues[i], keysAndValues[i + 1] );
        }
        return config;
    }
}
