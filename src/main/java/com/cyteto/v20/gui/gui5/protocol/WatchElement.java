/*
 * Provides a grid cell of xtype "watch" that holds a list of Watch items. Rowspan and colspan are
 * boxed, so they stay null until set through CellElement.
 */
package com.cyteto.v20.gui.gui5.protocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WatchElement implements CellElement {

    public String xtype = "watch";

    public Integer rowspan;
    public Integer colspan;

    public List<Watch> watches;



    public WatchElement() {
        watches = new ArrayList<>();
    }


    @Override
    public void setRowspan( int rowspan ) {
        this.rowspan = rowspan;
    }


    @Override
    public void setColspan( int colspan ) {
        this.colspan = colspan;
    }


    public void addWatch( Watch watch ) {
        this.watches.add( watch );
    }


    /**
     * Appends in the collection's iteration order to the list the constructor created.
     */
    public void addWatches( Collection<Watch> watch ) {
        this.watches.addAll( watch );
    }

}
