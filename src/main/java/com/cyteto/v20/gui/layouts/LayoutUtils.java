package com.cyteto.v20.gui.layouts;

import com.cyteto.bsm.api.document.DocumentType;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.selectfield.SelectFilter;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Helpers around the layout of document forms: finding the layout of a view, and the column and
 * preview settings derived from document templates.
 */
public class LayoutUtils {

   private LayoutUtils() {
   }



   /**
    * The layout of the view's document, see LayoutManager.
    */
   public static Layout getDefaultLayout( View view ) {
      Application application = view.getApplication();
      return LayoutManager.getInstance( application ).get( application.getClientId(), view.getDocument() );
   }



   /**
    * The custom layout of the given name for the view's document; the default layout if there is
    * no such layout.
    */
   public static Layout getLayout( View view, String layoutName ) {
      Application application = view.getApplication();
      return LayoutManager.getInstance( application )
         .get( application.getClientId(), view.getDocument(), layoutName );
   }



   /**
    * Makes the layout of the view's document editable: it is written as custom layout file of the
    * client, if there is none yet, and the user is told where the file is.
    */
   public static void editLayout( View view ) throws IOException {
      Application application = view.getApplication();
      File file = LayoutManager.getInstance( application )
         .createCustomLayout( application.getClientId(), view.getDocument() );
      view.showInfo( Loc.system( "The form layout can be edited in the file $0", file.getAbsolutePath() ) );
   }



   /**
    * A short HTML preview of the document: one line per descriptive field, caption and value.
    */
   public static String createHtmlPreview( Document document ) {
      Application application = document.getApplication();
      StringBuilder html = new StringBuilder( "<table>" );
      DocumentTemplate template = document.getTemplate();
      if ( template != null ) {
         for ( DocumentField field : template ) {
            if ( field.isDescriptive() ) {
               String value = document.stringValue( field.getName() );
               html.append( "<tr><td>" )
                  .append( HtmlUtils.escapeXss( field.getCaption().toString( application ) ) )
                  .append( ":</td><td>" )
                  .append( HtmlUtils.escapeXss( J.safe( value ) ) )
                  .append( "</td></tr>" );
            }
         }
      }
      html.append( "</table>" );
      return html.toString();
   }



   /**
    * The filters offered above the options of the select field at index: one per condition named
    * in the field's "Filters" property, a comma separated list of condition names.
    */
   public static List<SelectFilter> createDefaultFilters( Document document, int index ) {
      List<SelectFilter> filters = new ArrayList<>();
      Value property = document.getProperty( index, "Filters" );
      if ( J.notNull( property ) ) {
         StringTokenizer names = new StringTokenizer( property.stringValue(), "," );
         while ( names.hasMoreTokens() ) {
            String condition = names.nextToken().trim();
            if ( !condition.isEmpty() ) {
               filters.add( new SelectFilter(
                  Loc.name( condition ).toString( document.getApplication() ), condition ) );
            }
         }
      }
      return filters;
   }



   /**
    * The "ColumnConfig" for the entries of a search result, see the variant for document types.
    */
   public static String createSearchResultColumnConfig( CollectionDocument searchResult ) {
      List<String> displayFields =
         searchResult.getSearchConfig() == null ? null : searchResult.getSearchConfig().displayFields;
      return createSearchResultColumnConfig(
         searchResult.getApplication(), searchResult.getDocumentTypes(), displayFields );
   }



   /**
    * The "ColumnConfig" for a list of documents of the given types: the display fields if any are
    * given, otherwise the descriptive fields of the type when there is exactly one. Null if there
    * are no columns to configure, which leaves the list with its default columns.
    */
   public static String createSearchResultColumnConfig( Application application,
         Set<DocumentType> documentTypes, List<String> displayFields ) {
      StringList columns = new StringList( "," );
      if ( J.notEmpty( displayFields ) ) {
         columns.addAll( displayFields );
      }
      else if ( documentTypes != null && documentTypes.size() == 1 ) {
         DocumentTemplate template = application.getTemplate( documentTypes.iterator().next() );
         if ( template != null ) {
            for ( DocumentField field : template ) {
               if ( field.isDescriptive() ) {
                  columns.add( field.getName() );
               }
            }
         }
      }
      return columns.isEmpty() ? null : columns.toString();
   }

}
