package in.callelin.storysaver;

import android.app.Application;

/**
 * The Application (named in the manifest): loads AppDelegate's state from the stored preferences.
 */
public class StorySaverApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppDelegate.load(this);
    }
}
