/*
 * Keeps each application's edits to chart documents so they can be put back on the chart later.
 * storeChanges compares each field of a changed chart with the stored version loaded through a
 * cleaned link, and records differing values by field index. loadChanges copies recorded values
 * back onto a chart with the same link and keeps its change state. One instance lives in the
 * application's data under KEY, and getInstance creates or returns it.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A per-application cache for changed field values of chart documents, kept by document link
 * so that unsaved user changes can be restored on the chart later.
 */
public class ChartUserDataCache {

    public static final String KEY = "ChartUserDataCache";

    public static ChartUserDataCache getInstance (Application application) {
        Object instance = application.getData (KEY);
        
        // The first request for an application creates and stores the cache; later calls return
        // that same object.
        if (instance == null) {
            instance = new ChartUserDataCache ();
            application.putData (KEY, instance);
        }

        return (ChartUserDataCache)instance;
    }
    
    /**
     * Fields with these names are never cached or cleared.
     */
    private static List<String> ignore = new ArrayList<String> ();
    static {
        ignore.add ("Administrator");
        ignore.add ("Results");
        ignore.add ("UserResults");
    }
 
    private Map<DocumentLink, Map<Integer, Value>> cache = new HashMap<DocumentLink, Map<Integer, Value>> ();
    
    public boolean storeChanges (Document chart) {
        boolean result = false;
        
        if ((chart.needSave ()) || (chart.getChangedFields ().size () > 0)) {
            Application application = chart.getApplication ();
            try {
                // The cleaned link is both the cache key and the means of loading the stored
                // version to compare against.
                DocumentLink link = chart.createDocumentLink ().clean ();
                Document old = application.load (link);
                for (int i = 0; i < chart.size (); i++) {
                    if (!ChartUserDataCache.ignore.contains (chart.getName (i))) {
                        Value value = chart.getValue (i);
                        // Fields are compared by position, so the chart and the stored version
                        // must share their field layout.
                        if (!old.getValue (i).equals (value)) {
                            Map<Integer, Value> values = this.cache.get (link);
                            if (values == null) {
                                values = new HashMap<Integer, Value> ();
                                this.cache.put (link, values);
                            }
                            // A copy is cached, and the live value is then marked unchanged. For
                            // example, field 3 changed from 10 to 12 caches {3: 12} and makes the
                            // method return true.
                            values.put (i, new Value (value));
                            value.setUnchanged ();
                            result = true;
                        } else {
                            // A value that is flagged as changed but equals the stored one removes
                            // any earlier cached entry for that index.
                            if (value.hasChanged ()) {
                                Map<Integer, Value> values = this.cache.get (link);
                                if (values != null) {
                                    values.remove (i);
                                    value.setUnchanged ();
                                }
                            }
                        }
                    }
                }
                // Clears the document-level change markers, so the chart no longer needs saving
                // for these edits.
                chart.setUntouched ();
            } catch (DataNotFoundException ex) {
                // No stored version to compare with; nothing is cached.
            }
        }
        
        return result;
    }

    public void loadChanges (Document chart) {
        Map<Integer, Value> values = this.cache.get (chart.createDocumentLink ());
        if (values != null) {
            ChangeState state = chart.getChangeState ();
            for (Map.Entry<Integer, Value> entry : values.entrySet ()) {
                Value value = chart.getValue (entry.getKey ());
                // The field's earlier changed flag is kept: a value that was unchanged before
                // copying is marked unchanged again.
                boolean changed = value.hasChanged ();
                value.setValue (entry.getValue ());
                if (!changed) { value.setUnchanged (); }
            }
            // Restoring the saved state keeps the load itself from marking the chart as edited.
            chart.setChangeState (state);
        }
    }

}
