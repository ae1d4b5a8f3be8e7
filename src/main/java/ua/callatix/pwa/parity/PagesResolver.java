/*
 * Wraps a WebView so a Uri callback can load into it: kind 0 forwards to loadRedirectedUrl and any
 * other kind to loadStartedUrl, both in EmbeddedPwaPagesClient.
 */
package ua.callatix.pwa.parity;

import android.net.Uri;
import android.webkit.WebView;

import kotlin.jvm.functions.Function1;

public final class PagesResolver implements Function1 {
    public final int kind;
    public final WebView view;

    public PagesResolver(WebView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final Object invoke(Object value) {
        return switch (kind) {
            case 0 -> EmbeddedPwaPagesClient.loadRedirectedUrl(this.view, (Uri) value);
            default -> EmbeddedPwaPagesClient.loadStartedUrl(this.view, (Uri) value);
        };
    }
}
