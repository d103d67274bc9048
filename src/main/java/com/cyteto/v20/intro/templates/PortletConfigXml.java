package com.cyteto.v20.intro.templates;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A portlet of an intro template as stored in XML: the ref of its view.
 */
@XStreamAlias( "Portlet" )
public class PortletConfigXml {

   @XStreamAsAttribute
   private String ref;

   public PortletConfigXml( String ref ) {
      this.ref = ref;
   }

   public String getRef() {
      return ref;
   }

}
