/*
 * Stores users and groups as documents in the datastore named "Rights" and loads them all into
 * lookup maps. loadUsersAndGroups queries every User and Group document across all clients, times
 * each query with UsageTracker, and fills the caller's maps. The write methods wrap the domain
 * object in a UserDocument or GroupDocument and call insert, update or delete. Inserts copy the
 * generated Id and primary key back onto the object. The *Was* methods relink a document to this
 * persister's datastore and convert it. The datastore is resolved lazily and cached only once the
 * server has started.
 */
package com.cyteto.v20.access.persistence;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.AccessPersister;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.GroupId;
import com.cyteto.v20.access.GroupName;
import com.cyteto.v20.access.NewGroup;
import com.cyteto.v20.access.NewUser;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.access.UserName;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.ShellApplication;
import com.cyteto.v20.application.management.UsageTracker;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.multiclient.impl.AllClients;

import java.io.Serializable;
import java.util.Map;

public class DatastoreAccessPersister implements AccessPersister, Serializable {


    private static final long serialVersionUID = 1L;

    /**
     * Used only to report user documents that have no name.
     */
    private static Logger logger = BSM.getLogger("bsm.access");

    /**
     * Stays null until the first getDatastore call made after the server has started.
     */
    private Datastore datastore;
    private Application application;


    /**
     * A null usersById skips both the user query and the filling of user maps, and a null
     * groupsById does the same for groups. The matching ByName map must be non-null when its ById
     * map is given. The maps are not cleared, and entries with equal keys replace earlier ones.
     */
    @Override
    public void loadUsersAndGroups(Map<UserId, User> usersById,
            Map<UserName, User> usersByName, Map<GroupId, Group> groupsById,
            Map<GroupName, Group> groupsByName) {


        CollectionDocument users = null;
        if (usersById != null) {

            // The start/stop pair brackets only the query, under the key
            // "AccessManager.LoadUsers".
            UsageTracker.getInstance().start("AccessManager." + "LoadUsers");

            Query uq = new Query();
            uq.setClientAccess(AllClients.ALL_CLIENTS);
            uq.setDocumentType("User");
            uq.setSpecialProperty("SQL_LoadAll", new Value(true));
            // Access control is switched off for this query. It covers all clients and asks for
            // every User document via the SQL_LoadAll property.
            uq.setAccessControl(false);
            users = getDatastore().query(uq);

            UsageTracker.getInstance().stop("AccessManager." + "LoadUsers");
        }

        CollectionDocument groups = null;
        if (groupsById != null) {

            UsageTracker.getInstance().start("AccessManager." + "LoadGroups");

            Query gq = new Query();
            gq.setClientAccess(AllClients.ALL_CLIENTS);
            gq.setDocumentType(GroupDocument.DOCUMENT_TYPE);
            gq.setSpecialProperty("SQL_LoadAll", new Value(true));
            gq.setAccessControl(false);
            groups = getDatastore().query(gq);

            UsageTracker.getInstance().stop("AccessManager." + "LoadGroups");
        }


        if (groups != null) {
            for (int i = 0; i < groups.getDocumentCount(); i++) {
                Document gd = groups.getDocument(i);
                // Group keys pair the document's client id with the group's id or name, so equal
                // ids in different clients stay apart.
                String clientId = gd.getClientId();
                Group g = new GroupDocument(gd).getGroup();
                groupsById.put(new GroupId(clientId, g.getId()), g);
                groupsByName.put(new GroupName(clientId, g.getName()), g);
            }
        }

        if (users != null) {
            for (int i = 0; i < users.getDocumentCount(); i++) {
                Document ud = users.getDocument(i);
                User u = new UserDocument(ud).getUser();
                // A user without a name goes into neither map. It is logged with a
                // RuntimeException so the log carries a stack trace and the document's debug text.
                if (u.getName() != null) {
                    usersById.put(new UserId(u), u);
                    usersByName.put(new UserName(u), u);
                } else {
                	logger.error("", new RuntimeException("Trying to add user without name: " + ud.debug()));
                }
            }
        }
    }


    @Override
    public void delete(User user) throws DatastoreException {
        new UserDocument(user, getDatastore()).delete();
    }


    @Override
    public void delete(Group group) throws DatastoreException {
        new GroupDocument(group, getDatastore()).delete();
    }


    @Override
    public void reload() {
    }


    @Override
    public void update(User user) throws DatastoreException {
        UserDocument ud = new UserDocument(user, getDatastore());
        ud.update();
        // Runs only if update did not throw, so a failed write leaves the user's change state as
        // it was. Group updates have no such step.
        user.setUnchanged();
    }


    @Override
    public void update(Group group) throws DatastoreException {
        GroupDocument gd = new GroupDocument(group, getDatastore());
        gd.update();
    }


    @Override
    public void insert(NewUser newUser) throws DatastoreException {

        UserDocument userDocument = new UserDocument(newUser, getDatastore());
        userDocument.insert();

        Document d = userDocument.getDocument();

        // The Id and primary key are read from the document after insert. setSaved(true) then
        // makes GroupDocument.createDocument write this Id on later saves of a NewGroup.
        newUser.assignId(d.intValue("Id"), d.getPrimaryKey());
        newUser.setSaved(true);
    }


    @Override
    public void insert(NewGroup newGroup) throws DatastoreException {

        GroupDocument groupDocument = new GroupDocument(newGroup,
                getDatastore());
        groupDocument.insert();

        Document d = groupDocument.getDocument();

        newGroup.assignId(d.intValue("Id"), d.getPrimaryKey());
        newGroup.setSaved(true);
    }


    /**
     * Detaches a document received from elsewhere and links it to the Rights datastore before
     * converting it. The other three *Was* methods follow the same steps.
     */
    public User userWasInserted(Document ud) {

        ud.unlink();
        ud.link(getDatastore());
        User result = new UserDocument(ud).getUser();
        return result;
    }


    public User userWasUpdated(Document ud) {

        ud.unlink();
        ud.link(getDatastore());
        User result = new UserDocument(ud).getUser();
        return result;
    }


    public Group groupWasInserted(Document gd) {

        gd.unlink();
        gd.link(getDatastore());
        Group result = new GroupDocument(gd).getGroup();
        return result;
    }


    public Group groupWasUpdated(Document gd) {

        gd.unlink();
        gd.link(getDatastore());
        Group result = new GroupDocument(gd).getGroup();
        return result;
    }


    /**
     * Before the server has started, each call fetches the datastore from the server without
     * caching. After that, the application's datastore is stored and reused.
     */
    private Datastore getDatastore() {
        if (datastore == null) {
            if (!Server.hasStarted()) {
                // not cached while the server is not started
                return Server.getServer().getDatastore("Rights");
            }
            datastore = getApplication().getDatastore("Rights");
        }
        return datastore;
    }


    private Application getApplication() {
        // A ShellApplication is created on first use and kept in the field.
        if (application == null) {
            application = new ShellApplication();
        }
        return application;
    }

}
