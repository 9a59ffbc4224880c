package app.ui;

import android.widget.Toast;

import app.core.ServerRequest;
import app.core.ServerResponse;
import app.core.ServerSync;
import model.ElementCodec;
import ru.talvovan.app_288000054410.BaseActivity;
import ui.ServiceDeleter;

/**
 * Adds a channel's service to the user's services on the server (/api/services/add, then a sync)
 * or removes it (ServiceDeleter); showResult tells the user how it went, in a toast headed by the
 * caption. Subscribing to a channel is ChannelActions.showConfirm.
 */
public class SubscriptionDialogs {

    public static void toggleService(ElementCodec element, final BaseActivity activity, boolean add,
                                     final String caption, final boolean showResult) {
        if (element == null) {
            return;
        }
        if (!add) {
            ServiceDeleter.deleteService(element, activity, false, caption, showResult);
            return;
        }
        new ServerRequest("/api/services/add", null, new ServerRequest.Listener() {
            @Override
            public void onResponse(ServerResponse response) {
                if (showResult && BaseActivity.isAlive(activity)) {
                    String text = response.isSuccess() ? "Сервис добавлен" : "Сервис не добавлен: " + response.error;
                    Toast.makeText(activity, caption == null ? text : caption + ": " + text, Toast.LENGTH_SHORT).show();
                }
            }
        }).param("type", element.getType()).param("id", element.getId()).afterSuccess(ServerSync.RESYNC).send();
    }
}
