// Stand-in for the Bukkit API (the host is not served).
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    String getName();
    void sendMessage(String message);
    Spigot spigot();

    /** Chat-component delivery; the stand-in renders components as plain text with their link targets. */
    class Spigot {
        private final CommandSender sender;
        public Spigot(CommandSender sender) { this.sender = sender; }
        /**
         * Components arrive as plain text with click targets in angle brackets, not as chat
         * components as on a server.
         */
        public void sendMessage(BaseComponent... components) { sender.sendMessage(render(components)); }

        public static String render(BaseComponent... components) {
            StringBuilder links = new StringBuilder();
            for (BaseComponent component : components) collectLinks(component, links);
            return BaseComponent.toPlainText(components) + links;
        }
        private static void collectLinks(BaseComponent component, StringBuilder links) {
            if (component.getClickEvent() != null) links.append(" <").append(component.getClickEvent().getValue()).append('>');
            if (component.getExtra() != null) component.getExtra().forEach(child -> collectLinks(child, links));
        }
    }
}
