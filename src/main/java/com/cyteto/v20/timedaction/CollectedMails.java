/*
 * Declares a store that groups mail content by recipient, then subject, then sub-title, so that
 * one run of an action can gather many messages and deliver them together. The add methods fill
 * it, the getters read the grouping back one level at a time, and send delivers what was gathered.
 * In the manager, one store is made per action run with a chosen sender, passed to every plugin
 * call, and then sent once after all users are done.
 */
package com.cyteto.v20.timedaction;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.SymbolicNames;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.util.Fileset;

import java.util.List;
import java.util.Set;

/**
 * Persists mails across applications.
 */
public interface CollectedMails {
    
    public void setSender( MailRecipient sender );
    
    public void add( 
      MailRecipient recipient, 
      String subject, 
      String subTitle, 
      String text );
    
    public void add( 
      MailRecipient recipient, 
      String subject, 
      String subTitle, 
      Fileset files );

    public void add( 
      MailRecipient recipient, 
      String subject, 
      String subTitle, 
      DocumentLink reference );
    
    public void add( MailContent dataPart );
    
    public Set getRecipients();

    public Set getSubjects( MailRecipient recipient );

    public int totalSubTitles( MailRecipient recipient );
    
    public Set getSubTitles( MailRecipient recipient, String subject );

    /**
     * Returns the parts stored under one recipient, subject and sub-title, as read from the three
     * levels above.
     */
    public List getMessageParts( MailRecipient recipient, String subject, String subTitle );
    
    
    
    /**
     * Delivers everything collected, using the given configuration, directory, symbolic names and
     * log.
     */
    public void send( 
      SystemConfig systemConfig,
      DirectoryService directoryService, 
      SymbolicNames symbolicNames, 
      Log log );

    
}
