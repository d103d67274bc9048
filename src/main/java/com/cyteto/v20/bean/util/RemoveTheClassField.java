package com.cyteto.v20.bean.util;

import java.util.function.Predicate;

import org.apache.commons.beanutils.DynaProperty;

/**
 * Filter for {@link com.cyteto.v20.bean.FilterDynaClass} that drops the "class" property bean
 * introspection reports for every object.
 */
public class RemoveTheClassField implements Predicate<DynaProperty> {

    public static final RemoveTheClassField REMOVE_CLASS_FIELD_FILTER = new RemoveTheClassField();

    @Override
    public boolean test( DynaProperty property ) {
        return !"class".equals( property.getName() );
    }

}
