/*
 * Shared, stateless dialog button handler that cancels its dialog, so any cancel listener fires,
 * whichever button was pressed.
 */
package app.handlers;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener INSTANCE = new DismissClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
