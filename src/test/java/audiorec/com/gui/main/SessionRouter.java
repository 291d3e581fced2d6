/*
 * Connects a media controller's commands to its session's callback inside one process. install
 * swaps the app's MediaSessionManager binder for a dynamic proxy. Its createSession builds a
 * session proxy around the callback stub the app passed, and that session's getController returns
 * a controller proxy. Each controller call goes through route, which maps its name and arguments
 * onto the stub's matching on… method. The session's setMetadata is passed on to
 * SessionControllerShadow, and any call not handled answers with defaultOf's zero value.
 */
package audiorec.com.gui.main;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * What the system's media session service does and Robolectric leaves out: a media controller's commands
 * (play, pause, seek, custom actions, media buttons...) reach the callback of the session it was made for.
 * Installed as the app's MediaSessionManager service before the app creates its session.
 */
final class SessionRouter {

    private SessionRouter() {
    }

    static void install(Context context) {
        try {
            MediaSessionManager manager = context.getSystemService(MediaSessionManager.class);
            Class<?> managerType = Class.forName("android.media.session.ISessionManager");
            // Only createSession is served; every other manager call gets defaultOf, such as
            // false, 0 or null.
            Object service = Proxy.newProxyInstance(managerType.getClassLoader(), new Class<?>[] {managerType},
                    (proxy, method, args) -> method.getName().equals("createSession")
                            ? session(callbackOf(args)) : defaultOf(method));
            // mService is replaced by reflection on the same instance the app gets from
            // getSystemService, so sessions created afterwards go through the proxy.
            Field field = MediaSessionManager.class.getDeclaredField("mService");
            field.setAccessible(true);
            field.set(manager, service);
        } catch (ReflectiveOperationException e) {
            // A missing hidden class or field fails the test at once instead of leaving the real
            // service in place.
            throw new AssertionError(e);
        }
    }

    private static Object callbackOf(Object[] args) {
        for (Object arg : args) {
            // The stub is matched by class name because its type is hidden; if none of
            // createSession's arguments matches, the call throws.
            if (arg != null && arg.getClass().getName().startsWith("android.media.session.MediaSession$CallbackStub")) {
                return arg;
            }
        }
        throw new AssertionError("no session callback");
    }

    private static Object session(Object callback) throws ClassNotFoundException {
        Class<?> sessionType = Class.forName("android.media.session.ISession");
        Class<?> controllerType = Class.forName("android.media.session.ISessionController");
        Binder binder = new Binder();
        // asBinder always answers with this one binder, so every Token built from the controller
        // carries the same binder.
        Object controller = Proxy.newProxyInstance(controllerType.getClassLoader(), new Class<?>[] {controllerType},
                (proxy, method, args) -> method.getName().equals("asBinder") ? binder : route(callback, method, args));
        Binder sessionBinder = new Binder();
        return Proxy.newProxyInstance(sessionType.getClassLoader(), new Class<?>[] {sessionType},
                (proxy, method, args) -> {
                    if (method.getName().equals("setMetadata")) {
                        // A token is built anew from the controller on each call, and the metadata
                        // goes to every registered controller of this session; the call still
                        // returns defaultOf like any other.
                        SessionControllerShadow.publish(tokenOf(controller), (MediaMetadata) args[0]);
                    }
                    return method.getName().equals("getController") ? controller
                            : method.getName().equals("asBinder") ? sessionBinder : defaultOf(method);
                });
    }

    private static MediaSession.Token tokenOf(Object controller) throws ReflectiveOperationException {
        Class<?> controllerType = Class.forName("android.media.session.ISessionController");
        // Uses the Token constructor that takes a uid and an ISessionController, found by
        // reflection.
        return MediaSession.Token.class.getConstructor(int.class, controllerType).newInstance(Process.myUid(), controller);
    }

    /** controller.x(package, rest...) becomes callback.onX(package, pid, uid, rest...). */
    private static Object route(Object callback, Method method, Object[] args) throws Exception {
        String name = method.getName();
        // The KeyEvent in args[1] is wrapped in an ACTION_MEDIA_BUTTON intent, so it reaches
        // onMediaButtonFromController as an intent carrying the key event.
        if (name.equals("sendMediaButton")) {
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]);
            args = new Object[] {args[0], button};
            name = "mediaButtonFromController";
        } else if (name.startsWith("send")) {
            name = name.substring(4);
        }
        // For example, sendCustomAction becomes customAction and then onCustomAction, and play
        // becomes onPlay.
        String target = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        int count = args == null ? 0 : args.length;
        for (Method candidate : callback.getClass().getMethods()) {
            // A match needs two more parameters than the call had, for pid and uid. count > 0 is
            // required because args[0], the package, is always copied. For example,
            // seekTo(package, 5000) has count 2 and goes to a four-parameter onSeekTo as (package,
            // pid, uid, 5000).
            if (candidate.getName().equals(target) && candidate.getParameterCount() == count + 2 && count > 0) {
                Object[] routed = new Object[count + 2];
                routed[0] = args[0];
                routed[1] = Process.myPid();
                routed[2] = Process.myUid();
                System.arraycopy(args, 1, routed, 3, count - 1);
                candidate.invoke(callback, routed);
                // Boolean commands report success; all others return their zero value.
                return method.getReturnType() == boolean.class ? Boolean.TRUE : defaultOf(method);
            }
        }
        // These two getters, when no callback method matches, get an empty Bundle instead of null.
        if (name.equals("getSessionInfo") || name.equals("getExtras")) return new Bundle();
        return defaultOf(method);
    }

    private static Object defaultOf(Method method) {
        Class<?> type = method.getReturnType();
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        // IBinder gets a fresh Binder; every other object type gets null.
        return type == android.os.IBinder.class ? new Binder() : null;
    }
}
