/*
 * The entered name is appended to the parsed path of the open folder. A folder-creation task for
 * that address then starts under the owner's session with a fresh task tag; nothing happens when
 * no folder is open.
 */
package app.marks;

import app.ui.DownloadStore;
import app.ui.PathUtils;
import helpers.NamePromptDialog;

/**
 * Creates the folder named in the new-folder prompt inside the open folder.
 */
class PromptCallback implements NamePromptDialog.Callback {
    final FileMenuItemClickListener listener;

    PromptCallback(FileMenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onNameEntered(String name) {
        WebDavFilesView owner = listener.menu.owner;
        if (owner.currentPath == null) {
            return;
        }
        PathUtils.UrlBuilderParts folder = new PathUtils.UrlBuilderParts();
        folder.parse(owner.currentPath);
        folder.append(name);
        new DownloadStore.CreateFolderTask(folder.build(), owner.sessionId, owner.newTaskTag()).execute();
    }
}
