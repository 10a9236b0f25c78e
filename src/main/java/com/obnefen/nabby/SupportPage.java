/*
 * Support dialog whose email entry opens a chooser for a send intent. The intent is prefilled with
 * the support address, a subject made from the page title, and a diagnostic footer. The footer
 * holds the app version, a Nabby version when one has been set, and the device's build fields. If
 * no app can handle the intent, this is only logged.
 */
package com.obnefen.nabby;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

import com.nabby.babyalarm.R;

public class SupportPage extends OverlayDialog {
    private NabbyActivity activity;
    /**
     * Stays null until setNabbyVersion is called; while it is null, the footer leaves out the
     * Nabby version line.
     */
    private String nabbyVersion = null;

    public SupportPage(NabbyActivity activity) {
        super(activity, R.layout.support_page_layout);
        this.activity = activity;

        View supportEmail = findView(R.id.support_email);
        supportEmail.setOnClickListener(new SupportEmailClickListener(this));
    }

    protected void sendSupportEmail() {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[] {
                    activity.getString(R.string.support_page_email_adress)
                });

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                "Nabby " + activity.getString(R.string.support_page_title));
        // The message/rfc822 type offers the intent to apps that handle email messages.
        emailIntent.setType("message/rfc822");

        StringBuilder builder = new StringBuilder();
        builder.append("\n------------------------\n");
        // getAppVersion can return null, which StringBuilder appends as the text "null".
        builder.append("App Version: ").append(getAppVersion()).append("\n");
        if (nabbyVersion != null) {
            builder.append("Nabby version ").append(nabbyVersion).append("\n");
        }
        builder.append("\n");
        builder.append("Manufacturer: ").append(android.os.Build.MANUFACTURER).append("\n");
        builder.append("Model: ").append(android.os.Build.MODEL).append("\n");
        builder.append("Product: ").append(android.os.Build.PRODUCT).append("\n");
        builder.append("Version.codename: ").append(android.os.Build.VERSION.CODENAME).append("\n");
        builder.append("Version.incremental: ").append(
                android.os.Build.VERSION.INCREMENTAL).append("\n");
        builder.append("Version.release: ").append(android.os.Build.VERSION.RELEASE).append("\n");
        builder.append("Version.sdk_int: ").append(android.os.Build.VERSION.SDK_INT).append("\n");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, builder.toString());

        try {
            // The chooser gets no title; an ActivityNotFoundException is caught and logged, so
            // nothing opens in that case.
            activity.startActivity(Intent.createChooser(emailIntent, null));
        } catch (ActivityNotFoundException ex) {
            Log.d("SupportDialog", "No email clients found... ignoring");
        }
    }

    /**
     * Reads versionName for this app's own package; it returns null if the package lookup throws
     * NameNotFoundException.
     */
    private String getAppVersion() {
        String version = null;
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignored
        }
        return version;
    }

    public void setNabbyVersion(String nabbyVersion) {
        this.nabbyVersion = nabbyVersion;
    }
}
