/*
 * Holds the event type names under which plugin results are delivered to JavaScript listeners
 * through fireJSEvent. Each one is a compile-time string constant, so Java copies its literal
 * value into any class that uses it, and those classes must be recompiled when a value changes.
 */
package com.Talvatia;

public class EventConstants {

    
    /**
     * Event type names passed to fireJSEvent. Most start with "talvaTia.", but PROTECTION_ACTION
     * and SAVE_DEVICE_INFO start with lowercase "talvatia.". Unknown protection actions are also
     * fired under "talvatia.protection.". Listeners match on these exact strings, so keep the case
     * unchanged.
     */
    public static final String PLUGIN_INITIALIZE = "talvaTia.plugin.initialize";

    public static final String PUSH_ENABLED = "talvaTia.notification.push.enable";
    public static final String PUSH_RECEIVE = "talvaTia.notification.push.receive";
    
    public static final String PUSH_USER_FIND = "talvaTia.notification.push.user.find";
    /**
     * The value ends in "push.delete" and has no ".user" segment, unlike PUSH_USER_FIND and
     * PUSH_USER_EDIT, so listeners must match it exactly as written.
     */
    public static final String PUSH_USER_DELETE = "talvaTia.notification.push.delete";
    public static final String PUSH_SEND_PASSWORD = "talvaTia.notification.push.sendpassword";
    public static final String PUSH_USER_DISABLE = "talvaTia.notification.push.disable";
    public static final String PUSH_USER_REFRESH = "talvaTia.notification.push.refresh";
    public static final String PUSH_NOTIFICATION_SEND = "talvaTia.notification.push.send";
    public static final String PUSH_SET_ATTRIBUTES = "talvaTia.notification.push.user.editattributes";
    public static final String PUSH_USER_EDIT = "talvaTia.notification.push.user.edit";
    
    public static final String SECURE_DATA_SAVE = "talvaTia.securedata.save";
    public static final String SECURE_DATA_READ = "talvaTia.securedata.read";
    public static final String SECURE_DATA_SYNC = "talvaTia.securedata.sync";
    
    public static final String USER_INPUT = "talvaTia.user.input";
    public static final String APP_INACTIVE = "talvaTia.app.inactive";

    /**
     * TalvatiaProtection fires this for the three actions it knows (WIPE_APP_DATA, DISABLE_APP,
     * ROTATE_KEYS), with a properties map holding "success" and "message".
     */
    public static final String PROTECTION_ACTION = "talvatia.protection.action";
    
    
    public static final String E2EE_REFRESH_USERS = "talvaTia.e2ee.refreshUsers";
    public static final String E2EE_GET_USERS = "talvaTia.e2ee.getUsers";
    public static final String E2EE_SEND_MESSAGE = "talvaTia.e2ee.sendMessage";
    public static final String E2EE_SEND_FILE = "talvaTia.e2ee.sendFile";
    public static final String E2EE_GET_DATA = "talvaTia.e2ee.getAlldata";
    public static final String E2EE_GET_FILE = "talvaTia.e2ee.getFile";
    
    /**
     * saveDeviceWithName fires this after the SaveDevice request, with "success" and "message"
     * when the request body was built; its map also carries a separate "type" entry,
     * "talvatia.plugin.saveDeviceInfo", which is a different string from this one.
     */
    public static final String SAVE_DEVICE_INFO = "talvatia.protection.savedeviceInfo";

}
