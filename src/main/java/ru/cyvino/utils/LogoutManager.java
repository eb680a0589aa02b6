/*
 * Ends the user's session in one of three ways: a local-only logout, a full logout that also calls
 * the server's logout and deletes stored announcements, or a confirmation dialog that leads to the
 * full one. Each path logs out through User, then starts StartActivity in a new task with the back
 * stack cleared and a "finish" extra.
 */
package ru.cyvino.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import ru.cyvino.FORAppApplication;
import ru.cyvino.R;
import ru.cyvino.User;
import ru.cyvino.activity.StartActivity;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.database.contentprovider.ProjectContentProvider;

public class LogoutManager {
    /**
     * Local logout only: no server call and no data deleted. Any Context works here, because
     * NEW_TASK lets startActivity run outside an activity.
     */
    public static void logoutNoServer(Context context) {
        User.getInstance().logout(context);
        Intent intent = new Intent(context, StartActivity.class);
        intent.putExtra("finish", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void logOutNoAlert(final Activity context) {
        // The server logout is requested before local state is cleared. Announcements are then
        // deleted from the content provider, and the calling activity finishes after StartActivity
        // is launched.
        AndroidAPIManager.getInstance(context).logout();
        User.getInstance().logout(context);
        context.getContentResolver().delete(ProjectContentProvider.ANNOUNCEMENTS_CONTENT_URI, null, null);
        Intent intent = new Intent(context, StartActivity.class);
        intent.putExtra("finish", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        context.finish();
    }

    public static void logOutWithAlert(final Activity context) {
        // An instance config request starts before the confirmation appears and runs whatever the
        // user picks. Its callback handles only request type -2.
        AndroidAPIManager.getInstance(context).getInstanceConfig(new RequestCallBack() {
            @Override
            public void onApiRequestResult(AndroidApiVolleyResponse result) {
                // A 301 or 302 sends the request again with the response extras and this same
                // callback, so chained redirects are followed until some other code arrives.
                if (result.getRequestType() == -2) {
                    Log.i("Login", "" + result.getMessage());
                    if (ResponseStatus.isSuccess(result.getCode())) {
                        if (FORAppApplication.getInstance().currentActivity instanceof StartActivity) {
                            ((StartActivity) FORAppApplication.getInstance().currentActivity).acceptInstanceConfigChanges();
                        }
                    } else if (result.getCode() == 301 || result.getCode() == 302) {
                        // follow the redirect
                        AndroidAPIManager.getInstance(context).getInstanceConfig(this, result.getExtras());
                    }
                }
            }
        }, "");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.dialog_logout_title)
                .setMessage(R.string.dialog_logout_message)
                .setPositiveButton(R.string.dialog_logout_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming performs the full logout; cancel only closes the dialog.
                        logOutNoAlert(context);
                    }
                })
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.create().show();
    }
}
