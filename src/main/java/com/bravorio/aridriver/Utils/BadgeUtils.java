/*
 * Keeps a running launcher badge count in shared preferences and shows it on the icon through
 * ShortcutBadger. Both methods swallow any exception.
 */
package com.bravorio.aridriver.Utils;

import com.bravorio.aridriver.Constant.PrefKey;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeUtils {
    public static void IncrementBadgeCount(Context context, int count)
    {
        try {
            String sharedPrefBadgeCount = SharePreferences.getFromPrefs(context, PrefKey.BADGE_COUNT);
            if(sharedPrefBadgeCount!=null){
                // Adds the stored total to the increment. For example, a stored "3" plus a count
                // of 2 gives 5, which is saved and then shown.
                count += Integer.parseInt(sharedPrefBadgeCount);
            }
            SharePreferences.saveToPrefs(context,PrefKey.BADGE_COUNT,Integer.toString(count));
            ShortcutBadger.applyCount(context, count);
        }catch(Exception ex){}

    }

    public static void RemoveBadgeCount(Context context)
    {
        try {
        ShortcutBadger.removeCount(context);
        SharePreferences.saveToPrefs(context,PrefKey.BADGE_COUNT,"0");
        }catch (Exception ex){}
    }
}
