/*
 * Base fragment that asks the hosting PlayerActivity to refresh its small player once the activity
 * exists.
 */
package org.symetor.radioapp;

import android.app.Fragment;
import android.os.Bundle;

public class RadioFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        PlayerActivity activity = (PlayerActivity) getActivity();
        activity.updateSmallPlayerUI();
        super.onActivityCreated(savedInstanceState);
    }

}
