// Stand-in host server, written for this project's tests and runner.
package host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.boss.BossBar;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * The player: everything it receives is printed by the server and kept in the lists below, so
 * tests can assert on them.
 */
public class StandInPlayer extends CraftPlayer {
    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> chat = new ArrayList<>();
    private final List<String> actionBars = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final List<String> bossBarEvents = new ArrayList<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final List<String> particles = new ArrayList<>();
    private final List<Location> teleports = new ArrayList<>();
    private Location location;
    private boolean online;
    private boolean op;
    private InventoryView openView;
    /** The subtitle packet adventure sends just before the title packet of the same showTitle. */
    private String pendingSubtitle = "";
    private final ServerPlayer handle = new ServerPlayer(new ServerGamePacketListenerImpl(this::receive));

    private final Player.Spigot spigot = new Player.Spigot() {
        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            if (position == ChatMessageType.ACTION_BAR) {
                actionBars.add(text);
                server.print(name + ":actionbar", "[actionbar] " + text);
            } else {
                StandInPlayer.this.sendMessage(text);
            }
        }
    };

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---- what the player received ----

    public List<String> chat() {
        return chat;
    }

    public List<String> actionBars() {
        return actionBars;
    }

    /** "title | subtitle" per sendTitle, and per title packet (with the subtitle packet sent before it). */
    public List<String> titles() {
        return titles;
    }

    /** "title (progress)" when a bar is shown or changes, "removed" when it goes away. */
    public List<String> bossBarEvents() {
        return bossBarEvents;
    }

    /** The bars the player sees now. */
    public List<BossBar> bossBars() {
        return bossBars;
    }

    /** "SOUND_OR_KEY volume pitch" per sound. */
    public List<String> sounds() {
        return sounds;
    }

    /** "TYPE count" per spawnParticle call. */
    public List<String> particles() {
        return particles;
    }

    public List<Location> teleports() {
        return teleports;
    }

    // ---- stand-in controls ----

    /** An explicit grant (true) or revoke (false), which wins over plugin.yml defaults. */
    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    /** Moves the player without recording a teleport. */
    public void setLocation(Location newLocation) {
        location = newLocation.clone();
    }

    void setOnline(boolean value) {
        online = value;
        if (!value) {
            openView = null;
        }
    }

    void barShown(StandInBossBar bar) {
        bossBars.add(bar);
        barChanged(bar);
    }

    void barChanged(StandInBossBar bar) {
        String event = bar.getTitle() + " (" + String.format(Locale.ROOT, "%.2f", bar.getProgress()) + ")";
        bossBarEvents.add(event);
        server.print(null, "[bossbar] " + event);
    }

    void barRemoved(StandInBossBar bar) {
        bossBars.remove(bar);
        bossBarEvents.add("removed");
        server.print(null, "[bossbar] removed");
    }

    /** Title packets (adventure's route): the title packet records the title with the subtitle that came before it. */
    private void receive(Packet packet) {
        if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) {
            pendingSubtitle = legacy(subtitle.text());
        } else if (packet instanceof ClientboundSetTitleTextPacket title) {
            recordTitle(legacy(title.text()), pendingSubtitle);
            pendingSubtitle = "";
        } else if (packet instanceof ClientboundClearTitlesPacket) {
            pendingSubtitle = "";
        }
    }

    private static String legacy(Component component) {
        return BaseComponent.toLegacyText(ComponentSerializer.parse(Component.Serializer.toJson(component)));
    }

    private void recordTitle(String title, String subtitle) {
        String line = (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle);
        titles.add(line);
        server.print(name + ":title", "[title] " + line);
    }

    // ---- CraftPlayer ----

    @Override
    public ServerPlayer getHandle() {
        return handle;
    }

    // ---- Player ----

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location target) {
        // Always moves the player and returns true, firing no PlayerTeleportEvent. In Bukkit, a
        // cancelled teleport event makes teleport return false.
        location = target.clone();
        teleports.add(target.clone());
        server.print(null, String.format(Locale.ROOT, "[teleport] %s %.1f %.1f %.1f",
                target.getWorld().getName(), target.getX(), target.getY(), target.getZ()));
        return true;
    }

    @Override
    public void sendMessage(String message) {
        chat.add(message);
        server.print(null, "[chat] " + message);
    }

    @Override
    public Player.Spigot spigot() {
        return spigot;
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        recordTitle(title, subtitle);
    }

    @Override
    public void playSound(Location at, Sound sound, SoundCategory category, float volume, float pitch) {
        sound(sound.name(), volume, pitch);
    }

    @Override
    public void playSound(Location at, String sound, SoundCategory category, float volume, float pitch) {
        sound(sound, volume, pitch);
    }

    @Override
    public void playSound(Location at, String sound, float volume, float pitch) {
        sound(sound, volume, pitch);
    }

    private void sound(String sound, float volume, float pitch) {
        String line = sound + " " + volume + " " + pitch;
        sounds.add(line);
        server.print(null, "[sound] " + line);
    }

    @Override
    public void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY, double offsetZ,
            double extra) {
        particles.add(particle.name() + " " + count);
        server.particles(this, particle, count);
    }

    @Override
    public boolean hasPermission(String node) {
        // Only the exact node is looked up. In Bukkit, setting a parent node also sets the child
        // nodes listed under it.
        Boolean explicit = permissions.get(node);
        if (explicit != null) {
            return explicit;
        }
        String def = server.permissionDefault(node);
        if (def == null) {
            return op;
        }
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    @Override
    public boolean isPermissionSet(String node) {
        // True only for nodes set through setPermission. In Bukkit, default permissions that apply
        // to the player also count as set.
        return permissions.containsKey(node);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        op = value;
    }

    /** Prints the inventory's title and every non-empty slot. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        // Fires no InventoryOpenEvent and always returns the new view. In Bukkit, a cancelled open
        // event leaves the inventory closed and returns null.
        openView = new InventoryView(inventory, this);
        String title = inventory instanceof StandInInventory s ? s.title() : "";
        server.print(null, "[inventory] " + title + " (" + inventory.getSize() + " slots)");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            StringBuilder line = new StringBuilder("  slot " + slot + ": " + item.getType() + " \""
                    + (meta != null && meta.hasDisplayName() ? meta.getDisplayName() : "") + "\"");
            if (meta != null && meta.getLore() != null && !meta.getLore().isEmpty()) {
                line.append(" lore=[").append(String.join(", ", meta.getLore())).append(']');
            }
            if (meta instanceof SkullMeta skull && skull.getOwnerProfile() != null
                    && skull.getOwnerProfile().getTextures().getSkin() != null) {
                line.append(" skin=").append(skull.getOwnerProfile().getTextures().getSkin());
            }
            server.print(null, line.toString());
        }
        return openView;
    }

    @Override
    public void closeInventory() {
        // No InventoryCloseEvent is fired here, unlike Bukkit, which fires one when a player's
        // inventory is closed.
        if (openView != null) {
            openView = null;
            server.print(null, "[inventory] closed");
        }
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView;
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
