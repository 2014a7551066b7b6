/*
 * Holds the signed-in account, fixed at construction and handed to UserInfoProvider by login. The
 * tests build it with fuid "7" and expect beats to carry fuid as the number 7.
 */
package app.game.sdk.core.antiaddiction.model;

public class UserAccount {
    // A decimal long held as text.
    private String fuid;
    private String openSession;
    private String openId;
    private String pi;
    private boolean visitor;

    public UserAccount(String fuid, String openSession, String openId, String pi,
            boolean visitor) {
        this.fuid = fuid;
        this.openSession = openSession;
        this.openId = openId;
        this.pi = pi;
        this.visitor = visitor;
    }

    public String getFuid() {
        return fuid;
    }

    public String getOpenSession() {
        return openSession;
    }

    public String getOpenId() {
        return openId;
    }

    public String getPi() {
        return pi;
    }

    public boolean isVisitor() {
        return visitor;
    }
}
