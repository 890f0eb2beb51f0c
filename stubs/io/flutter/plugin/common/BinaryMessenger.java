// Stand-in for the Flutter engine's BinaryMessenger (io.flutter.plugin.common): in Flutter an
// interface that carries encoded messages to and from Dart in the native engine, which cannot run
// here. This class carries MethodCalls as they are. The Dart side (tests, the start) calls
// dartCall and reads sentToDart.
package io.flutter.plugin.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

    /** Every call the app sent to Dart with invokeMethod, in order; invokeMethod may run on any thread. */
    public final List<MethodCall> sentToDart = Collections.synchronizedList(new ArrayList<>());

    /** The Dart side's entry: sends a call to the channel's handler (on the calling thread) and returns its reply. */
    public Reply dartCall(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            reply.error("error", e.getMessage(), null);
        } catch (Exception e) {
            // A checked exception (e.g. JSONException from Kotlin) escapes the handler: logged, no reply.
            Log.e("BinaryMessenger", "Uncaught exception in " + channel + " " + method, e);
        }
        return reply;
    }

    /** What Dart receives for one call; a handler may answer later, from any thread. */
    public static class Reply implements MethodChannel.Result {
        public volatile boolean answered;
        public volatile boolean notImplemented;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;

        @Override
        public void success(Object result) {
            value = result;
            answered = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            answered = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            answered = true;
        }

        @Override
        public String toString() {
            if (!answered) return "no reply";
            if (notImplemented) return "not implemented";
            if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
            return "success " + value;
        }
    }
}
