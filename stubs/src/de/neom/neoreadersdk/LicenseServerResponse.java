// Stand-in for the closed NeoReader barcode SDK: what the licence server answered.
package de.neom.neoreadersdk;

public class LicenseServerResponse {
    int responseCode;
    String responseMessage;

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
