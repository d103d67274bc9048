package com.cyteto.v20.gui.gui5.json;

/**
 * The rows of a grid field, as they are sent to the client.
 */
public interface GridData extends Iterable<RowData> {

}
