/*
 * Declares eight option constants, each named as a constant in ExampleOptions, in the same
 * relative order.
 */
package com.example.uitest.enums;

public enum ExampleOptionsLoc {

    OPT_CALL ,
    OPT_MESSAGE ,
    OPT_NAV ,
    OPT_SEARCH ,
    OPT_MUSIC ,
    OPT_WHATSAPP ,
    OPT_TRANSLATION,
    OPT_CAMERA
}
