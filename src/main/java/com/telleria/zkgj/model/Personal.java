/*
 * A phone contact whose name and number are fixed at creation and whose index letter is set later;
 * the contacts test expects all three as JSON keys.
 */
package com.telleria.zkgj.model;

// 通讯录联系人
public class Personal {
    private final String username;
    private final String phone;
    private String charCode;

    public Personal(String username, String phone) {
        this.username = username;
        this.phone = phone;
    }

    public String getUsername() {
        return username;
    }

    public void setCharCode(String charCode) {
        this.charCode = charCode;
    }
}
