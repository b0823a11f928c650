/*
 * Share arguments Gson fills from the page's JSON. The tests use type text with desc, type url
 * with title, desc and url, and type img with image.
 */
package com.telleria.zkgj.model;

// 微信分享的参数
public class ShareModal {
    private String type;
    private String title;
    private String desc;
    private String url;
    private String image;

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }
}
