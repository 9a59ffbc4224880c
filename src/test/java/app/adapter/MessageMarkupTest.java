/*
 * Gives a MessageListAdapter one MessageItem whose text holds the chat markup, then checks what
 * getView fills in on that item. It checks the quote's text and sender, the attachments parsed
 * from the files_json block, and the text left once the markup is taken out. The markup is parsed
 * while the row is built, so each test calls getView on position 0 before it reads the item's
 * fields. Both tests build a full ContactsMainMenuActivity so the adapter has a context.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import logging.Logger;
import ru.talvovan.app_288000054410.ContactsMainMenuActivity;

/** The chat's message markup as the chat list reads it: a quote header and body, files, the text. */
@RunWith(RobolectricTestRunner.class)
public class MessageMarkupTest {

    @Test
    public void aQuoteAndFilesAreTakenOutOfTheText() {
        ContactsMainMenuActivity activity = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        MessageItem item = new MessageItem();
        item.groupId = 1001;
        item.id = 2;
        item.senderId = 1001;
        // The quote's sender field is written as type:id, and quoteSender's id must come out as
        // 1002. The files_json block carries one file, whose name and size must come back as the
        // first attachment.
        item.text = "[quote msgid=1002:1;sender=2:1002;date=1781000100]Привет![/quote]Спасибо, посмотрю."
                + "[files_json]{\"files\":[{\"file_name\":\"report.pdf\",\"file_ext\":\"pdf\",\"file_size\":20480,"
                + "\"file_url\":\"/files/report.pdf\",\"file_info_url\":\"\",\"file_delete\":\"\"}]}[/files_json]";
        ArrayList<MessageItem> items = new ArrayList<>();
        items.add(item);
        ListView list = new ListView(activity);
        MessageListAdapter adapter = new MessageListAdapter(activity, list, items, new Logger.ElementKey.MessageIdSet(),
                null, null, null, 1002, null, null, null, null);
        adapter.getView(0, null, list);
        assertEquals("Привет!", item.quoteText.toString());
        assertEquals(1002, item.quoteSender.getId());
        assertEquals("report.pdf", item.attachments.get(0).name);
        assertEquals(20480, item.attachments.get(0).size);
        assertTrue(item.renderedText.toString().startsWith("Спасибо, посмотрю."));
    }

    @Test
    public void aQuoteWithoutAMessageIdIsBound() {
        ContactsMainMenuActivity activity = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        MessageItem item = new MessageItem();
        item.groupId = 1001;
        item.id = 3;
        item.senderId = 1001;
        // The same markup, but with no msgid in the quote header: the quote must still be taken
        // out of the text, and what follows it must lead the rendered text.
        item.text = "[quote sender=2:1002;date=1781000100]Привет![/quote]Ок";
        ArrayList<MessageItem> items = new ArrayList<>();
        items.add(item);
        ListView list = new ListView(activity);
        MessageListAdapter adapter = new MessageListAdapter(activity, list, items, new Logger.ElementKey.MessageIdSet(),
                null, null, null, 1002, null, null, null, null);
        adapter.getView(0, null, list);
        assertEquals("Привет!", item.quoteText.toString());
        assertTrue(item.renderedText.toString().startsWith("Ок"));
    }
}
