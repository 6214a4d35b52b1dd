package harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.os.Looper;
import android.support.v4.media.MediaBrowserServiceCompat;

import com.calmetor.audioplayer.OSDDatabaseManager;
import com.calmetor.audioplayer.OSDPlayerService;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.reactnativenavigation.NavigationApplication;
import com.zendevex.qubradio.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stands for the parts of Android that Robolectric lacks and that the app's jobs rest on: the
 * content providers and native library folder that exist before Application.onCreate, started and
 * bound services, activities started by the app, alarms, the media session service (HostMediaSession)
 * and a decoder for any data source, which errs as a device's does on a call in the wrong state. Each
 * test is a new process: the app's singletons start empty.
 */
public final class AndroidHost {
    /** What Robolectric's media player gives every data source. */
    public static int mediaDurationMs = 60000;
    private static final int PREPARATION_DELAY_MS = 100;

    static final List<MediaController> controllers = new ArrayList<>();
    private static final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private static final List<Activity> activities = new ArrayList<>();
    private static int startId;

    private AndroidHost() {
    }

    static void beforeApplicationCreate(Application application) {
        newProcess();
        Robolectric.setupContentProvider(FacebookInitProvider.class, application.getPackageName() + ".FacebookInitProvider");
        File libraries = new File(application.getFilesDir().getParentFile(), "lib");
        libraries.mkdirs();
        application.getApplicationInfo().nativeLibraryDir = libraries.getPath();
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(mediaDurationMs, PREPARATION_DELAY_MS));
    }

    /** A new process: the app's singletons lose what earlier tests left in them. */
    public static void newProcess() {
        controllers.clear();
        services.clear();
        activities.clear();
        mediaDurationMs = 60000;
        if (OSDDatabaseManager.getInstance().getDatabase() != null) {
            OSDDatabaseManager.getInstance().getDatabase().close();
        }
        clear("com.calmetor.audioplayer.OSDDatabaseManager", "instance");
        clear("com.calmetor.audioplayer.OSDSettingsManager", "ourInstance");
        clear("com.calmetor.audioplayer.OSDProgramManager", "instance");
        clear("org.greenrobot.eventbus.EventBus", null);
        clear("com.google.android.gms.cast.framework.CastContext", null);
    }

    /** Empties the fields of a singleton, or its static fields when name is null. */
    private static void clear(String className, String name) {
        try {
            Class<?> type = Class.forName(className);
            Object instance = null;
            if (name != null) {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                instance = field.get(null);
            }
            for (Field field : type.getDeclaredFields()) {
                boolean isStatic = Modifier.isStatic(field.getModifiers());
                if (isStatic == (name == null) && !Modifier.isFinal(field.getModifiers()) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(isStatic ? null : instance, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the launcher activity as Android does, with the JavaScript side listening from the
     * React context's start, and lets the module connect to OSDPlayerService.
     */
    public static JavaScriptSide launch() {
        OSDPlayerService playerService = service(OSDPlayerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), OSDPlayerService.class),
                playerService.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        JavaScriptSide[] javaScript = {null};
        reactInstanceManager().addReactInstanceEventListener(context -> javaScript[0] = new JavaScriptSide(context));
        activities.add(Robolectric.buildActivity(MainActivity.class).setup().get());
        runUntil(() -> !javaScript[0].changes.isEmpty(), 2000);
        return javaScript[0];
    }

    public static ReactContext reactContext() {
        return reactInstanceManager().getCurrentReactContext();
    }

    private static ReactInstanceManager reactInstanceManager() {
        return ((NavigationApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    /** The service, created once as Android creates it; the host keeps it while the process lives. */
    public static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /** The activities that the app started, newest last. */
    public static List<Activity> startedActivities() {
        return activities;
    }

    /** Runs what is due on the main looper, fires the alarms that are due (the app's are wall-clock ones), and hands started services and activities their intents. */
    public static void pump() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        boolean delivered;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            delivered = false;
            Intent intent;
            while ((intent = application.getNextStartedService()) != null) {
                delivered = true;
                if (isOwn(intent)) {
                    service(componentClass(intent, Service.class)).onStartCommand(intent, 0, ++startId);
                }
            }
            ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
            for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                    delivered = true;
                    alarms.fireAlarm(alarm);
                }
            }
            while ((intent = application.getNextStartedActivity()) != null) {
                delivered = true;
                if (isOwn(intent)) {
                    activities.add(Robolectric.buildActivity(componentClass(intent, Activity.class), intent).setup().get());
                }
            }
        } while (delivered);
    }

    /** Runs the main looper for that long, with real time passing too, so that background work moves. */
    public static void run(long millis) {
        pump();
        for (long ran = 0; ran < millis; ran += 10) {
            sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            pump();
        }
    }

    /** Runs the main looper until the condition holds; false if it doesn't within the time. */
    public static boolean runUntil(BooleanSupplier condition, long maxMillis) {
        for (long ran = 0; ran <= maxMillis; ran += 10) {
            if (condition.getAsBoolean()) {
                return true;
            }
            run(10);
        }
        return condition.getAsBoolean();
    }

    /** Only the app's own components reach it; other apps' services (Play services) don't exist here. */
    private static boolean isOwn(Intent intent) {
        return intent.getComponent() != null
                && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Runs the work on a thread of its own and waits for it, as the app keeps database work off the main thread. */
    public static void offMainThread(Runnable work) {
        Thread thread = new Thread(work);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> componentClass(Intent intent, Class<T> base) {
        try {
            return (Class<? extends T>) Class.forName(intent.getComponent().getClassName()).asSubclass(base);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
