/*
 * Runs the main screen: one fragment slot shows one first-level page at a time, and a fixed bar
 * around it holds the avatar, bag, shop, mission, friend, settings, diamond and HP controls. In
 * onCreate it binds those widgets, fills them from the shared Global player info, and then either
 * starts registration or records a login day. onResume registers a set of local broadcast
 * receivers and onPause unregisters them, so fragments and Global can steer this activity through
 * broadcast intents only while it is in the foreground. Server calls made through Global report
 * back to apiSuccess and apiFailed, which branch on the API name to drive the registration,
 * login-bonus and stage-navigation flows. Fragment listener callbacks and onClick send user
 * actions to the goTo methods, each of which swaps the embedded fragment.
 */
package com.tortaria.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.tortaria.game.activities.ContainerActivity;
import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.FirstLevelFragment;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;
import com.tortaria.game.views.buttons.CardButton;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Implements every embedded page's listener interface, so pages call back here to navigate instead
 * of swapping fragments themselves; ApiReceiver lets the activity pass itself as the callback for
 * each Global API call.
 */
public class ActivityMain extends ContainerActivity implements
        WorldMapFragment.OnChooseCountryListener,
        BagFragment.BagEventListener,
        ProfileFragment.ProfileEventListener,
        FriendFragment.FriendEventListener,
        HpFragment.HpEventListener,
        CountryFragment.CountryEventListener,
        IslandFragment.IslandEventListener,
        TeamFragment.TeamFragmentListener,
        ApiReceiver {

    /**
     * Actions sent through LocalBroadcastManager by other components; the matching receivers exist
     * only between onResume and onPause, so a broadcast sent while this activity is paused is not
     * handled here.
     */
    static public final String ACTION_REQUEST_FB_LOGIN = "com.tortaria.game.REQUEST_FB_LOGIN";
    static public final String ACTION_REQUEST_WECHAT_LOGIN = "com.tortaria.game.REQUEST_WECHAT_LOGIN";
    static public final String ACTION_BADGE_CHANGED = "com.tortaria.game.BADGE_CHANGED";
    static public final String ACTION_GO_TO_CHOOSE_TEAMMATE = "com.tortaria.game.GO_TO_CHOOSE_TEAMMATE";
    static public final String ACTION_START_GAME = "com.tortaria.game.START_GAME";
    static public final String ACTION_GO_TO_JUMP_OUT_STAGE_LAYER = "com.tortaria.game.GO_TO_JUMP_OUT_STAGE_LAYER";
    static public final String ACTION_GO_TO_BUY_DIAMOND = "com.tortaria.game.GO_TO_BUY_DIAMOND";

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so the two
     * values must stay distinct.
     */
    static final private int REQUEST_BUY_HP = 1;
    static final private int REQUEST_START_GAME = 2;

    /**
     * Each receiver field is non-null only between onResume and onPause: onResume creates a fresh
     * instance and registers it, and onPause unregisters it and sets the field back to null.
     */
    private PlayerInfoChangeReceiver playerInfoChangeReceiver;
    private BadgeChangeReceiver badgeChangeReceiver;
    private FbLoginRequestReceiver fbLoginRequestReceiver;
    private WechatLoginRequestReceiver wechatLoginRequestReceiver;
    private TeammateNavigationReceiver teammateNavigationReceiver;
    private LoginRewardReceiver loginRewardReceiver;
    private StartGameReceiver startGameReceiver;
    private CannotConnectBillingReceiver cannotConnectBillingReceiver;
    private PurchaseErrorReceiver purchaseErrorReceiver;
    private BuyDiamondReceiver buyDiamondReceiver;
    private BuyDiamondFailReceiver buyDiamondFailReceiver;
    private JumpOutStageLayerReceiver jumpOutStageLayerReceiver;
    private GoToBuyDiamondReceiver goToBuyDiamondReceiver;
    private HpChangeReceiver hpChangeReceiver;
    private DiamondChangeReceiver diamondChangeReceiver;
    private HpNotEnoughReceiver hpNotEnoughReceiver;

    /**
     * Bottom-bar buttons; selectBtn gives at most one of them its pressed image.
     */
    private CardButton btnAvatar;
    private ImageButton btnBag;
    private ImageButton btnShop;
    private ImageButton btnMission;
    private ImageButton btnFriend;
    private ImageButton btnSettings;
    private TextView tvDiamond;
    private TextView tvHp;
    private ImageButton btnLeft;
    private ImageButton btnRight;

    /**
     * Count labels inside the badges; apiSuccess writes them only when the matching count is
     * nonzero.
     */
    private TextView tvAnnouncementBadge;
    private TextView tvMissionBadge;
    private TextView tvFriendBadge;

    /**
     * Badge containers whose visibility loadBadge and the badge-info reply toggle; a hidden badge
     * keeps its layout space because INVISIBLE is used.
     */
    private View announcementBadge;
    private View missionBadge;
    private View friendBadge;

    /**
     * Ring holding the four settings buttons; its visibility decides the settings button image in
     * updateSelectedBtn, and hideSettings hides it only when the shrink animation ends.
     */
    View settingsRing;
    /**
     * Index order matters: updateMusicBtn uses index 0, updateSoundBtn uses index 1, and
     * showSettings treats index 3 as the last button to appear.
     */
    private ImageButton[] settingsRingBtns;
    /**
     * Tap layer shown while the ring is open; onBackPressed checks its visibility to decide
     * whether back should close the settings, and tapping it calls hideSettings.
     */
    private View settingsTap;

    /**
     * Guide overlay views looked up from GUIDE_VIEWS in onCreate; showGuide and hideGuide toggle
     * every entry together, so adding an ID to the array is enough to include a view.
     */
    private View[] guideViews;
    static private final int[] GUIDE_VIEWS = {
            R.id.black_screen, R.id.settings_ring_copy, R.id.arrow_settings_ring,
            R.id.label_settings, R.id.label_bag, R.id.label_mission, R.id.label_friend,
            R.id.label_shop, R.id.label_music, R.id.label_sound, R.id.label_guide,
            R.id.label_version_info, R.id.label_avatar, R.id.label_diamond, R.id.label_hp,
            R.id.label_announcement, R.id.guide_tap
    };

    /**
     * Lock for the settings ring: it is true from the start of a show or hide until that
     * sequence's last animation ends, and while it is true both showSettings and hideSettings
     * return immediately.
     */
    boolean animating;
    /**
     * True while the player is in the registration flow; onClick refuses buttons tagged
     * disable_when_register while it is set.
     */
    private boolean isRegistering;
    /**
     * Set by addLoginDays so that the add-player-login success reply goes on to claim login
     * bonuses.
     */
    private boolean getLoginBonusAfterCheck;

    /**
     * Facebook SDK callback manager; onActivityResult passes every result to it so the login
     * callback registered in setupFbCallback can fire.
     */
    private CallbackManager callbackManager;

    /**
     * Layout for ContainerActivity to inflate; it must contain every ID looked up in onCreate,
     * because later code dereferences those views without null checks.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * Container that receives each embedded page.
     */
    @Override
    protected int getFrameId() {
        return R.id.fragment_main;
    }

    /**
     * Supplies the world map as the starting page; onBackPressed treats a WorldMapFragment as the
     * top level, where back asks whether to exit.
     */
    @Override
    protected Fragment getInitialFragment() {
        return WorldMapFragment.newInstance();
    }

    /**
     * Called with each page that is shown. The cast requires every fragment placed in the frame to
     * be a FirstLevelFragment; any other type would throw ClassCastException.
     */
    @Override
    protected void updateContentBasedUI(@NonNull Fragment fragment) {
        FirstLevelFragment firstLevelFragment = (FirstLevelFragment) fragment;
        updateLeftRightBtn(firstLevelFragment);
        updateSelectedBtn(firstLevelFragment);
    }

    /**
     * Casting null yields null, so this returns null when no page is embedded; every caller either
     * checks for null or passes the value on to a null-tolerant method.
     */
    final @Nullable FirstLevelFragment getCurrentFirstLevelFragment() {
        return (FirstLevelFragment) getCurrentFragment();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Created before setupFbCallback, which registers the login callback against this manager.
        callbackManager = CallbackManager.Factory.create();
        setupFbCallback();

        // Widgets
        btnAvatar = findViewById(R.id.btn_avatar);
        btnBag = findViewById(R.id.btn_bag);
        btnShop = findViewById(R.id.btn_shop);
        btnMission = findViewById(R.id.btn_mission);
        btnFriend = findViewById(R.id.btn_friends);
        btnSettings = findViewById(R.id.btn_settings);
        tvDiamond = findViewById(R.id.tv_diamond);
        tvHp = findViewById(R.id.tv_hp);
        btnLeft = findViewById(R.id.btn_left);
        btnRight = findViewById(R.id.btn_right);

        tvAnnouncementBadge = findViewById(R.id.tv_badge_announcement);
        tvMissionBadge = findViewById(R.id.tv_badge_mission);
        tvFriendBadge = findViewById(R.id.tv_badge_friends);

        announcementBadge = findViewById(R.id.announcement_badge);
        missionBadge = findViewById(R.id.mission_badge);
        friendBadge = findViewById(R.id.friend_badge);

        // The four ring buttons are looked up inside the ring view rather than in the whole
        // layout.
        settingsRing = findViewById(R.id.settings_ring);
        settingsRingBtns = new ImageButton[4];
        settingsRingBtns[0] = settingsRing.findViewById(R.id.btn_music);
        settingsRingBtns[1] = settingsRing.findViewById(R.id.btn_sound);
        settingsRingBtns[2] = settingsRing.findViewById(R.id.btn_guide);
        settingsRingBtns[3] = settingsRing.findViewById(R.id.btn_about);

        settingsTap = findViewById(R.id.settings_tap);

        // Array is sized from GUIDE_VIEWS so the two always have the same length.
        guideViews = new View[GUIDE_VIEWS.length];
        for(int i = 0; i < GUIDE_VIEWS.length; ++i) {
            guideViews[i] = findViewById(GUIDE_VIEWS[i]);
        }

        animating = false;

        // Order matters: the ring buttons must be bound before updateMusicBtn and updateSoundBtn,
        // and the badge views before loadBadge, because these calls dereference them.
        updateMusicBtn();
        updateSoundBtn();
        playerInfoChanged();
        loadBadge();
        // onEnter runs after the widgets are bound, because startRegister and the login-day reply
        // go on to show dialogs and update views.
        onEnter();

        // Pending store purchases are queried only for a registered player.
        if (Global.getInstance(this).isPlayerRegistered()) {
            Global.getInstance(this).queryPurchases();
        }
    }

    /**
     * Unregisters exactly the set of receivers that onResume registers and clears each field, so
     * the null checks make a repeated onPause harmless.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (fbLoginRequestReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(fbLoginRequestReceiver);
            fbLoginRequestReceiver = null;
        }

        if (wechatLoginRequestReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(wechatLoginRequestReceiver);
            wechatLoginRequestReceiver = null;
        }

        if (playerInfoChangeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playerInfoChangeReceiver);
            playerInfoChangeReceiver = null;
        }

        if (badgeChangeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(badgeChangeReceiver);
            badgeChangeReceiver = null;
        }

        if (diamondChangeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(diamondChangeReceiver);
            diamondChangeReceiver = null;
        }

        if (hpChangeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(hpChangeReceiver);
            hpChangeReceiver = null;
        }

        if (hpNotEnoughReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(hpNotEnoughReceiver);
            hpNotEnoughReceiver = null;
        }

        if (teammateNavigationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(teammateNavigationReceiver);
            teammateNavigationReceiver = null;
        }

        if (loginRewardReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loginRewardReceiver);
            loginRewardReceiver = null;
        }

        if (startGameReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(startGameReceiver);
            startGameReceiver = null;
        }

        if (cannotConnectBillingReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(cannotConnectBillingReceiver);
            cannotConnectBillingReceiver = null;
        }

        if (purchaseErrorReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseErrorReceiver);
            purchaseErrorReceiver = null;
        }

        if (buyDiamondReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(buyDiamondReceiver);
            buyDiamondReceiver = null;
        }

        if (buyDiamondFailReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(buyDiamondFailReceiver);
            buyDiamondFailReceiver = null;
        }

        if (jumpOutStageLayerReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(jumpOutStageLayerReceiver);
            jumpOutStageLayerReceiver = null;
        }

        if (goToBuyDiamondReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(goToBuyDiamondReceiver);
            goToBuyDiamondReceiver = null;
        }
    }

    /**
     * Refreshes diamond, HP and badges first, because they may have changed while GameActivity or
     * HpActivity was on top, and then registers every receiver.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateDiamond();
        updateHp();
        loadBadge();

        fbLoginRequestReceiver = new FbLoginRequestReceiver();
        IntentFilter filter = new IntentFilter(ACTION_REQUEST_FB_LOGIN);
        LocalBroadcastManager.getInstance(this).registerReceiver(fbLoginRequestReceiver, filter);

        wechatLoginRequestReceiver = new WechatLoginRequestReceiver();
        filter = new IntentFilter(ACTION_REQUEST_WECHAT_LOGIN);
        LocalBroadcastManager.getInstance(this).registerReceiver(wechatLoginRequestReceiver, filter);

        playerInfoChangeReceiver = new PlayerInfoChangeReceiver();
        // Several actions here are string literals rather than the public constants, so a sender
        // must use exactly the same string for the broadcast to arrive.
        filter = new IntentFilter("com.tortaria.game.PLAYER_INFO_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(playerInfoChangeReceiver, filter);

        badgeChangeReceiver = new BadgeChangeReceiver();
        filter = new IntentFilter(ACTION_BADGE_CHANGED);
        LocalBroadcastManager.getInstance(this).registerReceiver(badgeChangeReceiver, filter);

        diamondChangeReceiver = new DiamondChangeReceiver();
        filter = new IntentFilter("com.tortaria.game.DIAMOND_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(diamondChangeReceiver, filter);

        hpChangeReceiver = new HpChangeReceiver();
        filter = new IntentFilter("com.tortaria.game.HP_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(hpChangeReceiver, filter);

        hpNotEnoughReceiver = new HpNotEnoughReceiver();
        filter = new IntentFilter("com.tortaria.game.HP_NOT_ENOUGH");
        LocalBroadcastManager.getInstance(this).registerReceiver(hpNotEnoughReceiver, filter);

        teammateNavigationReceiver = new TeammateNavigationReceiver();
        filter = new IntentFilter(ACTION_GO_TO_CHOOSE_TEAMMATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(teammateNavigationReceiver, filter);

        loginRewardReceiver = new LoginRewardReceiver();
        filter = new IntentFilter("com.tortaria.game.FREE_CARD_RECEIVED");
        LocalBroadcastManager.getInstance(this).registerReceiver(loginRewardReceiver, filter);

        startGameReceiver = new StartGameReceiver();
        filter = new IntentFilter(ACTION_START_GAME);
        LocalBroadcastManager.getInstance(this).registerReceiver(startGameReceiver, filter);

        cannotConnectBillingReceiver = new CannotConnectBillingReceiver();
        filter = new IntentFilter("com.tortaria.game.CANNOT_CONNECT_BILLING");
        LocalBroadcastManager.getInstance(this).registerReceiver(cannotConnectBillingReceiver, filter);

        purchaseErrorReceiver = new PurchaseErrorReceiver();
        filter = new IntentFilter("com.tortaria.game.PURCHASE_ERROR");
        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseErrorReceiver, filter);

        buyDiamondReceiver = new BuyDiamondReceiver();
        filter = new IntentFilter("com.tortaria.game.BUY_DIAMOND");
        LocalBroadcastManager.getInstance(this).registerReceiver(buyDiamondReceiver, filter);

        buyDiamondFailReceiver = new BuyDiamondFailReceiver();
        filter = new IntentFilter("com.tortaria.game.BUY_DIAMOND_FAILED");
        LocalBroadcastManager.getInstance(this).registerReceiver(buyDiamondFailReceiver, filter);

        jumpOutStageLayerReceiver = new JumpOutStageLayerReceiver();
        filter = new IntentFilter(ACTION_GO_TO_JUMP_OUT_STAGE_LAYER);
        LocalBroadcastManager.getInstance(this).registerReceiver(jumpOutStageLayerReceiver, filter);

        goToBuyDiamondReceiver = new GoToBuyDiamondReceiver();
        filter = new IntentFilter(ACTION_GO_TO_BUY_DIAMOND);
        LocalBroadcastManager.getInstance(this).registerReceiver(goToBuyDiamondReceiver, filter);
    }

    /**
     * Every result goes to the Facebook callback manager first, whatever its request code; only
     * this class's two codes are then handled, and any other code falls through the switch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_BUY_HP:
                if (resultCode == RESULT_OK) {
                    // Returning from HpActivity with RESULT_OK opens the shop on its diamond
                    // page.
                    goToShop(true);
                }
                break;
            case REQUEST_START_GAME:
                // The ability cards for the finished game are cleared, and the change is
                // broadcast, for any result code.
                Global.getInstance(this).abilities.clear();
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.tortaria.game.ABILITY_CARDS_CHANGED"));

                // A null data intent or a missing extra counts as not playing again.
                boolean playAgain = data != null && data.getBooleanExtra("play_again", false);

                // On a pass, a score stage goes straight to the island page, using the jump-out
                // layer as the initial layer and showing the score. Any other pass reloads the list
                // for the jump-out layer first. On a cancel with "play again" set, nothing happens
                // and the current page stays.
                if (resultCode == RESULT_OK) {
                    // The score-stage check happens only on a pass; a failed score stage takes the
                    // same path as any other stage.
                    if (Global.getInstance(this).isInScoreStage()) {
                        goToIsland(Global.getInstance(this).getJumpOutLayer(true), true);
                    } else {
                        goToJumpOutLayer(true);
                    }
                } // player canceled without clicking "play again"
                else if (!playAgain) {
                    goToJumpOutLayer(false);
                }

                break;
        }
    }

    /**
     * A registered player has the login day recorded, which leads on to the login-bonus chain;
     * anyone else is sent into registration.
     */
    private void onEnter() {
        if (Global.getInstance(this).isPlayerRegistered()) {
            isRegistering = false;
            addLoginDays();
        } else {
            startRegister();
        }
    }

    public void goToProfile(boolean firstTime) {
        // The flag is passed as MODE_NEW_ACCOUNT or MODE_VIEW_PROFILE, not as a boolean.
        embedFragment(ProfileFragment.newInstance(firstTime? ProfileFragment.MODE_NEW_ACCOUNT : ProfileFragment.MODE_VIEW_PROFILE));
    }

    /**
     * true opens the shop on the diamond purchase page and false on the card draw page; the HP
     * result, the diamond counter and the go-to-buy-diamond broadcast all pass true.
     */
    public void goToShop(boolean buyDiamondPage) {
        embedFragment(ShopFragment.newInstance(buyDiamondPage? ShopFragment.PAGE_BUY_DIAMOND : ShopFragment.PAGE_DRAW_CARD));
    }

    public void goToHp() {
        embedFragment(HpFragment.newInstance());
    }

    /**
     * mode is a BagFragment mode; this class passes MODE_VIEW_CARD, MODE_CHANGE_AVATAR and
     * MODE_NEW_ACCOUNT, and updateSelectedBtn reads the mode back to choose the highlight.
     */
    public void goToBag(int mode) {
        embedFragment(BagFragment.newInstance(mode));
    }

    public void goToMission() {
        embedFragment(MissionListFragment.newInstance());
    }

    /**
     * enterFromHp is true only when the friend page is opened from the HP page through
     * goToFriendFromHp.
     */
    public void goToFriend(boolean enterFromHp) {
        embedFragment(FriendFragment.newInstance(enterFromHp));
    }

    public void goToAnnouncement() {
        embedFragment(AnnouncementFragment.newInstance());
    }

    public void goToCountry() {
        embedFragment(CountryFragment.newInstance());
    }

    /**
     * initLayer is a Global.STAGE_LAYER value; showScore is true only after a passed score stage
     * in onActivityResult, and false on every other call.
     */
    public void goToIsland(int initLayer, boolean showScore) {
        embedFragment(IslandFragment.newInstance(initLayer, showScore));
    }

    public void goToChooseTeammate() {
        embedFragment(TeamFragment.newInstance());
    }

    /**
     * On a pass, asks Global to reload the list for the jump-out layer and leaves navigation to
     * apiSuccess, which embeds the page when the reply arrives; without a pass, it embeds the page
     * at once. For example, a pass with jump-out layer STAGE_LAYER_COUNTRY loads the island list,
     * and the success of that call runs goToCountry. A layer value that matches no case does
     * nothing.
     */
    public void goToJumpOutLayer(boolean pass) {
        Global global = Global.getInstance(this);

        if (pass) {
            switch (global.getJumpOutLayer(true)) {
                case Global.STAGE_LAYER_WORLD:
                    global.loadCountryList(this, this, true);
                    break;
                case Global.STAGE_LAYER_COUNTRY:
                    global.loadIslandList(this, this, true);
                    break;
                case Global.STAGE_LAYER_ISLAND:
                    global.loadEthnicList(this, this, true);
                    break;
                case Global.STAGE_LAYER_ETHNIC:
                    global.loadCheckpointList(this, this, true);
                    break;
                case Global.STAGE_LAYER_CHECKPOINT:
                    global.loadLevelList(this, this, true);
                    break;
            }
        }
        else {
            // The island, ethnic and checkpoint layers all share IslandFragment, and the layer
            // value tells it which one to open.
            int jumpOutLayer = global.getJumpOutLayer(false);

            switch (jumpOutLayer) {
                case Global.STAGE_LAYER_WORLD:
                    embedInitialContent();
                    break;
                case Global.STAGE_LAYER_COUNTRY:
                    goToCountry();
                    break;
                case Global.STAGE_LAYER_ISLAND:
                case Global.STAGE_LAYER_ETHNIC:
                case Global.STAGE_LAYER_CHECKPOINT:
                    goToIsland(jumpOutLayer, false);
                    break;
            }
        }
    }

    /**
     * Mode 0 hides a button but keeps its space; onClick treats mode 1 as back and mode 2 as the
     * page's custom action. The null checks cover calls made before onCreate has bound the
     * buttons.
     */
    public void updateLeftRightBtn(@NonNull FirstLevelFragment fragment) {
        if (btnLeft != null) {
            btnLeft.setImageResource(fragment.getLeftBtnImg());
            btnLeft.setVisibility(fragment.getLeftBtnMode() == 0? View.INVISIBLE : View.VISIBLE);
        }

        if (btnRight != null) {
            btnRight.setImageResource(fragment.getRightBtnImg());
            btnRight.setVisibility(fragment.getRightBtnMode() == 0? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Reads the stored music-off flag, which defaults to false (music on) when it has never been
     * set.
     */
    private void updateMusicBtn() {
        settingsRingBtns[0].setImageResource(Global.getInstance(this).getLocalStorage().getBoolean(getString(R.string.key_music_off), false)?
                R.drawable.main_bottom_ring_nomusic : R.drawable.main_bottom_ring_music);
    }

    /**
     * Same as the music icon, but for the sound-off flag stored under its own key.
     */
    private void updateSoundBtn() {
        settingsRingBtns[1].setImageResource(Global.getInstance(this).getLocalStorage().getBoolean(getString(R.string.key_sound_off), false)?
                R.drawable.main_bottom_ring_nosound : R.drawable.main_bottom_ring_sound);
    }

    /**
     * Highlights at most one bottom button by swapping between pressed and normal images; passing
     * null, or any view that is not one of these buttons, clears them all. The null check returns
     * before the widgets are bound.
     */
    public void selectBtn(ImageButton btn) {
        if (btnAvatar == null) {
            return;
        }

        // The avatar image comes from asset paths in playerInfo, using pic_pressed when the avatar
        // is selected and pic otherwise; without player info the empty head is shown.
        JSONObject playerInfo = Global.getInstance(this).playerInfo;
        if (playerInfo != null) {
            btnAvatar.setImageDrawable(AppResource.getDrawableFromAssets(this, playerInfo.optString(btn == btnAvatar ? "pic_pressed" : "pic")));
        } else {
            btnAvatar.setImageResource(R.drawable.head_empty);
        }
        btnBag.setImageResource(btn == btnBag? R.drawable.main_bottom_backpack_pressed : R.drawable.main_bottom_backpack);
        btnShop.setImageResource(btn == btnShop ? R.drawable.main_bottom_shop_pressed : R.drawable.main_bottom_shop);
        btnMission.setImageResource(btn == btnMission ? R.drawable.main_bottom_mission_pressed : R.drawable.main_bottom_mission);
        btnFriend.setImageResource(btn == btnFriend ? R.drawable.main_bottom_friends_pressed : R.drawable.main_bottom_friends);
    }

    public void updateSelectedBtn(@Nullable FirstLevelFragment fragment) {
        if (btnAvatar == null) {
            return;
        }

        // The settings button image follows the ring's visibility, whatever page is shown.
        btnSettings.setImageResource(settingsRing.getVisibility() == View.VISIBLE?
                R.drawable.main_bottom_settings_pressed : R.drawable.main_bottom_settings);

        // Pages not listed below, such as the world map, country and island pages, fall through to
        // selectBtn(null) and clear the highlight.
        if (fragment instanceof ProfileFragment) {
            selectBtn(btnAvatar);
        }
        else if (fragment instanceof BagFragment) {
            int mode = ((BagFragment) fragment).mode;
            // MODE_CHANGE_AVATAR is the avatar-change flow (see changeAvatarClicked), so it
            // highlights the avatar. Every other mode, including MODE_NEW_ACCOUNT for a new
            // player's bag, highlights the bag.
            if (mode == BagFragment.MODE_CHANGE_AVATAR) {
                selectBtn(btnAvatar);
            } else {
                selectBtn(btnBag);
            }
        } else if (fragment instanceof ShopFragment) {
            selectBtn(btnShop);
        } else if (fragment instanceof MissionListFragment) {
            selectBtn(btnMission);
        } else if (fragment instanceof FriendFragment) {
            selectBtn(btnFriend);
        } else {
            selectBtn(null);
        }
    }

    /**
     * Shows the player's diamond value as text, or the zero string resource when no player info is
     * loaded.
     */
    public void updateDiamond() {
        JSONObject playerInfo = Global.getInstance(this).playerInfo;
        if (playerInfo == null) {
            tvDiamond.setText(getString(R.string.zero));
        } else {
            tvDiamond.setText(playerInfo.optString("diamond"));
        }
    }

    /**
     * Same pattern as updateDiamond, reading the HP key.
     */
    public void updateHp() {
        JSONObject playerInfo = Global.getInstance(this).playerInfo;
        if (playerInfo == null) {
            tvHp.setText(getString(R.string.zero));
        } else {
            tvHp.setText(playerInfo.optString("HP"));
        }
    }

    /**
     * A registered player asks the server for badge counts, and the reply is applied in
     * apiSuccess; otherwise all three badges are hidden and no call is made.
     */
    private void loadBadge() {
        if (Global.getInstance(this).isPlayerRegistered()) {
            Global.getInstance(this).callGetBadgeInfoAPI(this, this);
        } else {
            announcementBadge.setVisibility(View.INVISIBLE);
            missionBadge.setVisibility(View.INVISIBLE);
            friendBadge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The flag is set before the call so that the add-player-login success reply in apiSuccess
     * moves on to getLoginBonus.
     */
    private void addLoginDays() {
        getLoginBonusAfterCheck = true;
        Global.getInstance(this).addLoginDays(this, this, false);
    }

    /**
     * Requires a current Facebook profile; setupFbCallback calls this only once one is available.
     */
    private void checkFbPlayer() {
        Global.getInstance(this).callCheckPlayerAPI(Profile.getCurrentProfile().getId(), "facebook", this, this, false);
    }

    /**
     * Takes the code from the WeChat login reply; the user-info success that follows leads to the
     * player check.
     */
    private void checkWechatPlayer(String code) {
        Global.getInstance(this).loadWechatData(code, this, this, false);
    }

    /**
     * Branches on the API name by comparing it with string resources, and ignores names that match
     * nothing. The WeChat chain runs: wechat_login success gives a code, checkWechatPlayer loads
     * the user data, user-info success runs the player check, and then check_player success or the
     * EMPTY PLAYER failure continues the flow.
     */
    @Override
    public void apiSuccess(final String api, final JSONObject response) {
        final Global global = Global.getInstance(this);

        if (api.equals(getString(R.string.api_check_player))) {
            // An account already exists for this login, so the player is asked whether to switch
            // to it; registered and new players see different messages, chosen by login type.
            global.unfreezeUI();

            String msg;
            if (global.isPlayerRegistered()) {
                msg = getString(global.checkPlayerType.equals("facebook")?
                        R.string.msg_fb_exist_demo_bye : R.string.msg_wechat_exist_demo_bye);
            } else {
                msg = getString(global.checkPlayerType.equals("facebook")?
                        R.string.msg_fb_exist : R.string.msg_wechat_exist);
            }

            // Yes stores the returned tokens; the set_access_token success then embeds the world
            // map.
            Runnable yesCallback = () -> {
                global.setIdToken(response.optString("id_token"));
                global.setAccessToken(response.optString("access_token"), this, this, true);
                isRegistering = false;
            };

            // For a registered player, No just closes the dialog; for a new player it restarts
            // registration.
            Runnable noCallback = Global.getInstance(this).isPlayerRegistered()?
                    null : () -> startRegister();

            DialogFactory.showYesNoDialog(this, null, msg, yesCallback, noCallback);
        }
        else if (api.equals(getString(R.string.api_add_player_login))) {
            // Only the login-day call started by addLoginDays continues into the bonus chain.
            if (getLoginBonusAfterCheck) {
                getLoginBonus();
            }
        }
        else if (api.equals(getString(R.string.api_get_login_bonus))) {
            // loginBonus is a queue of day numbers, and each reply removes its head, so the chain
            // advances one day per call. Days 1 to 3 index bonus_message and bonus_cards at day
            // minus 1 (day 2 uses element 1); any other day skips the dialog and claims the next
            // one.
            int day = global.loginBonus.get(0);
            global.loginBonus.remove(0);

            if (day >= 1 && day <= 3) {
                String message = getResources().getStringArray(R.array.bonus_message)[day - 1];
                int bonusCards = getResources().getIntArray(R.array.bonus_cards)[day - 1];
                DialogFactory.showBonusDialog(this, message, day, () -> {
                    // After the dialog, a zero card count claims the next day at once; otherwise
                    // LoginRewardFragment is shown, and LoginRewardReceiver resumes the queue when
                    // its broadcast arrives.
                    if (bonusCards == 0) {
                        getLoginBonus();
                    } else {
                        showBonusCard();
                    }
                });
            } else {
                getLoginBonus();
            }
        }
        else if (api.equals(getString(R.string.set_access_token))) {
            embedInitialContent();
        }
        else if (api.equals(getString(R.string.fbapi_get_user_data))) {
            // A registered player binds the Facebook account to the current player; a new player
            // goes on to pick a nickname.
            if (global.isPlayerRegistered()) {
                global.connectFb(this, this, true);
            } else {
                showSetNameDialog();
            }
        }
        else if (api.equals(getString(R.string.api_bind_facebook_account))) {
            DialogFactory.showMessageDialog(this, null, getString(R.string.msg_connect_fb_success), null);
        }
        else if (api.equals(getString(R.string.api_bind_wechat_account))) {
            DialogFactory.showMessageDialog(this, null, getString(R.string.msg_connect_wechat_success), null);
        }
        else if (api.equals(getString(R.string.api_get_badge_info))) {
            // A missing or empty value, or "0", hides that badge; any other value is shown as
            // received.
            String announcementBadgeStr = response.optString("announcement");
            String missionBadgeStr = response.optString("mission");
            String friendBadgeStr = response.optString("friend");

            if (announcementBadgeStr.isEmpty() || announcementBadgeStr.equals("0")) {
                announcementBadge.setVisibility(View.INVISIBLE);
            } else {
                announcementBadge.setVisibility(View.VISIBLE);
                tvAnnouncementBadge.setText(announcementBadgeStr);
            }

            if (missionBadgeStr.isEmpty() || missionBadgeStr.equals("0")) {
                missionBadge.setVisibility(View.INVISIBLE);
            } else {
                missionBadge.setVisibility(View.VISIBLE);
                tvMissionBadge.setText(missionBadgeStr);
            }

            if (friendBadgeStr.isEmpty() || friendBadgeStr.equals("0")) {
                friendBadge.setVisibility(View.INVISIBLE);
            } else {
                friendBadge.setVisibility(View.VISIBLE);
                tvFriendBadge.setText(friendBadgeStr);
            }
        }
        else if (api.equals(getString(R.string.api_get_checkpoint_info))) {
            // The checkpoint info was requested by startGame; the game result comes back to
            // onActivityResult under REQUEST_START_GAME.
            startActivityForResult(new Intent(this, GameActivity.class), REQUEST_START_GAME);
        }
        else if (api.equals(getString(R.string.api_get_country_list))) {
            // The country, island, ethnic, checkpoint and level list replies are the second half
            // of a pass in goToJumpOutLayer: each embeds the page for the layer whose list was
            // reloaded.
            embedInitialContent();
        }
        else if (api.equals(getString(R.string.api_get_island_list))) {
            goToCountry();
        }
        else if (api.equals(getString(R.string.api_get_checkpoint_level_list)) ||
                api.equals(getString(R.string.api_get_ethnic_list)) ||
                api.equals(getString(R.string.api_get_checkpoint_list))) {
            // All three lists open IslandFragment at the jump-out layer.
            goToIsland(global.getJumpOutLayer(true), false);
        }
        else if (api.equals(getString(R.string.api_wechat_login))) {
            checkWechatPlayer(response.optString("code"));
        }
        else if (api.equals(getString(R.string.wechat_api_get_user_info))) {
            // The player check uses the WeChat uid held in Global and the type "wechat".
            global.callCheckPlayerAPI(global.wechatUid, "wechat", this, this, false);
        }
    }

    /**
     * Handles failed API calls: the EMPTY PLAYER code continues registration, a WeChat user cancel
     * restarts it, and every other failure shows an error.
     */
    @Override
    public void apiFailed(final String api, final @Nullable JSONObject response) {
        Global global = Global.getInstance(this);

        // With no response body, code is the empty string, so only the last branch can match.
        String code = response == null? "" : response.optString("code");

        // EMPTY PLAYER means no account is tied to this login. For Facebook, the user data is
        // loaded next; for WeChat, the account is either bound to the current player or a nickname
        // is asked for.
        if (api.equals(getString(R.string.api_check_player)) && code.equals("EMPTY PLAYER") && global.checkPlayerType != null) {
            if (global.checkPlayerType.equals("facebook")) {
                startFbRegister();
            } else {
                global.unfreezeUI();

                // Now user is registered and wants to connect wechat account to this existing player
                if (global.isPlayerRegistered()) {
                    global.connectWechat(this, this, true);
                } else {
                    showSetNameDialog();
                }
            }
        }
        else if (api.equals(getString(R.string.api_wechat_login)) && code.equals("user_cancel")) {
            // Same thing as cancel fb login
            startRegister();
        }
        else {
            // On any other failure the UI is unfrozen and the error is shown; closing the dialog
            // calls startRegister, which does nothing for a registered player.
            global.unfreezeUI();
            DialogFactory.showErrorDialogJSON(this, response, () -> startRegister());
        }
    }

    /**
     * Registered once in onCreate; the SDK delivers login results to this callback through
     * callbackManager, which onActivityResult feeds.
     */
    private void setupFbCallback() {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            // Kept in a field so the anonymous tracker can stop itself from inside its own
            // callback.
            private ProfileTracker profileTracker;

            @Override
            public void onSuccess(LoginResult loginResult) {
                // Right after login the profile may not be loaded yet; the tracker defers the
                // player check until it is.
                if (Profile.getCurrentProfile() == null) {

                    // Wait for the current profile to load before checking the player with its fb uid.
                    profileTracker = new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                            // Tracking stops on the first change, so checkFbPlayer runs only once
                            // per login.
                            profileTracker.stopTracking();
                            checkFbPlayer();
                        }
                    };
                } else {
                    checkFbPlayer();
                }
            }

            // Cancelling the Facebook login returns to the first-play dialog.
            @Override
            public void onCancel() {
                startRegister();
            }

            // Shows the Facebook login error message; closing it returns to the first-play dialog.
            @Override
            public void onError(FacebookException exception) {
                DialogFactory.showMessageDialog(
                        ActivityMain.this,
                        null,
                        getString(R.string.err_fb_login),
                        () -> startRegister());
            }
        });
    }

    /**
     * Does nothing for a registered player, so the cancel and error paths can call it without
     * checking first. Otherwise it marks registration as in progress and offers Facebook login,
     * WeChat login or demo play.
     */
    private void startRegister() {
        if (Global.getInstance(this).isPlayerRegistered()) {
            return;
        }

        isRegistering = true;

        DialogFactory.showFirstPlayDialog(this, this::fbLogin, this::wechatLogin, this::demo);
    }

    /**
     * Clears both linked uids, so the nickname dialog starts with no suggested name and no account
     * is linked.
     */
    private void demo() {
        Global.getInstance(this).facebookUid = null;
        Global.getInstance(this).wechatUid = null;
        showSetNameDialog();
    }

    /**
     * The result comes back through onActivityResult to the callback registered in
     * setupFbCallback.
     */
    private void fbLogin() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends"));
    }

    private void wechatLogin() {
        Global.getInstance(this).wechatLogin(this);
    }

    /**
     * Loads Facebook user data; the get_user_data success in apiSuccess then either binds the
     * account or asks for a nickname.
     */
    private void startFbRegister() {
        Global.getInstance(this).loadFbData(this, this, !Global.getInstance(this).isPlayerRegistered());
    }

    /**
     * Offers a nickname before the new-player bag page; cancelling returns to the first-play
     * dialog.
     */
    private void showSetNameDialog() {
        Global global = Global.getInstance(this);

        // The WeChat name wins when both uids are set, because it is checked first.
        String nickname = "";
        if (global.wechatUid != null) {
            nickname = global.wechatName;
        } else if (global.facebookUid != null) {
            nickname = global.facebookName;
        }
        DialogFactory.showInputDialog(this, getString(R.string.player_nickname), getString(R.string.enter_nickname), nickname, true, new DialogFactory.InputDialogCallback() {
            @Override
            public void onInputFinish(String playerName) {
                // The chosen name is stored in Global for the later player creation and is not
                // sent from here.
                Global.getInstance(ActivityMain.this).newPlayerName = playerName;
                // MODE_NEW_ACCOUNT continues the new-player flow after the name is chosen.
                goToBag(BagFragment.MODE_NEW_ACCOUNT);
            }

            @Override
            public void onCancel() {
                startRegister();
            }
        });
    }

    /**
     * Stores the flag and then pauses or restarts background music; a toggle that matches the
     * stored value changes nothing.
     */
    private void setMusicOff(boolean musicOff) {
        // If the status is already set, skip
        if (Global.getInstance(this).getLocalStorage().getBoolean(getString(R.string.key_music_off), false) == musicOff) {
            return;
        }

        SharedPreferences.Editor editor = Global.getInstance(this).getLocalStorage().edit();
        editor.putBoolean(getString(R.string.key_music_off), musicOff);
        // apply writes the preference asynchronously, but later reads through the same
        // SharedPreferences already see the new value.
        editor.apply();

        if (musicOff) {
            pauseBgm();
        } else {
            // Music restarts only when a page is embedded.
            if (getCurrentFirstLevelFragment() != null) {
                startBgm();
            }
        }

        updateMusicBtn();
    }

    /**
     * Unlike music, turning sound off stops nothing here; only the flag and the icon change.
     */
    private void setSoundOff(boolean soundOff) {
        // If the status is already set, skip
        if (Global.getInstance(this).getLocalStorage().getBoolean(getString(R.string.key_sound_off), false) == soundOff) {
            return;
        }

        SharedPreferences.Editor editor = Global.getInstance(this).getLocalStorage().edit();
        editor.putBoolean(getString(R.string.key_sound_off), soundOff);
        editor.apply();

        updateSoundBtn();
    }

    /**
     * Claims the day at the head of the queue; apiSuccess removes that day and calls back here, so
     * the chain runs until the queue is empty.
     */
    private void getLoginBonus() {
        // An empty queue ends the chain by unfreezing the UI instead of calling the server.
        if (Global.getInstance(this).loginBonus.isEmpty()) {
            Global.getInstance(this).unfreezeUI();
            return;
        }

        // The day number is sent as a string.
        Global.getInstance(this).getLoginBonus(String.valueOf(Global.getInstance(this).loginBonus.get(0)), this, this, true);
    }

    private void showBonusCard() {
        embedFragment(LoginRewardFragment.newInstance());
    }

    /**
     * RESULT_OK from HpActivity opens the diamond shop page in onActivityResult.
     */
    private void goToBuyHp() {
        startActivityForResult(new Intent(this, HpActivity.class), REQUEST_BUY_HP);
    }

    /**
     * Opens the settings ring: the ring expands at once, then the buttons drop in one after
     * another; only the last button's animation clears animating.
     */
    private void showSettings() {
        if (animating) {
            return;
        }

        // The tap layer is shown first, so an outside tap or back can close the ring.
        settingsTap.setVisibility(View.VISIBLE);
        settingsRing.setVisibility(View.VISIBLE);

        // Called after the ring is made visible, so the settings button switches to its pressed
        // image.
        updateSelectedBtn(getCurrentFirstLevelFragment());

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.settings_ring_expand);
        settingsRing.startAnimation(animation);
        animating = true;

        // Button i appears at 600 + 100 × i ms, so the four buttons appear at 600, 700, 800 and
        // 900 ms.
        final int delay = 600, interval = 100;
        for (int i = 0; i < settingsRingBtns.length; ++i) {
            // Hidden first, so each button stays invisible until its own delayed task runs.
            settingsRingBtns[i].setVisibility(View.INVISIBLE);
            final ImageButton btn = settingsRingBtns[i];
            // Index 3 is the last button, and only its appear animation unlocks the ring.
            final boolean end = i == 3;
            // Each button also plays the click sound as it appears.
            settingsRing.postDelayed(() -> {
                btn.setVisibility(View.VISIBLE);
                Animation dropAnim = AnimationUtils.loadAnimation(this, R.anim.btn_appear);

                if(end) {
                    dropAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) { animating = false; }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                }

                btn.startAnimation(dropAnim);
                Global.getInstance(this).playSound(R.raw.btn_click);
            }, delay + interval * i);
        }
    }

    /**
     * Closes the ring: the buttons vanish in reverse order, index 3 at 0 ms down to index 0 at 300
     * ms, and the ring starts shrinking at 500 ms.
     */
    private void hideSettings() {
        if (animating) {
            return;
        }

        // The tap layer is hidden at once, so onBackPressed stops routing back to hideSettings
        // while the ring closes.
        settingsTap.setVisibility(View.INVISIBLE);
        animating = true;

        final int delay = 100;

        // The count of 4 must match the length of settingsRingBtns.
        for (int i = 0; i < 4; ++i) {
            // 3 - i makes the last button disappear first.
            final ImageButton btn = settingsRingBtns[3 - i];
            settingsRing.postDelayed(() -> {
                Animation dropAnim = AnimationUtils.loadAnimation(this, R.anim.btn_disappear);
                dropAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) { btn.setVisibility(View.INVISIBLE); }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                btn.startAnimation(dropAnim);
            }, delay * i);
        }

        // Only the end of the shrink hides the ring, refreshes the settings button image (which
        // reads the ring's visibility) and clears animating.
        settingsRing.postDelayed(() -> {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.settings_ring_shrink);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    settingsRing.setVisibility(View.INVISIBLE);
                    updateSelectedBtn(getCurrentFirstLevelFragment());
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            settingsRing.startAnimation(animation);
        }, delay * 5);
    }

    /**
     * Shows every guide overlay view together.
     */
    private void showGuide() {
        for (View guideView : guideViews) {
            guideView.setVisibility(View.VISIBLE);
        }
    }

    private void hideGuide() {
        for (View guideView: guideViews) {
            guideView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Loading the checkpoint info comes first; its success in apiSuccess launches GameActivity.
     */
    private void startGame() {
        Global.getInstance(this).loadCheckpointInfo(this, this, true);
    }

    /**
     * Click handler for the main screen's buttons: the view ID chooses a navigation, a settings
     * action or a dialog.
     */
    public void onClick(View view) {
        // Only views tagged disable_when_register go through these checks; untagged views always
        // pass.
        if (view.getTag() != null && view.getTag().equals("disable_when_register")) {
            if (isRegistering) {
                DialogFactory.showErrorDialog(this, getString(R.string.register_first), null);
                return;
            }

            // Tagged buttons are also blocked while the login reward page is showing, so leaving
            // it cannot stop the bonus chain partway.
            if (getCurrentFirstLevelFragment() instanceof LoginRewardFragment) {
                DialogFactory.showErrorDialog(this, getString(R.string.receiving_login_reward), null);
                return;
            }
        }

        // Read once before the switch, for the left and right button cases.
        FirstLevelFragment mainFragment = getCurrentFirstLevelFragment();

        switch (view.getId()) {
            case R.id.btn_avatar:
                goToProfile(false);
                break;
            case R.id.btn_bag:
                goToBag(BagFragment.MODE_VIEW_CARD);
                break;
            case R.id.btn_diamond:
                goToShop(true);
                break;
            case R.id.btn_friends:
                goToFriend(false);
                break;
            case R.id.btn_hp:
                goToHp();
                break;
            case R.id.btn_mission:
                goToMission();
                break;
            case R.id.btn_shop:
                goToShop(false);
                break;
            case R.id.btn_settings:
                showSettings();
                break;
            case R.id.btn_left:
                // Mode 2 runs the page's custom action, mode 1 acts as back, and mode 0 (hidden
                // button) or no page does nothing.
                if (mainFragment == null) break;
                switch (mainFragment.getLeftBtnMode()) {
                    case 2:
                        mainFragment.leftBtnCustomAction();
                        break;
                    case 1:
                        onBackPressed();
                }
                break;
            case R.id.btn_right:
                if (mainFragment == null) break;
                switch (mainFragment.getRightBtnMode()) {
                    case 2:
                        mainFragment.rightBtnCustomAction();
                        break;
                    case 1:
                        onBackPressed();
                }
                break;
            case R.id.btn_music:
                // Toggles by passing the opposite of the stored flag.
                setMusicOff(!Global.getInstance(this).getLocalStorage().getBoolean(getString(R.string.key_music_off), false));
                break;
            case R.id.btn_sound:
                setSoundOff(!Global.getInstance(this).getLocalStorage().getBoolean(getString(R.string.key_sound_off), false));
                break;
            case R.id.btn_announcement:
                goToAnnouncement();
                break;
            case R.id.btn_guide:
                // The guide is shown over the screen while the ring closes; tapping guide_tap
                // hides it again.
                showGuide();
                hideSettings();
                break;
            case R.id.btn_about:
                // When account deletion is allowed, this button asks to delete the account and
                // skips the version dialog; otherwise it shows versionName from the package
                // manager.
                if (Global.getInstance(this).canDeleteAccount()) {
                    DialogFactory.showYesNoDialog(this, getString(R.string.remove_player), getString(R.string.remove_player_detail),
                            () -> Global.getInstance(this).deleteAccount(this, this, true), null);
                    break;
                }
                try {
                    String ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    DialogFactory.showMessageDialog(this, getString(R.string.cd_btn_about), "版本號：" + ver, null);
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package lookup fails, the stack trace is printed and no dialog is
                    // shown.
                    e.printStackTrace();
                }
                break;
            case R.id.guide_tap:
                hideGuide();
                break;
            case R.id.settings_tap:
                hideSettings();
                break;
            default:
                // Any other ID shows the not-ready dialog.
                DialogFactory.showNotReadyDialog(this);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Checks in order: a frozen UI swallows back, an open ring closes, the page may consume
        // back, the top level asks whether to exit, and any other page goes back to the world map.
        if (Global.getInstance(this).isUiFrozen()) {
            return;
        }

        // The tap layer's visibility is used rather than the ring's, so back during a closing
        // animation is not routed to hideSettings again.
        if (settingsTap.getVisibility() == View.VISIBLE) {
            hideSettings();
            return;
        }

        FirstLevelFragment fragment = getCurrentFirstLevelFragment();

        if (fragment != null && fragment.onBackPressed()) {
            return;
        }

        // A null page is treated like the world map.
        if (fragment == null || fragment instanceof WorldMapFragment) {
            // The superclass back runs only when the player confirms, which skips this override's
            // checks.
            DialogFactory.showYesNoDialog(this, null, getString(R.string.exit_app_hint), ActivityMain.super::onBackPressed, null);
        } else {
            // Back button on second level page handling
            embedInitialContent();
        }
    }

    /* ------------------------- Callbacks from activity event listeners -------------------------- */

    public void playerInfoChanged() {
        // The avatar image depends on playerInfo, so the highlight is redrawn along with diamond
        // and HP.
        updateSelectedBtn(getCurrentFirstLevelFragment());
        updateDiamond();
        updateHp();
    }

    @Override
    public void goToCountryFromWorldMap() {
        goToCountry();
    }

    /**
     * A newly added player goes to the profile page in new-account mode.
     */
    @Override
    public void onPlayerAdded() {
        goToProfile(true);
    }

    /**
     * Leaving account creation returns to the world map and reopens the first-play dialog.
     */
    @Override
    public void onCancelCreateAccount() {
        embedInitialContent();
        startRegister();
    }

    @Override
    public void onExitChangeAvatar() {
        goToProfile(false);
    }

    /**
     * Ends the new-player flow: returns to the world map, claims any queued login bonuses and
     * clears the registration flag.
     */
    @Override
    public void enterWorldMapClicked() {
        embedInitialContent();
        getLoginBonus();
        isRegistering = false;
    }

    /**
     * Opens the bag in avatar-change mode, which updateSelectedBtn highlights as the avatar.
     */
    @Override
    public void changeAvatarClicked() {
        goToBag(BagFragment.MODE_CHANGE_AVATAR);
    }

    @Override
    public void backToHpFromFriend() {
        goToHp();
    }

    @Override
    public void goToFriendFromHp() {
        goToFriend(true);
    }

    @Override
    public void goToWorldMapFromCountry() {
        embedInitialContent();
    }

    /**
     * Handles each listener callback from the country page.
     */
    @Override
    public void goToIslandFromCountry() {
        // Entering the island from the country page always opens the island layer, with no score.
        goToIsland(Global.STAGE_LAYER_ISLAND, false);
    }

    /**
     * Lets the island page refresh the side buttons when it changes layer without a new fragment
     * being embedded.
     */
    @Override
    public void requestUpdateLeftRightBtn(IslandFragment fragment) {
        updateLeftRightBtn(fragment);
    }

    @Override
    public void backToCountryFromIsland() {
        goToCountry();
    }

    /**
     * Leaving the team page without a pass returns to the jump-out layer's page and reloads
     * nothing.
     */
    @Override
    public void backFromTeamPage() {
        goToJumpOutLayer(false);
    }

    /* ------------------------------------ Event Receivers --------------------------------------- */

    private class PlayerInfoChangeReceiver extends BroadcastReceiver {

        /**
         * Redraws the avatar highlight, diamond and HP whenever player info changes.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            playerInfoChanged();
        }
    }

    /**
     * Lets other pages start Facebook login through this activity, so the result reaches its
     * callback manager.
     */
    private class FbLoginRequestReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            fbLogin();
        }
    }

    private class WechatLoginRequestReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            wechatLogin();
        }
    }

    private class BadgeChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            loadBadge();
        }
    }

    private class DiamondChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateDiamond();
        }
    }

    private class HpChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateHp();
        }
    }

    /**
     * Opens HpActivity; a successful return continues to the diamond shop.
     */
    private class HpNotEnoughReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            goToBuyHp();
        }
    }

    private class TeammateNavigationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            goToChooseTeammate();
        }
    }

    /**
     * Runs after a bonus card is received: with no days left it returns to the world map,
     * otherwise it claims the next day.
     */
    private class LoginRewardReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the queue through the receiver's context, which returns the same Global
            // instance used elsewhere in this class.
            if (Global.getInstance(context).loginBonus.isEmpty()) {
                embedInitialContent();
            } else {
                getLoginBonus();
            }

        }
    }

    /**
     * Starts a game by loading the checkpoint info first.
     */
    private class StartGameReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            startGame();
        }
    }

    /**
     * Billing connection and purchase errors only show a message and do not change the page.
     */
    private class CannotConnectBillingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DialogFactory.showErrorDialog(ActivityMain.this, getString(R.string.cannot_connect_play_store), null);
        }
    }

    private class PurchaseErrorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DialogFactory.showErrorDialog(ActivityMain.this, getString(R.string.purchase_fail), null);
        }
    }

    private class BuyDiamondReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing buy_diamond extra defaults to 0, and 0 shows nothing; is_retrieve chooses
            // between the two message prefixes.
            int buyDiamond = intent.getIntExtra("buy_diamond", 0);
            boolean retrieve = intent.getBooleanExtra("is_retrieve", false);
            if (buyDiamond != 0) {
                DialogFactory.showMessageDialog(ActivityMain.this,
                        null,
                        (retrieve? "從商店獲得 " : "成功購買 ") + buyDiamond + " 顆寶石。",
                        null);
            }
        }
    }

    private class BuyDiamondFailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only retrieval failures show a dialog, and retry runs queryPurchases again; any
            // other failure is ignored here.
            boolean retrieve = intent.getBooleanExtra("is_retrieve", false);
            if (retrieve) {
                DialogFactory.showRetryDialog(ActivityMain.this,
                        null,
                        "付款成功，但獲取寶石失敗，寶石會在下次開啟遊戲時重送，也可以立即重試。",
                        () -> Global.getInstance(context).queryPurchases(),
                        null);
            }
        }
    }

    private class JumpOutStageLayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The pass extra defaults to false, so a broadcast without it opens the jump-out page
            // without reloading any list.
            goToJumpOutLayer(intent.getBooleanExtra("pass", false));
        }
    }

    private class GoToBuyDiamondReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Opens the shop on the diamond purchase page.
            goToShop(true);
        }
    }
}
