/*
 * Holds an image message's full-size URL, thumbnail URL and pixel size, fixed at construction and
 * tagged as IMAGE content through the Content base.
 */
package com.zaltenex.im.content;

public class ImageContent extends Content {
    private String url;
    private String thumbnail;
    private int width;
    private int height;

    public ImageContent(String url, String thumbnail, int width, int height) {
        super(ContentType.IMAGE);
        this.url = url;
        this.thumbnail = thumbnail;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
