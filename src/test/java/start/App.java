/*
 * Drives the app inside Robolectric from text commands. launch resolves and starts the manifest's
 * launcher activity, and the constructor takes its Flutter engine's messenger and prints whatever
 * is sent toward Dart. exec turns each script line into a messenger call, a device-time wait or a
 * Step class. Every reply, error, event and outgoing message is rendered by format, which sorts
 * map keys so printed lines compare across runs. parse turns script JSON into the plain maps,
 * lists and boxed values the handlers receive.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app as Android starts it, with the Dart side played from lines of text (inside Robolectric).
 * A line is one of:
 *   channel method [json]   a Dart call; its reply, error or not-implemented is printed
 *   listen channel [json]   Dart listens on an event channel; each event is printed
 *   cancel channel          Dart stops listening
 *   wait ms                 time passes on the device
 *   !Step [args]            an outside event: runs the class start.Step (see Step)
 * Blank lines and lines starting with # are skipped.
 */
public final class App {
    public final Application application;
    public final Activity activity;
    public final FlutterEngine engine;
    public final BinaryMessenger messenger;
    public final PrintStream out;

    private App(Activity activity, PrintStream out) {
        this.application = RuntimeEnvironment.getApplication();
        this.activity = activity;
        // The launcher activity must be a FlutterActivity, or this cast throws ClassCastException.
        this.engine = ((FlutterActivity) activity).getFlutterEngine();
        this.messenger = engine.getDartExecutor();
        this.out = out;
        // Everything the messenger hands to this callback on its way to Dart is printed with its
        // channel and kind.
        messenger.setDartSide((channel, kind, value) -> out.println("to dart " + channel + " " + kind + ": " + format(value)));
    }

    /** Starts the launcher activity that the manifest names, as the home screen would. */
    public static App launch(PrintStream out) throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        List<ResolveInfo> found = application.getPackageManager().queryIntentActivities(intent, 0);
        // The first matching activity is taken; if the manifest names no launcher, get(0) throws.
        String name = found.get(0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(name);
        // setup() drives the activity through create, start and resume, so its Flutter engine
        // exists before the App wraps it.
        Activity activity = Robolectric.buildActivity(launcher, intent.setClassName(application, name)).setup().get();
        out.println("application: " + application.getClass().getName());
        out.println("activity: " + name);
        App app = new App(activity, out);
        out.println("channels: " + app.messenger.channels());
        return app;
    }

    public void exec(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        // The limit of 3 keeps the JSON argument whole even when it contains spaces: for ch m
        // {"a": 1} part[2] is {"a": 1}.
        String[] part = line.split("\\s+", 3);
        // Only a third token is parsed; with fewer tokens args stays null.
        Object args = part.length > 2 ? parse(part[2]) : null;
        if (part[0].startsWith("!")) {
            // The step class is looked up by name in package start and needs a no-argument
            // constructor. It receives the raw text after the first token, not the parsed JSON.
            Step step = (Step) Class.forName("start." + part[0].substring(1)).getDeclaredConstructor().newInstance();
            step.run(this, line.substring(part[0].length()).trim());
        } else if (part[0].equals("wait")) {
            idle(Long.parseLong(part[1]));
        } else if (part[0].equals("listen") || part[0].equals("cancel")) {
            String channel = part[1];
            // A cancel passes a null sink; false from listen means no handler is registered on the
            // channel.
            if (!messenger.listen(channel, args, part[0].equals("cancel") ? null : sink(channel))) {
                out.println("no handler on channel " + channel);
            }
        } else if (part.length < 2) {
            out.println("bad line: " + line);
        } else if (!messenger.invoke(part[0], part[1], args, result(part[0] + "." + part[1]))) {
            out.println("no handler on channel " + part[0]);
        }
        // Runs the main-thread work the command queued, so replies posted to the looper are
        // printed before the next line is read.
        idle(0);
    }

    /** Runs what is due on the main thread, then lets ms of device time pass. */
    public void idle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Device time advances in 10 ms steps, with a real 1 ms sleep between them so background
        // threads get to run. ms=25 gives three steps, or 30 ms of device time, and ms=0 only
        // drains tasks already due.
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * call is the channel.method label used in every printed line.
     */
    private MethodChannel.Result result(String call) {
        return new MethodChannel.Result() {
            @Override public void success(Object result) { out.println("reply " + call + ": " + format(result)); }

            @Override public void error(String code, String message, Object details) {
                out.println("error " + call + ": " + code + " " + message + " " + format(details));
            }

            @Override public void notImplemented() { out.println("not implemented: " + call); }
        };
    }

    private EventChannel.EventSink sink(String channel) {
        return new EventChannel.EventSink() {
            @Override public void success(Object event) { out.println("event " + channel + ": " + format(event)); }

            @Override public void error(String code, String message, Object details) {
                // Unlike method errors, event errors print no details.
                out.println("event error " + channel + ": " + code + " " + message);
            }

            @Override public void endOfStream() { out.println("end of stream " + channel); }
        };
    }

    /** JSON as Flutter's standard codec delivers it: maps, lists, Integer/Long, Double, String, Boolean. */
    public static Object parse(String json) throws Exception {
        // nextValue reads only the first value in the text; for [1, {"k": null}] the result is a
        // list holding 1 and a map with k mapped to null.
        return fromJson(new JSONTokener(json).nextValue());
    }

    private static Object fromJson(Object value) throws Exception {
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) {
            // LinkedHashMap keeps the keys in the order the JSONObject iterator yields them.
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(fromJson(((JSONArray) value).get(i)));
            return list;
        }
        return value;
    }

    /** A value as JSON, map keys sorted so the output reads the same each run. */
    public static String format(Object value) {
        if (value instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            // Copying into a TreeMap sorts by the keys' natural order, so the keys must be
            // mutually comparable; {b: 1, a: [x]} prints as {"a": ["x"], "b": 1}.
            for (Map.Entry<?, ?> e : new TreeMap<>((Map<?, ?>) value).entrySet()) {
                if (b.length() > 1) b.append(", ");
                b.append(JSONObject.quote(String.valueOf(e.getKey()))).append(": ").append(format(e.getValue()));
            }
            return b.append("}").toString();
        }
        if (value instanceof Iterable) {
            StringBuilder b = new StringBuilder("[");
            // b.length() > 1 holds once something follows the opening bracket, so separators go
            // only between items.
            for (Object item : (Iterable<?>) value) b.append(b.length() > 1 ? ", " : "").append(format(item));
            return b.append("]").toString();
        }
        // Arrays are printed as lists. Anything else falls through to String.valueOf, so null
        // prints as null and numbers print unquoted.
        if (value instanceof Object[]) return format(java.util.Arrays.asList((Object[]) value));
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }
}
