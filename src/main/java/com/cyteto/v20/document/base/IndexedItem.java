package com.cyteto.v20.document.base;

import com.cyteto.v20.document.DataItem;

/**
 * A data item whose getNames() returns its fields in their original order, so they are shown in
 * that order rather than sorted by name.
 */
public interface IndexedItem extends DataItem {

}
