/*
 * Lets the user pick one of the stored pay methods, enter an amount and send a withdrawal request,
 * then updates the locally stored balance when the server reports success. onCreateView binds the
 * views and shows the limits hint, and onResume builds the radio buttons and registers this
 * fragment's callback with the shared API manager. A click validates the amount, stores it in the
 * amount field and sends it with the selected method. When the matching response arrives, the
 * callback subtracts that same stored amount, so amount must not change between the request and
 * its response.
 */
package ru.cyvino.fragment.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.R;
import ru.cyvino.User;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.ApiProgressDialog;
import ru.cyvino.api.ProgressDialogListener;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.ResponseDialogInterface;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.fragment.BaseFragment;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;

public class WithdrawalFragment extends BaseFragment implements ProgressDialogListener,
        ResponseDialogInterface {


    // Minimum amount of money available to withdraw
    private static int MIN_WITHDRAWAL_AMOUNT = 100;
    // Maximum amount of money available to withdraw at once
    private static int MAX_WITHDRAWAL_AMOUNT = 10000;

    // Field that contains amount to withdraw
    private EditText withdrawAmount;
    // Textview that contains hint about withdrawal amounts
    private TextView withdrawHint;
    // Radio group with connected withdrawal methods
    private RadioGroup withdrawRadio;
    // Button to request withdrawal
    private TextView withdrawRequestButton;

    // Selected withdrawal method
    private String method;
    // Desired amount to withdraw
    private Integer amount;

    /**
     * Created with this fragment as its listener, shown when a request is sent, and dismissed both
     * in the callback and in onPause.
     */
    private ApiProgressDialog progressDialog = ApiProgressDialog.newInstance(this);

    /**
     * The manager hands every response to this callback, so it acts only on the withdraw request
     * type and ignores the rest.
     */
    private RequestCallBack requestCallBack = new RequestCallBack() {
        @Override
        public void onApiRequestResult(AndroidApiVolleyResponse response) {
            // 14 is the withdraw request type
            if (response.getRequestType() == 14) {
                // The dialog is dismissed before the activity check, so it closes even when the
                // response arrives after the fragment has detached.
                progressDialog.dismiss();
                // getString and the User balance calls need an attached activity, so nothing else
                // is done without one.
                if (getActivity() == null) return;
                String msg;
                if (ResponseStatus.isSuccess(response.getCode())) {
                    msg = getString(R.string.dialog_withdrawal_success_message);
                    // Init new balance label
                    int currentBalance = User.getInstance().getCurrentBalance(getActivity())
                            - amount;
                    // The new balance is the stored balance minus the amount saved at click time;
                    // with a balance of 500 and a withdrawal of 200, 300 is stored and shown in
                    // the hint.
                    User.getInstance().setCurrentBalance(getActivity(), currentBalance);
                    withdrawHint.setText(String.format(getString(R.string.withdraw_hint),
                            MIN_WITHDRAWAL_AMOUNT, MAX_WITHDRAWAL_AMOUNT, currentBalance));
                } else {
                    msg = getString(R.string.withdraw_fail);
                }
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Return new instance of WithdrawalFragment
     *
     * @return new WithdrawalFragment
     */
    public static WithdrawalFragment newInstance() {
        return new WithdrawalFragment();
    }

    @Override
    public void onProgressDialogCanceled(String fragmentTag) {

    }

    @Override
    public void doPositiveClick(String tag) {
        // For the "success" tag this also lowers the stored balance by the last requested amount.
        if (tag.equals("success")) {
            int currentBalance = User.getInstance().getCurrentBalance(getActivity()) - amount;
            User.getInstance().setCurrentBalance(getActivity(), currentBalance);
        }
    }

    @Override
    public void doNegativeClick(String tag) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // A malformed pay-methods array is only printed, and the callback below is still
        // registered.
        try {
            processMethods(User.getInstance().getPayMethods(
                    getActivity()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Registering on every resume makes this fragment's callback the one the singleton manager
        // calls while this screen is visible.
        AndroidAPIManager.getInstance(getActivity()).setRequestCallBack(requestCallBack);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            progressDialog.dismiss();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires "type" and "account" strings in every item, or getString throws. It fills two
     * parallel lists, shows each method as "type (account)", and maps the checked button back to
     * its type through the index kept in the button's tag.
     */
    private void processMethods(JSONArray payMethods) throws JSONException {
        // onResume runs on every return to the screen, so old buttons are removed before the
        // current methods are added.
        withdrawRadio.removeAllViews();
        final List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        for (int i = 0, count = payMethods.length(); i < count; i++) {
            JSONObject item = payMethods.getJSONObject(i);
            keys.add(item.getString("type"));
            values.add(item.getString("account"));
        }
        int checked = 0;
        LayoutInflater inflater = getLayoutInflater(getArguments());
        for (int i = 0, count = keys.size(); i < count; i++) {
            String entity = keys.get(i);
            // Inflated without a parent, so the layout params are supplied when the button is
            // added to the group.
            RadioButton radio = (RadioButton) inflater.inflate(R.layout.withdraw_select_radio, null);
            radio.setText(String.format("%s (%s)", entity, values.get(i)));
            radio.setChecked(false);
            // The index is stored as a string and parsed back in the change listener to look up
            // the type in keys.
            radio.setTag(String.valueOf(i));
            withdrawRadio.addView(radio, new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
            // The first button's id is kept so that the first method is selected by default.
            if (i == 0) {
                checked = radio.getId();
            }
        }
        withdrawRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // method holds the "type" of the checked entry, and that value is sent with the
                // withdraw request.
                method = keys.get(Integer.valueOf((String) getView()
                        .findViewById(checkedId).getTag()));
            }
        });
        // checked stays 0 when there are no methods, so nothing is selected and method keeps its
        // previous value; check() fires the listener above, which sets method to the first type.
        if (checked != 0) {
            withdrawRadio.check(checked);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.withdrawal_verified, container, false);
        withdrawAmount = (EditText) view.findViewById(R.id.withdraw_amount);
        withdrawHint = (TextView) view.findViewById(R.id.withdraw_hint);
        int currentBalance = User.getInstance().getCurrentBalance(getActivity());
        withdrawHint.setText(String.format(getString(R.string.withdraw_hint),
                MIN_WITHDRAWAL_AMOUNT, MAX_WITHDRAWAL_AMOUNT, currentBalance));
        withdrawRadio = (RadioGroup) view.findViewById(R.id.withdraw_radio);
        withdrawRequestButton = (TextView) view.findViewById(R.id.withdraw_request_button);
        withdrawRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onWithdrawClick(view);
            }
        });
        return view;
    }

    /**
     * Button withdraw click handler
     *
     * @param v clicked view
     */
    public void onWithdrawClick(View v) {
        // Stored in the field because the response callback subtracts it from the balance later.
        amount = validateWithdrawAmount();
        // A request is sent only for a positive validated amount and a non-empty method; otherwise
        // the field error set during validation is the only feedback.
        if (amount > 0 && MAStringUtils.isNotEmpty(method)) {
            MALogger.d("Amount: " + amount + "; Method: " + method);
            progressDialog.show(getActivity().getSupportFragmentManager(), "withdraw");

            AndroidAPIManager.getInstance(getActivity()).withdraw(amount, method);

        }
    }

    /**
     * Validate withdraw amount
     *
     * @return withdraw amount or 0 if error occurs
     */
    private Integer validateWithdrawAmount() {
        // Starts at 0, so empty or non-numeric input falls into the range error below.
        Integer parseInt = 0;
        try {
            parseInt = Integer.parseInt(withdrawAmount.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // The upper bound is the smaller of the balance and the per-request maximum: a balance of
        // 2500 gives 2500, and a balance of 50000 gives 10000.
        int max = Math.min(User.getInstance().getCurrentBalance(getActivity()),
                MAX_WITHDRAWAL_AMOUNT);
        // A balance under the minimum rejects any input with its own message.
        if (User.getInstance().getCurrentBalance(getActivity()) < MIN_WITHDRAWAL_AMOUNT) {
            withdrawAmount.setError(getString(R.string.withdraw_validation_min));
            return 0;
        }
        // With a balance of 2500, an input of 50 shows the 100–2500 error and returns 0, while
        // 2000 passes and is returned.
        if (parseInt < MIN_WITHDRAWAL_AMOUNT || parseInt > max) {
            withdrawAmount.setError(String.format(getString(R.string.withdraw_validation),
                    MIN_WITHDRAWAL_AMOUNT, max));
            return 0;
        }
        return parseInt;
    }


}
