/*
 * Static helpers that render Velocity template text or named template files into strings through a
 * VelocityComponent. The mergeString overloads come in two families, one taking a plain map and
 * one taking a Velocity Context. Each family finds its component in one of three ways: a fresh
 * instance, the one registered in an Application, or one passed in directly. The first two forms
 * forward to the third. mergeTemplate instead loads a named template from the application's
 * component and merges it into a StringWriter.
 */
package com.cyteto.v20.gui.velocity.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.gui.velocity.engine.VelocityComponent;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;

public class VelocityUtils {




  /**
   * Builds a new VelocityComponent on every call rather than reusing one registered with an
   * application.
   */
  public static String mergeString( String velocitySourceCode, Map<String, Object> contextData ) {
    return mergeString( new VelocityComponent(), velocitySourceCode, contextData );
  }


  public static String mergeString( Application application, String velocitySourceCode, Map<String, Object> contextData ) {
    return mergeString( application.getComponentOfType( VelocityComponent.class ), velocitySourceCode, contextData );
  }


  public static String mergeString( VelocityComponent velocityComponent, String velocitySourceCode, Map<String, Object> contextData ) {
    return velocityComponent.mergeString( velocitySourceCode, contextData );
  }


  public static String mergeTemplate( Application application, String velocityTemplateName, Map<String, Object> contextData ) {
    VelocityComponent velocity = application.getComponentOfType( VelocityComponent.class );
    Writer writer = new StringWriter();
    // A null template name skips merging entirely, and the method returns an empty string.
    if ( velocityTemplateName != null ) {
      velocityTemplateName = velocityTemplateName.trim();
      // The suffix check ignores letter case, so " Form " becomes "Form.vm" while "Form.VM" is
      // kept as is.
      if ( ! velocityTemplateName.toLowerCase().endsWith( ".vm" ) ) {
        velocityTemplateName = velocityTemplateName + ".vm";
      }
      try {
        Template template = velocity.getTemplate( velocityTemplateName );
        template.merge( new VelocityContext( contextData ), writer );
      } catch ( Exception ex ) {
        BsmLogger.logger.fatal( "Error merging velocity template", ex );
      }
    }
    return writer.toString();
  }



  public static String mergeString( String velocitySourceCode, Context contextData ) {
    return mergeString( new VelocityComponent(), velocitySourceCode, contextData );
  }


  public static String mergeString( Application application, String velocitySourceCode, Context contextData ) {
    return mergeString( application.getComponentOfType( VelocityComponent.class ), velocitySourceCode, contextData );
  }


  public static String mergeString( VelocityComponent velocityComponent, String velocitySourceCode, Context contextData ) {
    return velocityComponent.mergeString( velocitySourceCode, contextData );
  }


}
