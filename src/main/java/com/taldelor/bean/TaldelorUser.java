/*
 * A user that can be a message target. Identity rests on the username alone, which only the
 * constructor sets, while the nickname, sex, icon and numeric id can change freely.
 */
package com.taldelor.bean;

public class TaldelorUser implements TaldelorTargetable {

    private String username;
    private String nickName;
    private TaldelorSex sex;
    private String userIcon;
    /**
     * Defaults to 0 and takes no part in equals, so users with the same username but different ids
     * compare equal.
     */
    private long userId;

    public TaldelorUser(String username) {
        this.username = username;
    }


    public String getUsername() {
        return username;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public TaldelorSex getSex() {
        return sex;
    }

    public void setSex(TaldelorSex sex) {
        this.sex = sex;
    }

    /**
     * Lists every field, including userId and userIcon, which equals ignores.
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TaldelorUser [username=");
        builder.append(username);
        builder.append(", userIcon=");
        builder.append(userIcon);
        builder.append(", userID=");
        builder.append(userId);
        builder.append(", nickName=");
        builder.append(nickName);
        builder.append(", sex=");
        builder.append(sex);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public final int hashCode() {
        // A null username hashes to 31, and any other to 31 plus the String hash, which matches
        // equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((username == null) ? 0 : username.hashCode());
        return result;
    }

    /**
     * Requires exactly the same class, and two users whose usernames are both null count as equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TaldelorUser other = (TaldelorUser) obj;
        if (username == null) {
            if (other.username != null)
                return false;
        } else if (!username.equals(other.username))
            return false;
        return true;
    }

    public long getUserID() {
        return userId;
    }

    public void setUserID(long userId) {
        this.userId = userId;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

}
