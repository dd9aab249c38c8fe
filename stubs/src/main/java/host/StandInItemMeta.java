// Stand-in host server, written for this project's tests and runner.
package host;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

/** Display name and lore of an item; PLAYER_HEAD items get the SkullMeta subclass. */
public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;

    /**
     * Only PLAYER_HEAD gets SkullMeta in this stub. Bukkit also gives SkullMeta for
     * PLAYER_WALL_HEAD.
     */
    public static ItemMeta forType(Material type) {
        return type == Material.PLAYER_HEAD ? new Skull() : new StandInItemMeta();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> newLore) {
        lore = newLore == null ? null : new ArrayList<>(newLore);
    }

    @Override
    public StandInItemMeta clone() {
        StandInItemMeta copy = this instanceof Skull skull ? skull.copyProfile() : new StandInItemMeta();
        copy.displayName = displayName;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        return copy;
    }

    public static final class Skull extends StandInItemMeta implements SkullMeta {
        private PlayerProfile profile;

        @Override
        public PlayerProfile getOwnerProfile() {
            return profile;
        }

        @Override
        public void setOwnerProfile(PlayerProfile newProfile) {
            profile = newProfile;
        }

        private Skull copyProfile() {
            Skull copy = new Skull();
            copy.profile = profile;
            return copy;
        }
    }
}
