/*
 * Holds an activity, a port, two strings, flags and a FirebaseMessaging instance until the
 * completion callback a fires, then forwards all of them, with the received task, to
 * EmbeddedPwaActivity.onTokenTask.
 */
package ua.callatix.pwa.parity;

import android.webkit.WebMessagePort;

import com.google.firebase.messaging.FirebaseMessaging;

import y1.c_2;

public final class ActivityMessageCallback implements c_2 {
    public final int kind;
    public final EmbeddedPwaActivity activity;
    public final WebMessagePort port;
    public final String key;
    public final String value;
    public final int flags;
    public final FirebaseMessaging messaging;

    public ActivityMessageCallback(int kind, EmbeddedPwaActivity activity, WebMessagePort port, int flags, String key, String value, FirebaseMessaging messaging) {
        this.kind = kind;
        this.activity = activity;
        this.port = port;
        this.key = key;
        this.value = value;
        this.flags = flags;
        this.messaging = messaging;
    }

    @Override // y1.c_2
    public final void a(y1.h_2 tokenTask) {
        EmbeddedPwaActivity.onTokenTask(this.kind, this.activity, this.port, this.key, this.value, this.flags, this.messaging, tokenTask);
    }
}
