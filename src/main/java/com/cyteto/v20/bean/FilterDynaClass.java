/*
 * Wraps another DynaClass and hides the properties the predicate rejects, both in single lookups
 * and in the full list, while the name and instance creation pass straight through.
 */
package com.cyteto.v20.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.DynaProperty;

/**
 * A DynaClass showing only those properties of another that the filter accepts.
 */
public class FilterDynaClass implements DynaClass {

    private DynaClass dynaClass;

    private Predicate<DynaProperty> filter;

    public FilterDynaClass( DynaClass dynaClass, Predicate<DynaProperty> filter ) {
        this.dynaClass = dynaClass;
        this.filter = filter;
    }

    @Override
    public String getName() {
        return dynaClass.getName();
    }

    @Override
    public DynaProperty getDynaProperty( String name ) {
        DynaProperty property = dynaClass.getDynaProperty( name );
        // A property missing from the wrapped class yields null before the filter runs, so the
        // predicate never sees null; a rejected property also yields null, as if absent.
        return property != null && filter.test( property ) ? property : null;
    }

    @Override
    public DynaProperty[] getDynaProperties() {
        List<DynaProperty> result = new ArrayList<DynaProperty>();
        for( DynaProperty property : dynaClass.getDynaProperties() ) {
            if( filter.test( property ) ) {
                result.add( property );
            }
        }
        // Keeps the wrapped class's property order; when nothing is accepted the array is empty,
        // not null.
        return result.toArray( new DynaProperty[0] );
    }

    @Override
    public DynaBean newInstance() throws IllegalAccessException, InstantiationException {
        return dynaClass.newInstance();
    }

}
