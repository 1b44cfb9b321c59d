/*
 * Base payload carried by a Message: a ContentType tag, a load status with progress counters, and
 * an optional key with two values. MessageFactory builds the subclasses, sets the status, and
 * fills the info triple from msgAddInfo when infoKey is present. The type stays settable after
 * construction, which the factory uses to retag sticker text.
 */
package com.zaltenex.im.content;

public class Content {
    private ContentType type;
    private ContentStatus status;
    private long loadCurrent;
    private long loadTotal;
    private String infoKey;
    private String infoVal1;
    private long infoVal2;

    /**
     * Status starts as LOAD_FAIL, so a caller that never sets it sees a failed load rather than
     * null.
     */
    public Content(ContentType type) {
        this.type = type;
        status = ContentStatus.LOAD_FAIL;
    }

    public ContentType getType() {
        return type;
    }

    public void setType(ContentType type) {
        this.type = type;
    }

    public ContentStatus getStatus() {
        return status;
    }

    public void setStatus(ContentStatus status) {
        this.status = status;
    }

    public long getLoadCurrent() {
        return loadCurrent;
    }

    public void setLoadCurrent(long loadCurrent) {
        this.loadCurrent = loadCurrent;
    }

    public long getLoadTotal() {
        return loadTotal;
    }

    public void setLoadTotal(long loadTotal) {
        this.loadTotal = loadTotal;
    }

    public String getInfoKey() {
        return infoKey;
    }

    public void setInfoKey(String infoKey) {
        this.infoKey = infoKey;
    }

    public String getInfoVal1() {
        return infoVal1;
    }

    public void setInfoVal1(String infoVal1) {
        this.infoVal1 = infoVal1;
    }

    public long getInfoVal2() {
        return infoVal2;
    }

    public void setInfoVal2(long infoVal2) {
        this.infoVal2 = infoVal2;
    }
}
