package com.cyteto.v20.bean;

import com.cyteto.v20.bean.converter.JsonArrayConverter;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;

/**
 * Copies the data of a request (a {@link JsonBean}) onto a bean of the server: external names
 * are renamed, retyped values converted, JSON arrays become lists, null values are left out.
 */
public class FromJsonBeanHelper extends BeanHelper {

    public FromJsonBeanHelper() {
        registerConverstion( new JsonArrayConverter( true ), List.class );
        setCopyNullValues( false );
    }

    @Override
    public void copyProperties( Object dest, Object orig ) throws IllegalAccessException, InvocationTargetException {
        if( !( orig instanceof DynaBean ) ) {
            super.copyProperties( dest, orig );
            return;
        }
        DynaBean data = (DynaBean) orig;
        for( DynaProperty property : data.getDynaClass().getDynaProperties() ) {
            String name = property.getName();
            String internalName = renamer.toInternal( name );
            if( utils.getPropertyUtils().isWriteable( dest, internalName ) ) {
                utils.copyProperty( dest, internalName, retyper.toInternal( name, data.get( name ) ) );
            }
        }
    }

}
