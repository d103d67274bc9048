/*
 * View component holding the watch results to render and naming its template "watch";
 * WatchReport.createView fills it through addWatch.
 */
package com.cyteto.v20.report.watch;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.view.AbstractViewComponent;
import com.cyteto.v20.gui.view.VelocityBasedComponent;
import com.cyteto.v20.watch.WatchResult;

import java.util.ArrayList;
import java.util.List;

public class WatchComponent
        extends AbstractViewComponent
        implements VelocityBasedComponent {

    public final static String TEMPLATE_NAME = "watch";

    /**
     * Insertion order is kept, and getWatches returns this live list, so changes made through it
     * show in the component.
     */
    private List<WatchResult> watches;

    public WatchComponent( String id, Geometry geometry ) {

        // component type code for watches
        super( (byte) 19, id, geometry );

        watches = new ArrayList<>();

    }

    public String getTemplateName() {
        return TEMPLATE_NAME;
    }

    public void addWatch( WatchResult watch ) {
        this.watches.add( watch );
    }

    public List<WatchResult> getWatches() {
        return watches;
    }

}
