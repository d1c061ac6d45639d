package com.melberex.utils.onekeyshare;

/**
 * Look of the one-key share chooser (ShareSDK's OnekeyShare module, kept in the app).
 */
public enum OnekeyShareTheme {
    /**
     * The only theme. OnekeyShare.setTheme accepts it but changes nothing.
     */
    CLASSIC
}
