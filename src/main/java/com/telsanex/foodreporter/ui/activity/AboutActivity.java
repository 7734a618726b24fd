/*
 * Shows a static about page whose text can contain tappable links, and offers a suggestion handler
 * that opens a mail app addressed to a configured recipient. Opening and closing use paired slide
 * and fade transitions, and the up button closes the page through finish so the closing animation
 * is applied.
 */
package com.telsanex.foodreporter.ui.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.telsanex.android.ui.activity.BaseActivity;
import com.telsanex.foodreporter.R;

public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied right after super.onCreate, so this page slides in from the bottom while the
        // previous screen fades and scales out.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_scale_out);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle("À propos");
        ((TextView) findViewById(R.id.tv_about_text)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected String getTitleString() {
        return getString(R.string.about_title);
    }

    @Override
    protected String getPageName() {
        return getString(R.string.tag_page_login);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so the exit transition reverses the one used in onCreate.
        overridePendingTransition(R.anim.fade_scale_in, R.anim.slide_out_bottom);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Takes a View so it can serve as a click handler. The subject gets " v" plus the app's
     * versionName appended; if the package lookup fails, version stays empty and the plain subject
     * is used.
     */
    public void goSuggest(View v) {
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = " v" + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String uriText;
        String to = getString(R.string.mail_suggest_dest);
        String subject = getString(R.string.mail_suggest_subject) + version;
        // Recipient and subject are each percent-encoded, so spaces or reserved characters in the
        // strings cannot break the mailto URI.
        uriText = "mailto:" + Uri.encode(to);

        if (subject != null) {
            uriText += "?subject=" + Uri.encode(subject);
        }

        Uri uri = Uri.parse(uriText);

        // ACTION_SENDTO with a mailto data URI restricts the chooser to apps that handle email
        // addresses.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(uri);
        startActivity(sendIntent);
    }
}
