package app.model;

import android.os.Handler;

import app.core.ServerRequest;
import app.core.ServerSync;
import model.ElementCodec;

/**
 * Server requests on the user's contacts: add a user to a contact group (an existing or a new
 * one), move a contact to another group, remove it. Each returns the request (message 15 with its
 * response goes to the handler); after a success the store is synced with the server.
 */
public class ContactActions {

    public static ServerRequest addToGroup(ElementCodec user, ElementCodec group, Handler handler, ServerRequest.Listener listener) {
        if (user == null || group == null) {
            return null;
        }
        return new ServerRequest("/api/contacts/add", handler, listener)
                .param("user", user.getId()).param("group", group.getId()).afterSuccess(ServerSync.RESYNC).send();
    }

    public static ServerRequest addToNewGroup(ElementCodec user, String groupName, Handler handler, ServerRequest.Listener listener) {
        if (user == null || groupName == null || groupName.trim().length() == 0) {
            return null;
        }
        return new ServerRequest("/api/contacts/add", handler, listener)
                .param("user", user.getId()).param("group_title", groupName.trim()).afterSuccess(ServerSync.RESYNC).send();
    }

    public static ServerRequest moveToGroup(ElementCodec user, ElementCodec from, ElementCodec to, Handler handler,
                                            ServerRequest.Listener listener) {
        if (user == null || from == null || to == null) {
            return null;
        }
        return new ServerRequest("/api/contacts/move", handler, listener)
                .param("user", user.getId()).param("from", from.getId()).param("to", to.getId()).afterSuccess(ServerSync.RESYNC).send();
    }

    /** Moves the contact from its group (from, or the group the store has) to a new group. */
    public static ServerRequest moveToNewGroup(ElementCodec user, ElementCodec from, String groupName, Handler handler,
                                               ServerRequest.Listener listener) {
        if (from == null && user instanceof Contact) {
            from = ((Contact) user).getGroup();
        }
        if (user == null || from == null || groupName == null || groupName.trim().length() == 0) {
            return null;
        }
        return new ServerRequest("/api/contacts/move", handler, listener)
                .param("user", user.getId()).param("from", from.getId()).param("to_title", groupName.trim())
                .afterSuccess(ServerSync.RESYNC).send();
    }

    public static ServerRequest removeContact(ElementCodec user, ElementCodec group, Handler handler, ServerRequest.Listener listener) {
        if (user == null || group == null) {
            return null;
        }
        return new ServerRequest("/api/contacts/remove", handler, listener)
                .param("user", user.getId()).param("group", group.getId()).afterSuccess(ServerSync.RESYNC).send();
    }
}
