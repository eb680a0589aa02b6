package net.sourceforge.zbar;

/**
 * Stand-in for zbar's Symbol, written from the app's callers: one decoded barcode.
 */
public final class Symbol {

    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
