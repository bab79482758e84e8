/*
 * Runs WarplyManager.init on every creation, before anything else can queue a request, then places
 * a HomeFragment in the window's content area on a first launch only.
 */
package ly.warp.sdk.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import ly.warp.sdk.fragments.HomeFragment;
import ly.warp.sdk.utils.managers.WarplyManager;

/**
 * The demo's start: initialises the SDK and shows the home screen.
 */
public class HomeActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WarplyManager.init(this);
        // After a recreation the fragment manager restores the fragment by itself, so the
        // transaction runs only when there is no saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, HomeFragment.newInstance())
                    .commit();
        }
    }
}
