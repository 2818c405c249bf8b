package common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

/**
 * View and theme helpers: bottom padding and margins, showing and hiding views, expanding and collapsing
 * the code preview, theme colours and drawables as bitmaps.
 */
public final class ViewHelper {
    private ViewHelper() {
    }

    /** Keeps the view's content clear of the host's bottom bar by giving it that bottom padding. */
    public static void setBottomPadding(View view, int bottom) {
        // Left, top and right padding are kept; only the bottom changes.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom);
    }

    /** Sets all four margins; the view must already have margin layout params from its parent. */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        // Setting the params back requests a new layout; changing the margins in place would not.
        view.setLayoutParams(params);
    }

    public static void setTopMargin(View view, int top) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // The other three margins are read back, so only the top changes.
        setMargins(view, params.leftMargin, top, params.rightMargin, params.bottomMargin);
    }

    public static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Expands the actions row: the view (its expand button) is sized size x size, 0 to give way to
     * the actions, and the actions container is shown. onDone, if given, runs afterwards.
     */
    public static void expand(ViewGroup actions, View view, int size, Runnable onDone) {
        // Width and height both become size. With 0 the button takes no space.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = size;
        params.height = size;
        view.setLayoutParams(params);
        actions.setVisibility(View.VISIBLE);
        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * Collapses the actions row: its actions container is hidden and the view (its expand button)
     * is sized offset x offset again. onDone, if given, runs afterwards.
     */
    public static void collapse(ViewGroup actions, View view, int offset, Runnable onDone) {
        // Mirrors expand: the actions are hidden before the button gets its size back.
        actions.setVisibility(View.GONE);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = offset;
        params.height = offset;
        view.setLayoutParams(params);
        if (onDone != null) {
            onDone.run();
        }
    }

    /** The colour the context's theme gives the attribute. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A theme attribute that references a colour resource has a resourceId, which is looked up
        // for the current configuration. A literal colour has resourceId 0 and sits in data.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** Draws a drawable resource (bitmap or vector) into a bitmap of its intrinsic size. */
    public static Bitmap getBitmap(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        // Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1,
        // so such a drawable fills a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must be set before draw; otherwise nothing is drawn.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
