/*
 * Runnable whose run shows its listener's report link again and hides the progress layout.
 */
package ru.talvovan.app_288000054410;

class ShowSendLogsProgress implements Runnable
        {
final SendLogsClickListener parent;
ShowSendLogsProgress(SendLogsClickListener parent)
        {
        this.parent = parent;
        }

@Override
public void run()
        {
            DialogActivity.setSendLogsVisible(false, parent.linkToLog, parent.llImg);
        }
}
