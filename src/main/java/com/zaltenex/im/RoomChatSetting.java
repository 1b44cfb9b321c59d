/*
 * Plain holder for a room's chat rules, filled by MessageService.getRoomChatSetting from the
 * native JSON; the setters do no checks.
 */
package com.zaltenex.im;

public class RoomChatSetting {
    private boolean disabledDiscuss;
    /**
     * Copied unchanged from the JSON; no unit conversion happens here.
     */
    private long sendMsgInterval;
    private long maxMsgLength;
    /**
     * Set from the JSON key banned.
     */
    private boolean isBanned;
    private long banExpTime;

    public boolean isDisabledDiscuss() {
        return disabledDiscuss;
    }

    public void setDisabledDiscuss(boolean disabledDiscuss) {
        this.disabledDiscuss = disabledDiscuss;
    }

    public long getSendMsgInterval() {
        return sendMsgInterval;
    }

    public void setSendMsgInterval(long sendMsgInterval) {
        this.sendMsgInterval = sendMsgInterval;
    }

    public long getMaxMsgLength() {
        return maxMsgLength;
    }

    public void setMaxMsgLength(long maxMsgLength) {
        this.maxMsgLength = maxMsgLength;
    }

    public boolean isBanned() {
        return isBanned;
    }

    public void setBanned(boolean banned) {
        isBanned = banned;
    }

    public long getBanExpTime() {
        return banExpTime;
    }

    public void setBanExpTime(long banExpTime) {
        this.banExpTime = banExpTime;
    }
}
