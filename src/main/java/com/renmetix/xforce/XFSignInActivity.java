/*
 * Hosts a sign-in fragment in recovery mode over an edge-to-edge layout, and reports through its
 * result whether the user ended up logged in. XFApplication hands out an intent for this activity
 * as the firmware manager's sign-in intent.
 */
package com.renmetix.xforce;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.ralsafen.abble.ABConst;
import com.ralsafen.abble.Fragments.ABFragmentListener;
import com.renmetix.xforce.Fragments.XFAccountParentFragment;
import com.renmetix.xforce.Fragments.XFSignInFragment;

import java.util.HashMap;

public class XFSignInActivity extends AppCompatActivity implements OnApplyWindowInsetsListener,
                                                                    ABFragmentListener
{
    FrameLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        // On Q and later the layout also extends behind the navigation bar; on earlier versions
        // only the fullscreen and stable flags apply.
        int flags = ABConst.SDK >= Build.VERSION_CODES.Q
                ? (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                : (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) ;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        rootLayout = findViewById(R.id.xf_fragment_root);
        // The listener is attached only when the root view exists, so onApplyWindowInsets never
        // runs with a null rootLayout.
        if (rootLayout != null)
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, this);

        XFSignInFragment fragment = new XFSignInFragment();
        fragment.setRecoveryMode(true);

        getFragmentManager().beginTransaction().replace(R.id.xf_fragment_root, fragment).commit();

        // Canceled is the default result; fragmentRequestsDismiss changes it to OK only when a
        // login is in place.
        setResult(RESULT_CANCELED);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {

        Insets systemBars = insets.getSystemWindowInsets();
        // Padding the root by the system bar insets keeps the fragment's content clear of the bars
        // the layout flags draw under; the insets are returned unconsumed.
        rootLayout.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }

    @Override
    public void fragmentRequestsDismiss(Fragment fragment, HashMap data, boolean userRequested) {

        // The fragment's data and the userRequested flag are ignored; only the login state decides
        // the result.
        if (XFAccountParentFragment.isLoggedIn())
            setResult(RESULT_OK);

        finish();
    }
}
