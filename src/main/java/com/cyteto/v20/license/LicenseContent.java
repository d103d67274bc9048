/*
 * License payload: name, version, optional validity dates, user and client limits, and a list of
 * LicenseEntry for each feature. Its toString XML is what License hashes and verifies, so aliases
 * and field content decide whether a signature matches. The valid methods check the dates against
 * today, the version against the running release, and the name against a static field read by
 * reflection. getUsers and getFeatureAmount add up the amounts of entries active today.
 */
package com.cyteto.v20.license;

import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.xml.XStreamUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * POJO for XStream parsing of BSM license xml file.
 *
 */
@XStreamAlias("Content")
public class LicenseContent {

    @XStreamAlias( "Name")
    private String name;

    @XStreamAlias( "Version")
    private String version;

    @XStreamAlias( "Start")
    private DateTimeAdapter start;

    @XStreamAlias( "End")
    private DateTimeAdapter end;

    @XStreamAlias( "Users")
    private Integer users;

    @XStreamAlias( "Clients")
    private Integer clients;

    @XStreamAlias( "Entries")
    private Map<String, List<LicenseEntry>> entries = new TreeMap<>();

    public LicenseContent(
            String name,
            String version,
            DateTime start, DateTime end,
            Integer users,
            Integer clients,
            Map<String, List<LicenseEntry>> entries) {

        this.name = name;
        this.version = version;
        // Dates are kept as DateTimeAdapter, so only the day survives.
        this.start = start == null ? null : new DateTimeAdapter( start );
        this.end = end == null ? null : new DateTimeAdapter( end );
        this.users = users;
        this.clients = clients;
        if ( entries != null ) {
            this.entries = entries;
        }
    }

    public DateTime getLicenseStart() {
        return start == null ? null : start.getDateTime();
    }

    public DateTime getLicenseEnd() {
        return end == null ? null : end.getDateTime();
    }

    public Integer getClients() {
        return clients;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public Integer getUsers() {

        // Null means no user limit is set. Otherwise active Users entries add to the base: users
        // 10 with two active Users entries of 5 each give 20.
        if ( users == null ) {
            return null;
        }
        else {
            int featureUsers = getFeatureAmount( "Users" );
            return users + featureUsers;
        }

    }

    public boolean validTimespan() {

        // With neither date set, the license is valid at any time.
        if ( start == null && end == null ) {
            return true;
        } else {
            DateTime today = new DateTime();
            today.setMidnight( false );
            // Only a today after end, or before start, fails, so both bounds count as inside.
            if ( end != null ) {
                if ( today.compare( end.getDateTime() ) > 0 ) {
                    return false;
                }
            }
            if ( start != null ) {
                if ( today.compare( start.getDateTime() ) < 0 ) {
                    return false;
                }
            }
            return true;
        }

    }

    public boolean validRelease() {
        // Exact string match with the running version name, so a null version gives false.
        return BsmVersion.getName().equals( version );
    }

    public boolean validName() {

        try {
            // Looked up by reflection, so a missing class or field, or any other failure, makes
            // the name invalid. A null on either side also fails.
            Class<?> customerKey = Class.forName( "de.projectile.projectile.CustomerKey" );
            String name = (String) customerKey.getField( "NAME" ).get( null );
            return name != null && name.equals( this.name );
        } catch ( Exception ex ) {
            return false;
        }

    }

    public Set<String> getFeatures() {
        // The key set is backed by the entries map.
        return entries.keySet();
    }

    public int getFeatureAmount( String name ) {

        // A feature without entries contributes 0.
        List<LicenseEntry> licenseEntries = entries.get( name );
        if ( licenseEntries != null ) {
            DateTime today = new DateTime();
            today.setMidnight( false );
            int amount = 0;
            for ( LicenseEntry entry : licenseEntries ) {
                // An entry with no dates is always active. With one date it is open on the other
                // side, and with both, today must lie within start to end inclusive. Example:
                // start yesterday and no end makes the entry active.
                boolean valid = (entry.getStart() == null && entry.getEnd() == null);
                if ( ! valid ) {

                    if ( entry.getStart() != null && entry.getEnd() != null ) {
                        valid =
                                entry.getStart().compare( today ) <= 0 &&
                                entry.getEnd().compare( today ) >= 0;
                    } else if ( entry.getEnd() != null ) {
                        valid = entry.getEnd().compare( today ) >= 0;
                    } else {
                        valid = entry.getStart().compare( today ) <= 0;
                    }

                }
                if ( valid ) {
                    amount += entry.getAmount();
                }
            }
            return amount;
        }

        return 0;

    }

    @Override
    public String toString() {
        XStream xstream = XStreamUtils.createXStream();
        xstream.autodetectAnnotations( true );
        // License is not registered here, so this XML has Content as its root element.
        xstream.processAnnotations( LicenseContent.class );
        xstream.processAnnotations( LicenseEntry.class );
        return xstream.toXML( this );
    }

    public List<LicenseEntry> getEntries( String name ) {
        return entries.get( name );
    }

}
