package app.ui;

import android.os.Handler;
import android.widget.Toast;

import app.core.ServerRequest;
import app.core.ServerResponse;
import app.core.ServerSync;
import model.ElementCodec;
import ru.talvovan.app_288000054410.BaseActivity;

/**
 * Subscribes to or unsubscribes from a channel on the server (the entry action without join); on
 * success the store is synced, then the result goes to the handler (message 15), the listener and,
 * when asked, to the user as a toast headed by the caption.
 */
public class ChannelActions {

    public static ServerRequest showConfirm(ElementCodec channel, final BaseActivity activity, Handler handler,
                                            final boolean subscribe, final String caption,
                                            final ServerRequest.Listener listener, final boolean showResult) {
        if (channel == null) {
            return null;
        }
        return new ServerRequest("/api/entry", handler, new ServerRequest.Listener() {
            @Override
            public void onResponse(ServerResponse response) {
                if (showResult && BaseActivity.isAlive(activity)) {
                    String text = response.isSuccess()
                            ? (subscribe ? "Подписка на канал прошла успешно" : "Отписка от канала прошла успешно")
                            : (subscribe ? "Не удалось подписаться: " : "Не удалось отписаться: ") + response.error;
                    Toast.makeText(activity, caption == null ? text : caption + ": " + text, Toast.LENGTH_SHORT).show();
                }
                if (listener != null) {
                    listener.onResponse(response);
                }
            }
        }).param("minitel", channel.getMinitelId()).param("subscribe", subscribe ? 1 : 0)
                .afterSuccess(ServerSync.RESYNC).send();
    }
}
