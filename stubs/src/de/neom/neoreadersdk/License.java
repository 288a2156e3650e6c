// Stand-in for the closed NeoReader barcode SDK and its licence server. The licence server can't
// be had, so this one always refuses: no download succeeds and no licence bytes are accepted, so
// live decoding never starts.
package de.neom.neoreadersdk;

import android.content.Context;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Every member refuses here: download, the constructor and refresh always throw, the expiry is 0
 * and each unlock check is false.
 */
public class License {

    public static byte[] download(Context context, String appId, byte[] customerKey,
                                  boolean oneD, boolean dataMatrix, boolean qr, boolean aztec,
                                  boolean pdf417, boolean livestream, boolean snapshot, boolean other,
                                  LicenseServerResponse response)
            throws IOException, InsufficientLicenseException {
        response.responseCode = 403;
        response.responseMessage = "licence refused";
        throw new InsufficientLicenseException("The licence server refused " + appId);
    }

    public License(Context context, String appId, byte[] license, byte[] customerKey)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException {
        throw new InvalidKeyException("licence not accepted");
    }

    public long getExpirationMilis() {
        return 0;
    }

    public boolean isValid() {
        return false;
    }

    public void refresh(byte[] license) throws InvalidKeyException {
        throw new InvalidKeyException("licence not accepted");
    }

    public boolean is1DUnlocked() {
        return false;
    }

    public boolean isDataMatrixUnlocked() {
        return false;
    }

    public boolean isQRUnlocked() {
        return false;
    }

    public boolean isAztecUnlocked() {
        return false;
    }

    public boolean isPDF417Unlocked() {
        return false;
    }
}
