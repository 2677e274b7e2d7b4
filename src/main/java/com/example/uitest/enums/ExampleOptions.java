/*
 * Declares eleven option constants; their declaration order fixes each constant's ordinal().
 */
package com.example.uitest.enums;

public enum ExampleOptions {

    OPT_CALL ,
    OPT_MESSAGE ,
    OPT_NAV ,
    OPT_REMINDER,
    OPT_SEARCH ,
    OPT_MUSIC ,
    OPT_WHATSAPP ,
    OPT_NEWS,
    OPT_TRANSLATION,
    OPT_WAKEUP,
    OPT_CAMERA
}
