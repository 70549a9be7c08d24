/*
 * Shows terms HTML from a raw resource in a web view with accept and decline buttons, and returns
 * RESULT_OK only on accept. XFLaunchActivity reads that result and stores ACCEPTED_TERMS_VALUE
 * under acceptedTermsKeyV1.
 */
package com.renmetix.xforce;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renmetix.xforce.Views.Web.XFWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class XFTermsActivity extends Activity implements
        View.OnClickListener {

    private Button acceptButton = null;
    private Button declineButton = null;

    /**
     * Shared with XFLaunchActivity, which reads and writes the acceptance flag under this key and
     * value.
     */
    public static final String acceptedTermsKeyV1 = "settings.has_accepted_terms_v1";
    public static final String ACCEPTED_TERMS_VALUE = "agree";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation( D.recommendedScreenOrientation ) ;
        // Set before anything else, so leaving by back, by decline or by any early finish reports
        // a cancel.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_terms);

        declineButton = findViewById(R.id.xf_decline_btn);
        acceptButton = findViewById(R.id.xf_accept_btn);

        if ( declineButton != null ){
            declineButton.setOnClickListener(this);
        }
        if ( acceptButton != null ) {
            acceptButton.setOnClickListener(this);
        }

        // Terms WebView
        try {
            // Any read or load failure is swallowed by the catch below, which leaves the buttons
            // usable above an empty web view.
            String html = getStringResource(R.raw.terms);

            XFWebView termsWebView = findViewById(R.id.xf_web_view);
            if ( termsWebView != null ){
                termsWebView.loadDataWithBaseURL( null, html, "text/html", "UTF-8", null );
            }
        }
        catch( Exception ex ){
             // We'll just not show the terms at this point
        }
    }

    @Override
    public void onClick(View v) {

        // Clicks are told apart by comparing the view's identity with the stored buttons; decline
        // finishes with the default cancel result.
        if ( v == declineButton ){
            finish();
        }
        else if (v == acceptButton) {
            //  Accepted Terms
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Copies the raw resource into memory in 4096-byte chunks until read returns -1, and closes
     * the stream in a finally block even if a read throws.
     */
    public byte[] getResource(int id, Context context) throws IOException {
        Resources resources = context.getResources();
        InputStream in = resources.openRawResource(id);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (true) {
                int read = in.read(buffer, 0, buffer.length);
                if (read == -1) {
                    break;
                }
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    public String getStringResource(int id) throws IOException {
        // Decodes the whole byte array as UTF-8, so the terms file must be stored in that
        // encoding.
        return new String(getResource(id, this), Charset.forName("UTF-8"));
    }
}
