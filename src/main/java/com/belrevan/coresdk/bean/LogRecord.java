/*
 * AuthApi.applyPlugin fills it; a field its answer lacks stays null.
 */
package com.belrevan.coresdk.bean;

/**
 * What the server answers to an apply-plugin request: the plugin data to save and the label to
 * send back encrypted with that plugin.
 */
public class LogRecord {
    public String pluginData;
    public String label;
}
