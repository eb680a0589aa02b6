package ru.cyvino.utils;

import android.app.Activity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import ru.cyvino.activity.StartActivity;

/**
 * Formats a phone field as it is typed: an international number gets the separators of its
 * country, e.g. "+79991234567" shows as "+7 999 123-45-67". Text without "+" is left as typed.
 * On the login screen it also keeps the country label up to date.
 */
public class PhoneNumberWatcher implements TextWatcher {

    /**
     * True while the text is being changed on purpose, by this watcher or by its owner; such
     * changes are not formatted.
     */
    public boolean mSelfChange = false;
    private boolean needWatch = true;
    private Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Off while the field holds something other than a phone number.
     */
    public void setNeedWatch(boolean needWatch) {
        this.needWatch = needWatch;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mSelfChange || !needWatch) {
            return;
        }
        // Only digits and "+" are fed in; the formatter puts its own separators back. The
        // cursor stays behind the digit it followed.
        AsYouTypeFormatter formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter("ZZ");
        int cursor = Selection.getSelectionEnd(s);
        String formatted = "";
        boolean remembered = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c) || c == '+') {
                if (i == cursor - 1) {
                    formatted = formatter.inputDigitAndRememberPosition(c);
                    remembered = true;
                } else {
                    formatted = formatter.inputDigit(c);
                }
            }
        }
        if (s.toString().startsWith("+") && !formatted.equals(s.toString())) {
            mSelfChange = true;
            s.replace(0, s.length(), formatted);
            mSelfChange = false;
            Selection.setSelection(s, remembered ? formatter.getRememberedPosition() : s.length());
        }
        if (activity instanceof StartActivity) {
            ((StartActivity) activity).country.setText(PhoneNumberUtils.getCountryForNumber(s.toString()));
        }
    }
}
