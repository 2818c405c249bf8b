/*
 * Shows one tappable tile per content type and then one per barcode format, laid out in a
 * FlexboxLayout, and reports taps to the attached activity. newInstance stores the menu flag and
 * action bar color as arguments, and onCreate reads them back. onAttach takes the activity as
 * listener when it implements the callback. onCreateView rebuilds the tile list through loadItems,
 * then inflates and binds a view per item. It casts the activity to FragmentHost for ad padding
 * and view-created notices. Tile slot numbers follow the same numbering that ResultBundleBuilder
 * returns.
 */
package app.barcode;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import qr.code.scanner.qr.code.reader.R;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;

import common.FragmentHost;
import common.ViewHelper;

public class BarcodeTypeFragment extends Fragment {

    /**
     * Implemented by the host activity; the fragment only finds it by checking the activity in
     * onAttach.
     */
    public interface OnTypeSelectedListener {
        /**
         * Tiles always pass -1 as historyId and false as favoritesOnly; only typeId carries the
         * tapped slot.
         */
        void onTypeSelected(int typeId, int historyId, boolean favoritesOnly);
    }

    public static class ItemViewHolder {
        public final View itemView;
        public final ViewGroup container;
        public final View badge;
        public final TextView title;
        public final View divider;
        public final ImageView icon;
        public final TextView subtitle;
        /**
         * Slot number reported on tap; set in bindItem, where it may differ from the tile's list
         * index.
         */
        public int position;

        public ItemViewHolder(View view) {
            itemView = view;
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
            divider = view.findViewById(R.id.divider);
            container = view.findViewById(R.id.container);
            badge = view.findViewById(R.id.subtitle);
            subtitle = view.findViewById(R.id.subtitle);
        }
    }

    public static final String TAG = BarcodeTypeFragment.class.getName();

    private int initialIndex = 1;
    private OnTypeSelectedListener typeListener;
    /**
     * Both defaults are kept when the fragment is created without arguments; a color of 0 is a
     * fully transparent ARGB value.
     */
    boolean hasTopMenu = true;
    int topMenuColor = 0;

    static class ListItem {
        public boolean clickable;
        public int iconResId;
        public int titleResId;
        public String title;
        public ListItem(int iconResId, int titleResId, String title, boolean clickable) {
            this.clickable = clickable;
            this.iconResId = iconResId;
            this.titleResId = titleResId;
            this.title = title;
        }
    }

    /**
     * The argument keys must match the ones read back in onCreate.
     */
    public static BarcodeTypeFragment newInstance(boolean hastopmenu, int topmenucolor) {
        BarcodeTypeFragment frag = new BarcodeTypeFragment();
        Bundle b = new Bundle();
        b.putBoolean("hastopmenu", hastopmenu);
        b.putInt("topmenucolor", topmenucolor);
        frag.setArguments(b);
        return frag;
    }

    public ArrayList<ListItem> items = new ArrayList<>();

    public void bindItem(final ItemViewHolder holder, ListItem listItem, int position) {
        holder.container.setVisibility(View.VISIBLE);
        holder.icon.setVisibility(View.VISIBLE);
        holder.title.setVisibility(View.VISIBLE);

        Context context = getActivity();
        Resources resources = context.getResources();
        int docMargin = resources.getDimensionPixelSize(R.dimen.item_margin);
        ViewHelper.setMargins(holder.itemView, docMargin, docMargin, docMargin, docMargin);
        holder.itemView.setBackgroundResource(R.drawable.item_background);
        // The listener reads holder.position when the tile is tapped, so it sees the adjusted
        // slot. With 11 icons the cutoff is 9: list index 9 (wifi) stays 9, while index 10 (EAN_8)
        // becomes 11. Slot 11 is the same number ResultBundleBuilder gives EAN_8.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps after onDetach, or with a host that is not a listener, are silently
                // dropped.
                if (typeListener != null) {
                    typeListener.onTypeSelected(holder.position, -1, false);
                }
            }
        });

        // Items after the built-in types skip the unused last type slot
        holder.position = position > (BarcodeFormats.iconResIds.length - 2) ?
                position + 1 : position;
        holder.icon.setImageResource(listItem.iconResId);
        // Format tiles carry a text title and -1 as resource ID, so checking the string first
        // keeps -1 from being used as a resource.
        if (listItem.title != null) {
            holder.title.setText(listItem.title);
        } else {
            holder.title.setText(listItem.titleResId);
        }
    }

    /**
     * Appends without clearing: the 10 content types, excluding the last icon entry, and then the
     * 12 formats with a shared barcode icon and the enum name as title. Callers must clear items
     * first or tiles repeat.
     */
    void loadItems() {
        for (int i = 0; i < BarcodeFormats.iconResIds.length - 1; i++) {
            items.add(new ListItem(BarcodeFormats.iconResIds[i], BarcodeFormats.labelResIds[i], null, false));
        }
        for (int i = 0; i < BarcodeFormats.formats.length; i++) {
            items.add(new ListItem(R.drawable.ic_type_barcode, -1, BarcodeFormats.formats[i].toString(), false));
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof OnTypeSelectedListener) {
            typeListener = (OnTypeSelectedListener) activity;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_type_list, container, false);
        // The cast throws ClassCastException if the activity does not implement FragmentHost.
        ViewHelper.setBottomPadding(view, getActivity() != null ? ((FragmentHost) getActivity()).getAdHeight() : 0);

        // The action bar is recolored only when the activity has a support action bar; its cast
        // needs an AppCompatActivity host.
        if (((AppCompatActivity)getActivity()).getSupportActionBar() != null) {
            setHasOptionsMenu(hasTopMenu);
            ColorDrawable colorDrawable = new ColorDrawable(topMenuColor);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(colorDrawable);
        }

        view.getContext();
        FlexboxLayout flexboxLayout = view.findViewById(R.id.type_list);

        // Clearing both the list and the layout keeps a re-created view from showing each tile
        // twice.
        items.clear();
        flexboxLayout.removeAllViews();
        loadItems();
        for (int i = 0; i < items.size(); i++) {
            View root = LayoutInflater.from(getContext()).inflate(R.layout.item_type,
                    flexboxLayout, false);

            final ItemViewHolder holder = new ItemViewHolder(root);

            flexboxLayout.addView(root);
            ListItem listItem = items.get(i);


            bindItem(holder, listItem, i);
        }

        // Tells the host the view is ready, unless the fragment has already been detached.
        if (getActivity() != null && !isDetached()) {
                ((FragmentHost) getActivity()).onFragmentViewCreated(
                        view, null, TAG);
        }

        return view;
    }

    @Override
    public void onResume() {
        // Reports this fragment as the current one each time it returns to the foreground.
        super.onResume();
        if (getActivity() != null) {
            ((FragmentHost) getActivity()).onFragmentChanged(this, true, TAG);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        typeListener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the field defaults stay in place.
        if (getArguments() != null) {
            hasTopMenu = getArguments().getBoolean("hastopmenu");
            topMenuColor = getArguments().getInt("topmenucolor");
        }
    }
}
