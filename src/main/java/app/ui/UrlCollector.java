package app.ui;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the image links of a mark or a message into its "[attachments]" block:
 * "[attachments][img]url[/img]...[/attachments]". A key given twice is kept once, in first order.
 */
public class UrlCollector {

    private final Map<String, String> urls = new LinkedHashMap<>();

    public static UrlCollector create() {
        return new UrlCollector();
    }

    public void add(String key, String url) {
        if (key == null || url == null || url.length() == 0 || urls.containsKey(key)) {
            return;
        }
        urls.put(key, url);
    }

    public boolean hasItems() {
        return !urls.isEmpty();
    }

    public String build() {
        StringBuilder text = new StringBuilder("[attachments]");
        for (String url : urls.values()) {
            text.append("[img]").append(url).append("[/img]");
        }
        return text.append("[/attachments]").toString();
    }
}
