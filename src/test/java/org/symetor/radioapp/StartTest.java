package org.symetor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.model.StreamsResponse;
import org.communicorpbulgaria.radioappcore.R;

public class StartTest extends AppHarness {

    @Test
    public void playerActivityShowsThePlayerAndTheDrawerMenu() {
        RadioDataSource dataSource = new RadioDataSource(app);
        dataSource.open();
        dataSource.insertStreamResponse(new StreamsResponse(new RadioConsts(app)));
        dataSource.close();

        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();

        assertNotNull(activity.getFragmentManager().findFragmentByTag(PlayerActivity.PLAYER_FRAGMENT_TAG));
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.nav_home).isChecked());
        assertEquals("Default Channel", activity.streamsResponse.getMainChannel().getTitle());
    }
}
