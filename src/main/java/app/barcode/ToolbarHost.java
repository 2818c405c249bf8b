/*
 * Declares a host that exposes its toolbar and can show or hide it.
 */
package app.barcode;

import androidx.appcompat.widget.Toolbar;

public interface ToolbarHost {
    Toolbar getToolbar();
    void setToolbarVisible(boolean visible);
}
