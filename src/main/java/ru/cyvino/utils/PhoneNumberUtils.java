package ru.cyvino.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * Phone number helpers on libphonenumber. android.telephony.PhoneNumberUtils has the same name
 * and lacks these.
 */
public class PhoneNumberUtils {

    /**
     * The country of an international number such as "+7 999 123-45-67", named in the default
     * locale, or "" when the calling code is unknown. A number too short to parse is named by its
     * calling code alone.
     */
    public static String getCountryForNumber(String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        String region = null;
        try {
            Phonenumber.PhoneNumber phoneNumber = util.parse(number, "ZZ");
            region = util.getRegionCodeForNumber(phoneNumber);
            if (region == null) {
                region = util.getRegionCodeForCountryCode(phoneNumber.getCountryCode());
            }
        } catch (NumberParseException e) {
            // Calling codes are prefix-free, so the first known prefix of up to 3 digits is it.
            String digits = number.replaceAll("\\D", "");
            for (int i = 1; i <= 3 && i <= digits.length() && region == null; i++) {
                String candidate = util.getRegionCodeForCountryCode(Integer.parseInt(digits.substring(0, i)));
                if (!"ZZ".equals(candidate)) {
                    region = candidate;
                }
            }
        }
        // "001" stands for the calling codes of no country.
        if (region == null || "ZZ".equals(region) || "001".equals(region)) {
            return "";
        }
        return new Locale("", region).getDisplayCountry();
    }
}
