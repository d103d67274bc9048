/*
 * Keeps a two-way lookup between keys and values: each add writes the pair into a forward map and
 * a reverse map, map and remap read them, and a lookup that finds nothing falls back to a
 * configured default. The byte overloads box their arguments to Byte, so they meet entries stored
 * through any other byte overload.
 */
package com.cyteto.v20.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *  A set of constants. The data structure helps to translate between keys
 *  and values. The value get freely be chosen. Therefore, they can be
 *  strings or numbers.
 */
public class Constants implements Serializable
{
    
    private static final long serialVersionUID = 1L;

    /**
     * Forward table from key to value; a repeated add for the same key replaces the value here.
     */
    private Map<Object, Object> map = new HashMap<Object, Object>();
    /**
     * Reverse table from value to key; adding a key again with a new value leaves the earlier
     * value's entry in place, so that old value still remaps to the key.
     */
    private HashMap<Object, Object> remap = new HashMap<Object, Object>();
    /**
     * Returned by remap when a value has no entry; stays null unless a constructor or setDefaultA
     * sets it.
     */
    private Object defaultKey;
    private Object defaultValue;
    
    
    public Constants() {}
    
    public Constants( Object defaultKey, Object defaultValue ) {
        setDefaultA( defaultKey );
        setDefaultB( defaultValue );
    }
    
    
    public Constants( byte defaultKey, Object defaultValue ) {
        this();
        setDefaultA( Byte.valueOf( defaultKey ) );
        setDefaultB( defaultValue );
    }
    
    
    public Constants( Object defaultKey, byte defaultValue ) {
        this();
        setDefaultA( defaultKey );
        setDefaultB( Byte.valueOf( defaultValue ) );
    }
    
    
    public void add( Object key, Object value ) {
        map.put( key, value );
        remap.put( value, key );
    }
    
    
    public void add( byte key, Object value ) {
        map.put( key, value );
        remap.put( value, key );
    }
    
    
    public void add( Object key, byte value ) {
        map.put( key, value );
        remap.put( value, key );
    }
    
    
    public void add( byte key, byte value ) {
        map.put( key, value );
        remap.put( value, key );
    }
    
    
    /**
     * Falls back to defaultValue both when the key is absent and when it is stored with a null
     * value.
     */
    public Object map( Object key ) {
        Object value = map.get( key );
        if(value==null) {
            return defaultValue;
        }
        else {
            return value;
        }
    }
    
    
    /**
     * The boxing to Byte matters for lookup, because a key added as the Integer 5 is not equal to
     * the Byte 5, so map((byte) 5) would not find it.
     */
    public Object map( byte key ) {
        return map( Byte.valueOf( key ) );
    }
    
    
    /**
     * The stored value, or the default when nothing is found, must be a Byte; any other type fails
     * the cast, and a null result fails unboxing.
     */
    public byte mapToByte( Object key ) {
        return( Byte ) map( key );
    }
    
    
    public byte mapToByte( byte key ) {
        return mapToByte( Byte.valueOf( key ) );
    } 
    
    
    public Object remap( Object value ) {
        Object key = remap.get( value );
        if(key==null) {
            return defaultKey;
        }
        else {
            return key;
        }
    }
    
    
    public Object remap( byte value ) {
        return remap( Byte.valueOf( value ) );
    }
    
    
    public byte remapToByte( Object value ) {
        return( Byte ) remap( value );
    }
    
    
    public byte remapToByte( byte value ) {
        return remapToByte( Byte.valueOf( value ) );
    }

    
    public Object getDefaultA() {
        return defaultKey;
    }


    public void setDefaultA( Object defaultKey ) {
        this.defaultKey = defaultKey;
    }
    
    
    public void setDefaultA( byte defaultKey ) {
        this.defaultKey = defaultKey;
    }

    
    public Object getDefaultB() {
        return defaultValue;
    }

    
    public void setDefaultB( Object defaultValue ) {
        this.defaultValue = defaultValue;
    }
    
    
    public void setDefaultB( byte defaultValue ) {
        this.defaultValue = defaultValue;
    }
    
    
    /**
     * Walks the keys in HashMap order, which is unspecified; iteratorB does the same over the
     * values.
     */
    public Iterator<Object> iteratorA() {
        return map.keySet().iterator();
    }
    
    
    public Iterator<Object> iteratorB() {
        return remap.keySet().iterator();
    }

}
