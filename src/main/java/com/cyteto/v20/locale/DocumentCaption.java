package com.cyteto.v20.locale;

import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

/**
 * One segment of a field path: a field name, or, when it is localized, the caption of a field.
 * Translating it looks the field up in the template of the segment's document type and remembers
 * the type the field links to, which the next segment is resolved against.
 */
public class DocumentCaption {

  private String text;
  private boolean localized;
  private AppFreeTranslator translator;
  private String nextDocumentType;


  public DocumentCaption (String text, boolean localized, AppFreeTranslator translator) {
    this.text = text;
    this.localized = localized;
    this.translator = translator;
  }


  /**
   * The field name becomes the field's caption. Without a template, or for a name the template
   * lacks, the name is translated as a caption of the category "Document".
   */
  public String translate (DocumentTemplate template) {
    DocumentField field = template == null ? null : template.getField (text);
    if (field == null) {
      nextDocumentType = null;
      return translator.getCaption ("Document", text);
    }
    nextDocumentType = field.getAllowedDocumentType ();
    return field.getCaption () == null ? translator.getCaption ("Document", text)
                                       : field.getCaption ().toString (translator);
  }


  /**
   * The field caption becomes the field's name. A caption that names no field of the template is
   * translated back as a caption of the category "Document", unless it has to be in the template.
   */
  public String retranslate (DocumentTemplate template, boolean hasToBeInTemplate)
      throws LocalizationException {
    int index = template == null ? -1 : template.getIndexForLocalizedField (text, translator);
    if (index == -1) {
      if (hasToBeInTemplate)
        throw new LocalizationException (LocalizationException.TYPE_FIELD_NOT_FOUND, text);
      nextDocumentType = null;
      return localized ? translator.getCaptionBack ("Document", text) : text;
    }
    DocumentField field = template.getField (index);
    nextDocumentType = field.getAllowedDocumentType ();
    return field.getName ();
  }


  /**
   * The type ("type" or "datastore.type") the field of the last translation links to; null if
   * it is no link.
   */
  public String nextDocumentType () {
    return nextDocumentType;
  }

}
