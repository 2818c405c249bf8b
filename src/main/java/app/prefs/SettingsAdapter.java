/*
 * Builds the settings list for a RecyclerView from an array of SettingItem rows, each tied to a
 * SharedPreferences key. The row keyed "g_current_light_theme" gets a nested grid of theme
 * swatches served by ThemeAdapter, and every other row gets a title, an optional description and a
 * checkbox. A tap goes to onItemClicked, which either flips a boolean preference or opens a
 * single-choice AlertDialog whose callback stores the choice and rebinds that one row through
 * refreshItem. The items array is shared state: the constructor and refreshItems add or remove the
 * privacy-policy row based on the host activity's session, so positions captured by listeners only
 * hold until the next full rebind.
 */
package app.prefs;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilano.barcodeapp.ui.AppConfig;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;

import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;
import qr.code.scanner.qr.code.reader.R;
import app.scan.ScanManager;

/**
 * Two view types are used: 1 for the theme grid row and 0 for every other row.
 */
class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.BaseViewHolder> {
    /**
     * Passed unchanged to every ThemeAdapter created in onBindViewHolder; the constructor's later
     * assignment from the argument overrides its early reset to false.
     */
    boolean enabled;
    /**
     * Loaded from R.array.search_engines; onSearchEngineSelected and onBindViewHolder treat its
     * last entry as the custom-engine choice.
     */
    String[] searchEngines;
    /**
     * One label per camera index, in the same order as the int stored under
     * "g_preferences_preferred_camera".
     */
    String[] cameraNames;
    final int[] themeStyles;
    FragmentActivity activity;
    SharedPreferences prefs;
    Fragment fragment;
    /**
     * Array order defines adapter positions; the field is reassigned when the privacy row is
     * inserted or removed.
     */
    private SettingItem[] items;
    /**
     * Kept as a single instance, so the equals search in refreshItems and ArrayUtils.removeElement
     * both find the same object that was inserted.
     */
    SettingItem privacyPolicyItem;
    private final PrefsFragment.ItemClickListener itemListener;
    private final PrefsFragment.ThemeApplyListener themeListener;

    public SettingsAdapter(FragmentActivity activity, Fragment fragment, int[] themeStyles, SharedPreferences prefs, boolean enabled, PrefsFragment.ItemClickListener clickListener, PrefsFragment.ThemeApplyListener themeListener) {
        // A description resource of -1 means the row shows no description. The default is a
        // Boolean for rows read with getBoolean and an int for the dialog-backed rows, which read
        // literal defaults instead.
        items = new SettingItem[]{
                new SettingItem("g_preferences_force_theme_preff_mode", R.string.theme, R.string.dark, 0, 3),
                new SettingItem("g_current_light_theme", R.string.preferences_theme_color_title, -1, 0, 4),
                new SettingItem("g_preferences_vibrate", R.string.preferences_vibrate_title, -1, false, 3),
                new SettingItem("g_preferences_play_beep", R.string.preferences_play_beep_title, -1, false, 4),
                new SettingItem("g_preferences_copy_to_clipboard", R.string.preferences_copy_to_clipboard_title, -1, !AppConfig.getInstance().isClipboardCopyDisabled(), 3),
                new SettingItem("g_preferences_auto_focus", R.string.preferences_auto_focus_title, -1, true, 4),
                new SettingItem("g_preferences_preferred_camera", R.string.preferences_preferred_camera_title, R.string.preferences_preferred_camera_title, -1, 4),
                new SettingItem("g_preferences_bulk_mode", R.string.preferences_bulk_mode_title, -1, false, 4),
                new SettingItem("g_preferences_auto_load_link", R.string.preferences_auto_load_link_title, -1, false, 4),
                new SettingItem("g_preferences_open_internal_browser", R.string.preferences_open_internal_browser_title, -1, AppConfig.getInstance().isInternalBrowserDefault(), 4),
                new SettingItem("g_preferences_show_custom_url", R.string.preferences_show_custom_url_title, -1, false, 4),
                new SettingItem("g_preferences_save_to_history", R.string.preferences_save_to_history_title, -1, true, 4),
                new SettingItem("g_preferences_remember_duplicates", R.string.preferences_remember_duplicates_title, -1, true, 4),
                new SettingItem("g_preferences_retrieve_url_data", R.string.preferences_retrieve_uri, R.string.preferences_retrieve_uri_desc, !AppConfig.getInstance().isUrlDataRetrievalDisabled(), 5),
                new SettingItem("g_preferences_search_engine_selection", R.string.search_engine, R.string.search_engine, 0, 4),
        };
        enabled = false;
        privacyPolicyItem = new SettingItem("g_preferences_play_pp", R.string.privacy_policy_2, -1, true, 4);
        if (activity != null) {
            // The cast requires the host to be a BarcodeCaptureActivity; the privacy row is added
            // only while it reports an active session.
            if (((BarcodeCaptureActivity)activity).hasActiveSession()) {
                // With the fifteen entries above, items.length - 3 is 12, so the privacy entry is
                // placed before the last three settings (after the custom action row 10 that
                // PrefsFragment.onDismissed refreshes). refreshItems uses the same index so that
                // both paths give the same order.
                items = ArrayUtils.insert(items.length - 3, items, privacyPolicyItem);
            }
        }
        this.itemListener = clickListener;
        this.enabled = enabled;
        this.themeListener = themeListener;

        this.activity = activity;
        this.prefs = prefs;
        this.themeStyles = themeStyles;
        this.fragment = fragment;
        searchEngines = activity.getResources().getStringArray(R.array.search_engines);

        cameraNames = new String[Camera.getNumberOfCameras()];
        Camera.CameraInfo cam = new Camera.CameraInfo();
        // Only the first back-facing camera is labelled as recommended.
        boolean setAsDefault = false;
        // Example with cameras front, back, back: index 0 gets the numbered label with 1, index 1
        // gets the recommended label with 2 and sets the flag, and index 2 gets the numbered label
        // with 3.
        for (int i = 0; i < cameraNames.length; i++) {
            Camera.getCameraInfo(i, cam);
            cameraNames[i] = activity.getResources().getString(
                    (cam.facing == Camera.CameraInfo.CAMERA_FACING_BACK && !setAsDefault)?
                            R.string.settings_camera_recommended :
                            R.string.settings_camera_number,
                            i + 1);
            if (!setAsDefault) {
                setAsDefault = cam.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
            }
        }
    }

    /**
     * Runs on every change of the checked state, including setChecked calls, which is why
     * onBindViewHolder detaches this listener before setting the box.
     */
    private void onSwitchChanged(int pos, CompoundButton buttonView, boolean b) {
        Analytics.getInstance().logEvent("settings", "action", items[pos].key);
        // These keys store ints, so a boolean is never written under them.
        if ("g_preferences_search_engine_selection".equals(items[pos].key) || "g_preferences_preferred_camera".equals(items[pos].key) ||
                "g_preferences_search_engine_selection".equals(items[pos].key) || "g_preferences_force_theme_preff_mode".equals(items[pos].key)) {
            return;
        }
        prefs.edit().putBoolean(items[pos].key, b).apply();
    }

    /**
     * Only wired to the custom URL row. The custom action dialog opens when the tap leaves the box
     * checked; unchecking just leaves the false written by onSwitchChanged.
     */
    private void onCheckboxClicked(int pos, boolean checked, View v) {
        Analytics.getInstance().logEvent("settings", "action", items[pos].key);
        if (checked) {
            CustomActionDialog.showIn(fragment);
        }
    }

    /**
     * Stores the dialog index (0 light, 1 dark, 2 system default), not the AppCompatDelegate
     * constant. onItemClicked and onBindViewHolder read that index back with a default of 2.
     */
    private void onThemeSelected(int pos, DialogInterface dialog1, int which) {
        prefs.edit().putInt("g_preferences_force_theme_preff_mode", which).apply();
        int theme;
        switch (which) {
            case 0:
                theme = AppCompatDelegate.MODE_NIGHT_NO;
                break;
            case 1:
                theme = AppCompatDelegate.MODE_NIGHT_YES;
                break;
            case 2:
                theme = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                break;
            // Any index other than 0 or 1 follows the system setting.
            default:
                theme = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
        AppCompatDelegate.setDefaultNightMode(theme);
        refreshItem(pos);
        dialog1.dismiss();
    }

    /**
     * Example with five engines: choosing index 4 opens the custom engine dialog and stores
     * nothing here, while choosing 0 to 3 stores the index and rebinds the row.
     */
    private void onSearchEngineSelected(int pos, DialogInterface dialog1, int which) {
        if (which == searchEngines.length - 1) {
            CustomEngineDialog.showIn(fragment);
        } else {
            prefs.edit().putInt("g_preferences_search_engine_selection", which).apply();
            refreshItem(pos);
        }
        // The event is logged for every choice, including the custom entry.
        Analytics.getInstance().logEvent("custom_search", "" + which);
        dialog1.dismiss();
    }

    private void onCameraSelected(int pos, DialogInterface dialog1, int which) {
        // The chosen index matches the cameraNames order, because that array fed the dialog.
        prefs.edit().putInt("g_preferences_preferred_camera", which).apply();
        refreshItem(pos);
        dialog1.dismiss();
    }

    /**
     * Each country code entry carries one leading character that substring(1) strips, so ".xy" is
     * stored as "xy".
     */
    private void onLocaleSelected(String[] localesCodeList, int pos, String[] amazonCodeList, String[] ebayCodeList, DialogInterface dialog1, int which) {
        String code = localesCodeList[which].substring(1);
        prefs.edit().putString(items[pos].key, code).apply();

        // The Amazon suffix uses the code itself when listed in country_codes_az, then the
        // buildLocaleMap lookup, then "com". For example, if "at" is not in that list, the map
        // gives "de".
        if (Arrays.asList(amazonCodeList).contains(code)) {
            prefs.edit().putString("g_search_locale_amazon", code).apply();
        } else {
            HashMap<String, String> amazonLookup = buildLocaleMap();
            if (amazonLookup.containsKey(code)) {
                prefs.edit().putString("g_search_locale_amazon", amazonLookup.get(code)).apply();
            } else {
                // fallback to ".com"
                prefs.edit().putString("g_search_locale_amazon", "com").apply();
            }
        }
        // now for ebay.
        if (Arrays.asList(ebayCodeList).contains(code)) {
            // Unlike the Amazon case, there is no lookup table here: a code missing from
            // country_codes_ebay falls straight back to "com".
            prefs.edit().putString("g_search_locale_ebay", code).apply();
        } else {
            // fallback to ".com"
            prefs.edit().putString("g_search_locale_ebay", "com").apply();
        }
        dialog1.dismiss();
    }

    /**
     * Routes by row key: dialog rows open a single-choice dialog, the custom URL row opens its
     * editor, the privacy row triggers a list rebuild, and every other key is treated as a boolean
     * toggle. The item listener is called after every branch.
     */
    private void onItemClicked(int pos, View v) {
        Analytics.getInstance().logEvent("settings", "action", items[pos].key);
        if ("g_search_locale".equals(items[pos].key)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The default is cast to String, so this row's SettingItem must carry a String
            // default.
            String selected = prefs.getString(items[pos].key, (String)items[pos].defaultValue);
            String[] localesCodeList = activity.getResources().getStringArray(R.array.country_codes);
            // If no entry matches the stored code, the first entry is preselected.
            int selectedIndex = 0;
            for (int i = 0; i < localesCodeList.length; i++) {
                if (localesCodeList[i].equalsIgnoreCase("." + selected)) {
                    selectedIndex = i;
                    break;
                }
            }
            String[] amazonCodeList = activity.getResources().getStringArray(R.array.country_codes_az);
            String[] ebayCodeList = activity.getResources().getStringArray(R.array.country_codes_ebay);
            builder.setSingleChoiceItems(R.array.country_codes, selectedIndex, (dialog1, which)
                    -> onLocaleSelected(localesCodeList, pos, amazonCodeList, ebayCodeList, dialog1, which));
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.show();
        } else if ("g_preferences_force_theme_preff_mode".equals(items[pos].key)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The default of 2 selects "system default", matching the fallback used when the row
            // is bound.
            int selectedTheme = prefs.getInt("g_preferences_force_theme_preff_mode", 2);
            String[] themeTitles = new String[] {
                    activity.getResources().getString(R.string.light),
                    activity.getResources().getString(R.string.dark),
                    activity.getResources().getString(R.string.system_default)
            };
            builder.setSingleChoiceItems(themeTitles, selectedTheme, (dialog1, which)
                    -> onThemeSelected(pos, dialog1, which));
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.show();
        } else if ("g_preferences_search_engine_selection".equals(items[pos].key)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The default of 0 must match the default used in onBindViewHolder, or the dialog and
            // the row text would disagree.
            int selected = prefs.getInt("g_preferences_search_engine_selection", 0);
            builder.setSingleChoiceItems(R.array.search_engines, selected, (dialog1, which)
                    -> onSearchEngineSelected(pos, dialog1, which));
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.show();
        } else if ("g_preferences_preferred_camera".equals(items[pos].key)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            int selected = prefs.getInt("g_preferences_preferred_camera", 0);
            builder.setSingleChoiceItems(cameraNames, selected, (dialog1, which)
                    -> onCameraSelected(pos, dialog1, which));
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.show();
        } else if ("g_preferences_show_custom_url".equals(items[pos].key)) {
            CustomActionDialog.showIn(fragment);
        } else if ("g_preferences_play_pp".equals(items[pos].key)) {

            // The rebuild is deferred through runWhenReady. refreshItems then inserts or removes
            // this row according to the session state at that time.
            if (activity != null) {
                ((BarcodeCaptureActivity) activity).runWhenReady(()->{
                    refreshItems();
                });

            }
        } else {
            // Reads the current value with the item's Boolean default, writes the inverse, and
            // rebinds only this row. Because the bind detaches the checked-change listener before
            // calling setChecked, onSwitchChanged does not write a second time.
            boolean value = !prefs.getBoolean(items[pos].key, (boolean) items[pos].defaultValue);
            prefs.edit().putBoolean(items[pos].key, value).apply();
            refreshItem(pos);
        }
        if (itemListener != null) {
            itemListener.onItemClick(pos);
        }
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the key is checked, so the theme row's type follows it to whatever position it
        // holds.
        return "g_current_light_theme".equals(items[position].key)? 1 : 0;
    }

    /**
     * Returns a new map on every call. It maps a selected country code to the Amazon domain suffix
     * used when that code is absent from country_codes_az.
     */
    public HashMap<String, String> buildLocaleMap() {
        HashMap<String, String> amazonCrosslist = new HashMap<>();
        amazonCrosslist.put("ad", "es");
        amazonCrosslist.put("si", "de");
        amazonCrosslist.put("sk", "de");
        amazonCrosslist.put("al", "de");
        amazonCrosslist.put("am", "de");
        amazonCrosslist.put("at", "de");
        amazonCrosslist.put("ba", "co.uk");
        amazonCrosslist.put("bg", "de");
        amazonCrosslist.put("ch", "de");
        amazonCrosslist.put("cz", "de");
        amazonCrosslist.put("dk", "de");
        amazonCrosslist.put("ee", "de");
        amazonCrosslist.put("fi", "de");
        amazonCrosslist.put("ge", "de");
        amazonCrosslist.put("gr", "co.uk");
        amazonCrosslist.put("hr", "de");
        amazonCrosslist.put("hu", "de");
        amazonCrosslist.put("ie", "co.uk");
        amazonCrosslist.put("is", "co.uk");
        amazonCrosslist.put("li", "de");
        amazonCrosslist.put("lt", "de");
        amazonCrosslist.put("lu", "de");
        amazonCrosslist.put("lv", "de");
        amazonCrosslist.put("md", "co.uk");
        amazonCrosslist.put("me", "co.uk");
        amazonCrosslist.put("mk", "de");
        amazonCrosslist.put("no", "de");
        amazonCrosslist.put("pl", "de");
        amazonCrosslist.put("pt", "es");
        amazonCrosslist.put("ro", "co.uk");
        amazonCrosslist.put("se", "de");
        amazonCrosslist.put("rs", "co.uk");
        amazonCrosslist.put("com.ua", "de");
        amazonCrosslist.put(".com.mt", "co.uk");
        amazonCrosslist.put(".com.gi", "co.uk");
        amazonCrosslist.put("com.gi ", "co.uk");
        amazonCrosslist.put(".com.ua", "de");
        amazonCrosslist.put(".co.in", "in");

        return amazonCrosslist;
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, int position) {
        // Rows of type 2 are drawn as plain headers. Every listener and the background are cleared
        // because recycled holders may still carry those from an earlier row.
        if (items[position].type == 2) {
            final ItemViewHolder ih = ((ItemViewHolder) holder);
            ih.titleText.setText(items[position].titleRes);
            ih.titleText.setTextColor(activity.getResources().getColor(R.color.history_header_color));
            ih.descText.setVisibility(View.GONE);
            ih.checkBox.setVisibility(View.INVISIBLE);
            ih.itemView.setOnClickListener(null);
            ih.checkBox.setOnClickListener(null);
            ih.checkBox.setOnCheckedChangeListener(null);
            ih.titleBigText.setVisibility(View.GONE);
            ih.itemView.setBackground(null);
            return;
        } else  if (holder.viewType == 1) {
            final ThemeViewHolder ih = ((ThemeViewHolder) holder);
            ih.themeTitle.setTextColor(activity.getResources().getColor(R.color.color_inverse));
            ih.themeTitle.setText(items[position].titleRes);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Example: widthPixels 1080 and textMargin 16 give width 1048. With itemWidth 120,
            // floor(8.73) gives 8 columns, which the minimum of 6 leaves unchanged.
            float itemWidth = activity.getResources().getDimension(R.dimen.theme_list_element_size), spaceHLeft, spaceHRight;
            float textMargin = activity.getResources().getDimension(R.dimen.text_margin);
            int width = displayMetrics.widthPixels - (int)(2 * textMargin);
            int columns = Math.max((int) Math.floor(width / itemWidth), 1);
            if (columns < 6) {
                columns = 6;
            }
            float spaceLeft = 0;
            // When the column count differs from the theme count, the spare width is spread per
            // column. With 8 columns, 1048 - 960 = 88, and 88 / 8 = 11 px. With width 600, the 5
            // columns are raised to 6, giving (600 - 720) / 6 = -20, which is then clamped to 0.
            if (columns != ScanManager.themeStyles.length) {
                spaceHLeft = width - (columns * itemWidth);
                spaceHRight = (spaceHLeft / columns);
                spaceLeft = spaceHRight;
            }
            float finalSpaceLeft = Math.max(0, spaceLeft);
            // A recycled holder keeps its old decorations, so they are all removed before one is
            // added. Otherwise the bottom offset would stack on each bind.
            ih.themeList.setAdapter(null);
            while (ih.themeList.getItemDecorationCount() > 0) {
                ih.themeList.removeItemDecorationAt(0);
            }
            ih.themeList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.top = 0;
                    // The computed per-column spare width becomes the vertical gap below each
                    // swatch; the top gap is always 0.
                    outRect.bottom = (int) finalSpaceLeft;
                }
            });
            GridLayoutManager glm = new GridLayoutManager(activity, columns);
            ih.themeList.setLayoutManager(glm);
            // A fresh ThemeAdapter is built on every bind, so it picks up the current enabled flag
            // and preferences.
            ThemeAdapter ta = new ThemeAdapter(activity, themeStyles, prefs, enabled, themeListener);
            ih.themeList.setAdapter(ta);
        } else {
            final ItemViewHolder ih = ((ItemViewHolder) holder);
            ih.titleText.setTextColor(activity.getResources().getColor(R.color.color_inverse));
            // Detached before any setChecked call, so rebinding a recycled checkbox cannot fire
            // onSwitchChanged with another row's position.
            ih.checkBox.setOnCheckedChangeListener(null);
            ih.titleText.setText(items[position].titleRes);
            ih.descText.setVisibility(items[position].descRes == -1 ? View.GONE : View.VISIBLE);
            if (items[position].descRes != -1) {
                if ("g_preferences_force_theme_preff_mode".equals(items[position].key)) {
                    int selected = prefs.getInt("g_preferences_force_theme_preff_mode", 2);
                    int desc = (selected == 0) ? R.string.light : (selected == 1) ? R.string.dark : R.string.system_default;
                    ih.descText.setText(desc);
                } else if ("g_preferences_search_engine_selection".equals(items[position].key)) {
                    int selected = prefs.getInt("g_preferences_search_engine_selection", 0);
                    // Any stored index at or past the last entry counts as custom, and the custom
                    // string is shown instead, with an empty string when none is stored.
                    String curCustom = selected >= searchEngines.length - 1? prefs.getString("g_preferences_search_engine_custom_string", "") : searchEngines[selected];
                    ih.descText.setText(curCustom);
                } else if ("g_preferences_preferred_camera".equals(items[position].key)) {
                    int selected = prefs.getInt("g_preferences_preferred_camera", 0);
                    // The stored index is used directly as an index into cameraNames.
                    String curCustom = cameraNames[selected];
                    ih.descText.setText(curCustom);
                } else {
                    ih.descText.setText(items[position].descRes);
                }
            }
            if ("g_search_locale".equals(items[position].key)) {
                ih.titleBigText.setText(items[position].titleRes);
            }
            // The checkbox is hidden for the locale, dialog-backed and privacy rows. The custom
            // URL row shows it only when the stored custom URL string is neither empty nor equal
            // to R.string.http. INVISIBLE keeps the row's layout width unchanged.
            ih.checkBox.setVisibility(
                    (!"g_search_locale".equals(items[position].key)) &&
                            ((!"g_preferences_show_custom_url".equals(items[position].key) ||
                                    !activity.getResources().getString(R.string.http).equals(prefs.getString("g_preferences_custom_url_string", "")) &&
                                    !"".equals(prefs.getString("g_preferences_custom_url_string", "")))) &&
                            !"g_preferences_preferred_camera".equals(items[position].key) &&
                            !"g_preferences_search_engine_selection".equals(items[position].key) &&
                            !"g_preferences_force_theme_preff_mode".equals(items[position].key) &&
                            !"g_preferences_play_pp".equals(items[position].key)
                            ? View.VISIBLE : View.INVISIBLE
            );
            ih.titleBigText.setVisibility("g_search_locale".equals(items[position].key) ? View.VISIBLE : View.GONE);
            ih.titleText.setVisibility("g_search_locale".equals(items[position].key) ? View.GONE : View.VISIBLE);
            ih.checkBox.setOnClickListener(null);
            // The box state is set only for keys stored as booleans, matching the keys skipped in
            // onSwitchChanged.
            if (!"g_search_locale".equals(items[position].key) &&
                    !"g_preferences_preferred_camera".equals(items[position].key) &&
                    !"g_preferences_search_engine_selection".equals(items[position].key) &&
                    !"g_preferences_force_theme_preff_mode".equals(items[position].key)) {
                ih.checkBox.setChecked(prefs.getBoolean(items[position].key, (boolean) items[position].defaultValue));
                // The position is captured at bind time. It stays correct because changes to items
                // go through notifyDataSetChanged, which rebinds every row.
                ih.checkBox.setOnCheckedChangeListener((buttonView, b)-> onSwitchChanged(position, buttonView, b));
                // The click handler reads the box's state after the tap.
                if ("g_preferences_show_custom_url".equals(items[position].key)) {
                    ih.checkBox.setOnClickListener(view -> onCheckboxClicked(position, ih.checkBox.isChecked(), view));
                }
            } else {
                ih.checkBox.setOnCheckedChangeListener(null);
            }
            ih.root.setOnClickListener(null);
            // The whole row is clickable, including rows whose checkbox is hidden.
            ih.root.setOnClickListener(view -> onItemClicked(position, view));
        }

        int paddingSize = activity.getResources().getDimensionPixelSize(R.dimen.list_item_space);
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 1 inflates the theme grid layout and all others inflate the plain item layout,
        // matching the holder class chosen below.
        View v = LayoutInflater.from(parent.getContext()).inflate( (viewType == 1  ? R.layout.fragment_prefs_themes : R.layout.fragment_prefs_item), parent, false);
        BaseViewHolder r;
        if (viewType == 1) {
            r = new ThemeViewHolder(v);
        } else {
            r = new ItemViewHolder(v);
        }
        // Stored on the holder so onBindViewHolder can pick the matching cast.
        r.viewType = viewType;
        return r;
    }

    public class ItemViewHolder extends BaseViewHolder  {
        public final View root;
        public final TextView titleText;
        public final TextView descText;
        public final CheckBox checkBox;
        public final TextView titleBigText;

        public ItemViewHolder(View root) {
            super(root);
            this.root = root;
            titleText = root.findViewById(androidx.media.R.id.title);
            descText = root.findViewById(R.id.desc);
            checkBox = root.findViewById(androidx.appcompat.R.id.checkbox);
            titleBigText = root.findViewById(R.id.titleBig);
        }
    }

    public class ThemeViewHolder extends BaseViewHolder  {
        public final View root;

        public final TextView themeTitle;
        public final RecyclerView themeList;

        public ThemeViewHolder(View root) {
            super(root);
            this.root = root;

            themeTitle = root.findViewById(R.id.titleBig);
            themeList = root.findViewById(R.id.themes_list);
        }
    }

    public class BaseViewHolder extends RecyclerView.ViewHolder  {
        public int viewType;
        public BaseViewHolder(@NonNull View itemView) {
            super(itemView);
            // Placeholder value; onCreateViewHolder overwrites it right after construction.
            viewType = 0;
        }
    }

    /**
     * With an active session, the privacy row is inserted three places before the end unless it is
     * already present; in that case the method returns without notifying. Without a session it is
     * removed, which leaves the array unchanged if the row was absent. A null activity only
     * triggers the notify.
     */
    public void refreshItems() {
        try {
            if (activity != null) {
                SettingItem[] newItems;
                if (((BarcodeCaptureActivity)activity).hasActiveSession()) {
                    boolean exists = false;
                    for (int i = 0; i < items.length; i++) {
                        if (items[i].equals(privacyPolicyItem)) {
                            exists = true;
                            break;
                        }
                    }

                    if (exists) {
                        return;
                    }
                    newItems = ArrayUtils.insert(items.length - 3, items, privacyPolicyItem);
                } else {
                    newItems = ArrayUtils.removeElement(items, privacyPolicyItem);
                }
                // Assigned only after the new array is fully built, so a Throwable caught below
                // leaves items as it was.
                items = newItems;
            }
            notifyDataSetChanged();
        } catch (Throwable ignored) {}
    }

    /**
     * Rebinds a single row through onBindViewHolder, which rereads its preference values.
     */
    void refreshItem(int pos) {
        notifyItemChanged(pos);
    }
}
