/*
 * Works in both directions by reflection. createJson passes each value through toJsonValue, which
 * turns scalars into JSON values and hands nested objects, collections, maps and arrays back to
 * createJson. readJson walks the same jsonFields of a target and lets fromJsonValue coerce each
 * member to the field's declared and generic type, recursing through newInstance and readJson for
 * nested objects. Both directions use jsonName and jsonFields, so the same fields are written and
 * read under the same names. implementations is passed down every level of recursion to choose
 * concrete classes for interface or abstract field types.
 */
package com.cyteto.v20.pojo;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Converts plain objects to JSON and back. An object's JSON object holds its public fields and
 * its fields named by {@link FieldName}, under that name, ordered by {@link FieldOrder}; fields
 * marked {@link Exclude}, static and transient fields are left out, and so are null fields unless
 * they are marked {@link SubmitNulls}. Iterables and arrays become JSON arrays, maps JSON objects
 * keyed by the string form of their keys (with the named fields of the map's class added). An
 * object with no such fields, such as a Gui5Ref, is written as its toString().
 */
public class Pojos {


    /**
     * Only static helpers; the private constructor keeps the class from being instantiated
     * elsewhere.
     */
    private Pojos() {
    }


    /**
     * The JSON form of an object: its own for a {@link CanCreateJSON}, else a JSON array for an
     * iterable or array and a JSON object for anything else.
     */
    public static JSONEntity createJson( Object pojo ) {
        // Checked first, so an object that is also an Iterable, Map or array is written in its own
        // form rather than decomposed.
        if ( pojo instanceof CanCreateJSON ) {
            return ( (CanCreateJSON) pojo ).createJSON();
        }
        if ( pojo instanceof JSONEntity ) {
            return (JSONEntity) pojo;
        }
        if ( pojo instanceof Iterable ) {
            JSONArray array = new JSONArray();
            for ( Object element : (Iterable<?>) pojo ) {
                array.put( toJsonValue( element ) );
            }
            return array;
        }
        // Primitive arrays work too, since Array.get boxes each element, e.g. int[]{1, 2} gives
        // [1,2].
        if ( pojo != null && pojo.getClass().isArray() ) {
            JSONArray array = new JSONArray();
            for ( int i = 0; i < Array.getLength( pojo ); i++ ) {
                array.put( toJsonValue( Array.get( pojo, i ) ) );
            }
            return array;
        }
        JSONObject json = new JSONObject();
        // Null gives an empty JSON object rather than JSON null.
        if ( pojo == null ) {
            return json;
        }
        try {
            // Map entries are put first and the fields after them; for a map class from java.*
            // jsonFields returns nothing, so only the entries are written.
            if ( pojo instanceof Map ) {
                for ( Map.Entry<?, ?> entry : ( (Map<?, ?>) pojo ).entrySet() ) {
                    json.put( String.valueOf( entry.getKey() ), toJsonValue( entry.getValue() ) );
                }
            }
            for ( Field field : jsonFields( pojo.getClass() ) ) {
                Object value = field.get( pojo );
                if ( value == null ) {
                    if ( field.isAnnotationPresent( SubmitNulls.class ) ) {
                        json.put( jsonName( field ), JSONObject.NULL );
                    }
                    continue;
                }
                json.put( jsonName( field ), toJsonValue( value ) );
            }
        } catch ( IllegalAccessException | JSONException ex ) {
            // Reflection and JSON failures become unchecked, so callers of createJson need not
            // declare them.
            throw new RuntimeException( "Cannot convert " + pojo.getClass().getName() + " to JSON", ex );
        }
        return json;
    }


    /**
     * Fills the JSON fields of target from the members of json with their names. Members without
     * a field are ignored. Lists, sets and arrays are filled element by element, objects are
     * created with their no-argument constructor and filled in turn. implementations names the
     * class to create for a field type that is an interface or abstract class; it may be null.
     */
    public static void readJson( JSONObject json, Object target, Map<Class<?>, Class<?>> implementations ) throws JSONException, UnsupportedValueTypeException, NoSuchFieldException, IllegalAccessException, InstantiationException, InvocationTargetException {
        // Members absent from json leave the field's current value untouched; a member present as
        // JSON null is passed on as null, which fails in fromJsonValue for a primitive field.
        for ( Field field : jsonFields( target.getClass() ) ) {
            String name = jsonName( field );
            if ( !json.has( name ) ) {
                continue;
            }
            Object value = json.isNull( name ) ? null : json.get( name );
            field.set( target, fromJsonValue( value, field.getType(), field.getGenericType(), implementations ) );
        }
    }


    /**
     * Maps one value to what put receives: JSON null for null, strings, numbers, booleans and JSON
     * entities as they are, characters as strings, enums by constant name and dates as epoch
     * milliseconds.
     */
    private static Object toJsonValue( Object value ) {
        if ( value == null ) {
            return JSONObject.NULL;
        }
        if ( value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof JSONEntity ) {
            return value;
        }
        if ( value instanceof Character ) {
            return value.toString();
        }
        if ( value instanceof Enum ) {
            return ( (Enum<?>) value ).name();
        }
        if ( value instanceof Date ) {
            return ( (Date) value ).getTime();
        }
        // Containers and self-writing objects reach createJson before the java.* test below, so an
        // ArrayList becomes an array, not its toString().
        if ( value instanceof CanCreateJSON || value instanceof Iterable || value instanceof Map || value.getClass().isArray() ) {
            return createJson( value );
        }
        // Other java.* classes, such as UUID, and classes without JSON fields are written as their
        // toString().
        if ( value.getClass().getName().startsWith( "java." ) || jsonFields( value.getClass() ).isEmpty() ) {
            return value.toString();
        }
        return createJson( value );
    }


    /**
     * Coerces a parsed JSON value (null for JSON null) to type; genericType carries the type
     * arguments needed for collection elements and map values.
     */
    private static Object fromJsonValue( Object value, Class<?> type, Type genericType, Map<Class<?>, Class<?>> implementations ) throws JSONException, UnsupportedValueTypeException, NoSuchFieldException, IllegalAccessException, InstantiationException, InvocationTargetException {
        if ( value == null ) {
            if ( type.isPrimitive() ) {
                throw new UnsupportedValueTypeException( "Cannot set null to a field of type " + type.getName() );
            }
            return null;
        }
        // Because && binds tighter than ||, an Object field takes any value, even a JSON entity,
        // while other types take a value that already fits only if it is not a JSON entity.
        if ( type == Object.class || type.isInstance( value ) && !( value instanceof JSONEntity ) ) {
            return value;
        }
        if ( type == String.class ) {
            return value.toString();
        }
        if ( type == Boolean.class || type == boolean.class ) {
            // Other values are parsed from their text, so "TRUE" gives true and "yes" or 1 gives
            // false.
            return value instanceof Boolean ? value : Boolean.valueOf( value.toString() );
        }
        // box lets primitive fields reach this branch, e.g. int is checked as Integer.
        if ( Number.class.isAssignableFrom( box( type ) ) ) {
            return toNumber( value, box( type ) );
        }
        if ( type.isEnum() ) {
            return enumConstant( type, value.toString() );
        }
        // Reads back the epoch milliseconds that toJsonValue writes for a Date.
        if ( type == Date.class && value instanceof Number ) {
            return new Date( ( (Number) value ).longValue() );
        }
        if ( value instanceof JSONArray ) {
            JSONArray array = (JSONArray) value;
            // For a List<Integer> field the element type is Integer; a raw collection or an array
            // field has no type arguments, so the generic element type falls back to Object.
            Type elementGenericType = typeArgument( genericType, 0 );
            Class<?> elementType = type.isArray() ? type.getComponentType() : rawClass( elementGenericType );
            List<Object> elements = new ArrayList<>();
            // Each element is converted recursively, e.g. [1, "2"] for List<Integer> keeps 1 and
            // turns "2" into 2 through toNumber.
            for ( int i = 0; i < array.length(); i++ ) {
                elements.add( fromJsonValue( array.get( i ), elementType, elementGenericType, implementations ) );
            }
            if ( type.isArray() ) {
                // Array.set unboxes each converted element, so primitive component types such as
                // int[] are filled too.
                Object result = Array.newInstance( elementType, elements.size() );
                for ( int i = 0; i < elements.size(); i++ ) {
                    Array.set( result, i, elements.get( i ) );
                }
                return result;
            }
            Collection<Object> collection = newCollection( type, implementations );
            collection.addAll( elements );
            return collection;
        }
        if ( value instanceof JSONObject ) {
            JSONObject object = (JSONObject) value;
            if ( Map.class.isAssignableFrom( type ) ) {
                Type valueGenericType = typeArgument( genericType, 1 );
                // A LinkedHashMap with string keys is built whatever Map type the field declares,
                // in the order getNames gives.
                Map<String, Object> map = new LinkedHashMap<>();
                String[] keys = JSONObject.getNames( object );
                // getNames can give null, taken as an object without members.
                for ( String key : keys == null ? new String[0] : keys ) {
                    map.put( key, fromJsonValue( object.isNull( key ) ? null : object.get( key ), rawClass( valueGenericType ), valueGenericType, implementations ) );
                }
                return map;
            }
            // Any other JSON object is read into a new instance of the field's type, or of its
            // entry in implementations, by the same rules as the top level.
            Object result = newInstance( type, implementations );
            readJson( object, result, implementations );
            return result;
        }
        throw new UnsupportedValueTypeException( "Cannot convert " + value.getClass().getName() + " to " + type.getName() );
    }


    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static Object enumConstant( Class<?> type, String name ) {
        // The raw cast lets a Class<?> be used with Enum.valueOf, which throws
        // IllegalArgumentException for a name that is no constant.
        return Enum.valueOf( (Class<? extends Enum>) type, name );
    }


    /**
     * Text is parsed as a double and then narrowed, e.g. "3.7" for an Integer field gives 3 and
     * 300 for a Byte gives 44; any other Number type gets the number as given or parsed.
     */
    private static Object toNumber( Object value, Class<?> type ) throws UnsupportedValueTypeException {
        Number number;
        if ( value instanceof Number ) {
            number = (Number) value;
        } else {
            try {
                number = Double.valueOf( value.toString() );
            } catch ( NumberFormatException ex ) {
                throw new UnsupportedValueTypeException( "Not a number: " + value );
            }
        }
        if ( type == Integer.class ) {
            return number.intValue();
        } else if ( type == Long.class ) {
            return number.longValue();
        } else if ( type == Double.class ) {
            return number.doubleValue();
        } else if ( type == Float.class ) {
            return number.floatValue();
        } else if ( type == Short.class ) {
            return number.shortValue();
        } else if ( type == Byte.class ) {
            return number.byteValue();
        }
        return number;
    }


    /**
     * The default element of a one-element primitive array comes back boxed, so its class is the
     * wrapper, e.g. int gives Integer.
     */
    private static Class<?> box( Class<?> type ) {
        if ( !type.isPrimitive() ) {
            return type;
        }
        return Array.get( Array.newInstance( type, 1 ), 0 ).getClass();
    }


    /**
     * Object stands for an unknown argument, also for an index beyond the declared ones, e.g.
     * index 1 of List<String>.
     */
    private static Type typeArgument( Type genericType, int index ) {
        if ( genericType instanceof ParameterizedType ) {
            Type[] arguments = ( (ParameterizedType) genericType ).getActualTypeArguments();
            if ( index < arguments.length ) {
                return arguments[index];
            }
        }
        return Object.class;
    }


    /**
     * Wildcards and type variables fall back to Object, so their values are kept as parsed.
     */
    private static Class<?> rawClass( Type type ) {
        if ( type instanceof Class ) {
            return (Class<?>) type;
        }
        if ( type instanceof ParameterizedType ) {
            return (Class<?>) ( (ParameterizedType) type ).getRawType();
        }
        return Object.class;
    }


    @SuppressWarnings( "unchecked" )
    private static Collection<Object> newCollection( Class<?> type, Map<Class<?>, Class<?>> implementations ) throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchFieldException {
        // An interface or abstract type is looked up in implementations, else a LinkedHashSet is
        // used for sets and an ArrayList for any other collection.
        if ( type.isInterface() || Modifier.isAbstract( type.getModifiers() ) ) {
            if ( implementations != null && implementations.containsKey( type ) ) {
                // The mapped class is created with null implementations, so it is not looked up
                // again.
                return (Collection<Object>) newInstance( implementations.get( type ), null );
            }
            return Set.class.isAssignableFrom( type ) ? new LinkedHashSet<>() : new ArrayList<>();
        }
        return (Collection<Object>) newInstance( type, implementations );
    }


    private static Object newInstance( Class<?> type, Map<Class<?>, Class<?>> implementations ) throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchFieldException {
        Class<?> concrete = type;
        if ( implementations != null && implementations.containsKey( type ) ) {
            concrete = implementations.get( type );
        }
        try {
            // setAccessible also reaches a non-public no-argument constructor; a class without one
            // fails with an InstantiationException naming it.
            Constructor<?> constructor = concrete.getDeclaredConstructor();
            constructor.setAccessible( true );
            return constructor.newInstance();
        } catch ( NoSuchMethodException ex ) {
            throw new InstantiationException( concrete.getName() + " has no constructor without arguments" );
        }
    }


    private static String jsonName( Field field ) {
        FieldName fieldName = field.getAnnotation( FieldName.class );
        return fieldName != null ? fieldName.value() : field.getName();
    }


    /**
     * The fields of a class written to JSON, in their order; a field of a subclass hides a field
     * of a superclass with the same JSON name.
     */
    private static List<Field> jsonFields( Class<?> type ) {
        // Keyed by JSON name in discovery order, which runs from the class itself up through its
        // superclasses, so the first field found for a name, the most derived one, is kept.
        Map<String, Field> fields = new LinkedHashMap<>();
        boolean inherit = type.isAnnotationPresent( InheritFields.class );
        // The walk stops at the first java.* class, so Object and library superclasses such as
        // HashMap add no fields.
        for ( Class<?> current = type; current != null && !current.getName().startsWith( "java." ); current = current.getSuperclass() ) {
            for ( Field field : current.getDeclaredFields() ) {
                int modifiers = field.getModifiers();
                if ( Modifier.isStatic( modifiers ) || Modifier.isTransient( modifiers ) || field.isSynthetic()
                        || field.isAnnotationPresent( Exclude.class ) ) {
                    continue;
                }
                boolean named = field.isAnnotationPresent( FieldName.class );
                // Public fields count only on the class itself unless it has InheritFields;
                // FieldName fields count at every level.
                boolean own = current == type || inherit;
                if ( !named && !( own && Modifier.isPublic( modifiers ) ) ) {
                    continue;
                }
                String name = jsonName( field );
                if ( !fields.containsKey( name ) ) {
                    // Made accessible here, so createJson and readJson can get and set non-public
                    // named fields.
                    field.setAccessible( true );
                    fields.put( name, field );
                }
            }
        }
        List<Field> result = new ArrayList<>( fields.values() );
        // List.sort is stable, so fields of equal order keep their discovery order, e.g. a (no
        // order), b (2), c (1) give c, b, a.
        result.sort( ( a, b ) -> Integer.compare( order( a ), order( b ) ) );
        return result;
    }


    private static int order( Field field ) {
        FieldOrder order = field.getAnnotation( FieldOrder.class );
        // Integer.MAX_VALUE places unordered fields after all ordered ones.
        return order != null ? order.value() : Integer.MAX_VALUE;
    }


}
