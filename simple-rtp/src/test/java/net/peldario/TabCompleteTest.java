/*
 * Checks /rtp tab completion at each argument position and for partial input. Results depend on
 * what has already been typed, such as a world or a radius. The same completions are then checked
 * again after permission nodes are revoked and granted.
 */
package net.peldario;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TabCompleteTest extends PluginTestBase {

    /**
     * Runs the server's "tab" command and keeps the first output line starting with "[tab]",
     * splitting the rest on ", ". For example, "[tab] a, b" gives [a, b]. A missing line or an
     * empty remainder gives an empty list.
     */
    List<String> tab(String line) {
        String printed = run("tab " + line).stream().filter(l -> l.startsWith("[tab]")).findFirst().orElse("[tab]");
        String rest = printed.substring("[tab]".length()).trim();
        return rest.isEmpty() ? List.of() : Arrays.asList(rest.split(", "));
    }

    @Test
    void suggestionsFollowTheArgumentPosition() throws IOException {
        start(null);
        assertEquals(List.of("biome", "world", "world_nether", "world_the_end"), tab("/rtp "));
        assertEquals(List.of("world_nether"), tab("/rtp world_n"));
        assertEquals(List.of(), tab("/rtp 5"));
        assertEquals(List.of("desert", "dark_forest"), tab("/rtp biome d"));
        // After a world, the radius presets 100..5000 are listed even though none starts with "s",
        // while biomes are filtered by the "s" prefix.
        assertEquals(List.of("100", "500", "1000", "5000", "savanna", "snowy_plains", "swamp"), tab("/rtp world s"));
        assertEquals(List.of("soul_sand_valley"), tab("/rtp world_nether 100 s"));
        assertEquals(List.of("the_end"), tab("/rtp world_the_end 100 the"));
        assertEquals(List.of(), tab("/rtp world desert "), "a biome follows only a radius");
        // Revoking the biome and all-worlds nodes and then granting only the node for "world"
        // leaves "world" as the only first suggestion and removes biome suggestions after a
        // radius.
        run("perm -simplertp.biome", "perm -simplertp.world.*", "perm +simplertp.world.world");
        assertEquals(List.of("world"), tab("/rtp "));
        assertEquals(List.of(), tab("/rtp world 100 "));
    }
}
