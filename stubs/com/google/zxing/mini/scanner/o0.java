// Stand-in for the QR scanner library (not served): a decoded result.
package com.google.zxing.mini.scanner;

public class o0 {
    private final String text;

    public o0(String text) {
        this.text = text;
    }

    /** The decoded text. */
    public String a() {
        return text;
    }
}
