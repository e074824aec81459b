/*
 * Drives the running app against the test server to check the shop: buying diamonds through WeChat
 * Pay, drawing a card with diamonds, and Google Play purchases picked up at startup. Each test
 * either starts a registered player past the login bonus or first queues purchases in the static
 * BillingClient list. It then taps through Play and waits with until for the expected dialog or
 * screen. Last, it checks the server's player record and the diamond count shown. Static flags on
 * StandInWeChat set the payment outcome before the purchase is made.
 */
package com.tortaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.tencent.mm.opensdk.openapi.StandInWeChat;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Diamonds bought through WeChat Pay, cards drawn with diamonds, Google Play purchases retrieved at start. */
public class ShopTest extends GameTest {

    /** Starts as a registered player and closes the day-1 login bonus (diamonds only). */
    static Play start(GameTest test, String idToken) {
        // The player must be registered before startToMain so the app signs in with this token.
        test.registeredAs(idToken);
        Play play = Play.startToMain();
        // The bonus dialog is told apart from other dialogs by its diamond row; waiting avoids
        // tapping the button before the dialog exists.
        play.until("the login bonus", () -> Play.dialog() != null && Play.dialog().findViewById(R.id.diamond_row) != null);
        play.tap(R.id.dialog_btn_1);
        play.until("the main screen", () -> Play.dialog() == null);
        return play;
    }

    /** The messages of every dialog shown so far. */
    static List<String> messages() {
        List<String> out = new ArrayList<>();
        // Robolectric keeps every dialog it has shown, closed ones included, so a message stays
        // listed after its dialog is dismissed. Tests rely on this by comparing the list's size.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(R.id.tv_message);
            // Dialogs without a message view, such as a card page, add nothing.
            if (message != null) {
                out.add(message.getText().toString());
            }
        }
        return out;
    }

    /** Whether the image view shows the drawable resource res. */
    private static boolean shows(ImageView view, int res) {
        // Two drawables loaded from the same resource are different objects but share a constant
        // state, so the states are compared instead of the drawables.
        return view.getDrawable().getConstantState().equals(view.getContext().getDrawable(res).getConstantState());
    }

    private static String diamondsShown(Play play) {
        return ((TextView) play.top().findViewById(R.id.tv_diamond)).getText().toString();
    }

    /** Opens the diamond page and taps the first package (60 diamonds, ¥12). */
    private static void buyFirstPackage(Play play) {
        play.tap(R.id.btn_diamond);
        play.until("the packages", () -> Play.visibleTexts(play.screen()).contains("購買 60 顆寶石"));
        assertTrue(Play.visibleTexts(play.screen()).contains("價格：¥12"));
        // Tapping the first bg_view picks the first package.
        play.tap(R.id.bg_view);
    }

    @Test
    public void diamondsPaidThroughWeChatAreCreditedAndAnnounced() {
        // The player has 50 diamonds after the bonus, so buying 60 leads to 110.
        Play play = start(this, "idt-1002");   // 40 + 10 bonus
        // With this flag the order query reports the order as paid.
        StandInWeChat.paid = true;
        buyFirstPackage(play);
        play.until("the order query", () -> messages().contains("成功購買 60 顆寶石。"));
        assertEquals("110", server.playerInfo("idt-1002").optString("diamond"));
        assertEquals("110", diamondsShown(play));
        assertTrue(Play.visibleTexts(play.top().findViewById(R.id.fragment_main)).contains("x 110 顆"));
    }

    @Test
    public void unpaidOrCancelledWeChatPayCreditsNothing() {
        Play play = start(this, "idt-1002");
        buyFirstPackage(play);
        // Without the paid flag, the failure message is the app's text followed by the reason that
        // StandInWeChat reports.
        play.until("the failure", () -> messages().contains(play.top().getString(R.string.msg_wechat_pay_fail) + "unpaid (stand-in)"));
        play.tap(R.id.dialog_btn_1);

        StandInWeChat.cancelPay = true;
        // The count before the cancelled attempt lets the check below prove that no new dialog
        // appeared.
        int shown = messages().size();
        play.tap(R.id.bg_view);
        // The second order number shows the retry really placed an order before the absence of a
        // message is checked.
        play.until("the order", () -> server.lastOrderNo().equals("SO00000002"));
        play.settle();
        assertEquals("a cancel says nothing", shown, messages().size());
        assertEquals("50", server.playerInfo("idt-1002").optString("diamond"));
        assertEquals("50", diamondsShown(play));
    }

    private static Purchase purchase(String orderId, String productId, String token) throws JSONException {
        // The signature string only fills the constructor argument.
        return new Purchase(new org.json.JSONObject().put("orderId", orderId).put("productId", productId)
                .put("purchaseToken", token).toString(), "sig");
    }

    @Test
    public void paidPlayPurchaseIsRetrievedAtStartAndConsumed() throws JSONException {
        // The purchase is queued before startup so the app finds it when it queries purchases.
        BillingClient.purchases.add(purchase("GPA.1", "diamond_300", "token-1"));
        registeredAs("idt-1002");
        Play play = Play.startToMain();
        play.until("the retrieved purchase", () -> messages().contains("從商店獲得 300 顆寶石。"));
        // Consuming a purchase removes it from the static list.
        assertTrue("consumed", BillingClient.purchases.isEmpty());
        // 40 held, 300 bought, 10 of the first day's login bonus, which may be credited later
        play.until("the diamonds", () -> server.playerInfo("idt-1002").optString("diamond").equals("350"));
    }

    @Test
    public void duplicatePurchaseIsConsumedAndAFailedOneOffersARetry() throws JSONException {
        // Both GPA.2 purchases share an order id but have different tokens. Together with the
        // unknown product below, this leaves one crediting, two consumes and one failure.
        BillingClient.purchases.add(purchase("GPA.2", "diamond_60", "token-2"));
        BillingClient.purchases.add(purchase("GPA.2", "diamond_60", "token-3"));
        BillingClient.purchases.add(purchase("GPA.4", "no_such_product", "token-4"));
        registeredAs("idt-1002");
        Play play = Play.startToMain();
        play.until("the retry offer", () -> messages().contains("付款成功，但獲取寶石失敗，寶石會在下次開啟遊戲時重送，也可以立即重試。"));
        // One purchase left means the two duplicates were consumed and the failed one was not.
        play.until("both consumed, and the bonus", () -> BillingClient.purchases.size() == 1 && messages().contains("連續登入第 1 天！"));
        assertEquals("token-4", BillingClient.purchases.get(0).getPurchaseToken());
        assertEquals("credited once", 1, messages().stream().filter(m -> m.contains("60 顆寶石")).count());
        // 50 held plus 60 credited once gives 110.
        assertEquals("110", server.playerInfo("idt-1002").optString("diamond"));
    }

    @Test
    public void drawnCardCostsDiamondsAndIsShown() {
        Play play = start(this, "idt-1002");
        play.tap(R.id.btn_shop);
        play.tap(R.id.btn_confirm);
        ImageView card = play.top().findViewById(R.id.iv_draw_card);
        play.until("the drawn card", () -> BagProfileTest.shows(card, "files/card/004_card_normal.png"));
        // 50 before the draw and 20 after means the draw cost 30 diamonds.
        assertEquals("20", diamondsShown(play));
        assertEquals(List.of("2", "5", "4"), server.bag("idt-1002"));
        play.tap(R.id.btn_confirm);
        assertTrue(shows(card, R.drawable.shop_drawcard_5));
    }

    @Test
    public void drawWithoutEnoughDiamondsIsRefusedAndLeadsToTheDiamondPage() {
        // This player holds only the 10 bonus diamonds, fewer than the 30 a draw costs.
        Play play = start(this, "idt-1003");   // 0 + 10 bonus
        play.tap(R.id.btn_shop);
        play.tap(R.id.btn_confirm);
        ImageView card = play.top().findViewById(R.id.iv_draw_card);
        play.until("the refusal", () -> shows(card, R.drawable.shop_diamondnotenough));
        assertEquals(View.VISIBLE, play.top().findViewById(R.id.btn_cancel).getVisibility());
        // A refused draw leaves the bag unchanged.
        assertEquals(List.of("3"), server.bag("idt-1003"));

        // Confirming on the refusal opens the diamond page, which hides the card view.
        play.tap(R.id.btn_confirm);
        assertTrue(Play.visibleTexts(play.top().findViewById(R.id.fragment_main)).contains("x 10 顆"));
        assertFalse(card.isShown());
    }
}
