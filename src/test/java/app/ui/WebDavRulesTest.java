/*
 * Checks the URL and path rules that the shared files rely on. The first test builds a file URL
 * from a folder URL plus a raw name, then reads back the file's name, its parent and whether it
 * lies inside a folder. The second sets a static current user id and server URL, and builds each
 * context's folder chain, title and display name from them. The third feeds a WebDAV multistatus
 * body through WebDavListing.parse and checks which entries it keeps. In the second test both
 * statics must be set before any path is built.
 */
package app.ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import data.ContextPaths;
import helpers.WebDavListing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the public files rest on: URL building, folders' paths, the listing parser.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavRulesTest {

    @Test
    public void buildsAndComparesUrls() {
        PathUtils.UrlBuilderParts parts = new PathUtils.UrlBuilderParts();
        // The base keeps its trailing slash here, yet the appended name must still join as one
        // segment with no doubled slash in the built URL.
        parts.parse("http://127.0.0.1:8687/webdav/users/");
        parts.append("мой файл.txt");
        // The Cyrillic letters come out as percent-encoded UTF-8 bytes and the space as %20, while
        // the dot and the ASCII letters stay as they are.
        assertEquals("http://127.0.0.1:8687/webdav/users/%D0%BC%D0%BE%D0%B9%20%D1%84%D0%B0%D0%B9%D0%BB.txt", parts.build());
        // With true the name comes back decoded, exactly as it was appended.
        assertEquals("мой файл.txt", parts.getFileName(true));
        // The parent drops the last segment and has no trailing slash.
        assertEquals("http://127.0.0.1:8687/webdav/users", parts.getParent());

        PathUtils.UrlBuilderParts folder = new PathUtils.UrlBuilderParts();
        // The same folder written without the trailing slash, so the containment checks below must
        // not depend on it.
        folder.parse("http://127.0.0.1:8687/webdav/users");
        assertTrue(parts.isWithin(folder, false));
        // Containment is one-way: the folder does not count as inside its own file.
        assertFalse(folder.isWithin(parts, true));
        // Equal although one side ends in a slash and the other writes the space raw instead of as
        // %20.
        assertTrue(PathUtils.isSameUrl("http://127.0.0.1:8687/webdav/a%20b/", "http://127.0.0.1:8687/webdav/a b"));
    }

    @Test
    public void buildsTheFoldersOfEachFilesContext() {
        // Both statics are read when paths are built, so they are set first; the user id 7 appears
        // in the expected folder names below.
        core.CurrentUser.setId(7);
        ResourceStrings.setServerUrl("http://127.0.0.1:8687/webdav/");
        // With the third argument 2 the chain has three levels: the users root, the current user's
        // "7c" folder, then a folder named by the first argument, 42, inside it.
        assertEquals(Arrays.asList("http://127.0.0.1:8687/webdav/users", "http://127.0.0.1:8687/webdav/users/7c",
                "http://127.0.0.1:8687/webdav/users/7c/42"), ContextPaths.getPaths(42, 2, 2));
        // For the other cases only the deepest folder is checked: third argument 3 puts 42
        // straight under users, and third argument 4 with second argument 10 gives a groups folder
        // named 5.
        assertEquals("http://127.0.0.1:8687/webdav/users/42", last(ContextPaths.getPaths(42, 2, 3)));
        assertEquals("http://127.0.0.1:8687/webdav/groups/5", last(ContextPaths.getPaths(5, 10, 4)));
        // With third argument 7 the first argument plays no part and the last folder is the
        // current user's own, users/7; the title for that case is the fixed caption checked next.
        assertEquals("http://127.0.0.1:8687/webdav/users/7", last(ContextPaths.getPaths(42, 2, 7)));
        assertEquals("Мои файлы", ContextPaths.getTitle(42, 2, 7));
        // resolveUrl joins a server-relative path onto the server URL set above without doubling
        // the slash, and getDisplayName strips that same prefix back off.
        assertEquals("http://127.0.0.1:8687/webdav/users/7", ResourceStrings.resolveUrl("/users/7", 0));
        assertEquals("/users/7", ResourceStrings.getDisplayName("http://127.0.0.1:8687/webdav/users/7"));
    }

    /**
     * Returns the deepest folder of a chain; an empty list would throw IndexOutOfBoundsException.
     */
    static String last(ArrayList<String> paths) {
        return paths.get(paths.size() - 1);
    }

    @Test
    public void readsAListing() throws Exception {
        // Three responses: a collection, a file with size, date and type, and a path whose
        // propstat has status 404.
        String xml = "<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\">"
                + "<d:response><d:href>/webdav/docs/</d:href><d:propstat><d:prop><d:resourcetype><d:collection/></d:resourcetype>"
                + "</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>"
                + "<d:response><d:href>/webdav/docs/a%20b.pdf</d:href><d:propstat><d:prop><d:resourcetype/>"
                + "<d:getcontentlength>2048</d:getcontentlength><d:getlastmodified>Tue, 15 Dec 2026 10:00:00 GMT</d:getlastmodified>"
                + "<d:getcontenttype>application/pdf</d:getcontenttype></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>"
                + "<d:response><d:href>/webdav/docs/gone</d:href><d:propstat><d:prop/><d:status>HTTP/1.1 404 Not Found</d:status></d:propstat></d:response>"
                + "</d:multistatus>";
        // The second argument is the requested folder's URL; the hrefs in the body are
        // server-relative paths and come back as absolute URLs.
        ArrayList<WebDavListing.Entry> entries = WebDavListing.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                "http://127.0.0.1:8687/webdav/docs/");
        // The 404 response yields no entry, so only the folder and the file remain, in document
        // order.
        assertEquals(2, entries.size());
        assertTrue(entries.get(0).isCollection());
        // Once made absolute, the folder's own href keeps no trailing slash.
        assertEquals("http://127.0.0.1:8687/webdav/docs", entries.get(0).getUrl());
        WebDavListing.Entry file = entries.get(1);
        // name is the decoded last segment: %20 becomes a space.
        assertEquals("a b.pdf", file.name);
        assertEquals(2048, file.getContentLength());
        assertEquals("application/pdf", file.getContentType());
        // The HTTP date in GMT is converted to epoch milliseconds.
        assertEquals(1797328800000L, file.getLastModified());
    }
}
