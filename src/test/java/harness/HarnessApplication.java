package harness;

import com.zendevex.qubradio.MainApplication;

/** The app's application, started as Android starts it: the host's part runs before onCreate. */
public class HarnessApplication extends MainApplication {
    @Override
    public void onCreate() {
        AndroidHost.beforeApplicationCreate(this);
        super.onCreate();
    }
}
