/*
 * RecyclerView adapter listing the theme colour swatches. Each row's background is tinted with its
 * colour, and the row whose position matches the saved g_current_light_theme value gets the
 * selected mark. A tap logs a themes event and hands the position and its style id to the
 * ThemeApplyListener, which saves the choice and refreshes this adapter.
 */
package app.prefs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import qr.code.scanner.qr.code.reader.R;

class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {

    @Override
    public void onBindViewHolder(@NonNull final ThemeViewHolder holder, final int position) {

        int selectedTheme = getSelectedTheme();
        // The saved value is a row position, not a style id, so it is compared directly with
        // position. The row background must be a GradientDrawable for the tint cast below.
        holder.selectedMark.setVisibility(selectedTheme == position ? View.VISIBLE : View.GONE);
        ((GradientDrawable) holder.background.getBackground()).setColor(activity.getResources().getColor(themeColors[position]));

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Logs the position as the action value, so row 2 sends action "2". Without a
                    // listener a tap does nothing.
                    Analytics.getInstance().logEvent("themes", "action", "" + position);
                    listener.onThemeApplied(ThemeAdapter.this, position, themes[position]);
                }
            }
        });
    }

    /**
     * Six swatches, in the same order as themes. The item count comes from this array, so themes
     * needs at least six entries or a tap past its end fails.
     */
    public final int[] themeColors = new int[]{
            R.color.colorPrimary,
            R.color.colorPrimaryLight1,
            R.color.colorPrimaryLight2,
            R.color.colorPrimaryLight3,
            R.color.colorPrimaryLight4,
            R.color.colorPrimaryLight5,
    };


    public ThemeAdapter(Activity activity, int[] themes, SharedPreferences prefs, boolean useDefaultTheme, PrefsFragment.ThemeApplyListener themeApplyListener) {
        this.listener = themeApplyListener;
        this.useDefaultTheme = useDefaultTheme;
        this.activity = activity;
        this.prefs = prefs;
        this.themes = themes;
    }

    @NonNull
    @Override
    public ThemeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.theme_pick, parent, false);
        return new ThemeViewHolder(root);
    }

    public class ThemeViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final View background;
        public final View selectedMark;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            this.background = this.root.findViewById(R.id.theme_color_bg);
            this.selectedMark = this.root.findViewById(R.id.theme_selected_mark);
        }
    }

    final int[] themes;
    final SharedPreferences prefs;
    final Activity activity;
    private final PrefsFragment.ThemeApplyListener listener;
    boolean useDefaultTheme;

    /**
     * Defaults to 0, the first swatch, when no theme has been saved.
     */
    int getSelectedTheme() {
        return prefs.getInt("g_current_light_theme", 0);
    }

    @Override
    public int getItemCount() {
        return themeColors.length;
    }
}
