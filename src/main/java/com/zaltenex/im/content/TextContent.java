/*
 * Holds a message's plain text, tagged as TEXT content through the Content base and fixed once
 * built.
 */
package com.zaltenex.im.content;

public class TextContent extends Content {
    private String text;

    public TextContent(String text) {
        super(ContentType.TEXT);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
