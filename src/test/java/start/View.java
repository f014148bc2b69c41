package start;

import android.view.ViewGroup;
import io.flutter.plugin.platform.PlatformView;
import java.util.HashMap;
import java.util.Map;

/**
 * Dart builds the map widget: "!View id {creation params}" creates the platform view through the
 * engine's platform-view registry, as Flutter does, and shows it in the activity.
 */
public class View implements Step {
    public static final Map<Integer, PlatformView> views = new HashMap<>();

    @Override
    public void run(App app, String args) throws Exception {
        String[] part = args.split("\\s+", 2);
        int id = Integer.parseInt(part[0]);
        PlatformView view = app.engine.getPlatformViewRegistry().getFactory("plugins.flutter.io/tencent_maps")
                .create(app.activity, id, part.length > 1 ? App.parse(part[1]) : null);
        views.put(id, view);
        app.activity.addContentView(view.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        app.idle(0);
        app.out.println("view " + id + ": " + view.getView().getWidth() + "x" + view.getView().getHeight() + " px");
    }
}
