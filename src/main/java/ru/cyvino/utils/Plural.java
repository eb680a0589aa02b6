package ru.cyvino.utils;

/**
 * Russian plural forms: 1, 21, 101 take "one"; 2-4, 22-24 take "few"; 0, 5-20, 25-30 take "many".
 */
public class Plural {

    public static String format(int n, String one, String few, String many) {
        int mod100 = Math.abs(n) % 100;
        int mod10 = mod100 % 10;
        if (mod10 == 1 && mod100 != 11) {
            return one;
        }
        if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) {
            return few;
        }
        return many;
    }
}
