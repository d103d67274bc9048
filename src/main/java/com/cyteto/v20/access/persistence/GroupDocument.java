/*
 * Maps between Group objects and "Group" documents in both directions. Built from a Group and a
 * datastore, it serves writes: createDocument fills a new template document from the group. Built
 * from a Document, it serves reads: getGroup builds the Group once and caches it. Member users and
 * groups are stored as document links. They become integer ids on read and are turned back into
 * links through AccessManager on write, and members that cannot be resolved are dropped either
 * way.
 */
package com.cyteto.v20.access.persistence;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.NewGroup;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ObjectToValueAdapter;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.util.StringToValueAdapter;

import java.util.HashSet;
import java.util.Set;

public class GroupDocument extends AccessDocument {

  /**
   * Used as the document type both in queries and in links to other groups.
   */
  public static final String DOCUMENT_TYPE = "Group";

  /**
   * Set by the writing constructor, or filled on the first getGroup call when built from a
   * document.
   */
  private Group group;

  
  

  public GroupDocument(Group group, Datastore datastore) {
    super(datastore);
    this.group = group;
  }


  public GroupDocument(Document document) {
    super(document);
  }


  /**
   * The first call builds the group from the document and later calls return the same object. With
   * the writing constructor it returns the group that was passed in.
   */
  public Group getGroup() {
    if (group == null) {
      group = createGroup();
    }
    return group;
  }
  

  @SuppressWarnings("deprecation")
  private Group createGroup() {

    String clientId = document.getClientId();

    Group g = new Group(document.intValue("Id"), clientId,
        document.getPrimaryKey());
    g.setIndividualAccessRights(document.getAccessRights());
    g.setName(document.stringValue("Name"));
    g.setDescription(document.stringValue("Description"));

    // Copying into HashSets collapses duplicate template names.
    g.setRelativeOfTemplates(new HashSet<String>(document.collectionValue(
        "RelativeOfTemplates").toStrings()));
    g.setFriendOfTemplates(new HashSet<String>(document.collectionValue(
        "FriendOfTemplates").toStrings()));

    g.setCreatableDocuments(new HashSet<String>(document.collectionValue(
        "CreatableDocuments").toStrings()));

    Application app = document.getApplication();

    Set<Integer> users = new HashSet<Integer>();
    // Each user link is resolved for this client, and its first key becomes the user id. A
    // DataNotFoundException skips that user, so the group lists only users found in its client.
    for (Value v : document.collectionValue("Users")) {
      DocumentLink dl = v.documentLinkValue();
      try {
        dl = Links.getNonStandardLink(app, clientId, dl);
        users.add(Value.toInt(dl.getKey(0)));
      } catch (DataNotFoundException e) {
        // user is not in this client
      }
    }
    g.setUsers(users);

    Set<Integer> groups = new HashSet<Integer>();
    for (Value v : document.collectionValue("Groups")) {
      DocumentLink dl = v.documentLinkValue();
      // A link for which RoleLink.forLink returns null is left out of the group's set.
      RoleLink rl = RoleLink.forLink(app, clientId, dl);
      if (rl != null) {
        groups.add(rl.getRoleId());
      }
    }
    g.setGroups(groups);

    // IsRole is always read. The fields below are read only when present, so otherwise the Group
    // keeps whatever its own defaults are.
    g.setIsRole(document.booleanValue("IsRole"));

    if (document.hasValue("IntroTemplate")) {
      g.setIntroTemplate(document.stringValue("IntroTemplate"));
    }
    if (document.hasValue("PortalTemplate")) {
      g.setPortalTemplate(document.stringValue("PortalTemplate"));
    }
    if (document.hasValue("ForceIntroTemplate")) {
      g.setForceIntroTemplate(document.booleanValue("ForceIntroTemplate"));
    }
    if (document.hasValue("ForcePortalTemplate")) {
      g.setForcePortalTemplate(document.booleanValue("ForcePortalTemplate"));
    }
    if(document.hasValue("PortalTemplates")) {
        g.setPortalTemplates(new HashSet<String>(document.collectionValue("PortalTemplates").toStrings()));
    }

    if(document.hasValue("Condition")) {
      // The condition is stored as a link, and only its first key is kept. A null link leaves the
      // condition unset.
      DocumentLink dl = document.documentLinkValue("Condition");
      if(dl!=null) {
        g.setCondition(dl.getKey(0));
      }
    }
    
    return g;
  }



  @Override
  protected Document createDocument() {

    // Builds a fresh document from this datastore's "Group" template for the group's client.
    Application app = datastore.getApplication();
    String clientId = group.getClientId();

    DocumentTemplate template = Templates.getTemplate(app, datastore.getName(),
        GroupDocument.DOCUMENT_TYPE);
    Document groupDocument = template.createNew(app, datastore, clientId);

    ObjectToValueAdapter adapter = new StringToValueAdapter();

    // Every plain Group, and a NewGroup already saved, writes its Id. An unsaved NewGroup writes
    // none, and DatastoreAccessPersister.insert reads the Id back from the document after insert.
    if (!(group instanceof NewGroup) || ((NewGroup) group).getSaved()) {
      groupDocument.setValue("Id", group.getId().intValue());
    }
    groupDocument.setValue("Name", group.getName());
    groupDocument.setValue("Description", group.getDescription());
    groupDocument.setAccessRights(group.getIndividualAccessRights());

    groupDocument.setValue("RelativeOfTemplates", new ValueList(
        group.getRelativeOfTemplates(), adapter));

    groupDocument.setValue("FriendOfTemplates", new ValueList(
        group.getFriendOfTemplates(), adapter));

    groupDocument.setValue("CreatableDocuments", new ValueList(
        group.getCreatableDocuments(), adapter));

    AccessManager accessManager = AccessManager.getInstance();

    ValueList users = new ValueList();
    // Each id is looked up in AccessManager within the same client, and an id with no user is
    // dropped. For example, ids {3, 9} with only user 3 known give a single link to Rights/User 3.
    for (Integer id : group.getUsers()) {
      User user = accessManager.getUserById(clientId, id);
      if (user != null) {
        DocumentLink dl = new DocumentLink("Rights",
            "User", new Value(user.getId().intValue()));
        users.add(dl);
      }
    }
    groupDocument.setValue("Users", users);

    ValueList groups = new ValueList();
    for (Integer id : group.getGroups()) {
      // Member groups follow the same rule, linking to Rights/Group by id.
      Group groupOfGroup = accessManager.getGroupById(clientId, id);
      if (groupOfGroup != null) {
        DocumentLink dl = new DocumentLink("Rights",
            GroupDocument.DOCUMENT_TYPE, new Value(
                groupOfGroup.getId().intValue()));
        groups.add(dl);
      }
    }
    groupDocument.setValue("Groups", groups);

    groupDocument.setValue("IsRole", group.isRole());

    // These fields are written only when the new document reports a value for them. For a freshly
    // created document, that depends on its template.
    if (groupDocument.hasValue("IntroTemplate")) {
      groupDocument.setValue("IntroTemplate", group.getIntroTemplate());
    }
    if (groupDocument.hasValue("PortalTemplate")) {
      groupDocument.setValue("PortalTemplate", group.getPortalTemplate());
    }
    if (groupDocument.hasValue("ForceIntroTemplate")) {
      groupDocument.setValue("ForceIntroTemplate",
          group.getForceIntroTemplate());
    }
    if (groupDocument.hasValue("ForcePortalTemplate")) {
      groupDocument.setValue("ForcePortalTemplate",
          group.getForcePortalTemplate());
    }
    if (groupDocument.hasValue("PortalTemplates")) {
        // The portal template names are copied one by one into a ValueList.
        ValueList ptsv=new ValueList();
        for(String t:group.getPortalTemplates()) {
            ptsv.add(t);
        }
        groupDocument.setValue("PortalTemplates",ptsv);
    }
    
    if (groupDocument.hasValue("Condition")) {
      groupDocument.setValue("Condition", group.getCondition());
    }

    return groupDocument;
  }
}
