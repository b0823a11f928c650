/*
 * Static path tables; noTopBar is empty, so it matches no path.
 */
package com.telleria.zkgj.utils;

public class Config {

    // web端底部tab页的路径: 不显示返回键, 返回键退出程序
    public static final String[] routes = {"/", "/newWork"};

    // 不显示标题栏的路径
    public static final String[] noTopBar = {};
}
