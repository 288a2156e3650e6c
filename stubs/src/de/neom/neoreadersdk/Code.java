// Stand-in for the closed NeoReader barcode SDK: a decoded code, as ScannerActivity reads it.
package de.neom.neoreadersdk;

public class Code {
    private final byte[] code;

    public Code(byte[] code) {
        this.code = code;
    }

    public byte[] getCode() {
        return code;
    }
}
