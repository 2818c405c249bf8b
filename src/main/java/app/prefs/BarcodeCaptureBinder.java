/*
 * Holds a final reference to a BarcodeCaptureActivity behind the ActivityCallback interface and
 * adds no behaviour of its own.
 */
package app.prefs;

import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;

import events.ActivityCallback;

public final class BarcodeCaptureBinder implements ActivityCallback {

  public final BarcodeCaptureActivity activity;

  public BarcodeCaptureBinder(BarcodeCaptureActivity activity) {
    this.activity = activity;
  }

}
