package uk.co.jalrolix.wikiapp;

import android.support.v4.app.Fragment;

/**
 * Type of TotalAppDrawer's fSettings field, which is never created: settings open in the
 * preferences activity.
 */
public class SettingsFragment extends Fragment {
}
