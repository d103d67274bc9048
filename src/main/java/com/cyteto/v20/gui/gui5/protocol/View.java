/*
 * Takes a snapshot of a Gui5EnabledView as plain public fields for the client. The constructor
 * copies the common properties and decorates the caption with document flags. It resolves the icon
 * URL and pin settings, then adds extras for each view interface it detects. A null field means
 * the property is absent.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.J;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.document.flag.FlagType;
import com.cyteto.v20.document.flag.Flags;
import com.cyteto.v20.gui.JsonProducer;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.ClientJavascriptView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.Gui5StandardView;
import com.cyteto.v20.gui.gui5.views.PluginView;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class View {

    public Gui5Ref ref;
    public String caption;
    public String type;
    public String icon;
    public String initialTab;

    // An id for a javascript base class (i.e. not an alias)
    public String baseClass;

    public Set<String> overview;

    public Boolean preventHistory;

    public Boolean toDock;

    public Boolean pinned;
    public Boolean instantPinned;
    public Double pinnedWidth;

    public String position;
    public String style;

    public String url;

    public Set<String> classes;

    // The view as json string if it implements JsonProducer
    public String json;

    public Map<String,Object> viewProperties;



    public View() {
    }


    /**
     * A null view yields a View with every field null, the same as the no-argument constructor.
     */
    public View( Gui5EnabledView view ) {
        if ( view != null ) {
            String cssStyle = view.getCssStyle();
            if ( cssStyle != null ) {
                this.style = cssStyle;
            }

            ref = view.getRef();
            type = view.getType();
            caption = view.getCaption( true );

            // add css classes if present
            Set<String> classes = view.getClasses();
            // The class set is allocated only when the view has classes, so otherwise it stays
            // null.
            if ( classes != null && !classes.isEmpty() ) {
                if ( this.classes == null ) {
                    this.classes = new HashSet<>();
                }
                this.classes.addAll( classes );
            }


            FlagType flag = Flags.getFlag( view.getDocument() );
            // Suffixes are appended in order. For example, "Order" with a flag whose char is c and
            // a delete flag becomes "Order (c) (D)". NOFLAG adds nothing.
            if ( flag != null && flag != FlagType.NOFLAG ) {
                caption += " (" + flag.getChar() + ")";
            }
            String deleteFlag = Flags.getDeleteFlag( view.getDocument() );
            if ( deleteFlag != null ) {
                caption += " (D)";
            }


            icon = view.getIcon();
            // Without its own icon, the view gets the "ids" icon resolved with true. A view icon
            // is resolved with false.
            if ( J.isNull( icon ) ) {
                icon = GUI5.iconUrl( "ids", true );
            }
            else {
                icon = GUI5.iconUrl( icon, false );
            }

            pinned = view.getPinned();
            // The pin width and instant-pin setting are copied only for pinned views. An
            // instantPinned of false is replaced by null, so only true is sent.
            if ( pinned ) {
                pinnedWidth = view.getPinnedWidth();
                instantPinned = view.getInstantPinned();
                if ( !instantPinned ) {
                    instantPinned = null;
                }
            }

            // While EmergencyFlags.pinLeft is set, position stays null and the view's own position
            // is ignored.
            if ( !EmergencyFlags.pinLeft ) {
                position = view.getPosition();
            }

            // These checks are independent, so a view implementing several interfaces gets all the
            // matching extras.
            if ( view instanceof ClientJavascriptView ) {
                ClientJavascriptView jsView = (ClientJavascriptView) view;
                baseClass = jsView.getJavascriptBaseClass();
                viewProperties = jsView.getJavascriptConfig();
            }
            if ( view instanceof JsonProducer ) {
                JsonProducer producer = (JsonProducer) view;
                json = producer.toJSONString();
            }
            if ( view instanceof PluginView ) {
                PluginView plugin = (PluginView) view;
                url = plugin.getUrl();
            }
            if ( view instanceof Gui5StandardView ) {
                Gui5StandardView gui5View = (Gui5StandardView) view;
                overview = gui5View.getOverviewFieldNames();
            }
            // Set for every non-null view, whatever its type.
            toDock = view.showToDock();
        }
    }


}
