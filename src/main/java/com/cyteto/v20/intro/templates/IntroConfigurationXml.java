package com.cyteto.v20.intro.templates;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.gui5.intro.Tab;
import com.cyteto.v20.intro.base.IntroConfiguration;
import com.cyteto.v20.userpref.UserPreferences;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * The root of an intro template file (XStream XML): the tabs of the configuration.
 */
@XStreamAlias( "IntroConfiguration" )
public class IntroConfigurationXml {

   @XStreamImplicit
   private List<PortletTabConfigXml> tabs = new ArrayList<>();

   /**
    * The user preferences are not part of a template, which is shared by all users.
    */
   public IntroConfigurationXml( IntroConfiguration config, UserPreferences userPref ) {
      for ( Tab tab : config.getTabs() ) {
         tabs.add( new PortletTabConfigXml( tab ) );
      }
   }

   public IntroConfiguration createConfig( Application application, UserPreferences userPref ) {
      IntroConfiguration config = new IntroConfiguration();
      if ( tabs != null ) {
         for ( PortletTabConfigXml tab : tabs ) {
            config.getTabs().add( tab.createTab() );
         }
      }
      return config;
   }

}
