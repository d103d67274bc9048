/*
 * Collects message parts for each recipient, grouped by subject and subtitle, and later turns each
 * recipient's collection into a single mail that is handed to the server's mailer. The add methods
 * run the subject, the subtitle and any text part through a Velocity merge for that recipient,
 * then store the result through addInternal in a three-level map. send calls createMails, which
 * reads that map back and builds one mail per recipient. A recipient with at most one subtitle
 * gets a plain body; a recipient with more gets a linked table of contents followed by detail
 * sections. All adds are meant to happen before send, because createMails only reads the map as it
 * stands at that moment.
 */
package com.cyteto.v20.timedaction.impl;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SymbolicNames;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.velocity.util.VelocityUtils;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.SimpleTranslator;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.MailPart;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.base.SimpleMail;
import com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.MailContent;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.StringList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class CollectedMailsImpl implements CollectedMails {
    
    
    /**
     * Errors raised while attaching files to a mail are logged here, and the mail is still built
     * without that part.
     */
    private static final Logger logger = Logger.getLogger( "bsm.timeserver" );
    
    
    /**
     * The map goes recipient, then subject, then subtitle, then a list of parts in the order they
     * were added. Subjects and subtitles are held in TreeMaps, so they come out in ascending
     * string order. Recipients are held in a HashMap, so mails are built in no fixed recipient
     * order.
     */
    private Map<MailRecipient,SortedMap<String,SortedMap<String,List<Object>>>> recipients = new HashMap<>();
    /**
     * The sender is used as both the From and the Reply-To of every mail that createMails builds,
     * so it must be set before send.
     */
    private MailRecipient sender;
    private Application application;
    
    
    public CollectedMailsImpl( Application application, MailRecipient sender ) {
        
        this.application = application;
        this.sender = sender;
        
    }
    
    
    @Override
    public void setSender( MailRecipient sender ) {
        
        this.sender = sender;
        
    }
    
    
    @Override
    public void add( MailRecipient recipient, String subject, String subTitle, String messagePart ) {
        
        // Each text is merged for this particular recipient, so the same template can read
        // differently for each one. A null text becomes an empty string, which means a null
        // subject or subtitle is stored under the key "".
        subject = mergeText( application, recipient, subject );
        subTitle = mergeText( application, recipient, subTitle );
        messagePart = mergeText( application, recipient, messagePart );
        
        addInternal( recipient, subject, subTitle, messagePart );
        
    }
    
    
    /**
     * The whole Fileset is stored as one part; createMails later attaches each file in it
     * separately.
     */
    @Override
    public void add( MailRecipient recipient, String subject, String subTitle, Fileset files ) {
        
        subject = mergeText( application, recipient, subject );
        subTitle = mergeText( application, recipient, subTitle );
        
        addInternal( recipient, subject, subTitle, files );
        
    }
    
    
    @Override
    public void add( MailRecipient recipient, String subject, String subTitle, DocumentLink reference ) {
        
        subject = mergeText( application, recipient, subject );
        subTitle = mergeText( application, recipient, subTitle );
        
        addInternal( recipient, subject, subTitle, reference );
        
    }
    
    
    /**
     * Only String parts are merged as templates, and all other parts are stored unchanged. A
     * content with no parts adds nothing at all, not even an empty subject entry for the
     * recipient.
     */
    @Override
    public void add( MailContent content ) {
        
        MailRecipient recipient = content.getRecipient();
        String subject = mergeText( application, recipient, content.getSubject() );
        String subTitle = mergeText( application, recipient, content.getSubTitle() );
        
        for ( Object part : content.getParts() ) {
            
            if ( part instanceof String ) {
                
                String text = mergeText( application, recipient, (String)part );
                
                addInternal( recipient, subject, subTitle, text );
                
            } else {
                
                addInternal( recipient, subject, subTitle, part );
                
            }
            
        }
        
        
    }
    
    
    @Override
    public Set<MailRecipient> getRecipients() {
        
        // This returns the map's live key set, so it reflects any adds made after the call.
        return recipients.keySet();
        
    }
    
    
    @Override
    public Set<String> getSubjects( MailRecipient user ) {
        
        // If nothing was added for the recipient, the map lookup yields null and this throws
        // NullPointerException, so callers should pass recipients taken from getRecipients.
        return recipients.get( user ).keySet();
        
    }
    
    
    @Override
    public Set<String> getSubTitles( MailRecipient user, String subject ) {
        
        return recipients.get( user ).get( subject ).keySet();
        
    }
    
    
    @Override
    public List<Object> getMessageParts( MailRecipient user, String subject, String subTitle ) {
        
        // The list returned is the stored one, so changing it changes what createMails will send.
        return recipients.get( user ).get( subject ).get( subTitle );
        
    }
    
    
    /**
     * Counts subtitle entries across all subjects: subject A with subtitles x and y, plus subject
     * B with z, gives 3. createMails switches to the catalog layout whenever this count is above
     * 1.
     */
    @Override
    public int totalSubTitles( MailRecipient user ) {
        
        int result = 0;
        
        for ( String subject : getSubjects( user ) ) {
            
            result += getSubTitles( user, subject ).size();
            
        }
        
        return result;
        
    }
    
    
    /**
     * Each missing level is created on demand, so the first part for a new recipient, subject or
     * subtitle creates its map or list. Later parts with the same keys are appended to the same
     * list in call order, and duplicate parts are kept.
     */
    private void addInternal( MailRecipient recipient, String subject, String subTitle, Object messagePart ) {
        
        SortedMap<String,SortedMap<String,List<Object>>> subjects = recipients.get( recipient );
        if ( subjects == null ) {
            subjects = new TreeMap<>();
            recipients.put( recipient, subjects );
        }
        
        SortedMap<String, List<Object>> subTitles = subjects.get( subject );
        if ( subTitles == null ) {
            subTitles = new TreeMap<>();
            subjects.put( subject, subTitles );
        }
        
        List<Object> parts = subTitles.get( subTitle );
        if ( parts == null ) {
            parts = new ArrayList<>();
            subTitles.put( subTitle, parts );
        }
        
        parts.add( messagePart );
        
    }
    
    
    /**
     * The template data holds the application under "application" and the recipient's caption
     * under "user". The merged string is returned.
     */
    private static String mergeText( Application application, MailRecipient recipient,
            String text ) {
        
        if ( text == null ) return "";

        Map<String,Object> data = new HashMap<>();
        data.put( "application", application );
        data.put( "user", recipient.getCaption( application ) );
        
        return VelocityUtils.mergeString( application, text, data );
        
    }
    
    
    @Override
    public void send( SystemConfig systemConfig, DirectoryService directoryService,
            SymbolicNames symbolicNames, Log log ) {
        
        // The mailer is looked up once per call, and the mails are sent one after another in the
        // order createMails built them. The collected data is not cleared afterwards.
        BsmMailer mailSender = Server.getServer().getComponentOfType( BsmMailer.class );
        
        List<Mail> mails = createMails( systemConfig, directoryService, symbolicNames, log );
        Iterator<Mail> i = mails.iterator();
        while ( i.hasNext() ) {
            
            Mail mail = i.next();
            mailSender.send( mail, log );
            
        }
        
    }
    
    
    /**
     * Builds one mail per recipient. The mail subject is the single subject when there is only
     * one, and otherwise a translated generic caption. Plain layout puts subtitles and texts into
     * one body part; catalog layout puts a linked list of subtitles into the header and the texts
     * into anchored detail sections.
     */
    private List<Mail> createMails( SystemConfig systemConfig, DirectoryService directoryService,
            SymbolicNames symbolicNames, Log log ) {
        
        List<Mail> mails = new ArrayList<>();
        Captions captions = Captions.getInstance();
        Locale locale = application.getLocale();
        
        // The counter is not reset for each recipient, so a second recipient's anchors continue
        // numbering where the first recipient's stopped.
        int catalogIndex = 0;    // mail catalogs receive unique anchor names within a mail

        for ( MailRecipient recipient : getRecipients() ) {
            
            // create translator for mail recipient
            User user = recipient.getUser();
            // Captions use the user's language, falling back to the application language when
            // there is no user or no language. The locale is always the application's.
            String language = null;
            if ( user != null ) {
                language = user.getLanguage();
            }
            if ( language == null ) language = application.getLanguage();
            Translator translator = new SimpleTranslator( language, captions, locale );
        
            Set<String> subjects = getSubjects( recipient );
            // For example, one subject with two subtitles gives a count of 2, so this recipient
            // gets the catalog layout.
            boolean useCatalog = totalSubTitles( recipient ) > 1;
            
            String globalSubject = "";
            if ( subjects.size() == 1 ) {
                globalSubject = subjects.iterator().next();
            } else {
                globalSubject = translator.getCaption( "TimedActions", "Projectile MetaMail" );
            }
            
            MailEnvelope envelope = new SimpleMailEnvelope( sender );
            envelope.setReplyTo( sender );
            envelope.addRecipient( recipient );
            Mail mail = new SimpleMail( application, envelope, globalSubject, (byte)1 );
            
            // mailBody is used only in the plain layout. header and catalog are used only in the
            // catalog layout, where they are joined into one part at the end.
            StringList mailBody = new StringList( "\n$eml$<br>\n" );
            StringList catalog = new StringList( "\n$eml$<br>\n" );
            StringList header = new StringList( "\n$eml$<br>\n" );
            header.add( translator.getCaption( "TimedActions", "Projectile Mail Catalog" ) );
            header.add( translator.getCaption( "TimedActions", "Messages about the following subjects have been created for you" ) + ":" );
            
            // When this property converts to true, attachments in the plain layout are buffered
            // and added after the body part. Otherwise they are added to the mail at once, which
            // places them ahead of the body.
            boolean sortMailParts = Value.toBoolean( System.getProperty( "mail.parts.referencesAfterBody", "1" ) );
            List<MailPart> parts = new ArrayList<>();
            
            for ( String subject : subjects ) {

                // The header is filled in both layouts, but it is only put into the mail in the
                // catalog layout.
                header.add( "" );
                header.add( subject );
                for ( String subTitle : getSubTitles( recipient, subject ) ) {
                    
                    if ( !useCatalog ) {
                        
                        mailBody.add( subTitle );
                        for ( Object mailPart : getMessageParts( recipient, subject, subTitle ) ) {
                            // In the plain layout, each subtitle is followed by its text parts.
                            // Parts that are not a String, File, Fileset or DocumentLink are
                            // ignored.
                            if ( mailPart instanceof String ) {
                                mailBody.add( (String)mailPart );
                            } else if ( mailPart instanceof File ) {
                                // A failure to build or add a file part is logged, and the
                                // remaining parts are still processed.
                                try {
                                    if ( sortMailParts ) {
                                        parts.add( new MailPart( (File)mailPart ) );
                                    } else {
                                        mail.addPart( new MailPart( (File)mailPart ) );
                                    }
                                } catch ( Exception ex ) {
                                    logger.error( ex.getMessage(), ex );
                                }
                            } else if ( mailPart instanceof Fileset ) {
                                Fileset fileset = (Fileset)mailPart;
                                // Each file is handled in its own try, so one failing file does
                                // not stop the others in the same Fileset.
                                for ( int i = 0; i < fileset.size(); i++ ) {
                                    try {
                                        File file = fileset.get( i );
                                        if ( sortMailParts ) {
                                            parts.add( new MailPart( file ) );
                                        } else {
                                            mail.addPart( new MailPart( file ) );
                                        }
                                    } catch ( Exception ex ) {
                                        logger.error( ex.getMessage(), ex );
                                    }
                                }
                            } else if ( mailPart instanceof DocumentLink ) {
                                if ( sortMailParts ) {
                                    parts.add( new MailPart( (DocumentLink)mailPart ) );
                                } else {
                                    mail.addPart( new MailPart( (DocumentLink)mailPart ) );
                                }
                            }
                        }
                        
                    } else {
                        
                        
                        // catalogue link to each subtitle
                        // ...............................

                        String linkName = subject + "_" + ( catalogIndex++ );
                        
                        // For subject "Tasks" and counter 0, the name is "Tasks_0". The header
                        // gets anchor Tasks_0_top and a link to Tasks_0_detail, and the detail
                        // section links back to Tasks_0_top. The subject is used in the name
                        // unchanged.
                        header.add( "$eml$<a name=\"" + linkName + "_top\" >" );
                        header.add( "$eml$<a href=\"#" + linkName + "_detail\" >" + subTitle + "</a>" );
                        
                        catalog.add( "" );
                        catalog.add( "$eml$<hr><a name=\"" + linkName + "_detail\">" );
                        catalog.add( subTitle );
                        catalog.add( "" );
                        
                        // In the catalog layout, attachments are added directly regardless of
                        // sortMailParts, so they end up ahead of the catalog part added below.
                        // Every part that is not a File, Fileset or DocumentLink is cast to String
                        // and added as text.
                        for ( Object mailPart : getMessageParts( recipient, subject, subTitle ) ) {
                            if ( mailPart instanceof File ) {
                                try {
                                    mail.addPart( new MailPart( (File)mailPart ) );
                                } catch ( Exception ex ) {
                                    logger.error( ex.getMessage(), ex );
                                }
                            } else if ( mailPart instanceof Fileset ) {
                                Fileset fileset = (Fileset)mailPart;
                                for ( int i = 0; i < fileset.size(); i++ ) {
                                    try {
                                        File file = fileset.get( i );
                                        mail.addPart( new MailPart( file ) );
                                    } catch ( Exception ex ) {
                                        logger.error( ex.getMessage(), ex );
                                    }
                                }
                            } else if ( mailPart instanceof DocumentLink ) {
                                mail.addPart( new MailPart( (DocumentLink)mailPart ) );
                            } else {
                                catalog.add( (String)mailPart );
                            }
                        }
                        // link back
                        catalog.add( "" );
                        catalog.add( "$eml$<a href=\"#" + linkName + "_top\" >" +
                                translator.getCaption( "TimedActions","Back to List" ) + "</a>" );
                        
                        
                    }
                    
                }
                
            }
            
            if ( useCatalog ) {

                // add catalog, if any
                // ...................
                
                catalog.add( "" );
                // The header and the catalog become a single body part, with the header first.
                mail.addPart( new MailPart( header.toString() + "\n" + catalog.toString(), true ) );
                
            } else {
                
                // The body goes in first, and then any buffered attachments follow in the order
                // they were collected; each failed add is logged and skipped.
                mail.addPart( new MailPart( mailBody.toString(), true ) );
                
                for ( MailPart part : parts ) {
                    
                    try {
                        mail.addPart( part );
                    } catch ( Exception ex ) {
                        logger.error( ex.getMessage(), ex );
                    }
                    
                }
                
            }
            
            mails.add( mail );
            
        }
        
        return mails;
        
    }
    
    
}
