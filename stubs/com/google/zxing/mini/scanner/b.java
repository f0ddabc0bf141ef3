// Stand-in for the QR scanner library (not served): the barcode formats it decodes.
package com.google.zxing.mini.scanner;

public enum b {
    QR_CODE
}
