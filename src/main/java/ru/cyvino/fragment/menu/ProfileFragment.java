/*
 * Shows the user's profile from the User store and lets it be edited and sent to the server.
 * onCreate requests the profile, and onCreateView registers this fragment as the API callback,
 * builds a read view and an edit form, and draws stored values with redraw. The edit menu item
 * opens the form through setUiMode(true), and save sends it through updateProfile.
 * onApiRequestResult then writes the accepted values into User and returns to the read view, or
 * redraws after a successful type-8 response.
 */
package ru.cyvino.fragment.menu;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.FORAppApplication;
import ru.cyvino.R;
import ru.cyvino.User;
import ru.cyvino.activity.MenuActivity;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.fragment.BaseFragment;
import ru.cyvino.utils.LogoutManager;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.PhoneNumberWatcher;

public class ProfileFragment extends BaseFragment implements RequestCallBack {
    private TextView nameField;
    private EditText phoneField;
    private TextView emailField;
    private TextView dateField;
    private TextView sexField;
    private TextView moneyField;
    private TextView ratingField;
    private View bottomLine;
    private View accountText;
    private View pBar;

    private EditText editFirstName;
    private EditText editLastName;
    private EditText editPhone;
    private EditText editEmail;
    private TextView editBirthday;
    private RadioGroup editSex;
    private View infoContainer;
    private View editContainer;
    private MenuItem editItem;
    private ViewGroup payMethodsWrapper;

    /**
     * Used both to show and to parse the birthday in the form, so saveUpdate can read back exactly
     * what was written. For example, 5 March 1990 becomes "05.03.1990".
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Date picked in the dialog, held until the server accepts the update. It stays null when the
     * picker was never used, and then the stored birthday is left as it was.
     */
    private Calendar savingCalendar;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The profile is requested before any view exists. redraw ignores calls made while
        // nameField is still null, and onCreateView later draws whatever User already holds.
        AndroidAPIManager.getInstance(getActivity()).getProfile(this);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.profile, container, false);
        AndroidAPIManager.getInstance(getActivity()).setRequestCallBack(this);

        initUI(root);
        redraw();

        return root;
    }

    public void onResume() {
        super.onResume();
        // The host must be a MenuActivity, or the cast fails.
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).configureProfile();
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.user, menu);
        editItem = menu.findItem(R.id.edit_user_info);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_user_info:
                // Choosing edit while the form is already open changes nothing but still reports
                // the item as handled.
                if (editContainer.getVisibility() == View.GONE) {
                    setUiMode(true);
                }
                return true;
        }
        return false;
    }

    /**
     * Switches between the read view and the edit form, hiding the edit menu item while the form
     * is shown. Entering edit fills the form from User: stored "null" names become empty, an empty
     * or "null" phone or a zero birthday shows the not-specified text, and sex codes 1, 2 and 0
     * check the female, male and not-specified buttons. Leaving edit redraws from User.
     */
    private void setUiMode(boolean showEdit) {
        editItem.setVisible(!showEdit);
        pBar.setVisibility(View.GONE);
        User user = User.getInstance();
        if (showEdit) {
            String userFirstName = user.getFirstName(getActivity());
            if (userFirstName.equals("null")) userFirstName = "";
            editFirstName.setText(userFirstName);
            String userLastName = user.getLastName(getActivity());
            if (userLastName.equals("null")) userLastName = "";
            editLastName.setText(userLastName);
            String phone = user.getPhone(getActivity());
            if (phone.equals("") || phone.equals("null")) phone = getString(R.string.not_specified);
            editPhone.setText(phone);
            String email = user.getEmail(getActivity());
            if (email.equals("") || email.equals("null")) email = "";
            editEmail.setText(email);
            long birthday = user.getBirthday(getActivity());
            if (birthday == 0) {
                editBirthday.setText(getString(R.string.not_specified));
            } else {
                editBirthday.setText(formatter.format(new Date(birthday)));
            }
            // Any other sex value leaves the radio group's selection as it was.
            if (user.getSex(getActivity()) == 1) {
                editSex.check(R.id.radioFemale);
            } else if (user.getSex(getActivity()) == 2) {
                editSex.check(R.id.radioMale);
            } else if (user.getSex(getActivity()) == 0) {
                editSex.check(R.id.radioNotSpecified);
            }
            infoContainer.setVisibility(View.GONE);
            editContainer.setVisibility(View.VISIBLE);

            // Focuses the first name and forces the keyboard open, since BaseFragment otherwise
            // keeps it hidden.
            editFirstName.requestFocus();
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            infoContainer.setVisibility(View.VISIBLE);
            editContainer.setVisibility(View.GONE);
            redraw();
        }
    }

    /**
     * Shows the progress bar, marks the edit container disabled and unfocusable, and sends the
     * form. The birthday is parsed only when it is not the not-specified text. Sex is sent as 1
     * for female, 2 for male and 0 for any other choice, and the phone is reduced to digits.
     * onApiRequestResult restores the container when the type-18 response arrives.
     */
    private void saveUpdate() {
        pBar.setVisibility(View.VISIBLE);
        editContainer.setEnabled(false);
        editContainer.setFocusable(false);
        editContainer.setFocusableInTouchMode(false);

        Date birthdayDate = null;
        if (!editBirthday.getText().toString().equals(getString(R.string.not_specified))) {
            try {
                // A ParseException is only printed, which leaves birthdayDate null.
                birthdayDate = formatter.parse(editBirthday.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        int sex = 0;
        switch (editSex.getCheckedRadioButtonId()) {
            case R.id.radioFemale:
                sex = 1;
                break;
            case R.id.radioMale:
                sex = 2;
                break;
        }
        // A missing or unparsable birthday is sent empty, as the server gives an unset one.
        AndroidAPIManager.getInstance(getActivity()).updateProfile(editFirstName.getText().toString(),
                editLastName.getText().toString(),
                getDigitsOnlyNumber(editPhone.getText().toString()),
                editEmail.getText().toString(),
                sex, birthdayDate);
    }

    /**
     * Keeps only the characters Character.isDigit accepts, so input without digits gives an empty
     * string. For example, "+7 (999) 123-45-67" becomes "79991234567".
     */
    private String getDigitsOnlyNumber(String numberInput) {
        char[] mline = numberInput.toCharArray();
        StringBuilder cleanNumber = new StringBuilder();
        for (int i = 0; i < mline.length; i++) {
            if (Character.isDigit(mline[i]))
                cleanNumber.append(mline[i]);
        }

        return cleanNumber.toString();
    }

    private void initUI(View root) {
        nameField = (TextView) root.findViewById(R.id.name_field);
        phoneField = (EditText) root.findViewById(R.id.phone_field);
        phoneField.addTextChangedListener(new PhoneNumberWatcher());
        emailField = (TextView) root.findViewById(R.id.email_field);
        dateField = (TextView) root.findViewById(R.id.birthday_field);
        sexField = (TextView) root.findViewById(R.id.sex_field);
        moneyField = (TextView) root.findViewById(R.id.money_field);
        ratingField = (TextView) root.findViewById(R.id.rating_field);
        bottomLine = root.findViewById(R.id.bottomline);
        accountText = root.findViewById(R.id.accounttext);
        payMethodsWrapper = (ViewGroup) root.findViewById(R.id.pay_methods_wrapper);

        editFirstName = (EditText) root.findViewById(R.id.editFirstName);
        editLastName = (EditText) root.findViewById(R.id.editLastName);
        editPhone = (EditText) root.findViewById(R.id.editPhone);
        editPhone.addTextChangedListener(new PhoneNumberWatcher());
        // Whenever the phone field gains focus, focus moves straight on to the email field, so the
        // phone is shown in the form but not typed into there.
        editPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                if (isFocused) {
                    editEmail.requestFocus();
                }
            }
        });
        editEmail = (EditText) root.findViewById(R.id.editEmail);
        editBirthday = (TextView) root.findViewById(R.id.editBirthday);
        pBar = (ProgressBar) root.findViewById(R.id.editProgressBar);
        pBar.setVisibility(View.GONE);
        // Opens a date picker on the stored birthday. With 0 stored, it opens on the date of time
        // 0 in the local time zone. The chosen date is kept in savingCalendar and written into the
        // field through formatter.
        editBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(User.getInstance().getBirthday(getActivity()));
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar c = Calendar.getInstance();
                        // c keeps the current time of day; only the year, month and day are
                        // replaced.
                        c.set(year, monthOfYear, dayOfMonth);
                        savingCalendar = c;
                        editBirthday.setText(formatter.format(c.getTime()));
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        editSex = (RadioGroup) root.findViewById(R.id.editSex);
        infoContainer = root.findViewById(R.id.infoContainer);
        editContainer = root.findViewById(R.id.editContainer);
        infoContainer.setVisibility(View.VISIBLE);
        editContainer.setVisibility(View.GONE);

        root.findViewById(R.id.saveProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUpdate();
            }
        });
        root.findViewById(R.id.backToInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUiMode(false);
            }
        });
    }

    /**
     * Fills the read view from User, treating the stored text "null" as empty. It returns early
     * when the fragment is detached or before initUI has run.
     */
    private void redraw() {
        if (getActivity() == null || nameField == null) return;
        User user = User.getInstance();
        String name;
        String userFirstName = user.getFirstName(getActivity().getApplicationContext());
        if (userFirstName.equals("null")) {
            userFirstName = "";
        }
        String userLastName = user.getLastName(getActivity().getApplicationContext());
        if (userLastName.equals("null")) {
            userLastName = "";
        }
        name = userFirstName + " " + userLastName;
        // When both names are empty the result is " ", shown as not specified. With only a first
        // name, one trailing space is cut, so "Ivan " becomes "Ivan".
        if (name.equals(" ")) {
            nameField.setText(getString(R.string.not_specified));
        } else {
            String displayName = name.endsWith(" ")
                    ? name.substring(0, name.length() - 1)
                    : name;


            nameField.setText(displayName);
        }
        String phone = user.getPhone(getActivity().getApplicationContext());
        if (phone.equals("") || phone.equals("null")) {
            phoneField.setText(getString(R.string.not_specified));
        } else {
            phoneField.setText(phone);
        }
        String email = user.getEmail(getActivity().getApplicationContext());
        if (email.equals("") || email.equals("null")) {
            emailField.setText(getString(R.string.not_specified));
        } else {
            emailField.setText(email);
        }
        long birthday = user.getBirthday(getActivity().getApplicationContext());
        if (birthday == 0) {
            dateField.setText(getString(R.string.not_specified));
        } else {
            dateField.setText((new SimpleDateFormat("dd.MM.yyyy")).format(birthday));
        }
        String[] sexArray = getResources().getStringArray(R.array.sex_array);
        // sex_array is indexed in reverse of the stored code: 2 gives index 0, 1 gives 1 and 0
        // gives 2. The array therefore needs three entries and codes must stay within 0 to 2.
        sexField.setText(sexArray[2 - user.getSex(getActivity().getApplicationContext())]);
        moneyField.setText(String.valueOf(user.getCurrentBalance(getActivity().getApplicationContext())));
        // The balance shows only when the user works for money and withdrawals are not stopped.
        moneyField.setVisibility(User.getInstance().getWorkForMoney(getActivity().getApplicationContext()) ? View.VISIBLE : View.GONE);
        if (User.getInstance().stopWithdrawals(getActivity().getApplicationContext())) moneyField.setVisibility(View.GONE);
        ratingField.setText(String.valueOf(user.getRating(getActivity().getApplicationContext())));
        ratingField.setVisibility(User.getInstance().getWorkForRating(getActivity().getApplicationContext()) ? View.VISIBLE : View.GONE);

        // These checks only hide views. The account text goes when the rating is hidden, and the
        // bottom line goes when both balance and rating are hidden.
        if (ratingField.getVisibility() == View.GONE) {
            accountText.setVisibility(View.GONE);
        }

        if (moneyField.getVisibility() == View.GONE && ratingField.getVisibility() == View.GONE) {
            bottomLine.setVisibility(View.GONE);
        }

        try {
            drawPayMethods(user.getPayMethods(getActivity().getApplicationContext()));
        } catch (JSONException e) {
            MALogger.logException(e);
        }
    }

    /**
     * Rebuilds the pay-method rows from scratch each time, so repeated redraws do not stack rows.
     * With withdrawals stopped the section stays empty. All entries are read before any row is
     * inflated, so a missing "type" or "account" throws JSONException while the wrapper is still
     * empty.
     */
    private void drawPayMethods(JSONArray json) throws JSONException {
        payMethodsWrapper.removeAllViews();
        if (User.getInstance().stopWithdrawals(getActivity().getApplicationContext())) {
            return;
        }
        List<String> types = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        int size = json.length();

        for (int i = 0; i < size; i++) {
            JSONObject obj = json.getJSONObject(i);
            types.add(obj.getString("type"));
            values.add(obj.getString("account"));
        }

        for (int i = 0; i < size; i++) {
            View methodBlock = View.inflate(getActivity(), R.layout.pay_method_layout, null);
            TextView key = (TextView) methodBlock.findViewById(R.id.key_field);
            key.setText(types.get(i));
            TextView value = (TextView) methodBlock.findViewById(R.id.value_field);
            value.setText(values.get(i));

            payMethodsWrapper.addView(methodBlock);
        }
    }

    public void showLogOut(View view) {
        LogoutManager.logOutWithAlert(getActivity());
    }

    @Override
    public void onApiRequestResult(AndroidApiVolleyResponse response) {
        // Any successful response while the app is flagged as not connected clears the flag and
        // updates the connection label.
        if (ResponseStatus.isSuccess(response.getCode()) && FORAppApplication.notConnected) {
            FORAppApplication.notConnected = false;
            FORAppApplication.redrawConnectionLabel(false);
        }
        // result of the profile update sent by saveUpdate()
        if (response.getRequestType() == 18) {
            // The fragment can be detached by the time the response arrives, and then nothing is
            // updated.
            if (getActivity() == null) return;
            pBar.setVisibility(View.GONE);
            editItem.setVisible(true);
            editContainer.setEnabled(true);
            editContainer.setFocusable(true);
            editContainer.setFocusableInTouchMode(true);
            // On success, User takes the form values the server accepted. The birthday is stored
            // only if one was picked, and the phone is stored as digits only. On failure a toast
            // shows and the form closes, and the read view is redrawn from the unchanged User
            // values.
            if (ResponseStatus.isSuccess(response.getCode())) {
                if (savingCalendar != null) {
                    User.getInstance().setBirthday(getActivity().getApplicationContext(), savingCalendar.getTimeInMillis());
                    savingCalendar = null;
                }
                User.getInstance().setFirstName(getActivity().getApplicationContext(), editFirstName.getText().toString());
                User.getInstance().setLastName(getActivity().getApplicationContext(), editLastName.getText().toString());
                User.getInstance().setEmail(getActivity().getApplicationContext(), editEmail.getText().toString());
                User.getInstance().setPhone(getActivity().getApplicationContext(),
                        getDigitsOnlyNumber(editPhone.getText().toString()));
                // This mapping must match the one in saveUpdate so that User stores the same sex
                // code that was sent.
                int sex = 0;
                switch (editSex.getCheckedRadioButtonId()) {
                    case R.id.radioFemale:
                        sex = 1;
                        break;
                    case R.id.radioMale:
                        sex = 2;
                        break;
                }
                User.getInstance().setSex(getActivity().getApplicationContext(), sex);
                setUiMode(false);
            } else {
                Toast.makeText(getActivity().getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
                setUiMode(false);
            }
        } else if (response.getRequestType() == 8) {
            if (ResponseStatus.isSuccess(response.getCode())) {
                redraw();
            }
        }
    }
}
