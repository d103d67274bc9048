/*
 * Turns a parsed wiki page tree into components of a View, laid out inside a TableComponent.
 * create makes two passes over the root's nodes. The first pass registers idql query blocks with
 * the WikiPage. The second pass lays out each node and passes a Geometry cursor from one call to
 * the next. Runs of plain and inline-formatted text collect in a shared buffer and are flushed as
 * one Velocity-merged HTML label whenever a block node or the end of a table is reached. Block
 * tags become headings, links, buttons, images, tiles, toolbar actions, nested fieldsets and
 * fields whose values come from the context document, a linked document or query results.
 */
package com.cyteto.v20.gui.wiki.interpreter;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlEntry;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.access.acl.gui.IntroTilesMobileKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Context;
import com.cyteto.v20.application.ContextManager;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.datastore.CSVDatastore;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.MenuUtils;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.access.GuiAcl;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.config.gui5.ColumnConfigField;
import com.cyteto.v20.gui.cgi.list.config.gui5.ColumnConfigTemplate;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.tiles.TilesComponent;
import com.cyteto.v20.gui.velocity.engine.VelocityComponent;
import com.cyteto.v20.gui.velocity.util.VelocityUtils;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.wiki.WikiHelp;
import com.cyteto.v20.gui.wiki.WikiPage;
import com.cyteto.v20.gui.wiki.WikiViewWrapper;
import com.cyteto.v20.gui.wiki.lexer.NewLine;
import com.cyteto.v20.gui.wiki.lexer.Tag;
import com.cyteto.v20.gui.wiki.lexer.Text;
import com.cyteto.v20.gui.wiki.parser.Node;
import com.cyteto.v20.intro.access.IntroAcl;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.image.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each instance lives for a single create call and is reused for nested fieldsets, so the wrapper,
 * the Velocity context and the text buffer are shared by every table filled during that call.
 */
public class ViewInterpreter {


  /**
   * Source of the view, the WikiPage and the context document for every add method; the inner
   * VelocityContext also reads it directly.
   */
  private final WikiViewWrapper wrapper;
  /**
   * Uses the ALL namespace, so unqualified names look in the context document first and then in
   * the application values.
   */
  private final VelocityContext velocityContext;
  /**
   * Created on first use by getVelocityComponent and then reused for every merge on the page.
   */
  private VelocityComponent velocityComponent;

  /**
   * Pending inline HTML. process appends to it for text nodes and checkTextBuffer empties it.
   * Nested fieldsets use the same buffer, so pending text must be flushed before a block tag is
   * handled, or it would land in the wrong table.
   */
  private final StringBuilder textBuffer = new StringBuilder();



  /**
   * Private, so instances come only from create.
   */
  private ViewInterpreter(WikiViewWrapper wrapper) {

    this.wrapper = wrapper;
    velocityContext = new VelocityContext( wrapper, VelocityNamespace.ALL );
  }



  /**
   * The order matters: every idql block reachable from the top level must be registered before the
   * main pass, so a field tag that names a query finds its text through page.getIdql even when the
   * idql block appears later on the page.
   */
  public static void create( WikiViewWrapper wrapper, TableComponent table, Node root ) {

    ViewInterpreter interpreter = new ViewInterpreter( wrapper );
    Geometry geometry = new Geometry();

    // Pre-process idql tags first, so that the queries are known
    // before fields referring to them are processed

    for ( Node node : root ) {
      // Stores the idql tags only; nothing is drawn in this pass.
      interpreter.preprocess( node );
    }



    // Main processing part

    for ( Node node : root ) {
      // Each call returns the cursor for the next element, so the layout depends on processing the
      // nodes in document order.
      geometry = interpreter.process( node, table, geometry );
    }

    // Flushes text that ends the page; without this, trailing text after the last block tag would
    // never become a label.
    interpreter.afterProcess( table, geometry );
  }



  /**
   * Recurses only through Tag nodes and does not look inside an idql tag once it is found. Text
   * and NewLine nodes end the recursion.
   */
  private void preprocess( Node node ) {

    if ( node instanceof Tag ) {
      Tag tag = (Tag)node;

      if ( tag.has( "idql" )) {

        // Skip idql tags that are nested inside a code tag

        Node parentNode = tag.getParent();

        // Only the direct parent is checked. An idql block written inside a code tag is therefore
        // shown as sample code rather than registered as a query.
        if ( !( parentNode instanceof Tag ) || !((Tag)parentNode).isCode() ) {
          addIdql( tag );
        }
      }
      else {
        for ( Node child : node ) {
          preprocess( child );
        }
      }
    }
  }



  /**
   * ALL resolves a key against the context document and then the application values. CONTEXT uses
   * only the document and SYSTEM uses only the application values.
   */
  enum VelocityNamespace {
    ALL,
    CONTEXT,
    SYSTEM
  }



  /**
   * Implements the Velocity context itself
   */

  class VelocityContext implements org.apache.velocity.context.Context {

    /**
     * view and document are captured when the context is built; the document may be null, which
     * disables document lookups.
     */
    private final View view;
    private final Document document;
    private final VelocityNamespace namespace;


    /**
     * Child contexts for the Context and System prefixes are built through this constructor with
     * the narrower namespace.
     */
    public VelocityContext( WikiViewWrapper wrapper, VelocityNamespace namespace ) {

      this.view = wrapper.getView();
      this.document = wrapper.getContext();
      this.namespace = namespace;
    }



    @Override
    public Object put( String key, Object value ) {

      // TODO: To implement!

      return null;
    }



    /**
     * Resolves a Velocity reference. The keys Context and System return a scoped child context, so
     * $Context.Name looks only in the document and $System.Name looks only in the application
     * values. A null key returns null.
     */
    @Override
    public Object get( String key ) {

      if ( key != null ) {

        // Implements namespaces

        if ( key.equals( "Context" ) ) {
          return new VelocityContext( wrapper, VelocityNamespace.CONTEXT );
        }
        if ( key.equals( "System" ) ) {
          return new VelocityContext( wrapper, VelocityNamespace.SYSTEM );
        }

        // Deal with context document and application

        Value value = null;
        // The document is consulted first, so in the ALL namespace a document value hides an
        // application value with the same key.
        if ( (namespace == VelocityNamespace.ALL || namespace == VelocityNamespace.CONTEXT) && document != null ) {
          value = document.getLinked( key );
        }
        // Falls back to the application values only when the document gave null or was skipped.
        if ( value == null && (namespace == VelocityNamespace.ALL || namespace == VelocityNamespace.SYSTEM) ) {
          value = view.getApplication().getApplicationValues().get( key );
        }

        // Values are passed to Velocity in unlinked form rather than as Value wrappers.
        return safety( value );
      }

      return null;
    }



    /**
     * Unwraps a Value through unlink; a null value is returned as null.
     */
    private Object safety( Value value ) {

      if ( value != null ) {
        return value.unlink();
      }
      else {
        return value;
      }
    }



    /**
     * True only when a context document exists and has the key's string form; a null key gives
     * false.
     */
    public boolean containsKey( Object key ) {

      return document != null && (key != null && document.has( key.toString() ));
    }



    /**
     * Same check as the Object overload, on the document only.
     */
    @Override
    public boolean containsKey( String key ) {

      return document != null && (key != null && document.has( key ));
    }



    public String[] getKeys() {

      return new String[0];
    }



    public Object remove( Object key ) {

      return null;
    }



    public Object remove( String key ) {

      return null;
    }
  }





  /**
   * Ends a table's layout by flushing pending text into it.
   */
  private void afterProcess( TableComponent table, Geometry geometry ) {

    checkTextBuffer( table, geometry );
  }


  /**
   * Writes pending text as one label and empties the buffer. Example: "Hello " followed by a bold
   * "world" becomes a single label "Hello <b>world</b>", and the cursor advances once.
   */
  private Geometry checkTextBuffer( TableComponent table, Geometry geometry ) {

    if ( textBuffer.length() > 0 ) {
      geometry = addHtmlText( textBuffer.toString(), table, geometry );
      textBuffer.setLength( 0 );
    }

    return geometry;
  }



  /**
   * Text and inline tags (see isText) are only buffered and leave the cursor unchanged. Every
   * other node first flushes the buffer so that the text stays before the block in reading order.
   */
  private Geometry process( Node node, TableComponent table, Geometry geometry ) {

    if ( isText( node ) ) {
      createHtmlText( node, textBuffer );
      return geometry;
    }

    geometry = checkTextBuffer( table, geometry );

    // A line break in the wiki source starts a new layout line.
    if ( node instanceof NewLine ) {
      return geometry.newLine();
    }
    else if ( node instanceof Tag ) {
      // Any other node type is ignored, with the cursor unchanged.
      return addTag( (Tag)node, table, geometry );
    }
    else {
      return geometry;
    }
  }



  /**
   * Lazily builds the shared engine component.
   */
  private VelocityComponent getVelocityComponent() {

    if ( velocityComponent == null ) {
      velocityComponent = new VelocityComponent();
    }

    return velocityComponent;
  }



  /**
   * Appends the HTML form of a text node or of an inline tag and its children to result. Nested
   * inline tags recurse, so bold inside coloured text gives a b element inside the span.
   */
  private void createHtmlText( Node node, StringBuilder result ) {

    if ( node instanceof Text ) {
      String text = ((Text)node).getText();
      // Only "<" is replaced, so the text "a<b" shows literally instead of opening an element.
      text = text.replaceAll( "<", "&lt;" );
      result.append( text );
    }
    else if ( node instanceof Tag ) {
      Tag tag = (Tag)node;

      // For b, i and u, tag.attribute supplies the element name written around the children. A tag
      // that also carries c or s takes this branch, so its colour and size are not applied.
      if ( tag.has( "b" ) || tag.has( "i" ) || tag.has( "u" ) ) {
        result.append( "<" ).append( tag.attribute ).append( ">" );

        for ( Node child : tag ) {
          createHtmlText( child, result );
        }

        result.append( "</" ).append( tag.attribute ).append( ">" );
      }
      else {
        // Colour and size values are written into one inline style attribute. A tag with neither
        // attribute appends nothing, including its children.
        String color = tag.get( "c" );
        String size = tag.get( "s" );

        if ( color != null || size != null ) {
          result.append( "<span style=\"" );
          if ( color != null ) {
            result.append( "color:" ).append( HtmlUtils.escapeXss( color ) ).append( ";" );
          }
          if ( size != null ) {
            result.append( "font-size:" ).append( HtmlUtils.escapeXss( size ) ).append( ";" );
          }
          result.append( "\">" );

          for ( Node child : tag ) {
            createHtmlText( child, result );
          }

          result.append( "</span>" );
        }
      }
    }
  }



  /**
   * The buffered HTML is Velocity-merged here, after formatting, so references such as $Name
   * inside bold text are resolved too. The result is added untranslated as a single label.
   */
  private Geometry addHtmlText( String text, TableComponent table, Geometry geometry ) {

    text = VelocityUtils.mergeString( getVelocityComponent(), text, velocityContext );
    wrapper.getView().addLabel( geometry, Loc.untranslated( text ), null, table.getName(), true );
    return geometry.next();
  }



  /**
   * Decides which nodes go to the text buffer rather than to addTag: text nodes and tags carrying
   * b, i, u, s or c.
   */
  private boolean isText( Node node ) {

    if ( node instanceof Text ) {
      return true;
    }
    else if ( node instanceof Tag ) {
      Tag tag = (Tag)node;
      return tag.has( "b" ) || tag.has( "i" ) || tag.has( "u" ) || tag.has( "s" ) || tag.has( "c" );
    }
    else {
      return false;
    }
  }



  /**
   * The first matching branch wins, in the order written. A tag carrying both code and another
   * attribute is therefore always shown as code.
   */
  private Geometry addTag( Tag tag, TableComponent table, Geometry geometry ) {

    View view = wrapper.getView();


    // CODE

    if ( tag.isCode() ) {
      return addCode( tag, table, geometry );
    }

    else if ( tag.has( "idql" ) ) {
      // Already registered by preprocess; it draws nothing and does not move the cursor.
      return geometry;
    }


    // TITLE

    else if ( tag.has( "title" ) ) {
      // A non-blank caption is treated as a localizable caption. Otherwise the title attribute is
      // Velocity-merged.
      String caption = tag.get( "caption" );
      if ( caption == null )
        caption = "";
      caption = caption.trim();

      String text = "";

      if ( !caption.isEmpty() ) {
        LocalizedString loc = Captions.parse( caption );
        text = loc.toString( view.getApplication() );
      }
      else {
        text = tag.get( "title" );
        text = VelocityUtils.mergeString( getVelocityComponent(), text, velocityContext );
      }

      // Only a trimmed single digit 1 to 6 is accepted; anything else becomes 1. Example: " 3 "
      // yields "<h3>", and "7" yields "<h1>".
      String size = tag.get( "size", "1" );
      if ( size == null || !size.trim().matches( "[1-6]" ) ) {
        size = "1";
      }
      else {
        size = size.trim();
      }

      // Escaping happens after the merge, so values from the document are escaped as well.
      text = HtmlUtils.escapeXss( text );

      view.addLabel( geometry, "<h" + size + ">" + text + "</h" + size + ">", table );
      return geometry.newLine();
    }


    // FIELDSET

    else if ( tag.has( "fieldset" ) ) {
      return addFieldset( tag, table, geometry );
    }


    // TOOLBAR

    else if ( tag.has( "toolbar" ) ) {
      // Toolbar entries go to the page toolbar, not the table, so the cursor stays where it is.
      addToolbar( tag );
      return geometry;
    }


    // FIELD

    else if ( tag.has( "field" ) || tag.has( "result" ) || tag.has( "query" ) ) {
      // field, result and query tags all share addField, which tells the three apart.
      return addField( tag, table, geometry );
    }


    // VALUE

    else if ( tag.has( "value" ) ) {
      return addValue( tag, table, geometry );
    }


    // LINK

    else if ( tag.has( "link" ) ) {
      // The target is built as "#!/Wiki!" plus the page name, then ":" plus the merged context
      // when given. Example: link=Orders and a context that merges to 42 give "#!/Wiki!Orders:42".
      String link = "#!/Wiki!" + tag.get( "link" );

      if ( tag.has( "context" ) ) {
        String context = tag.get( "context" );
        context = VelocityUtils.mergeString( getVelocityComponent(), context, velocityContext );
        link = link + ":" + context;
      }

      String text = tag.get( "text" );
      text = VelocityUtils.mergeString( getVelocityComponent(), text, velocityContext );

      // The href, the text and the optional icon source are escaped separately before being placed
      // in the anchor.
      link = HtmlUtils.escapeXss( link );
      text = HtmlUtils.escapeXss( text );

      StringBuilder html = new StringBuilder();
      html.append( "<a href='" ).append( link ).append( "' class='wiki-link'>" );

      String icon = tag.get( "icon" );
      if ( icon != null ) {
        icon = HtmlUtils.escapeXss( icon );
        html.append( "<img src='" ).append( icon ).append( "'>" );
      }

      html.append( text ).append( "</a>" );

      view.addLabel( geometry, html.toString(), table, true );
      return geometry.next();
    }


    // ICON LINK

    else if ( tag.has( "open" ) ) {
      // The button fires the event "actionEvent:Open_" followed by the open value, and the text
      // attribute serves as both caption and tooltip.
      view.addButton( geometry, tag.get( "text" ), getIcon( tag.get( "icon" ) ), tag.get( "text" ),
        "actionEvent:Open_" + tag.get( "open" ), table );
      return geometry.next();
    }

    // NEW LINK

    else if ( tag.has( "create" ) ) {
      // Falls back to the new_i1_16.gif icon when none is given, and fires "create:" followed by
      // the document type named in the tag.
      view.addButton( geometry, tag.get( "text" ), getIcon( tag.get( "icon", "new_i1_16.gif" ) ), tag.get( "text" ),
        "create:" + tag.get( "create" ), table );
      return geometry.next();
    }

    // ACTION BUTTON

    else if ( tag.has( "action" ) ) {
      // The action attribute is passed through as the button command without a prefix.
      view.addButton( geometry, tag.get( "text" ), getIcon( tag.get( "icon" ) ), tag.get( "text" ),
        tag.get( "action" ), table );
      return geometry.next();
    }


    // SEPARATOR

    else if ( tag.has( "separator" ) ) {
      // A horizontal rule is added as a label.
      view.addLabel( geometry, "<hr>", table );
      return geometry.next();
    }


    // IMAGE

    else if ( tag.has( "image" ) ) {
      return addImage( tag, table, geometry );
    }


    // TILES

    else if ( tag.has( "tiles" ) ) {
      // Moves to a new line even when addTiles adds nothing.
      addTiles( tag, geometry, table );
      return geometry.newLine();
    }


    else if ( tag.has( "__search_and_create_documents__" ) ) {
      Application application = view.getApplication();
      // Only mobile applications get this component; elsewhere the tag is ignored.
      if ( application.isMobile() ) {
        // A new line is started only when the component was actually added.
        if ( addSearchAndCreateDocuments( geometry, table ) ) {
          return geometry.newLine();
        }
      }

      return geometry;
    }


    else if ( tag.has( "help" ) ) {
      String whichTag = tag.get( "help" );
      // The help text is escaped so that wiki code is shown as plain preformatted source.
      String text = WikiHelp.getWikiCodeForHelp( wrapper.getView().getApplication(), whichTag );

      text = HtmlUtils.escapeXss( text );

      wrapper.getView().addLabel( geometry, "<pre class=\"wiki-code\">" + text + "</pre>",
        table.getName(), true );
      return geometry.newLine();
    }


    // TAGS THAT ARE NOT EVALUATED

    else {
      // Unrecognised tags are echoed in their formatted source form rather than dropped.
      String text = tag.format();

      // A workaround to be able to print HTML code
      // that could interfere with the current interpretation

      text = text.replaceAll( "<", "&lt;" );

      view.addLabel( geometry, text, table );
      return geometry.next();
    }
  }



  /**
   * Turns the direct child tags that carry an action into page toolbar actions; other children,
   * and deeper ones, are ignored.
   */
  private void addToolbar( Tag tag ) {

    View view = wrapper.getView();
    WikiPage page = wrapper.getPage();

    for ( Node node : tag ) {
      if ( node instanceof Tag ) {
        Tag t = (Tag)node;

        if ( t.has( "action" ) ) {
          // The prefix namespaces wiki actions: action=Save is registered as "WikiAction_Save".
          String action = "WikiAction_" + t.get( "action" );

          boolean iconOnly = true;
          String text = null;
          if ( t.has( "text" ) ) {
            // A text attribute gives a labelled button. A tooltip alone supplies the text but
            // leaves the button icon-only.
            text = Loc.action( t.get( "text" ) ).toString( view.getApplication() );
            iconOnly = false;
          }
          else if ( t.has( "tooltip" ) ) {
            text = Loc.action( t.get( "tooltip" ) ).toString( view.getApplication() );
          }
          page.addToolbarAction( view.getRef(), action, text, t.get( "icon" ), iconOnly );
        }
      }
    }
  }



  /**
   * Children are reproduced in their source form, escaped, and shown as preformatted code, so tags
   * inside are displayed rather than interpreted.
   */
  private Geometry addCode( Tag tag, TableComponent table, Geometry geometry ) {

    StringBuilder content = new StringBuilder();
    for ( Node node : tag ) {
      content.append( node.format() );
    }

    String text = HtmlUtils.escapeXss( content.toString() );

    // This avoids "<pre " tags to have newlines in front of the first line of code
    // Which normally would be the case if the newlines between "[CODE]" and the first
    // code line are not trimmed
    text = text.trim();

    wrapper.getView().addLabel( geometry, "<pre class=\"wiki-code\">" + text + "</pre>",
      table.getName(), true );
    return geometry.newLine();
  }



  /**
   * Stores the raw source of the block under the name in the idql attribute, for addField to parse
   * later.
   */
  private void addIdql( Tag tag ) {

    StringBuilder content = new StringBuilder();
    for ( Node node : tag ) {
      content.append( node.format() );
    }

    wrapper.getPage().setIdql( tag.get( "idql" ), content.toString() );
  }



  /**
   * Builds a nested table with a toggle caption and lays out the tag's children inside it with a
   * cursor of their own. In the outer table the fieldset takes one position, followed by a new
   * line.
   */
  private Geometry addFieldset( Tag tag, TableComponent table, Geometry geometry ) {

    View view = wrapper.getView();

    // The nested table's name comes from the outer cursor position; a fieldset at x=2, y=3 is
    // named "2-3".
    TableComponent fieldset = view.addTable( geometry.getX() + "-" + geometry.getY(), geometry, table );
    fieldset.setToggleCaption( tag.get( "fieldset" ) );

    Geometry tableGeometry = new Geometry();
    // Two spacer cells, then a new line, come before the fieldset content.
    view.addSpace( tableGeometry, fieldset );
    tableGeometry = tableGeometry.next();
    view.addSpace( tableGeometry, fieldset );
    tableGeometry = tableGeometry.newLine();

    for ( Node node : tag ) {
      tableGeometry = process( node, fieldset, tableGeometry );
    }

    // Flushes text that ends the fieldset into the fieldset, before control returns to the outer
    // table.
    afterProcess( fieldset, tableGeometry );

    return geometry.newLine();
  }



  /**
   * Adds an image label. A bare file name is looked up in the file folder of the view's document,
   * and the image value is replaced by its URL when one is found.
   */
  private Geometry addImage( Tag tag, TableComponent table, Geometry geometry ) {

    String image = tag.get( "image" );
    String width = tag.get( "width" );
    String height = tag.get( "height" );

    // A value containing "/" is taken as a path or URL and used as given.
    if ( image != null && !image.contains( "/" ) ) {
      View view = wrapper.getView();
      Flyer flyer = Flyer.getInstance( view.getApplication() );
      try {
        Folder folder = flyer.getFolder( view.getDocument(), false );
        String url = folder.getFileUrl( image );
        if ( url != null ) {
          image = url;
        }
      }
      catch ( Exception ex ) {

        // No image is used then, only the filename

      }
    }

    // An empty label carries the image; width and height are set only when the tag gives them.
    LabelComponent label = wrapper.getView().addLabel( geometry, "", table );
    label.setIsLocalImage( false );
    label.setImage( image );
    if ( width != null ) {
      label.setWidth( width );
    }
    if ( height != null ) {
      label.setHeight( height );
    }

    return geometry.next();
  }



  /**
   * Important Tag attributes:
   *
   *  useMenu
   *
   */

  private void addTiles( Tag tag, Geometry geometry, TableComponent table ) {

    // With useMenu true and enough menu access, the tiles come from the default menu file;
    // otherwise they come from the tag's own quoted children.
    boolean useMenu = Value.toBoolean( tag.get( "useMenu" ) );

    Application application = wrapper.getView().getApplication();
    AccessControlList acl = application.getAcl();
    AccessControlEntry menuKey = acl.get( new MenuEntryKey( "menu" ), true );

    StringBuilder tab = new StringBuilder();

    // Menu-based tiles require an access level of at least 3 on the "menu" entry.
    if ( useMenu && menuKey.getAccess() >= 3 ) {

      // Tiles will be read from the default menu

      // Todo: currently, no menu name is possible

      String filename = application.gui5() ? "config/Default5.menu" : "config/Default.menu";
      // The file name depends on whether the application runs gui5.
      filename = Fullname.fullname( filename );

      File menuFile = new File( filename );

      CollectionDocument menu = null;

      try {
        // A read error is logged and leaves menu null, so no menu tiles are built.
        menu = CSVDatastore.readFile( menuFile, ";", "\"", application, true, false, false );
      }
      catch ( IOException ex ) {
        application.log( ex );
      }

      if ( menu != null ) {
        // Hides the submenu of a denied entry. Example: entry A at level 1 is denied, so
        // maxAllowedLevel becomes 1. Its children at levels 2 and 3 are skipped because the value
        // is still at least 0. The next level-1 entry resets the value and is processed.
        int maxAllowedLevel = Integer.MIN_VALUE;

        for ( Document entry : menu ) {

          // Rows without a Name are skipped before the level check, so they neither reset nor
          // extend a hidden range.
          if ( Value.isNull( entry.get( "Name" ) ) ) {
            continue;
          }

          int level = MenuUtils.getLevel( entry );
          if ( level <= maxAllowedLevel ) {
            maxAllowedLevel = Integer.MIN_VALUE;
          }
          if ( maxAllowedLevel >= 0 ) {
            continue;
          }

          String name = entry.stringValue( "Name" ).trim();

          // An entry with no ACL record is allowed. Access below 2 hides the entry and its
          // children.
          AccessControlEntry aclKey = acl.get( new MenuEntryKey( name ), false );
          if ( aclKey != null && aclKey.getAccess() < 2 ) {
            maxAllowedLevel = MenuUtils.getLevel( entry );
            continue;
          }

          // Only entries with a tiles icon or colour become tiles.
          if ( entry.isAvailable( "TilesIcon" ) || entry.isAvailable( "TilesColor" ) ) {
            if ( entry.isAvailable( "VisibleContext" ) ) {
              String code = entry.get( "VisibleContext" ).stringValue();
              Context context = ContextManager.createContext( application, null, code );

              // The empty branch means the entry is visible when no context could be built or the
              // context evaluates to true; otherwise it is skipped.
              if ( context == null || context.evaluate( application ) ) {
                ;
              }
              else {
                continue;
              }
            }

            // Check mobile

            if ( application.isMobile() ) {
              IntroTilesMobileKey mobileKey = IntroTilesMobileKey.menu( name );
              // On mobile, a tile is shown only when its mobile ACL key is enabled or unset.
              if ( acl.enabledOrNull( mobileKey, true ) ) {
                ;
              }
              else {
                continue;
              }
            }

            // A caption "Sales|Orders" is localized as category Sales and text Orders; without
            // "|", the category Menu is used.
            String category = "Menu";
            String caption = entry.stringValue( "Caption" ).trim();
            if ( caption.contains( "|" ) ) {
              category = StringUtils.beforeFirst( caption, "|" );
              caption = StringUtils.afterFirst( caption, "|" );
            }
            caption = Loc.local( category, caption ).toString( application );

            // Each tile becomes a JSON-like object followed by a comma; the whole list is handed
            // to TilesComponent.parse.
            tab.append( "{" );
            tab.append( "\"text\":\"" ).append( caption ).append( "\"" );
            tab.append( ",\"background\":\"" ).append( entry.stringValue( "TilesColor" ) ).append( "\"" );
            if ( !entry.isNull( "TilesIcon" ) ) {
              tab.append( ",\"icon\":\"" ).append( entry.stringValue( "TilesIcon" ) ).append( "\"" );
            }

            String action = entry.stringValue( "Action" );
            if ( action != null ) {
              action = action.trim();

              // strip surrounding double quotes
              String trimmed = StringUtils.trim( action, "\"" ).trim();
              // Surrounding double quotes are stripped from the action before it is written.
              tab.append( ",\"action\":\"" ).append( trimmed ).append( "\"" );

              // in case we are passing a dialog idql query command to action window
              if ( action.contains( "idql" ) ) {
                // For an idql action, the text after the first colon is passed as the query.
                // Example: "\"idql:Open\"" gives the action idql:Open and the query Open.
                String query = StringUtils.afterFirst( trimmed, ":" ).trim();
                tab.append( ",\"query\":\"bshclass:Action_QueryFreeTextDialog.java?query=" ).append( query )
                  .append( "\"" );
              }
            }

            // A secondary action becomes the tile's create command, but only when MenuUtils allows
            // the action named Name_Secondary.
            if ( !entry.isNull( "SecondaryAction" ) ) {
              String actionName = entry.stringValue( "Name" ).trim() + "_Secondary";
              String actionCommand = entry.stringValue( "SecondaryAction" );
              actionCommand = StringUtils.trim( actionCommand.trim(), "\"" );
              actionCommand = actionCommand.trim();

              if ( MenuUtils.actionAllowed( actionName, actionCommand, GuiAcl.MENU, application ) ) {
                tab.append( ",\"create\":\"" ).append( actionCommand ).append( "\"" );
              }
            }
            tab.append( "}," );
          }
        }
      }
    }
    else {

      // Tiles will be read from a code section within the wiki page

      for ( int i = 0; i < tag.children.size(); i++ ) {
        // Non-menu tiles: each child whose string form starts with a quote and is longer than two
        // characters loses its first and last character. Example: "\"{a},\"" contributes {a},.
        Node child = tag.children.get( i );
        String text = child.toString();

        if ( text.startsWith( "\"" ) && text.length() > 2 ) {
          text = text.substring( 1, text.length() - 1 );
          tab.append( text.trim() );
        }
      }
    }

    // A component is created only when some tile text was collected. createId gives each tiles
    // block on the page a distinct name.
    if ( tab.length() > 0 ) {
      String name = "Tiles_" + wrapper.getPage().createId();
      View view = wrapper.getView();
      TilesComponent tiles = TilesComponent.getInstance( name, geometry );
      tiles.parse( view.getApplication(), tab.toString() );
      view.add( tiles, table.getName(), null );
    }
  }



  /**
   * Adds the mobile search-and-create component and reports whether it did. It returns true only
   * with a view, an enabled or unset SearchAndCreate intro ACL entry, and a Gui5Application.
   */
  private boolean addSearchAndCreateDocuments( Geometry geometry, TableComponent table ) {

    View view = wrapper.getView();
    String name = "SearchAndCreateDocumentsComponent_" + wrapper.getPage().createId();

    boolean isComponentAdded = false;

    if ( view != null ) {
      Application application = view.getApplication();
      AccessControlList acl = application.getAcl();
      SimpleKey key = new SimpleKey( IntroAcl.INTRO, "SearchAndCreate", null );
      // The second argument makes an unset entry count as enabled.
      boolean showSearchAndCreateDocuments = acl.enabledOrNull( key, true );

      if ( showSearchAndCreateDocuments && application instanceof Gui5Application ) {
        Gui5Application gui5Application = (Gui5Application)application;

        SearchAndCreateDocumentsComponent component = SearchAndCreateDocumentsComponent.getInstance( gui5Application, name, geometry );
        view.add( component, table.getName(), null );

        isComponentAdded = true;
      }
    }

    return isComponentAdded;
  }



  /**
   * Adds a wiki field to the view document and lays it out. Its value comes from a search, a
   * search result, a query, a linked document or the context document, chosen in that order.
   */
  private Geometry addField( Tag tag, TableComponent table, Geometry geometry ) {

    WikiPage page = wrapper.getPage();

    String name = tag.get( "field" );
    String query = tag.get( "query" );
    String searchResultFor = tag.get( "result" );
    String rowDocumentType = tag.get( "type" );
    String format = tag.get( "format" );  // "count"
    String link = tag.get( "link" );

    // Unnamed tags get derived names. result=Find gives "Result_Find", and a query tag gets
    // "Query_" plus a page-unique id.
    if ( name == null ) {
      if ( searchResultFor != null ) {

        // search result fields

        name = "Result_" + searchResultFor;
      }
      else if ( query != null ) {

        // query result field names

        name = "Query_" + page.createId();
      }
    }


    // Create the field

    Field wikiField = new Field( name, tag );
    // Registers the field on the page so that later result fields and search handling can find it
    // by name.
    page.setField( wikiField );

    // Links this result field to the search it shows results for.
    if ( searchResultFor != null ) {

      // For each search result field there's a query field
      // registered under the "search result for" id

      page.addSearchResultField( searchResultFor, wikiField );
    }


    // If particular columns are given, decode them here

    String[] columns = null;
    // Column names are split on commas exactly as written, without trimming.
    if ( tag.has( "columns" ) ) {
      columns = tag.get( "columns" ).split( "," );
    }


    // This is only used to get values from linked field

    DocumentLink contextLink = null;
    // A malformed link is logged and leaves contextLink null, so the context-document branch is
    // used instead.
    if ( tag.has( "context" ) ) {
      try {
        contextLink = new DocumentLink( tag.get( "context" ) );
      }
      catch ( MalformedDocumentLinkException ex ) {
        BsmLogger.log( ex );
      }
    }


    // Get a field value depending on the field type
    // SEARCH
    // LINKED DOCUMENT
    // CONTEXT
    // QUERY RESULTS

    boolean isSearch = wikiField.isSearch();
    Value value = null;
    boolean setProperties = false;


    View view = wrapper.getView();
    Application application = view.getApplication();
    Document context = wrapper.getContext();

    // Search fields and search result fields start with placeholder values; their content is
    // filled in by later search handling.
    if ( isSearch ) {

      // Search field

      value = new Value( (byte) 0 );
    }

    else if ( searchResultFor != null ) {

      // Search result field

      value = new Value( (byte) 7 );
    }


    // Is this a query result field?

    else if ( query != null ) {

      DocumentFinder finder = null;
      // A query name is resolved in this order: an idql block on this page, then a stored IDQL
      // query document, then a named query of the client. Parse and lookup errors are logged and
      // fall through to the next source.
      String idql = page.getIdql( query );
      if ( idql != null ) {
        try {
          finder = QueryManager.parse( idql, application, false );
        }
        catch ( ParseException ex ) {
          BsmLogger.log( ex );
        }
      }
      if ( finder == null ) {
        try {
          Document idqlDocument = QueryManager.getIdqlQueryDocument( application, query );
          if ( idqlDocument != null ) {
            finder = Query.createFromIDQL( idqlDocument );
          }
        }
        catch ( Exception ex ) {
          BsmLogger.log( ex );
        }
      }
      if ( finder == null ) {
        finder = application.getQueryManager().getQuery( application.getClientId(), query );
      }
      if ( finder != null ) {
        Map<String, String> defaultInputs = application.createQueryDefaultInputs();
        // If the query still needs user input after the defaults, an empty type-7 value is shown
        // and the user is told that parameters are not defined.
        if ( finder.hasUserInputs2( defaultInputs ) ) {
          value = new Value( (byte) 7 );

          // not defined: [Parameters]
          application.bubble( Phrase.notDefined( Loc.name( "Parameters" ) ) );
        }
        else {
          // Defaults are substituted, and Query instances also get the context document, before
          // the query runs; the result collection becomes the value.
          finder.replaceDefaultParameters( defaultInputs );

          if ( context != null ) {
            if ( finder instanceof Query ) {
              ((Query)finder).setContext( context );
            }
          }
          value = new Value( application.perform( finder ).getCollection() );
        }

        // With a single result type, the row type becomes "Datastore.Type", or just "Type" when no
        // datastore is named.
        if ( rowDocumentType == null && finder.getTypeCount() == 1 ) {
          if ( finder.getDatastore() != null ) {
            rowDocumentType = finder.getDatastore() + "." + finder.getType();
          }
          else {
            rowDocumentType = finder.getType();
          }
        }
      }
    }

    else if ( contextLink != null ) {

      // In case of a Context: value, just get the value from
      // the linked document

      try {
        // A missing linked document is logged and leaves value null, which becomes the default
        // value below.
        value = view.getApplication().load( contextLink ).getLinked( name );
      }
      catch ( DataNotFoundException ex ) {
        BsmLogger.log( ex );
      }
    }

    else if ( context != null ) {

      // Context document field

      if ( "Context".equals( name ) ) {
        // The name Context stands for the context document itself.
        value = new Value( context );
      }
      else {
        value = context.getLinked( name );
        // Only context-document fields are registered as context fields and get the linked field's
        // properties copied.
        page.setContextField( name, wikiField );
        setProperties = true;
      }
    }


    // If the fields value is NULL by default,
    // also add the field as NULL (instead of
    // avoiding the field addition entirely),
    // This is important since in a least one case,
    // otherwise some ACL entry is not being created
    // namely for "Context/Attachment"

    if ( value == null ) {
      // The default value is added as well, so a field with no value is still created.
      value = new Value( (byte) 0 );  // Show Attachment field even if no file is attached
    }


    // If the value is a collection, but a count format has been requested,
    // just show a number of elements

    if ( value.getType() == 7 && format != null ) {
      // Only format=count is acted on, and it shows the collection size as a label. Any other
      // format on a type-7 value adds nothing at all.
      if ( format.equals( "count" ) ) {
        view.addLabel( geometry, "" + value.collectionValue().size(), table );
      }
    }

    else {

      // Otherwise, add the field

      view.getDocument().addValue( name, value );

      // Property copying runs after addValue, so the field already exists in the view document.
      if ( setProperties ) {
        setFieldProperties( wrapper, name );
      }

      // Type-7 values are forced read-only, search fields run their search on confirm, and every
      // other field is disabled.
      if ( value.getType() == 7 ) {
        view.getDocument().setProperty( name, FieldProperty.ForceReadOnlyList, true );
      }
      else if ( isSearch ) {
        view.getDocument().setProperty( name, FieldProperty.OnConfirm, "actionEvent:Search_" + name );
      }
      else {
        view.getDocument().setProperty( name, FieldProperty.Enabled, false );
      }

      // A link attribute makes opening a row fire "actionEvent:Link_" followed by the link name.
      if ( link != null ) {
        view.getDocument().setProperty( name, FieldProperty.OpenAction, "actionEvent:Link_" + link );
      }

      // The column configuration is created if a list shall be displayed

      FieldComponent field = view.addField( geometry, name, table );

      // Row type and column layout apply only to type-7 values.
      if ( value.getType() == 7 ) {

        // In case it is a search result field and it shall be the only field of that type,
        // try to take the type from the search field

        if ( rowDocumentType == null && searchResultFor != null ) {

          // Get origin search field

          Field searchField = page.getField( searchResultFor );
          // A result field without a type takes it from its search field, but only when that
          // search names exactly one type, or exactly one field-search type.
          if ( searchField != null ) {
            String[] searchTypes = searchField.getSearch();
            if ( searchTypes != null && searchTypes.length == 1 ) {
              rowDocumentType = searchTypes[0];
            }
            else {
              Map<String, List<String>> fieldSearchTypes = searchField.getFieldSearch();
              if ( fieldSearchTypes != null && fieldSearchTypes.size() == 1 ) {
                rowDocumentType = fieldSearchTypes.keySet().iterator().next();
              }
            }
          }
        }

        // Configurable column set with columns in a user defined order

        // Take the (row) document type to fill the lists



        if ( rowDocumentType != null ) {
          // Limits the list to the derived row document type.
          view.getDocument().setProperty( name, FieldProperty.AllowedDocumentType, rowDocumentType );
        }

        if ( columns != null ) {

          // The columns are joined back into one comma-separated value for the column
          // configuration lookup.
          Value columnConfig = new Value( StringList.toString( columns, "," ) );

          ColumnConfig config = null;

          // If context exists, look up columns for linked value in the
          // context document, since maybe it is list value linked only
          // via the context document, or it should be displayed only in the
          // particular context

          if ( context != null && context.getTemplate().has( name ) ) {
            // When the context template defines this field, its own column configuration is used
            // in preference to the row type.
            config = ColumnConfigField.get( application, context.getTemplate(), name, columnConfig );
          }

          else if ( rowDocumentType != null ) {

            String datastore = "Default";
            String documentType = rowDocumentType;

            // The row type is split at the first dot. "Sales.Order" gives datastore Sales and type
            // Order; "Order" gives datastore Default and type Order.
            int i = documentType.indexOf( '.' );
            if ( i != -1 ) {
              datastore = documentType.substring( 0, i );
              documentType = documentType.substring( i + 1 );
            }

            DocumentTemplate rowTemplate = application.getTemplate( datastore, documentType );

            // Check if the columns exist, if not, skip them
            // Helps to avoid runtime errors when the template has changed
            // user that have created Wiki pages with obsolete columns

            List<String> list = new ArrayList<>( columns.length );
            // Unknown columns are dropped. Example: with columns A,B,Old where the template lacks
            // Old, only A and B are configured.
            for ( String column : columns ) {
              if ( rowTemplate.hasValue( column ) ) {
                list.add( column );
              }
            }

            config = ColumnConfigTemplate.get( application, rowTemplate, list );
          }

          // Without a context template field or a row type, no column configuration is set.
          if ( config != null ) {
            field.setColumnConfig( config );
          }
        }
      }
    }

    return geometry.next();
  }



  /**
   * Copies every property of the target field onto the view document field with the same name.
   */
  private void setFieldProperties( WikiViewWrapper wrapper, String name ) {

    View view = wrapper.getView();
    Document context = wrapper.getContext();

    try {
      // Follows the dotted name to the document that holds the final field; lookup and access
      // errors are logged and nothing is copied.
      Document linkedContext = context.followLinks( name, true, false, false, true );
      if ( linkedContext != null ) {
        // The field name is the text after the last dot. "Customer.Name" gives Name, and a name
        // without a dot is used whole.
        String fieldName = name.substring( name.lastIndexOf( "." ) + 1 );
        if ( linkedContext.hasValue( fieldName ) ) {
          DocumentField field = linkedContext.getField( fieldName );
          for ( Map.Entry<String, Value> entry : field.getPropertiesMap().entrySet() ) {
            view.getDocument().setProperty( name, entry.getKey(), entry.getValue() );
          }
        }
      }
    }
    catch ( DataNotFoundException | AccessException ex ) {
      BsmLogger.log( ex );
    }
  }



  /**
   * Shows a value as a read-only label instead of a field. It reads from a linked document, or
   * from the context document, and shows a count for type-7 values when format=count.
   */
  private Geometry addValue( Tag tag, TableComponent table, Geometry geometry ) {

    View view = wrapper.getView();

    String name = tag.get( "value" );
    String format = tag.get( "format" );


    // If particular columns are given, decode them here

    String[] columns = null;
    if ( tag.has( "columns" ) ) {
      columns = tag.get( "columns" ).split( "," );
    }


    // This is only used to get values from linked field

    DocumentLink context = null;
    if ( tag.has( "context" ) ) {
      try {
        context = new DocumentLink( tag.get( "context" ) );
      }
      catch ( MalformedDocumentLinkException ex ) {
        // A malformed context link is reported to the user, not just logged, and leaves context
        // null.
        handle( ex );
      }
    }


    // Get the field value

    Value value = null;
    boolean setProperties = false;

    view.getApplication();


    // In case of a Context: value, just get the value from
    // the linked document

    if ( context != null ) {
      try {
        // A missing linked document is ignored, which leads to the default value below.
        value = view.getApplication().load( context ).getLinked( name );
      }
      catch ( DataNotFoundException e ) {
      }
    }

    // Otherwise, it is just a value

    else if ( wrapper.getContext() != null ) {
      // The name Context shows the context document itself.
      if ( name.equals( "Context" ) ) {
        value = new Value( wrapper.getContext() );
      }
      else {
        if ( value == null ) {
          value = (wrapper.getContext()).getLinked( name );
        }
        setProperties = true;
      }
    }


    // If the fields value is NULL by default,
    // also add the field as NULL (instead of
    // avoiding the field addition entirely),
    // This is important since in a least one case,
    // otherwise some ACL entry is not being created
    // namely for "Context/Attachment"

    if ( value == null ) {
      // Without any source the label shows the string form of the default value.
      value = new Value( (byte) 0 );  // Show Attachment field even if no file is attached
    }


    // If the value is a collection, but a count format has been requested,
    // just show a number of elements

    if ( value.getType() == 7 && format != null ) {
      // Only format=count produces output for a type-7 value; any other format adds no label.
      if ( format.equals( "count" ) ) {
        view.addLabel( geometry, "" + value.collectionValue().size(), table );
      }
    }


    // Otherwise, just show a string
    // At least for some values, there will be an ACL

    else {
      // Every other value is shown through its string form, escaped.
      view.addLabel( geometry, HtmlUtils.escapeXss( "" + value ), table );
    }

    return geometry.next();
  }



  /**
   * Shows the exception text to the user through the application.
   */
  private void handle( MalformedDocumentLinkException ex ) {

    wrapper.getView().getApplication().bubble( "" + ex );
  }



  /**
   * Maps an icon attribute to an image reference through ImageUtils.
   */
  private String getIcon( String icon ) {

    return ImageUtils.imageFromIcon( icon );
  }

}
