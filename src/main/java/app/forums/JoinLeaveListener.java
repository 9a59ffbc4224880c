package app.forums;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.core.ServerSync;
import app.state.ElementAccess;
import app.ui.EntityJoinDialog;
import model.ElementCodec;

/**
 * The "join" / "leave" item of a channel's menu: asks in EntityJoinDialog (with the subscription
 * box), then runs the fragment's join/leave request and syncs the store; the result comes back as
 * message 155.
 */
class JoinLeaveListener implements View.OnClickListener {

    final ForumsFragment fragment;
    final ElementCodec element;
    final boolean doJoin;

    JoinLeaveListener(ForumsFragment fragment, ElementCodec element, String text, boolean doJoin) {
        this.fragment = fragment;
        this.element = element;
        this.doJoin = doJoin;
    }

    @Override
    public void onClick(View v) {
        if (element == null || !(fragment.getActivity() instanceof AppCompatActivity)) {
            return;
        }
        EntityJoinDialog.showEntityJoinDialog((AppCompatActivity) fragment.getActivity(), element.getTitle(), doJoin,
                ElementAccess.isSubscribed(element), new EntityJoinDialog.JoinActionListener() {
                    @Override
                    public void onConfirm(boolean subscribeToEntity) {
                        fragment.new EntityEntryTask(element, doJoin, subscribeToEntity) {
                            @Override
                            protected Void doInBackground(Void... params) {
                                super.doInBackground(params);
                                // The store follows the server's new membership / subscription.
                                ServerSync.run();
                                return null;
                            }
                        }.execute();
                    }
                });
    }
}
