/*
 * Collects phone, name, sex, birth date, email and a comment for sign-up, then sends them to the
 * server and reports the outcome. Pressing the register button runs validation and then an age
 * question; answering yes opens a progress dialog and calls register on the AndroidAPIManager
 * instance. The reply comes back later through the callback set in onResume, which closes the
 * progress dialog and shows a dialog tagged either "registration_success" or "registration_fail".
 * When the success dialog's positive button is pressed, doPositiveClick returns the phone to the
 * caller. A nested fragment picks the birth date and writes it back into this activity's fields.
 */
package ru.cyvino.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.method.DigitsKeyListener;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.R;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.DefaultDialoger;
import ru.cyvino.api.ProgressDialogListener;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.ResponseDialogInterface;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.dialog.ProgressDialogMillionAgents;
import ru.cyvino.geolocation.SingleLocationService;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.PhoneNumberWatcher;
import ru.cyvino.widget.AutoCompleteTextViewWithNoThreshold;

public class RegistrationActivity extends BaseMAActivity implements ResponseDialogInterface, ProgressDialogListener {


    /**
     * Created in the age dialog's positive handler and dismissed by the response callback in
     * onResume; it stays null until the first submission.
     */
    private ProgressDialogMillionAgents pDialog;
    private PhoneNumberWatcher watcher = new PhoneNumberWatcher();

    /**
     * Non-null while a picker is open, so repeated touches on the date field cannot open a second
     * picker; onDateSet and onStop set it back to null.
     */
    private DatePickerFragment datePickerFragment;

    private EditText phoneInput;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private AutoCompleteTextViewWithNoThreshold sexInput;
    private EditText dateInput;
    private EditText emailInput;
    private Dialog dialog18;
    private EditText commentInput;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Keeps only characters for which Character.isDigit is true, so "+1 234-5" becomes "12345". An
     * empty input gives an empty string.
     */
    private String getDigitsOnlyNumber(String number) {
        char[] chars = number.toCharArray();
        String result = "";

        for (int i = 0; i < chars.length; i++) {
            if (Character.isDigit(chars[i])) {
                result += chars[i];
            }
        }

        return result;
    }

    /**
     * Validation failures show a dialog tagged "form_incorrect", which doPositiveClick ignores, so
     * the form stays open for editing.
     */
    public void register(View view) {
        if (validate()) {
            show18Dialog();
        } else {
            DefaultDialoger.showResponseDialog(
                    getSupportFragmentManager(),
                    R.string.dialog_error_title,
                    getString(R.string.form_incorrect),
                    false,
                    "form_incorrect",
                    this
            );
        }
    }

    private void show18Dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.age_title));
        builder.setMessage(getString(R.string.age_message));
        // The negative button only shows a toast; nothing is sent.
        builder.setNegativeButton(getString(R.string.no_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(RegistrationActivity.this, getString(R.string.age_negative), Toast.LENGTH_LONG).show();
            }
        });
        builder.setPositiveButton(getString(R.string.yes_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Assigned before the request so the callback in onResume can dismiss it when the
                // reply arrives.
                pDialog = new ProgressDialogMillionAgents(
                        RegistrationActivity.this,
                        getString(R.string.loading),
                        true);
                // Compares the chosen text with the entries of sex_array: the first entry sends 2,
                // the second sends 1, and any other text, including empty, sends 0.
                String sex = sexInput.getText().toString();
                int sexCode = 0;
                if (sex.equals(getResources().getStringArray(R.array.sex_array)[0])) {
                    sexCode = 2;
                } else if (sex.equals(getResources().getStringArray(R.array.sex_array)[1])) {
                    sexCode = 1;
                }

                // The phone is sent as digits only, and the other fields are trimmed. The result
                // is not returned here; it arrives in the callback set in onResume.
                AndroidAPIManager.getInstance(RegistrationActivity.this).register(getDigitsOnlyNumber(phoneInput.getText().toString()),
                        firstNameInput.getText().toString().trim(),
                        lastNameInput.getText().toString().trim(),
                        sexCode,
                        dateInput.getText().toString().trim(),
                        emailInput.getText().toString().trim(),
                        commentInput.getText().toString().trim()
                );
            }
        });
        // The dialog is kept in a field as well as shown.
        dialog18 = builder.create();
        dialog18.show();
    }

    /**
     * The result is that of validatePhone alone. The non-short-circuit & means that any check
     * added to this chain would still run, and set its field error, after an earlier one fails.
     */
    public boolean validate() {
        return true
                & validatePhone();
    }

    /**
     * Passes only when the digits-only form is accepted by PhoneNumberUtils.isGlobalPhoneNumber
     * and has 10 to 13 digits. For example, "+1 234 567 8901" reduces to 11 digits and passes,
     * while "12345" fails and sets incorrect_phone on the field.
     */
    public boolean validatePhone() {
        boolean success = false;
        if (phoneInput.getText() != null && !"".equals(phoneInput.getText().toString())) {
            String digitsNumber = getDigitsOnlyNumber(phoneInput.getText().toString());
            if (PhoneNumberUtils.isGlobalPhoneNumber(digitsNumber)
                    && digitsNumber.length() >= 10 && digitsNumber.length() <= 13) {
                success = true;
            }

            if (!success)
                phoneInput.setError(getString(R.string.incorrect_phone));

        } else {
            // Empty text sets a "field empty" error instead of the format error.
            success = false;
            phoneInput.setError(getString(R.string.field_empty));
        }

        return success;
    }

    public boolean validateFirstName() {
        boolean success = false;
        if (firstNameInput.getText() != null && !"".equals(firstNameInput.getText().toString())) {
            success = true;
        }

        if (!success) {
            firstNameInput.setError(getString(R.string.field_empty));
        }

        return success;
    }

    public boolean validateLastName() {
        boolean success = false;
        if (lastNameInput.getText() != null && !"".equals(lastNameInput.getText().toString())) {
            success = true;
        }

        if (!success) {
            lastNameInput.setError(getString(R.string.field_empty));
        }

        return success;
    }

    /**
     * Emptiness is decided by MAStringUtils.isEmpty on the dropdown text. The text is not checked
     * against the entries of sex_array.
     */
    public boolean validateSex() {
        boolean success = true;
        if (MAStringUtils.isEmpty(sexInput.getText())) {
            sexInput.setError(getString(R.string.field_empty));
            success = false;
        }

        return success;
    }

    /**
     * Only checks that some text is present; the text comes from DatePickerFragment.onDateSet.
     */
    public boolean validateBirthDate() {
        boolean success = false;
        if (dateInput.getText() != null && !dateInput.getText().toString().equals("")) {
            success = true;
        }

        if (!success) {
            dateInput.setError(getString(R.string.field_empty));
        }

        return success;
    }

    /**
     * Matches the whole text against Android's Patterns.EMAIL_ADDRESS. An empty field gets
     * field_empty and a non-matching one gets incorrect_email, so the user always sees exactly one
     * of the two errors on failure.
     */
    public boolean validateEmail() {
        boolean success = false;
        if (emailInput.getText() != null && !"".equals(emailInput.getText().toString())) {
            String email = emailInput.getText().toString();
            Pattern p = Patterns.EMAIL_ADDRESS;
            success = p.matcher(email).matches();

            if (!success) {
                emailInput.setError(getString(R.string.incorrect_email));
            }

        } else {
            emailInput.setError(getString(R.string.field_empty));
        }

        return success;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is set to full screen before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.registration);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.exit));

            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg_drawable));
        }

        setupKeyboard(findViewById(R.id.registration_layout));


        phoneInput = (EditText) findViewById(R.id.phone_login);
        // The listener restricts typed characters to digits, '+', '-' and space;
        // getDigitsOnlyNumber strips the rest before validation and sending.
        phoneInput.addTextChangedListener(watcher);
        phoneInput.setKeyListener(DigitsKeyListener.getInstance("0123456789+- "));

        firstNameInput = (EditText) findViewById(R.id.first_name_et);
        lastNameInput = (EditText) findViewById(R.id.last_name_et);
        dateInput = (EditText) findViewById(R.id.date_of_birth_et);
        emailInput = (EditText) findViewById(R.id.email_et);
        commentInput = (EditText) findViewById(R.id.comment);

        sexInput = (AutoCompleteTextViewWithNoThreshold) findViewById(R.id.sex_et);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.sex_array, R.layout.registration_spinner_dropdown_item);
        sexInput.setAdapter(adapter);

        // On finger release the touch handler opens the whole option list and returns true, so the
        // view's own handling of that event does not run; other touch actions are passed on.
        sexInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    sexInput.showDropDown();

                    return true;
                }

                return false;
            }
        });
        // The sex field is a picker, so the soft keyboard is hidden whenever it gains focus.
        sexInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideSoftKeyboard(RegistrationActivity.this);
                }
            }
        });


        dateInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the picker only on finger release and only when none is open. Other events
                // return false so the field handles them as usual.
                if (datePickerFragment == null && event.getAction() == MotionEvent.ACTION_UP) {
                    datePickerFragment = new DatePickerFragment();
                    datePickerFragment.show(getSupportFragmentManager(), "date_picker");
                    return true;
                }

                return false;
            }
        });

    }

    /**
     * Static, as the fragment manager requires; it writes to its activity's dateInput and
     * datePickerFragment through getActivity().
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        /**
         * The picker starts on today's date, taken from Calendar.getInstance() when the dialog is
         * built.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Calendar months start at 0, so one is added; the day is padded to two digits but the
         * month is not. For example, month index 0 and day 7 produce the year followed by "-1-07".
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            RegistrationActivity activity = (RegistrationActivity) getActivity();
            activity.dateInput.setText(year + "-" + (month + 1) + "-" + (day < 10 ? "0" : "") + day);
            activity.datePickerFragment = null;
        }

        /**
         * Runs when the picker stops without a date being chosen as well, so the activity can open
         * a new picker on the next touch.
         */
        @Override
        public void onStop() {
            super.onStop();
            ((RegistrationActivity) getActivity()).datePickerFragment = null;
        }
    }

    /**
     * Only the success dialog matters here. The phone is returned exactly as typed, with any
     * spaces or symbols, in the "phone" extra together with RESULT_OK.
     */
    @Override
    public void doPositiveClick(String tag) {
        if ("registration_success".equals(tag)) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("phone", phoneInput.getText().toString());
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The callback is set on the instance returned by getInstance each time the activity
        // resumes; it reacts only to responses whose request type is 10.
        AndroidAPIManager.getInstance(this).setRequestCallBack(new RequestCallBack() {
            @Override
            public void onApiRequestResult(AndroidApiVolleyResponse response) {

                // 10 is the registration request type
                if (response.getRequestType() == 10) {

                    // Both branches dismiss the progress dialog first, if one was created, before
                    // showing the result.
                    if (ResponseStatus.isSuccess(response.getCode())) {
                        if (pDialog != null) {
                            pDialog.dismiss();
                        }

                        DefaultDialoger.showResponseDialog(
                                getSupportFragmentManager(),
                                R.string.ok_btn,
                                getString(R.string.sign_up_success),
                                false,
                                "registration_success",
                                RegistrationActivity.this
                        );
                    } else {
                        if (pDialog != null) {
                            pDialog.dismiss();
                        }

                        String message;
                        // Server validation errors are read from the extras as JSON with an
                        // "errors" object and matched by substring search on its text. Keys are
                        // tried in the order phone, email, base, uuid, and only the first key
                        // found is examined. For example, errors mentioning both phone and email
                        // with a "taken" value show user_already_exists. If the key's value text
                        // is not recognised, the JSON fails to parse or the extras are empty,
                        // control falls through to the generic sign_up_fail dialog below.
                        if (response.getCode() == ResponseStatus.CODE_WRONG_PARAMS) {
                            if (!response.getExtras().equals("")) {
                                try {
                                    JSONObject errorJsonObject = new JSONObject(response.getExtras());
                                    JSONObject errors = errorJsonObject.getJSONObject("errors");

                                    if (errors.toString().contains("phone")) {
                                        if (errors.toString().contains("taken")) {
                                            DefaultDialoger.showResponseDialog(
                                                    getSupportFragmentManager(),
                                                    R.string.dialog_error_title,
                                                    getString(R.string.user_already_exists),
                                                    false,
                                                    "registration_fail",
                                                    RegistrationActivity.this
                                            );
                                            return;
                                        } else if (errors.toString().contains("blank")) {
                                            DefaultDialoger.showResponseDialog(
                                                    getSupportFragmentManager(),
                                                    R.string.dialog_error_title,
                                                    getString(R.string.phone_is_blanc),
                                                    false,
                                                    "registration_fail",
                                                    RegistrationActivity.this
                                            );
                                            return;
                                        } else if (errors.toString().contains("improbable_phone")) {
                                            DefaultDialoger.showResponseDialog(
                                                    getSupportFragmentManager(),
                                                    R.string.dialog_error_title,
                                                    getString(R.string.phone_is_improbable),
                                                    false,
                                                    "registration_fail",
                                                    RegistrationActivity.this
                                            );
                                            return;
                                        }
                                    } else if (errors.toString().contains("email")) {
                                        if (errors.toString().contains("taken")) {
                                            DefaultDialoger.showResponseDialog(
                                                    getSupportFragmentManager(),
                                                    R.string.dialog_error_title,
                                                    getString(R.string.email_already_exists),
                                                    false,
                                                    "registration_fail",
                                                    RegistrationActivity.this
                                            );
                                            return;
                                        }
                                    } else if (errors.toString().contains("base")) {
                                        if (errors.toString().contains("registration_disabled")) {
                                            DefaultDialoger.showResponseDialog(
                                                    getSupportFragmentManager(),
                                                    R.string.dialog_error_title,
                                                    getString(R.string.registration_disabled),
                                                    false,
                                                    "registration_fail",
                                                    RegistrationActivity.this
                                            );
                                            return;
                                        }
                                    } else if (errors.toString().contains("uuid")) {
                                        if (errors.toString().contains("taken")) {
                                            DefaultDialoger.showResponseDialog(
                                                    getSupportFragmentManager(),
                                                    R.string.dialog_error_title,
                                                    getString(R.string.uuid_taken),
                                                    false,
                                                    "registration_fail",
                                                    RegistrationActivity.this
                                            );
                                            return;
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (response.getCode() == ResponseStatus.CODE_UNKNOWN_ERROR) {
                            message = getString(R.string.connection_error_check);
                            DefaultDialoger.showResponseDialog(
                                    getSupportFragmentManager(),
                                    R.string.dialog_error_title,
                                    message,
                                    false,
                                    "registration_fail",
                                    RegistrationActivity.this
                            );

                            return;
                        }

                        // Reached for any other failure code and for each CODE_WRONG_PARAMS case
                        // above that did not return.
                        message = getString(R.string.sign_up_fail);

                        DefaultDialoger.showResponseDialog(
                                getSupportFragmentManager(),
                                R.string.dialog_error_title,
                                message,
                                false,
                                "registration_fail",
                                RegistrationActivity.this
                        );
                    }
                }
            }
        });

        // If the dialog passed as the cancel listener is cancelled, the activity closes.
        SingleLocationService.getLastLocation(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

    }

    @Override
    public void doNegativeClick(String tag) {
        // Nothing
    }

    @Override
    public void onProgressDialogCanceled(String tag) {

    }
}
