// Stand-in for the Flutter engine's FlutterEngine (the engine is not served here): holds the
// plugins and the messenger that the Dart side talks through, and hands plugins the activity.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final BinaryMessenger dartExecutor = new BinaryMessenger();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;

    public FlutterEngine(Context context) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor);
    }

    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }

    /**
     * The engine is its own registry here, unlike Flutter's separate PluginRegistry.
     */
    public FlutterEngine getPlugins() {
        return this;
    }

    /**
     * Unlike Flutter, a duplicate plugin class is added again, and a plugin added after
     * attachToActivity is never attached.
     */
    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(pluginBinding);
    }

    public boolean has(Class<? extends FlutterPlugin> pluginClass) {
        for (FlutterPlugin plugin : plugins) {
            if (pluginClass.isInstance(plugin)) {
                return true;
            }
        }
        return false;
    }

    public void attachToActivity(Activity activity) {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
            }
        }
    }

    public void detachFromActivity() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
    }

    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }
}
