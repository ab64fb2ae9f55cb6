/*
 * Resets the stored "time" preference to -1 when a broadcast arrives whose action string ends the
 * launcher-started action string.
 */
package com.qihoo360.launcher.theme.ic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.LauncherUtils;

/**
 * 接收launch起来之后的 广播
 */
public class ThemesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.android.launcher.theme.action.launcher_started".endsWith(intent.getAction())) {
            LauncherUtils.putLongPref(context, "time", -1L);
        }
    }
}
