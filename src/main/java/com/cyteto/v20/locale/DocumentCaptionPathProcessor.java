/*
 * Converts a dot-separated field path, rooted at a given document type, segment by segment between
 * stored names and captions in either direction. The path is split into DocumentCaption elements.
 * Each element is resolved against the DocumentTemplate of the current type, which Templates looks
 * up in the current datastore. The type that segment leads to becomes the current type for the
 * next segment. The public translate and retranslate methods differ only in the direction flag
 * they pass to the shared private walk.
 */
package com.cyteto.v20.locale;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.SessionTemplates;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.Templates;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DocumentCaptionPathProcessor implements Serializable {

	private static final long serialVersionUID = 1L;

  private List<String> fieldNamePaths = new ArrayList<String>();
  private String rootDocumentType;

  /**
   * Only the backwards walk (retranslate) hands hasToBeInTemplate on to the captions; forward
   * translation ignores it.
   */
  private AppFreeTranslator     translator;
  /**
   * Datastore used for the root type, until a type of the form datastore.type names another one
   * for the rest of the walk.
   */
  private String                defaultDatastoreName;
  private boolean               hasToBeInTemplate = false;


  /**
   * The TemplateFactory is read once here for its datastore name and is not kept.
   */
  public DocumentCaptionPathProcessor (String rootDocumentType,
                                       AppFreeTranslator translator,
                                       TemplateFactory templateContainer) {
    this.rootDocumentType = rootDocumentType;
    this.translator = translator;
    defaultDatastoreName = templateContainer.getDatastore ();
  }


  public DocumentCaptionPathProcessor (String rootDocumentType,
                                       AppFreeTranslator translator,
                                       String defaultDatastoreName) {
    this.rootDocumentType = rootDocumentType;
    this.translator = translator;
    this.defaultDatastoreName = defaultDatastoreName;
  }


  public DocumentCaptionPathProcessor (String rootDocumentType,
                                       AppFreeTranslator translator,
                                       TemplateFactory templateContainer,
                                       boolean hasToBeInTemplate) {
    this.rootDocumentType = rootDocumentType;
    this.translator = translator;
    defaultDatastoreName = templateContainer.getDatastore ();
    this.hasToBeInTemplate = hasToBeInTemplate;
  }


  public DocumentCaptionPathProcessor (String rootDocumentType,
                                       AppFreeTranslator translator,
                                       String defaultDatastoreName,
                                       boolean hasToBeInTemplate) {
    this.rootDocumentType = rootDocumentType;
    this.translator = translator;
    this.defaultDatastoreName = defaultDatastoreName;
    this.hasToBeInTemplate = hasToBeInTemplate;
  }


  /**
   * Splits on literal dots, because the regex [.] does not match any character the way a bare dot
   * would. For example, "order.customer.name" gives three captions, "a..b" gives an empty middle
   * element, and an empty path gives one element with an empty name.
   */
  private List<DocumentCaption> disassemble (String path,  boolean isLocalized) {
    List<DocumentCaption> elements = new ArrayList<DocumentCaption> ();
    String[] parts = path.split ("[.]");
    for (int i=0; i<parts.length; i++) {
      elements.add (new DocumentCaption (parts[i], isLocalized, translator));
    }
    return elements;
  }


  /**
   * Walks the path from rootDocumentType and joins the per-segment results with dots. For
   * "order.customer.name", "order" is resolved in the root type's template, the type returned by
   * its nextDocumentType is used for "customer", and so on. The last segment may lead to no type,
   * but a null type while segments remain raises TYPE_DOCUMENT_TYPE_NOT_FOUND.
   */
  private String translate (SessionTemplates sessionTemplates,
                            String           path,
                            boolean          translateBackwards) throws LocalizationException {
    List<DocumentCaption> elements = disassemble (path, translateBackwards);
    String currentType = rootDocumentType;
    String templateContainer = defaultDatastoreName;

    StringBuffer r = new StringBuffer ();
    Iterator<DocumentCaption> i = elements.iterator ();
    while (i.hasNext ()) {
      // a type of the form "datastore.type" switches the datastore
      if (currentType.indexOf ('.')!=-1) {
        String currentDatastoreName = J.beforeFirst (currentType, ".");
        currentType = J.afterFirst (currentType, ".");
        templateContainer = currentDatastoreName;
      }

      DocumentTemplate currentTemplate =
          Templates.getTemplate (sessionTemplates, templateContainer, currentType);
      if (currentTemplate == null)
        BsmLogger.logger.fatal ("Cannot find template for '" + currentType + "' in '" +
                                templateContainer + "'");

      DocumentCaption dc = i.next ();
    	// Backwards mode calls retranslate with the hasToBeInTemplate flag, while forward mode
    	// calls translate with the template already looked up above.
    	r.append (translateBackwards ?
    	    dc.retranslate (Templates.getTemplate (sessionTemplates, templateContainer, currentType),
    	                    hasToBeInTemplate)
    	             : dc.translate (currentTemplate));
      r.append (".");

      // The type reached through this segment selects the template used for the next segment.
      currentType = dc.nextDocumentType ();
      if (currentType == null && i.hasNext ())
        throw new LocalizationException (LocalizationException.TYPE_DOCUMENT_TYPE_NOT_FOUND);     
    }

    // cut last . from path
    return r.toString ().substring (0, r.length () - 1);
  }


  public String retranslate (SessionTemplates sessionTemplates, String path)
      throws LocalizationException {
    return translate (sessionTemplates, path, true);
  }


  public String translate (Application application,
                           String      path)
      throws LocalizationException {
    return translate (SessionTemplates.getInstance (application), path);
  }


  public String translate (SessionTemplates sessionTemplates,
                           String path)
      throws LocalizationException {
    return translate (sessionTemplates, path, false);
  }


  public List<String> getFieldNamePaths () {
    return fieldNamePaths;
  }


}
