/*
 * Holds one piece of a mail: text that may be HTML, a file with a content disposition, a link to a
 * stored document, or another link value. Each constructor sets only the fields for its kind of
 * content and leaves the rest null. toString lists whichever pieces are present on separate lines.
 * A copy constructor rebuilds a part from an existing one and can indent its text, and the content
 * id is created lazily on first request.
 */
package com.cyteto.v20.mail.mail2;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.util.MailUtils;
import com.cyteto.v20.util.EMail;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class MailPart {

  private EMail.ContentDisposition contentDispostion;
  
  private String text;
  
  private File file;
  
  private DocumentLink documentLink;
  
  private Value url;

  private boolean isHtml = false;
  
  private String contentId;
  
  
  /**
   * 
   * @param text
   */
  public MailPart( String text ) {
    this( text, false );
  }

  
  /**
   * 
   * @param text
   * @param isHtml
   */
  public MailPart( String text, boolean isHtml ) {
    this.text = text;
    this.isHtml = isHtml;
  }

  
  /**
   * @param url a document link value or a plain link
   */
  public MailPart( Value url ) {

    // type 8 is a document link
    if ( url.getType() == 8 ) {
      documentLink = url.documentLinkValue();
    } else {
      this.url = url;
    }
    
  }

  
  /**
   * 
   * @param file
   */
  public MailPart( File file ) {
    // A file given without a disposition is treated as an attachment.
    this( file, EMail.ContentDisposition.ATTACHMENT );
  }
  
  
  /**
   * 
   * @param file
   * @param contentDisposition
   */
  public MailPart( File file, EMail.ContentDisposition contentDisposition ) {
    this.file = file;
    this.contentDispostion = contentDisposition;    
  }

  
  
  /**
   * 
   * @param documentLink
   */
  public MailPart( DocumentLink documentLink ) {
    this.documentLink = documentLink;
  }

  
  /**
   * 
   * @param text
   * @param file
   */
  public MailPart( String text, File file ) {
    this.text = text;
    this.file = file;
  }

  
  public MailPart( MailPart original, String textIndent, boolean newMail, MailId originalMailId, MailId newMailId ) throws IOException {
    
    documentLink = original.getDocumentLink() == null ?
        null :
        new DocumentLink( original.getDocumentLink() );
    file = original.getFile() == null ?
        null :
        new File( original.getFile().getAbsolutePath() );
    // The content id is copied as it is and not generated here, so the copy keeps any id already
    // handed out.
    contentId = original.contentId;

    // The text is prefixed with a newline before the replacement so that every line, including the
    // first, gets the indent: raw text a\nb with indent > becomes \n> a\n> b.
    if ( textIndent != null ) {
      text = StringUtils.replace(
          "\n" + original.getRawText(),
          "\n",
          "\n" + textIndent );
    } else {
      text = original.getRawText();
    }

    url = original.getUrl() == null ? null : new Value( original.getUrl() );
    
  }
  
  
  /**
   * @return the raw text
   */
  public String getRawText() {
    return text;
  }

  
  /**
   * @return the text prepared by MailUtils
   */
  public String getPreparedText( boolean email ) {
    return MailUtils.prepareText( text, email );
  }
  
  
  /**
   * @return true if the text is html
   */
  public boolean getIsHtml() {
    return isHtml;
  }
  
  
  /**
   * @return the file
   */
  public File getFile() {
    return file;
  }

  
  /**
   * @return the documentLink
   */
  public DocumentLink getDocumentLink() {
    return documentLink;
  }

  
  /**
   * @return the url
   */
  public Value getUrl() {
    return url;
  }
  
  
  @Override
  public String toString() {
    
    // Pieces are joined by newlines in the order text, attachment, reference, link; absent pieces
    // add nothing.
    StringList result = new StringList("\n");
    
    if ( text != null ) {
      result.add( text );
    }

    if ( file != null ) {
      result.add( "Attachment: " + file.getAbsolutePath() );
    }
    
    if ( documentLink != null ) {
      result.add( "Reference: " + documentLink );
    }
    
    if ( url != null ) {
      result.add( "Link: " + url );
    }
    
    return result.toString();
    
  }
  
  /**
   * @param text
   */
  public void setText( String text ) {
    this.text = text;
  }

  /**
   * @param html
   */
  public void setHtml( boolean html ) {
    isHtml = html;
  }

  
  public boolean hasContentId() {
    return contentId != null;
  }
  
  /**
   * @return the contentId
   */
  public String getContentId() {
    // The id is generated on first request and then kept, so later calls return the same value.
    // hasContentId tells whether an id exists without creating one.
    if ( contentId == null ) {
      contentId = UUID.randomUUID().toString();
    }
    return contentId;
  }

  
  /**
   * @return the contentDispostion
   */
  public EMail.ContentDisposition getContentDisposition() {
    return contentDispostion;
  }

  
  public boolean isText() {
    // A part with both text and a file, as built by the text-and-file constructor, does not count
    // as text.
    return text != null && file == null;
  }
  
}
