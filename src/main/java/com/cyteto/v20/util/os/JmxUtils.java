/*
 * Helpers for inspecting JMX MBeans, either on the local platform server or on a remote one
 * reached over RMI. Callers first obtain an MBeanServerConnection, then use it to list or look up
 * ObjectNames, read attribute values, or build a text dump of an MBean's attributes and operation
 * signatures. Most methods pass straight through to the connection and let its JMX and IO
 * exceptions propagate; debug alone catches per-attribute read failures.
 */
package com.cyteto.v20.util.os;

import com.cyteto.bsmcommons.StringList;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * JMX debug util.
 *
 */
public class JmxUtils {

    
    /**
     * Returns the in-process platform MBean server, which needs no connector.
     */
    public static MBeanServerConnection getLocalMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }
    
    
    public static MBeanServerConnection getRemoteMBeanServer(String server, int port)
        throws IOException 
    {
        return getRemoteMBeanServer("service:jmx:rmi:///jndi/rmi://" + server + ":" + port+"/jmxrmi");
    }
    
    
    public static MBeanServerConnection getRemoteMBeanServer(String url)
        throws IOException 
    {
        // connect opens the connector before its MBeanServerConnection is handed back; a malformed
        // URL fails in the JMXServiceURL constructor with MalformedURLException, which is an
        // IOException.
        JMXConnector jmxConnector = JMXConnectorFactory.connect(new JMXServiceURL(url));
        return jmxConnector.getMBeanServerConnection();        
    }
    
    
    public static Collection<ObjectName> findAllMBeans(MBeanServerConnection connection)
        throws IOException 
    {
        // A null name and a null query together match every registered MBean.
        return connection.queryNames(null, null);
    }
    
    
    public static Collection<ObjectName> findMBeansForName(MBeanServerConnection connection, String name)
        throws IOException, MalformedObjectNameException
    {
        // The name may be a pattern such as java.lang:type=GarbageCollector,* so that several
        // MBeans are returned; a malformed string throws MalformedObjectNameException.
        return connection.queryNames(new ObjectName(name), null);
    }

    
    /**
     * Parses comma-separated key=value pairs, so "type=GarbageCollector,name=G1" gives two keys,
     * then delegates to the map overload. Each pair is split at every '=' and only the first two
     * parts are used, so an entry without '=' throws ArrayIndexOutOfBoundsException, and a
     * repeated key keeps its last value.
     */
    public static ObjectName getMBean(MBeanServerConnection connection, String name, String keysAsString)
        throws IOException, MalformedObjectNameException
    {
        Map<String, String> keys = new HashMap<String, String>();
        for(String key: keysAsString.split(",")) {
            String[] keyValue = key.split("=");
            keys.put(keyValue[0], keyValue[1]);
        }
        return getMBean(connection, name, keys);
    }

    
    /**
     * Here name is the domain and the map supplies the key properties. The match is a linear scan
     * of all MBeans using ObjectName.equals, which compares canonical names, so key order does not
     * matter; null is returned when nothing matches.
     */
    public static ObjectName getMBean(MBeanServerConnection connection, String name, Map<String, String> keys)
        throws IOException, MalformedObjectNameException
    {
        ObjectName objectName = new ObjectName(name, new Hashtable<String, String>(keys));

        Collection<ObjectName> availableMBeans = new ArrayList<ObjectName>();        
        for(ObjectName mbean: JmxUtils.findAllMBeans(connection)) {
            if(mbean.equals(objectName)) return mbean;
        }
        
        return null;
    }
    
    
    /**
     * Reads from the platform server; the name must be a full ObjectName string such as
     * java.lang:type=Memory.
     */
    public static Object getLocalAttributeValue(String canonicalName, String  attributeName)
        throws MalformedObjectNameException,  ReflectionException, AttributeNotFoundException,
        InstanceNotFoundException, IntrospectionException, MBeanException, IOException
    {
        MBeanServerConnection connection = JmxUtils.getLocalMBeanServer(); 
        return JmxUtils.getAttributeValue(connection, new ObjectName(canonicalName), attributeName);
    }
    
    
    public static Object getAttributeValue(MBeanServerConnection connection, String  canonicalName, String  attributeName)
        throws MalformedObjectNameException,  ReflectionException, AttributeNotFoundException,
        InstanceNotFoundException, IntrospectionException, MBeanException, IOException
    {
        return JmxUtils.getAttributeValue(connection, new ObjectName(canonicalName), attributeName);
    }

    
    /**
     * Both string overloads end here; the connection throws InstanceNotFoundException for an
     * unregistered MBean and AttributeNotFoundException for an unknown attribute.
     */
    public static Object getAttributeValue(MBeanServerConnection connection, ObjectName mbeanName, String  attributeName)
        throws ReflectionException, InstanceNotFoundException, IntrospectionException, IOException, AttributeNotFoundException, MBeanException
    {
        MBeanInfo mbeanInfo = getMBeanInfo(connection, mbeanName);
        return connection.getAttribute(mbeanName, attributeName);
    }
                            

    /**
     * Produces a multi-line report with a header line, then optionally one line per attribute and
     * one line per operation signature.
     */
    public static String debug(MBeanServerConnection connection, ObjectName mbeanName, boolean attributes, boolean operations)
        throws ReflectionException, InstanceNotFoundException, IntrospectionException, IOException
    {        
        MBeanInfo mbeanInfo = getMBeanInfo(connection, mbeanName);

        StringBuilder sb = new StringBuilder();
        sb.append("MBean: ").append(mbeanName).append("\n");
    
        if(attributes) {
            sb.append("Attributes: ").append("\n");
            for(MBeanAttributeInfo attribute: mbeanInfo.getAttributes()) {
                Object value = "";
                // A failing attribute read does not stop the dump: its message is written on its
                // own indented line, and the attribute is still listed below it with its initial
                // placeholder value.
                try {
                    value = connection.getAttribute(mbeanName, attribute.getName());
                } catch(Exception ex) {
                    sb.append("    ").append(ex.getMessage()).append("\n");
                }
                // debugValue returns null for a null attribute value, and the concatenation prints
                // that as "null".
                sb.append("  ").append(attribute.getName() + " = " + debugValue(value, true)).append("\n");
            }
        }
    
        if(operations) {
            sb.append("Operations: ").append("\n");
            for(MBeanOperationInfo operation: mbeanInfo.getOperations()) {
                String line = operation.getName() + "(";
                // sep starts as a space and becomes ", " after the first parameter; with the
                // closing space added below, parameters int a and long b give "op( int a, long b
                // )", while no parameters give "op()".
                String sep  = " ";
                for(int i = 0; i < operation.getSignature().length; i++) {
                    MBeanParameterInfo type = operation.getSignature()[i];
                    // Array parameters are described through the openType descriptor field and
                    // printed as the element class name plus "[]" without the parameter name; a
                    // missing field yields null, which fails instanceof and falls through to type
                    // and name.
                    if(type.getDescriptor().getFieldValue("openType") instanceof ArrayType) {
                        ArrayType arrayType = (ArrayType)type.getDescriptor().getFieldValue("openType");
                        line += sep + arrayType.getElementOpenType().getClassName() + "[]";
                    } else {
                        line += sep + type.getType() + " " + type.getName();
                    }
                    sep = ", ";
                }
                if(operation.getSignature().length > 0) line += " ";
                line += ")";
                sb.append("  ").append(line).append("\n");
            }
        }
    
        return sb.toString();
    }
    
    
    /**
     * Shared by the attribute reader and debug; throws InstanceNotFoundException for an
     * unregistered name.
     */
    public static MBeanInfo getMBeanInfo(MBeanServerConnection connection, ObjectName mbeanName)
        throws ReflectionException, InstanceNotFoundException, IntrospectionException, IOException
    {
        return connection.getMBeanInfo(mbeanName);
    }
    
    
    /**
     * With showCompositeData set, a CompositeDataSupport value is expanded into one "key: value"
     * entry per item of its composite type, joined by newline and tab; any other value, or any
     * value when the flag is off, uses toString. Null input returns null.
     */
    public static String debugValue(Object valueObject, boolean showCompositeData) {
        if(valueObject == null) return null;
        if(showCompositeData) {
            if(valueObject instanceof CompositeDataSupport) {
                CompositeDataSupport value = (CompositeDataSupport)valueObject;
                StringList sb = new StringList("\n\t");
                for(String name: value.getCompositeType().keySet()) {
                    sb.add(name + ": " + value.get(name));
                }       
                return sb.toString();
            }
        }
        return valueObject.toString();        
    }
    
        
}
