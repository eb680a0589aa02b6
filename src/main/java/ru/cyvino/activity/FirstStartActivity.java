package ru.cyvino.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import ru.cyvino.R;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.utils.InstanceUtils;

/**
 * The launcher: runs the first-install setup of InstanceUtils over a short intro and goes on to
 * the login screen once the instance is set. With "info" it only shows the intro; with
 * "changeInstance" (a server change) it shows the setup without the intro.
 */
public class FirstStartActivity extends BaseMAActivity {

    private final BroadcastReceiver instanceSetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The install answer only gives the base url; the instance's preferences (sign-up,
            // logo, keyboard, maps) are read from its own config, type -2, as at logout.
            AndroidAPIManager.getInstance(context).getInstanceConfig(new RequestCallBack() {
                @Override
                public void onApiRequestResult(AndroidApiVolleyResponse result) {
                    if (result.getRequestType() == -2) {
                        goToStart();
                    }
                }
            }, "");
        }
    };
    private boolean receiverRegistered;

    public static void clearInstanceData(Context context) {
        InstanceUtils.clearInstanceData(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean info = getIntent().getBooleanExtra("info", false);
        // InstanceUtils stores a non-empty base url exactly when it marks the instance installed.
        String baseUrl = PreferenceManager.getDefaultSharedPreferences(this).getString(InstanceUtils.BASE_URL, "");
        if (!info && !TextUtils.isEmpty(baseUrl)) {
            goToStart();
            return;
        }
        setContentView(R.layout.first_start);
        if (info) {
            return;
        }
        if (getIntent().getBooleanExtra("changeInstance", false)) {
            findViewById(R.id.intro_text).setVisibility(View.GONE);
        }
        registerReceiver(instanceSetReceiver, new IntentFilter(InstanceUtils.INSTANCE_SET));
        receiverRegistered = true;
        InstanceUtils.setInstanceIfNeeded(this);
    }

    @Override
    protected void onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(instanceSetReceiver);
        }
        super.onDestroy();
    }

    private void goToStart() {
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }
}
