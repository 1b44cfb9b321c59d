/*
 * Mutable holder for one user's fields, filled one field at a time through setters rather than
 * through a constructor.
 */
package com.zaltenex.im.user;

/**
 * A user as the server describes it. icon is set on the client only.
 */
public class User {
    /**
     * Stays 0 until setUid is called; UserFactory always sets it from the JSON it reads.
     */
    private long uid = 0;
    private String name;
    private String avatar;
    /**
     * Left null until setRole is called.
     */
    private RoleType role;
    private int platform = 0;
    /**
     * UserFactory never reads this from the server JSON, so it stays 0 unless the client sets it.
     */
    private int icon = 0;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public RoleType getRole() {
        return role;
    }

    public void setRole(RoleType role) {
        this.role = role;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
