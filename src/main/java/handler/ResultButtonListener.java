package handler;

import android.view.View;

/**
 * Click listener of a result button: runs the button's action on the result, then tells the
 * given listener.
 */
public class ResultButtonListener implements View.OnClickListener {
    private final ResultDisplayable display;
    private final int actionId;
    private final View.OnClickListener after;

    public ResultButtonListener(ResultDisplayable display, int actionId, View.OnClickListener after) {
        this.display = display;
        this.actionId = actionId;
        this.after = after;
    }

    @Override
    public void onClick(View v) {
        // The action runs first, so after sees its effect. after may be null.
        display.runAction(actionId);
        if (after != null) after.onClick(v);
    }
}
