package com.cyteto.v20.area;

import com.cyteto.v20.application.Application;

import java.util.Collection;
import java.util.TreeSet;

/**
 * The areas of com.cyteto.v20.area2.Areas as one application sees them (see {@link Area}).
 */
public class Areas {

  private Application application ;
  private com.cyteto.v20.area2.Areas areas ;

  private Areas( Application application, com.cyteto.v20.area2.Areas areas ) {
    this.application = application ;
    this.areas = areas ;
  }

  public static Areas getInstance( Application application ) {
    return new Areas( application, com.cyteto.v20.area2.Areas.getInstance() );
  }

  /**
   * The names of all areas, sorted.
   */
  public Collection < String > getNames() {
    return new TreeSet<>( areas.getNames() );
  }

  /**
   * Null if there is no area of that name.
   */
  public Area getArea( String name ) {
    com.cyteto.v20.area2.Area area = areas.getArea( name );
    return area == null ? null : new Area( application, area );
  }

}
