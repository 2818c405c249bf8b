/*
 * Settings screen: a RecyclerView backed by SettingsAdapter, given the app preferences, the theme
 * styles from ScanManager and two callbacks. Theme taps come back through ThemeApplyListener to
 * applyTheme. The custom engine and custom action dialogs report their dismissal through the two
 * listener interfaces, so the affected rows are rebound. An attached FragmentHost is told when the
 * view is created, resumed and destroyed.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;

import common.AppPreferences;
import common.FragmentHost;
import common.ViewHelper;

import app.scan.ScanManager;
import qr.code.scanner.qr.code.reader.R;

public final class PrefsFragment extends Fragment implements CustomEngineDialog.EngineDialogListener, CustomActionDialog.DismissListener {

    public static final String TAG = PrefsFragment.class.getSimpleName();
    private FragmentHost host;
    SharedPreferences prefs;
    SettingsAdapter adapter;


    private static void onItemSelected(int position) {

    }

    /**
     * Saves the swatch position, not the style id, as the current theme. ThemeAdapter rereads it
     * when rebound to move the selected mark. The activity is cast to BarcodeCaptureActivity to
     * reload this settings fragment, so this screen must be hosted by that activity.
     */
    private void applyTheme(ThemeAdapter themeAdapter, int position, int theme) {
        prefs.edit().putInt("g_current_light_theme", position).apply();
        themeAdapter.notifyDataSetChanged();
        if (getActivity() != null) {
            getActivity().setTheme(theme);
            ((BarcodeCaptureActivity) getActivity()).reloadSettingsFragment();
        }
    }

    @Override
    public void onEngineDialogDismissed() {//notify for engine url button
        // The custom engine row is the last item of the settings list; moving it requires
        // changing this index.
        adapter.notifyItemChanged(adapter.getItemCount() - 1);
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ThemeApplyListener {
        void onThemeApplied(ThemeAdapter themeAdapter, int position, int theme);
    }

    @Override
    public void onDismissed() {
        // Rebinds the fixed position 10 after the custom action dialog closes. Moving that row in
        // the settings list would need this index changed.
        adapter.notifyItemChanged(10);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // host stays null in an activity that is not a FragmentHost. Every use below checks for
        // that, and onDetach clears it again.
        if (context instanceof FragmentHost) {
            host = (FragmentHost) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_prefs, container, false);
        // Bottom padding takes the host's ad height, or 0 without a host.
        ViewHelper.setBottomPadding(layout, host != null ? host.getAdHeight() : 0);
        RecyclerView recyclerView = layout.findViewById(R.id.list);
        Context context = recyclerView.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        prefs = AppPreferences.get(getActivity());
        // The adapter is kept in a field because both dialog callbacks rebind its rows. prefs must
        // be set before this line since the adapter receives it.
        recyclerView.setAdapter(adapter = new SettingsAdapter(getActivity(), this, ScanManager.themeStyles, prefs,
                false, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                onItemSelected(position);
            }
        }, new ThemeApplyListener() {
            @Override
            public void onThemeApplied(ThemeAdapter themeAdapter, int position, int theme) {
                applyTheme(themeAdapter, position, theme);
            }
        }));
        if (host != null) {
            host.onFragmentViewCreated(layout, null, TAG);
        }
        return layout;
    }

    @Override
    public void onDestroyView() {
        if (host != null) {
            host.onFragmentDisplayed(null, TAG);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (host != null) {
            host.onFragmentChanged(this, true, TAG);
        }
    }
}
