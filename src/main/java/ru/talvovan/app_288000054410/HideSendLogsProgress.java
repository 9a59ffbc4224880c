/*
 * Runnable whose run hides its listener's report link and shows the progress layout in its place.
 */
package ru.talvovan.app_288000054410;

class HideSendLogsProgress implements Runnable
        {
final SendLogsClickListener parent;
HideSendLogsProgress(SendLogsClickListener parent)
        {
        this.parent = parent;
        }

@Override
public void run()
        {
            DialogActivity.setSendLogsVisible(true, parent.linkToLog, parent.llImg);
        }
        }
