package com.cyteto.v20.mail.mail2.recipient;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

/**
 * The e-mail address of an entity (e.g. an employee or contact document): the address of the user
 * that the directory maps to the entity. It is stored as the link to the entity.
 */
public class EntityBasedExternalRecipient extends EMailRecipient {

  private DocumentLink entity;


  /**
   * @param directoryService
   * @param clientId
   * @param entity
   */
  public EntityBasedExternalRecipient( DirectoryService directoryService, String clientId, DocumentLink entity ) {
    super( findEMail( directoryService, clientId, entity ) );
    this.entity = entity;
  }


  private static String findEMail( DirectoryService directoryService, String clientId, DocumentLink entity ) {
    User user = directoryService.getUser( clientId, entity );
    return user == null ? null : user.getEmail();
  }


  @Override
  public Value getPersistentAddress() {
    return new Value( entity );
  }

}
