/*
 * Application component that at construction loads the "Default" ClientVisual document from
 * "Clients" and turns its WebLinksInMenu entries of the form Name=URL into WebLink objects. The
 * name is the text before the first "=" and the URL is the text after it. If the config document
 * is not found, a health log entry is written and the list stays empty.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.health.SystemHealthLogger;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.ArrayList;
import java.util.List;

public class ClientVisual implements ApplicationComponent {

  private List<WebLink> webLinksInMenu = new ArrayList<>();


  /**
   * Looks the instance up among the application's registered components.
   */
  public static ClientVisual getInstance( Application application) {
    return application.getComponentOfType( ClientVisual.class );
  }


  public static class WebLink {
    private final String name;
    private final String url;

    WebLink( String name, String url ) {
      this.name = name;
      this.url = url;
    }

    public String getName() {
      return name;
    }

    public String getUrl() {
      return url;
    }
  }

  public ClientVisual( Application application ) {
    DocumentLink link2Config = new DocumentLink("Clients", "ClientVisual", new Value("Default"));
    try {
      Document configDocument = application.load(link2Config);

      ValueList list = configDocument.collectionValue("WebLinksInMenu");
      for (int i = 0; i < list.size(); i++) {
        String entry = list.get(i).stringValue();
        // Empty entries are skipped without a log entry.
        if ( !J.notEmpty( entry ) ) continue;
        // An entry without "=" is logged but still added, split by the same calls as valid
        // entries.
        if ( !entry.contains( "=" ) ) SystemHealthLogger.log("ClientVisual", "WebLinksInMenu", "Syntax error. '=' mussing. Syntax: Name=URL", link2Config, application);
        webLinksInMenu.add( new WebLink( J.beforeFirst( entry, "=" ), J.afterFirst( entry, "=" )));
      }
    }
    catch (DataNotFoundException ex) {
      // Only a missing document is caught here, and the component then keeps an empty link list.
      SystemHealthLogger.log("ClientVisual", "Config", "ClientVisual config document missing. Using defaults.", link2Config, application);
    }
  }

  /**
   * Returns the component's own list, filled once in the constructor.
   */
  public List<WebLink> getWebLinksInMenu() {
    return webLinksInMenu;
  }

}
