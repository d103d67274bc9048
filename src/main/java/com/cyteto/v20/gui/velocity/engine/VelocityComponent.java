/*
 * A VelocityEngine that sets itself up from properties and renders templates, including ones given
 * as source text. The constructor adds config/bsm.velocity.properties, or the classpath resource
 * if that file is missing, to the caller's properties, makes every ".path" property an absolute
 * path, and calls init; failures are printed and logged, not thrown. Source text reaches the
 * engine through MemoryResourceLoader: it is stored under a name, taken from the adapter or from
 * the id generator, and then loaded by that name with getTemplate. mergeString renders such text
 * against a context and returns whatever was written to its writer.
 */
package com.cyteto.v20.gui.velocity.engine;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.templating.velocity.MemoryResourceLoader;
import com.cyteto.v20.templating.velocity.VelocityTemplateAdapter;
import com.cyteto.v20.templating.velocity.impl.StringTemplateAdapter;
import com.cyteto.v20.util.SimpleFastIdGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * Executes Velocity processing.
 */
public class VelocityComponent extends VelocityEngine implements ApplicationComponent {

  /**
   * Static and so shared by all instances; it supplies the names for templates built from source
   * text.
   */
  private static SimpleFastIdGenerator idGenerator = new SimpleFastIdGenerator();


  public VelocityComponent() {

    this(null);
  }

  /**
   * @param velocityProperties - velocity properties, may be null; paths in properties ending with
   * ".path" are resolved
   */
  public VelocityComponent(Properties velocityProperties) {

    try {

      if (velocityProperties == null) {

        velocityProperties = new Properties();
      }

      File propertiesFile = new File(Fullname.fullname("./config/bsm.velocity.properties"));

      if (propertiesFile.exists()) {

        // Properties.load puts each entry into the same map, so a key in the file replaces a
        // caller-supplied value with the same name.
        velocityProperties.load(new FileInputStream(propertiesFile));

      } else {

        // fall back to the properties on the classpath
        InputStream ressource = this.getClass().getResourceAsStream("/bsm.velocity.properties");
        if (ressource != null) {

          velocityProperties.load(ressource);
        }
      }

      resolveRelativePaths(velocityProperties);

      init(velocityProperties);

    } catch (Exception ex) {

      ex.printStackTrace(System.err);

      BsmLogger.logger.fatal("Cannot create velocity engine", ex);
    }
  }

  protected static void resolveRelativePaths(Properties velocityProperties) {

    // Iterates over a copy of the keys so the properties can be written inside the loop.
    for (Object keyObject : new HashSet<>(velocityProperties.keySet())) {

      // Turns any key object into text before the suffix check.
      String key = "" + keyObject;

      if (key.endsWith(".path")) {

        String value = velocityProperties.getProperty(key);
        String newValue = resolveRelativePaths(value);

        velocityProperties.put(key, newValue);
      }
    }
  }

  protected static String resolveRelativePaths(String value) {

    // A comma list is split, each entry is trimmed and resolved on its own, and the results are
    // joined again without spaces, so "a, b" becomes fullname("a") + "," + fullname("b").
    if (value.indexOf(",") != -1) {

      List<String> paths = new ArrayList<>();
      for (String path : Splitter.on(",").trimResults().split(value)) {

        path = resolveRelativePaths(path);
        paths.add(path);
      }
      return Joiner.on(",").join(paths);

    } else {

      return Fullname.fullname(value);
    }
  }

  public Template getTemplate(VelocityTemplateAdapter templateAdapter)
      throws ResourceNotFoundException, ParseErrorException, Exception {

    // String-based sources are stored in memory under the adapter's name first, so the load by
    // name below finds them; other adapters are loaded by name directly.
    if (templateAdapter.isStringBased()) {

      MemoryResourceLoader.put(
          templateAdapter.getTemplateName(),
          templateAdapter.getSource());
    }

    return super.getTemplate(templateAdapter.getTemplateName());
  }

  /**
   * Compiles the source code into a velocity template. If the source contains errors, an exception
   * is thrown.
   */
  public Template createTemplate(String sourceCode) throws Exception {

    // A fresh name for each call keeps this source apart from other in-memory templates.
    String name = idGenerator.newId();

    MemoryResourceLoader.put(name, sourceCode);

    Template template;

    try {

      template = this.getTemplate(name);

    } catch (ResourceNotFoundException ex) {

      throw new RuntimeException(ex); // should never reach this, because we put it into memory
    }

    // The parsed Template holds its content, so the in-memory source is not needed after
    // getTemplate returns.
    MemoryResourceLoader.remove(name);

    return template;
  }

  /**
   * Simplifies the accessing of the application instance on members. This method returns the
   * instance stored within the given application.
   *
   * @param application - the application, delivering access to its components.
   * @return the instance.
   */
  public static VelocityComponent getInstance(Application application) {

    return application.getComponentOfType(VelocityComponent.class);
  }

  public String mergeString(String velocitySourceCode, Map<String, Object> contextData) {

    // Wraps the map in a VelocityContext so the call can go through the Context-based overload.
    VelocityContext context = new VelocityContext(contextData);
    return mergeString(velocitySourceCode, context);
  }

  public String mergeString(String velocitySourceCode, Context contextData) {

    StringWriter writer = new StringWriter();

    try {

      String name = idGenerator.newId();
      // Goes through the adapter overload, which stores the source in memory under the new name
      // before loading it.
      Template template = getTemplate(new StringTemplateAdapter(name, velocitySourceCode));
      template.merge(contextData, writer);

    } catch (Exception ex) {

      // Errors are only logged; the return value then holds whatever output was written before the
      // failure.
      BsmLogger.logger
          .fatal("Error merging signature template", ex);
    }

    return writer.toString();
  }

}
