/*
 * Every activity built on this class runs LocalUtils.updateConfig on itself while it is being
 * constructed.
 */
package com.example.uitest;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    public BaseActivity() {
        LocalUtils.updateConfig(this);
    }
}
