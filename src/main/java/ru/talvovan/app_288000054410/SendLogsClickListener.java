/*
 * Handles clicks on the report link. It builds a tagged message from the activity and the dialog
 * text, then hands it to ErrorReporter together with two runnables that swap the link and the
 * progress views.
 */
package ru.talvovan.app_288000054410;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.StringUtils;

import app.ui.ErrorReporter;

class SendLogsClickListener implements View.OnClickListener
        {
final AppCompatActivity context;
final String message;
final TextView linkToLog;
final RelativeLayout llImg;

SendLogsClickListener(AppCompatActivity context, String info, TextView linkToLog, RelativeLayout llImg)
        {
        this.context = context;
        this.message = info;
        this.linkToLog = linkToLog;
        this.llImg = llImg;
        }

@Override
public void onClick(View v)
        {
        String tag = "no_info";

        // a null context throws here and leaves "no_info"
        try
        {
        // The cast requires a BaseActivity; any failure keeps the "no_info" tag.
        tag = context != null ? ((BaseActivity)context).getTag() : context.toString();
        }
        catch (Exception ex)
        {
        }

        // Example: tag "main" with a null message gives "main>error_dlg:(null)".
        String msg = String.format("%s>error_dlg:%s", tag, StringUtils.orDefault(message, "(null)"));

        ErrorReporter.sendReport(context,  msg, "отчета", false, new HideSendLogsProgress(this), new ShowSendLogsProgress(this));
        }
        }
