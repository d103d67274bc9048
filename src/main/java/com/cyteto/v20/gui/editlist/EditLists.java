package com.cyteto.v20.gui.editlist;

/**
 * Lists of data from a certain datastore and collection (table), edited in an
 * {@link EditListView}.
 */
public interface EditLists {

}
