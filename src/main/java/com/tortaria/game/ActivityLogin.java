/*
 * Startup gate that runs before the main screen. onCreate asks for storage permission on Android
 * 6.0 and later, and showDebugOrForward can show a debug dialog before goToNextPage branches on
 * Global's registration flag. Registered players trigger an access-token request, and its
 * apiSuccess opens ActivityMain. Other players first see the intro video, and its result in
 * onActivityResult runs the registration check again. On an "INVALID" token error the stored
 * player sn and id_token are removed before the error dialog restarts the check at goToNextPage.
 */
package com.tortaria.game;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tortaria.game.activities.BasicActivity;
import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;

import org.json.JSONObject;

public class ActivityLogin extends BasicActivity implements ApiReceiver {

    /**
     * Request code handed to requestPermissions; onRequestPermissionsResult does not compare it,
     * so any permission result is handled the same way.
     */
    private static final int REQUEST_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launcher start that lands on an instance that is not the task root finishes at once,
        // and the permission and navigation steps below are skipped for it.
        if (!isTaskRoot() &&
                getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) &&
                getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }

        // Runtime permissions exist only from API 23; older versions grant them at install time,
        // so the flow continues directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermission();                           //runtime permissions: request storage permission
        } else {
            showDebugOrForward();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestPermission() {
        requestPermissions(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, REQUEST_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  @NonNull String[] permissions,  @NonNull int[] grantResults) {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);        //get permission result

        // Only the first result is read, since only one permission is requested. An empty result
        // array counts as a denial.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            showDebugOrForward();
        }else{
            // requestPermission needs API 23, so below that the flow continues without the retry
            // dialog. When the dialog is shown, its action asks again, and a denial loops back
            // here until the user grants.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                DialogFactory.showErrorDialog(ActivityLogin.this, getString(R.string.permission_hint), new Runnable() {
                    @Override
                    public void run() {
                        requestPermission();
                    }
                });                                                                                    //no permission; show error dialog
            } else {
                showDebugOrForward();
            }
        }
    }

    private void showDebugOrForward() {//debug mode message or forward to nextpage
        // The debug flag is a boolean resource; after the debug dialog, its callback continues to
        // the same goToNextPage.
        if(getResources().getBoolean(R.bool.is_debug_mode)){
            DialogFactory.showDebugModeDialog(ActivityLogin.this, () -> goToNextPage());
        }else{
            goToNextPage();
        }
    }

    private void goToNextPage() {
        // A registered player goes straight to the token request; anyone else gets the intro video
        // first.
        if (Global.getInstance(this).isPlayerRegistered()) {
            goToMainPage();
        } else {
            goToIntroVideo();
        }
    }

    private void goToMainPage() {                                                                 //check player registered every time before going to main page
        // The registration check is repeated because this is also reached after the intro video.
        // When registered, the main page opens only later from apiSuccess, once the token reply
        // arrives; otherwise it opens directly.
        if(Global.getInstance(this).isPlayerRegistered()){
            Global.getInstance(this).getAccessToken(this, this, true);                            //registered; get accessToken, which triggers the mainpage
        }else{
            showMainPage();
        }
    }

    private void goToIntroVideo(){                                                                //not registered; play intro video first
        // The raw intro resource is turned into a playable path for Global.showVideo. Playback
        // returns through onActivityResult with REQUEST_SHOW_VIDEO.
        String introVideoPath = AppResource.getResPath(this, R.raw.app_intro);
        Global.getInstance(this).showVideo(this, introVideoPath, false, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,  @Nullable Intent data) {   //video playback return
        // Other request codes are ignored. resultCode and data are not read, so a cancelled or
        // finished video proceeds the same way.
        if(requestCode == Global.REQUEST_SHOW_VIDEO){
            goToMainPage();                                                                       //video finish; check is register and go
        }
    }

    @Override
    public void apiSuccess(String tag, JSONObject data) {                                     //access token received
        // Only the access-token reply leads to the main page; replies under other tags do nothing
        // here.
        if(tag.equals(getString(R.string.api_get_player_access_token))){
            showMainPage();
        }
    }

    @Override
    public void apiFailed(String tag, JSONObject error) {
        // Only the "INVALID" code clears the stored keys; other error codes leave them in place.
        // apply updates the in-memory preferences at once and writes to disk in the background.
        if(error.optString("code").equals("INVALID")){                                            //invalid token; remove stored player sn and id_token
            SharedPreferences.Editor editor = Global.getInstance(this).getLocalStorage().edit();
            editor.remove(getString(R.string.key_player_sn));
            editor.remove(getString(R.string.key_id_token));
            editor.apply();
        }

        // The dialog is shown for every failure, and its action restarts the whole branch from
        // goToNextPage.
        DialogFactory.showErrorDialogJSON(this, error,new Runnable() {
            @Override
            public void run() {
                goToNextPage();                                                                   //after the dialog, start the check again
            }
        });
    }

    private void showMainPage(){
        // Finishing removes this activity from the back stack, so Back from ActivityMain does not
        // return to the login flow.
        startActivity(new Intent(this, ActivityMain.class));
        finish();  //finish this activity and go to ActivityMain
    }
}
