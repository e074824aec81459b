/*
 * Plays through friend requests, HP gifts, the HP page and the announcement board as accounts
 * signed in by startAs, checking screen texts, badges and the test server's records. startAs fills
 * the play field that every other helper reads, so each test calls it first; a test may call it
 * again to carry on as a second account after the first leaves. Screen texts come as a list, so
 * checks match whole strings, and where order matters they compare a sublist that starts at a
 * known text.
 */
package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tortaria.game.views.recycler_table.TableRow;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Friends, HP and announcements, then the rules they rest on. */
public class FriendsTest extends GameTest {
    /**
     * Set by startAs and null until then.
     */
    private Play play;

    // region Helpers
    /** Signs in (music off, as these players keep it) and takes the day's login bonus: its dialog, and the card page on card days. */
    private void startAs(String idToken) {
        registeredAs(idToken);
        Global global = Global.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        // Music is turned off in storage before the start, so BgmActivity pauses instead of
        // playing.
        global.getLocalStorage().edit().putBoolean(global.getString(R.string.key_music_off), true).apply();
        play = Play.startToMain();
        play.until("the login bonus", () -> Play.dialog() != null);
        // At most four rounds: each closes the bonus dialog with its first button or, on a card
        // day, confirms the card page, and the loop stops once neither is showing.
        for (int i = 0; i < 4 && (Play.dialog() != null || shown(R.id.btn_confirm)); i++) {
            play.tap(Play.dialog() != null ? R.id.dialog_btn_1 : R.id.btn_confirm);
            play.pass(1300);    // the free card spins
        }
        // Every bonus path must end on the world map.
        assertTrue(sheet() instanceof WorldMapFragment);
    }

    private boolean shown(int id) {
        View v = play.top().findViewById(id);
        // A missing or hidden view gives false.
        return v != null && v.isShown();
    }

    private boolean sees(int stringId) {
        // The string resource must appear as a whole visible text.
        return Play.visibleTexts(play.screen()).contains(play.top().getString(stringId));
    }

    private List<String> texts() {
        return Play.visibleTexts(play.screen());
    }

    private String text(int id) {
        return ((TextView) play.top().findViewById(id)).getText().toString();
    }

    private Fragment sheet() {
        return play.top(ActivityMain.class).getSupportFragmentManager().findFragmentById(R.id.fragment_main);
    }

    /** The badge's count, or "" when it is hidden. */
    private String badge(int badge, int count) {
        // INVISIBLE and GONE both give "".
        return play.top().findViewById(badge).getVisibility() == View.VISIBLE ? text(count) : "";
    }

    private void addFriend(String id) {
        play.type(R.id.et_id, id);
        play.tap(R.id.btn_add_friend);
    }

    private List<View> tableRows() {
        List<View> rows = new ArrayList<>();
        collectRows(play.screen(), rows);
        return rows;
    }

    private static void collectRows(View v, List<View> out) {
        // Collects visible TableRows depth first in screen order and does not look inside a row,
        // so no view nested in a row is counted.
        if (v instanceof TableRow && v.isShown()) {
            out.add(v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collectRows(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }
    // endregion

    // region Friends
    /** Friends and requests: a request sent by id and taken back, one received and accepted, a friend deleted. */
    @Test
    public void j12_requestsFriendsAndBadges() {
        startAs("idt-1001");
        // The friend badge counts the one pending request.
        assertEquals("小美 asks to be a friend", "1", badge(R.id.friend_badge, R.id.tv_badge_friends));
        play.tap(R.id.btn_friends);
        String schedule = server.playerInfo("idt-1002").optString("schedule");
        // The friend's row shows the name directly followed by its progress from the server.
        assertEquals(List.of("小華", schedule), texts().subList(texts().indexOf("小華"), texts().indexOf("小華") + 2));
        assertEquals("1", text(R.id.tv_badge_accept));

        // The first tap opens the add page; the second, inside addFriend, sends the request.
        play.tap(R.id.btn_add_friend);
        addFriend("100003");
        assertTrue(sees(R.string.sent_friend_request));
        play.tap(R.id.dialog_btn_1);
        // The sent request is listed with the waiting text until it is taken back.
        assertTrue(texts().containsAll(List.of("小美", play.top().getString(R.string.wait_for_accept))));
        play.tap(R.id.list_btn_1);    // take the request back
        assertTrue(texts().contains("要取消「小美」的好友邀請？"));
        play.tap(R.id.dialog_btn_1);
        assertFalse(texts().contains("小美"));

        play.back();
        play.tap(R.id.btn_accept_friend);
        assertTrue(sees(R.string.want_friend));
        play.tap(R.id.list_btn_1);
        assertTrue(texts().contains("要接受「小美」成為好友？"));
        play.tap(R.id.dialog_btn_1);
        assertTrue(sees(R.string.accept_friend_success));
        play.tap(R.id.dialog_btn_1);
        play.back();
        assertTrue(texts().containsAll(List.of("小華", "小美")));
        // After accepting, the accept badge is INVISIBLE and the friend badge is hidden.
        assertEquals(View.INVISIBLE, play.top().findViewById(R.id.accept_badge).getVisibility());
        assertEquals("no request left", "", badge(R.id.friend_badge, R.id.tv_badge_friends));

        // Index 0 picks the first row's button, the delete button of the first friend.
        play.tap(R.id.list_btn_1, 0);    // delete 小華
        assertTrue(texts().contains("要刪除「小華」這位好友？"));
        play.tap(R.id.dialog_btn_1);
        assertFalse(texts().contains("小華"));
        assertTrue(texts().contains("小美"));
    }

    /** HP passes between friends: 小明 gives 小華 HP once a day, and 小華 collects it on the HP page. */
    @Test
    public void j12_hpGivenToAFriendIsReceived() {
        startAs("idt-1001");
        play.tap(R.id.btn_friends);
        assertFalse(play.top().findViewById(R.id.btn_send_hp).isEnabled());
        // Sending stays disabled until a friend row is selected.
        play.tap(R.id.bg_view, 0);
        assertTrue(play.top().findViewById(R.id.btn_send_hp).isEnabled());
        play.tap(R.id.btn_send_hp);
        assertTrue(sees(R.string.send_hp_success));
        play.tap(R.id.dialog_btn_1);
        play.tap(R.id.bg_view, 0);
        assertFalse("given today: the row can't be chosen", play.top().findViewById(R.id.btn_send_hp).isEnabled());
        play.back();
        play.back();
        play.tap(R.id.dialog_btn_1);    // 小明 leaves the game

        startAs("idt-1002");
        // The second account starts with 60 HP; collecting the gift adds 10, giving 70 on screen
        // and on the server.
        assertEquals("60", text(R.id.tv_hp));
        play.tap(R.id.btn_hp);
        assertTrue(texts().containsAll(List.of("小明", play.top().getString(R.string.receive_friend_gift))));
        play.tap(R.id.bg_view, 0);
        assertTrue(sees(R.string.receive_friend_gift));
        play.tap(R.id.dialog_btn_1);
        assertEquals("70", text(R.id.tv_hp));
        assertEquals("70", server.playerInfo("idt-1002").optString("HP"));
        // The collected gift leaves the list.
        assertFalse(texts().contains("小明"));
    }

    /** Adding by id refuses an empty field, an unknown id and a friend; a received request is skipped. */
    @Test
    public void j12_addRefusedAndRequestSkipped() {
        startAs("idt-1001");
        play.tap(R.id.btn_friends);
        play.tap(R.id.btn_add_friend);
        // With the field empty, the second tap asks for an id instead of sending.
        play.tap(R.id.btn_add_friend);
        assertTrue(sees(R.string.enter_friend_id));
        play.tap(R.id.dialog_btn_1);
        addFriend("999999");
        // An unknown id and the id of a friend each give their own error.
        assertTrue(sees(R.string.err_msg_invalid_player_uid));
        play.tap(R.id.dialog_btn_1);
        addFriend("100002");
        assertTrue(sees(R.string.err_msg_already_friend));
        play.tap(R.id.dialog_btn_1);

        play.back();
        play.tap(R.id.btn_accept_friend);
        // The second row button skips the request; the requester leaves both lists and the badge
        // clears.
        play.tap(R.id.list_btn_2);
        assertTrue(texts().contains("要略過「小美」的好友邀請？"));
        play.tap(R.id.dialog_btn_1);
        assertFalse(texts().contains("小美"));
        play.back();
        assertFalse(texts().contains("小美"));
        assertEquals("", badge(R.id.friend_badge, R.id.tv_badge_friends));
    }
    // endregion

    // region HP
    /** The HP page (full-HP time, next-HP countdown, friends' gifts, friends and back), full HP for diamonds, then "full". */
    @Test
    public void j13_hpPageAndFullHpForDiamonds() {
        startAs("idt-1002");
        play.tap(R.id.btn_hp);
        View page = sheet().getView();
        // On the HP page tv_hp holds a time of two digits, a colon and two digits.
        assertTrue(((TextView) page.findViewById(R.id.tv_hp)).getText().toString().matches("\\d\\d:\\d\\d"));
        String countdown = text(R.id.tv_time);
        play.pass(2000);
        // Fixed-width times compare as strings, so after 2 seconds the countdown sorts lower, as
        // "09:58" sorts before "09:59".
        assertTrue(countdown + " counts down", text(R.id.tv_time).compareTo(countdown) < 0);
        play.tap(R.id.btn_invite_friend);
        assertTrue(sheet() instanceof FriendFragment);
        play.back();
        assertTrue(sheet() instanceof HpFragment);

        play.tap(R.id.btn_recover_hp);
        play.tap(R.id.btn_confirm);
        HpActivity hp = play.top(HpActivity.class);
        assertEquals(View.VISIBLE, hp.findViewById(R.id.iv_hp_recovery_amount).getVisibility());
        // Buying full HP brings the server to 100 HP and 30 diamonds before the result is
        // confirmed; the header follows after the confirm.
        assertEquals("100", server.playerInfo("idt-1002").optString("HP"));
        assertEquals("30", server.playerInfo("idt-1002").optString("diamond"));
        play.tap(R.id.btn_confirm);
        assertEquals("100", text(R.id.tv_hp));
        assertEquals("30", text(R.id.tv_diamond));

        play.tap(R.id.btn_recover_hp);
        play.tap(R.id.btn_confirm);
        // A second purchase at full HP is refused and costs no diamonds.
        assertTrue(sees(R.string.err_msg_hp_full));
        assertEquals("30", server.playerInfo("idt-1002").optString("diamond"));
    }

    /** A checkpoint that costs more HP than is left opens HpActivity; without diamonds it leads to the shop's diamonds. */
    @Test
    public void j13_hpNotEnoughThenNotEnoughDiamonds() {
        // This account has 3 HP, less than the chosen level costs, so HpActivity opens.
        startAs("idt-1005");
        play.tap(R.id.btn_country_1);
        play.tap(R.id.btn_island_1);
        play.tap(R.id.btn_ethnic_block, 2);
        play.until("the checkpoints", () -> shown(R.id.recycler_view));
        // Buttons are tapped by position: the second checkpoint, then the fourth level.
        play.tap(R.id.button, 1);
        play.until("the levels", () -> shown(R.id.tv_progress));
        play.tap(R.id.button, 3);
        play.until("HpActivity", () -> play.top() instanceof HpActivity);
        assertEquals("3", server.playerInfo("idt-1005").optString("HP"));

        play.tap(R.id.btn_confirm);
        // Without enough diamonds the no-diamond image shows and no cancel button is offered;
        // confirming opens the shop on its diamond items.
        assertEquals(View.VISIBLE, play.top().findViewById(R.id.iv_no_diamond).getVisibility());
        assertFalse(shown(R.id.btn_cancel));
        play.tap(R.id.btn_confirm);
        assertTrue(sheet() instanceof ShopFragment);
        assertTrue(texts().contains("x 10 顆"));
    }
    // endregion

    // region Announcements
    /** The board (game and system tags, the unread one marked), one announcement read, the badge gone. */
    @Test
    public void j14_announcementReadClearsItsMark() {
        startAs("idt-1001");
        // The badge counts one unread announcement.
        assertEquals("1", badge(R.id.announcement_badge, R.id.tv_badge_announcement));
        play.tap(R.id.btn_announcement);
        // Each row reads its title and then its tag, in board order.
        assertEquals(List.of("新關卡開放", "遊戲", "維護公告", "系統"), texts().subList(texts().indexOf("新關卡開放"), texts().indexOf("新關卡開放") + 4));
        int unread = play.top().getResources().getColor(R.color.announcement_content_new);
        View first = tableRows().get(0).findViewById(R.id.content_field);
        // The unread first row has the announcement_content_new background.
        assertEquals(unread, ((android.graphics.drawable.ColorDrawable) first.getBackground()).getColor());

        tableRows().get(0).performClick();
        // settle lets the announcement open before its texts are read.
        play.settle();
        assertTrue(texts().containsAll(List.of("新關卡開放", "山林族的關卡已經開放，快來挑戰！")));
        play.tap(R.id.dialog_btn_1);
        assertEquals("", badge(R.id.announcement_badge, R.id.tv_badge_announcement));
        first = tableRows().get(0).findViewById(R.id.content_field);
        // Once read, the badge is gone and the row's content turns white.
        assertEquals(android.graphics.Color.WHITE, ((android.graphics.drawable.ColorDrawable) first.getBackground()).getColor());
    }
    // endregion
}
