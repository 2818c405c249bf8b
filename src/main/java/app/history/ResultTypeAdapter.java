/*
 * Supplies the filter grid of result types, with one cell for each entry of the parallel iconIds
 * and titleIds arrays. selectedStates decides which cells are highlighted. getView inflates and
 * tints a cell once and caches its views in a ResultTypeHolder kept as the view's tag. It then
 * rebinds icon, title and highlight on every call, so a recycled cell picks up the current state
 * of its new position.
 */
package app.history;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import common.ViewHelper;
import ui.BottomNavController;

import qr.code.scanner.qr.code.reader.R;

public class ResultTypeAdapter extends BaseAdapter {

    class ResultTypeHolder {
        public TextView titleView;
        public ImageView iconView;
        public ViewGroup containerView;
    }

    /**
     * Index i here, in titleIds and in selectedStates describes the same result type. All three
     * arrays hold 12 entries and must stay in step, because getView indexes them with the same
     * position.
     */
    public static Integer[] iconIds = new Integer[]{R.drawable.icon_weblink,
            R.drawable.icon_plaintext, R.drawable.icon_connect, R.drawable.icon_product,
            R.drawable.icon_barcode, R.drawable.icon_phone, R.drawable.icon_contact,
            R.drawable.icon_isbn, R.drawable.icon_email, R.drawable.icon_sms,
            R.drawable.icon_location, R.drawable.icon_calendar
    };
    public static Integer[] titleIds = new Integer[]{R.string.title_result_uri,
            R.string.title_result_text, R.string.title_result_wifi, R.string.title_result_product,
            R.string.title_result_barcode, R.string.title_result_tel,
            R.string.title_result_addressbook, R.string.title_result_isbn,
            R.string.title_result_email_address, R.string.title_result_sms,
            R.string.title_result_geo, R.string.title_result_calendar
    };

    /**
     * One flag per result type, by position. getView reads it on every bind, so a changed flag
     * shows once the cell is redrawn.
     */
    boolean[] selectedStates = new boolean[]{false, false, false, false, false, false,
            false, false, false, false, false, false
    };

    Context context;

    public ResultTypeAdapter(Context context) {
        this.context = context;
    }

    @Nullable
    @Override
    public CharSequence[] getAutofillOptions() {
        return new CharSequence[0];
    }

    @Override
    public int getCount() {
        // The count comes from iconIds alone, so titleIds and selectedStates must be at least as
        // long, or getView throws for the higher positions.
        return iconIds.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is the icon resource id, and getView uses it for the image.
        return iconIds[position];
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids because the set of types is fixed.
        return position;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewgroup) {
        ResultTypeHolder holder;

        // Colour lists and tinting are set only when a cell is first inflated. A reused view keeps
        // them, so only content and selection state change below.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.fragment_his_filter, viewgroup, false);
            holder = new ResultTypeHolder();

            holder.titleView = view.findViewById(R.id.title);
            holder.iconView = view.findViewById(R.id.icon);
            // The state_selected entry comes first, so a selected title takes the accent colour.
            // Every other state falls through to the standard nav bar text colour.
            holder.titleView.setTextColor(new ColorStateList(new int[][] {{android.R.attr.state_selected}, {-android.R.attr.state_selected}},
                    new int[] {
                            ViewHelper.resolveColor(context, R.attr.colorAccent),
                            context.getResources().getColor(R.color.nav_bar_std_txt_color)
                    }));
            BottomNavController.tintImageView(holder.iconView, new ColorStateList(new int[][] {{android.R.attr.state_selected}, {-android.R.attr.state_selected}},
                    new int[] {
                            ViewHelper.resolveColor(context, R.attr.colorAccent),
                            context.getResources().getColor(R.color.nav_bar_std_icon_color)
                    }));
            holder.containerView = view.findViewById(R.id.container);

            view.setTag(holder);
        } else {
            holder = (ResultTypeHolder)view.getTag();
        }

        final Integer iconId = (Integer)getItem(i);
        final Integer titleId = titleIds[i];

        holder.titleView.setText(titleId);
        holder.iconView.setImageResource(iconId);

        boolean selected = selectedStates[i];

        // The background is set directly rather than through a state list, so it is recomputed on
        // every bind.
        holder.containerView.setBackgroundColor(context.getResources().getColor(selected ? R.color.nav_bar_sel_bg : R.color.nav_bar_std_bg));

        // Marking the title and icon as selected picks the accent entry of the colour lists
        // installed at inflation.
        holder.titleView.setSelected(selected);
        holder.iconView.setSelected(selected);

        return view;
    }

}
