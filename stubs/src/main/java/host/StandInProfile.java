// Stand-in host server, written for this project's tests and runner.
package host;

import java.net.URL;

import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/** A profile with textures only (the id and name given to createPlayerProfile are not used). */
public class StandInProfile implements PlayerProfile {
    private final Textures textures = new Textures();

    @Override
    public PlayerTextures getTextures() {
        return textures;
    }

    @Override
    public void setTextures(PlayerTextures newTextures) {
        textures.skin = newTextures == null ? null : newTextures.getSkin();
    }

    private static final class Textures implements PlayerTextures {
        private URL skin;

        @Override
        public URL getSkin() {
            return skin;
        }

        @Override
        public void setSkin(URL skinUrl) {
            skin = skinUrl;
        }
    }
}
