/*
 * Button handler that opens the Android System WebView store page for PetaActivity's web client.
 * It targets the Play Store app when the activity's isPackageInstalled reports it, otherwise
 * Chrome, and otherwise sets no package so the system chooses. It follows the same steps as
 * LoginStoreClickListener and reaches the activity through the client it is given.
 */
package app.handlers;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.jalrozo.member.PetaActivity;

public final class PetaStoreClickListener implements DialogInterface.OnClickListener {

    public final PetaActivity.PetaWebViewClient holder;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PetaActivity activity = holder.activity;
        // Open the WebView store page, preferring the Play Store and then Chrome
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"));
        if (activity.isPackageInstalled("com.android.vending")) {
            intent.setPackage("com.android.vending");
        } else if (activity.isPackageInstalled("com.android.chrome")) {
            intent.setPackage("com.android.chrome");
        }
        activity.startActivity(intent);
    }

    public PetaStoreClickListener(PetaActivity.PetaWebViewClient holder) {
        this.holder = holder;
    }
}
