package com.cyteto.v20.mail.mail2.recipient;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

/**
 * The user that the directory maps to an entity (e.g. an employee document). It is stored as the
 * link to the entity.
 */
public class EntityBasedInternalRecipient extends InternalMailRecipient {

  private DocumentLink entity;


  /**
   * @param clientId
   * @param directoryService
   * @param accessManager used when the directory knows no user for the entity: the entity key is
   *        then taken as user name
   * @param entity
   */
  public EntityBasedInternalRecipient( String clientId, DirectoryService directoryService,
      AccessManager accessManager, DocumentLink entity ) {
    super( findUser( clientId, directoryService, accessManager, entity ) );
    this.entity = entity;
  }


  private static User findUser( String clientId, DirectoryService directoryService,
      AccessManager accessManager, DocumentLink entity ) {
    User user = directoryService.getUser( clientId, entity );
    if ( user == null && accessManager != null && entity.getKeyCount() == 1 ) {
      user = accessManager.getUserByName( clientId, entity.getKey( 0 ) );
    }
    return user;
  }


  @Override
  public Value getPersistentAddress() {
    return new Value( entity );
  }

}
