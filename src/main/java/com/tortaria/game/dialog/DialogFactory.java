/*
 * Builds and shows the game's styled AlertDialogs from layout resources and returns them, or null
 * when there is no activity. Most public methods go through the private showDialog. It inflates a
 * layout, hides the window frame, fills tv_title and tv_message, and wires the X button. It also
 * sends clicks on dialog_btn_1, dialog_btn_2 and dialog_btn_3 to a DialogListener, whose
 * onBtnClick receives the clicked view's id. Callers then adjust the returned dialog, such as
 * button images, hidden rows or reward numbers, after it is already on screen. The full image,
 * debug and word settings dialogs skip showDialog and wire their own buttons; the last two read
 * and write the shared Global settings.
 */
package com.tortaria.game.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.tortaria.game.Global;
import com.tortaria.game.R;
import com.tortaria.game.libs.AppResource;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class DialogFactory {
    /**
     * Receives the result of showInputDialog: onInputFinish gets the text when the first button
     * accepts it, and onCancel runs when the dialog is cancelled.
     */
    public interface InputDialogCallback {
        void onInputFinish(@Nullable String inputText);
        void onCancel();
    }

    /**
     * The implementation of showDialog(...)
     * @param activity The hosting activity.
     * @param layoutId The id of the dialog layout.
     * @param title The string of the title.
     * @param message The string of the message.
     * @param listener The events listener.
     * @param userCancel true if user can cancel the dialog.
     * @return The alert dialog created, or null for error.
     */
    @Contract("null, _, _, _, _, _ -> null")
    private static AlertDialog showDialog(@Nullable Activity activity, int layoutId, String title,
                                          String message, DialogListener listener, boolean userCancel) {
        if (activity == null) return null;

        // The cancel listener is set on the builder before show(), so it fires for the back key
        // and for any later cancel() call, including the X button's; dismiss() does not trigger
        // it.
        final var builder = new AlertDialog.Builder(activity)
                .setView(layoutId)
                .setCancelable(userCancel)
                .setOnCancelListener(dialog -> {
                    if (listener != null) listener.onCancel((AlertDialog) dialog);
                });
        // show() creates the window and inflates the layout, so the findViewById lookups below
        // only find views after this call; each lookup may return null when the layout lacks that
        // id.
        AlertDialog alertDialog = builder.show();

        // Hide the box border.
        if(alertDialog.getWindow() != null) {
            // The transparent window background leaves the layout's own artwork as the only
            // visible frame.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        AppCompatTextView tv_title = alertDialog.findViewById(R.id.tv_title);
        // A null or empty title keeps whatever text the layout already holds; the same rule
        // applies to the message below.
        if (tv_title != null && title != null && !title.isEmpty()) tv_title.setText(title);

        TextView tv_msg = alertDialog.findViewById(R.id.tv_message);
        if (tv_msg != null && (message != null && !message.isEmpty()))
            tv_msg.setText(message);

        ImageButton btn_x = alertDialog.findViewById(R.id.btn_x);
        ImageButton btn_ok = alertDialog.findViewById(R.id.dialog_btn_1);
        ImageButton btn_cancel = alertDialog.findViewById(R.id.dialog_btn_2);
        ImageButton btn_third = alertDialog.findViewById(R.id.dialog_btn_3);
        if (btn_x != null) {
            // When the user may not cancel, the X button is removed; otherwise it calls cancel(),
            // which reaches listener.onCancel through the builder's cancel listener.
            if (!userCancel) btn_x.setVisibility(View.GONE);
            else {
                btn_x.setOnClickListener(v -> {
                    alertDialog.cancel();
                });
            }
        }
        // Without a listener the three action buttons get no click handlers, so only the X button
        // or back key can close the dialog.
        if (listener == null) return alertDialog;

        // One shared click handler forwards the clicked view's id, so each listener tells the
        // three buttons apart by comparing it with dialog_btn_1, dialog_btn_2 and dialog_btn_3.
        View.OnClickListener onClickListener = v -> {
            listener.onBtnClick(alertDialog, v.getId());
        };
        if (btn_ok != null) btn_ok.setOnClickListener(onClickListener);
        if (btn_cancel != null) btn_cancel.setOnClickListener(onClickListener);
        if (btn_third != null) btn_third.setOnClickListener(onClickListener);

        return alertDialog;
    }

    /**
     * Show a 2-button message dialog.
     * @param activity The hosting activity, return null with no error message if it's null.
     * @param message_title The message title.
     * @param message The message.
     * @param yes_handler The handler for button yes(OK). Means nothing if it's null.
     * @param no_handler The handler for button no(Cancel). Means nothing if it's null.
     * @param button_ok The resource id of the image for OK(first) button.
     * @param button_no The resource id of the image for Cancel(second) button.
     * @return The dialog created or null for error.
     */
    @Nullable
    public static AlertDialog showYesNoDialog(@Nullable Activity activity, String message_title,
                                              String message, Runnable yes_handler,
                                              Runnable no_handler, int button_ok, int button_no) {
        // The dialog is not user-cancellable, so the X button is hidden and the two buttons are
        // the only exits; their images are swapped in after the dialog is already shown.
        AlertDialog dialog = showDialog(activity, R.layout.dialog_message,
                message_title, message, new DialogListener() {
                    @Override
                    public void onBtnClick(@NotNull AlertDialog alertDialog, int id) {
                        // dismiss() rather than cancel() keeps the empty onCancel out of the path
                        // and closes the dialog before either handler runs.
                        alertDialog.dismiss();
                        switch (id) {
                            case R.id.dialog_btn_1:
                                if (yes_handler != null) yes_handler.run();
                                break;
                            case R.id.dialog_btn_2:
                                if (no_handler != null) no_handler.run();
                                break;
                        }
                    }

                    @Override
                    public void onCancel(AlertDialog alertDialog) {}
                }, false);
        if (dialog == null) return null;
        ImageButton btn_ok = dialog.findViewById(R.id.dialog_btn_1);
        ImageButton btn_cancel = dialog.findViewById(R.id.dialog_btn_2);
        // button_ok and button_no are drawable resource ids applied to the first and second
        // buttons respectively.
        if (btn_ok != null) btn_ok.setImageResource(button_ok);
        if (btn_cancel != null) btn_cancel.setImageResource(button_no);
        return dialog;
    }

    @Nullable
    public static AlertDialog showYesNoDialog(@Nullable Activity activity, String title, String msg,
                                              @Nullable Runnable yesHandler, @Nullable Runnable noHandler) {
        // Delegates with the default OK and cancel button images.
        return showYesNoDialog(activity, title, msg, yesHandler, noHandler, R.drawable.btn_ok, R.drawable.btn_cancel);
    }

    /**
     * Shows a simple(one message with only an OK button) message dialog.
     * @param activity The host(owner) of the message.
     * @param message_title The title of the dialog message.
     * @param message The message to be shown.
     * @param completion The runnable to run after dialog is cancelled. Pass null to do nothing.
     * @return The AlertDialog created for the message. Or null if the dialog cannot be created or
     *         shown for some reason.
     */
    @Nullable
    public static AlertDialog showMessageDialog(@Nullable Activity activity, String message_title,
                                                String message, @Nullable Runnable completion) {
        // The dialog is cancellable, so the X button stays visible and also leads to completion.
        AlertDialog alertDialog = showDialog(activity, R.layout.dialog_message, message_title, message,
                new DialogListener() {
                    @Override
                    public void onBtnClick(@NotNull AlertDialog alert_dialog, int id) {
                        // The button calls cancel() rather than dismiss(), so the OK button, the X
                        // button and the back key all end in onCancel and run completion the same
                        // way.
                        alert_dialog.cancel();
                    }

                    @Override
                    public void onCancel(AlertDialog dialog) {
                        if (completion != null) completion.run();
                    }
                }, true);
        if (alertDialog == null) return null;
        ImageButton cancel_btn = alertDialog.findViewById(R.id.dialog_btn_2);
        assert cancel_btn != null;
        // The message layout carries a second button; hiding it leaves a single OK button, and the
        // assert states that the layout must contain dialog_btn_2.
        cancel_btn.setVisibility(View.GONE);
        return alertDialog;
    }

    /**
     * Show message dialog for error.
     * @param errCode The error code, which can be a language string object.
     * @return The created AlertDialog object. Null for error, such as caller is null object.
     */
    @Contract("null, _, _ -> null")
    public static AlertDialog showErrorDialog(@Nullable Activity activity, String errCode,
                                               @Nullable Runnable completion) {
        if (activity == null) return null;
        // errCode is first looked up as a key in Global's errMsgTable; with no entry the code
        // string itself is shown, so callers may pass either a key or a ready message.
        String errMsg = Global.getInstance(activity).errMsgTable.get(errCode);
        if (errMsg == null) errMsg = errCode;
        // A null title leaves the layout's own title text in place.
        return showMessageDialog(activity, null, errMsg, completion);
    }

    /**
     * Show message dialog for the error in a JSONObject.
     * @param jsonObject The JSONObject constructed from the error response.
     *                   Null shows the error dialog without an error code.
     */
    @Nullable
    public static AlertDialog showErrorDialogJSON(@Nullable Activity activity, JSONObject jsonObject,
                                                  @Nullable Runnable completion) {
        // A null JSON object is passed on as a null error code.
        if (jsonObject == null) return showErrorDialog(activity, null, completion);
        // optString returns an empty string when "code" is absent, and that falls through to the
        // default branch.
        String errCode = jsonObject.optString("code");
        switch (errCode) {
            case "wechat_not_installed": {
                // Without an activity no dialog can be shown, so completion is run directly to let
                // the caller's flow continue, and null is returned.
                if (activity == null) {
                    if (completion != null) completion.run();
                    return null;
                }
                return showErrorDialog(activity, activity.getString(R.string.msg_no_wechat_pay), completion);
            }
            case "user_cancel": {
                // A user-cancelled action shows nothing but still runs completion and returns
                // null.
                if (completion != null) completion.run();
                return null;
            }
            default: {
                // Any other code shows the response's "message" field, which still passes through
                // showErrorDialog's table lookup.
                return showErrorDialog(activity, jsonObject.optString("message"), completion);
            }
        }
    }

    @Contract("null, _, _, _ -> null")
    public static AlertDialog showFirstPlayDialog(@Nullable Activity activity, @Nullable Runnable fbJoin,
                                                  @Nullable Runnable wechatJoin, @Nullable Runnable demoPlay) {
        // Three choices on dialog_new_account: the first button runs fbJoin, the second wechatJoin
        // and the third demoPlay. The dialog is dismissed after any click, including an id
        // matching no case. It is not user-cancellable, so the X button is hidden.
        return showDialog(activity, R.layout.dialog_new_account, null, null,
                new DialogListener() {
                    @Override
                    public void onBtnClick(AlertDialog dialog, int id) {
                        switch (id) {
                            case R.id.dialog_btn_1: {
                                if (fbJoin != null) fbJoin.run();
                                break;
                            }
                            case R.id.dialog_btn_2: {
                                if (wechatJoin != null) wechatJoin.run();
                                break;
                            }
                            case R.id.dialog_btn_3: {
                                if (demoPlay != null) demoPlay.run();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel(AlertDialog dialog) {
                        // Cancelling does not end the prompt: a new copy of the same dialog with
                        // the same handlers is shown.
                        showFirstPlayDialog(activity, fbJoin, wechatJoin, demoPlay);
                    }
                }, false);
    }

    /**
     * Show a dialog with an editable text.
     * @param activity The runner activity. No dialog will be shown if it's null.
     * @param title The title of this dialog
     * @param hint The hint text.
     * @param default_text The default text to be shown.
     * @param filterEmpty Toss out empty input.
     * @param callback The callback for input finishing.
     */
    @Nullable
    public static AlertDialog showInputDialog(@Nullable Activity activity, @Nullable String title, @Nullable String hint,
                                              @Nullable String default_text, boolean filterEmpty,
                                              @Nullable InputDialogCallback callback) {
        // Local listener class that captures filterEmpty and callback; it keeps the activity to
        // load the error string.
        final class MyInputDialogListener implements DialogListener {
            final Activity activity;
            MyInputDialogListener(Activity activity) {this.activity = activity;}

            @Override
            public void onBtnClick(AlertDialog dialog, int id) {
                // Only the first button is handled; clicks on any other button id do nothing.
                if (id == R.id.dialog_btn_1) {
                    EditText editText = dialog.findViewById(R.id.et_input);
                    // A layout without et_input closes the dialog without calling the callback.
                    if (editText == null) {
                        dialog.dismiss();
                        return;
                    }
                    String inputText = editText.getText().toString();
                    // With filterEmpty, input of only whitespace such as "   " sets an error on
                    // the field and returns without dismissing, so the user can correct it.
                    if (filterEmpty && inputText.trim().isEmpty()) {
                        editText.setError(activity.getString(R.string.err_field_empty));
                        return;
                    }
                    // The callback receives the full text, untrimmed, and runs before the dialog
                    // is dismissed.
                    if(callback != null) callback.onInputFinish(editText.getText().toString());
                    dialog.dismiss();
                }
            }

            @Override
            public void onCancel(AlertDialog dialog) {
                // The dialog is cancellable, so this is reached through the X button or the back
                // key.
                if (callback != null) callback.onCancel();
            }

        }
        final AlertDialog dialog = showDialog(activity, R.layout.dialog_input,
                                              title, null,
                                              new MyInputDialogListener(activity), true);
        if (dialog == null) return null;
        // The hint and default text are applied through the layout's root DialogView, which must
        // carry the id dialog; if it is missing, the field keeps its layout values.
        DialogView dialogView = dialog.findViewById(R.id.dialog);
        if (dialogView != null) {
            dialogView.setInputHint(hint, default_text);
        }
        return dialog;
    }

    @Contract("null, _ -> null")
    public static AlertDialog showFullImageDialog(@Nullable Activity activity, Drawable image) {
        // Shows only the given drawable in a cancellable, borderless dialog; no button or close
        // handler is wired here, so closing relies on the dialog being cancellable.
        if (activity == null) return null;
        final var builder = new AlertDialog.Builder(activity)
                .setView(R.layout.dialog_full_image)
                .setCancelable(true);
        AlertDialog alertDialog = builder.show();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ImageView imageView = alertDialog.findViewById(R.id.dialog_full_image);
        // The assert states that dialog_full_image must exist in the layout.
        assert imageView != null;
        imageView.setImageDrawable(image);
        return alertDialog;
    }

    @Nullable
    public static AlertDialog showBonusDialog(@Nullable Activity activity, String message, int login_count,
                                              @Nullable Runnable completion) {
        // message is passed on to showDialog, so it fills tv_message in the bonus layout.
        AlertDialog alertDialog = showDialog(activity, R.layout.dialog_login_bonus, null, message, new DialogListener() {
            // The first button runs completion and then dismisses; dismiss skips onCancel, so
            // completion is not run a second time.
            @Override
            public void onBtnClick(AlertDialog dialog, int id) {
                switch (id) {
                    case R.id.dialog_btn_1: {
                        if (completion != null) completion.run();
                        dialog.dismiss();
                        break;
                    }
                }
            }

            @Override
            public void onCancel(AlertDialog dialog) {
                // The dialog is not user-cancellable, so the X button is hidden and this runs only
                // on a programmatic cancel or the back key if the system allows it.
                if (completion != null) completion.run();
            }
        }, false);

        if (alertDialog == null) return null;

        // login_count counts from 1: a count of 1 reads element 0 of bonus_diamond and
        // bonus_cards, so it must lie between 1 and the array length. activity is non-null here
        // because showDialog returned a dialog.
        int diamond_reward = activity.getResources().getIntArray(R.array.bonus_diamond)[login_count - 1];
        int card_reward = activity.getResources().getIntArray(R.array.bonus_cards)[login_count - 1];
        View diamond_row = alertDialog.findViewById(R.id.diamond_row);
        View card_row = alertDialog.findViewById(R.id.card_row);
        // A reward of 0 or less hides its row instead of showing a number; for example, diamond 5
        // and card 0 shows only the diamond row, reading "5".
        if (diamond_reward > 0) ((TextView)diamond_row.findViewById(R.id.tv_diamond))
                .setText(String.valueOf(diamond_reward));
        else diamond_row.setVisibility(View.GONE);
        if (card_reward > 0) ((TextView)card_row.findViewById(R.id.tv_card))
                .setText(String.valueOf(card_reward));
        else card_row.setVisibility(View.GONE);

        return alertDialog;
    }

    /**
     * Show "not ready" message.
     * @param activity Hooking activity to return immediately if null.
     * @return Value from showErrorDialog(...)
     */
    @Contract("null -> null")
    public static AlertDialog showNotReadyDialog(@Nullable Activity activity) {
        if (activity == null) return null;
        // The not_ready string is passed as the error code; it is shown as is unless it matches a
        // key in the error table.
        return showErrorDialog(activity, activity.getString(R.string.not_ready), null);
    }

    @Contract("null, _ -> null")
    public static AlertDialog showDebugModeDialog(@Nullable Activity activity, @Nullable Runnable completion) {
        if (activity == null) return null;
        final Global global = Global.getInstance(activity);

        // Not user-cancellable, but the button below calls cancel() programmatically, which still
        // fires this cancel listener.
        final var builder = new AlertDialog.Builder(activity)
                .setView(R.layout.dialog_debug_mode)
                .setCancelable(false)
                .setOnCancelListener(dialog -> {
                    // Closing copies the four checkbox states from DebugDialog back into Global
                    // before completion runs, so the settings are saved on every close through
                    // this path.
                    DebugDialog dialogView = ((AlertDialog)dialog).findViewById(R.id.dialog);
                    global.setFreeEnter(dialogView.isFreeEnter());
                    global.setSkipAnim(dialogView.isSkipAnim());
                    global.setDeleteAccount(dialogView.isDeleteAccount());
                    global.setExCandle(dialogView.isExCandle());
                    if (completion != null) completion.run();
                });
        AlertDialog alertDialog = builder.show();

        // Hide the box border.
        if(alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        DebugDialog dialogView = alertDialog.findViewById(R.id.dialog);
        assert dialogView != null;
        // The view is loaded from Global first, so a close with no changes writes back the same
        // values.
        dialogView.setFreeEnter(global.isFreeEnter());
        dialogView.setSkipAnim(global.canSkipAnim());
        dialogView.setDeleteAccount(global.canDeleteAccount());
        dialogView.setExCandle(global.isExCandle());

        // Despite its local name, this is the first button; its only role is to cancel, which
        // saves the settings and runs completion.
        ImageButton cancel_btn = alertDialog.findViewById(R.id.dialog_btn_1);
        assert cancel_btn != null;
        cancel_btn.setOnClickListener(v -> alertDialog.cancel());

        return alertDialog;
    }

    @Contract("null -> null")
    public static AlertDialog showWordSettingDialog(@Nullable Activity activity) {
        if (activity == null) return null;

        final var builder = new AlertDialog.Builder(activity)
                .setView(R.layout.dialog_word_settings)
                .setCancelable(true);
        AlertDialog alertDialog = builder.show();

        // Hide the box border.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        WordSettingDialog dialogView = alertDialog.findViewById(R.id.dialog);
        assert dialogView != null;
        // The checkbox states start from the Global settings.
        dialogView.setUppercase(Global.getInstance(activity).isUppercase());
        dialogView.setRedVowels(Global.getInstance(activity).isRedVowels());

        ImageButton ok_btn = alertDialog.findViewById(R.id.dialog_btn_1);
        ImageButton cancel_btn = alertDialog.findViewById(R.id.dialog_btn_2);
        assert ok_btn != null;
        assert cancel_btn != null;
        // OK writes both states back to Global and then dismisses; the cancel button and the back
        // key leave Global unchanged.
        ok_btn.setOnClickListener(v -> {
            Global.getInstance(v.getContext()).setUppercase(dialogView.isUppercase());
            Global.getInstance(v.getContext()).setRedVowels(dialogView.isRedVowels());
            alertDialog.dismiss();
        });
        cancel_btn.setOnClickListener(v -> alertDialog.cancel());

        return alertDialog;
    }

    public static AlertDialog showGetDiamondDialog(@Nullable Activity activity, String amount,
                                                   @Nullable Runnable completion) {
        // The reward sound plays only when there is an activity; the dialog itself goes through
        // showMessageDialog, which returns null without one.
        if (activity != null) Global.getInstance(activity).playSound(R.raw.reward_sound);
        // amount is inserted unchanged into a fixed message, with no title.
        return showMessageDialog(activity, null, "獲得 " + amount + " 顆寶石。", completion);
    }

    @Contract("null, _, _ -> null")
    public static AlertDialog showGamePauseDialog(@Nullable Activity activity, @Nullable Runnable completion,
                                                  @Nullable Runnable canceling) {
        // The first button dismisses and then runs completion, so canceling is skipped; the second
        // button, the X button and the back key all cancel and run canceling.
        return showDialog(activity, R.layout.dialog_game_pause, null, null, new DialogListener() {
            @Override
            public void onBtnClick(AlertDialog dialog, int id) {
                switch (id) {
                    case R.id.dialog_btn_1: {
                        dialog.dismiss();
                        if (completion != null) completion.run();
                        break;
                    }
                    case R.id.dialog_btn_2: {
                        dialog.cancel();
                        break;
                    }
                }
            }

            @Override
            public void onCancel(AlertDialog dialog) {
                if (canceling != null) canceling.run();
            }
        }, true);
    }

    @Contract("null, _, _, _, _, _ -> null")
    public static AlertDialog showImageTwoBtnDialog(@Nullable Activity activity, int bg_image, int btn_1_image,
                                                    int btn_2_image, @Nullable Runnable btn_1_handler,
                                                    @Nullable Runnable btn_2_handler) {
        if (activity == null) return null;
        AlertDialog alertDialog = showDialog(activity, R.layout.dialog_image_two_btn,
                null, null,
                new DialogListener() {
                    @Override
                    public void onBtnClick(AlertDialog dialog, int id) {
                        dialog.dismiss();
                        switch (id) {
                            case R.id.dialog_btn_1: {
                                // The handlers are run without null checks; a null handler's
                                // button is set to GONE below, so it cannot be clicked.
                                btn_1_handler.run();
                                break;
                            }
                            case R.id.dialog_btn_2: {
                                btn_2_handler.run();
                                break;
                            }
                        }
                    }
                    @Override
                    public void onCancel(AlertDialog dialog) {
                    }
                }, false
        );
        DialogView dialogView = alertDialog.findViewById(R.id.dialog);
        // The layout's root DialogView takes bg_image as its background; each button is shown with
        // its image only when it has a handler.
        dialogView.setBackgroundResource(bg_image);
        ImageButton btn_1 = dialogView.findViewById(R.id.dialog_btn_1);
        ImageButton btn_2 = dialogView.findViewById(R.id.dialog_btn_2);
        if (btn_1_handler == null) btn_1.setVisibility(View.GONE);
        else {
            // VISIBLE is set explicitly, so the result does not depend on the layout's default
            // visibility.
            btn_1.setVisibility(View.VISIBLE);
            btn_1.setImageResource(btn_1_image);
        }
        if (btn_2_handler == null) btn_2.setVisibility(View.GONE);
        else {
            btn_2.setVisibility(View.VISIBLE);
            btn_2.setImageResource(btn_2_image);
        }
        return alertDialog;
    }

    @Contract("null, _, _, _ -> null")
    public static AlertDialog showGameEndDialog(@Nullable Activity activity, boolean success, @Nullable Runnable retry_handler,
                                                @Nullable Runnable next_handler) {
        if (activity == null) return null;
        // success picks both the sound and the pass or fail background. The buttons are retry and
        // next, and either one is hidden when its handler is null.
        Global.getInstance(activity).playSound(success?R.raw.pass_sound:R.raw.fail_sound);
        return showImageTwoBtnDialog(activity,
                success?R.drawable.bg_pop_dailymission_result_pass:R.drawable.bg_pop_dailymission_result_fail,
                        R.drawable.btn_tryangin, R.drawable.btn_next, retry_handler, next_handler);
    }

    @Contract("null, _, _ -> null")
    public static AlertDialog showCandleDialog(@Nullable Activity activity, @Nullable Runnable completion,
                        @Nullable Runnable canceling) {

        // Same button routing as the pause dialog: the first button dismisses and runs completion,
        // while every other exit cancels and runs canceling.
        return showDialog(activity, R.layout.dialog_candle_hint, null, null, new DialogListener() {
            @Override
            public void onBtnClick(AlertDialog dialog, int id) {
                switch (id) {
                    case R.id.dialog_btn_1: {
                        dialog.dismiss();
                        if (completion != null) completion.run();
                        break;
                    }
                    case R.id.dialog_btn_2: {
                        dialog.cancel();
                        break;
                    }
                }
            }

            @Override
            public void onCancel(AlertDialog dialog) {
                if (canceling != null) canceling.run();
            }
        }, true);
    }

    @Contract("null, _, _ -> null")
    public static AlertDialog showCardRewardDialog(@Nullable Activity activity, int cardId, @Nullable Runnable completion) {
        if (activity == null) return null;
        AlertDialog alertDialog = showDialog(activity, R.layout.dialog_card_reward, null, null,
                new DialogListener() {
                    @Override
                    public void onBtnClick(AlertDialog dialog, int id) {
                        switch (id) {
                            case R.id.dialog_btn_1: {
                                // The button cancels instead of dismissing, so completion runs
                                // through onCancel, just as for the X button and the back key.
                                dialog.cancel();
                            }
                        }
                    }

                    @Override
                    public void onCancel(AlertDialog dialog) {
                        if (completion != null) completion.run();
                    }
                }, true);
        ImageView imageView = alertDialog.findViewById(R.id.iv_card);
        imageView.setImageDrawable(AppResource.getCardPic(activity, cardId));
        // The reward sound plays after the dialog is already on screen.
        Global.getInstance(activity).playSound(R.raw.reward_sound);
        return alertDialog;
    }

    @Contract("null, _, _, _ -> null")
    public static AlertDialog showNoHpDialog(@Nullable Activity activity, boolean allConsumed,
                     @Nullable Runnable completion, @Nullable Runnable canceling) {
        if (activity == null) return null;
        AlertDialog alertDialog = showDialog(activity, R.layout.dialog_no_hp, null, null,
                new DialogListener() {
                    @Override
                    public void onBtnClick(AlertDialog dialog, int id) {
                        switch (id) {
                            case R.id.dialog_btn_1: {
                                dialog.dismiss();
                                if (completion != null) completion.run();
                                break;
                            }
                            case R.id.dialog_btn_2: {
                                dialog.cancel();
                                break;
                            }
                        }
                    }

                    @Override
                    public void onCancel(AlertDialog dialog) {
                        if (canceling != null) canceling.run();
                    }
                }, true);
        ImageView text_msg = alertDialog.findViewById(R.id.iv_text);
        assert text_msg != null;
        // allConsumed selects the text image and hides the exit button, leaving only the first
        // button; the no-diamond sound plays only in that case.
        text_msg.setImageResource(allConsumed?R.drawable.text_challegefail_needadiamond:R.drawable.text_recover_energy);
        ImageButton iBtnExit = alertDialog.findViewById(R.id.dialog_btn_2);
        assert iBtnExit != null;
        // With the exit button hidden, the dialog can still be cancelled by the X button or the
        // back key, which runs canceling.
        iBtnExit.setVisibility(allConsumed?View.GONE:View.VISIBLE);
        if (allConsumed) {
            Global.getInstance(activity).playSound(R.raw.no_diamond_sound);
        }
        return alertDialog;
    }

    public static AlertDialog showRetryDialog(@Nullable Activity activity, String title, String message,
                                              @Nullable Runnable retry_handler, @Nullable Runnable close_handler) {
        // Reuses the yes/no dialog: retry_handler is bound to the first button and close_handler
        // to the second, and only the first button's image is replaced with the retry image.
        AlertDialog alertDialog = showYesNoDialog(activity, title, message, retry_handler, close_handler);
        if (alertDialog == null) return null;
        ImageButton retry_btn = alertDialog.findViewById(R.id.dialog_btn_1);
        assert retry_btn != null;
        retry_btn.setImageResource(R.drawable.btn_retry);
        return alertDialog;
    }
}
