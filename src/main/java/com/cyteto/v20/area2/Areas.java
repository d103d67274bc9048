/*
 * Process-wide registry of areas, reached through getInstance. Static initialisers register
 * Administration, ReportingAndCharts and KnowledgeManagement. addArea indexes each area by name
 * and by every "datastore.type" key of its document and chart types. reload rebuilds the name map
 * from a VisualConfig: it reuses the two static areas with a new color and button type, and
 * creates a fresh KnowledgeManagement area.
 */
package com.cyteto.v20.area2;

import com.cyteto.v20.BSM;
import com.cyteto.v20.gui.VisualConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Areas {

  /**
   * Declared before the static blocks below so that the instance exists when they register into
   * it.
   */
  private static Areas instance = new Areas();

  private static Area adminArea = new Area( "Administration", "Administration", "Administration", BSM.color( "#1e5e83" ) );

  static {
    instance.addArea( adminArea );
  }

  private static Area reportingAndChartsArea ;

  static {
    reportingAndChartsArea = new Area( "ReportingAndCharts", "Reporting", "Reporting and charts", BSM.color( "#e79235" ) );
    reportingAndChartsArea.addDocumentType( "Settings", "IDQLQuery" );
    instance.addArea( reportingAndChartsArea );

    // Knowledge management
    Area km = new Area( "KnowledgeManagement", "KnowledgeManagement", "KnowledgeManagement", BSM.color( "#f28636" ) );
    km.addDocumentType( "InfoMarket", "Keyword" );
    km.addDocumentType( "InfoMarket", "InfoNode" );
    km.addDocumentType( "InfoMarket", "SoftLink" );
    instance.addArea( km );
  }

  private Map < String, Area > areas = new HashMap<>();
  private Map < String, Area > areasForDocumentType = new HashMap<>();

  public static Areas getInstance() {
    return instance ;
  }

  /**
   * Looks up the key in the same "datastore.type" form that Area builds, so Settings and IDQLQuery
   * find the ReportingAndCharts area.
   */
  public Area getAreaForDocumentType( String datastore, String t ) {
    return areasForDocumentType.get( datastore + "." + t ) ;
  }

  public static Area getAdminArea() {
    return adminArea ;
  }

  public static Area getReportingAndChartsArea() {
    return reportingAndChartsArea ;
  }

  public Area getArea ( String name ) {
    return areas.get( name ) ;
  }

  public Set < String > getNames () {
    return areas.keySet() ;
  }

  /**
   * An area added later under the same name or type key replaces the earlier one in that map.
   */
  public void addArea ( Area area ) {
    areas.put( area.getName(), area );
    for ( String t : area.getDocumentTypes() ) {
      areasForDocumentType.put( t, area );
    }
    for ( String t : area.getChartDocumentTypes() ) {
      areasForDocumentType.put( t, area );
    }
  }

  /**
   * Clears the name map and re-adds the three areas, so afterwards getNames returns exactly those
   * three names.
   */
  public static void reload( VisualConfig config ) {
    Areas areas = Areas.getInstance();
    areas.areas.clear();

    Area a1 = getAdminArea() ;
    a1.setColor( config.getAreaColor( "Administration" ) );
    a1.setButtonType( config.getAreaDockType( "Administration" ) );
    areas.addArea( a1 );

    Area a2 = getReportingAndChartsArea() ;
    a2.setColor( config.getAreaColor( "ReportingAndCharts" ) );
    a2.setButtonType( config.getAreaDockType( "ReportingAndCharts" ) );
    areas.addArea( a2 );

    String name = "KnowledgeManagement";
    final Area a3 = new Area( name, "KnowledgeManagement", "KnowledgeManagement",
            config.getAreaColor( name ) );
    a3.setButtonType( config.getAreaDockType( name ) );
    a3.addDocumentType( "InfoMarket", "Keyword" );
    a3.addDocumentType( "InfoMarket", "InfoNode" );
    a3.addDocumentType( "InfoMarket", "SoftLink" );
    areas.addArea( a3 );
  }

}
