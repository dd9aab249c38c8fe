// Stand-in host server, written for this project's tests and runner.
package host;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/** A player sees the bar while it is visible and the player is added; players record what they see. */
public class StandInBossBar implements BossBar {
    private final List<Player> players = new ArrayList<>();
    private final Set<BarFlag> flags = EnumSet.noneOf(BarFlag.class);
    private String title;
    private double progress = 1.0;
    private BarColor color;
    private BarStyle style;
    private boolean visible = true;

    StandInBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        this.title = title;
        this.color = color;
        this.style = style;
        this.flags.addAll(List.of(flags));
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String newTitle) {
        if (!Objects.equals(title, newTitle)) {
            title = newTitle;
            changed();
        }
    }

    @Override
    public double getProgress() {
        return progress;
    }

    @Override
    public void setProgress(double newProgress) {
        if (progress != newProgress) {
            progress = newProgress;
            changed();
        }
    }

    private void changed() {
        if (visible) {
            players.forEach(p -> ((StandInPlayer) p).barChanged(this));
        }
    }

    public BarColor color() {
        return color;
    }

    /**
     * setColor, setStyle, addFlag and removeFlag only store the value here and notify no player.
     * In Bukkit, each of these changes is sent to the players viewing the bar.
     */
    @Override
    public void setColor(BarColor newColor) {
        color = newColor;
    }

    public BarStyle style() {
        return style;
    }

    @Override
    public void setStyle(BarStyle newStyle) {
        style = newStyle;
    }

    public Set<BarFlag> flags() {
        return flags;
    }

    @Override
    public void addFlag(BarFlag flag) {
        flags.add(flag);
    }

    @Override
    public void removeFlag(BarFlag flag) {
        flags.remove(flag);
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean newVisible) {
        if (visible == newVisible) {
            return;
        }
        visible = newVisible;
        for (Player p : players) {
            if (visible) {
                ((StandInPlayer) p).barShown(this);
            } else {
                ((StandInPlayer) p).barRemoved(this);
            }
        }
    }

    @Override
    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            if (visible) {
                ((StandInPlayer) player).barShown(this);
            }
        }
    }

    @Override
    public void removePlayer(Player player) {
        if (players.remove(player) && visible) {
            ((StandInPlayer) player).barRemoved(this);
        }
    }

    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    @Override
    public void removeAll() {
        new ArrayList<>(players).forEach(this::removePlayer);
    }
}
