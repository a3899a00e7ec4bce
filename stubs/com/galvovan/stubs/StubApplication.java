package com.galvovan.stubs;

import android.app.Application;

/** The application Robolectric runs the app in: it puts the keystore stand-in in place. */
public final class StubApplication extends Application {
    @Override public void onCreate() { super.onCreate(); AndroidKeyStoreProvider.install(); }
}
