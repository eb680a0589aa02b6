/*
 * Runs a two-step password reset over one input field: first a phone number is sent to request a
 * code, then the code is sent together with that stored number. currentState decides what the
 * field, help text, button and cancel link mean, and onResetClick uses it to pick which request to
 * send. Replies arrive through the callback registered in onResume, which shows a result dialog.
 * Only a positive click on a success dialog moves the flow forward or, after the second step,
 * closes the screen. The step and phone are written to preferences on pause and read back on
 * resume, so a half-finished reset survives leaving the screen.
 */
package ru.cyvino.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ru.cyvino.R;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.ApiProgressDialog;
import ru.cyvino.api.DefaultDialoger;
import ru.cyvino.api.ProgressDialogListener;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.ResponseDialogInterface;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.utils.PhoneNumberWatcher;

public class PasswordResetActivity extends BaseMAActivity implements ProgressDialogListener, ResponseDialogInterface {
    private String phone = "";
    private TextView resetButton;
    private EditText phoneInput;
    private TextView resetHelp;
    private TextView cancelButton;
    /**
     * Starts as DEFAULT but is overwritten from preferences in onResume, which runs before any
     * user input.
     */
    private ResetState currentState = ResetState.DEFAULT;
    /**
     * One dialog instance serves both requests: it is shown before each request and dismissed when
     * the callback sees either outcome or when the activity pauses.
     */
    private ApiProgressDialog progressDialog = ApiProgressDialog.newInstance(this);
    private PhoneNumberWatcher watcher = new PhoneNumberWatcher();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.reset_password);

        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.exit));
        }

        phoneInput = (EditText)findViewById(R.id.phone);
        phoneInput.addTextChangedListener(watcher);
        // Typing is limited to digits, plus, minus and space in both steps, so the code must also
        // be typed from those characters.
        phoneInput.setKeyListener(DigitsKeyListener.getInstance("0123456789+- "));
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND){
                    // The keyboard's send action behaves like tapping the reset button;
                    // onResetClick does not use its View argument, so null is passed.
                    onResetClick(null);
                    return true;
                }
                return false;
            }
        });
        resetButton = (TextView)findViewById(R.id.forgot_pass);
        resetHelp = (TextView)findViewById(R.id.reset_password_help);
        cancelButton = (TextView)findViewById(R.id.cancel_code);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PasswordResetActivity.this.onResetClick(v);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PasswordResetActivity.this.onCancelClick(v);
            }
        });
        setupKeyboard(findViewById(R.id.reset_password_layout));
    }

    /**
     * Keeps only characters Character.isDigit accepts, in order: "+7 912-345 67 89" becomes
     * "79123456789", and "+- " becomes an empty string.
     */
    private String getDigitsOnlyNumber(String text) {
        String res = "";
        char[] numcharr = text.toCharArray();
        for (int i = 0; i < numcharr.length; i++) {
            if (Character.isDigit(numcharr[i])) {
                res += numcharr[i];
            }
        }
        return res;
    }

    /**
     * Goes back to the phone step without clearing the field or the stored phone; the stored
     * number is replaced on the next phone-step send.
     */
    public void onCancelClick(View view) {
        currentState = ResetState.DEFAULT;
        updateUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button, shown with the exit icon, closes the screen; onPause then saves
        // whichever step is current, so leaving during the code step resumes at the code step.
        if (id==android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Used in both steps, so an entered code must also contain at least one digit: "-- " fails and
     * "4 2" passes. On failure the field shows an error and no request is sent.
     */
    private boolean inputValid(){
        String phone = phoneInput.getText().toString();
        if (!getDigitsOnlyNumber(phone).trim().equals("")){
            return true;
        }else{
            phoneInput.setError(getString(R.string.validation_not_null));
            return false;
        }
    }

    public void onResetClick(View view) {
        switch (currentState) {
            case DEFAULT:
                if (inputValid()) {
                    progressDialog.show(getSupportFragmentManager(),"progress");
                    progressDialog.setMessage(getString(R.string.sending));

                    // The digits-only phone is stored here and sent again with the code in the
                    // second step. saveState stores it along with the step.
                    phone = getDigitsOnlyNumber(phoneInput.getText().toString());
                    AndroidAPIManager.getInstance(PasswordResetActivity.this).resetPassword(phone,null);
                }
                break;
            case WAITING_FOR_CODE:
                if (inputValid()) {
                    progressDialog.show(getSupportFragmentManager(),"progress");
                    progressDialog.setMessage(getString(R.string.sending));

                    // Unlike the phone, the code is sent as typed apart from trimming, so " 12-34
                    // " is sent as "12-34".
                    String code = phoneInput.getText().toString().trim();
                    AndroidAPIManager.getInstance(PasswordResetActivity.this).resetPassword(phone, code);
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        // A visible progress dialog is dismissed so it is not left over the paused screen, then
        // the step and phone are saved.
        if (progressDialog.getDialog() != null) {
            progressDialog.dismiss();
        }
        saveState();
        super.onPause();
    }

    @Override
    public void doPositiveClick(String tag) {
        // Only the two success tags change anything; the fail tags fall through, leaving the step
        // as it was so the same step can be retried.
        if (tag.equals("reset_code_success")) {
            currentState = ResetState.WAITING_FOR_CODE;
            updateUI();
        } else if (tag.equals("reset_success")) {
            // Resetting to DEFAULT before finish matters because onPause runs afterwards and saves
            // it, so the next visit starts at the phone step.
            currentState = ResetState.DEFAULT;
            finish();
        }
    }

    @Override
    public void doNegativeClick(String tag) {

    }

    @Override
    public void onProgressDialogCanceled(String tag) {

    }

    public void onResume(){
        super.onResume();
        // The callback is set on the shared manager at each resume and reads currentState when the
        // reply arrives, so a reply is handled as belonging to whichever step is current at that
        // moment.
        AndroidAPIManager.getInstance(this).setRequestCallBack(new RequestCallBack() {
            public void onApiRequestResult(AndroidApiVolleyResponse response) {
                if (ResponseStatus.isSuccess(response.getCode())){
                    progressDialog.dismiss();
                    switch (currentState) {
                        case DEFAULT:
                            // The watcher is off while the field is cleared so it does not act on
                            // the emptied text, then turned back on; the positive click on this
                            // dialog later switches it off again through updateUI.
                            watcher.setNeedWatch(false);
                            phoneInput.setText("");
                            DefaultDialoger.showResponseDialog(getSupportFragmentManager(),R.string.reset_password_title,getString(R.string.reset_code_sent),false, "reset_code_success", PasswordResetActivity.this);
                            watcher.setNeedWatch(true);
                            break;

                        case WAITING_FOR_CODE:
                            watcher.setNeedWatch(false);
                            DefaultDialoger.showResponseDialog(getSupportFragmentManager(),R.string.reset_password_title,getString(R.string.reset_password_sent),false, "reset_success", PasswordResetActivity.this);
                            break;
                    }
                }else{
                    progressDialog.dismiss();
                    String errorResponse = getString(R.string.error_reset_password_default);
                    switch (currentState) {
                        case DEFAULT:
                            // A failed code request keeps phone formatting on and leaves the field
                            // as typed, so the number can be corrected and sent again.
                            watcher.setNeedWatch(true);
                            DefaultDialoger.showResponseDialog(getSupportFragmentManager(),R.string.reset_password_title,errorResponse,false, "reset_code_fail", PasswordResetActivity.this);
                            break;
                        case WAITING_FOR_CODE:
                            watcher.setNeedWatch(false);
                            DefaultDialoger.showResponseDialog(getSupportFragmentManager(),R.string.reset_password_title,errorResponse,false, "reset_password_fail", PasswordResetActivity.this);
                            break;
                    }
                }
            }
        });
        // State is read before updateUI so the labels match the saved step; with nothing saved the
        // step is DEFAULT and the phone empty.
        restoreState();
        updateUI();
    }

    private void saveState() {
        SharedPreferences pref = getSharedPreferences("RESET_PASSWORD", MODE_PRIVATE);
        // commit writes synchronously, so the values are stored before onPause returns.
        pref.edit().putString("state", currentState.toString()).putString("phone", phone).commit();
    }

    private void restoreState() {
        SharedPreferences preferences = getSharedPreferences("RESET_PASSWORD", MODE_PRIVATE);
        currentState = ResetState.valueOf(preferences.getString("state","DEFAULT"));
        phone = preferences.getString("phone", "");
    }

    /**
     * Swaps help text, button label and hint between phone and code entry, shows the cancel link
     * only in the code step, and turns phone formatting on only in the phone step.
     */
    private void updateUI() {
        switch (currentState) {
            case DEFAULT:
                resetHelp.setText(getString(R.string.reset_password_help));
                resetButton.setText(getString(R.string.get_reset_code));
                phoneInput.setHint(R.string.reset_password_hint);
                cancelButton.setVisibility(View.GONE);
                watcher.setNeedWatch(true);
                break;
            case WAITING_FOR_CODE:
                resetHelp.setText(R.string.reset_code_help);
                resetButton.setText(getString(R.string.reset_password));
                phoneInput.setHint(R.string.reset_code_hint);
                cancelButton.setVisibility(View.VISIBLE);
                watcher.setNeedWatch(false);
                break;
        }
    }

    private enum ResetState {
        DEFAULT, WAITING_FOR_CODE
    }
}
