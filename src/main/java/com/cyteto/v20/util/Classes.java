package com.cyteto.v20.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang3.ClassUtils;

/**
 * Patches the ability to import classes from other packages to the Java language.
 * With this ability, class names like MyClass can be referenced instead of
 * the complete name (like com.mydomain.mypackage.MyClass).<br>
 * Usage Example:<br>
 * <code><pre>
 * 
 *     Classes cl = Classes.init( "java.util.*" );
 *     Object date = cl.new_( "Date" );
 *     
 *     === OR ===
 *     
 *     Object date = Classes.init().new_( "java.util.Date" );
 * </pre></code>
 *     
 */
public class Classes {
    
    
    private Vector imPorts;
    
    
    
    public Classes() {
        
    }
    
    
    
    public Classes( String imPort ) {
        imPort( imPort );
    }
    
    
    
    public static Classes init() {
        return new Classes();
    }
    
    
    
    public static Classes init( String imPort ) {
        return new Classes( imPort );
    }
    
    
    
    /**
     * Creates a new instance of the specified class,
     * using the classes package import knowledge to specify
     * the class (like java.util.Date).
     */
    public Object new_( String className ) 
        throws ClassNotFoundException, InstantiationException, 
            IllegalAccessException {
        
        Class c = findClass( className );
        return c.newInstance();
        
    }
    
    
    
    /**
     * Creates a new instance of the specified class
     * with the specified parameter.
     */
    public Object new_( String className, Object p1 ) 
        throws ClassNotFoundException, InstantiationException, 
            IllegalAccessException, InvocationTargetException,
            NoSuchMethodException {
        
        return new_( className, array( p1 ) );
        
    }
    
    
    
    /**
     * Creates a new instance of the specified class
     * with the specified parameters.
     */
    public Object new_( String className, Object p1, Object p2 ) 
        throws ClassNotFoundException, InstantiationException, 
            IllegalAccessException, InvocationTargetException,
            NoSuchMethodException {
        
        return new_( className, array( p1, p2 ) );
        
    }
    
    
    
    /**
     * Creates a new instance of the specified class
     * with the specified parameters.
     */
    public Object new_( String className, Object p1, Object p2, Object p3 ) 
        throws ClassNotFoundException, InstantiationException, 
            IllegalAccessException, InvocationTargetException,
            NoSuchMethodException {
        
        return new_( className, array( p1, p2, p3 ) );
        
    }
    
    
    
    /**
     * Creates a new instance of the specified class
     * with the specified parameters.
     */
    public Object new_( String className, Object p1, Object p2, Object p3, Object p4 ) 
        throws ClassNotFoundException, InstantiationException, 
            IllegalAccessException, InvocationTargetException,
            NoSuchMethodException {
        
        return new_( className, array( p1, p2, p3, p4 ) );
        
    }
    
    
    
    /**
     * Creates a new instance of the specified class
     * with the specified parameters.
     */
    public Object new_( String className, Object p1, Object p2, Object p3, Object p4, Object p5 ) 
        throws ClassNotFoundException, InstantiationException, 
            IllegalAccessException, InvocationTargetException,
            NoSuchMethodException {
        
        return new_( className, array( p1, p2, p3, p4, p5 ) );
        
    }
    
    
    
    /**
     * Creates a new instance of the specified class
     * with the specified parameters.
     */
    public Object new_( String className, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6 ) 
        throws ClassNotFoundException, InstantiationException, 
            IllegalAccessException, InvocationTargetException,
            NoSuchMethodException {
        
        return new_( className, array( p1, p2, p3, p4, p5, p6 ) );
        
    }
    
    
    
    /**
     * Creates a new instance of the specified class
     * with the specified parameters.
     */
    public Object new_( String className, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7 ) 
        throws ClassNotFoundException, InstantiationException, 
            IllegalAccessException, InvocationTargetException,
            NoSuchMethodException {
        
        return new_( className, array( p1, p2, p3, p4, p5, p6, p7 ) );
        
    }
    
    
    
    /**
     * Creates a new instance of the specified class
     * with the specified parameters.
     */
    public Object new_( String className, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7, Object p8 ) 
        throws ClassNotFoundException, InstantiationException, 
            IllegalAccessException, InvocationTargetException,
            NoSuchMethodException {
        
        return new_( className, array( p1, p2, p3, p4, p5, p6, p7, p8 ) );
        
    }
    
    
    
    /**
     * Creates a new instance of the specified class
     * with the specified parameters.
     */
    public Object new_( String className, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7, Object p8, Object p9 ) 
        throws ClassNotFoundException, InstantiationException, 
            IllegalAccessException, InvocationTargetException,
            NoSuchMethodException {
        
        return new_( className, array( p1, p2, p3, p4, p5, p6, p7, p8, p9 ) );
        
    }
    
    
    
    /**
     * Creates a new instance of the specified class
     * with the specified parameters.
     */
    public Object new_( String className, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7, Object p8, Object p9, Object p10 ) 
        throws ClassNotFoundException, InstantiationException, 
            IllegalAccessException, InvocationTargetException,
            NoSuchMethodException {
        
        return new_( className, array( p1, p2, p3, p4, p5, p6, p7, p8, p9, p10 ) );
        
    }
    
    
    
    /**
     * Creates a new instance of the specified class
     * with the specified parameters.
     */
    public Object new_( String className, Object[] parameters ) 
        throws ClassNotFoundException, InstantiationException, 
            IllegalAccessException, InvocationTargetException,
            NoSuchMethodException {
        
        Class c = findClass( className );
        
        Constructor constructor = findConstructor( c, parameters );
        
        return constructor.newInstance( parameters );
        
    }
    
    
    
    public Class findClass( String className ) throws ClassNotFoundException {
        
        // try direct method
        // there might be a full qualified name given,
        // so try that one first
        Class c = null;
        try {
            c = Class.forName( className );
        } catch (Exception ex) { }
        
        if (c == null) {
            // not found, try imports
            for (int i=0; imPorts!=null && i<imPorts.size(); i++) {
                String fullClassName = null;
                
                String imPort = (String) imPorts.get( i );
                
                if (imPort.endsWith( "."+className )) {
                    // the import string already contains exactly
                    // this class name, so just take it:
                    fullClassName = imPort;
                } else {
                    fullClassName =
                        imPorts.get( i )
                            + "."
                            + className;
                }
                
                try {
                    c = Class.forName( fullClassName );
                } catch (Exception ex) { }
                
                if (c != null) {
                    break;
                }
            }
        }
        
        if (c == null) {
            throw new ClassNotFoundException( className );
        }
        
        return c;
    }
    
    
    
    /**
     * Finds an applicable constructor for the given parameters.
     * The first public constructor whose parameter types accept
     * the runtime types of the parameters is taken; otherwise
     * the constructor with exactly these types is looked up.
     */
    private Constructor findConstructor( Class c, Object[] parameters ) throws NoSuchMethodException {
        
        Class[] parameterTypes = new Class[parameters.length];
        
        for (int i=0;i<parameters.length;i++) {
            parameterTypes[i] = parameters[i].getClass();
        }
        
        Constructor[] constructors = c.getConstructors();
        
        for (int i=0; i<constructors.length;i++) {
            
            Constructor constructor = constructors[i];
            
            Class[] methodSignature = constructor.getParameterTypes();
            
            if (applicable( methodSignature, parameterTypes )) {
                return constructor;
            }
            
        }
        
        // if no applicable constructor was found above,
        // try to let the JDK find it:
        
        return c.getConstructor( parameterTypes );
        
    }

    
    
    private boolean applicable( Class[] methodSignature, Class[] parameterTypes ) {
        
        if (methodSignature.length != parameterTypes.length) {
            return false;
        }
        
        for (int i=0;i<methodSignature.length;i++) {
            
            if (!ClassUtils.isAssignable( parameterTypes[i], methodSignature[i] )) {
                // the parameter of this method signature does not match 
                // the parameter type
                return false;
            }
            
        }
        
        // all parameters match
        return true;
        
    }
    
    
    /**
     * Is one class a super class of another class?<br>
     * E.g. isSuperClass( Database.class, AdmDatabase.class ), true is returned.
     * 
     */
    public boolean isSuperClass( Class superClass, Class subClass ) {
        
        while( subClass != null ) {
            
            if (superClass.equals( subClass )) {
                return true;
            } else if (isInterface( superClass, subClass  )) {
                return true;
            }
            subClass = subClass.getSuperclass();
            
        }
        
        return false;
        
    }
    
    
    /**
     * Is one interface an interface of another class?<br>
     * E.g. isInterface( IDatabase.class, Database.class ), true is returned.
     * 
     */
    public boolean isInterface( Class ixface, Class otherClass ) {
        
        Class[] interfaces = otherClass.getInterfaces();
        
        for (int i=0;i<interfaces.length;i++) {
            if (interfaces[i].equals( ixface )) {
        		return true;
        	}
        }
        
        // so it seems to be no interface here
        return false;
        
    }
    
    
    
    public void imPort( String imPorts ) {
        
        if (imPorts==null) { return; }
        imPorts = imPorts.trim();
        
        if (imPorts.indexOf( "," ) != -1) {
            
            // import a number of packages
            
            StringTokenizer allImports = new StringTokenizer( imPorts, "," );
            while( allImports.hasMoreTokens() ) {
                importOne( allImports.nextToken() );
            }
            
        } else {
            
            // import just one package
            importOne( imPorts );
            
        }

    }
    
    
    
    private void importOne( String imPort ) {
        
        if (imPort.endsWith( ".*" )) {
            imPort = imPort.substring( 0, imPort.length()-2 );
        }
        
        if (imPorts == null) {
            imPorts = new Vector();
        }

        if (!imPorts.contains( imPort )) {
            imPorts.add( imPort );
        }

    }
    
    
    
    /**
     * Just a little helper to create an array containing one element.
     */
    public static Object[] array( Object o1 ) {
        return array( 1, o1, null, null, null, null, null, null, null, null, null );
    }
    
    
    
    /**
     * Just a little helper to create an array containing two elements.
     */
    public static Object[] array( Object o1, Object o2 ) {
        return array( 2, o1, o2, null, null, null, null, null, null, null, null );
    }
    
    
    
    /**
     * Just a little helper to create an array containing three elements.
     */
    public static Object[] array( Object o1, Object o2, Object o3 ) {
        return array( 3, o1, o2, o3, null, null, null, null, null, null, null );
    }
    
    
    
    /**
     * Just a little helper to create an array containing four elements.
     */
    public static Object[] array( Object o1, Object o2, Object o3, Object o4 ) {
        return array( 4, o1, o2, o3, o4, null, null, null, null, null, null );
    }
    
    
    
    /**
     * Just a little helper to create an array containing five elements.
     */
    public static Object[] array( Object o1, Object o2, Object o3, Object o4, Object o5 ) {
        return array( 5, o1, o2, o3, o4, o5, null, null, null, null, null );
    }
    
    
    
    /**
     * Just a little helper to create an array containing six elements.
     */
    public static Object[] array( Object o1, Object o2, Object o3, Object o4, Object o5, Object o6 ) {
        return array( 6, o1, o2, o3, o4, o5, o6, null, null, null, null );
    }
    
    
    
    /**
     * Just a little helper to create an array containing seven elements.
     */
    public static Object[] array( Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7 ) {
        return array( 7, o1, o2, o3, o4, o5, o6, o7, null, null, null );
    }
    
    
    
    /**
     * Just a little helper to create an array containing eight elements.
     */
    public static Object[] array( Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7, Object o8 ) {
        return array( 8, o1, o2, o3, o4, o5, o6, o7, o8, null, null );
    }
    
   
    
    /**
     * Just a little helper to create an array containing nine elements.
     */
    public static Object[] array( Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7, Object o8, Object o9 ) {
        return array( 9, o1, o2, o3, o4, o5, o6, o7, o8, o9, null );
    }
    
       
    
    /**
     * Just a little helper to create an array containing ten elements.
     */
    public static Object[] array( Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7, Object o8, Object o9, Object o10 ) {
        return array( 10, o1, o2, o3, o4, o5, o6, o7, o8, o9, o10 );
    }
    

    
    public static Object[] array( int count, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7, Object o8, Object o9, Object o10 ) {
        
        Object[] array = new Object[count];
        array[0] = o1;
        if (count > 1) { array[1] = o2; }
        if (count > 2) { array[2] = o3; }
        if (count > 3) { array[3] = o4; }
        if (count > 4) { array[4] = o5; }
        if (count > 5) { array[5] = o6; }
        if (count > 6) { array[6] = o7; }
        if (count > 7) { array[7] = o8; }
        if (count > 8) { array[8] = o9; }
        if (count > 9) { array[9] = o10; }
        return array;
        
    }
    
    
}
