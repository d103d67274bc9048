/*
 * Supplies a template's Velocity context, per-table row counts and row providers, and decides
 * which content elements are hidden.
 */
package com.cyteto.v20.util.fo;

import org.apache.velocity.context.Context;

public interface DataProvider {

    Context getVelocityContext();

    int getTableRowCount( String tableName );

    DataProvider getRowData( String tableName, int rowIndex );

    boolean isHidden( StaticContentElement staticContentElement );

    boolean hasTableData( String tableName );
}
