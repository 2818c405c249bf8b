package handler;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

import clipboard.ClipboardHelper;

import java.util.ArrayList;

import model.HistoryItem;

import qr.code.scanner.qr.code.reader.R;

/**
 * A Wi-Fi network result: connects to the network and copies its password on request, but never
 * puts it on the clipboard on its own.
 */
public class WifiResultDisplayable extends ResultDisplayable {
    /** Asks the screen for LOCATION_PERMISSIONS (request code 3). */
    public interface OnPermissionListener {
        void requestPermission();
    }

    /**
     * Either permission is enough: hasLocationPermission returns true as soon as the first one is
     * granted.
     */
    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    public OnPermissionListener permissionListener;

    public WifiResultDisplayable(Activity activity, HistoryItem item, ParsedResult result) {
        super(activity, item, result);
    }

    @Override
    protected void addTypeButtons() {
        // The password is read when the copy button is tapped. It is not read when the button is
        // added.
        WifiParsedResult wifi = (WifiParsedResult) result;
        addAction(R.drawable.icon_connect, R.string.result_button_wifi_connect, "connect", this::connect);
        addAction(R.drawable.circle_copy, R.string.result_button_copy_password, "copy_password",
                () -> ClipboardHelper.copy(wifi.getPassword(), activity));
    }

    @Override
    public boolean isSecure() {
        return true;
    }

    /**
     * Without a location permission the screen is asked for one. Otherwise the system's "save
     * network" dialog (Android 11+) offers the network; the Wi-Fi settings open where that dialog
     * is missing or can't take the network (WEP, a passphrase it refuses).
     */
    void connect() {
        if (!hasLocationPermission()) {
            // With no listener the tap does nothing. The method returns in both cases, so
            // connecting needs another tap after the permission is granted.
            if (permissionListener != null) permissionListener.requestPermission();
            return;
        }
        // ACTION_WIFI_ADD_NETWORKS and EXTRA_WIFI_NETWORK_LIST exist only from Android 11 (API
        // 30).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                ArrayList<WifiNetworkSuggestion> networks = new ArrayList<>();
                // suggestion throws IllegalArgumentException for WEP, and the builder can throw
                // for an SSID or passphrase it refuses. Both are caught below, and the Wi-Fi
                // settings open instead.
                networks.add(suggestion((WifiParsedResult) result));
                start(new Intent(Settings.ACTION_WIFI_ADD_NETWORKS)
                        .putParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST, networks));
                return;
            } catch (IllegalArgumentException | IllegalStateException e) {
                // falls through to the settings
            }
        }
        start(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    private boolean hasLocationPermission() {
        for (String permission : LOCATION_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
                return true;
        }
        return false;
    }

    private static WifiNetworkSuggestion suggestion(WifiParsedResult wifi) {
        WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder()
                .setSsid(wifi.getSsid()).setIsHiddenSsid(wifi.isHidden());
        // A missing encryption type is treated like an empty one, which means an open network.
        String security = wifi.getNetworkEncryption() == null ? "" : wifi.getNetworkEncryption();
        // WEP cannot be suggested, so this throw sends connect() on to the Wi-Fi settings.
        if ("WEP".equalsIgnoreCase(security)) throw new IllegalArgumentException("WEP");
        // "SAE" is WPA3. Any other non-empty type except "nopass" (e.g. "WPA") is taken as WPA2.
        // An empty type or "nopass" leaves the network open.
        if ("SAE".equalsIgnoreCase(security)) builder.setWpa3Passphrase(wifi.getPassword());
        else if (!security.isEmpty() && !"nopass".equalsIgnoreCase(security))
            builder.setWpa2Passphrase(wifi.getPassword());
        return builder.build();
    }
}
