package com.ixdetro.transferliveapp.model;

/**
 * The download notification of an app, and the link to open once that app is installed.
 */
public class NotificationConfig {

    public String shcemeStr;

    public int notifyID;
}
