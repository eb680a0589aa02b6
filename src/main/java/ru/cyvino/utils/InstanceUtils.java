/*
 * Makes sure the app has a server address before use. If no install flag is stored in the default
 * shared preferences, it shows a blocking dialog, requests the instance configuration and stores
 * the base URL it returns. Static fields hold the last context passed in and a progress dialog
 * tied to it; the dialog, the request callback and setBaseUrl all share them. Control goes from
 * setInstanceIfNeeded to launchInstanceDialog on the main thread, then to the callback. On success
 * the callback stores the URL and broadcasts INSTANCE_SET; on any failure it starts again through
 * setInstanceIfNeeded.
 */
package ru.cyvino.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.R;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;

public class InstanceUtils {

    /**
     * Used both as the preference key and as the JSON field name read from the config response.
     */
    public static final String BASE_URL = "base_url";
    /**
     * Broadcast action sent once an install succeeds.
     */
    public static final String INSTANCE_SET = "action_instance_set";
    /**
     * Boolean preference key, true only when the base URL last stored was non-empty.
     */
    private static final String INSTANCE_INSTALLED = "instance_installed";
    private static ProgressDialog progressDialog;
    /**
     * Last context given to setInstanceIfNeeded or clearInstanceData. Every dialog, toast and
     * preference access in this class uses it, so it must be set before any of them runs.
     */
    private static Context context;

    public static void setInstanceIfNeeded(Context context) {
        // The progress dialog belongs to the context it was made with: a new one needs its own.
        if (context != InstanceUtils.context) {
            progressDialog = null;
        }
        InstanceUtils.context = context;
        // Nothing is shown when the flag is already set. Posting to the context's main looper
        // keeps the dialog on the UI thread even when the caller runs on another thread.
        if (!isInstanceSet()) {
            new Handler(context.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            launchInstanceDialog();
                        }
                    });
        }

    }

    private static boolean isInstanceSet() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(INSTANCE_INSTALLED, false);
    }

    private static void launchInstanceDialog() {
        // Builds a dialog with a text field whose OK button is enabled only while the field holds
        // text.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Установка");
        View root = View.inflate(context, R.layout.dialog_install, null);
        final EditText input = (EditText) root.findViewById(R.id.company_name_input);
        builder.setView(root);
        builder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                input.getText().toString();
                // Sends the request with an empty second argument; the result arrives in
                // requestCallback.
                AndroidAPIManager.getInstance(context).getInstanceConfig(requestCallback, "");

                // The progress dialog is created once per context and reused on later retries.
                if (progressDialog == null) {
                    progressDialog = createProgressDialog();
                }
                progressDialog.setMessage("Загрузка данных...");
                progressDialog.show();
            }
        });

        final AlertDialog alertDialog = builder.create();

        // The OK button exists only once the dialog is shown, so it is disabled and the text
        // watcher is attached inside the show listener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setEnabled(false);
                positiveButton.setTextColor(context.getResources().getColor(R.color.gray_middle_light_color));
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Checked again on every edit, so clearing the field disables OK again.
                        if (TextUtils.isEmpty(s)) {
                            positiveButton.setEnabled(false);
                            positiveButton.setTextColor(context.getResources().getColor(R.color.gray_middle_light_color));
                        } else {
                            positiveButton.setEnabled(true);
                            positiveButton.setTextColor(context.getResources().getColor(R.color.black));
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }
        });
        // Back presses and outside taps don't close the dialog, so OK is the only way out.
        alertDialog.setCancelable(false);
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        alertDialog.show();
    }

    private static ProgressDialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setIndeterminate(false);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return dialog;
    }

    /**
     * Shared by every install attempt. It uses the static progressDialog, which the OK handler
     * creates before any request can complete.
     */
    private static RequestCallBack requestCallback = new RequestCallBack() {
        public void onSuccess(final JSONObject json) {
            progressDialog.setMessage("Установка приложения...");
            final AsyncTask<JSONObject, Void, Boolean> asyncTask = new AsyncTask<JSONObject, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(JSONObject[] jsonObjects) {
                    JSONObject json = jsonObjects[0];
                    try {
                        // Stores the URL, then reads the install flag back. apply updates the
                        // in-memory preferences at once, so this read sees the new value. A
                        // missing base_url key gives false.
                        setBaseUrl(json.getString(BASE_URL));
                        return isInstanceSet();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                }

                @Override
                public void onPostExecute(Boolean result) {
                    progressDialog.dismiss();
                    // On failure the install dialog is shown again through setInstanceIfNeeded,
                    // giving another attempt with the same context and progress dialog.
                    if (result) {
                        Toast.makeText(context, "Установка прошла успешно", Toast.LENGTH_LONG).show();
                        context.sendBroadcast(new Intent(INSTANCE_SET));
                    } else {
                        Toast.makeText(context, "Ошибка при установке приложения", Toast.LENGTH_LONG).show();
                        InstanceUtils.setInstanceIfNeeded(context);
                    }
                }
            };
            asyncTask.execute(json);
        }

        // A request with a non-success code ends here: the progress dialog is hidden, a message is
        // shown and the install dialog reopens.
        public void onFail() {
            progressDialog.dismiss();
            Toast.makeText(context, "Не удалось загрузить данные", Toast.LENGTH_LONG).show();
            InstanceUtils.setInstanceIfNeeded(context);
        }

        @Override
        public void onApiRequestResult(AndroidApiVolleyResponse result) {
            // -1 marks the instance config request started from the install dialog
            if (result.getRequestType() == -1) {
                if (ResponseStatus.isSuccess(result.getCode())) {
                    onSuccess(result.getJson());
                } else {
                    onFail();
                }
            }
        }
    };

    private static void setBaseUrl(String url) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // installed is false for a null or empty url, and the API server is then set to "".
        // Example: null stores false and clears the server address.
        boolean installed = !TextUtils.isEmpty(url);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(INSTANCE_INSTALLED, installed);
        editor.putString(BASE_URL, url);
        editor.apply();
        AndroidAPIManager.setServer(MAStringUtils.isEmpty(url) ? "" : url);
    }

    /**
     * Resets the stored address and flag. Because the flag is now false, the install dialog is
     * shown again.
     */
    public static void clearInstanceData(Context context) {
        // setBaseUrl reads the field, unset in a process that started with the instance installed.
        InstanceUtils.context = context;
        // null stores the flag as false and removes the base_url entry, since putString with null
        // removes a key in SharedPreferences.
        setBaseUrl(null);
        setInstanceIfNeeded(context);
    }
}
