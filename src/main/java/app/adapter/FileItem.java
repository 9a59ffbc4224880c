package app.adapter;

import app.ui.PathUtils;

/**
 * One row of the public files list: a WebDAV file or folder. The listed folder's own entry
 * (rootItem) becomes the "up" row: its URL is the folder above it.
 */
public class FileItem {
    public String url;
    public String name;
    public boolean folder;
    public boolean rootItem;
    /** Size in bytes (files up to 2 GB). */
    public int size;
    /** Last change, ms since 1970. */
    public long date;
    public String contentType;
    /** Whether the row's URL is the one given as selected (the session's top folder). */
    public boolean selected;

    public FileItem(String url, String title, boolean isFolder, boolean isRoot, String selectedUrl, long length, long lastModified, String contentType) {
        this.rootItem = isRoot;
        if (isRoot) {
            PathUtils.UrlBuilderParts parts = new PathUtils.UrlBuilderParts();
            parts.parse(url);
            url = parts.getParent();
        }
        this.url = url;
        this.name = title;
        this.folder = isFolder;
        this.size = (int) Math.min(Integer.MAX_VALUE, Math.max(0, length));
        this.date = lastModified;
        this.contentType = contentType;
        this.selected = PathUtils.isSameUrl(url, selectedUrl);
    }

    public boolean isDirectory() {
        return folder;
    }

    public boolean isParentEntry() {
        return rootItem;
    }
}
