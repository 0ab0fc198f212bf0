package com.landanex.android.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the logged-in screens. Each subclass sets its own content view, toolbar and status-bar
 * colour.
 */
public class BaseActivity extends AppCompatActivity {
}
