package com.cyteto.v20.gui.cgi.html;

/**
 * The action that an auto confirmable element submits when its content changes. The element
 * submits "Id_" + id + "." + action, the form that interactive tags read back from the request.
 */
public class AutoConfirmAction
{

  private String id;
  private String action;


  public AutoConfirmAction( String id, String action )
  {
    this.id = id;
    this.action = action;
  }


  /**
   * The id of the interactive tag that handles the action.
   */
  public String getId()
  {
    return id;
  }


  /**
   * The command passed to the interactive tag.
   */
  public String getAction()
  {
    return action;
  }

}
