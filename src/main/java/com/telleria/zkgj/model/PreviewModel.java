/*
 * Preview arguments from the page's JSON: the image addresses and the one to open first.
 */
package com.telleria.zkgj.model;

import java.util.ArrayList;

// 图片预览的参数
public class PreviewModel {
    private String current;
    private ArrayList<String> urls;

    public String getCurrent() {
        return current;
    }

    public ArrayList<String> getUrls() {
        return urls;
    }
}
