/*
 * Parses trimmed login text of the form "x as y". Only when LoginAs grants access do x and y
 * become the login and the target login; otherwise the whole trimmed text stays the login and
 * there is no target.
 */
package com.cyteto.v20.access.password;

public class LoginParser {

  
  private String login;


  private String targetLogin;
  
  
  public LoginParser( String clientId, String login ) {
    
    parseLogin( clientId, login );
  }
  
  
  private void parseLogin( String clientId, String login ) {
    
    login = login.trim();
    
    this.login = login;
    
    // Splits at the first " as "; the 4 skips that separator.
    int i = login.indexOf( " as " );
    
    if( i != -1 ) {
      String guest = login.substring( 0, i );
      String host = login.substring( i + 4 );
      
      if( LoginAs.getInstance().hasAccess( clientId, guest, host ) ) {
        this.login = guest;
        this.targetLogin = host;
      }
    }
  }
  
  
  public boolean hasTargetLogin() {
    return targetLogin != null;
  }


  public String getLogin() {
    return login;
  }


  public String getTargetLogin() {
    return targetLogin;
  }
  
  
}
