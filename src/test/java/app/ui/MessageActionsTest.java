/*
 * Checks MessageActions as a bus: send delivers a Message to each registered Handler through its
 * looper, and unregister stops the delivery.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** A message sent on the bus reaches a registered screen handler, and no longer once it leaves. */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {

    @Test
    public void sendReachesRegisteredHandler() {
        final List<Message> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Copies the message, because Android recycles the original once it has been
                // handled.
                got.add(Message.obtain(msg));
                return true;
            }
        });
        MessageActions.register(handler);
        MessageActions.send(142, 2, 7, "item");
        // Delivery goes through the main looper's queue, so nothing arrives until the looper is
        // idled.
        ShadowLooper.idleMainLooper();
        assertEquals(1, got.size());
        assertEquals(142, got.get(0).what);
        assertEquals(7, got.get(0).arg2);
        assertEquals("item", got.get(0).obj);

        MessageActions.unregister(handler);
        MessageActions.send(142);
        ShadowLooper.idleMainLooper();
        // The count stays at 1, so the second send reached no handler.
        assertEquals(1, got.size());
    }
}
