/*
 * Creates XStream instances that start from XStream's default security setup and then permit every
 * type under the application's package tree.
 */
package com.cyteto.v20.util.xml;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;

public class XStreamUtils {


    public static XStream createXStream() {
        var xstream = new XStream();
        secure(xstream);
        return xstream;
    }


    public static XStream createXStream(
        HierarchicalStreamDriver driver) {
        var xstream = new XStream(driver);
        secure(xstream);
        return xstream;
    }


    public static XStream secure(XStream xstream) {
        // only the application's own types may be deserialized
        XStream.setupDefaultSecurity(xstream);
        // The double asterisk also matches all subpackages, not just direct members.
        xstream.allowTypesByWildcard(new String[] {
            "com.cyteto.v20.**"
        });
        return xstream;
    }


}
