package com.cyteto.v20.bean;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.document.util.ValueUtils;
import com.cyteto.v20.util.StringList;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaBeanMapDecorator;
import org.apache.commons.beanutils.DynaClass;

public class Beans {

    /**
     * Copies document fields into a plain bean with copyNullValues turned off. Any exception from
     * copying is rethrown wrapped in a RuntimeException.
     */
    public static void document2bean( Document document, Object bean,
            BeanAccessControl accessControl ) {
        document2bean( document, bean, accessControl, null );
    }
    
    public static void document2bean( Document document, Object bean,
            BeanAccessControl accessControl, 
            MappingExceptions mappingExceptions ) {

        // The source reads through to the document, so access control is applied per property as
        // each value is read.
        DynaBean source = createDynaBean( document, accessControl, mappingExceptions );
        
        try {
            BeanHelper beanHelper = new BeanHelper();
            beanHelper.setCopyNullValues( false );
            beanHelper.copyProperties( bean, source );
        } catch( Exception ex ) {
            throw new RuntimeException( ex );
        }
        
    }

    
    /**
     * Writes go through DocumentBean.set, so each property gets existence, access and type checks.
     * No mapping exceptions are passed here.
     */
    public static void bean2document( Object bean, Document document,
            BeanAccessControl accessControl ) {
        
        DynaBean target = createDynaBean( document, accessControl );
        try {
            BeanHelper beanHelper = new BeanHelper();
            beanHelper.setCopyNullValues( false );
            beanHelper.copyProperties( target, bean );
        } catch( Exception ex ) {
            throw new RuntimeException( ex );
        }
        
    }
    
    
    public static DynaBean createDynaBean( Document document, 
            BeanAccessControl accessControl ) {
        return createDynaBean( document, accessControl, null );
    }
    

    
    /**
     * Each call builds a new DocumentBean whose DynaClass is derived lazily from the document, not
     * taken from the cache in BeanHelper.
     */
    public static DynaBean createDynaBean( Document document, 
            BeanAccessControl accessControl,
            MappingExceptions mappingExceptions ) {
        
        return new DocumentBean( document, accessControl, mappingExceptions );
        
    }


    public static Object value2object( Value value, Class<?> type ) 
            throws UnsupportedValueTypeException {
        return ValueUtils.toObject( value, type );
    }
    
    
    public static Value object2value( Object object ) 
            throws UnsupportedValueTypeException {
        return ValueUtils.fromObject( object, (byte) 0 );
    }
    
    
    /**
     * Checks if a bean has a property of the specified name.
     * The name is case sensitive.
     * 
     * @param documentBean a dynamic bean created by {@link Beans}
     * @param name the name of the property to check
     * @return true, if the property exists, false, otherwise
     */
    public static boolean has( DynaBean documentBean, String name ) {
        return has( documentBean.getDynaClass(), name );
    }


    /**
     * Checks if a bean has a property of the specified name.
     * The name is case sensitive.
     * 
     * @param dynaClass a dynaClass, see {@link DocumentBean} and {@link DocumentTemplateDynaClass}
     * @param name the name of the property to check
     * @return true, if the property exists, false, otherwise
     */
    public static boolean has( DynaClass dynaClass, String name ) {
        return dynaClass.getDynaProperty( name ) != null;
    }
    
    public static String debug( DynaBean dynaBean ) {
        return debug( dynaBean, "\n", true );
    }
    
    /**
     * The map is copied so keys can be sorted. String values are quoted to set them apart from
     * other types, e.g. title:"Report" next to count:3. Entries are joined with sep.
     */
    public static String debug( DynaBean dynaBean, String sep, boolean sortKeys ) {
    	Map<Object,Object> map = new HashMap<>( new DynaBeanMapDecorator( dynaBean ) );
    	StringList result = new StringList( sep );
    	Set<Object> keys = map.keySet();
    	if( sortKeys ) {
    		keys = new TreeSet<>( keys );
    	}
    	for( Object key : keys ) {
    		Object value = map.get( key );
    		if( value != null && value instanceof String ) {
    			value = "\"" + value + "\"";
    		}
    		result.add( key + ":" + value );
    	}
    	return result.toString();    	
    }

}
