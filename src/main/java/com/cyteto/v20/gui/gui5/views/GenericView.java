/*
 * Builds the Gui5 JSON description of a view by laying out its components on a grid, tab by tab.
 * createGenericStructure makes one protocol tab per view tab and hands its root field set to
 * dumpTable. dumpTable collects that tab's components for one table name and walks them row by
 * row, padding gaps with spacers. It turns each component type into a label, button, field, raw
 * HTML, watch, nested field set or embedded sub view. Nested tables recurse into dumpTable with a
 * child field set, and sub views without their own JSON recurse into createGenericStructure, so
 * both levels fill the same Gui5ViewJson.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.Grid;
import com.cyteto.v20.gui.JsonProducer;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.cgi.html.HTMLFileRewriter;
import com.cyteto.v20.gui.cgi.html.URLRewriter;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.json.Style;
import com.cyteto.v20.gui.gui5.protocol.Button;
import com.cyteto.v20.gui.gui5.protocol.CellElement;
import com.cyteto.v20.gui.gui5.protocol.Field;
import com.cyteto.v20.gui.gui5.protocol.FieldSet;
import com.cyteto.v20.gui.gui5.protocol.Gui5ViewJson;
import com.cyteto.v20.gui.gui5.protocol.Label;
import com.cyteto.v20.gui.gui5.protocol.Row;
import com.cyteto.v20.gui.gui5.protocol.Structure;
import com.cyteto.v20.gui.gui5.protocol.Watch;
import com.cyteto.v20.gui.gui5.protocol.WatchElement;
import com.cyteto.v20.gui.gui5.protocol.Xtype;
import com.cyteto.v20.gui.layouts.base.DocumentFieldWrapper;
import com.cyteto.v20.gui.tabs.Tab;
import com.cyteto.v20.gui.tabs.Tabs;
import com.cyteto.v20.gui.view.AbstractViewComponent;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.HtmlComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.gui.view.SubViewComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.view.WebPageComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.report.watch.WatchComponent;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.file.WebPage;
import com.cyteto.v20.watch.WatchRange;
import com.cyteto.v20.watch.WatchResult;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stateless helper whose static methods pass everything through parameters, so recursive calls for
 * nested tables and sub views share only the Gui5ViewJson, Structure and protocol tab objects
 * handed to them.
 */
public class GenericView {

    /**
     * Returns a fresh Gui5ViewJson whose structure for the view's ref holds one tab per view tab,
     * each filled from that tab's components by dumpTable.
     */
    public static Gui5ViewJson createGenericStructure(View view) {

        Gui5Ref viewRef = view.getRef();

        Gui5ViewJson viewJSON =
            new Gui5ViewJson();

        Structure stru = viewJSON.getStructures().getView(viewRef, true);

        List<String> tabNames = new ArrayList<String>();
        List<String> tabCaptions = new ArrayList<String>();

        Tabs tabs = view.getTabs();

        // A view without tabs still gets exactly one tab, with an empty name and caption, so the
        // loop below always runs at least once and components registered under the empty tab name
        // are rendered.
        if ( tabs == null ) {
            tabNames.add( "" );
            tabCaptions.add( "" );
        } else {
            for ( Tab tab: tabs ) {
                tabNames.add( tab.getName() );
                tabCaptions.add( tab.getCaption() );
            }
        }

        Application application = view.getApplication();

        // Looked up once here and passed down unchanged through every dumpTable call, including
        // nested tables, for use when building field JSON.
        ColumnConfigContainer ccc =
            (ColumnConfigContainer)application.getComponentOfType(
                ColumnConfigContainer.class
            );


        // Kept in step with tabNames so the caption at the same index is used for each tab.
        int tabIndex = 0;

        for ( String tabName: tabNames ) {

            com.cyteto.v20.gui.gui5.protocol.Tab tab = stru.addTab(
                tabName,
                Loc.name( tabCaptions.get( tabIndex ) ).toString( application )
            );

            // Every tab gets one root field set; its xtype is cleared so it has no type of its
            // own, and nested tables add their field sets inside it.
            FieldSet fieldSet = tab.addFieldSet( "" );
            fieldSet.xtype = null;

            // Per-tab height comes from a document property named after the tab, e.g. tab "Main"
            // reads "Main_Height"; without that property the tab keeps its default height.
            Value tabHeight = view.getDocument().getProperty( tabName + "_Height" );
            if ( tabHeight != null ) {
                tab.setHeight( tabHeight.intValue() );
            }

            {
                Set<String> classes =
                    view.getClasses();
                // Classes are copied onto the tab only when the view has some, so an empty set
                // leaves the tab's classes unset.
                if ( ! classes.isEmpty() ) {
                    tab.classes = classes;
                }
            }

            // Table name "0" selects the top-level components of the tab; nested tables are
            // reached from there by recursion under their own names.
            dumpTable(
                tabName, "0",
                view,
                stru,
                tab, fieldSet,
                ccc, application,
                viewJSON, viewRef
            );

            tabIndex ++;
        }

        return viewJSON;
    }

    /**
     * Renders every component of one table within one tab into the given field set, calling itself
     * for nested tables and calling createGenericStructure for sub views that have no JSON of
     * their own.
     */
    private static void dumpTable(
        String tabName,
        String tableName,
        View view,
        Structure stru,
        com.cyteto.v20.gui.gui5.protocol.Tab tab,
        FieldSet fieldSet,
        ColumnConfigContainer columnConfigContainer,
        Application application,
        Gui5ViewJson viewJSON,
        Gui5Ref viewRef
    ) {

        Document document = view.getDocument();

        DocumentTemplate template =
            document.getTemplate();

        // Without a template, a document-based template is built from the document and its
        // datastore name.
        if ( template == null ) {
            template = new DocumentBasedTemplate(
                document, document.getDatastoreName(), false
            );
        }

        // Components are keyed by their geometry (width, height, x, y) so rows can be formed from
        // their y positions and gaps found by overlap checks.
        Grid<ViewComponent> grid =new Grid<ViewComponent>();

        for ( ViewComponent lc: view.getAll(
                (byte)-1,
                null,
                tableName,
                tabName
            )
        ) {

            Geometry geometry = new Geometry(
                lc.getColumns(), lc.getRows(),
                lc.getX(), lc.getY()
            );

            grid.put( geometry, lc );
        }

        // Starts as null so the first component always opens a row; that keeps row non-null for
        // every later use in the loop.
        Integer rowNumber = null;
        int columnNumber = 0;

        Row row = null;

        for ( Map.Entry<Geometry, ViewComponent> cell:
            grid.entrySet()
        ) {

            Geometry geometry = cell.getKey();
            ViewComponent component = cell.getValue();

            String name = component.getName();

            String width = component.getWidth();
            String height = component.getHeight();

            int columns = geometry.getW();
            int rows = geometry.getH();

            // A new row opens whenever a component's y is greater than the current row's y. A
            // component with a smaller or equal y is appended to the current row, so the grouping
            // depends on the grid yielding entries in increasing y order.
            if (
                ( rowNumber == null )
                ||
                ( geometry.getY() > rowNumber )
            ) {

                row = fieldSet.addRow();

                // A row opened by a table component records that table's name on the row.
                if ( component instanceof TableComponent ) {
                    row.setBsmTableName(
                        component.getName()
                    );
                }

                rowNumber = geometry.getY();

                // Column counting restarts at zero for each row, so spacer positions are measured
                // from the row's left edge.
                columnNumber = 0;
            }

            // A hidden component still takes its place as an empty label with the same row and
            // column span. This keeps later components in their columns. columnNumber is advanced
            // here because continue skips the advance at the end of the loop.
            if ( !component.getVisible() ) {

                addLabel(
                    row,
                    "",
                    null,
                    null,
                    rows, columns,
                    width, height,
                    null,
                    true
                );

                columnNumber += geometry.getW();

                continue;
            }

            // column number marks the current column of the
            // row (the row being currently build)

            // create a spacer for every free column, until
            // current component
            for ( ; columnNumber < geometry.getX(); columnNumber ++ ) {

                // A 1x1 probe cell at each skipped column of this row; a spacer is added only when
                // the grid reports no component covering that cell. Example: current row at y=2,
                // columnNumber 0, component at x=3, and a component from row 1 spanning two rows
                // at x=1. Columns 0 and 2 get spacers and column 1 does not, because the taller
                // component already fills it.
                Geometry spacerGeometry = new Geometry(
                    1, 1,
                    columnNumber, geometry.getY()
                );

                if (
                    grid
                        .getOverlap( spacerGeometry )
                        .isEmpty()
                ) {
                    row.addSpacer();
                }
            }

            // Type 7 is handled as a TableComponent: it gets its own field set in the row, and its
            // components (those listed under this component's name as table name) are rendered
            // into it by recursion.
            if ( component.getType() == 7 ) {

                FieldSet subFieldSet = row.addFieldSet( name );

                setRowspanColspan( subFieldSet, rows, columns );

                TableComponent tableComponent = (TableComponent) component;

                // With a toggle caption the field set is shown bordered and collapsible under the
                // localized caption; without one it is borderless with zero padding, so it blends
                // into the parent layout.
                if ( J.notEmpty( tableComponent.getToggleCaption() ) ) {

                    subFieldSet.caption =
                            Loc
                                    .name( ( (TableComponent) component ).getToggleCaption() )
                                    .toString( application );

                    subFieldSet.border = true;
                    subFieldSet.collapsible = true;

                } else {

                    subFieldSet.border = false;
                    subFieldSet.padding = 0;
                }

                String description = tableComponent.getDescription();

                // The description, when present, is attached as a label with the
                // "pcl-fieldset-description" field class rather than as a row element.
                if ( J.notNull( description ) ) {

                    Label descriptionLabel =
                            new Label();

                    descriptionLabel.setCaption( description );
                    descriptionLabel.fieldCls = "pcl-fieldset-description";

                    subFieldSet.description = descriptionLabel;
                }

                if ( J.notEmpty( tableComponent.getToggleCaption() ) ) {

                    subFieldSet.caption =
                            Loc
                                    .name( ( (TableComponent) component ).getToggleCaption() )
                                    .toString( application );
                }

                dumpTable(
                    tabName, name,
                    view,
                    stru,
                    tab, subFieldSet,
                    columnConfigContainer, application,
                    viewJSON, viewRef
                );

            } else if ( component.getType() == 1 ) {

                // Type 1 is handled as a LabelComponent; its caption passes through getCaption,
                // which returns the raw text when auto-translation is off.
                LabelComponent labelComponent =
                    (LabelComponent) component;

                String caption = getCaption(
                    application,
                    (LocalizeableComponent)component,
                    labelComponent.getCaption()
                );

                String imageRef = labelComponent.getImage();

                String tooltip = labelComponent.getToolTip();

                Style style = new Style();

                style.bold = labelComponent.getBold();
                style.setForegroundColor( labelComponent.getForegroundColor() );
                style.setBackgroundColor( labelComponent.getBackgroundColor() );
                style.setTextAlign( labelComponent.getHAlign() );

                // The compact simple label is used only for a 1x1 span with default style, no
                // image, no tooltip and no explicit width. Any of these, e.g. columns == 2, sends
                // the label through addLabel. The height is not part of this test.
                if (
                    ( rows == 1 ) && ( columns == 1 )
                        &&
                        Style.isDefault( style )

                        &&
                        ( imageRef == null )

                        &&
                        ( tooltip == null )

                        &&
                        ( width == null )
                ) {

                    row.addSimpleLabel( caption );

                } else {

                    addLabel(
                        row,
                        caption, tooltip, style,
                        rows, columns,
                        width, height,
                        imageRef,
                        labelComponent.getIsLocalImage()
                    );
                }

            } else if ( component.getType() == 2 ) {

                // Type 2 is handled as a ButtonComponent. Its caption and tooltip go through
                // getCaption, and its component name becomes the button's action.
                ButtonComponent buttonComponent =
                    (ButtonComponent)component;

                Button button = row.addButton();
                button.text = getCaption(
                    application,
                    buttonComponent,
                    buttonComponent.getCaption()
                );
                button.tooltip = getCaption(
                    application,
                    buttonComponent,
                    buttonComponent.getToolTip()
                );
                button.action = buttonComponent.getName();

                Color bgColor = buttonComponent.getBackgroundColor();
                if ( bgColor != null ) {
                    // Colors are sent as '#' followed by the hex form produced by Value.toHex.
                    button.bgColor = "#" + Value.toHex( bgColor );
                }
                Color fgColor = buttonComponent.getForegroundColor();
                if ( fgColor != null ) {
                    button.fgColor = "#" + Value.toHex( fgColor );
                }

                String image = buttonComponent.getImage();

                // A local image becomes an icon path under "images/". A non-local image replaces
                // the button text with an img tag, so the caption is not shown in that case.
                if ( J.notEmpty( image ) ) {
                    if ( buttonComponent.getIsLocalImage() ) {
                        button.icon = "images/" + image;
                    } else {
                        button.text =
                            "<img src=\"" + image + "\"/>";
                    }
                }

                setRowspanColspan(
                    button,
                    rows, columns
                );

            } else if ( component.getType() == 3 ) {

                // Type 3 is a document field. If the document has no value under the component's
                // name, an empty string value is added first, so getField has a field to wrap.
                if ( !document.has(name) ) {
                    view.getDocument().addValue( name, "" );
                }

                FieldComponent fieldComponent = (FieldComponent)component;

                DocumentFieldWrapper field =
                    new DocumentFieldWrapper(
                        view.getDocument().getField( name )
                    );

                Field f = JSONMaker.makeField(
                    view,
                    field,
                    fieldComponent,
                    viewJSON,
                    columnConfigContainer
                );

                // Whether the view offers options for this name is passed to setTextColumnsRows
                // along with the field and document.
                boolean hasOptions = view.hasOptions( name );

                JSONMaker.setTextColumnsRows(
                    field,
                    fieldComponent,
                    document,
                    name,
                    f,
                    hasOptions
                );

                // Lists flagged as important go to the tab's list area instead of the row. Other
                // fields marked to show as overview are not added to any row, though name and span
                // are still set on them below.
                if (
                    Xtype.isList( f.getXtype() )
                    &&
                    field.getImportantList()
                ) {
                    // put important lists to tab list area
                    tab.addList( f );
                } else if ( !field.getShowAsOverview() ) {
                    row.addField( f, null, null );
                }

                f.name = name;

                setRowspanColspan( f, rows, columns );

            } else if ( component.getType() == 10 ) {

                // not rendered in this view

            } else if ( component.getType() == 5 ) {

                // not rendered in this view

            } else if ( component.getType() == 0 ) {

                // Type 0 renders as an empty, styled label taking the component's span. Its image
                // and local-image flag are taken only when the component is also a LabelComponent;
                // otherwise there is no image and the flag stays true.
                String image = null;
                boolean isLocalImage = true;

                if ( component instanceof LabelComponent ) {

                    image = ( (LabelComponent)component ).getImage();
                    isLocalImage = ( (LabelComponent)component ).getIsLocalImage();
                }

                Style style = new Style();
                style.setForegroundColor( component.getForegroundColor() );
                style.setBackgroundColor( component.getBackgroundColor() );

                addLabel(
                    row,
                    "",
                    null, // tooltip
                    style,
                    rows, columns,
                    width,
                    height,
                    image,
                    isLocalImage
                );

            } else if ( component.getType() == 6 ) {

                // not rendered in this view

            } else if ( component.getType() == 4 ) {

                // Type 4 embeds a sub view; this branch requires the application to be a
                // Gui5Application so the sub view can be placed in its commit buffer.
                Gui5Application gui5App =
                    (Gui5Application)application;

                View subView = ( (SubViewComponent) component ).getSubView();

                row.addView( subView );

                gui5App.getCommitBuffer().put( subView );

                Gui5ViewJson subViewJSON =
                    subView.getGui5Json( false );

                // A sub view that supplies no Gui5 JSON of its own gets a generic one built
                // recursively by createGenericStructure; either way the result is merged into the
                // parent's JSON through addToParent.
                if ( subViewJSON == null ) {

                    subViewJSON =
                        createGenericStructure( subView );
                }

                subViewJSON.addToParent( viewJSON );

            } else if ( component.getType() == 12 ) {

                // Type 12 adds one raw HTML field per file of the web page, each file's HTML
                // rewritten by getHtml. This branch needs the application to be a
                // WebBasedApplication.
                WebPageComponent webPageComponent = (WebPageComponent)component;

                WebPage webPage = webPageComponent.getWebPage();

                for ( int c = 0; c < webPage.size(); c ++ ) {

                    File file = webPage.get( c );

                    Field f = new Field();
                    f.setXtype( Xtype.RAW );
                    f.html = getHtml( (WebBasedApplication)application, file );
                    row.addField( f, null, null );
                }

                // When there are several files, all of them are still added to the row, and a
                // message is logged as well.
                if ( webPage.size() > 1 ) {
                    BsmLogger.logger.log(
                        "Not yet supported in gui5 generic view: WebPageComponent with more than one file"
                    );
                }

            } else if ( component.getType() == 14 ) {

                // Type 14 adds the component's raw HTML as a RAW field. A numeric width such as
                // "300" becomes the field width, while a value like "50%" fails to parse and
                // leaves the default width.
                HtmlComponent htmlComponent = (HtmlComponent)component;

                Field f = new Field();
                f.setXtype( Xtype.RAW );
                f.html = htmlComponent.getRawHTML();

                if ( width != null ) {
                    try {
                        f.width = Integer.parseInt( width );
                    } catch ( NumberFormatException nfe ) {
                        // width can be a percentage, cannot be parsed.
                        // accept standard width, in this case.
                    }
                }

                row.addField( f, null, null );

            } else if (
                ( component.getType() == 20 )
                ||
                ( component.getType() == 21 )
            ) {

                // Types 20 and 21 produce their own JSON; span attributes are set only when the
                // component is also a CellElement.
                row.addJsonProducer( (JsonProducer)component );

                if ( component instanceof CellElement ) {
                    setRowspanColspan(
                        (CellElement)component,
                        rows, columns
                    );
                }

            } else if ( component.getType() == 22 ) {

                // Type 22 produces its own JSON and gets no row or column span.
                row.addJsonProducer( (JsonProducer)component );

            } else if ( component.getType() == 19 ) {

                // Type 19 builds one watch element that holds a Watch for each WatchResult of the
                // component, in the same order.
                WatchComponent watchComponent = (WatchComponent)component;

                WatchElement watchElement = new WatchElement();

                for ( WatchResult wr: watchComponent.getWatches() ) {

                    Watch watch = createWatch( wr );
                    watchElement.addWatch( watch );
                }

                row.addWatch( watchElement );

                setRowspanColspan( watchElement, rows, columns );

            } else {

                // Any other type adds nothing to the row and only logs its type name, but still
                // advances the column below.
                BsmLogger.logger.log(
                    "Not yet supported in gui5 generic view: "
                    +
                    AbstractViewComponent.typeName( (byte)component.getType() )
                );
            }

            // Moves the column cursor past this component's span so the next spacer loop starts
            // right after it; e.g. x=2 with width 3 leaves columnNumber at 5.
            columnNumber += geometry.getW();
        }
    }

    /**
     * Copies a watch result into the protocol Watch; the current position and each range start use
     * their normalized values as floats.
     */
    private static Watch createWatch(WatchResult wr) {

        Watch watch = new Watch();

        watch.setTitle( wr.getTitle() );
        watch.setText( wr.getDescription() );
        watch.setCurrentPosition( wr.getNormalizedValue().floatValue() );
        watch.setCurrentMark( wr.getValueCaption() );

        // Three parallel lists with one entry per range, in range order: index i of colors, marks
        // and positions all describe the same range.
        List<String> colors = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        List<Float> positions = new ArrayList<>();

        for ( WatchRange range: wr.getRanges() ) {

            colors.add( HtmlUtils.format( range.getColor() ) );
            marks.add( range.getStartCaption() );
            positions.add( range.getStartNormalized().floatValue() );
        }

        watch.setColors( colors );
        watch.setMarks( marks );
        watch.setPositions( positions );

        return watch;
    }

    /**
     * Reads the given HTML file and returns its filtered text. Links that name a file in the same
     * directory are redirected to that file's download URL; all links then pass through the
     * application's rewrite. If reading fails, the error is logged and whatever was written so
     * far, possibly an empty string, is returned.
     */
    private static String getHtml(
        final WebBasedApplication application,
        File file
    ) {

        StringWriter stringWriter = new StringWriter();

        try {

            // Sibling files are listed once before filtering, so every link rewrite checks against
            // the same directory listing.
            final File[] files =
                file.getParentFile().listFiles();

            final WebBasedApplication app = application;

            HTMLFileRewriter.filterHTMLFast(
                new URL( "file", "", file.getAbsolutePath() ),
                new PrintWriter( stringWriter ),
                new URLRewriter() {

                    @Override
                    public String getApplicationURL() {
                        return application.getApplicationURL();
                    }

                    @Override
                    public String rewrite(String url) {

                        // Only the first sibling whose name ends the URL is used; e.g. a link
                        // ending in "logo.png" is replaced by the download URL of the sibling
                        // "logo.png" before app.rewrite runs.
                        for ( int f = 0; f < files.length; f ++ ) {

                            File file = files[ f ];

                            if ( url.endsWith( file.getName() ) ) {

                                url = app.getFileDownloadURL( file );

                                break;
                            }
                        }

                        return app.rewrite( url );
                    }
                }
            );

        } catch ( MalformedURLException e ) {
            application.log( e );
        } catch (IOException e) {
            application.log(e);
        } catch ( Exception ex ) {
            application.log( ex, file.toString() );
        }

        return stringWriter.toString();
    }


    /**
     * Builds a full Label for a cell: caption, optional size and tooltip, the style attributes
     * that are set, span and image. A null style skips all styling, and an empty imageRef leaves
     * the caption as given.
     */
    private static void addLabel(
        Row row,
        String caption,
        String tooltip,
        Style style,
        int rows, int columns,
        String width,
        String height,
        String imageRef,
        boolean isFile
    ) {

        Label label = new Label();
        label.setCaption( caption, true );

        if ( width != null ) {
            label.setWidth( width );
        }

        if ( height != null ) {
            label.setHeight( height );
        }

        if ( tooltip != null ) {
            label.setTooltip( tooltip );
        }

        // Only style attributes that are true or non-null are copied, so the label keeps its own
        // defaults for everything else.
        if ( style != null ) {

            if ( style.bold ) {
                label.setBold( style.bold );
            }

            if ( style.italic ) {
                label.setItalic( style.italic );
            }

            if ( style.underline ) {
                label.setUnderline( style.underline );
            }

            if ( style.textAlign != null ) {
                label.setTextAlign( style.textAlign );
            }

            if (  style.whiteSpace != null ) {
                label.setWhiteSpace(  style.whiteSpace );
            }

            if ( style.fgColor != null ) {
                label.setColor( style.fgColor );
            }

            if ( style.bgColor != null ) {
                label.setBackgroundColor( style.bgColor );
            }
        }

        setRowspanColspan( label, rows, columns );

        if ( J.notEmpty( imageRef ) ) {

            // A file image becomes an icon URL under "images/" and the caption stays. Any other
            // image replaces the caption with an img tag.
            if ( isFile ) {

                label.iconUrl = "images/" + imageRef;

            } else {

                StringBuilder value = new StringBuilder();
                value
                    .append( "<img src=\"" )
                    .append( imageRef )
                    .append( "\"" );

                // If the component has a width or height, the image is stretched to fill the label
                // in that direction. E.g. width "200" with no height gives <img src="x"
                // style="width:100%;"/>.
                if (
                    ( width != null )
                    ||
                    ( height != null )
                ) {
                    value.append( " style=\"" );

                    if ( width != null ) {
                        value.append( "width:100%;" );
                    }

                    if ( height != null ) {
                        value.append( "height:100%;" );
                    }

                    value.append( "\"" );
                }

                value.append( "/>" );

                label.setCaption( value.toString(), true );
            }
        }

        row.addLabel( label );
    }

    /**
     * Spans of 1 or less are left unset, so a spanning attribute is written only for cells
     * covering more than one row or column.
     */
    private static void setRowspanColspan(
        CellElement field,
        int howManyRows, int howManyCols
    ) {

        if ( howManyRows > 1 ) {
            field.setRowspan( howManyRows );
        }

        if ( howManyCols > 1 ) {
            field.setColspan( howManyCols );
        }
    }

    /**
     * Resolves a caption key. An empty key gives null. A type 1 component with auto-translation
     * off gets the key back unchanged. Everything else is translated in the component's captions
     * category, or in "Document" when that category is empty.
     */
    private static String getCaption(
        Translator application,
        LocalizeableComponent component,
        String key
    ) {

        if ( J.notEmpty( key ) ) {

            // The type check means buttons, whose type is 2 in dumpTable, are always translated
            // whatever their auto-translate setting.
            if (
                component.getType() == 1
                    &&
                    ( ! component.getAutoTranslate() )
            ) {

                return key;
            }

            String category = component.getCaptionsCategory();

            if ( J.notEmpty( category ) ) {
                return application.getCaption( category, key );
            } else {
                return application.getCaption( "Document", key );
            }

        } else {

            return null;
        }
    }
}
