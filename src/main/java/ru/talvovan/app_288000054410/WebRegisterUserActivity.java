/*
 * Supplies the handler for the registration reply of the web flow inherited from
 * WebAppUrlActivity. The handler parses the JSON reply and checks it step by step. It stores the
 * returned email, with a password if one is given, then closes the screen with RESULT_OK.
 * isRegistrationAllowed turns registration on for this screen.
 */
package ru.talvovan.app_288000054410;

import android.app.Activity;
import android.content.Intent;

import app.marks.WebRequest;

import app.util.StringUtils;

import app.ui.JsonUtils;
import app.ui.LogUtils;

import org.json.JSONObject;

public class WebRegisterUserActivity extends WebAppUrlActivity
{
    @Override
    public WebRequest.ResponseListener createAuthUrlHandler()
    {
        // The listener returns true only after credentials are stored and the activity is
        // finished; every failed check, and any exception, returns false.
        return new WebRequest.ResponseListener()
        {
            @Override
            public boolean handleAction(String response)
            {
                try {
                    // A reply that is not valid JSON throws here and ends in the catch below.
                    JSONObject obj = new JSONObject(response);

                    // A missing error_code reads as -1 and rejects the reply; any value of 0 or
                    // more passes this check.
                    int errorCode = JsonUtils.getInt(obj, "error_code", -1);
                    if (errorCode < 0) {
                        LogUtils.warn("WRUA", String.format("no error_code webReg.response = \"%s\"", StringUtils.orDefault(response, "(null)")));
                        return false;
                    }

                    String errorText = JsonUtils.getString(obj, "error_text", "");
                    // Any non-empty error_text rejects the reply.
                    if (errorText.length() > 0) {
                        LogUtils.warn("WRUA", String.format("no error_text webReg.response = \"%s\"", StringUtils.orDefault(response, "(null)")));
                        return false;
                    }

                    JSONObject data = JsonUtils.getObject(obj, "data", null);
                    if (data == null) {
                        LogUtils.warn("WRUA", String.format("no data webReg.response = \"%s\"", StringUtils.orDefault(response, "(null)")));
                        return false;
                    }

                    // Email is required, while an empty pwd still counts as a successful
                    // registration.
                    String email = JsonUtils.getString(data, "email", "");
                    String pwd = JsonUtils.getString(data, "pwd", "");

                    if (email.length() == 0) {
                        LogUtils.warn("WRUA", String.format("no email webReg.response = \"%s\"", StringUtils.orDefault(response, "(null)")));
                        return false;
                    }

                    // With no password, the normalized email is stored with an empty password and
                    // the screen closes with success.
                    if (pwd.length() == 0) {
                        BaseActivity.logStep("webReg.storeEmailAndExit");

                        email = StringUtils.normalize(email);

                        BaseActivity.storeCredentials(true, email, "", 0, "", "");

                        LogUtils.info("WRUA", String.format("webReg.email_store registration completed! email=%s pwd_length=0", email));

                        Intent intent = new Intent();
                        setResult(Activity.RESULT_OK, intent);
                        finish();

                        return true;
                    }

                    BaseActivity.logStep("webReg.storeLoginPasswordAndExit");

                    // Both values are normalized before storing, and the log records only the
                    // password length, never the password itself.
                    email = StringUtils.normalize(email);
                    pwd = StringUtils.normalize(pwd);

                    BaseActivity.storeCredentials(true, email, pwd, 0, "", "");

                    LogUtils.info("WRUA", String.format("webReg.login/pwd_store registration completed! email=%s pwd_length=%d", email, pwd.length()));

                    // An empty intent carries the success result; the credentials themselves were
                    // already stored above.
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();

                    return true;
                }
                catch (Exception e) {
                    // The exception is logged on its own and again with the raw response, then the
                    // method falls through to return false.
                    LogUtils.logException(e);
                    LogUtils.error("WRUA", String.format("!!! except webReg.register_user = \"%s\"", StringUtils.orDefault(response, "(null)")), e);
                }

                return false;
            }
        };
    }

    @Override
    public boolean isRegistrationAllowed()
    {
        // Always true, so this screen permits registration.
        return true;
    }

    @Override
    public String getDebugInfo()
    {
        // Prefixes the inherited debug text with this class name.
        return String.format("WebRegisterUserActivity>%s", super.getDebugInfo());
    }
}
