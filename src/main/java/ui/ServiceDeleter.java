/*
 * Deletes a service on the server, optionally after a yes/no dialog. deleteService returns at once
 * for a null service and, when asking, for a dead activity; otherwise it either shows a dialog
 * whose positive button calls send, or calls send directly. send posts the service's type and id
 * to the delete endpoint and lets ServerSync.RESYNC run after a success. It shows a toast only
 * when showResult is set and the activity is still alive when the response comes.
 */
package ui;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.core.ServerRequest;
import app.core.ServerResponse;
import app.core.ServerSync;
import model.ElementCodec;
import ru.talvovan.app_288000054410.BaseActivity;

/**
 * Removes a service from the user's services on the server, after asking when askFirst is set;
 * on success the store is synced. showResult tells the user how it went (a toast headed by the
 * caption).
 */
public class ServiceDeleter {

    public static void deleteService(final ElementCodec service, final BaseActivity activity, boolean askFirst,
                                     final String caption, final boolean showResult) {
        if (service == null) {
            return;
        }
        if (askFirst) {
            // The dialog needs a live activity to attach to; without asking, the activity is
            // checked only when the response comes.
            if (!BaseActivity.isAlive(activity)) {
                return;
            }
            new AlertDialog.Builder(activity).setTitle(caption).setMessage("Удалить сервис?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            send(service, activity, caption, showResult);
                        }
                    })
                    .setNegativeButton("Нет", null).show();
            return;
        }
        send(service, activity, caption, showResult);
    }

    static void send(ElementCodec service, final BaseActivity activity, final String caption, final boolean showResult) {
        new ServerRequest("/api/services/delete", null, new ServerRequest.Listener() {
            @Override
            public void onResponse(ServerResponse response) {
                // The response can arrive after the screen has closed, so the activity is checked
                // again before a toast is made.
                if (showResult && BaseActivity.isAlive(activity)) {
                    String text = response.isSuccess() ? "Сервис удален" : "Сервис не удален: " + response.error;
                    Toast.makeText(activity, caption == null ? text : caption + ": " + text, Toast.LENGTH_SHORT).show();
                }
            }
        }).param("type", service.getType()).param("id", service.getId()).afterSuccess(ServerSync.RESYNC).send();
    }
}
