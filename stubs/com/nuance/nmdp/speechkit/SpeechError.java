/*
 * Stand-in for the cloud speech service's error report.
 */
package com.nuance.nmdp.speechkit;

public class SpeechError {

    private final String detail;

    public SpeechError(String detail) {
        this.detail = detail;
    }

    public String getErrorDetail() {
        return detail;
    }
}
