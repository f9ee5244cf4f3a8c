package com.zalvinia.inweigh.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Base fragment containing common methods widely used by all extending fragments
 */
public class InweighBaseFragment extends Fragment {
    /**
     * Created lazily; stays null while getContext() returns null.
     */
    private FirebaseAnalytics analytics;

    // Lazily initialises analytics before delegating to the superclass
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(getContext()!= null && analytics == null)
            analytics = FirebaseAnalytics.getInstance(getContext());
        super.onCreate(savedInstanceState);
    }

    /**
     * Shorthand to track screen resource string id
     *
     * @param resourceId string resource representing the screen title
     */
    public void trackScreenResource(int resourceId) {
        // Any exception from resolving the id or tracking is swallowed, so a bad id just logs
        // nothing.
        try{
            trackScreen(getString(resourceId));
        }catch (Exception e){
            //resources undefined most likely
        }
    }

    public void trackScreen(String title) {
        if(title == null) return;
        if(getContext()!= null && analytics == null)
            analytics = FirebaseAnalytics.getInstance(getContext());
        Bundle bundle = new Bundle();
        bundle.putString("type", "Fragment");
        // An empty title falls back to the class simple name minus "Fragment", e.g.
        // SettingsFragment becomes "Settings".
        bundle.putString("name", (title.isEmpty()) ? this.getClass().getSimpleName().replace("Fragment", "") :
                                 title.replace("Fragment", ""));
        analytics.logEvent("screen", bundle);
    }
}
