package com.cyteto.v20.workflow.user;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.WorkflowUser;

/**
 * A voter outside the platform, known only by an address document and its email address. He can
 * only be reached by external mail.
 */
public class ExternalWorkflowUser implements WorkflowUser {

  private final String clientId;
  private final DocumentLink link;
  private final String name;
  private final String email;

  public ExternalWorkflowUser( String clientId, DocumentLink link, String name, String email ) {
    this.clientId = clientId;
    this.link = link;
    this.name = name;
    this.email = email;
  }

  /**
   * External users have no platform user id.
   */
  @Override
  public Integer getId() {
    return null;
  }

  @Override
  public Object getRealUser() {
    return null;
  }

  /**
   * The given name, else the email address.
   */
  @Override
  public String getName() {
    return name != null ? name : email;
  }

  @Override
  public String getEmail() {
    return email;
  }

  @Override
  public String getClientId() {
    return clientId;
  }

  /**
   * The link to the document describing the external user, as a value.
   */
  public Value getDocumentLink() {
    return new Value( link );
  }

  @Override
  public String describe( Application application ) {
    return name != null ? name : email;
  }

  @Override
  public boolean equals( Object o ) {
    return o instanceof ExternalWorkflowUser && link.equals( ( (ExternalWorkflowUser) o ).link );
  }

  @Override
  public int hashCode() {
    return link.hashCode();
  }

  @Override
  public String toString() {
    return describe( null ) + " <" + email + ">";
  }

}
