/*
 * Turns a distance in meters into localized text, switching to kilometers at 1 km and showing
 * fewer decimals as the value grows.
 */
package ru.cyvino.utils;

import android.content.Context;

import java.text.DecimalFormat;

import ru.cyvino.R;

public class DistanceFormatter {

    static DecimalFormat integerFormat = new DecimalFormat("#");
    static DecimalFormat floatingFormat = new DecimalFormat("#.#");
    static DecimalFormat doubleFloatingFormat = new DecimalFormat("#.##");

    public static String format(Context context, float distance) {
        String unitMeter = context.getString(R.string.unit_meter);
        String unitKilometer = context.getString(R.string.unit_kilometer);

        // Examples with DecimalFormat's default half-even rounding: 999.6 gives "1000" meters,
        // since it is still under the threshold. 1234 gives "1.23" km, 12345 gives "12.3" km and
        // 123456 gives "123" km. The decimal separator follows the default locale.
        if(distance < 1000) // if < 1km
            return integerFormat.format(distance) + " " + unitMeter;
        else if (distance < 10000) // if < 10 km
            return doubleFloatingFormat.format(distance/1000) + " " + unitKilometer;
        else if (distance < 100000) // if < 100 km
            return floatingFormat.format(distance/1000) + " " + unitKilometer;
        else
            return integerFormat.format(distance/1000) + " " + unitKilometer;
    }
}
