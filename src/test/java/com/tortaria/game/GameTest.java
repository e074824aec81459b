package com.tortaria.game;

import com.tortaria.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Base of the tests that play the game: a fresh stand-in server for each test, and media that
 * MediaPlayer can open, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class GameTest {
    protected StandInServer server;

    @Before
    public void startServer() throws ReflectiveOperationException {
        // Robolectric posts each end of a looping track twice, so short looping music floods the
        // looper: the game's own sounds (res/raw) last an hour, downloaded word sounds a second.
        java.util.Set<DataSource> own = new java.util.HashSet<>();
        for (java.lang.reflect.Field raw : R.raw.class.getFields()) {
            own.add(DataSource.toDataSource("android.resource://com.tortaria.game/" + raw.getInt(null)));
        }
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(own.contains(source) ? 3600000 : 1000, 0));
        // Each test is a new process: the activities of earlier tests hear no more local broadcasts.
        java.lang.reflect.Field local = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        local.setAccessible(true);
        local.set(null, null);
        // ...and the file provider reads its roots again: each test has its own data folder.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        server = Play.startServer();
        // The stand-ins keep their state in statics: each test starts signed out and unpaid.
        com.facebook.AccessToken.setCurrentAccessToken(null);
        com.facebook.Profile.setCurrentProfile(null);
        com.android.billingclient.api.BillingClient.purchases.clear();
        com.tencent.mm.opensdk.openapi.StandInWeChat.paid = false;
        com.tencent.mm.opensdk.openapi.StandInWeChat.cancelSignIn = false;
        com.tencent.mm.opensdk.openapi.StandInWeChat.cancelPay = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in as a player of the server's data, as a second start of that install would. */
    protected void registeredAs(String idToken) {
        Global global = Global.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        global.getLocalStorage().edit().putString(global.getString(R.string.key_id_token), idToken).apply();
    }
}
