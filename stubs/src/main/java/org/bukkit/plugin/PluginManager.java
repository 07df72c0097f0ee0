// Stand-in for the Bukkit API (the host is not served): plug-ins by name and the event bus.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;

public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler spec) {}
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public Plugin getPlugin(String name) { return plugins.get(name); }
    public List<Plugin> getPlugins() { return List.copyOf(plugins.values()); }

    /**
     * Registers for a disabled plug-in too; Bukkit throws IllegalPluginAccessException then.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a private or package-private handler is skipped
        // here; Bukkit also reads declared methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler spec = method.getAnnotation(EventHandler.class);
            if (spec != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true); // a host reaches handlers of non-public listener classes too
                handlers.add(new Handler(plugin, listener, method, spec));
            }
        }
    }

    /** Calls the handlers in priority order; ignoreCancelled handlers skip a cancelled event. */
    public <T extends Event> T callEvent(T event) {
        List<Handler> ordered = new ArrayList<>(handlers);
        ordered.sort(Comparator.comparing(handler -> handler.spec().priority()));
        for (Handler handler : ordered) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.spec().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try { handler.method().invoke(handler.listener(), event); }
            catch (ReflectiveOperationException error) { System.out.println("[SEVERE] Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName() + ": " + (error.getCause() == null ? error : error.getCause())); if (error.getCause() != null) error.getCause().printStackTrace(System.out); }
        }
        return event;
    }

    public void enablePlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        ((org.bukkit.plugin.java.JavaPlugin) plugin).setEnabled(true);
        if (plugin.isEnabled()) callEvent(new PluginEnableEvent(plugin));
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        ((org.bukkit.plugin.java.JavaPlugin) plugin).setEnabled(false);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        callEvent(new PluginDisableEvent(plugin));
    }
}
