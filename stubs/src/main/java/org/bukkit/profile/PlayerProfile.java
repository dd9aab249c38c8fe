// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit.profile;

public interface PlayerProfile {
    PlayerTextures getTextures();

    void setTextures(PlayerTextures textures);
}
