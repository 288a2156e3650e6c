// Stand-in for the closed NeoReader barcode SDK: a plain view in place of the camera viewfinder.
// It holds no camera and decodes nothing; decoding needs a licence, which the stand-in licence
// server never grants.
package de.neom.neoreadersdk;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class ViewfinderView extends View {

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void release() {
    }

    public void releaseCamera() {
    }

    public int startLivestream() {
        return 0;
    }

    public void startLivestreamDecoding(License license) throws InsufficientLicenseException {
        throw new InsufficientLicenseException("no licence for live decoding");
    }

    public void stopLivestreamDecoding() {
    }

    public void autofocus() {
    }

    public void setLicense(License license) {
    }

    public Camera getCamera() {
        return null;
    }

    public List<String> getFocusModes() {
        return null;
    }

    public void setFocusMode(String mode) {
    }

    public void use1DEngine(boolean use) {
    }

    public void useDMEngine(boolean use) {
    }

    public void useQREngine(boolean use) {
    }

    public void useAztecEngine(boolean use) {
    }

    public void usePDF417Engine(boolean use) {
    }

    public void addViewfinderListener(ViewfinderListener listener) {
    }

    public void removeViewfinderListener(ViewfinderListener listener) {
    }
}
