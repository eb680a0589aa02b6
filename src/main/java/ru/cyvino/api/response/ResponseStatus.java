/*
 * Classifies integer response status codes into success, error and unauthorized groups by looking
 * each code up in fixed arrays. Each isX method is a linear membership test against one array, so
 * a code can fall in more than one group or in none.
 */
package ru.cyvino.api.response;

public class ResponseStatus {

    //SYSTEM ERRORS
    public static final int CODE_WRONG_PARAMS = 422;
    public static final int CODE_NO_CONNECTION = 666;
    public static final int CODE_TIMEOUT = 777;
    public static final int CODE_UNKNOWN_ERROR = 999;
    public static final int CODE_BAD_CONNECTION = 998;

    //USUAL RESPONSE CODES
    public static final int CODE_OK = 200;
    public static final int CODE_AUTHORIZED = 201;

    //UNAUTH
    public static final int CODE_UNAUTHORIZED = 401;
    public static final int CODE_UNAUTHORIZED_2 = 403;

    public static final int[] SUCCESS_CODES = new int[]{
            CODE_OK, CODE_AUTHORIZED
    };

    /**
     * Only 401 is listed here, so 403 counts as unauthorized but isError(403) is false, while 401
     * counts as both.
     */
    public static final int[] ERROR_CODES = new int[]{
            CODE_WRONG_PARAMS, CODE_TIMEOUT, CODE_NO_CONNECTION, CODE_UNKNOWN_ERROR, CODE_UNAUTHORIZED, CODE_BAD_CONNECTION
    };

    public static final int[] UNAUTHORIZED_CODES = new int[]{
            CODE_UNAUTHORIZED, CODE_UNAUTHORIZED_2
    };

    public static boolean isSuccess(int errorCode) {
        return arrayContainsValue(SUCCESS_CODES, errorCode);
    }

    public static boolean isUnauthorized(int errorCode) {
        return arrayContainsValue(UNAUTHORIZED_CODES, errorCode);
    }

    public static boolean isError(int errorCode) {
        return arrayContainsValue(ERROR_CODES, errorCode);
    }

    /**
     * True for any code in ERROR_CODES or equal to CODE_NO_CONNECTION.
     */
    public static boolean isErrorOrNoConnection(int errorCode) {
        return isError(errorCode) || errorCode == CODE_NO_CONNECTION;
    }

    //UTILS
    private static boolean arrayContainsValue(int[] array, int value) {
        for (int element : array) {
            if (element == value) return true;
        }
        return false;
    }
}
