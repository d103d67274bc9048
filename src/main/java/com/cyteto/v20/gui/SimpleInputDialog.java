/*
 * Builds a transient dialog View from a Document: an optional message label, an optional
 * memory-log panel, an optional button table above, a two-column table of caption labels and input
 * fields, and a button table below. Every constructor except the Application-only one funnels into
 * setup, which reads the message, title, button and layout fields at that moment. Setters
 * therefore matter only before setup runs; with the Application-only constructor the caller sets
 * them and then calls setup(data, listener). Buttons post commands to the given
 * ExtendedActionListener, and putData/getData let callers attach extra objects to the dialog.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.UidRef;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.gui.view.ParentComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.gui.SimpleLogView;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Zeigt einen Dialog mit Tabelle und OK/Cancel Button. Optional wird zuoberst
 * eine Meldung angezeigt.
 */
public class SimpleInputDialog extends View {

    /**
     * Returned by getName; set by setup and left null when no name is passed.
     */
    private String name;
    
    private boolean showButtonsAbove = false;
    
    private boolean buttonsVertical = false;
    
    /**
     * Default caption, the localized System/Dialogue string resolved through application when the
     * instance is initialized; the nine-argument constructor overwrites it with its windowTitle
     * argument, even when that is null.
     */
    private String windowTitle = new LocalizedString("System", "Dialogue").toString( application );

    private String message;

    /**
     * Custom buttons; when J.isEmpty(buttons) holds, setup adds the default OK/Cancel pair
     * instead.
     */
    private List<ButtonConfig> buttons = new ArrayList<> ();

    /**
     * Free-form attachments for callers via putData/getData; setup never reads it.
     */
    private Map<Object, Object> dataMap = new HashMap<> ();


    /**
     * Leaves the dialog without components; the caller sets message, title or buttons and then
     * calls setup(data, listener) to build it.
     */
    public SimpleInputDialog( Application application ) {
        super( application, new UidRef() );
    }

    public SimpleInputDialog(Document data, String title, ExtendedActionListener actionListener) {
        this( (String) null, data, (MemoryLog) null, actionListener, (String) null, title, false);
    }

    public SimpleInputDialog(Document data, String title, String message, ExtendedActionListener actionListener) {
        this( message, data, (MemoryLog) null, actionListener, (String) null, title, false);
    }

    public SimpleInputDialog(Document data, String title, List<ButtonConfig> buttons, ExtendedActionListener actionListener) {
        this( (String) null, data, (MemoryLog) null, actionListener, (String) null, title, false, false, buttons);
    }
    
    public SimpleInputDialog(Document data, String title, List<ButtonConfig> buttons, boolean buttonsVertical, ExtendedActionListener actionListener) {
        this( (String) null, data, (MemoryLog) null, actionListener, (String) null, title, false, buttonsVertical, buttons);
    }    

    public SimpleInputDialog(String message, Document data, ExtendedActionListener actionListener) {
        this(message, data, actionListener, null);
    }

    public SimpleInputDialog(String message, Document data, ExtendedActionListener actionListener,
            String name, Gui5Ref ref) {
        this(message, data, (MemoryLog) null, actionListener, name, (String) null, ref);
    }

    public SimpleInputDialog(String message, Document data, ExtendedActionListener actionListener, String name) {
        this(message, data, (MemoryLog) null, actionListener, name);
    }

    public SimpleInputDialog(String message, Document data, ExtendedActionListener actionListener, String name,
            String actionPrefix) {
        this(message, data, (MemoryLog) null, actionListener, name, actionPrefix, new UidRef());
    }

    public SimpleInputDialog(String message, Document data, MemoryLog log, ExtendedActionListener actionListener,
            String name) {
        this(message, data, log, actionListener, name, (String) null, new UidRef());
    }

    public SimpleInputDialog(String message, Document data, MemoryLog log, ExtendedActionListener actionListener,
            String name, String actionPrefix, Gui5Ref ref) {
        // Reached from the name and prefix variants; leaves windowTitle at its default and
        // showButtonsAbove, buttonsVertical and buttons at their initial values before setup reads
        // them.
        super(data.getApplication(), ref);
        this.message = message;
        setup(data, log, actionListener, name, actionPrefix);
    }
    
    public SimpleInputDialog(String message, Document data, MemoryLog log, ExtendedActionListener actionListener, String name, String windowTitle, boolean showButtonsAbove) {
        this( message, data, log, actionListener, name, windowTitle, showButtonsAbove, false, null );
    }

    public SimpleInputDialog(String message, Document data, MemoryLog log, ExtendedActionListener actionListener, String name, String windowTitle, boolean showButtonsAbove, boolean buttonsVertical, List<ButtonConfig> buttons) {
        // Reached from the title and button-list variants; all layout fields are assigned before
        // setup reads them, and no action prefix is passed, so default buttons send plain
        // actionEvent:OK and actionEvent:Cancel.
        super(data.getApplication(), new UidRef() );
        this.windowTitle = windowTitle;
        this.message = message;
        this.showButtonsAbove = showButtonsAbove;
        this.buttonsVertical = buttonsVertical;
        this.buttons = buttons;
        setup( data, log, actionListener, name, null );
    }

    /**
     * Like setMessage and setButtons, this takes effect only if setup runs afterwards, because the
     * caption is read there.
     */
    public void setWindowTitle(String windowTitle) {
        this.windowTitle = windowTitle;
    }

    public void setMessage(String message) {
        this.message = message;
    }
    
    public void setButtons( List<ButtonConfig> buttons ) {
        this.buttons = buttons;
    }

    /**
     * Public entry for the Application-only constructor: no log, name or action prefix.
     */
    public void setup(Document data, ExtendedActionListener actionListener) {
        setup(data, (MemoryLog) null, actionListener, (String) null, (String) null);
    }

    protected void setup(Document data, MemoryLog log, ExtendedActionListener actionListener, String name,
            String actionPrefix) {
        // Must precede the field loop, which takes label captions from getDocument() rather than
        // from data.
        setDocument( data );
        setCaption(windowTitle);
        setComponentSpacing(2);
        setIcon("info");
        this.name = name;
        setTransient( true );
        
        // Default buttons send this prefix plus OK or Cancel, for example actionEvent:UploadOK
        // with prefix Upload; custom buttons use their own ButtonConfig action unchanged.
        String actionCommand = "actionEvent:";
        if ( actionPrefix != null ) {
            actionCommand += actionPrefix;
        }
        
        Color shaded2 = application.getSystemProperty("Shaded2").colorValue();
        
        // Grid row cursor: message at row 0, log at row 1, then steps of two. With neither message
        // nor log, upper buttons land at row 2, fields at row 4 and lower buttons at row 6;
        // without upper buttons, fields sit at 2 and buttons at 4.
        int row = 0;
        
        // The message is shown as given, at font size 2 with auto-translation off, so callers pass
        // already localized text.
        if (message != null) {
            ViewComponent c = createViewComponent((byte) 1, "Label_MessageCaption", 0, row, 1, 1);
            ((LabelComponent)c).setCaption(message);
            ((LabelComponent)c).setFontSize(2);            
            ((LocalizeableComponent)c).setAutoTranslate(false);            
        } 
        
        // A log adds a row holding a SimpleLogView on the Shaded2 background.
        if ( log != null ) {
            row ++;
            ViewComponent c = createViewComponent((byte)4, "MemoryLog", 0, row, 1, 1);
            ((ParentComponent)c).setSubView(new SimpleLogView( application, log, false));
            c.setBackgroundColor(shaded2);            
        }

        row += 2;

        // Knoepfe oben
        
        if ( showButtonsAbove ) {
            
            int bx = 0;
            int by = 0;
        
            // The upper table sits at column 2 of the current row and uses the same button rules
            // as the lower one.
            ViewComponent c = addTable("ButtonTable2", new Geometry(1,1, 2, row ));
            ((TableComponent)c).setComponentSpacing(3);

            // TODO Internationalization
            if ( J.isEmpty( buttons ) ) {
            
                // Geometry is width, height, x, y; horizontal buttons step two columns, vertical
                // ones one row.
                c = addButton(new Geometry(1, 1, bx, by), (String) null, "ok_i1_16.gif", "OK",
                        actionCommand + "OK", "ButtonTable2");
                
                if ( buttonsVertical ) {
                    by ++;
                } else {
                    bx += 2;
                }
            
                c = addButton(new Geometry(1, 1, bx, by), (String) null, "cancel_i1_16.gif", "Cancel",
                        actionCommand + "Cancel", "ButtonTable2");

            } else {
                
                // Here the position advances before each button, so custom buttons start at x 2 or
                // y 1 and cell 0,0 stays empty; the lower loop advances only from the second
                // button.
                for ( ButtonConfig b : buttons ) {
                    
                    if ( buttonsVertical ) {
                        by ++;
                    } else {
                        bx += 2;
                    }                    
                    
                    addButton(new Geometry(1, 1, bx, by), b.getCaption(), b.getImage(), b.getTooltip(),
                            b.getAction(), "ButtonTable2");                 
                }
            }            
            
            row += 2;
        }        
        
        // Felder

        ViewComponent c = addTable("FieldTable", new Geometry(2, 1, 0, row));
        int y = 0;
        // Fields whose Visible property is absent are shown; y counts only shown fields, so rows
        // stay compact, and it later tells whether any field was shown.
        for (int i = 0; i < data.size(); i++) {
            boolean showField = true;
            if (data.getProperty(i, "Visible") != null) {
                showField = data.getProperty(i, "Visible").booleanValue();
            }
            if (showField) {
                c = addLabel(new Geometry(1, 1, 0, y), getDocument().getCaption(i), "FieldTable");
                FieldComponent fc = addField(new Geometry(1, 1, 1, y), data.getName(i), "FieldTable");

                fc.setListConfig(ListConfig.getListConfig(data, fc, i));
                y++;
            }
        }
        
        row += 2;

        // Knoepfe unten

        c = addTable("ButtonTable", new Geometry(1, 1, 0, row));
        ((TableComponent) c).setComponentSpacing(3);

        // TODO Internationalization
        
        int bx = 0;
        int by = 0;
        
        if ( J.isEmpty( buttons ) ) {
        
            c = addButton(new Geometry(1, 1, bx, by), (String) null, "ok_i1_16.gif", "OK",
                    actionCommand + "OK", "ButtonTable");
            
            if ( buttonsVertical ) {
                by++;
            } else {
                bx += 2;
            }
        
            c = addButton(new Geometry(1, 1, bx, by), (String) null, "cancel_i1_16.gif", "Cancel",
                    actionCommand + "Cancel", "ButtonTable");            
            
        } else {
            
            // With vertical custom buttons and at least one shown field, an empty label takes cell
            // 0,0 and the column moves to 2; three buttons then sit at 2,0, 2,1 and 2,2.
            if ( buttonsVertical && y > 0 ) {
                addLabel(new Geometry(1, 1, bx, by), "", "ButtonTable");
                bx += 2;
            }
            
            for ( int i = 0; i < buttons.size(); i ++ ) {
                
                ButtonConfig b = buttons.get( i );
                
                // The first button stays at the start position; later ones step by two columns or
                // one row.
                if ( i > 0 ) {
                    if ( buttonsVertical ) {
                        by ++;
                    } else {
                        bx += 2;
                    }
                }                
                
                addButton(new Geometry(1, 1, bx, by), b.getCaption(), b.getImage(), b.getTooltip(),
                        b.getAction(), "ButtonTable");                 
            }
        }

        // Action Listener
        
        setActionListener(actionListener);

    }

    @Override
    public String getName() {
        return name;
    }
    
    /**
     * Stores any key, null included, in the HashMap; a repeated key replaces the earlier value.
     */
    public void putData( Object key, Object value ) {
        dataMap.put( key, value );
    }
    
    public Object getData( Object key ) {
        return dataMap.get( key );
    }

}
