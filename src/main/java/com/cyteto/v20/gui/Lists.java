package com.cyteto.v20.gui;

import com.cyteto.v20.gui.editlist.EditLists;

/**
 * Listen für Daten aus einem bestimmten Datastore und Collection / Tabelle
 * 
 *
 * @deprecated Ersetzt durch @link com.cyteto.v20.gui.editlist.EditLists
 */
@Deprecated
public interface Lists extends EditLists {
    
}
