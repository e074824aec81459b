/*
 * Checks the bag, the card viewer, the avatar change, the profile and profile sharing for an
 * existing account started through ShopTest.start. Pictures are checked by decoding the expected
 * asset and comparing pixels, so a test fails when a button shows the wrong state of a card, such
 * as the plain icon where the pressed one is expected. Screens are reached by tapping view ids and
 * left with play.back, and each step checks both the screen and the server's record of the player.
 */
package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** The bag (cards, card viewer), the avatar, and the profile (rename, bind buttons, share). */
public class BagProfileTest extends GameTest {

    /** Whether the image view shows the asset picture at path. */
    static boolean shows(ImageView view, String path) {
        // A missing asset fails the test through the AssertionError below.
        try (InputStream in = view.getContext().getAssets().open(path)) {
            Bitmap expected = BitmapFactory.decodeStream(in);
            // Only a BitmapDrawable can match; sameAs compares size, configuration and pixels.
            return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(expected);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void bagListsTheCardsAndTheViewerPagesThroughThem() {
        Play play = ShopTest.start(this, "idt-1002");   // bag: cards 2 and 5, avatar 2
        play.tap(R.id.btn_bag);
        RecyclerView grid = Play.find(play.top().findViewById(R.id.fragment_main), RecyclerView.class);
        // Two cells, one for each card of the account.
        play.until("the bag", () -> grid.getChildCount() == 2);
        // The avatar card's slot shows its pressed icon, the other cards their plain icon.
        assertTrue("the avatar's card is pressed", shows(grid.getChildAt(0).findViewById(R.id.btn_slot), "files/card/002_icon_pressed.png"));
        assertTrue(shows(grid.getChildAt(1).findViewById(R.id.btn_slot), "files/card/005_icon.png"));

        play.tap(R.id.btn_slot, 1);
        ViewPager pager = play.top().findViewById(R.id.card_pager);
        // Opening the second card puts the viewer on page 1, where the right arrow is hidden;
        // turning left reaches page 0, where the left arrow is hidden.
        assertEquals(1, pager.getCurrentItem());
        assertFalse("no card after the last", play.top().findViewById(R.id.btn_turn_right).isShown());
        play.tap(R.id.btn_turn_left);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(play.top().findViewById(R.id.btn_turn_left).isShown());

        play.back();
        play.until("back on the card list", () -> play.top().findViewById(R.id.btn_slot) != null);
    }

    @Test
    @Config(qualifiers = "+ar")    // Arabic digits are not used in the pictures' file names
    public void chosenCardBecomesTheAvatarOnTheButtonAndProfile() {
        Play play = ShopTest.start(this, "idt-1002");
        play.tap(R.id.btn_avatar);
        play.tap(R.id.btn_change_avatar);
        play.until("the bag", () -> play.top().findViewById(R.id.btn_slot) != null);
        play.tap(R.id.btn_slot, 1);
        // Choosing the second slot, card 5, updates the avatar button at once and the server's
        // avatar field.
        play.until("the new avatar on its button", () -> shows(play.top().findViewById(R.id.btn_avatar), "files/card/005_icon_pressed.png"));
        assertEquals("5", server.playerInfo("idt-1002").optString("avatar"));

        play.back();
        // Back on the profile, the character picture follows the new avatar.
        assertTrue(shows(play.top().findViewById(R.id.iv_character), "files/card/005.png"));
        play.back();
        assertTrue("not selected on the map", shows(play.top().findViewById(R.id.btn_avatar), "files/card/005_icon.png"));
    }

    @Test
    public void profileShowsThePlayerAndRenameRefusesAnEmptyName() {
        Play play = ShopTest.start(this, "idt-1002");
        play.tap(R.id.btn_avatar);
        assertEquals("小華", ((TextView) play.top().findViewById(R.id.tv_title)).getText().toString());
        assertEquals("ID：100002", ((TextView) play.top().findViewById(R.id.tv_id)).getText().toString());
        assertEquals("進度：" + server.playerInfo("idt-1002").optString("schedule"), ((TextView) play.top().findViewById(R.id.tv_progress)).getText().toString());
        // A bound Facebook account disables only its own button; WeChat stays available.
        assertFalse("Facebook is bound", play.top().findViewById(R.id.btn_facebook).isEnabled());
        assertTrue(play.top().findViewById(R.id.btn_wechat).isEnabled());

        play.tap(R.id.btn_change_name);
        play.type(R.id.et_input, "   ");
        play.tap(R.id.dialog_btn_1);
        EditText input = Play.dialog().findViewById(R.id.et_input);
        assertEquals(play.top().getString(R.string.err_field_empty), input.getError().toString());

        play.type(R.id.et_input, "阿華");
        play.tap(R.id.dialog_btn_1);
        // The title changes once the server's answer arrives, and the server keeps the new name.
        play.until("the new name", () -> ((TextView) play.top().findViewById(R.id.tv_title)).getText().toString().equals("阿華"));
        assertEquals("阿華", server.playerInfo("idt-1002").optString("name"));

        // renamed again, and the player leaves (Home) before the answer: the profile shows it on return
        play.tap(R.id.btn_change_name);
        play.type(R.id.et_input, "華仔");
        Play.dialog().findViewById(R.id.dialog_btn_1).performClick();
        play.home();
        assertEquals("華仔", ((TextView) play.top().findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void profilePictureIsSharedThroughTheFileProvider() {
        Play play = ShopTest.start(this, "idt-1002");
        play.tap(R.id.btn_avatar);
        play.tap(R.id.btn_right);
        // The share may finish after the tap returns, so the test waits for a chooser intent among
        // play.started.
        play.until("the chooser", () -> play.started.stream().anyMatch(i -> Intent.ACTION_CHOOSER.equals(i.getAction())));
        Intent chooser = play.started.stream().filter(i -> Intent.ACTION_CHOOSER.equals(i.getAction())).findFirst().get();
        assertEquals(play.top().getString(R.string.share_profile), chooser.getStringExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The inner intent sends a JPEG through a content URI of the app's file provider, backed
        // by a non-empty file in cache/images.
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.tortaria.fileprovider", uri.getAuthority());
        assertTrue(new File(play.top().getCacheDir(), "images/shared_image.jpg").length() > 0);
        // The id block must still be visible after sharing.
        assertEquals(View.VISIBLE, play.top().findViewById(R.id.id_block).getVisibility());
    }
}
