package com.cyteto.v20.report.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * The right to create reports in one output format, nested under the report format key; the
 * format name also serves as its caption (category Value.OutputFormat).
 */
public class ReportFormatKey extends SimpleKey {

    public ReportFormatKey( String format ) {
        super( ReportAcl.FORMAT, format, new LocalizedString( "Value.OutputFormat", format ) );
    }

}
