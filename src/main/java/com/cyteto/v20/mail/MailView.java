/*
 * Presents a persistent mail record as a view. The constructor for application views builds a GUI
 * reference from the mail id, binds the mail's document, sets the icon and calls update. Update
 * copies the display text and attachment links into document fields, marks a sent mail read and
 * disables its fields, then installs a RapidView layout chosen by sent state and mail type. Update
 * and refreshAttachmentList each capture the mail's untouched flag before writing fields and
 * restore it afterwards, so filling display fields does not count as a user change.
 */
package com.cyteto.v20.mail;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.mail.mail2.persistency.MailerFields;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

public class MailView extends View implements Definitions, MailerFields
{
    /**
     * Mail whose document backs this view; update and refreshAttachmentList read and write its
     * fields.
     */
    private PersistentMail mail;

    /**
     * setUntouched runs last and unconditionally, so the freshly opened view never starts out
     * marked as changed, even though update writes Text and Attachments and may save the read
     * flag.
     */
    protected MailView(Application application, PersistentMail mail)
    {
        super(application, new Gui5Ref(MailView.class, mail.getMailId()));

        this.mail = mail;
        setDocument(mail.getDocument());
        setIcon("mail");

        update();

        mail.setUntouched();
    }

    /**
     * Binds only the document and fills the attachment list; unlike the other constructor it sets
     * no GUI reference or icon and does not call update, so no layout is installed here.
     */
    public MailView(PersistentMail mail)
    {
        super(mail.getDocument());
        this.mail = mail;
        refreshAttachmentList();
    }

    /**
     * Updates document according to values set.
     */
    protected void update()
    {
        // Clears the view, then captures state, sent flag, type and untouched before any field is
        // written; the state, and untouched if it was set, are put back at the end.
        clear();
        byte mailState = mail.getState();
        boolean isSent = mail.getSent();
        byte type = mail.getMailType();
        boolean untouched = mail.getUntouched();
        
        // copy mail text to be displayed:
        if(!mail.getDocument().hasValue("Text"))
        {
            // On first display the Text field is created with size 2500 and a Body caption in the
            // Document category; later calls only overwrite its value.
            mail.getDocument().addValue(
                "Text", 
                new Value(mail.getDisplayText()), 
                false);
            
            mail.getDocument().setProperty("Text", "Size", new Value("2500"));
            mail.getDocument().setProperty("Text", "CaptionsCategory", new Value("Document"));
            mail.getDocument().setProperty("Text", "Caption", new Value("Body"));
        }
        else
            mail.getDocument().setValue("Text", mail.getDisplayText());
        refreshAttachmentList();
        
        // Sent mails open read-only: the first opening marks the mail read, saves it and notifies
        // the mailer, and a failure there is only logged so the view still opens.
        if(isSent)
        {
            if(!mail.getRead())
            {
                try
                {
                    mail.setRead(true);
                    mail.save();
                    
                    BsmMailer.getInstance().wasSaved(application, mail);
                }
                catch(Exception ex)
                {
                    application.log(ex, "Error marking mail as read when opening mail view");
                }
                
            }
            
            
            //Reset Enabled for everything except the read flag
            int readIndex = mail.getDocument().getIndex("Read");
            // Every field except Read gets Enabled 0, which leaves the read flag editable while
            // the rest of a sent mail is locked.
            for(int i=0;i<mail.getDocument().size();i++)
                if(i!=readIndex)
                    mail.getDocument().setProperty(i, "Enabled", new Value("0"));
        }
        
        
        //Setting up view defs
    	HashSet<String> definitions = new HashSet<String>();		
        // Type 1 adds IS_MAIL and type 2 adds IS_SMS; any other type adds neither, so the layout
        // then sees at most the FullMailer definition.
        if(type==1)
        	definitions.add("IS_MAIL");
        if(type==2)
        	definitions.add("IS_SMS");
    		
        // Sent mails use the existing-message layout, unsent mails the new-message layout.
        String rav = isSent ? "ExistingMessageView.rav" : "NewMessageView.rav";
        if(BsmMailer.getInstance().getConfig().isFullMailer())
        	definitions.add("FullMailer");
        
        RapidView rapidView = null;
		try 
		{
			rapidView = new RapidView(application, this, rav, definitions);
		}
		catch(IOException ex)
		{
			application.log(ex);
			// A layout file that cannot be loaded is logged and then aborts the view with an
			// unchecked exception carrying the file name.
			throw new RuntimeException(
                "Cannot load rav file: " + rav + ". Reason: " + ex.getMessage());
		}
		
		rapidView.install(this);

        // Re-set state
        mail.setState(mailState);
        
        // Restoring untouched only when it was set before keeps a mail the user had already
        // changed marked as changed.
        if(untouched)
        	mail.setUntouched();
    }
    

    public void refreshAttachmentList()
    {
    	// Read before the field is written so that refreshing attachment links does not leave the
    	// mail marked as touched.
    	boolean untouched = mail.getUntouched();
    	
    	if(!mail.getDocument().hasValue("Attachments"))
        {
            // On first call the Attachments field is created with its list tools hidden except
            // remove; later calls replace only the value.
            mail.getDocument().addValue(
            	"Attachments", 
            	new Value(getAttachmentLinks(mail)), 
            	false);
            
            mail.getDocument().setProperty("Attachments", "ShowCopy", false);
            mail.getDocument().setProperty("Attachments", "DefaultExpanded", true);
            mail.getDocument().setProperty("Attachments", "ShowExpand", false);
            mail.getDocument().setProperty("Attachments", "ShowReport", false);
            mail.getDocument().setProperty("Attachments", "ShowInvert", false);
            mail.getDocument().setProperty("Attachments", "ShowQuickSearch", false);
            mail.getDocument().setProperty("Attachments", "ShowCut", false);
            mail.getDocument().setProperty("Attachments", "ShowPaste", false);
            mail.getDocument().setProperty("Attachments", "ShowRemove", true);
        }
        else
            mail.getDocument().setValue("Attachments", new Value(getAttachmentLinks(mail)));
    	
    	if(untouched)
        	mail.setUntouched();
    }
    
    
    /**
     * Returns the attachment links.
     */
    public ValueList getAttachmentLinks(PersistentMail mail)
    {
        // Links are built only under a web-based application; for any other application the list
        // is empty. Each attachment file of the given mail, not necessarily the field, becomes one
        // non-forced download URL, in iteration order.
        ValueList attachmentLinks = new ValueList();

        if(application instanceof WebBasedApplication)
        {
            WebBasedApplication webBasedApplication = (WebBasedApplication)application;
            Iterator<File> i = mail.getAttachments().iterator();

            while(i.hasNext())
            {
                File attachement = (File)i.next();
                String url = webBasedApplication.getFileDownloadURL(
                    attachement,
                    false);
                attachmentLinks.add(new Value(url));
            }
        }
        
        return attachmentLinks;
    }
    
}
