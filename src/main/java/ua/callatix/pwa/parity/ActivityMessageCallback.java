/*
 * Holds an activity, a port, two strings, flags and a FirebaseMessaging instance until the
 * completion callback onComplete fires, then forwards all of them, with the received task, to
 * EmbeddedPwaActivity.onTokenTask.
 */
package ua.callatix.pwa.parity;

import android.webkit.WebMessagePort;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public final class ActivityMessageCallback implements OnCompleteListener<String> {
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

    @Override
    public final void onComplete(Task<String> tokenTask) {
        EmbeddedPwaActivity.onTokenTask(this.kind, this.activity, this.port, this.key, this.value, this.flags, this.messaging, tokenTask);
    }
}
