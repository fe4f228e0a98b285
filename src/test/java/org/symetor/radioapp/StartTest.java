package org.symetor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.symetor.radioapp.components.FileHelper;
import org.symetor.radioapp.components.PrefUtil;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.enums.VersionType;
import org.symetor.radioapp.model.StreamChannel;
import org.symetor.radioapp.model.StreamsResponse;
import org.communicorpbulgaria.radioappcore.R;

public class StartTest extends AppHarness {

    @Test
    public void firstStartGoesThroughWelcomeAndLoadingIntoThePlayer() throws Exception {
        PlayerActivity player = startApp();

        List<Class<?>> shown = new ArrayList<>();
        for (Activity activity : startedActivities()) {
            shown.add(activity.getClass());
        }
        assertEquals(Arrays.asList(MainActivity.class, WelcomeActivity.class, MainActivity.class, PlayerActivity.class), shown);
        assertEquals(Arrays.asList("Radio", "Radio Jazz"), titles(player.streamsResponse.getAllChannels()));
        RadioDataSource dataSource = new RadioDataSource(app);
        dataSource.open();
        assertEquals("1", dataSource.getVersion(VersionType.ChannelsLastUpdate).getValue());
        assertTrue(dataSource.getVersion(VersionType.Branding).getValue().endsWith("/images/branding.png"));
        dataSource.close();
        assertTrue(new FileHelper(app).getInternalBackgroundFile().exists());
        assertNotNull(player.getFavoritesVersion());
        assertTrue(new PrefUtil(app).getStringPreference("ChannelIconUrl").endsWith("/images/channels.png"));
    }

    @Test
    public void laterStartGoesStraightToLoadingAndHandsOnALink() throws Exception {
        new PrefUtil(app).saveBooleanPreference("FirstStarted", false);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launcher.putExtra("Link", "http://localhost/news");

        PlayerActivity player = follow(launcher, PlayerActivity.class);

        assertEquals(2, startedActivities().size());
        Fragment shown = player.getFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof WebViewFragment);
        assertEquals("http://localhost/news", shadowOf((WebView) shown.getView().findViewById(R.id.vview)).getLastLoadedUrl());
    }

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

    private static List<String> titles(List<StreamChannel> channels) {
        List<String> titles = new ArrayList<>();
        for (StreamChannel channel : channels) {
            titles.add(channel.getTitle());
        }
        return titles;
    }
}
