/*
 * On every MediaSession construction, this shadow swaps the session's binder objects for dynamic
 * proxies. The controller proxy turns each controller call into a call on the session's own
 * callback stub, mCbStub. The session proxy answers getController with that same proxy and spreads
 * setExtras to the recorded controllers on the main looper. Controllers reached through either the
 * token or the session's own controller therefore talk to the session inside this process. Every
 * other method returns a zero-like default.
 */
package harness;

import android.content.Context;
import android.content.Intent;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * Plays the media session service's part, which Robolectric lacks. Controller calls (transport
 * controls, commands, media buttons) reach the session's own callback stub, and the session's
 * extras reach its controllers and their callbacks.
 */
@Implements(MediaSession.class)
public class HostMediaSession extends ShadowMediaSession {
    @RealObject
    private MediaSession session;

    /**
     * The one Binder answers every asBinder call, so the controller proxy keeps a stable identity.
     */
    private final Binder binder = new Binder();

    @Implementation
    protected void __constructor__(Context context, String tag) {
        // The super constructor runs first so that mCbStub, the token and mController exist before
        // they are rewired.
        super.__constructor__(context, tag);
        ISessionCallback callbacks = (ISessionCallback) get(session, "mCbStub");
        ISessionController controller = proxy(ISessionController.class, controllerCalls(callbacks));
        // The token and the session's own controller both get the same controller proxy, and the
        // session's binder becomes an ISession proxy that returns that proxy again.
        MediaSession.Token token = session.getSessionToken();
        set(token, "mBinder", controller);
        set(get(session, "mController"), "mSessionBinder", controller);
        set(session, "mBinder", proxy(ISession.class, sessionCalls(token, controller)));
    }

    private InvocationHandler controllerCalls(ISessionCallback callbacks) {
        return (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("asBinder")) {
                return binder;
            } else if (name.equals("sendMediaButton")) {
                // The callback takes an intent, so the key event goes in wrapped as
                // ACTION_MEDIA_BUTTON. The pid and uid are this process's, since caller and
                // session share it.
                callbacks.onMediaButtonFromController((String) args[0], Process.myPid(), Process.myUid(),
                        new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
                return true;
            }
            // play(pkg) goes to onPlay(pkg, pid, uid), sendCustomAction(pkg, ...) to onCustomAction(pkg, pid, uid, ...).
            String command = name.replaceFirst("^send", "");
            // A name with no send prefix keeps its name, so pause becomes onPause.
            String callback = "on" + Character.toUpperCase(command.charAt(0)) + command.substring(1);
            for (Method target : ISessionCallback.class.getMethods()) {
                // Matching on count as well as name picks the overload that takes pid and uid: n
                // controller arguments need n + 2 parameters. When nothing matches, the call only
                // returns the default.
                if (target.getName().equals(callback) && target.getParameterCount() == args.length + 2) {
                    Object[] values = new Object[args.length + 2];
                    values[0] = args[0];
                    values[1] = Process.myPid();
                    values[2] = Process.myUid();
                    // sendCustomAction(pkg, action, extras) gives values [pkg, pid, uid, action,
                    // extras]; a play(pkg) call copies nothing here.
                    System.arraycopy(args, 1, values, 3, args.length - 1);
                    target.invoke(callbacks, values);
                }
            }
            return defaultValue(method);
        };
    }

    private static InvocationHandler sessionCalls(MediaSession.Token token, ISessionController controller) {
        return (proxy, method, args) -> {
            // getController returns the same proxy that sits in the token.
            if (method.getName().equals("getController")) {
                return controller;
            } else if (method.getName().equals("setExtras")) {
                Bundle extras = (Bundle) args[0];
                // Delivery is posted to the main looper, so controller callbacks run on the main
                // thread after setExtras has returned.
                new Handler(Looper.getMainLooper()).post(() -> {
                    for (MediaController mediaController : AndroidHost.controllers) {
                        // Only controllers built for this session's token receive its extras.
                        if (token.equals(mediaController.getSessionToken())) {
                            ShadowMediaController shadow = Shadow.extract(mediaController);
                            shadow.setExtras(extras);
                            // The callbacks are copied first, so one that unregisters during
                            // delivery does not disturb the loop.
                            for (MediaController.Callback callback : new ArrayList<>(shadow.getCallbacks())) {
                                callback.onExtrasChanged(extras);
                            }
                        }
                    }
                });
            }
            return defaultValue(method);
        };
    }

    /**
     * A proxy handler that returns null for a primitive return type makes the proxy throw, so
     * boolean, long, int and float get zero values. Object and void returns get null.
     */
    private static Object defaultValue(Method method) {
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return false;
        } else if (type == long.class) {
            return 0L;
        } else if (type == int.class) {
            return 0;
        } else if (type == float.class) {
            return 0f;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /**
     * Only fields declared on the target's exact class are found; a missing name becomes an
     * IllegalStateException.
     */
    private static Object get(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
