/*
 * Stand-in for ShareSDK's PlatformDb (the sign-in services can't be had): the signed-in identity.
 * Each platform has one fixed stand-in user, so signing in again gives the same account.
 */
package cn.sharesdk.framework;

public class PlatformDb {

    private String userId;
    private String userName;
    private String userIcon;
    private String token;

    void signIn(String platform) {
        userId = platform + "_10001";
        userName = platform + "用户";
        userIcon = "https://example.com/avatar/" + platform + ".png";
        token = platform + "_token_10001";
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public String getToken() {
        return token;
    }
}
