/*
 * Creates every thread it is asked for through NativeGoogleDiagnostic.createThread, keeping no
 * state of its own.
 */
package ua.callatix.pwa.parity;

import java.util.concurrent.ThreadFactory;

public final class DiagnosticThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return NativeGoogleDiagnostic.createThread(runnable);
    }
}
