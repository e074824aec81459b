package com.tortaria.game.wxapi;

/**
 * WeChat opens this activity with the result of a payment; WXEntryActivity does the work.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
