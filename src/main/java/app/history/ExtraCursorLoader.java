/*
 * A CursorLoader that also carries a Bundle supplied by the caller. The Bundle is stored unchanged
 * and returned by getExtras, so whoever receives the loader can read extra parameters alongside
 * the query arguments.
 */
package app.history;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.CursorLoader;

public class ExtraCursorLoader extends CursorLoader {

	private final Bundle extras;

	public ExtraCursorLoader(@NonNull Context context, @NonNull Uri uri,
	                         @Nullable String[] projection, @Nullable String selection,
	                         @Nullable String[] selectionArgs, @Nullable String sortOrder, Bundle extras) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);

		this.extras = extras;
	}

	public Bundle getExtras() {
		return extras;
	}
}
