/*
 * Holds the changes of a property map as one value diff per property name. The diffs are computed
 * from an old and a new map, or rebuilt from a stored definition map in which a REMOVE value marks
 * a deleted property. patch applies them to a property map, merging the comma-separated Tabs
 * property instead of replacing it. store turns them back into the map that the definition
 * constructor reads.
 */
package com.cyteto.v20.util.diffpatch.impl;

import com.cyteto.v20.common.constants.DiffType;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class PropertiesDiff extends AbstractDiffCollection {


    /**
     * Keyed by property name; the compare constructor keeps only non-EQUAL diffs.
     */
    private Map<String, ValueDiff> diffs = new HashMap<>();


    @Override
    public Collection<ValueDiff> getDiffs() {
        return diffs.values();
    }


    public PropertiesDiff( String key, Map<String, Value> oldProperties, Map<String, Value> newProperties ) {

        super( key );

        // Union of both key sets; a name missing on one side is compared against null there.
        Set<String> allNames = new HashSet<>();
        if ( oldProperties!=null )
            allNames.addAll( oldProperties.keySet() );
        if ( newProperties!=null )
            allNames.addAll( newProperties.keySet() );

        for ( String name : allNames ) {

            Value oldValue = null;
            if ( oldProperties!=null ) {
                oldValue = (Value) oldProperties.get(name);
            }

            Value newValue = null;
            if ( newProperties!=null ) {
                newValue = (Value)newProperties.get(name);
            }

            ValueDiff diff = new ValueDiff(name, oldValue, newValue);

            if ( diff.getDiffType()!=DiffType.EQUAL ) {
                diffs.put(name, diff);
            }

        }

    }


    /**
     * Reads a map written by store, skipping the diff-patch control properties. A value matching
     * REMOVE becomes an old placeholder with no new value, the shape a removal has in the compare
     * case. Any other value becomes a diff from nothing to that value, the shape of an added
     * property.
     */
    public PropertiesDiff( Map<String, Value> properties ) {

        super( null );

        if ( properties!=null ) {

            for ( Map.Entry<String, Value> entry : properties.entrySet() ) {

                String name = entry.getKey();

                if ( name.equals(DiffPatch.DIFF_PATCH_PROPERTY)
                        || name.equals(DiffPatch.MOVE_PROPERTY) ) {

                    // diff-patch control properties are not recorded as diffs
                    continue;

                }

                Value value = entry.getValue();

                if ( StringUtils.equal( DiffPatch.REMOVE, ""+value,
                        true, true, false ) ) {

                    diffs.put( name, new ValueDiff(name, new Value((byte)0), null) );

                } else {

                    diffs.put(name, new ValueDiff(name, null, value));

                }

            }

        }

    }


    @Override
    public Object patch(Object source) {
        return patch( (Map<String, Value>)source );
    }


    public Map<String, Value> patch( Map<String, Value> properties ) {

        // A null map yields a new map; otherwise the given map is changed in place and returned.
        if ( properties==null ) {
            properties = new HashMap<>();
        }

        for ( Map.Entry<String, ValueDiff> entry : diffs.entrySet() ) {

            String name = entry.getKey();
            ValueDiff diff = entry.getValue();

            if ( diff.getDiffType()==DiffType.REMOVED ) {

                properties.remove( name );

            } else if ( diff.getDiffType()==DiffType.ADDED ) {

                // An existing Tabs property is merged with the new list rather than overwritten;
                // the CHANGED branch below applies the same rule.
                if ( name.equals("Tabs") && properties.containsKey(name) ) {

                    String tabsBefore = properties.get("Tabs").stringValue();
                    String tabsAfter = ((Value)diff.patch(null)).stringValue();
                    properties.put(name, new Value(mergeTabs(tabsBefore, tabsAfter)) );

                } else {

                    // The new value comes from the diff alone; the map's current value is not
                    // consulted.
                    properties.put(name, (Value) diff.patch(null));

                }

            } else if ( diff.getDiffType()==DiffType.CHANGED ) {

                if ( name.equals("Tabs") && properties.containsKey(name) ) {

                    String tabsBefore = properties.get("Tabs").stringValue();
                    String tabsAfter = ((Value)diff.patch(null)).stringValue();
                    properties.put(name, new Value(mergeTabs(tabsBefore, tabsAfter)) );

                } else {

                    properties.put(name, (Value) diff.patch(null));

                }

            }

        }

        return properties;
    }


    /**
     * Splits both lists at commas and pulls REMOVE-prefixed entries out of the after list. It
     * merges the rest with the before list through CollectionUtils.merge, then drops each
     * removable tab from the result. Example: before a,b and after c plus a REMOVE-prefixed a give
     * removeables {a} and after list c, and a is then taken out of the merged list. List.remove
     * drops only the first occurrence of each.
     */
    public static String mergeTabs( String tabsBefore, String tabsAfter ) {
        List<String> listBefore = (List<String>)CollectionUtils.add(new ArrayList<String>(), new StringTokenizer(tabsBefore, ","));
        List<String> listAfter = (List<String>)CollectionUtils.add(new ArrayList<String>(), new StringTokenizer(tabsAfter, ","));

        Set<String> removeables = removeables(listAfter);

        List<String> merged = (List<String>)CollectionUtils.merge(listBefore, listAfter);

        for ( Iterator<String> i=removeables.iterator(); i.hasNext(); ) {
            String tab = i.next();
            merged.remove(tab);
        }

        return CollectionUtils.toString(merged, ",");
    }

    /**
     * Mutates the given list by deleting each REMOVE-prefixed entry and collecting what
     * StringUtils.after returns past the marker. Decrementing i re-reads the element that shifted
     * into the freed slot.
     */
    private static Set<String> removeables( List<String> list ) {

        Set<String> result = new HashSet<>();

        for ( int i=0; i<list.size(); i++ ) {

            String tab = list.get(i);
            if ( tab.startsWith(DiffPatch.REMOVE) ) {

                tab = StringUtils.after( tab, DiffPatch.REMOVE );
                result.add( tab );

                list.remove(i);
                i--;

            }

        }

        return result;
    }


    /**
     * A removed property becomes a REMOVE marker, and every other non-EQUAL diff contributes its
     * new value; the definition constructor reverses this.
     */
    public Map<String, Value> store() {

        Map<String, Value> result = new HashMap<>();

        for ( Map.Entry<String, ValueDiff> entry : diffs.entrySet() ) {

            String name = entry.getKey();
            ValueDiff diff = entry.getValue();

            if ( diff.getDiffType()==DiffType.REMOVED ) {

                result.put( name, new Value(DiffPatch.REMOVE) );

            } else if ( diff.getDiffType()!=DiffType.EQUAL ) {

                result.put( name, (Value)diff.patch(null) );

            }

        }

        return result;
    }


}
