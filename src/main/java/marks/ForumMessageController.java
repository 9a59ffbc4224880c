/*
 * Composes one forum message for an element, posts it, and on success stores the server's copy
 * locally. The constructor fixes the action and, for a reply, swaps in the parent's ser/num when
 * they are given. bindViews must run before save or handleMessage, because both read the views it
 * stores. bindViews pre-fills the fields from the stored message. save checks the input, builds
 * and sends the request, and disables the button. handleMessage matches the answer to that pending
 * request, re-enables the button, and on success writes a local row and calls the finish listener.
 */
package marks;

import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.core.ServerRequest;
import app.core.ServerResponse;
import app.elements.ElementFactory;
import app.store.FeedMessages;
import core.CurrentUser;
import model.ElementCodec;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.utils.FlowLayout;

/**
 * Writes a feed message of an element: a new one (action 0), an edit of one's own message
 * (action 1: the message ser/num) or a reply to a message (action 2: the message answered). Save
 * sends it to the server; the message the server accepted is kept in the store and the screen
 * closes.
 */
public class ForumMessageController {

    /**
     * Action codes for the constructor. For any other value, getTitle falls back to the
     * new-message title, and save adds neither message fields nor parent fields.
     */
    public static final int ACTION_NEW = 0;
    public static final int ACTION_EDIT = 1;
    public static final int ACTION_REPLY = 2;

    /**
     * Called only after the server has accepted the message and the local row is saved, so the
     * host can close the screen.
     */
    public interface OnFinishListener {
        void onFinish();
    }

    private final BaseActivity activity;
    private final OnFinishListener finishListener;
    private final int action;
    private final ElementCodec element;
    private final int msgSer;
    private final int msgNum;
    private CheckBox important;
    private EditText subject;
    private EditText text;
    private TextView saveButton;
    /**
     * The request in flight, or null. handleMessage ignores any answer that does not match it and
     * clears it once matched.
     */
    private ServerRequest request;

    public ForumMessageController(BaseActivity activity, OnFinishListener finishListener, int action,
                                  int elementId, int elementType, int msgSer, int msgNum,
                                  int parentSer, int parentNum, int forumId, int topicId) {
        this.activity = activity;
        this.finishListener = finishListener;
        this.action = action;
        // element stays null when elementId is 0 or negative, and save then refuses to send.
        this.element = elementId > 0 ? ElementFactory.create(elementId, elementType) : null;
        // The activity passes the message answered or edited as msgSer/msgNum; a parent given
        // apart from it is the one answered.
        this.msgSer = action == ACTION_REPLY && parentSer > 0 ? parentSer : msgSer;
        // Example: a reply with msgSer=5, msgNum=7, parentSer=2, parentNum=9 answers message 2/9,
        // and with parentSer=0 it answers 5/7. Each half is chosen on its own, so parentSer=2 with
        // parentNum=0 gives 2/7.
        this.msgNum = action == ACTION_REPLY && parentNum > 0 ? parentNum : msgNum;
    }

    public String getTitle() {
        switch (action) {
            case ACTION_EDIT:
                return "Изменение сообщения";
            case ACTION_REPLY:
                return "Ответ на сообщение";
            default:
                return "Новое сообщение";
        }
    }

    public void bindViews(CheckBox important, TextView caption, EditText subject, EditText text,
                          ScrollView filesContainer, FlowLayout filesLayout, TextView saveButton) {
        this.important = important;
        this.subject = subject;
        this.text = text;
        this.saveButton = saveButton;
        // The attachment strip shows only if the layout already holds children when the views are
        // bound.
        filesContainer.setVisibility(filesLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        String where = element != null ? element.getTitle() : "";
        // A new message skips the lookup. For an edit or a reply, a missing row leaves the fields
        // as they are.
        FeedMessages.Row old = action == ACTION_NEW ? null : FeedMessages.find(msgSer, msgNum);
        if (action == ACTION_EDIT && old != null) {
            subject.setText(old.subject);
            text.setText(old.text);
            important.setChecked(old.important);
        } else if (action == ACTION_REPLY && old != null) {
            // A reply copies only the subject, with the prefix added unless the subject is empty;
            // the text is not copied.
            subject.setText(old.subject.length() > 0 ? "Re: " + old.subject : "");
        }
        caption.setText(getTitle() + (where.length() > 0 ? " · " + where : ""));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /** Sends the message; nothing is sent without an element or a text. */
    public boolean save() {
        String body = text.getText().toString().trim();
        // Edit and reply need a positive message number, and msgSer is not checked. The element is
        // checked first, so both failures show the same toast.
        if (element == null || (action != ACTION_NEW && msgNum <= 0)) {
            Toast.makeText(activity, "Канал не указан", Toast.LENGTH_LONG).show();
            return false;
        }
        if (body.length() == 0) {
            Toast.makeText(activity, "Введите текст сообщения", Toast.LENGTH_LONG).show();
            return false;
        }
        // The subject is trimmed and may be empty; the important flag is sent as 1 or 0.
        request = new ServerRequest("/api/forum/post", activity.getHandler(), null)
                .param("type", element.getType()).param("id", element.getId())
                .param("subject", subject.getText().toString().trim()).param("text", body)
                .param("important", important.isChecked() ? 1 : 0);
        if (action == ACTION_EDIT) {
            request.param("ser", msgSer).param("num", msgNum);
        } else if (action == ACTION_REPLY) {
            request.param("parent_ser", msgSer).param("parent_num", msgNum);
        }
        // The button stays disabled until handleMessage matches the answer, so a second tap cannot
        // post again while this request is pending.
        saveButton.setEnabled(false);
        request.send();
        return true;
    }

    /** The server's answer to the message sent: kept in the store, then the screen closes. */
    public boolean handleMessage(Message message) {
        // Returns false for other message codes, when nothing is pending, or when obj does not
        // equal the pending request, so other handlers can take the message.
        if (message.what != ServerRequest.MESSAGE_RESPONSE || request == null || !request.equals(message.obj)) {
            return false;
        }
        ServerResponse response = (ServerResponse) message.obj;
        // The pending request is cleared first, so a repeated delivery of the same answer is
        // ignored.
        request = null;
        saveButton.setEnabled(true);
        if (!response.isSuccess()) {
            // On failure the fields keep their text and the button is enabled again, so the user
            // can retry.
            Toast.makeText(activity, "Сообщение не отправлено: " + response.error, Toast.LENGTH_LONG).show();
            return true;
        }
        // The local row is built from the fields as they are now. The server supplies only ser and
        // num, and optInt gives 0 for either one if it is absent.
        FeedMessages.Row msg = new FeedMessages.Row();
        msg.elementType = element.getType();
        msg.elementId = element.getId();
        msg.ser = response.data.optInt("ser");
        msg.num = response.data.optInt("num");
        msg.senderId = CurrentUser.getId();
        // Seconds since the epoch, cast to int.
        msg.date = (int) (System.currentTimeMillis() / 1000);
        msg.subject = subject.getText().toString().trim();
        msg.text = text.getText().toString().trim();
        msg.important = important.isChecked();
        if (action == ACTION_REPLY) {
            msg.parentSer = msgSer;
            msg.parentNum = msgNum;
        } else if (action == ACTION_EDIT) {
            // An edit keeps the original sender and parent from the stored row, replacing the
            // current user set above. If that row is gone, the current user stays as the sender.
            FeedMessages.Row old = FeedMessages.find(msgSer, msgNum);
            if (old != null) {
                msg.senderId = old.senderId;
                msg.parentSer = old.parentSer;
                msg.parentNum = old.parentNum;
            }
        }
        msg.save();
        Toast.makeText(activity, "Сообщение отправлено", Toast.LENGTH_SHORT).show();
        finishListener.onFinish();
        return true;
    }
}
