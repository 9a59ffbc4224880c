/*
 * Holds the contact and the group it is listed in. A click opens the move dialog only when the
 * contact is set and BaseActivity.isAlive accepts the activity. The dialog's callback turns its
 * answer into a ContactActions request: action 0 removes the contact from the group, action 1
 * moves it, and any other action sends nothing. Each request that is made replaces a static soft
 * reference in ContactListFragment.
 */
package app.forums;

import android.view.View;

import java.lang.ref.SoftReference;

import app.core.ServerRequest;
import app.model.ContactActions;
import app.ui.MoveContactsDialog;
import model.ElementCodec;
import ru.talvovan.app_288000054410.BaseActivity;

/**
 * The contact menu's "move to group" entry: asks in MoveContactsDialog where the contact goes
 * (another group, a new group, or out of the contacts) and sends that to the server; the request
 * is kept in ContactListFragment, which reports its result.
 */
class MoveUserToGroupListener implements View.OnClickListener {
    private final UserMenuClickListener menu;
    private final ElementCodec contact;
    private final ElementCodec group;

    MoveUserToGroupListener(UserMenuClickListener menu, ElementCodec contact, ElementCodec group) {
        this.menu = menu;
        this.contact = contact;
        this.group = group;
    }

    @Override
    public void onClick(View v) {
        final ContactListFragment fragment = menu.fragment;
        // The cast assumes the fragment's activity is a BaseActivity; isAlive then decides whether
        // the dialog may open.
        BaseActivity activity = (BaseActivity) fragment.getActivity();
        if (contact == null || !BaseActivity.isAlive(activity)) {
            return;
        }
        MoveContactsDialog.showMoveDialog(activity, contact.getId(), contact, group,
                new MoveContactsDialog.GroupChooseListener() {
                    @Override
                    public void onGroupChosen(int action, ElementCodec.ContactGroup chosen, String newGroup) {
                        ServerRequest request;
                        if (action == 0) {
                            request = ContactActions.removeContact(contact, group, fragment.getUiHandler(), null);
                            if (request != null) {
                                // Only a non-null request replaces the reference, so when no
                                // request is built the previous one stays kept.
                                ContactListFragment.deletedContactRef = new SoftReference<>(request);
                            }
                        } else if (action == 1) {
                            // A null chosen group means the newGroup text is passed to
                            // moveToNewGroup instead of an existing group.
                            request = chosen != null
                                    ? ContactActions.moveToGroup(contact, group, chosen, fragment.getUiHandler(), null)
                                    : ContactActions.moveToNewGroup(contact, group, newGroup, fragment.getUiHandler(), null);
                            if (request != null) {
                                ContactListFragment.movedContactRef = new SoftReference<>(request);
                            }
                        }
                    }
                });
    }
}
