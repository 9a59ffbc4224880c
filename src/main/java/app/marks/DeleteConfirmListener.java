/*
 * Starts a DownloadStore.DeleteTask for the confirmed item when the dialog reports result 2; any
 * other result leaves the item alone.
 */
package app.marks;

import app.ui.DownloadStore;

class DeleteConfirmListener implements ru.talvovan.app_288000054410.utils.DialogInfo.ConfirmCallback {
    final DeleteClickListener outer;

    DeleteConfirmListener(DeleteClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onResult(ru.talvovan.app_288000054410.utils.DialogInfo dialogInfo, int result) {
        if (result == 2) {
            // The tag from newTaskTag registers the task as pending, so
            // WebDavFilesView.handleMessage accepts its result and reports the deletion.
            DownloadStore.DeleteTask task = new DownloadStore.DeleteTask(outer.item.url, outer.outer.owner.sessionId,
                    outer.outer.owner.activity.getTaskOwner(),
                    outer.item.folder,
                    outer.outer.owner.newTaskTag());
            task.execute(new Void[0]);
        }
    }
}
