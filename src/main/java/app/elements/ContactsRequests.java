package app.elements;

import android.os.Handler;

import app.core.ServerRequest;
import app.core.ServerSync;
import model.ElementCodec;

/**
 * Server requests on the user's contact groups: move, rename, delete. Each returns the request
 * (kept by the screen to know its response, message 15 to the handler); after a success the store
 * is synced with the server before the response goes out.
 */
public class ContactsRequests {

    /**
     * up and edge as the group menu gives them: up + edge to the start, up one higher, !up one
     * lower, !up + edge to the end.
     */
    public static ServerRequest moveGroup(ElementCodec group, boolean up, boolean edge, Handler handler,
                                          ServerRequest.Listener listener) {
        if (group == null) {
            return null;
        }
        return new ServerRequest("/api/contacts/group/move", handler, listener)
                .param("group", group.getId()).param("up", up ? 1 : 0).param("edge", edge ? 1 : 0)
                .afterSuccess(ServerSync.RESYNC).send();
    }

    public static ServerRequest renameGroup(ElementCodec group, String title, Handler handler, ServerRequest.Listener listener) {
        if (group == null || title == null || title.trim().length() == 0) {
            return null;
        }
        return new ServerRequest("/api/contacts/group/rename", handler, listener)
                .param("group", group.getId()).param("title", title.trim()).afterSuccess(ServerSync.RESYNC).send();
    }

    /** Deletes the group with the contacts in it. */
    public static ServerRequest deleteGroup(ElementCodec group, Handler handler, ServerRequest.Listener listener) {
        if (group == null) {
            return null;
        }
        return new ServerRequest("/api/contacts/group/delete", handler, listener)
                .param("group", group.getId()).afterSuccess(ServerSync.RESYNC).send();
    }
}
