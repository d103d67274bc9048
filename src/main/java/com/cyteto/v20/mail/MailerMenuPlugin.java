/*
 * Supplies the mailer's menu entry, whose caption shows the current mail message in bold or a
 * no-mail message in plain text. The constructor reads ShowMenu from the mailer configuration;
 * when enabled it wraps the MailerAction under gui4, or otherwise sets an image and action, adds a
 * SubEntry that hands rendering back to this plugin and, on a servlet application, registers
 * itself as an interactive tag and creates an SMS display over the inbox. Rendering into a Pane
 * appends that display's pane, and checkUpToDate and getCaption refresh the caption each time.
 */
package com.cyteto.v20.mail;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.action.impl.ActionAdapter;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.DynamicMenu;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.MenuEntryRenderer;
import com.cyteto.v20.gui.SimpleMenuEntry;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.cache.MailFolderCache;
import com.cyteto.v20.mail.gui.MailMessage;
import com.cyteto.v20.mail.impl.Inbox;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

public class MailerMenuPlugin extends DynamicMenu 
	implements InteractiveTag, MenuEntryRenderer, ApplicationComponent
{
	
	private String id;
	/**
	 * Set only on the non-gui4 path, so getEntryId returns null otherwise.
	 */
	private String entryId; 
    /**
     * Created only on the non-gui4 path under a servlet application; getPane, and through it show
     * and render, delegate to it.
     */
    private SMSDisplay smsDisplay;
    private MailMessage mailMessage;
    
	public MailerMenuPlugin(
		Application application,
        MailFolderCache mailFolderCache,
		MailMessage mailMessage)
	{
		// No parent is passed; the application is set immediately because the steps below read it.
		super(null, "MailerMenuPlugin");
		super.setApplication(application);
        
        this.mailMessage = mailMessage;
        
        boolean showMenu = false;
            showMenu = true;
        
        // A ShowMenu value in the mailer configuration overrides the default; without one the menu
        // is shown.
        Document config = BsmMailer.getInstance().getConfig().getDocument();
        if(config.hasValue("ShowMenu"))
            showMenu = config.booleanValue("ShowMenu");
        
		if(showMenu)
		{
			// Under gui4 the entry only wraps the application's MailerAction; no sub-entry, tag or
			// SMS display is set up.
			if (application.gui4())
        	{
				MailerAction mailerAction = application.getComponentOfType(MailerAction.class);
				setAction(new ActionAdapter(mailerAction));
        	}
			else
			{
				entryId = "MailerMenuPlugin";
				
				setImage("mail_i1_16_flat.gif");
	        	setAction(application.getActionManager().getActionOldStyle("menu.MailerMenuPlugin"));
	        	// The SubEntry returns this plugin as its renderer, so the pane is drawn through
	        	// render.
	        	add(new SubEntry(application, this));
	        	
		        // Non-servlet applications return here, which also skips the setCaption call at
		        // the end of the constructor; getCaption still sets it later.
		        if(!(application instanceof ServletApplication))
		            return;
		        
		        ((ServletApplication)application).registerInteractiveTag(this, (byte) 1);
		        
		        Inbox inbox = mailFolderCache.getInbox(application);
		        smsDisplay = new SMSDisplay((ServletApplication)application, true, inbox);
			}
        	
        	
        }
        
		setCaption();


	}
    
    
    private void setCaption()
    {
        // Only a visible entry gets a caption; a null message means no mail and is shown plain,
        // any other message is shown bold.
        if(getVisible())
        {
            LocalizedString message = mailMessage.getMessage();
            if(message==null)
            {
                setCaption(mailMessage.getNoMailMessage());
                setBold(false);
            }
            else
            {
                setCaption(message);
                setBold(true);
            }
        }
    }
    
    
    public String getEntryId()
    {
        return entryId;
    }
    
    
    /**
     * Renders header web of SMS box.
     */
    public void show(
        GuiRuntime guiRuntime,
        VelocityContext parentContext, 
        boolean supportGui4)
        throws GuiRuntimeException
    {
        ((ServletApplication)application).addInteractiveTag(this);
        // Re-registers this tag with the servlet application on every show, then renders the SMS
        // pane with no explicit parent.
        getPane().show(guiRuntime, parentContext, null, supportGui4);
    }
    
    
    public void handle(Request request)
    {
    }
 
    /**
     * Returns unique gid
     */
    public String getId()
    {
        return id;
    }
    
    public void setId(String id)
    {
        this.id = id;
    }
    
    
    /**
     * Renders this MenuEntry.
     */
    public void render(
        MenuEntry entry,
        Object renderingEnvironment)
    {
        // Only a Pane environment is supported: the plugin registers itself as a tag when an
        // application is set and appends the SMS pane; any other environment is logged as an error
        // and nothing is rendered.
        if(renderingEnvironment instanceof Pane)
        {
            if(application!=null)
                ((ServletApplication)application).addInteractiveTag(this);
            
            Pane parentPane = (Pane)renderingEnvironment;
    
            parentPane.add(getPane());
        }
        else
        {
            Logger.getLogger("bsm").error("Rendering environment " 
                + renderingEnvironment 
                + " of class "
                + renderingEnvironment.getClass() 
                + " is not supported by MailerMenuPlugin");
        }
    }
    
    
    /**
     * Caption-less child entry that exists to hand rendering back to the plugin through
     * getRenderer.
     */
    private class SubEntry extends SimpleMenuEntry
    {
        MailerMenuPlugin plugin;
        
        SubEntry(Application application, MailerMenuPlugin plugin)
        {
            super(plugin, application, null, (LocalizedString)null);
            this.plugin = plugin;
        }

        /**
         * Returns menu entry renderer. Some menu entries do not have their own
         * presence (e.g. when they only provide a label). The renderable
         * aspects of a menu entry are called a MenuEntryRenderer then.
         */
        public MenuEntryRenderer getRenderer()
        {
            return plugin;
        }
        
    }


    public Pane getPane()
    {
        return smsDisplay.getPane();
    }
    

    /**
     * Ensures that the Application component is in a valid state.
     */
    public void checkUpToDate()
    {
    	// Keeping the caption current is the only check done here.
    	setCaption();
    }


	@Override
	public LocalizeableObject getCaption() 
	{
		// Recomputed on every read so the caption reflects the latest mail message.
		setCaption();
		
		return super.getCaption();
	}
    
}
