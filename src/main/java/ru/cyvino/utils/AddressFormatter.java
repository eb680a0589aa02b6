/*
 * Builds a one-line address from the non-blank parts of a GeoObject (region, city, street, house)
 * or a GeoSector (region, city). Each format method fills an array in that order and passes it to
 * buildAddress, which joins the parts with ", ".
 */
package ru.cyvino.utils;

import ru.cyvino.database.model.GeoObject;
import ru.cyvino.database.model.GeoSector;

/**
 * Класс отвечает за форматирование адреса объекта и участка
 */
public class AddressFormatter {
    public static String format(GeoObject object) {
        String[] geoArr = {
                object.getRegion(),
                object.getCity(),
                object.getStreet(),
                object.getHouse()
        };
        return buildAddress(geoArr);
    }

    public static String format(GeoSector geoSector) {
        String[] geoArr = {
                geoSector.getRegion(),
                geoSector.getCity()
        };
        return buildAddress(geoArr);
    }

    private static String buildAddress(String[] arr) {
        StringBuilder str = new StringBuilder();
        for (String tmpStr : arr) {
            str.append(MAStringUtils.isBlank(tmpStr) ? "" : tmpStr + ", ");
        }

        // Each kept part leaves a trailing ", ", so deleting the last space and then the last
        // comma removes that tail. For example, region "A" with a blank city gives "A, " and then
        // "A". If every part is blank, the builder stays empty and "" is returned.
        if (str.lastIndexOf(" ") != -1 && str.lastIndexOf(",") != -1) {
            str.deleteCharAt(str.lastIndexOf(" "));
            str.deleteCharAt(str.lastIndexOf(","));
        }

        return str.toString();
    }
}
