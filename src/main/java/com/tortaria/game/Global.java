package com.tortaria.game;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.google.common.collect.EvictingQueue;
import com.jaredrummler.android.device.DeviceName;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tortaria.game.activities.ActivityVideo;
import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.JSONGenerator;
import com.tortaria.game.libs.MultiTaskManager;
import com.tortaria.game.libs.RandomIndexGenerator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extending Application gives one instance per process whose fields every screen shares. It is
 * also the Play Billing purchase listener and, once onCreate registers it, the default handler for
 * uncaught exceptions on any thread. The STAGE_LAYER_* values number the five map depths from
 * world (1) down to checkpoint (5); getJumpOutLayer returns one of them to say which screen the
 * player goes back to.
 */
public class Global extends Application implements PurchasesUpdatedListener
        , Thread.UncaughtExceptionHandler {
    //region Stages
    /// Stage layers
    public static final int STAGE_LAYER_WORLD = 1;
    public static final int STAGE_LAYER_COUNTRY = 2;
    public static final int STAGE_LAYER_ISLAND = 3;
    public static final int STAGE_LAYER_ETHNIC = 4;
    public static final int STAGE_LAYER_CHECKPOINT = 5;
    //endregion

    //region In-app commands
    private static final String ACTION_PREFIX = "com.tortaria.game.";
    /**
     * Every action carries the package prefix and is sent through LocalBroadcastManager, so only
     * receivers registered inside this process see it. Screens listen for these instead of polling
     * the fields below.
     */
    public static final String ACTION_PLAYER_INFO_CHANGED = ACTION_PREFIX + "PLAYER_INFO_CHANGED";
    public static final String ACTION_BUY_DIAMOND = ACTION_PREFIX + "BUY_DIAMOND";
    public static final String ACTION_BUY_DIAMOND_FAILED = ACTION_PREFIX + "BUY_DIAMOND_FAILED";
    public static final String ACTION_PURCHASE_ERROR = ACTION_PREFIX + "PURCHASE_ERROR";
    public static final String ACTION_CANNOT_CONNECT_BILLING =
            ACTION_PREFIX + "CANNOT_CONNECT_BILLING";
    public static final String ACTION_HP_CHANGED = ACTION_PREFIX + "HP_CHANGED";
    public static final String ACTION_DIAMOND_CHANGED = ACTION_PREFIX + "DIAMOND_CHANGED";
    public static final String ACTION_HP_TIMER_COUNT_DOWN = ACTION_PREFIX + "HP_TIMER_COUNT_DOWN";
    public static final String ACTION_NEXT_HP_CHANGED = ACTION_PREFIX + "MAX_HP_CHANGED";
    public static final String ACTION_HP_NOT_ENOUGH = ACTION_PREFIX + "HP_NOT_ENOUGH";
    public static final String ACTION_FRIEND_LIST_UPDATED = ACTION_PREFIX + "FRIEND_LIST_UPDATED";
    public static final String ACTION_SEND_LOG = ACTION_PREFIX + "SEND_LOG";

    /**
     * Extras carried by ACTION_BUY_DIAMOND: the quantity bought, and whether the purchase came
     * from a retrieval rather than a live payment. The WeChat path always sends false.
     */
    public static final String ARG_BUY_DIAMOND = "buy_diamond";
    public static final String ARG_IS_RETRIEVE = "is_retrieve";
    //endregion

    //region Codes
    public static final String CODE_LOCAL_INTERNET_ERROR = "local_internet_error";
    /**
     * Values placed in a response's code field so receivers can tell these cases apart from server
     * errors: CODE_LOCAL_INTERNET_ERROR on a Volley failure, WECHAT_CODE_NOT_INSTALLED when a pay
     * request cannot be sent, and USER_CANCEL when the user backs out of WeChat login or pay.
     */
    public static final String WECHAT_CODE_NOT_INSTALLED = "wechat_not_installed";
    public static final String USER_CANCEL = "user_cancel";
    //endregion

    //region Wechat connection
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Created by regToWx during onCreate. wechatInitialized records whether registerApp succeeded,
     * and wechatLogin sends nothing while it is false.
     */
    public IWXAPI wechatApi;
    public boolean wechatInitialized = false;
    /**
     * These receivers are kept while the user is in the WeChat app. The SDK answers later through
     * notifyWechatLoginFinish or notifyWechatPayFinish, which read these fields, so a new login or
     * order replaces the previous receiver.
     */
    public ApiReceiver wechatLoginReceiver;
    public ApiReceiver wechatPayReceiver;
    private static final String WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    /**
     * Text listing the last pay request's parameters, built by sendWechatPayRequest and kept for
     * display or logging elsewhere.
     */
    public String wechatPayDebugMessage;
    /**
     * Activity that started the current WeChat order. It becomes the sender for the follow-up
     * order query and is set back to null once the pay result has been handled or the order has
     * failed.
     */
    public Activity wechatPayActivity;
    /**
     * Set from the unified-order reply. When true, notifyWechatPayFinish treats any result from
     * the WeChat app as success and goes straight to the order query.
     */
    public boolean isWechatPaySandbox;
    /**
     * out_trade_no from the unified-order reply; notifyWechatPayFinish sends it back in the order
     * query.
     */
    public String wechatPayOutTradeNo;
    //endregion

    private void regToWx() {
        // 透過WXAPIFactory工廠，獲取IWXAPI的實例
        wechatApi = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, true);

        // 將應用的appId註冊到微信
        wechatInitialized = wechatApi.registerApp(WECHAT_APP_ID);

        // The result is logged only when the debug-mode resource is on.
        if (isNotDebugMode() == false) {
            Log.d(getString(R.string.debug_tag), "Wechat init " + (wechatInitialized ? "success" : "failed"));
        }
    }

    /**
     * Starts WeChat OAuth. The result does not come back here but through notifyWechatLoginFinish,
     * which reads the receiver stored below, so the receiver has to be kept before anything is
     * sent. A null receiver is allowed, and failures are then silent.
     */
    public void wechatLogin(@Nullable ApiReceiver wechatLoginReceiver) {
        this.wechatLoginReceiver = wechatLoginReceiver;

        // 检查是否初始化微信成功
        if (wechatInitialized == false) {
            if (wechatLoginReceiver != null) {
                // Fails at once, without touching the SDK, when registration at startup did not
                // succeed.
                wechatLoginReceiver.apiFailed(getString(R.string.api_wechat_login),  JSONGenerator.errorResponseWithMessage(getString(R.string.msg_no_wechat)));
            }
            return;
        }

        // send oauth request
        final SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo requests the scope under which loadWechatData can later read the
        // nickname and unionid.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        // A false sendReq means the request never reached WeChat. No notifyWechatLoginFinish will
        // follow, so the failure is reported here.
        if (!wechatApi.sendReq(req)) {
            if (wechatLoginReceiver != null) {
                wechatLoginReceiver.apiFailed(getString(R.string.api_wechat_login),  JSONGenerator.errorResponseWithMessage(getString(R.string.msg_wechat_connect_fail)));
            }
        }
    }

    /**
     * Converts the SDK's SendAuth response into the ApiReceiver protocol. Success carries {code:
     * ...}, which loadWechatData exchanges for a token; a cancel fails with code USER_CANCEL; any
     * other errCode fails with the localized message followed by errStr. Nothing happens when no
     * receiver was stored. The stored receiver is not cleared, so a repeated response would reach
     * it again.
     */
    public void notifyWechatLoginFinish(@NotNull SendAuth.Resp resp) {
        if (wechatLoginReceiver == null) {
            return;
        }

        JSONObject json = new JSONObject();

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                try {
                    json.putOpt("code", resp.code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                wechatLoginReceiver.apiSuccess(getString(R.string.api_wechat_login), json);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                try {
                    json.putOpt("code", USER_CANCEL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                wechatLoginReceiver.apiFailed(getString(R.string.api_wechat_login), json);
                break;
            default:
                wechatLoginReceiver.apiFailed(getString(R.string.api_wechat_login),  JSONGenerator.errorResponseWithMessage(getString(R.string.msg_wechat_login_fail) + resp.errStr));
                break;
        }
    }

    //region Google Play Connection
    private BillingClient billingClient;
    /**
     * Set only by connectBilling's listener: true after a successful setup and false when the
     * service disconnects. executeBillingRequest reads it to decide whether to reconnect before
     * running a billing call.
     */
    private boolean billingServiceConnected;
    //endregion

    //region Information
    /**
     * Facebook information.
     */
    public String facebookUid;
    /**
     * Filled by loadFbData from the Graph me request; addPlayer and connectFb send these values to
     * the server.
     */
    public String facebookName;
    public String facebookPic;

    /**
     * Wechat information.
     */
    public String wechatUid;
    /**
     * wechatUid holds the unionid from loadWechatData, which also saves it in local storage.
     * addPlayer prefers it over the Facebook uid when choosing the registration type.
     */
    public String wechatName;

    /**
     * New player information.
     */
    public String newPlayerName;
    /**
     * Name and avatar chosen for a new player; addPlayer sends both.
     */
    public String newAvatar;

    public boolean isPlayable;

    /**
     * Bag data
     */
    public JSONArray bagList;
    /**
     * Server access token for this session, null until setAccessToken stores one. Calls that need
     * a logged-in player send it as player_sn, and uncaughtException attaches it to crash reports.
     */
    @Nullable public String accessToken;

    /**
     * Country data
     */
    public JSONArray countryList;

    /**
     * Island data
     */
    public JSONArray islandList;

    /**
     * Ethnic data
     */
    public JSONArray ethnicList;
    /**
     * Length of the ethnic list before loadEthnicList removes disabled entries. isAtLastEthnic
     * compares it with the current length.
     */
    public int ethnicTotalSize;

    /**
     * Check point data
     */
    public JSONArray checkpointList;

    /**
     * Level data
     */
    public JSONArray levelList;

    /**
     * Ethnic data
     */
    public JSONObject ethnicBody;

    /**
     * Check point info
     */
    public JSONObject checkpointInfo;

    /**
     * Mission info
     */
    public JSONObject missionInfo;

    /**
     * Player info
     */
    public JSONObject playerInfo;

    /**
     * Picture of the card won through getLoginBonus; set only when the reply has an info object.
     */
    public String cardPic;

    /**
     * Time left until the next HP point as mm:ss. The timer in loadCurrentHp rewrites it every
     * second.
     */
    public String hpUpdateTime;
    /**
     * next_hp string from the last current-HP reply; ACTION_NEXT_HP_CHANGED is broadcast after
     * each update.
     */
    public String nextHp;

    /**
     * Mission serial set by callers before loadMissionInfo or sendMissionResult, both of which
     * read it.
     */
    public String missionSn;
    /**
     * Records the type passed to the last callCheckPlayerAPI.
     */
    public String checkPlayerType;
    //endregion

    //region API connection
    public static final int REQUEST_SHOW_VIDEO = 101;
    /**
     * Sent as the key parameter on every request to the game server.
     */
    private final String apiKey = "YOUR_API_KEY";
    /**
     * Created on the first callApi and reused for all later requests.
     */
    private RequestQueue requestQueue;

    /**
     * Holds the last ten request, response and error log blocks; older entries drop off as new
     * ones are added. uncaughtException appends them to the crash report.
     */
    private EvictingQueue<String> apiLog = EvictingQueue.create(10);

    /**
     * True while a token-mismatch dialog is showing, so a burst of failing replies opens only one
     * dialog. The dialog's close action resets it.
     */
    private boolean showingTokenMismatch = false;
    //endregion

    public Map<String, String> errMsgTable = new HashMap<>();

    /**
     * Maps exact server message strings to localized text so screens can look up a reply's
     * message. Keys must match the server's wording, including case and spacing. The unionid and
     * uid WeChat messages share one localized string.
     */
    private void initErrMsgTable() {
        errMsgTable.put("EMPTY", getResources().getString(R.string.err_msg_empty));
        errMsgTable.put("ERROR", getResources().getString(R.string.err_msg_error));
        errMsgTable.put("DUPLICATE NAME", getResources().getString(R.string.err_msg_dup_name));
        errMsgTable.put("EMPTY FACEBOOK UID", getResources().getString(R.string.err_msg_empty_fb_id));
        errMsgTable.put("EMPTY WECHAT UNIONID", getResources().getString(R.string.err_msg_empty_wechat_uid));
        errMsgTable.put("EMPTY WECHAT UID", getResources().getString(R.string.err_msg_empty_wechat_uid));
        errMsgTable.put("Duplicate Transaction ID", getResources().getString(R.string.err_msg_dup_trans_id));
        errMsgTable.put("EMPTY STORE ITEM", getResources().getString(R.string.err_msg_empty_store_item));
        errMsgTable.put("EMPTY PLAYER", getResources().getString(R.string.err_msg_empty_player));
        errMsgTable.put("ERROR Platform Type", getResources().getString(R.string.err_msg_error_platform));
        errMsgTable.put("EMPTY CARD", getResources().getString(R.string.err_msg_empty_card));
        errMsgTable.put("HP is not enough", getResources().getString(R.string.err_msg_hp_not_enough));
        errMsgTable.put("EMPTY ISLAND", getResources().getString(R.string.err_msg_empty_island));
        errMsgTable.put("EMPTY CHECKPOINT", getResources().getString(R.string.err_msg_empty_checkpoint));
        errMsgTable.put("DATABASE ERROR", getResources().getString(R.string.err_msg_db_error));
        errMsgTable.put("ERROR TYPE", getResources().getString(R.string.err_msg_error_type));
        errMsgTable.put("Diamond is not enough", getResources().getString(R.string.err_msg_diamond_not_enough));
        errMsgTable.put("Login Consecutive Days is not enough", getResources().getString(R.string.err_msg_login_days_not_enough));
        errMsgTable.put("HP IS FULL", getResources().getString(R.string.err_msg_hp_full));
        errMsgTable.put("ERROR Bonus Type", getResources().getString(R.string.err_msg_error_bonus_type));
        errMsgTable.put("CARD IS BE USED", getResources().getString(R.string.err_msg_card_used));
        errMsgTable.put("INVALID DATA", getResources().getString(R.string.err_msg_invalid_data));
        errMsgTable.put("This account is already bound", getResources().getString(R.string.err_msg_already_bound));
        errMsgTable.put("INVALID PLAYER UID", getResources().getString(R.string.err_msg_invalid_player_uid));
        errMsgTable.put("ALREADY A FRIEND", getResources().getString(R.string.err_msg_already_friend));
        errMsgTable.put("WAITING FOR FRIEND TO AGREE", getResources().getString(R.string.err_msg_waiting_friend_agree));
        errMsgTable.put("NON-FRIEND", getResources().getString(R.string.err_msg_non_friend));
        errMsgTable.put("INVALID", getResources().getString(R.string.err_msg_invalid));
        errMsgTable.put("API ERROR", getResources().getString(R.string.err_msg_api_error));
        errMsgTable.put("API FAIL", getResources().getString(R.string.err_msg_api_fail));
        errMsgTable.put("ORDER NOT EXIST", getResources().getString(R.string.err_msg_order_not_exist));
        errMsgTable.put("PAY FAIL", getResources().getString(R.string.err_msg_pay_fail));
        errMsgTable.put("EMPTY Token", getResources().getString(R.string.err_msg_empty_token));
        errMsgTable.put("ERROR Transaction ID", getResources().getString(R.string.err_msg_err_transaction_id));
        errMsgTable.put("The junior class is not cleared", getResources().getString(R.string.err_msg_junior_level_not_passed));
        errMsgTable.put("Advanced class has been cleared", getResources().getString(R.string.err_msg_advanced_already_passed));
        errMsgTable.put("Challenge level is on", getResources().getString(R.string.err_msg_challenge_already_on));
        errMsgTable.put("Error Level", getResources().getString(R.string.err_msg_error_level));
        errMsgTable.put("Middle class has been cleared", getResources().getString(R.string.err_msg_middle_cleared));
    }

    //region Getters
    public JSONObject getCurrentCountry() {
        // Each getCurrent* getter reads its list at the matching index. optJSONObject returns null
        // both when the index is out of range and for the initial -1, so callers only need a null
        // check.
        if (countryList == null) {
            return null;
        }

        return countryList.optJSONObject(countryIndex);
    }

    public JSONObject getCurrentIsland() {
        if (islandList == null) {
            return null;
        }

        return islandList.optJSONObject(islandIndex);
    }

    public JSONObject getCurrentEthnic() {
        if (ethnicList == null) {
            return null;
        }

        return ethnicList.optJSONObject(ethnicIndex);
    }

    public JSONObject getCurrentCheckpoint() {
        if (checkpointList == null) {
            return null;
        }

        return checkpointList.optJSONObject(checkpointIndex);
    }

    public JSONObject getCurrentLevel() {
        if (levelList == null) {
            return null;
        }

        return levelList.optJSONObject(levelIndex);
    }

    /**
     * The serial getters return null when nothing is selected; otherwise they return optString's
     * value, which is the empty string when the field is absent. The load* methods stop on null
     * but send an empty serial as it is.
     */
    public String getCountrySn() {
        JSONObject country = getCurrentCountry();
        if (country == null) {
            return null;
        } else {
            return country.optString("country_sn");
        }
    }

    public String getIslandSn() {
        JSONObject island = getCurrentIsland();
        if (island == null) {
            return null;
        } else {
            return island.optString("island_sn");
        }
    }

    /**
     * Reads the current ethnic entry's island_sn field. callGetCheckpointListAPI then sends this
     * value under island_sn.
     */
    public String getEthnicSn() {
        JSONObject ethnic = getCurrentEthnic();
        if (ethnic == null) {
            return null;
        } else {
            return ethnic.optString("island_sn");
        }
    }

    public String getCheckpointSn() {
        JSONObject checkpoint = getCurrentCheckpoint();
        if (checkpoint == null) {
            return null;
        } else {
            return checkpoint.optString("checkpoint_sn");
        }
    }

    /**
     * Never null: falls back to "4" when no level is selected or the entry has no level_sn, so
     * checkpoint calls always carry a level.
     */
    @NotNull
    public String getLevelSn() {
        JSONObject level = getCurrentLevel();
        if (level == null) {
            return "4";
        }

        String sn = level.optString("level_sn");
        return sn.isEmpty() ? "4" : sn;
    }

    /**
     * In the castle the bosses are the ethnic entries; everywhere else they are the checkpoints.
     * getBossIndex picks the matching index so list and index stay paired.
     */
    public JSONArray getBossList() {
        return isInCastle() ? ethnicList : checkpointList;
    }

    public int getBossIndex() {
        return isInCastle() ? ethnicIndex : checkpointIndex;
    }

    /**
     * Returns an empty string, not null, when no ethnic body has been loaded by
     * loadCheckpointList.
     */
    public String getHintVideo() {
        return ethnicBody == null ? "" : ethnicBody.optString("video_url");
    }

    /**
     * Get layer that this player will jump out.
     * @param clearedLevel Whether the player just cleared the level.
     * @return A Global stage layer.
     */
    public int getJumpOutLayer(boolean clearedLevel) {
        // Defeat: castle fights return to the island map, guardian stages to the ethnic screen and
        // plain levels to the checkpoint screen.
        if (clearedLevel == false) {
            // 敗北
            if (isInCastle()) {
                // 城堡戰
                return STAGE_LAYER_ISLAND;
            }
            if (isInBossStage()) {
                // 守護者關卡
                return STAGE_LAYER_ETHNIC;
            } else {
                // 普通關卡
                return STAGE_LAYER_CHECKPOINT;
            }
        }

        // 過關
        if (isAtLastLevel() || isInBossStage()) {
            // Victory climbs as high as the finished parents allow. Example: the last level, the
            // last checkpoint, ethnicIndex 0 with no disabled ethnics removed, and an islandIndex
            // that is not the last give STAGE_LAYER_COUNTRY. If only the level was the last one,
            // the result is STAGE_LAYER_ETHNIC.
            if (isAtLastCheckpoint() || isInCastle()) {
                if (isAtLastEthnic()) {
                    if (isAtLastIsland()) {
                        return Global.STAGE_LAYER_WORLD;
                    } else {
                        return Global.STAGE_LAYER_COUNTRY;
                    }
                } else {
                    return Global.STAGE_LAYER_ISLAND;
                }
            } else {
                return Global.STAGE_LAYER_ETHNIC;
            }
        } else {
            // The level was won but it was not the last one, so the result is the checkpoint
            // layer.
            return Global.STAGE_LAYER_CHECKPOINT;
        }
    }

    /**
     * False when the list is missing. islandIndex on the final entry is also the condition
     * isInCastle uses.
     */
    public boolean isAtLastIsland() {
        return islandList != null && islandIndex == islandList.length() - 1;
    }

    /**
     * Index 0 counts as the last ethnic, but only when no disabled entries were removed. Example:
     * 5 entries received and 1 removed leave length 4 against ethnicTotalSize 5, so this is false
     * at any index.
     */
    public boolean isAtLastEthnic() {
        return ethnicList != null && ethnicList.length() == ethnicTotalSize
                && ethnicIndex == 0;
    }

    /**
     * In a boss stage the last checkpoint is index 0; otherwise it is the final index of the list.
     */
    public boolean isAtLastCheckpoint() {
        return checkpointList != null && checkpointIndex == (isInBossStage() ? 0 : checkpointList.length() - 1);
    }

    /**
     * Index 0 counts as the last level, in line with the level checks further down, where smaller
     * indexes enable the timer, scoring and abilities.
     */
    public boolean isAtLastLevel() {
        return levelList != null && levelIndex == 0;
    }
    //endregion

    //region Game information
    // Player indexes
    public int countryIndex = -1;
    /**
     * All five selection indexes start at -1, meaning nothing is chosen. The getters above treat
     * -1 as no selection because optJSONObject(-1) is null.
     */
    public int islandIndex = -1;
    public int ethnicIndex = -1;
    public int checkpointIndex = -1;
    public int levelIndex = -1;
    /**
     * Position within the current question set. It is mapped through randomizedQuestionIndex when
     * isQuestionShuffled is set.
     */
    public int questionIndex = 0;
    /**
     * score and star are sent by sendCheckpointResult as decimal strings.
     */
    public int score;
    public int star;
    /**
     * When set, getRealQuestionIndex reads questions in the shuffled order instead of the stored
     * order.
     */
    public boolean isQuestionShuffled = false;
    /**
     * Permutation rebuilt by loadCheckpointInfo and loadMissionInfo, with one entry per question.
     * playWordSound also uses its size to find where the mid sounds begin.
     */
    private ArrayList<Integer> randomizedQuestionIndex = new ArrayList<>();
    /// Unlocked ability
    public ArrayList<Integer> abilities = new ArrayList<>();

    public String rewardDiamond;
    /**
     * Bonus type codes from the last check-login-bonus reply; the whole list is replaced on each
     * load.
     */
    public ArrayList<Integer> loginBonus = new ArrayList<>();
    public String rewardCard;

    public String transferVideo;

    /**
     * Returns questionIndex unchanged, or its shuffled counterpart. Example:
     * randomizedQuestionIndex [2, 0, 1] with questionIndex 1 gives 0. questionIndex 3 is past the
     * end and gives -1, which makes the opt lookups below return null or empty values.
     */
    @Contract(pure = true)
    private int getRealQuestionIndex() {
        if (isQuestionShuffled) {
            return randomizedQuestionIndex.size() > questionIndex ? randomizedQuestionIndex.get(questionIndex) : -1;
        } else {
            return questionIndex;
        }
    }

    /**
     * The keyboard and question arrays are indexed in parallel by the real question index.
     */
    public JSONArray getCurrentKeyboard() {
        if (checkpointInfo == null) {
            return null;
        }

        // Only checkpoints carry keyboards; with only a mission loaded this returns null.
        return checkpointInfo.optJSONArray("keyboard").optJSONArray(getRealQuestionIndex());
    }

    /**
     * A loaded checkpoint takes precedence. A mission supplies the value only when its body method
     * is V_C; otherwise the result is null.
     */
    public JSONArray getCurrentKk() {
        if (checkpointInfo != null) {
            return checkpointInfo.optJSONArray("question").optJSONArray(getRealQuestionIndex());
        } else if (missionInfo != null && missionInfo.optJSONObject("body").optString("method").equals("V_C")) {
            return missionInfo.optJSONArray("question").optJSONArray(getRealQuestionIndex());
        } else {
            return null;
        }
    }

    /**
     * Checkpoints read from the word array. Missions are used only when their body method is E_C,
     * and then the word object sits in the question array.
     */
    public JSONObject getCurrentWord() {
        if (checkpointInfo != null) {
            JSONArray wordArray = checkpointInfo.optJSONArray("word");
            if (wordArray == null) {
                return null;
            } else {
                return wordArray.optJSONObject(getRealQuestionIndex());
            }
        } else if (missionInfo != null && missionInfo.optJSONObject("body").optString("method").equals("E_C")) {
            return missionInfo.optJSONArray("question").optJSONObject(getRealQuestionIndex());
        } else {
            return null;
        }
    }

    /**
     * Answers and options exist only for missions; both read their arrays at the real question
     * index.
     */
    public String getCurrentAnswer() {
        if (missionInfo == null) {
            return null;
        }

        return missionInfo.optJSONArray("answer").optString(getRealQuestionIndex());
    }

    public ArrayList<String> getCurrentOptions() {
        if (missionInfo == null) {
            return null;
        }

        ArrayList<String> arr = new ArrayList<>();
        // Each question has its own nested option array. Its strings are copied into a new
        // ArrayList on every call.
        JSONArray optionArray = missionInfo.optJSONArray("option").optJSONArray(getRealQuestionIndex());
        for (int i = 0; i < optionArray.length(); ++i) {
            arr.add(optionArray.optString(i));
        }

        return arr;
    }
    //endregion

    //region Game trigger
    /**
     * Global point
     * @param context The context which we have already get this point.
     * @return This point.
     */
    public static Global getInstance(@NotNull Context context) {
        // Works from any Context. The cast holds because the application context of this app is
        // its Global instance.
        return (Global) context.getApplicationContext();
    }

    /**
     * Settings and tokens live in one private preferences file named by a resource, so every
     * helper here reads the same store.
     */
    public SharedPreferences getLocalStorage() {
        return getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /**
     * The setters commit with apply(), which updates the in-memory values at once, so the matching
     * getters see the change immediately in this process.
     */
    public void setUppercase(boolean isUppercase) {
        getLocalStorage().edit().putBoolean(getString(R.string.key_uppercase), isUppercase).apply();
    }

    public void setRedVowels(boolean isRedVowels) {
        getLocalStorage().edit().putBoolean(getString(R.string.key_red_vowels), isRedVowels).apply();
    }

    /**
     * These flags are only honored by their getters when the debug-mode resource is on.
     */
    public void setFreeEnter(boolean isFreeEnter) {
        getLocalStorage().edit().putBoolean(getString(R.string.key_free_enter), isFreeEnter).apply();
    }

    public void setSkipAnim(boolean isSkipAnim) {
        getLocalStorage().edit().putBoolean(getString(R.string.key_skip_anim), isSkipAnim).apply();
    }

    public void setDeleteAccount(boolean isDeleteAccount) {
        getLocalStorage().edit().putBoolean(getString(R.string.key_delete_account), isDeleteAccount).apply();
    }

    public void setExCandle(boolean isExCandle) {
        getLocalStorage().edit().putBoolean(getString(R.string.key_ex_candle), isExCandle).apply();
    }

    /**
     * One flag per ethnic serial, stored under a key built from the serial; an unknown serial
     * reads as false.
     */
    public boolean isEthnicEntered(String sn) {
        return getLocalStorage().getBoolean("entered_ethnic_" + sn, false);
    }

    public void setEthnicEntered(String sn, boolean isEntered) {
        getLocalStorage()
                .edit()
                .putBoolean("entered_ethnic_" + sn, isEntered)
                .apply();
    }

    // Moves a stored player sn over to the id token key
    private void playerSnToIdToken() {
        // Copies the value from the old player_sn key to the id-token key and then deletes the old
        // key, so the move happens at most once. When the old key is absent nothing changes.
        String playerSn = getLocalStorage().getString(getString(R.string.key_player_sn), null);
        if (playerSn != null) {
            getLocalStorage().edit().putString(getString(R.string.key_id_token), playerSn).apply();
            getLocalStorage().edit().remove(getString(R.string.key_player_sn)).apply();
        }
    }
    //endregion

    //region Debug
    public boolean isChinaVersion() {

        // Returns a constant true; no build or locale check is made.
        return true;
    }

    /**
     * Startup order: the crash handler comes first so that failures in the rest of onCreate are
     * reported, then the error table, WeChat registration, the billing client with its first
     * connection attempt, and last the move of the stored token key.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Thread.setDefaultUncaughtExceptionHandler(this);

        initErrMsgTable();

        regToWx();

        // Google Play
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        // Connects without callbacks. If this attempt fails, later billing calls reconnect on
        // demand through executeBillingRequest.
        connectBilling(null, null);

        playerSnToIdToken();
    }

    /**
     * Starts an asynchronous connection. completion runs only on a response code of OK and fail on
     * any other code. Neither runs on disconnect, which only clears the connected flag so the next
     * request reconnects.
     */
    private void connectBilling(@Nullable Runnable completion, @Nullable Runnable fail) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingServiceConnected = true;

                    if (completion != null) {
                        completion.run();
                    }
                } else {
                    if (fail != null) {
                        fail.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingServiceConnected = false;
            }
        });
    }

    /**
     * Runs the billing action at once when connected. Otherwise the action becomes the completion
     * of a new connection attempt and runs only if that attempt succeeds. With shouldNotify, a
     * failed attempt broadcasts ACTION_CANNOT_CONNECT_BILLING; without it, the action is dropped
     * silently.
     */
    public void executeBillingRequest(@NotNull Runnable runnable, boolean shouldNotify) {
        if (billingServiceConnected) {
            runnable.run();
        } else {
            connectBilling(runnable, shouldNotify ? () -> LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_CANNOT_CONNECT_BILLING)) : null);
        }
    }

    /**
     * Two asynchronous steps: query the product's SkuDetails, then launch the purchase sheet for
     * the matching entry. The outcome arrives later through onPurchasesUpdated, not here.
     */
    public void buyDiamondIab(String productId, Activity activity) {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        // Get skuDetails
        executeBillingRequest(() -> billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailList) -> {
            // Query details successfully.
            Log.d(getString(R.string.debug_tag), skuDetailList.toString());
            // Only the entry whose sku equals productId is used. If none matches, nothing is
            // launched and no error is raised.
            for (final SkuDetails skuDetails: skuDetailList) {
                if (skuDetails.getSku().equals(productId)) {
                    // The launch is wrapped again because the connection may have dropped between
                    // the query and the launch.
                    executeBillingRequest(() -> {
                        BillingFlowParams params1 = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                        billingClient.launchBillingFlow(activity, params1);
                    }, true);
                    break;
                }
            }
        }), true);
    }

    /**
     * OK with a list processes each purchase, and a user cancel is ignored. Any other outcome,
     * including OK with a null list, broadcasts ACTION_PURCHASE_ERROR and logs the debug message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && list != null) {
            obtainPurchases(list, false);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // User dismiss it.
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_PURCHASE_ERROR));
            Log.d(getString(R.string.debug_tag), billingResult.getDebugMessage());
        }
    }

    /**
     * isRetrieve is false for live purchases from onPurchasesUpdated and true for those from
     * queryPurchases; it is passed on to PurchaseApiReceiver.
     */
    public void obtainPurchases(List<Purchase> purchases, boolean isRetrieve) {
        for (Purchase purchase : purchases) {
            obtainPurchase(purchase, isRetrieve);
        }
    }

    /**
     * Looks up the product again to get its price and currency, then reports the purchase to the
     * server through buyDiamond, using the order id as transaction id along with the purchase
     * token.
     */
    private void obtainPurchase(@NotNull Purchase purchase, boolean isRetrieve) {
        String token = purchase.getPurchaseToken();
        String transactionId = purchase.getOrderId();
        String productId = purchase.getSku();

        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        executeBillingRequest(() -> {
            // Get skuDetails
            billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailList) -> {
                // Query details successfully.
                for (SkuDetails skuDetails: skuDetailList) {
                    if (skuDetails.getSku().equals(productId)) {
                        // Price micros become a decimal string: 30990000 / 1000000d is 30.99 and
                        // gives "30.99", while 30000000 gives "30.0". No sender is passed and the
                        // HUD flags are false, so no dialog or HUD appears, whichever screen is
                        // showing.
                        buyDiamond(productId, transactionId, token, skuDetails.getPriceCurrencyCode(), String.valueOf(skuDetails.getPriceAmountMicros() / 1000000d), new PurchaseApiReceiver(Global.this, isRetrieve, purchase), null, false, false);
                        break;
                    }
                }
            });
        }, true);
    }

    /**
     * Consumes the purchase by its token. The callback only logs, whatever the result code is.
     */
    final void consumePurchase(Purchase purchase) {
        executeBillingRequest(() -> billingClient.consumeAsync(ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build(), (billingResult1, s) -> Log.d(getString(R.string.debug_tag), "CONSUMED")), false);
    }

    /**
     * Sends the purchases the billing client currently reports through the same path as live ones,
     * flagged as retrieved. The query returns synchronously inside the billing action.
     */
    public void queryPurchases() {
        Log.d(getString(R.string.debug_tag), "queryPurchases");
        executeBillingRequest(() -> obtainPurchases(billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList(), true), false);
    }

    /**
     * Request path shared by every API. It may show the HUD, writes a log block to apiLog (and to
     * logcat when logAll is set), and sends the map as form fields or, for GET, as a query string.
     * A reply goes to callWhenApiRespond; a network error goes to receiver.apiFailed with code
     * CODE_LOCAL_INTERNET_ERROR. The url decides which response rules apply, and apiName is only
     * the label handed back to the receiver.
     */
    private void callApi(String url, String apiName, Map<String, String> params, final ApiReceiver receiver, Activity sender, int method, boolean showHud, boolean unfreezeUi, boolean logAll) {
        if (sender != null && showHud) {
            // Need block screen for this request
            freezeUI(sender);
        }

        // Indexed by the Volley method constant: GET is 0 and POST is 1, so a POST logs as "post".
        String methodName = new String[]{"get", "post", "put", "delete", "head", "options", "trace", "patch"}[method];

        // Build log
        StringBuilder apiCallLog = new StringBuilder()
                .append("-------- Call API --------\n")
                .append("Time: ")
                .append(Calendar.getInstance().getTime().toString())
                .append("\n")
                .append("Method: ")
                .append(methodName)
                .append("\n")
                .append("URL: ")
                .append(url)
                .append("\n")
                .append("Parameters: ");

        // Log parameters
        if (params == null) {
            apiCallLog.append("null\n");
        } else {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // For the track-log API the info value is logged as (skip); every other parameter
                // is logged as given.
                if (apiName.equals(getString(R.string.api_track_log))
                        && param.getKey().equals("info")) {
                    apiCallLog.append("\n  ")
                            .append(param.getKey())
                            .append(": (skip)");
                } else {
                    apiCallLog.append("\n  ")
                            .append(param.getKey())
                            .append(" = ")
                            .append(param.getValue());
                }
            }
        }

        String apiCallLogString = apiCallLog.toString();

        // Added before sending, so the crash report shows the request even if no reply ever
        // arrives.
        Global.this.apiLog.add(apiCallLogString);
        if (logAll) {
            // Print log
            Log.d(getString(R.string.debug_tag), apiCallLogString);
        }

        // GET api使用queryString 而不是 post
        String actualUrl = url;

        if (method == Request.Method.GET && params != null) {
            StringBuilder query = new StringBuilder(actualUrl);
            query.append("?");

            for (Map.Entry<String, String> param : params.entrySet()) {
                query.append(param.getKey());
                query.append("=");
                query.append(param.getValue());
                query.append("&");
            }

            actualUrl = query.toString();
        }

        // Send request
        StringRequest stringRequest = new StringRequest(method, actualUrl, response -> {
            // Passes on the url without the query string; callWhenApiRespond only checks its
            // prefix.
            callWhenApiRespond(url, response, apiName, receiver, sender, unfreezeUi, logAll);
        }, error -> {
            // Handle error
            StringBuilder errorLog = new StringBuilder()
                    .append("-------- Internet Error --------\n")
                    .append("Time: ")
                    .append(Calendar.getInstance().getTime().toString())
                    .append("\n")
                    .append("URL: ")
                    .append(url)
                    .append("\n");

            errorLog.append("Message:\n")
                    .append(error.getMessage());

            String constructedErrorLog = errorLog.toString();
            Global.this.apiLog.add(constructedErrorLog);
            if (logAll) {
                Log.d(getString(R.string.debug_tag), constructedErrorLog);
            }

            // The HUD is cleared only when this request owns it, that is, when a sender was given
            // and unfreezeUi is true. Chained calls pass false so the HUD stays up until their
            // last step.
            if (sender != null && unfreezeUi) {
                unfreezeUI();
            }

            // A network failure reaches the receiver as apiFailed with a localized message
            // followed by Volley's message, and with the code CODE_LOCAL_INTERNET_ERROR.
            if (receiver != null) {
                JSONObject json = JSONGenerator.errorResponseWithMessage(getString(R.string.network_error) + error.getMessage());
                try {
                    json.putOpt("code", CODE_LOCAL_INTERNET_ERROR);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                receiver.apiFailed(apiName, json);
            }
        }) {
            // Volley sends this map as the form body for POST requests.
            @Contract(pure = true)
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        // The 0 ms timeout is handed to the HTTP connection, where 0 means no time limit, and -1
        // retries means a failed attempt is not repeated.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

        // Created on the first request and kept for the life of the process.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        requestQueue.add(stringRequest);
    }

    /**
     * Game-server form: the URL is domain/api_root/apiName from resources, so the name doubles as
     * the path. The domain prefix is what later marks the reply as coming from the game server.
     */
    private void callApi(String apiName, Map<String, String> params, final ApiReceiver receiver, Activity sender, int method, boolean showHud, boolean unfreezeUi, boolean logAll) {
        callApi(getString(R.string.domain) + "/" + getString(R.string.api_root) + "/" + apiName, apiName, params, receiver, sender, method, showHud, unfreezeUi, logAll);
    }

    /**
     * Classifies a reply. It clears the HUD when this request owns it, tries to parse JSON, logs a
     * trimmed copy, and returns early when there is no receiver. Game-server replies succeed only
     * with status ok or a bare OK text. TOKEN_MISMATCH and the HP-shortage message are handled
     * here with a dialog or a broadcast and never reach the receiver. Replies from other hosts
     * fail only when errcode is nonzero.
     */
    private void callWhenApiRespond(String url, String result, String apiName, final ApiReceiver receiver, Activity sender, boolean unfreezeUi, boolean logAll) {
        if (sender != null && unfreezeUi) {
            unfreezeUI();
        }

        JSONObject json;

        // Try to parse response to JSONObject
        try {
            json = new JSONObject(result);
        } catch (JSONException e) {
            // Trap: Not all responses will parse to JSONObject
            e.printStackTrace();
            json = null;
        }

        // Log
        StringBuilder apiResponseLog = new StringBuilder()
                .append("-------- API Response --------\n")
                .append("Time: ")
                .append(Calendar.getInstance().getTime().toString())
                .append("\n")
                .append("API Name: ")
                .append(apiName)
                .append("\n")
                .append("Response:\n");

        // Trap: make sure response will not makes log hater crazy
        final int trimLengthLimit;
        // Logs keep 100 characters in release and 1000 in debug. Example: a 2500-character body in
        // release logs its first 100 characters followed by " ...".
        if (isNotDebugMode()) {
            trimLengthLimit = 100;
        } else {
            trimLengthLimit = 1000;
        }
        if (json == null) {
            if (result.length() <= trimLengthLimit) {
                apiResponseLog.append(result);
            } else {
                apiResponseLog.append(result.substring(0, trimLengthLimit))
                        .append(" ...");
            }
        } else {
            String resultBreak;
            try {
                // toString(0) puts each entry on its own line without indentation; the catch falls
                // back to the single-line form.
                resultBreak = json.toString(0);
            } catch (JSONException e) {
                resultBreak = json.toString();
            }

            if (resultBreak.length() <= trimLengthLimit) {
                apiResponseLog.append(resultBreak);
            } else {
                apiResponseLog.append(resultBreak.substring(0, trimLengthLimit))
                        .append(" ...");
            }
        }

        String apiResponseLogString = apiResponseLog.toString();

        Global.this.apiLog.add(apiResponseLogString);
        if (logAll) {
            Log.d(getString(R.string.debug_tag), apiResponseLogString);
        }

        // Everything below needs a receiver, so with a null receiver the token-mismatch dialog and
        // the HP broadcast are skipped too.
        if (receiver == null) {
            return;
        }

        // Handle response
        if (json == null ) {
            // Trap: Some APIs will return "OK" only.
            if (url.startsWith(getString(R.string.domain))) {
                // A plain-text server reply counts as success only when it is exactly OK; the
                // receiver then gets null instead of JSON.
                if (result.equals("OK")) {
                    receiver.apiSuccess(apiName, null);
                } else {
                    receiver.apiFailed(apiName, null);
                }
            } else {
                // Non-JSON replies from other hosts are taken as success with a null body.
                receiver.apiSuccess(apiName, null);
            }
        } else {
            // JSON from the game server is judged by status, code and message. JSON from other
            // hosts is judged only by errcode, the way WeChat reports errors.
            if (url.startsWith(getString(R.string.domain))) {
                // My server
                if (json.optString("status").equals("ok")) {
                    receiver.apiSuccess(apiName, json);
                } else if (json.optString("code").equals("TOKEN_MISMATCH")) {
                    // The HUD is cleared whatever unfreezeUi says, because the receiver is not
                    // called on this path.
                    unfreezeUI();
                    if (showingTokenMismatch == false) {
                        DialogFactory.showMessageDialog(sender, null, getString(R.string.msg_token_mismatch), () -> {
                            showingTokenMismatch = false;
                            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.tortaria.game.RESTART"));
                        });
                        // The flag is raised only when a sender exists. The dialog's close handler
                        // lowers it and broadcasts a restart.
                        showingTokenMismatch = sender != null;
                    }
                } else if (json.optString("message").equals("HP is not enough")) {
                    // Matched on the exact server message. Screens learn of it through
                    // ACTION_HP_NOT_ENOUGH, not through the receiver.
                    unfreezeUI();
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_HP_NOT_ENOUGH));
                } else {
                    // Any other game-server reply, including one with no status field, is a
                    // failure carrying the parsed JSON.
                    receiver.apiFailed(apiName, json);
                }
            } else if (json.optInt("errcode") != 0) {
                // 3rd party error (WeChat answers errcode and errmsg)
                receiver.apiFailed(apiName, json);
            } else {
                // 3rd party
                receiver.apiSuccess(apiName, json);
            }
        }
    }

    /**
     * Default used by most server calls: POST, the HUD shown when a sender is given, and logcat
     * output only in debug builds.
     */
    private void callApi(String apiName, Map<String, String> params, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        callApi(apiName, params, receiver, sender, Request.Method.POST, true, unfreezeUi, isNotDebugMode() == false);
    }

    /**
     * Returns the current token, or null when not logged in. With a sender it also shows a
     * not-logged-in dialog that broadcasts a restart when closed. Callers stop when the result is
     * null, so their receivers are not called in that case.
     */
    private String getAccessTokenOrShowWarning(Activity sender) {
        if (accessToken == null && sender != null) {
            // Need access token
            DialogFactory.showErrorDialog(sender, getString(R.string.msg_not_login), () -> LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.tortaria.game.RESTART")));
        }

        return accessToken;
    }

    /**
     * The call* methods below share one shape: fetch the token where needed, build the parameter
     * map with the api key, and hand off to callApi with the endpoint name from resources. Only
     * their fields differ; the public wrappers further down store the replies.
     */
    public void callGetAnnouncementListAPI(final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);

        callApi(getString(R.string.api_get_announcement_list), params, receiver, sender, unfreezeUi);
    }

    private void callGetAnnouncementInfoAPI(String sn, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("sn", sn);

        callApi(getString(R.string.api_get_announcement_info), params, receiver, sender, unfreezeUi);
    }

    private void callGetPlayerInfoAPI(final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);

        callApi(getString(R.string.api_get_player_info), params, receiver, sender, unfreezeUi);
    }

    /**
     * Needs no login: only the api key is sent.
     */
    public void callGetStoreDiamondListAPI(final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);

        callApi(getString(R.string.api_get_store_diamond_list), params, receiver, sender, unfreezeUi);
    }

    /**
     * Reports a Play purchase: product id, order id as transaction id, platform android, the
     * purchase token, and the price currency and amount. HUD and logging follow the caller's
     * flags.
     */
    private void callBuyStoreDiamondNewAPI(String sn, String transId, String token, String currencyType, String currencyQuantity, final ApiReceiver receiver, Activity sender, boolean showHud, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("product_id", sn);
        params.put("transaction_id", transId);
        params.put("platform", "android");
        params.put("android_token", token);
        params.put("cash_fee_type", currencyType);
        params.put("cash_fee", currencyQuantity);

        callApi(getString(R.string.api_buy_store_diamond_new), params, receiver, sender, Request.Method.POST, showHud, unfreezeUi, isNotDebugMode() == false);
    }

    private void callGetBagListAPI(final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);

        callApi(getString(R.string.api_get_bag_list), params, receiver, sender, unfreezeUi);
    }

    private void callUpdatePlayerInfoAPI(String name, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("name", name);

        callApi(getString(R.string.api_update_player_info), params, receiver, sender, unfreezeUi);
    }

    /**
     * Registers a new player without any token. reg_type decides which social fields are added;
     * any type other than facebook or wechat sends only name and avatar.
     */
    private void callAddPlayerAPI(String type, String name, String picture, String fbUid, String fbName, String fbPic, String wxUid, String wxNickname, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);

        params.put("reg_type", type);
        params.put("name", name);
        params.put("avatar", picture);

        if (type.equals("facebook")) {
            params.put("facebook_uid", fbUid);
            params.put("facebook_name", fbName);
            params.put("facebook_pic", fbPic);
        } else if (type.equals("wechat")){
            params.put("wechat_uid", wxUid);
            params.put("wechat_nickname", wxNickname);
        }

        callApi(getString(R.string.api_add_player), params, receiver, sender, unfreezeUi);
    }

    private void callUpdatePlayerAvatarAPI(String cardSn, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("card_sn", cardSn);

        callApi(getString(R.string.api_update_player_avatar), params, receiver, sender, unfreezeUi);
    }

    public void callGetMissionListAPI(final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);

        callApi(getString(R.string.api_get_mission_list), params, receiver, sender, unfreezeUi);
    }

    private void callGetInitialCardsAPI(final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);

        callApi(getString(R.string.api_get_initial_cards), params, receiver, sender, unfreezeUi);
    }

    /**
     * Needs no login. The uid goes under wechat_uid for type wechat and under facebook_uid for any
     * other type.
     */
    public void callCheckPlayerAPI(String uid, String type, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("type", type);
        checkPlayerType = type;
        if (type.equals("wechat")) {
            params.put("wechat_uid", uid);
        } else {
            params.put("facebook_uid", uid);
        }

        callApi(getString(R.string.api_check_player), params, receiver, sender, unfreezeUi);
    }

    private void callDrawCardAPI(final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);

        callApi(getString(R.string.api_draw_card), params, receiver, sender, unfreezeUi);
    }

    public void callDeletePlayerAPI(final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);

        callApi(getString(R.string.api_delete_player), params, receiver, sender, unfreezeUi);
    }

    private void callGetCountryListAPI(final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);

        callApi(getString(R.string.api_get_country_list), params, receiver, sender, unfreezeUi);
    }

    private void callGetIslandListAPI(String countrySn, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("country_sn", countrySn);

        callApi(getString(R.string.api_get_island_list), params, receiver, sender, unfreezeUi);
    }

    private void callGetEthnicListAPI(String islandSn, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("island_sn", islandSn);

        callApi(getString(R.string.api_get_ethnic_list), params, receiver, sender, unfreezeUi);
    }

    private void callGetCheckpointListAPI(String ethnicSn, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("island_sn", ethnicSn);

        callApi(getString(R.string.api_get_checkpoint_list), params, receiver, sender, unfreezeUi);
    }

    private void callGetCheckpointLevelListAPI(String checkpointSn, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("checkpoint_sn", checkpointSn);

        callApi(getString(R.string.api_get_checkpoint_level_list), params, receiver, sender, unfreezeUi);
    }

    public void callGetMissionInfoAPI(String sn, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("mission_sn", sn);

        callApi(getString(R.string.api_get_mission_info), params, receiver, sender, unfreezeUi);
    }

    private void callRestorePlayerHpAPI(final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);

        callApi(getString(R.string.api_restore_player_hp), params, receiver, sender, unfreezeUi);
    }

    private void callSendMissionResultAPI(String sn, String status, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("mission_sn", sn);
        params.put("status", status);

        callApi(getString(R.string.api_send_mission_result), params, receiver, sender, unfreezeUi);
    }

    private void callGetCheckpointInfoAPI(String checkpointSn, String levelSn, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("checkpoint_sn", checkpointSn);
        params.put("level_sn", levelSn);

        callApi(getString(R.string.api_get_checkpoint_info), params, receiver, sender, unfreezeUi);
    }

    private void callAddPlayerLoginAPI(final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);

        callApi(getString(R.string.api_add_player_login), params, receiver, sender, unfreezeUi);
    }

    private void callCheckLoginBonusAPI(final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);

        callApi(getString(R.string.api_check_login_bonus), params, receiver, sender, unfreezeUi);
    }

    private void callGetLoginBonusAPI(String getType, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("get_type", getType);

        callApi(getString(R.string.api_get_login_bonus), params, receiver, sender, unfreezeUi);
    }

    /**
     * Each friend map becomes one JSON object, and the whole array is sent as one string
     * parameter, friend_json.
     */
    private void callUpdatePlayerFacebookFriendsAPI(final Collection<Map<String, String>> friendMapList, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Format JSON
        JSONArray friendList = new JSONArray();
        for (Map<String, String> friendMap : friendMapList) {
            JSONObject friendJson = new JSONObject(friendMap);
            friendList.put(friendJson);
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("friend_json", friendList.toString());

        callApi(getString(R.string.api_update_player_facebook_friends), params, receiver, sender, unfreezeUi);
    }

    private void callGetFriendListAPI(final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);

        callApi(getString(R.string.api_get_friend_list), params, receiver, sender, unfreezeUi);
    }

    public void callGetFriendHpListAPI(final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);

        callApi(getString(R.string.api_get_friend_hp_list), params, receiver, sender, unfreezeUi);
    }

    /**
     * Sends the chosen players as a JSON array of {player_sn: ...} objects in friend_json.
     */
    public void callGivePlayerHpApi(String[] playerSns, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Format JSON
        JSONArray friendList = new JSONArray();
        try {
            for (String sn : playerSns) {

                JSONObject friendJson = new JSONObject();
                friendJson.putOpt("player_sn", sn);
                friendList.put(friendJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("friend_json", friendList.toString());

        callApi(getString(R.string.api_give_player_hp), params, receiver, sender, unfreezeUi);
    }

    public void callSendCheckpointResultAPI(String checkpointSn, String levelSn, String score, String star, String status, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("checkpoint_sn", checkpointSn);
        params.put("level_sn", levelSn);
        params.put("score", score);
        params.put("star", star);
        params.put("status", status);

        callApi(getString(R.string.api_send_checkpoint_result), params, receiver, sender, unfreezeUi);
    }

    private void callBindFacebookAccountAPI(String fbUid, String fbName, String fbPic, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("facebook_uid", fbUid);
        params.put("facebook_name", fbName);
        params.put("facebook_pic", fbPic);

        callApi(getString(R.string.api_bind_facebook_account), params, receiver, sender, unfreezeUi);
    }

    private void callGetCheckpointTipAPI(String checkpointSn, String cardSn, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("checkpoint_sn", checkpointSn);
        // A null cardSn sends get_type hp with an empty card_sn; otherwise get_type is card and
        // the serial goes in card_sn.
        params.put("get_type", cardSn == null ? "hp" : "card");
        params.put("card_sn", cardSn == null ? "" : cardSn);

        callApi(getString(R.string.api_get_checkpoint_tip), params, receiver, sender, unfreezeUi);
    }

    private void callGetPlayerHpApi(String sn, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("sn", sn);

        callApi(getString(R.string.api_get_player_hp), params, receiver, sender, unfreezeUi);
    }

    public void callGetCheckpointPassListAPI(String checkpointSn, String level, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("checkpoint_sn", checkpointSn);
        params.put("level", level);

        callApi(getString(R.string.api_get_checkpoint_pass_list), params, receiver, sender, unfreezeUi);
    }

    /**
     * Background request used by loadCurrentHp: no HUD, no unfreeze and no logcat output. With the
     * null sender it passes, no login dialog appears either.
     */
    private void callGetPlayerCurrentHpAPI(final ApiReceiver receiver, Activity sender) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);

        // The explicit flags here skip the HUD even when a sender is given.
        callApi(getString(R.string.api_get_player_current_hp), params, receiver, sender, Request.Method.POST, false, false, false);
    }

    public void callGetBadgeInfoAPI(final ApiReceiver receiver, Activity sender) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);

        callApi(getString(R.string.api_get_badge_info), params, receiver, sender, Request.Method.POST, false, false, false);
    }

    /**
     * type tells the server whether sn is a mission or a checkpoint serial; hp is the amount as a
     * string.
     */
    public void callDeductPlayerHpAPI(boolean isMission, String sn, String hp, ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("type", isMission ? "Mission" : "Checkpoint");
        params.put("sn", sn);
        params.put("hp", hp);

        callApi(getString(R.string.api_deduct_play_hp), params, receiver, sender, unfreezeUi);
    }

    public void callGetAcceptFriendRequestListAPI(final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);

        callApi(getString(R.string.api_get_accept_friend_request_list), params, receiver, sender, unfreezeUi);
    }

    public void callGetSendFriendRequestListAPI(final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);

        callApi(getString(R.string.api_get_send_friend_request_list), params, receiver, sender, unfreezeUi);
    }

    public void callSendFriendRequestAPI(String uid, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("player_uid", uid);

        callApi(getString(R.string.api_send_friend_request), params, receiver, sender, unfreezeUi);
    }

    public void callDeleteFriendRequestAPI(String sn, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("to_player_sn", sn);

        callApi(getString(R.string.api_delete_friend_request), params, receiver, sender, unfreezeUi);
    }

    public void callSkipFriendRequestAPI(String sn, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("from_player_sn", sn);

        callApi(getString(R.string.api_skip_friend_request), params, receiver, sender, unfreezeUi);
    }

    public void callAcceptFriendRequestAPI(String sn, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("from_player_sn", sn);

        callApi(getString(R.string.api_accept_friend_request), params, receiver, sender, unfreezeUi);
    }

    public void callDeleteFriendAPI(String sn, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("to_player_sn", sn);

        callApi(getString(R.string.api_delete_friend), params, receiver, sender, unfreezeUi);
    }

    /**
     * Unlike most calls here, lets the caller choose whether the HUD appears.
     */
    public void callGetAcceptFriendRequestBadgeAPI(final ApiReceiver receiver, Activity sender, boolean showHud, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);

        callApi(getString(R.string.api_get_accept_friend_request_badge), params, receiver, sender, Request.Method.POST, showHud, unfreezeUi, isNotDebugMode() == false);
    }



    /**
     * Exchanges the stored id token for an access token. The Facebook and WeChat uids are added
     * only when known.
     */
    public void callGetPlayerAccesstokenAPI(String idToken, @Nullable String fbUid, @Nullable String wechatUid, final ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("id_token", idToken);
        if (fbUid != null) {
            params.put("facebook_uid", fbUid);
        }
        if (wechatUid != null) {
            params.put("wechat_uid", wechatUid);
        }

        callApi(getString(R.string.api_get_player_access_token), params, receiver, sender, unfreezeUi);
    }

    /**
     * The HUD is raised before the asynchronous device lookup, so the screen is blocked while the
     * name is resolved. The later callApi with showHud finds the HUD already up and does not open
     * a second one.
     */
    public void callTrackLogAPI(@Nullable String sn, String type, String infoString, final ApiReceiver receiver, Activity sender, boolean showHud, boolean unfreezeUi) {
        if (showHud) {
            freezeUI(sender);
        }

        DeviceName.with(this).request((info, error) -> {
            // Build values are the fallback when the lookup reports an error. On success, the
            // manufacturer and marketing name replace them in device_name.
            String deviceName = Build.MANUFACTURER
                    + " " + Build.MODEL;
            String modelName = Build.MODEL;

            if (error == null) {
                deviceName = info.manufacturer
                        + " " + info.marketName;
                modelName = info.model;
            }

            // Parameters
            HashMap<String, String> params = new HashMap<>();
            params.put("key", apiKey);
            if (sn != null) {
                params.put("player_sn", sn);
            }
            // versionName stays "unknown" if the package lookup fails.
            String appVersion = "unknown";
            try {
                PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                appVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            params.put("platform", "Android");
            params.put("version", appVersion);
            params.put("type", type);
            params.put("info", infoString);
            params.put("device_name", deviceName);
            params.put("device_model", modelName);

            callApi(getString(R.string.api_track_log), params, receiver, sender, Request.Method.POST, showHud, unfreezeUi, isNotDebugMode() == false);
        });
    }

    /**
     * Calls WeChat's token endpoint directly with GET, so the parameters go in the query string.
     * The reply follows the other-host rules in callWhenApiRespond, where a nonzero errcode means
     * failure.
     */
    private void callGetWechatAccessTokenAPI(String code, final ApiReceiver receiver, Activity sender, boolean showHud, boolean unfreezeUi) {
        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("appid", WECHAT_APP_ID);
        params.put("secret", WECHAT_APP_SECRET);
        params.put("code", code);
        params.put("grant_type", "authorization_code");

        callApi(getString(R.string.wechat_api_get_access_token_url), getString(R.string.wechat_api_get_access_token), params, receiver, sender, Request.Method.GET, showHud, unfreezeUi, isNotDebugMode() == false);
    }

    /**
     * Same direct GET to WeChat, using the token and openid from the previous step.
     */
    private void callGetWechatUserInfoAPI(String wechatAccessToken, String openId, final ApiReceiver receiver, Activity sender, boolean showHud, boolean unfreezeUi) {
        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", wechatAccessToken);
        params.put("openid", openId);

        callApi(getString(R.string.wechat_api_get_user_info_url), getString(R.string.wechat_api_get_user_info), params, receiver, sender, Request.Method.GET, showHud, unfreezeUi, isNotDebugMode() == false);
    }

    private void callBindWechatAccountAPI(String wechatUid, String wechatName, final ApiReceiver receiver, Activity sender, boolean showHud, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("wechat_uid", wechatUid);
        params.put("wechat_name", wechatName);

        callApi(getString(R.string.api_bind_wechat_account), params, receiver, sender, Request.Method.POST, showHud, unfreezeUi, isNotDebugMode() == false);
    }

    /**
     * Asks the game server to create a WeChat order for the product; the reply's info holds the
     * fields the WeChat SDK needs.
     */
    void callWechatUnfiedorderAPI(String sn, String transId, final ApiReceiver receiver, Activity sender, boolean showHud, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("product_id", sn);
        if (transId != null) {
            params.put("lang", transId);
        }

        callApi(getString(R.string.api_wechat_unifiedorder), params, receiver, sender, Request.Method.POST, showHud, unfreezeUi, isNotDebugMode() == false);
    }

    /**
     * Asks the server for the state of the order after WeChat reports back.
     */
    void callWechatOrderQueryAPI(String sn, final ApiReceiver receiver, Activity sender, boolean showHud, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("out_trade_no", sn);

        callApi(getString(R.string.api_wechat_orderquery), params, receiver, sender, Request.Method.POST, showHud, unfreezeUi, isNotDebugMode() == false);
    }

    /**
     * The token is checked before the asynchronous device lookup and captured for the request.
     * setAccessToken calls this with no receiver and no sender, so it runs without HUD or dialogs.
     */
    void callAddPlayerDeviceAPI(final ApiReceiver receiver, Activity sender,
                                boolean showHud, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        DeviceName.with(this).request((info, error) -> {
            String deviceName = Build.MANUFACTURER
                    + " " + Build.MODEL;
            String modelName = Build.MODEL;

            if (error == null) {
                deviceName = info.manufacturer
                        + " " + info.marketName;
                modelName = info.model;
            }

            // Parameters
            HashMap<String, String> params = new HashMap<>();
            params.put("key", apiKey);
            params.put("player_sn", accessToken);
            params.put("device_model", modelName);
            params.put("device_name", deviceName);

            callApi(getString(R.string.api_add_player_device), params, receiver, sender, Request.Method.POST, showHud, unfreezeUi, isNotDebugMode() == false);
        });
    }

    void callSkipCheckpointLevelAPI(String checkpointSn, String level, final ApiReceiver receiver, Activity sender, boolean showHud, boolean unfreezeUi) {
        // Need access token
        String accessToken = getAccessTokenOrShowWarning(sender);
        if (accessToken == null) {
            return;
        }

        // Parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("player_sn", accessToken);
        params.put("checkpoint_sn", checkpointSn);
        params.put("level", level);

        callApi(getString(R.string.api_skip_checkpoint_level), params, receiver, sender, Request.Method.POST, showHud, unfreezeUi, isNotDebugMode() == false);
    }
    //endregion

    //region Load queries
    public void updateFbFriends(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Not logged in yet: reported as success with no data, so chained loaders can carry on.
        if (playerInfo == null) {
            // Do not call channels API when we don't login.
            if (receiver != null) {
                receiver.apiSuccess(getString(R.string.api_update_player_facebook_friends), null);
            }
            return;
        }

        // No Facebook binding on the server is also reported as a quiet success.
        if (isFbBound() == false) {
            // Do not call channels API when we don't bond facebook.
            if (receiver != null) {
                receiver.apiSuccess(getString(R.string.api_update_player_facebook_friends), null);
            }
            return;
        }

        AccessToken token = AccessToken.getCurrentAccessToken();

        // Bound on the server but no Facebook session on this device: reported as a failure.
        if (token == null) {
            // Try to get friend list without facebook access token
            if (receiver != null) {
                receiver.apiFailed(getString(R.string.api_update_player_facebook_friends), JSONGenerator.errorResponseWithMessage(getString(R.string.facebook_friends_fail)));
            }
        } else {
            // Define request
            GraphRequest request = GraphRequest.newMyFriendsRequest(token, (array, response) -> {
                // Handle api return
                if (array == null) {
                    // Handle error
                    if (sender != null) {
                        if (unfreezeUi) {
                            unfreezeUI();
                        }
                        DialogFactory.showErrorDialog(sender, getString(R.string.facebook_friends_fail), null);
                    }
                    if (receiver != null) {
                        receiver.apiFailed(getString(R.string.api_update_player_facebook_friends), JSONGenerator.errorResponseWithMessage(getString(R.string.facebook_friends_fail)));
                    }
                    return;
                }

                // Handle success
                Collection<Map<String, String>> friendMapList = new ArrayList<>();

                // Each Graph friend becomes a map of uid, name and large picture URL, the fields
                // the server update expects.
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject friendJson = array.optJSONObject(i);
                    Map<String, String> friendMap = new HashMap<>();
                    friendMap.put("facebook_uid", friendJson.optString("id"));
                    friendMap.put("facebook_name", friendJson.optString("name"));
                    friendMap.put("facebook_pic", friendJson.optJSONObject("picture").optJSONObject("data").optString("url"));

                    friendMapList.add(friendMap);
                }

                // The result is posted to the server wrapped in BadgeRefreshReceiver. The inner
                // receiver only forwards to the caller when one was given.
                callUpdatePlayerFacebookFriendsAPI(friendMapList, new BadgeRefreshReceiver(Global.this, new ApiReceiver() {
                    @Override
                    public void apiSuccess(String apiName, JSONObject response) {
                        if (receiver != null) {
                            receiver.apiSuccess(apiName, response);
                        }
                    }

                    @Override
                    public void apiFailed(String apiName, @Nullable JSONObject response) {
                        if (receiver != null) {
                            receiver.apiFailed(apiName, response);
                        }
                    }
                }), sender, unfreezeUi);
            });

            // Asks Graph for id, name and a large picture, the fields read above.
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id, name, picture.type(large)");
            request.setParameters(parameters);

            // The HUD is raised only with a sender; the server update clears it later if
            // unfreezeUi is set.
            if (sender != null) {
                freezeUI(sender);
            }

            request.executeAsync();
        }
    }

    /**
     * Reads the logged-in Facebook user and stores id, name and picture URL in the facebook*
     * fields for addPlayer and connectFb. Fails at once when there is no current Facebook token.
     */
    public void loadFbData(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // Try to get friend list
        if (AccessToken.getCurrentAccessToken() == null){
            // Can not access facebook data without token
            if (receiver != null) {
                receiver.apiFailed(getString(R.string.fbapi_get_user_data), JSONGenerator.errorResponseWithMessage(getString(R.string.err_fb_profile)));
            }
        } else {
            // Define request
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), (json, response) -> {
                // Handle api return

                if (sender != null && unfreezeUi) {
                    unfreezeUI();
                }

                // A null json means the Graph request failed. An error dialog is shown when a
                // sender is available, and the fields are left unchanged.
                if (json == null) {
                    // Handle error
                    if (sender != null) {
                        DialogFactory.showErrorDialog(sender, getString(R.string.err_fb_profile), null);
                    }
                    if (receiver != null) {
                        receiver.apiFailed(getString(R.string.fbapi_get_user_data), JSONGenerator.errorResponseWithMessage(getString(R.string.err_fb_profile)));
                    }
                } else {
                    // Handle success
                    facebookUid = json.optString("id");
                    facebookName = json.optString("name");
                    facebookPic = json.optJSONObject("picture").optJSONObject("data").optString("url");

                    if (receiver != null) {
                        receiver.apiSuccess(getString(R.string.fbapi_get_user_data), json);
                    }
                }
            });

            Bundle parameters = new Bundle();
            parameters.putString("fields", "id, name, picture.type(large)");
            request.setParameters(parameters);

            if (sender != null) {
                freezeUI(sender);
            }

            request.executeAsync();
        }
    }

    /**
     * Replaces loginBonus with the bonus_type integers from the reply before forwarding it.
     */
    public void loadLoginBonus(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        callCheckLoginBonusAPI(new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                loginBonus.clear();
                JSONArray bonusTypes = response.optJSONArray("bonus_type");
                for (int i = 0; i < bonusTypes.length(); ++i) {
                    loginBonus.add(bonusTypes.optInt(i));
                }

                if (receiver != null) {
                    receiver.apiSuccess(apiName, response);
                }
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, unfreezeUi);
    }

    /**
     * The list loaders run top-down: each later one reads the serial of the item selected at the
     * level above, so the indexes must be set before calling. Each stores its info array in the
     * matching field and then forwards the reply.
     */
    public void loadCountryList(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        callGetCountryListAPI(new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                countryList = response.optJSONArray("info");

                if (receiver != null) {
                    receiver.apiSuccess(apiName, response);
                }
            }

            @Override
            public void apiFailed(String apiName, JSONObject response) {
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, unfreezeUi);
    }

    public void loadIslandList(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        String countrySn = getCountrySn();
        // Returns without calling the receiver when no country is selected; the same silent return
        // guards each loader below.
        if (countrySn == null) {
            return;
        }

        callGetIslandListAPI(countrySn, new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                islandList = response.optJSONArray("info");

                if (receiver != null) {
                    receiver.apiSuccess(apiName, response);
                }
            }

            @Override
            public void apiFailed(String apiName, JSONObject response) {
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, unfreezeUi);
    }

    public void loadEthnicList(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        String islandSn = getIslandSn();
        if (islandSn == null) {
            return;
        }

        callGetEthnicListAPI(islandSn, new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                ethnicList = response.optJSONArray("info");
                // The total is taken before disabled entries are removed, so isAtLastEthnic can
                // tell the list was trimmed.
                ethnicTotalSize = ethnicList.length();
                // The castle keeps the full list. Elsewhere ethnicList is passed to
                // JSONGenerator.eliminateDisabledItem to drop disabled entries, and the method's
                // return value is not kept.
                if (isInCastle() == false) {
                    JSONGenerator.eliminateDisabledItem(Global.this, ethnicList);
                }

                if (receiver != null) {
                    receiver.apiSuccess(apiName, response);
                }
            }

            @Override
            public void apiFailed(String apiName, JSONObject response) {
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, unfreezeUi);
    }

    public void loadCheckpointList(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        // The checkpoint loader also keeps the reply's body as ethnicBody, which getHintVideo
        // reads.
        String ethnicSn = getEthnicSn();
        if (ethnicSn == null) {
            return;
        }

        callGetCheckpointListAPI(ethnicSn, new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                ethnicBody = response.optJSONObject("body");
                checkpointList = response.optJSONArray("info");

                if (receiver != null) {
                    receiver.apiSuccess(apiName, response);
                }
            }

            @Override
            public void apiFailed(String apiName, JSONObject response) {
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, unfreezeUi);
    }

    public void loadLevelList(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        String checkpointSn = getCheckpointSn();
        if (checkpointSn == null) {
            return;
        }

        callGetCheckpointLevelListAPI(checkpointSn, new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                levelList = response.optJSONArray("info");

                if (receiver != null) {
                    receiver.apiSuccess(apiName, response);
                }
            }

            @Override
            public void apiFailed(String apiName, JSONObject response) {
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, unfreezeUi);
    }

    /**
     * Uses the selected checkpoint. The server's new diamond total is stored before the caller is
     * told.
     */
    public void skipCheckpointLevel(String playerLevel, ApiReceiver receiver, Activity sender, boolean showHud, boolean unfreezeUi) {
        String checkpointSn = getCheckpointSn();
        if (checkpointSn == null) {
            return;
        }

        callSkipCheckpointLevelAPI(checkpointSn, playerLevel, new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                setDiamond(response.optString("diamond"));

                if (receiver != null) {
                    receiver.apiSuccess(apiName, response);
                }
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, showHud, unfreezeUi);
    }

    public void loadBagList(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        callGetBagListAPI(new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                bagList = response.optJSONArray("info");

                if (receiver != null) {
                    receiver.apiSuccess(apiName, response);
                }
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, unfreezeUi);
    }

    public void loadInitialCards(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        callGetInitialCardsAPI(new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                // Initial cards land in bagList as well, the same field loadBagList fills.
                bagList = response.optJSONArray("info");

                if (receiver != null) {
                    receiver.apiSuccess(apiName, response);
                }
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, unfreezeUi);
    }

    public void getAnnouncementInfo(String sn, ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        callGetAnnouncementInfoAPI(sn, new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                // BADGE_CHANGED is broadcast before the caller's receiver runs.
                LocalBroadcastManager.getInstance(Global.this).sendBroadcast(new Intent("com.tortaria.game.BADGE_CHANGED"));
                if (receiver != null) {
                    receiver.apiSuccess(apiName, response);
                }
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, unfreezeUi);
    }

    /**
     * Uses missionSn. A success broadcasts BADGE_CHANGED and stores the diamond total.
     */
    public void sendMissionResult(String status, ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        callSendMissionResultAPI(missionSn, status, new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                LocalBroadcastManager.getInstance(Global.this).sendBroadcast(new Intent("com.tortaria.game.BADGE_CHANGED"));
                setDiamond(response.optString("diamond"));

                if (receiver != null) {
                    receiver.apiSuccess(apiName, response);
                }
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, unfreezeUi);
    }

    public void sendCheckpointResult(String status, ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        String checkpointSn = getCheckpointSn();
        // levelSn is never null (see getLevelSn), so only a missing checkpoint serial can stop the
        // call. score and star are sent as decimal strings.
        String levelSn = getLevelSn();
        if (checkpointSn == null) {
            return;
        }

        callSendCheckpointResultAPI(checkpointSn, levelSn, String.valueOf(score), String.valueOf(star), status, new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                setDiamond(response.optString("diamond"));

                if (receiver != null) {
                    receiver.apiSuccess(apiName, response);
                }
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, unfreezeUi);
    }

    public void getLoginBonus(String getType, ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        callGetLoginBonusAPI(getType, new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                String diamond = response.optString("diamond");
                // Diamonds are updated only when the reply contains a diamond value, and cardPic
                // only when it contains info.
                if (diamond.isEmpty() == false) {
                    setDiamond(diamond);
                }
                if (response.optJSONObject("info") != null) {
                    cardPic = response.optJSONObject("info").optString("pic");
                }

                if (receiver != null) {
                    receiver.apiSuccess(apiName, response);
                }
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, unfreezeUi);
    }

    /**
     * Deletes the server account. On success both stored token keys are removed and playerInfo is
     * cleared, the receiver runs, and then RESTART is broadcast.
     */
    public void deleteAccount(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        callDeletePlayerAPI(new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                SharedPreferences.Editor editor = getLocalStorage().edit();
                editor.remove(getString(R.string.key_player_sn));
                editor.remove(getString(R.string.key_id_token));
                editor.apply();
                playerInfo = null;

                if (receiver != null) {
                    receiver.apiSuccess(apiName, response);
                }

                LocalBroadcastManager.getInstance(Global.this).sendBroadcast(new Intent("com.tortaria.game.RESTART"));
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, unfreezeUi);
    }

    public void loadFriendList(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        callGetFriendListAPI(new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                if (receiver != null) {
                    receiver.apiSuccess(apiName, response);
                }

                // BADGE_CHANGED is sent after the receiver has run.
                LocalBroadcastManager.getInstance(Global.this).sendBroadcast(new Intent("com.tortaria.game.BADGE_CHANGED"));
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, unfreezeUi);
    }

    /**
     * The receiver runs before the diamond update here, so it still sees the old diamond value in
     * playerInfo.
     */
    public void drawCard(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        callDrawCardAPI(new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                if (receiver != null) {
                    receiver.apiSuccess(apiName, response);
                }

                setDiamond(response.optString("diamond"));
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, unfreezeUi);
    }

    public void buyDiamond(String sn, String transId, String token, String currencyType, String currencyQuantity, ApiReceiver receiver, Activity sender, boolean showHud, boolean unfreezeUi) {
        callBuyStoreDiamondNewAPI(sn, transId, token, currencyType, currencyQuantity, new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                setDiamond(response.optString("diamond"));

                if (receiver != null) {
                    receiver.apiSuccess(apiName, response);
                }
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, showHud, unfreezeUi);
    }

    /**
     * The one live HP countdown. It is replaced each time loadCurrentHp succeeds and cleared when
     * it runs out.
     */
    private CountDownTimer hpTimer;
    /**
     * Fetches the current HP and the time to the next point, then runs a countdown that publishes
     * mm:ss every second and fetches again when it ends, so the cycle repeats for as long as the
     * requests succeed. A failure is ignored, and the cycle stops until something calls this
     * again.
     */
    private void loadCurrentHp() {
        callGetPlayerCurrentHpAPI(new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                setHp(response.optString("hp"));
                nextHp = response.optString("next_hp");
                LocalBroadcastManager.getInstance(Global.this).sendBroadcast(new Intent(ACTION_NEXT_HP_CHANGED));

                // The old timer is cancelled first, so only one countdown broadcasts at a time.
                if (hpTimer != null) {
                    hpTimer.cancel();
                    hpTimer = null;
                }

                // Count down timer for next hp
                hpTimer = new CountDownTimer(response.optInt("remaining_time") * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Example: with 125000 ms left the text reads 02:05.
                        SimpleDateFormat durationFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
                        durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));     // a duration, not a local time
                        hpUpdateTime = durationFormat.format(millisUntilFinished);
                        LocalBroadcastManager.getInstance(Global.this).sendBroadcast(new Intent(ACTION_HP_TIMER_COUNT_DOWN));
                    }

                    @Override
                    public void onFinish() {
                        // Cleared before the reload so the next success does not cancel a timer
                        // that has already finished.
                        hpTimer = null;
                        loadCurrentHp();
                    }
                };
                hpTimer.start();
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {

            }
        }, null);
    }

    /**
     * Restores HP: plays the recovery sound, then stores the new diamond and HP values.
     */
    public void recoverFullHp(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        callRestorePlayerHpAPI(new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                playSound(R.raw.hp_recover);
                setDiamond(response.optString("diamond"));
                setHp(response.optString("hp"));
                if (receiver != null) {
                    receiver.apiSuccess(apiName, response);
                }
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, unfreezeUi);
    }

    /**
     * Collects HP for the entry sn and stores the HP total from the reply.
     */
    public void receiveFriendHp(String sn, ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        callGetPlayerHpApi(sn, new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                setHp(response.optString("hp"));

                if (receiver != null) {
                    receiver.apiSuccess(apiName, response);
                }
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, unfreezeUi);
    }

    /**
     * Requests a tip paid with HP (no card serial) and stores the HP value from the reply.
     */
    public void getCandleTip(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        String checkpointSn = getCheckpointSn();
        if (checkpointSn == null) {
            return;
        }

        callGetCheckpointTipAPI(checkpointSn, null, new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                setHp(response.optString("hp"));

                if (receiver != null) {
                    receiver.apiSuccess(apiName, response);
                }
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, unfreezeUi);
    }

    /**
     * Pattern shared by the profile updates. The first call runs with unfreezeUi false so the HUD
     * stays up through the player-info reload, and only the reload clears it. On success the
     * caller gets the first call's name and data, not the reload's. If the first step fails, it
     * clears the HUD itself.
     */
    public void updatePlayerAvatar(String cardSn, ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        callUpdatePlayerAvatarAPI(cardSn, new ApiReceiver() {
            @Override
            public void apiSuccess(String name, JSONObject data) {
                loadPlayerInfo(new ApiReceiver() {
                    @Override
                    public void apiSuccess(String apiName, JSONObject response) {
                        if (receiver != null) {
                            receiver.apiSuccess(name, data);
                        }
                    }

                    @Override
                    public void apiFailed(String apiName, @Nullable JSONObject response) {
                        if (receiver != null) {
                            receiver.apiFailed(name, response);
                        }
                    }
                }, sender, unfreezeUi);
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (unfreezeUi) {
                    unfreezeUI();
                }
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, false);
    }

    public void updatePlayerName(String newName, ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        callUpdatePlayerInfoAPI(newName, new ApiReceiver() {
            @Override
            public void apiSuccess(String name, JSONObject data) {
                loadPlayerInfo(new ApiReceiver() {
                    @Override
                    public void apiSuccess(String apiName, JSONObject response) {
                        if (receiver != null) {
                            receiver.apiSuccess(name, data);
                        }
                    }

                    @Override
                    public void apiFailed(String apiName, @Nullable JSONObject response) {
                        if (receiver != null) {
                            receiver.apiFailed(name, response);
                        }
                    }
                }, sender, unfreezeUi);
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (unfreezeUi) {
                    unfreezeUI();
                }
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, false);
    }

    /**
     * Stores the info object as playerInfo, restarts the HP countdown, refreshes Facebook friends
     * when this is the first load or the Facebook uid changed, then forwards the reply and
     * broadcasts ACTION_PLAYER_INFO_CHANGED.
     */
    public void loadPlayerInfo(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        callGetPlayerInfoAPI(new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                // Refresh friends if player change
                JSONObject newPlayerInfo = response.optJSONObject("info");
                // Compared with the previous playerInfo, so this has to run before the field is
                // replaced.
                boolean willUpdateFriends = false;
                if (playerInfo == null || newPlayerInfo.optString("facebook_uid").equals(playerInfo.optString("facebook_uid")) == false) {
                    willUpdateFriends = true;
                }

                // Set before updateFbFriends, which checks playerInfo and the binding it holds.
                playerInfo = response.optJSONObject("info");

                loadCurrentHp();

                if (willUpdateFriends) {
                    updateFbFriends(null, null, false);
                }

                if (receiver != null) {
                    receiver.apiSuccess(apiName, response);
                }

                LocalBroadcastManager.getInstance(Global.this).sendBroadcast(new Intent(ACTION_PLAYER_INFO_CHANGED));
            }

            @Override
            public void apiFailed(String apiName, JSONObject response) {
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, unfreezeUi);
    }

    /**
     * Registration type: WeChat wins over Facebook when both uids are known; with neither, the
     * player is created as demo.
     */
    public void addPlayer(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        String type;
        if (wechatUid != null) {
            type = "wechat";
        } else if (facebookUid != null) {
            type = "facebook";
        } else {
            type = "demo";
        }

        callAddPlayerAPI(type, newPlayerName, newAvatar, facebookUid, facebookName, facebookPic, wechatUid, wechatName, new ApiReceiver() {
            @Override
            public void apiSuccess(String name, JSONObject data) {
                // Saves the new id token first so later launches can log in, then adopts the
                // access token. That runs the full session load before the caller is told.
                setIdToken(data.optString("id_token"));

                setAccessToken(data.optString("access_token"), new ApiReceiver() {
                    @Override
                    public void apiSuccess(String apiName, JSONObject response) {
                        if (receiver != null) {
                            receiver.apiSuccess(name, data);
                        }
                    }

                    @Override
                    public void apiFailed(String apiName, @Nullable JSONObject response) {
                        if (receiver != null) {
                            receiver.apiFailed(name, response);
                        }
                    }
                }, sender, unfreezeUi);
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (unfreezeUi) {
                    unfreezeUI();
                }
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, false);
    }

    /**
     * Binds the Facebook data gathered by loadFbData, then reloads player info, following the
     * pattern described at updatePlayerAvatar.
     */
    public void connectFb(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        callBindFacebookAccountAPI(facebookUid, facebookName, facebookPic, new ApiReceiver() {
            @Override
            public void apiSuccess(String name, JSONObject data) {
                loadPlayerInfo(new ApiReceiver() {
                    @Override
                    public void apiSuccess(String apiName, JSONObject response) {
                        if (receiver != null) {
                            receiver.apiSuccess(name, data);
                        }
                    }

                    @Override
                    public void apiFailed(String apiName, @Nullable JSONObject response) {
                        if (receiver != null) {
                            receiver.apiFailed(name, response);
                        }
                    }
                }, sender, unfreezeUi);
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (unfreezeUi) {
                    unfreezeUI();
                }
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, false);
    }

    /**
     * Same as connectFb for WeChat, except that the bind call always shows the HUD.
     */
    public void connectWechat(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        callBindWechatAccountAPI(wechatUid, wechatName, new ApiReceiver() {
            @Override
            public void apiSuccess(String name, JSONObject data) {
                loadPlayerInfo(new ApiReceiver() {
                    @Override
                    public void apiSuccess(String apiName, JSONObject response) {
                        if (receiver != null) {
                            receiver.apiSuccess(name, data);
                        }
                    }

                    @Override
                    public void apiFailed(String apiName, @Nullable JSONObject response) {
                        if (receiver != null) {
                            receiver.apiFailed(name, response);
                        }
                    }
                }, sender, unfreezeUi);
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (unfreezeUi) {
                    unfreezeUI();
                }
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, true, false);
    }

    /**
     * Records today's login, then reloads the bonus list. The caller gets the first call's name
     * and data.
     */
    public void addLoginDays(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        callAddPlayerLoginAPI(new ApiReceiver() {
            @Override
            public void apiSuccess(String name, JSONObject data) {
                loadLoginBonus(new ApiReceiver() {
                    @Override
                    public void apiSuccess(String apiName, JSONObject response) {
                        if (receiver != null) {
                            receiver.apiSuccess(name, data);
                        }
                    }

                    @Override
                    public void apiFailed(String apiName, @Nullable JSONObject response) {
                        if (receiver != null) {
                            receiver.apiSuccess(name, data);
                            receiver.apiFailed(name, response);
                        }
                    }
                }, sender, unfreezeUi);
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (unfreezeUi) {
                    unfreezeUI();
                }
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, false);
    }

    /**
     * Loads a checkpoint and prepares it in order: store info, build a shuffled question order,
     * preload word sounds, then deduct the entry HP when deduction_hp is positive. Every step
     * except the last runs with unfreezeUi false, so the HUD stays up throughout and is cleared
     * once, at the end or on the first failure.
     */
    public void loadCheckpointInfo(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        String checkpointSn = getCheckpointSn();
        String levelSn = getLevelSn();
        if (checkpointSn == null) {
            return;
        }

        callGetCheckpointInfoAPI(checkpointSn, levelSn, new ApiReceiver() {
            @Override
            public void apiSuccess(String name, JSONObject data) {
                checkpointInfo = data.optJSONObject("info");
                // A missing deduction_hp reads as 0 and skips the HP step.
                int deductionHp = checkpointInfo.optJSONObject("body").optInt("deduction_hp");

                // Generate random index for current checkpoint question set;
                randomizedQuestionIndex = RandomIndexGenerator.generate(checkpointInfo.optJSONArray("question").length());

                // Preload sound files
                loadWordSounds(new ApiReceiver() {
                    @Override
                    public void apiSuccess(String apiName, JSONObject response) {
                        if (deductionHp > 0) {
                            callDeductPlayerHpAPI(false, checkpointSn, String.valueOf(deductionHp), new ApiReceiver() {
                                @Override
                                public void apiSuccess(String apiName, JSONObject response) {
                                    setHp(response.optString("hp"));
                                    if (receiver != null) {
                                        receiver.apiSuccess(name, data);
                                    }
                                }

                                @Override
                                public void apiFailed(String apiName, @Nullable JSONObject response) {
                                    if (receiver != null) {
                                        receiver.apiFailed(name, response);
                                    }
                                }
                            }, sender, unfreezeUi);
                        } else {
                            // No HP to pay: the HUD is cleared here because no further request
                            // will clear it.
                            if (unfreezeUi) {
                                unfreezeUI();
                            }

                            if (receiver != null) {
                                receiver.apiSuccess(name, data);
                            }
                        }
                    }

                    @Override
                    public void apiFailed(String apiName, @Nullable JSONObject response) {
                        if (unfreezeUi) {
                            unfreezeUI();
                        }

                        if (receiver != null) {
                            receiver.apiFailed(name, response);
                        }
                    }
                }, false);
            }

            @Override
            public void apiFailed(String apiName, JSONObject response) {
                if (unfreezeUi) {
                    unfreezeUI();
                }

                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, false);
    }

    /**
     * Mission counterpart of loadCheckpointInfo, keyed by missionSn. getWordSounds uses the
     * mission's sounds only when checkpointInfo is null; a checkpoint still loaded would supply
     * the sounds instead.
     */
    public void loadMissionInfo(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        callGetMissionInfoAPI(missionSn, new ApiReceiver() {
            @Override
            public void apiSuccess(String name, JSONObject data) {
                missionInfo = data.optJSONObject("info");
                int deductionHp = missionInfo.optJSONObject("body").optInt("deduction_hp");

                // Generate random index for current mission question set;
                randomizedQuestionIndex = RandomIndexGenerator.generate(missionInfo.optJSONArray("question").length());

                // Preload sound files
                loadWordSounds(new ApiReceiver() {
                    @Override
                    public void apiSuccess(String apiName, JSONObject response) {
                        if (deductionHp > 0) {
                            callDeductPlayerHpAPI(true, missionSn, String.valueOf(deductionHp), new ApiReceiver() {
                                @Override
                                public void apiSuccess(String apiName, JSONObject response) {
                                    setHp(response.optString("hp"));
                                    if (receiver != null) {
                                        receiver.apiSuccess(name, data);
                                    }
                                }

                                @Override
                                public void apiFailed(String apiName, @Nullable JSONObject response) {
                                    if (receiver != null) {
                                        receiver.apiFailed(name, response);
                                    }
                                }
                            }, sender, unfreezeUi);
                        } else {
                            if (unfreezeUi) {
                                unfreezeUI();
                            }

                            if (receiver != null) {
                                receiver.apiSuccess(name, data);
                            }
                        }
                    }

                    @Override
                    public void apiFailed(String apiName, @Nullable JSONObject response) {
                        if (unfreezeUi) {
                            unfreezeUI();
                        }

                        if (receiver != null) {
                            receiver.apiFailed(name, response);
                        }
                    }
                }, false);
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (unfreezeUi) {
                    unfreezeUI();
                }

                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, false);
    }

    /**
     * WeChat login, second step: trade the auth code for an access token and openid, then read the
     * user profile. The unionid is stored in wechatUid and in local storage, where getAccessToken
     * reads it on later launches.
     */
    public void loadWechatData(String code, ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        callGetWechatAccessTokenAPI(code, new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                // 獲得Token之後在獲取用戶信息
                String wechatAccessToken = response.optString("access_token");
                String openId = response.optString("openid");

                callGetWechatUserInfoAPI(wechatAccessToken, openId, new ApiReceiver() {
                    @Override
                    public void apiSuccess(String apiName, JSONObject response) {
                        wechatUid = response.optString("unionid");
                        getLocalStorage()
                                .edit()
                                .putString(getString(R.string.key_wechat_uid), wechatUid)
                                .apply();
                        wechatName = response.optString("nickname");

                        if (receiver != null) {
                            receiver.apiSuccess(getString(R.string.wechat_api_get_user_info), response);
                        }
                    }

                    @Override
                    public void apiFailed(String apiName, @Nullable JSONObject response) {
                        if (receiver != null) {
                            receiver.apiFailed(getString(R.string.wechat_api_get_user_info), response);
                        }
                    }
                }, sender, true, unfreezeUi);
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (unfreezeUi) {
                    unfreezeUI();
                }

                if (receiver != null) {
                    receiver.apiFailed(getString(R.string.wechat_api_get_user_info), response);
                }
            }
        }, sender, true, false);
    }

    /**
     * Stores the id token and returns whether it changed; an equal value leaves storage untouched.
     */
    public boolean setIdToken(@NotNull String newIdToken) {
        SharedPreferences localStorage = getLocalStorage();
        String oldIdToken = localStorage.getString(getString(R.string.key_id_token), null);

        if (newIdToken.equals(oldIdToken)) {
            return false;
        }

        SharedPreferences.Editor editor = localStorage.edit();
        editor.putString(getString(R.string.key_id_token), newIdToken);
        editor.apply();
        return true;
    }

    /**
     * Starts a session from the stored id token. Without one, an error dialog leads to a restart.
     * Otherwise the server issues an access token, which setAccessToken adopts before loading the
     * session.
     */
    public void getAccessToken(ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        String idToken = getLocalStorage().getString(getString(R.string.key_id_token), null);

        if (idToken == null) {
            DialogFactory.showErrorDialog(sender, null, () -> LocalBroadcastManager.getInstance(Global.this).sendBroadcast(new Intent("com.tortaria.game.RESTART")));
            return;
        }

        // The current Facebook profile id and the saved WeChat unionid are sent when present.
        callGetPlayerAccesstokenAPI(idToken, getFacebookId(), getLocalStorage().getString(getString(R.string.key_wechat_uid), null), new ApiReceiver() {
            @Override
            public void apiSuccess(String name, JSONObject data) {
                setAccessToken(data.optString("access_token"), new ApiReceiver() {
                    @Override
                    public void apiSuccess(String apiName, JSONObject response) {
                        if (receiver != null) {
                            receiver.apiSuccess(name, data);
                        }
                    }

                    @Override
                    public void apiFailed(String apiName, @Nullable JSONObject response) {
                        if (receiver != null) {
                            receiver.apiFailed(name, response);
                        }
                    }
                }, sender, unfreezeUi);
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                if (unfreezeUi) {
                    unfreezeUI();
                }

                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, false);
    }

    /**
     * Three cases. Null clears the token and, if one was set, broadcasts RESTART and returns true.
     * An unchanged token only reports success. A new token is stored, BADGE_CHANGED is sent, and
     * three loads run in parallel: player info, country list and login days; the receiver hears
     * once, after all three, with success only if all succeeded. The first two cases call the
     * receiver without a null check.
     */
    public boolean setAccessToken(@Nullable String newAccessToken, ApiReceiver receiver, Activity sender, boolean unfreezeUi) {
        String eventName = getString(R.string.set_access_token);
        if (newAccessToken == null) {
            // Access is null
            boolean reLogin = accessToken != null;
            accessToken = null;
            receiver.apiSuccess(eventName, null);

            if (reLogin) {
                LocalBroadcastManager.getInstance(Global.this).sendBroadcast(new Intent("com.tortaria.game.RESTART"));
            }

            return reLogin;
        } else if (newAccessToken.equals(accessToken)) {
            // API SUCCESS
            receiver.apiSuccess(eventName, null);
            return false;
        } else {
            // Stored before the loads start, because each of them reads accessToken through
            // getAccessTokenOrShowWarning.
            accessToken = newAccessToken;
            LocalBroadcastManager.getInstance(Global.this).sendBroadcast(new Intent("com.tortaria.game.BADGE_CHANGED"));

            // Task names are the API names that each load reports back, so notifyTaskFinished can
            // match them.
            MultiTaskManager loadingManager = new MultiTaskManager();

            loadingManager.listener = (isSuccess, debugMessage) -> {
                // All loading finished

                if (unfreezeUi) {
                    unfreezeUI();
                }

                if (receiver == null) {
                    return;
                }
                // isSuccess and debugMessage come from the task manager's combined outcome of the
                // three loads.
                if (isSuccess) {
                    receiver.apiSuccess(eventName, null);
                } else {
                    receiver.apiFailed(eventName, JSONGenerator.errorResponseWithMessage(debugMessage));
                }
            };

            // Create tasks
            loadingManager.add(getString(R.string.api_get_player_info));
            loadingManager.add(getString(R.string.api_get_country_list));
            loadingManager.add(getString(R.string.api_add_player_login));

            // The loads run with unfreezeUi false; only the combined listener above clears the
            // HUD.
            loadPlayerInfo(new ApiReceiver() {
                @Override
                public void apiSuccess(String apiName, JSONObject response) {
                    loadingManager.notifyTaskFinished(apiName, true, null);
                }

                @Override
                public void apiFailed(String apiName, @Nullable JSONObject response) {
                    String message = response == null ? null : response.optString("message");
                    loadingManager.notifyTaskFinished(apiName, false, message);
                }
            }, sender, false);
            loadCountryList(new ApiReceiver() {
                @Override
                public void apiSuccess(String apiName, JSONObject response) {
                    loadingManager.notifyTaskFinished(apiName, true, null);
                }

                @Override
                public void apiFailed(String apiName, @Nullable JSONObject response) {
                    String message = response == null ? null : response.optString("message");
                    loadingManager.notifyTaskFinished(apiName, false, message);
                }
            }, sender, false);
            addLoginDays(new ApiReceiver() {
                @Override
                public void apiSuccess(String apiName, JSONObject response) {
                    loadingManager.notifyTaskFinished(apiName, true, null);
                }

                @Override
                public void apiFailed(String apiName, @Nullable JSONObject response) {
                    String message = response == null ? null : response.optString("message");
                    loadingManager.notifyTaskFinished(apiName, false, message);
                }
            }, sender, false);

            // Registers the device without a receiver or sender, so its outcome does not affect
            // the combined result.
            callAddPlayerDeviceAPI(null, null, false, false);

            return true;
        }
    }

    /**
     * Writes the server's diamond value into playerInfo and broadcasts ACTION_DIAMOND_CHANGED, but
     * only when it differs from the stored one; before login this does nothing. An empty string
     * from a reply without a diamond field is stored like any other value.
     */
    private void setDiamond(String newValue) {
        if (playerInfo == null || playerInfo.optString("diamond").equals(newValue)) {
            return;
        }

        try {
            playerInfo.putOpt("diamond", newValue);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_DIAMOND_CHANGED));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as setDiamond for the HP key, plus a restart of the HP countdown. The reply to that
     * restart calls setHp again, which returns early here when the value is unchanged, so the
     * reload does not repeat.
     */
    private void setHp(String newValue) {
        if (playerInfo == null || playerInfo.optString("HP").equals(newValue)) {
            return;
        }

        try {
            playerInfo.putOpt("HP", newValue);
            LocalBroadcastManager.getInstance(Global.this).sendBroadcast(new Intent(ACTION_HP_CHANGED));
            loadCurrentHp();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 before login. Otherwise it parses the stored HP string, which throws
     * NumberFormatException if the string is empty or not a number.
     */
    public int getHp() {
        if (playerInfo == null) {
            return 0;
        }

        return Integer.valueOf(playerInfo.optString("HP"));
    }

    /**
     * Reads the Facebook SDK's cached profile; null when nobody is logged in to Facebook.
     */
    @Nullable private String getFacebookId() {
        Profile profile = Profile.getCurrentProfile();
        if (profile == null) {
            return null;
        }

        return profile.getId();
    }

    /**
     * A stored id token, not an access token, marks the device as registered.
     */
    public boolean isPlayerRegistered() {
        String idToken = getLocalStorage().getString(getString(R.string.key_id_token), null);
        return idToken != null;
    }

    /**
     * Binding is read from playerInfo: any non-empty uid counts.
     */
    public boolean isFbBound() {
        return playerInfo != null && (playerInfo.optString("facebook_uid").isEmpty() == false);
    }

    public boolean isWechatBound() {
        return playerInfo != null && (playerInfo.optString("wechat_uid").isEmpty() == false);
    }

    /**
     * The castle is the last island of the current country; -1 or a missing list never counts.
     */
    public boolean isInCastle() {
        return islandIndex >= 0 && islandList != null && islandIndex == islandList.length() - 1;
    }

    /**
     * Boss stages are the castle and any ethnic whose name equals the fixed guardian-stage name.
     */
    public boolean isInBossStage() {
        return isInCastle() || getCurrentEthnic() != null && getCurrentEthnic().optString("name").equals("守護者關");
    }

    /**
     * Smaller level indexes add features: below 3 a timer, below 2 scoring, and at 0 abilities;
     * boss stages have all three.
     */
    public boolean isInTimerStage() {
        return isInBossStage() || levelIndex < 3;
    }

    public boolean isInScoreStage() {
        return isInBossStage() || levelIndex < 2;
    }

    public boolean canUseAbility() {
        return isInBossStage() || levelIndex == 0;
    }

    /**
     * The HUD field also serves as the freeze flag.
     */
    public boolean isUiFrozen() {
        return hud != null;
    }

    //region Loading HUD
    private KProgressHUD hud;

    /**
     * Shows one non-cancellable HUD at a time. A second freeze is ignored, so nested calls need
     * only one unfreeze. Errors while showing are swallowed and leave hud null.
     */
    public void freezeUI(Activity sender) {
        if (hud != null) {
            // The HUD is already being shown
            return;
        } else {
            try {
                hud = KProgressHUD.create(sender)
                        .setCancellable(false)
                        .show();
            } catch (Exception e) {
                // Ignored
            }
        }
    }

    /**
     * Does nothing without a HUD. Dismissal errors are ignored and the field is cleared either
     * way, so the next freeze can show a new HUD.
     */
    public void unfreezeUI() {

        if (hud == null) {
            return;
        }

        try {
            hud.dismiss();
        } catch (Exception e) {
            // Ignored
        }

        hud = null;
    }
    //endregion

    public boolean isUppercase() {
        // Uppercase defaults to off and red vowels to on when never set.
        return getLocalStorage().getBoolean(getString(R.string.key_uppercase), false);
    }

    public boolean isRedVowels() {
        return getLocalStorage().getBoolean(getString(R.string.key_red_vowels), true);
    }

    /**
     * Mission mode is inferred from the absence of checkpointInfo, not from the presence of
     * missionInfo.
     */
    public boolean isGameMission() {
        return checkpointInfo == null;
    }

    /**
     * Inverted reading of the is_debug_mode resource; the log and debug-flag checks negate it
     * again.
     */
    public boolean isNotDebugMode() {
        return getResources().getBoolean(R.bool.is_debug_mode) == false;
    }

    /**
     * These switches take effect only in debug builds; in release they read false whatever is
     * stored.
     */
    public boolean isFreeEnter() {
        return isNotDebugMode() == false && getLocalStorage().getBoolean(getString(R.string.key_free_enter), false);
    }

    public boolean canSkipAnim() {
        return isNotDebugMode() == false && getLocalStorage().getBoolean(getString(R.string.key_skip_anim), false);
    }

    public boolean canDeleteAccount() {
        return isNotDebugMode() == false && getLocalStorage().getBoolean(getString(R.string.key_delete_account), false);
    }

    public boolean isExCandle() {
        return isNotDebugMode() == false && getLocalStorage().getBoolean(getString(R.string.key_ex_candle), false);
    }

    /**
     * The easy level is index 3 outside boss stages. It is the only case in which mid sounds are
     * loaded and played.
     */
    public boolean isInEasyLevel() {
        return levelIndex == 3 && !isInBossStage();
    }
    //endregion

    //region Sound controller
    private int currentBgmRes = -1;
    /**
     * Looping background music player; currentBgmRes holds its resource id, or -1 after stopBgm.
     */
    @Nullable private MediaPlayer bgmPlayer;
    /**
     * Holds each short sound's player from start until completion, keeping it referenced while it
     * plays.
     */
    private ArrayList<MediaPlayer> soundPlayers = new ArrayList<>();

    /**
     * The same track without force only resumes a paused player. A different track, or force,
     * stops the current one and builds a new player.
     */
    public void playBgm(int bgm, boolean force) {
        if (bgm == currentBgmRes && !force) {
            // Did not change

            if (bgmPlayer != null && !bgmPlayer.isPlaying()) {
                bgmPlayer.start();
            }

            return;
        }

        // Current bgm is not playing or will change
        // Stop current bgm
        if (bgmPlayer != null && bgmPlayer.isPlaying()) {
            bgmPlayer.stop();
        }

        _playBgm(bgm);
    }

    /**
     * Releases the previous player before creating one for the new resource; this is the only
     * place a music player is created.
     */
    private void _playBgm(int bgm) {
        if (bgmPlayer != null) {
            bgmPlayer.release();
            bgmPlayer = null;
        }

        bgmPlayer = MediaPlayer.create(this, bgm);

        bgmPlayer.setLooping(true);

        currentBgmRes = bgm;

        bgmPlayer.start();
    }

    public void pauseBgm() {
        if (bgmPlayer != null && bgmPlayer.isPlaying()) {
            bgmPlayer.pause();
        }
    }

    public void resumeBgm() {
        if (bgmPlayer != null && !bgmPlayer.isPlaying()) {
            bgmPlayer.start();
        }
    }

    /**
     * A stopped MediaPlayer cannot start again without being prepared, so currentBgmRes is reset
     * to make the next playBgm build a new player instead of resuming this one.
     */
    public void stopBgm() {
        if (bgmPlayer != null) {
            bgmPlayer.stop();
        }
        currentBgmRes = -1;
    }

    /**
     * Skipped when the sound-off setting is on. Each call gets its own player so sounds can
     * overlap, and the completion listener releases and drops it.
     */
    public void playSound(int resId) {
        // Do not play if sound off
        if (getLocalStorage().getBoolean(getString(R.string.key_sound_off), false)) {
            return;
        }

        MediaPlayer mediaPlayer = MediaPlayer.create(this, resId);
        soundPlayers.add(mediaPlayer);
        mediaPlayer.setOnCompletionListener(player -> {
            player.setOnCompletionListener(null);
            player.stop();
            player.release();
            soundPlayers.remove(player);
        });

        mediaPlayer.start();
    }

    /**
     * Returns the sound URLs of the loaded mission or checkpoint. In the easy level the mid sounds
     * follow the word sounds, one per question, which playWordSound relies on when it adds an
     * offset. The append writes into the JSONArray held by checkpointInfo.
     */
    public ArrayList<String> getWordSounds() {
        ArrayList<String> ret = new ArrayList<>();
        JSONArray sounds = (isGameMission() ? missionInfo : checkpointInfo).optJSONArray("sound");

        // Append mid sound to the end of the list.
        if (!isGameMission() && isInEasyLevel()) {
            JSONArray midSounds = checkpointInfo.optJSONArray("mid_sound");
            for (int i = 0; i < midSounds.length(); ++i) {
                sounds.put(midSounds.optString(i));
            }
        }

        for (int i = 0; i < sounds.length(); ++i) {
            ret.add(sounds.optString(i));
        }

        return ret;
    }

    /**
     * Player for the current word or mid sound; replaced on each playWordSound.
     */
    private MediaPlayer wordPlayer;

    /// Prevent duplicate sound play.
    /// Maps sound index -> sound no duplicate index
    private SparseIntArray wordNoDuplicateMap = new SparseIntArray();
    /// Maps sound no duplicate index -> Uri
    private SparseArray<Uri> wordSoundFiles = new SparseArray<>();
    /// Map download id to sound index
    private LongSparseArray<Integer> wordRequestMap = new LongSparseArray<>();
    /**
     * Tracks one task per unique sound file; reset by every loadWordSounds.
     */
    private MultiTaskManager wordSoundTaskManager = new MultiTaskManager();

    /**
     * Fetches the current sound list into the app's external Downloads folder. Duplicate URLs are
     * fetched once: wordNoDuplicateMap maps each sound index to its unique index, wordSoundFiles
     * holds the local Uri per unique index, and wordRequestMap maps DownloadManager ids back to
     * unique indexes. The receiver hears once, when every file is present or the timeout ends the
     * wait.
     */
    public void loadWordSounds(ApiReceiver receiver, boolean unfreezeUi) {
        wordNoDuplicateMap.clear();
        wordRequestMap.clear();
        wordSoundFiles.clear();
        // All three maps, the listener and the tasks are cleared before the new list is built.
        wordSoundTaskManager.listener = null;
        wordSoundTaskManager.reset();

        // Preload sound files
        ArrayList<String> soundUriStrings = getWordSounds();

        // Prepare download list
        ArrayList<String> noDuplicateUriStrings = new ArrayList<>();
        for (int i = 0; i < soundUriStrings.size(); ++i) {
            // mapped to index order not uri list order
            String s = soundUriStrings.get(i);
            // Only .mp3 entries are loaded; other indexes get no mapping and play nothing.
            // Example: [a.mp3, b.mp3, a.mp3, c.wav] maps 0 to 0, 1 to 1 and 2 to 0, leaves 3 out,
            // and fetches a and b as sound_0 and sound_1.
            if (s.endsWith(".mp3")) {
                int duplicateIndex = noDuplicateUriStrings.indexOf(s);
                if (duplicateIndex != -1) {
                    wordNoDuplicateMap.put(i, duplicateIndex);
                } else {
                    wordNoDuplicateMap.put(i, noDuplicateUriStrings.size());
                    noDuplicateUriStrings.add(s);
                }
            }
        }

        // Handler bound to the calling thread's looper, used for the timeout below. The listener
        // removes its callbacks once loading finishes.
        Handler handler = new Handler();

        wordSoundTaskManager.listener = (isSuccess, debugMessage) -> {
            // All loading finished

            handler.removeCallbacksAndMessages(null);

            if (unfreezeUi) {
                unfreezeUI();
            }

            if (receiver == null) {
                return;
            }
            if (isSuccess) {
                receiver.apiSuccess(getString(R.string.load_word_sound), null);
            } else {
                receiver.apiFailed(getString(R.string.load_word_sound), JSONGenerator.errorResponseWithMessage(debugMessage));
            }
        };

        for (int i = 0; i < noDuplicateUriStrings.size(); ++i) {
            wordSoundTaskManager.add("sound_" + i);
        }

        // Forcefully finish the task in case something goes wrong
        handler.postDelayed(() -> {
            // After word_sound_preload_waiting seconds, every task still open is marked failed
            // with a message, so the load can finish.
            for (String t : wordSoundTaskManager.getUnfinishedTask()) {
                wordSoundTaskManager.notifyTaskFinished(t, false, t + getString(R.string.loading_fail));
            }
        }, getResources().getInteger(R.integer.word_sound_preload_waiting) * 1000);

        for (int i = 0; i < noDuplicateUriStrings.size(); ++i) {
            String s = noDuplicateUriStrings.get(i);

            Uri uri = Uri.parse(s);

            // Get file name
            String fileName = uri.getLastPathSegment();
            // A URL without a path segment is skipped, and its task is left for the timeout to
            // fail.
            if (fileName == null) {
                continue;
            }

            // Check if file exists
            File downloadFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
            Uri downloadUri = Uri.fromFile(downloadFile);

            // A file present from an earlier run is used directly, and its task completes at once.
            if (downloadFile.exists()) {
                wordSoundFiles.put(i, downloadUri);
                wordSoundTaskManager.notifyTaskFinished("sound_" + i, true, null);
            } else {
                // Download file
                DownloadManager.Request request = new DownloadManager.Request(uri)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                        .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager downloadManager = getDownloadManager();
                // The download runs in the system DownloadManager; DownloadReceiver later passes
                // its id to downloadFinished.
                long id = downloadManager.enqueue(request);
                // Map id to index
                wordRequestMap.put(id, i);
            }
        }
    }

    /**
     * Plays the sound for the current question, or its mid sound when isMidQuestion is set. The
     * completion always runs: after playback, or at once when there is no sound, no file or no
     * player. Example: with 10 questions, the mid sound of real question 4 is sound index 14.
     */
    public void playWordSound(boolean isMidQuestion, @Nullable Runnable completion) {
        int realQuestionIndex = getRealQuestionIndex();
        if (isMidQuestion) {
            // Mid sounds exist only in the easy level; elsewhere the call completes at once.
            if (isInEasyLevel() == false) {
                if (completion != null) {
                    completion.run();
                }
                return;
            } else {
                // word sounds count = mid sounds count
                realQuestionIndex += randomizedQuestionIndex.size();
            }
        }

        // Get sound index
        int soundIndex = wordNoDuplicateMap.get(realQuestionIndex, -1);
        // No mapping means the entry was not an mp3 or does not exist.
        if (soundIndex == -1) {
            if (completion != null) {
                completion.run();
            }
            return;
        }

        // Null while a download is unfinished, or when DownloadManager reported no file for it.
        Uri uri = wordSoundFiles.get(soundIndex);

        if (uri == null) {
            if (completion != null) {
                completion.run();
            }
            return;
        }

        // The previous player's completion is detached before the player is stopped, so its
        // callback never fires for the replaced sound.
        if (wordPlayer != null) {
            // Discard the playing task
            cancelWordSound(true);
            wordPlayer.stop();
            wordPlayer.release();
            wordPlayer = null;
        }

        wordPlayer = MediaPlayer.create(this, uri);

        // MediaPlayer.create returns null when the file cannot be opened.
        if (wordPlayer == null) {
            // The player could not be created
            if (completion != null) {
                completion.run();
            }
            return;
        }

        if (completion != null) {
            wordPlayer.setOnCompletionListener(mediaPlayer -> {
                completion.run();
            });
        }

        wordPlayer.start();
    }

    /**
     * Always detaches the completion so it will not fire. With cleanCompletion the sound is also
     * paused; otherwise it keeps playing to its end.
     */
    public void cancelWordSound(boolean cleanCompletion) {
        if (wordPlayer == null) {
            return;
        }

        if (cleanCompletion) {
            wordPlayer.pause();
        }
        wordPlayer.setOnCompletionListener(null);
    }
    //endregion

    //region Show video

    public void showVideo(Activity sender, String path, boolean isYoutube, boolean mustSeeOnce) {
        // Started for result with REQUEST_SHOW_VIDEO so the sender is told when the video screen
        // returns.
        sender.startActivityForResult(videoIntent(path, isYoutube, mustSeeOnce), REQUEST_SHOW_VIDEO);
    }

    /** The intent that plays a video; a fragment that waits for the video's end starts it itself. */
    public Intent videoIntent(String path, boolean isYoutube, boolean mustSeeOnce) {
        // Extras read by ActivityVideo: path, is_youtube and must_see_once.
        Intent i = new Intent(this, ActivityVideo.class);
        i.putExtra("path", path);
        i.putExtra("is_youtube", isYoutube);
        i.putExtra("must_see_once", mustSeeOnce);
        return i;
    }
    //endregion

    public void shareImage(Activity sender, Bitmap image, String title) {
        // CompressImageTask produces a file from the bitmap, which is then shared through the
        // FileProvider authority; the authority must match the provider this app declares. A null
        // result ends the share silently.
        CompressImageTask task = new CompressImageTask(result -> {
            if (result == null) {
                return;
            }
            // Get file path
            Uri uri = FileProvider.getUriForFile(sender, "com.tortaria.fileprovider", result);

            // Share
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The read permission lets the receiving app open the content Uri.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sender.startActivity(Intent.createChooser(shareIntent, title));
        });
        task.execute(sender, image);
    }

    //region Download
    public static class DownloadReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives id 0, which matches no recorded download and is ignored.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            // The static receiver reaches the live instance through the application context.
            Global.getInstance(context).downloadFinished(id);
        }
    }

    /**
     * Marks a word sound's task done and records its local Uri. Ids from other downloads, or from
     * an earlier load whose maps were cleared, are ignored.
     */
    private void downloadFinished(long id) {
        Integer index = wordRequestMap.get(id);

        if (index == null) {
            // Not a word sound
            return;
        }

        DownloadManager downloadManager = getDownloadManager();
        // getUriForDownloadedFile returns null for an unsuccessful download. The task still counts
        // as finished, and playWordSound then plays nothing for it.
        Uri uri = downloadManager.getUriForDownloadedFile(id);
        wordSoundFiles.put(index, uri);
        wordSoundTaskManager.notifyTaskFinished("sound_" + index, true, null);
    }

    private DownloadManager getDownloadManager() {
        return (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }
    //endregion

    //region Wechat Pay
    public void startWechatOrder(String diamondProductSn, String transId, final ApiReceiver receiver, Activity sender, boolean showHud, boolean unfreezeUi) {
        // Get order information
        wechatPayActivity = sender;
        // WeChat Pay, first step: the server creates the order. A reply without info fails.
        // Otherwise the sandbox flag, trade number and receiver are stored for
        // notifyWechatPayFinish, and the pay request is handed to the WeChat app.
        callWechatUnfiedorderAPI(diamondProductSn, transId, new ApiReceiver() {
            @Override
            public void apiSuccess(String apiName, JSONObject response) {
                JSONObject info = response.optJSONObject("info");
                if (info == null) {
                    wechatPayActivity = null;
                    if (receiver != null) {
                        receiver.apiFailed(apiName, response);
                    }
                    return;
                }

                // Check if sandbox is enabled.
                if (info.optInt("wechat_sandbox") == 1) {
                    isWechatPaySandbox = true;
                } else {
                    isWechatPaySandbox = false;
                }
                Log.d(getString(R.string.debug_tag), "isWechatPaySandbox = " + isWechatPaySandbox);

                wechatPayOutTradeNo = info.optString("out_trade_no");
                // The receiver is stored only once the order exists, so earlier failures are
                // reported through the direct receiver call.
                wechatPayReceiver = receiver;
                sendWechatPayRequest(
                        info.optString("appid"),
                        info.optString("partnerid"),
                        info.optString("prepayid"),
                        info.optString("package"),
                        info.optString("noncestr"),
                        info.optString("timestamp"),
                        info.optString("sign")
                );
            }

            @Override
            public void apiFailed(String apiName, @Nullable JSONObject response) {
                wechatPayActivity = null;
                if (receiver != null) {
                    receiver.apiFailed(apiName, response);
                }
            }
        }, sender, showHud, unfreezeUi);
    }

    /**
     * Fields from the order reply are copied into the PayReq unchanged; only the debug text is
     * built alongside them.
     */
    private void sendWechatPayRequest(String appId, String partnerId, String prepayId, String packageValue, String nonceStr, String timeStamp, String sign) {
        StringBuilder sb = new StringBuilder();
        sb.append("微信支付傳給接口參數:\n")
                .append("appid: ")
                .append(appId)
                .append("\n")
                .append("partnerid: ")
                .append(partnerId)
                .append("\n")
                .append("prepayid: ")
                .append(prepayId)
                .append("\n")
                .append("package: ")
                .append(packageValue)
                .append("\n")
                .append("noncestr: ")
                .append(nonceStr)
                .append("\n")
                .append("sign: ")
                .append(sign);
        wechatPayDebugMessage = sb.toString();

        PayReq request = new PayReq();
        request.appId = appId;
        request.partnerId = partnerId;
        request.prepayId = prepayId;
        request.packageValue = packageValue;
        request.nonceStr = nonceStr;
        request.timeStamp = timeStamp;
        request.sign = sign;
        // A false sendReq means the request never left the app. It is reported with
        // WECHAT_CODE_NOT_INSTALLED, and no notifyWechatPayFinish follows.
        if (wechatApi.sendReq(request) == false) {
            if (wechatPayReceiver != null) {
                wechatPayReceiver.apiFailed(getString(R.string.wechat_api_pay), JSONGenerator.errorResponseWithCode(WECHAT_CODE_NOT_INSTALLED));
            }
        }
    }

    /**
     * Handles the WeChat app's pay result. Success, or any result in sandbox, leads to an order
     * query, where the server's diamond_target becomes the new total and ACTION_BUY_DIAMOND
     * carries diamond_qty. A cancel fails with USER_CANCEL, and other errors fail with the message
     * followed by errStr.
     */
    public void notifyWechatPayFinish(@NotNull PayResp resp) {
        JSONObject errorResponse = new JSONObject();
        boolean success = false;

        if (isWechatPaySandbox) {

            success = true;
        } else {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    success = true;
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    errorResponse = JSONGenerator.errorResponseWithCode(USER_CANCEL);
                    break;
                default:
                    errorResponse = JSONGenerator.errorResponseWithMessage(getString(R.string.msg_wechat_pay_fail) + resp.errStr);
                    break;
            }
        }

        if (success) {
            // Query order status
            callWechatOrderQueryAPI(wechatPayOutTradeNo, new ApiReceiver() {
                @Override
                public void apiSuccess(String apiName, JSONObject response) {
                    setDiamond(response.optString("diamond_target"));
                    Intent intent = new Intent(ACTION_BUY_DIAMOND);
                    intent.putExtra(ARG_BUY_DIAMOND, response.optInt("diamond_qty"));
                    intent.putExtra(ARG_IS_RETRIEVE, false);
                    LocalBroadcastManager.getInstance(Global.this).sendBroadcast(intent);

                    if (wechatPayReceiver != null) {
                        wechatPayReceiver.apiSuccess(getString(R.string.wechat_api_pay), response);
                    }
                }

                @Override
                public void apiFailed(String apiName, @Nullable JSONObject response) {
                    if (wechatPayReceiver != null) {
                        wechatPayReceiver.apiFailed(getString(R.string.wechat_api_pay), response);
                    }
                }
            }, wechatPayActivity, true, true);
        } else {
            if (wechatPayReceiver != null) {
                wechatPayReceiver.apiFailed(getString(R.string.wechat_api_pay), errorResponse);
            }
        }

        // Cleared after the query was sent; the query already took the activity as its sender.
        wechatPayActivity = null;
    }
    //endregion

    //region Debug tools
    @Override
    public void uncaughtException(@NotNull Thread t, @NotNull Throwable e) {
        // Crash report: stack trace, whether a checkpoint or mission was loaded and, if so, the
        // question indexes, then the last ten API log blocks. The report goes to the
        // ACTION_SEND_LOG activity together with the access token, and then the process exits.
        StringBuilder builder = new StringBuilder();

        builder.append("======== Uncatched Exception =========\n")
                .append("Time: ")
                .append(Calendar.getInstance().getTime().toString())
                .append("\n")
                .append("Message: \n")
                .append(Log.getStackTraceString(e));

        builder.append("======== Game Status ========\n")
                .append("Checkpoint Info: ")
                .append(checkpointInfo == null ? "null" : "not null")
                .append("\n")
                .append("Mission Info: ")
                .append(missionInfo == null ? "null" : "not null")
                .append("\n");
        if (checkpointInfo != null || missionInfo != null) {
            builder.append("Question Index: ")
                    .append(questionIndex)
                    .append("\n")
                    .append("Real Question Index (Randomized): ")
                    .append(getRealQuestionIndex())
                    .append("\n");
        }

        builder.append("======== API Log ========");
        for (String l : apiLog) {
            builder.append("\n")
                    .append(l);
        }

        Intent i = new Intent(ACTION_SEND_LOG);
        // NEW_TASK is required when an activity is started from the application context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("info", builder.toString());
        if(accessToken != null){
            i.putExtra("player_sn", accessToken);
        }
        startActivity(i);

        // Exits with status 1 so the crashed process does not continue; no earlier default handler
        // is called.
        System.exit(1);
    }
    //endregion
}
