/*
 * Gson fills these from the page's JSON; for saveImage, the tests pass a file name as title and an
 * image path as message.
 */
package com.telleria.zkgj.model;

// alert / confirm / saveImage 的参数
public class MessageModal {
    private String title;
    private String message;
    private String methodName;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getMethodName() {
        return methodName;
    }
}
