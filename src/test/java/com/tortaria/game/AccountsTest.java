/*
 * Drives the game through its sign-in flows and checks both the screens and the test server's
 * records. Each test starts the app through Play, taps dialog and screen buttons by view id, and
 * waits on conditions with play.until before it asserts. Tests that call registeredAs begin as the
 * account of that id token; the others begin as a new player at the opening choices. The api
 * helper posts to the same server the game uses, so a test can change server state behind the
 * running app, as when the account signs in elsewhere. The helpers at the end read the fragment in
 * R.id.fragment_main, the stored id token, TextView texts and the visible texts of dialogs.
 */
package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.login.LoginManager;
import com.tencent.mm.opensdk.openapi.StandInWeChat;
import com.tortaria.game.views.buttons.CardButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** New players, Facebook and WeChat sign-in and binding, login bonus, forced re-login. */
public class AccountsTest extends GameTest {

    @Test
    public void guestNamesHimselfPicksACardSeesProfileAndWorldMapAndIsKnownNextStart() {
        // The guest path is button 3 of the opening choices, then a name, then a starting card; a
        // name of only spaces must be refused before anything is sent.
        Play play = Play.startToMain();
        ActivityMain main = play.top(ActivityMain.class);
        play.tap(R.id.dialog_btn_3);                                   // "demo"
        play.type(R.id.et_input, "   ");
        play.tap(R.id.dialog_btn_1);
        EditText field = Play.dialog().findViewById(R.id.et_input);
        // String.valueOf turns a missing error into the text "null", so the assertion fails with
        // its message instead of a NullPointerException.
        assertEquals("a blank name is refused", main.getString(R.string.err_field_empty), String.valueOf(field.getError()));

        play.type(R.id.et_input, "Tom");
        play.tap(R.id.dialog_btn_1);
        pickStartingCard(play, 1);
        String idToken = idToken(play);
        assertEquals("Tom", server.playerInfo(idToken).optString("name"));
        // The avatar is the picked index plus one: index 1 gives "2".
        assertEquals("2", server.playerInfo(idToken).optString("avatar"));
        // The token held in memory must be the one the server issued for the stored id token.
        assertEquals(server.accessToken(idToken), Global.getInstance(main).accessToken);
        assertTrue(Play.visibleTexts(main.getWindow().getDecorView()).contains("Tom"));

        play.tap(R.id.btn_enter_world_map);                            // the login bonus chain runs: day 1
        play.until("the day-1 bonus", () -> dialogShows(main.getResources().getStringArray(R.array.bonus_message)[0]));
        // A new player's first bonus leaves 60 diamonds on the header.
        assertEquals("60", text(main, R.id.tv_diamond));
        play.tap(R.id.dialog_btn_1);
        assertTrue(shown(play) instanceof WorldMapFragment);

        Play again = Play.startToMain();                               // a second start of the same app data
        ActivityMain second = again.top(ActivityMain.class);
        again.until("the player", () -> "60".equals(text(second, R.id.tv_diamond)) && !Global.getInstance(second).isUiFrozen());
        // A second start must find the player from storage: no choices or bonus dialog open, the
        // same id token is kept, and the 60 diamonds come back once the UI is no longer frozen.
        assertEquals(null, Play.dialog());
        assertEquals(idToken, idToken(again));
    }

    /** The connection drops as the card is picked, and the system ends the screen meanwhile: the failure reaches no screen. */
    @Test
    public void failedRegistrationAfterTheScreenIsGoneIsDropped() {
        Play play = Play.startToMain();
        play.tap(R.id.dialog_btn_3);
        play.type(R.id.et_input, "Tom");
        play.tap(R.id.dialog_btn_1);
        play.until("the starting cards", () -> shown(play) instanceof BagFragment && Global.getInstance(play.top()).bagList != null);
        // Stopping the server before the click makes the registration call fail.
        server.stop();
        Play.views(play.screen(), R.id.btn_slot).get(0).performClick();
        play.reclaim();
        // Global is taken from the application, since the activity may no longer exist.
        assertFalse(Global.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).isPlayerRegistered());
    }

    /** WeChat answers an error (errcode) for a refused auth code: the sign-in fails and no WeChat id is kept. */
    @Test
    public void wechatRefusingTheAuthCodeFailsTheSignIn() {
        Play play = Play.startToMain();
        Global global = Global.getInstance(play.top());
        // A one-element array lets the anonymous receiver store the response, because a local
        // captured by an inner class must be effectively final.
        JSONObject[] failure = {null};
        global.loadWechatData("", new com.tortaria.game.interfaces.ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                // Any success fails the test, with the response in its message.
                throw new AssertionError("signed in with " + response);
            }

            @Override
            public void apiFailed(String apiName, JSONObject response) {
                failure[0] = response;
            }
        }, play.top(), true);
        play.until("the refusal", () -> failure[0] != null);
        // The failure response must carry errcode 40029, and no WeChat uid may be left in local
        // storage.
        assertEquals(40029, failure[0].optInt("errcode"));
        assertEquals(null, global.getLocalStorage().getString(global.getString(R.string.key_wechat_uid), null));
    }

    @Test
    public void facebookNewPlayerIsNamedFromGraphRegisteredWithFacebookAndItsFriendsSent() {
        Play play = Play.startToMain();
        play.tap(R.id.dialog_btn_1);                                   // Facebook
        play.until("the nickname", () -> Play.dialog() != null && Play.dialog().findViewById(R.id.et_input) != null);
        // The nickname field is filled in from the Facebook profile before the player confirms it.
        assertEquals("FB 玩家", ((EditText) Play.dialog().findViewById(R.id.et_input)).getText().toString());
        play.tap(R.id.dialog_btn_1);
        pickStartingCard(play, 0);

        String accessToken = server.accessToken(idToken(play));
        // The account created on the server is bound to the user id LoginManager returns.
        assertEquals(LoginManager.STAND_IN_USER_ID, server.playerInfo(accessToken).optString("facebook_uid"));
        // The friend list is read through the api helper with the new access token; until retries,
        // as the friends may reach the server after the profile shows.
        play.until("the Facebook friends", () -> api("get_friend_list", "player_sn", accessToken).toString().contains("小華"));
    }

    @Test
    public void facebookAccountAlreadyThereOffersSwitchNoBackToChoicesYesAdoptsIt() {
        // Binding the Facebook id to account at-1001 beforehand makes the Facebook sign-in find an
        // existing account and ask whether to switch to it.
        api("bind_facebook_account", "player_sn", "at-1001", "facebook_uid", LoginManager.STAND_IN_USER_ID);
        Play play = Play.startToMain();
        ActivityMain main = play.top(ActivityMain.class);
        play.tap(R.id.dialog_btn_1);
        play.until("the switch question", () -> dialogShows(main.getString(R.string.msg_fb_exist)));
        play.tap(R.id.dialog_btn_2);                                   // no
        // Answering no must bring back the opening choices, recognised by their third button.
        assertNotNull("the choices again", Play.dialog().findViewById(R.id.dialog_btn_3));

        play.tap(R.id.dialog_btn_1);
        play.until("the switch question", () -> dialogShows(main.getString(R.string.msg_fb_exist)));
        play.tap(R.id.dialog_btn_1);                                   // yes
        // Adopting the account loads its data: 100 diamonds on the header, idt-1001 stored as the
        // id token, its access token in memory and the world map shown.
        play.until("the account", () -> "100".equals(text(main, R.id.tv_diamond)) && !Global.getInstance(main).isUiFrozen());
        assertEquals("idt-1001", idToken(play));
        assertEquals(server.accessToken("idt-1001"), Global.getInstance(main).accessToken);
        assertTrue(shown(play) instanceof WorldMapFragment);
    }

    @Test
    public void registeredPlayerBindsFacebookAndWechatFromTheProfile() {
        // The account signs in and its day-1 bonus dialog is closed before the profile is opened.
        registeredAs("idt-1003");
        Play play = Play.startToMain();
        ActivityMain main = play.top(ActivityMain.class);
        play.until("the day-1 bonus", () -> dialogShows(main.getResources().getStringArray(R.array.bonus_message)[0]));
        play.tap(R.id.dialog_btn_1);
        play.tap(R.id.btn_avatar);

        play.tap(R.id.btn_facebook);
        play.until("the Facebook binding", () -> dialogShows(main.getString(R.string.msg_connect_fb_success)));
        // The server records the Facebook id on the already registered account.
        assertEquals(LoginManager.STAND_IN_USER_ID, server.playerInfo("idt-1003").optString("facebook_uid"));
        play.tap(R.id.dialog_btn_1);

        play.tap(R.id.btn_wechat);
        play.until("the WeChat binding", () -> dialogShows(main.getString(R.string.msg_connect_wechat_success)));
        // The WeChat binding stores the WeChat uid on the same account.
        assertEquals("wx-standin-union-1", server.playerInfo("idt-1003").optString("wechat_uid"));
        play.tap(R.id.dialog_btn_1);
        // Once bound, each bind button is disabled.
        assertFalse(main.findViewById(R.id.btn_facebook).isEnabled());
        assertFalse(main.findViewById(R.id.btn_wechat).isEnabled());
    }

    @Test
    public void wechatNewPlayerAnsweredThroughWxEntryIsNamedFromWechatAndRegisteredWithIt() {
        Play play = Play.startToMain();
        play.tap(R.id.dialog_btn_2);                                   // WeChat answers through the app's WXEntryActivity
        play.until("the nickname", () -> Play.dialog() != null && Play.dialog().findViewById(R.id.et_input) != null);
        assertEquals("微信玩家", ((EditText) Play.dialog().findViewById(R.id.et_input)).getText().toString());
        play.tap(R.id.dialog_btn_1);
        pickStartingCard(play, 2);
        // The account is registered with the WeChat uid after the same name and card steps a guest
        // takes.
        assertEquals("wx-standin-union-1", server.playerInfo(idToken(play)).optString("wechat_uid"));
    }

    @Test
    public void cancelledWechatSignInReturnsToTheChoices() {
        // The flag makes the WeChat sign-in answer as cancelled; it is set before the app starts.
        StandInWeChat.cancelSignIn = true;
        Play play = Play.startToMain();
        Dialog choices = Play.dialog();
        play.tap(R.id.dialog_btn_2);
        // A cancelled sign-in must show a new choices dialog rather than keep the old one, and
        // must register nobody.
        assertNotSame(choices, Play.dialog());
        assertNotNull(Play.dialog().findViewById(R.id.dialog_btn_3));
        assertFalse(Global.getInstance(play.top()).isPlayerRegistered());
    }

    @Test
    public void dayTwoBonusCreditsDiamondsAndItsFreeCardLeadsToTheWorldMap() {
        registeredAs("idt-1001");                                      // day 1 was claimed yesterday
        Play play = Play.startToMain();
        ActivityMain main = play.top(ActivityMain.class);
        play.until("the day-2 bonus", () -> dialogShows(main.getResources().getStringArray(R.array.bonus_message)[1]));
        // The day-2 dialog lists 20 diamonds and 1 card, and the header already shows the credited
        // total of 120.
        assertEquals("20", ((TextView) Play.dialog().findViewById(R.id.tv_diamond)).getText().toString());
        assertEquals("1", ((TextView) Play.dialog().findViewById(R.id.tv_card)).getText().toString());
        assertEquals("120", text(main, R.id.tv_diamond));

        play.tap(R.id.dialog_btn_1);
        // Closing the dialog on a card day opens LoginRewardFragment instead of the map.
        assertTrue(shown(play) instanceof LoginRewardFragment);
        play.tap(R.id.btn_confirm);                                    // the card spins, then shows
        ImageView card = main.findViewById(R.id.iv_draw_card);
        // Waits until the spin animation has ended or been removed before the bag is checked.
        play.until("the card", () -> card.getAnimation() == null || card.getAnimation().hasEnded());
        // Card 5 must reach the server bag, and its normal card picture becomes Global.cardPic.
        assertTrue(server.bag("idt-1001").contains("5"));
        assertEquals("files/card/005_card_normal.png", Global.getInstance(main).cardPic);
        play.tap(R.id.btn_confirm);                                    // FREE_CARD_RECEIVED
        assertTrue(shown(play) instanceof WorldMapFragment);
    }

    @Test
    public void tokenMismatchShowsItsMessageOnceThenRestartsAndSoDoesAMissingToken() throws InterruptedException {
        registeredAs("idt-1003");
        Play play = Play.startToMain();
        ActivityMain main = play.top(ActivityMain.class);
        play.until("the day-1 bonus", () -> dialogShows(main.getResources().getStringArray(R.array.bonus_message)[0]));
        play.tap(R.id.dialog_btn_1);

        api("get_player_access_token", "id_token", "idt-1003");       // the same account signs in on another phone
        play.tap(R.id.btn_avatar);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(601));          // the HP timer's own call meets it first
        Play.idle();
        // The sleep gives calls on other threads time to come back before settle.
        Thread.sleep(500);
        play.settle();
        main.findViewById(R.id.btn_friends).performClick();            // two quick taps: two calls fail
        play.tap(R.id.btn_bag);
        String mismatch = main.getString(R.string.msg_token_mismatch);
        play.until("the message", () -> dialogShows(mismatch));
        Thread.sleep(500);
        play.settle();
        // Among all dialogs shown during the run exactly one carries the mismatch message,
        // although several calls failed with it.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> shows(d, mismatch)).count());
        ActivityMain restarted = restart(play, main);
        // After the restart the game holds the fresh token the server issued for the same id
        // token.
        assertEquals(server.accessToken("idt-1003"), Global.getInstance(restarted).accessToken);

        Global.getInstance(restarted).accessToken = null;              // as when the system restarted the process on this screen
        play.tap(R.id.btn_bag);
        // With no token in memory the next call shows msg_not_login, and closing it restarts the
        // game as well.
        assertTrue(dialogShows(main.getString(R.string.msg_not_login)));
        restart(play, restarted);
    }

    @Test
    public void invalidIdTokenClearsTheStoredKeysAndTheGameStartsAsNew() {
        // The server does not know this id token, so the start must end in err_msg_invalid.
        registeredAs("idt-gone");
        Play play = Play.launch();
        play.answerPermission(true);
        play.until("the error", () -> dialogShows(play.top().getString(R.string.err_msg_invalid)));
        // The stored keys are already cleared while the error is showing.
        assertFalse(Global.getInstance(play.top()).isPlayerRegistered());
        play.tap(R.id.dialog_btn_1);
        play.until("the main screen", () -> play.top() instanceof ActivityMain);
        // After the error the main screen opens with the new-player choices.
        assertNotNull("the choices", Play.dialog().findViewById(R.id.dialog_btn_3));
    }

    /** Closes the message; the RESTART broadcast takes the game to its start and back to the main screen. */
    private static ActivityMain restart(Play play, ActivityMain before) {
        play.tap(R.id.dialog_btn_1);
        play.top(ActivityLogin.class);
        play.answerPermission(true);                                   // already granted: the system answers at once
        // The new main screen is told apart from the old one by instance, and the test also waits
        // for the UI to unfreeze so that the next tap is taken.
        play.until("the main screen", () -> play.top() instanceof ActivityMain && play.top() != before
                && !Global.getInstance(play.top()).isUiFrozen());
        return play.top(ActivityMain.class);
    }

    /**
     * Waits for the bag with the starting cards loaded, checks there are exactly 3 with a visible
     * picture, taps slot n and waits for the profile; the avatar must be n + 1, so n = 0 gives "1"
     * and n = 2 gives "3".
     */
    private void pickStartingCard(Play play, int n) {
        play.until("the starting cards", () -> shown(play) instanceof BagFragment && Global.getInstance(play.top()).bagList != null);
        assertEquals(3, Global.getInstance(play.top()).bagList.length());
        assertNotNull("the cards can be seen", Play.find(shown(play).getView(), CardButton.class).getDrawable());
        play.tap(R.id.btn_slot, n);
        play.until("the profile", () -> shown(play) instanceof ProfileFragment && Global.getInstance(play.top()).playerInfo != null);
        assertEquals(String.valueOf(n + 1), Global.getInstance(play.top()).playerInfo.optString("avatar"));
    }

    private static Fragment shown(Play play) {
        return play.top(ActivityMain.class).getSupportFragmentManager().findFragmentById(R.id.fragment_main);
    }

    private static String idToken(Play play) {
        Global global = Global.getInstance(play.top());
        // Null when no id token is stored.
        return global.getLocalStorage().getString(global.getString(R.string.key_id_token), null);
    }

    private static String text(ActivityMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static boolean dialogShows(String text) {
        // False while no dialog is showing, so it can be polled by until.
        return Play.dialog() != null && shows(Play.dialog(), text);
    }

    private static boolean shows(Dialog dialog, String text) {
        // visibleTexts gives a list, so a text matches only as a whole visible string, not as part
        // of one.
        return Play.visibleTexts(dialog.getWindow().getDecorView()).contains(text);
    }

    /** Calls the stand-in server as another phone would. */
    private static JSONObject api(String name, String... fields) {
        try {
            // Fields come as name and value pairs; only values are URL-encoded, so names must be
            // plain, and an odd count throws ArrayIndexOutOfBoundsException. For example
            // api("get_friend_list", "player_sn", "at-1") adds "&player_sn=at-1" to the body.
            StringBuilder body = new StringBuilder("key=YOUR_API_KEY");
            for (int i = 0; i < fields.length; i += 2) {
                body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + Play.PORT + "/api/" + name).openConnection();
            // setDoOutput makes the connection send the body, which turns the request into a POST.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The whole answer is read as UTF-8 and must be one JSON object.
            return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | org.json.JSONException e) {
            // Network and JSON errors fail the test as an AssertionError, so callers need no
            // throws clause.
            throw new AssertionError(e);
        }
    }
}
