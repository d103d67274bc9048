/*
 * Declares access control keys for report features as interface constants: a report key under the
 * root key, and three child keys built under it, each with a localized description.
 */
package com.cyteto.v20.report.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public interface ReportAcl {

    /**
     * REPORT must come before the child keys, since each passes it as parent and interface fields
     * initialize in textual order.
     */
    static final AccessControlKey REPORT = new SimpleKey(  RootKey.ROOT,"report", new LocalizedString( "ACL", "Base for report functionality" ) );

    static final AccessControlKey FORMAT = new SimpleKey(  REPORT,"format", new LocalizedString( "ACL", "Report format" ) );
    static final AccessControlKey DESIGNER = new SimpleKey( REPORT, "designer", new LocalizedString( "Document", "ReportDesigner" ) );
    static final AccessControlKey DEFAULT_REPORT = new SimpleKey( REPORT,"defaultReport", new LocalizedString( "Report", "DefaultReport" ) );

}
