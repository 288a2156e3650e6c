// Stand-in for the closed NeoReader barcode SDK: thrown where a licence does not allow decoding.
package de.neom.neoreadersdk;

public class InsufficientLicenseException extends Exception {
    public InsufficientLicenseException(String message) {
        super(message);
    }
}
