/*
 * Shows the barcode element of a form step: getView binds an AnswerBarcode and inflates the
 * layout, initUI wires a manual entry field and a scan button, and addCodes builds one row per
 * stored code. A typed code is added when the keyboard's done action fires or when the field loses
 * focus. Scanning is handed to the listener, with the scanner activity chosen from preferences.
 * Every change to the code list goes through addCodes, which ends in setText to refresh the count
 * hint and the required marking.
 */
package ru.cyvino.database.model.element;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.R;
import ru.cyvino.barcode.BarcodeActivity;
import ru.cyvino.barcode.BarcodeZActivity;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerBarcode;
import ru.cyvino.utils.MAStringUtils;

public class ElementBarcode extends ElementMedia {
    private TextView mediaText, amountText;
    private TextView requiredAsterisk;
    private LayoutInflater inflanter;
    private ImageButton btnScan;
    private LinearLayout codesContainer;
    private EditText codeEditText;
    private AnswerBarcode answerBarcode;
    private View fillErrorBackground;
    private ViewGroup wrapper;

    public ElementBarcode(Context context, JSONObject elm, String reportId, String serial) throws JSONException {
        super(context, elm, reportId, serial);
    }

    public ElementBarcode(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public View getView(Activity context, Answer answer) {
        // inflanter must be set before initUI, which inflates the wrapper with it.
        inflanter = context.getLayoutInflater();
        answerBarcode = (AnswerBarcode) answer;
        initUI();
        addCodes();
        return wrapper;
    }

    private void initUI() {
        wrapper = (ViewGroup) inflanter.inflate(R.layout.bar_code_element_media, null);
        fillErrorBackground = wrapper.findViewById(R.id.barcode_background);
        mediaText = (TextView) wrapper.findViewById(R.id.media_text);
        amountText = (TextView) wrapper.findViewById(R.id.amount_text);
        requiredAsterisk = (TextView) wrapper.findViewById(R.id.required_asterisk);
        codesContainer = (LinearLayout) wrapper.findViewById(R.id.mediaBarCodeContainer);
        codeEditText = (EditText) wrapper.findViewById(R.id.barCodeEditText);
        btnScan = (ImageButton) wrapper.findViewById(R.id.barCodeScanerBtn);

        codeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning false leaves the event unconsumed, so the keyboard still runs its
                // default done handling after the code is stored.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    setEnteredBarcode();
                }
                return false;
            }
        });
        codeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Leaving the field commits what was typed, the same as the done action, but only
                // once isDrawn is set.
                if (isDrawn && !hasFocus) {
                    setEnteredBarcode();
                }
            }
        });

        // On devices without an autofocus camera the button only shows a notice and never reaches
        // the scanner.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
            btnScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(mContext, mContext.getString(R.string.barcode_scanner_not_available), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            btnScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = getIntentBasedOnSettings();

                    if (listener != null) {
                        // task 2: start the barcode scanner
                        listener.performTask(2, intent, ElementBarcode.this);
                    }
                }
            });
        }
    }

    /**
     * Picks the scanner activity from the int preference barcode_prefs: 0, which is also the value
     * when it is unset, gives BarcodeZActivity, and any other value gives BarcodeActivity.
     */
    private Intent getIntentBasedOnSettings(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        if(sp.getInt("barcode_prefs", 0) == 0){
            return new Intent(mContext, BarcodeZActivity.class);
        } else {
            return new Intent(mContext, BarcodeActivity.class);
        }
    }

    private void setEnteredBarcode() {
        // The code is stored before the list is rebuilt, and the field is cleared last so the next
        // entry starts empty.
        answerBarcode.addCode(codeEditText.getText().toString());
        addCodes();
        codeEditText.setText("");
    }

    private void setText() {

        String s = getPlaceholder();
        mediaText.setText(MAStringUtils.isBlank(s) ? mContext.getString(R.string.barcode_element_button) : s);
        int number = answerBarcode.getCodes().size();
        // The colour is reset to black first so a red warning from an earlier count does not stay.
        amountText.setTextColor(mContext.getResources().getColor(R.color.black));
        // With min 0 the hint only warns about excess: max 2 with 4 codes shows barcodes_delete
        // with 2 in red, max 2 with 1 code shows barcodes_needed_no_more with 2, and max 0 shows
        // barcodes_not_necessary.
        if (min == 0) {
            if (max > 0) {
                if (max < number) {
                    amountText.setText(String.format(mContext.getString(R.string.barcodes_delete), number - max));
                    amountText.setTextColor(mContext.getResources().getColor(R.color.red_main_color));
                } else {
                    amountText.setText(String.format(mContext.getString(R.string.barcodes_needed_no_more), max));
                }
            } else {
                amountText.setText(mContext.getString(R.string.barcodes_not_necessary));
            }
        } else {
            if (max > 0) {
                if (max < number) {
                    amountText.setText(String.format(mContext.getString(R.string.barcodes_delete), number - max));
                    amountText.setTextColor(mContext.getResources().getColor(R.color.red_main_color));
                } else {
                    // Equal bounds show one number, so min 3 and max 3 give barcodes_needed with
                    // 3; otherwise a range such as 1 to 5 is shown.
                    if (max == min) {
                        amountText.setText(String.format(mContext.getString(R.string.barcodes_needed), min));
                    } else {
                        amountText.setText(String.format(mContext.getString(R.string.barcodes_needed_from_to), min, max));
                    }
                }
            }

        }
        drawRequired(fillErrorBackground, requiredAsterisk, answerBarcode, mediaText);
    }

    private void addCodes() {
        // The container is emptied and refilled so that its rows mirror answerBarcode.
        codesContainer.removeAllViews();
        for (int i = 0; i < answerBarcode.getCodes().size(); i++) {
            View view = inflanter.inflate(R.layout.barcode_element_item, null);
            TextView code = (TextView) view.findViewById(R.id.codeText);
            ImageButton deleteBtn = (ImageButton) view.findViewById(R.id.deleteCodeBtn);
            final String codeText = String.valueOf(answerBarcode.getCodes().get(i));
            code.setText(codeText);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion goes by the code text captured for this row, not by its position,
                    // and the list is then rebuilt.
                    answerBarcode.removeCode(codeText);
                    addCodes();
                }
            });
            codesContainer.addView(view, i);
        }
        setText();
    }

    public void handleResult() {
        // Rebuilds the code rows and the count text from the current answerBarcode.
        addCodes();
    }
}
