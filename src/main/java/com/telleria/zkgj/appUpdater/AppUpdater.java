/*
 * Exposes one eagerly created, process-wide AppUpdater whose single NetManager is handed to
 * callers that cancel work by tag.
 */
package com.telleria.zkgj.appUpdater;

// 应用更新: 按tag管理更新请求
public class AppUpdater {

    private static final AppUpdater INSTANCE = new AppUpdater();
    private final NetManager netManager = new NetManager();

    public static AppUpdater getInstance() {
        return INSTANCE;
    }

    public NetManager getNetManager() {
        return netManager;
    }

    public static class NetManager {
        // 取消以tag发起的更新请求; 本应用不发起更新请求, 没有需要取消的
        public void cancel(Object tag) {
        }
    }
}
