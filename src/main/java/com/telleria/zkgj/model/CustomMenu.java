/*
 * A menu item that Gson fills from setMenu's JSON array; a numeric id such as 1 arrives in the
 * String field as "1".
 */
package com.telleria.zkgj.model;

// 标题栏自定义菜单项
public class CustomMenu {
    private String id;
    private String iconId;
    private String text;
    private String methodName;

    public String getId() {
        return id;
    }

    public String getIconId() {
        return iconId;
    }

    public String getText() {
        return text;
    }

    public String getMethodName() {
        return methodName;
    }
}
