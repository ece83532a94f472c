/*
 * Opens a tapped push's web link. The push is started with its JSON under KEY_PUSH_DATA, and
 * onCreate hands an http or https url to whatever app views it.
 */
package com.quarotor.branded.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. Started from a tapped push, it opens the push's http or https url.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String data = getIntent().getStringExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA);
        if (data != null) {
            try {
                String url = new JSONObject(data).optString("url");
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            } catch (JSONException e) {
                // Malformed push JSON only prints its stack trace, and the activity still shows.
                e.printStackTrace();
            }
        }
    }
}
