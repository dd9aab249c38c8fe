// Stand-in host server, written for this project's tests and runner.
package host;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * A world whose blocks are computed from (x, y, z); only the set of loaded chunks is stored.
 *
 * <p>Biomes: regions of 64x64 blocks, rx = floorDiv(x, 64), rz = floorDiv(z, 64); the biome is
 * list[floorMod(rx + 3 * rz, list size)] of the dimension's list.
 *
 * <p>Overworld (y -64..319, sea level 62): surface h = 68 + round(6 sin(x/23) + 5 cos(z/19)), or
 * 48 + round(2 sin(x/9) + 2 cos(z/7)) in OCEAN. Bedrock at -64, stone up to h-4, then dirt
 * (sandstone in DESERT) up to h-1; the top block at h is sand in DESERT, snow block in SNOWY_PLAINS,
 * gravel in OCEAN, grass otherwise, or LAVA where floorMod(31x + 17z, 97) == 0 and h >= 62. Water
 * fills h+1..62 where h < 62. A CACTUS stands at h+1 on desert sand at or above sea level where
 * floorMod(7x + 13z, 11) == 0.
 *
 * <p>Nether (y 0..255, sea level 32): bedrock at 0 and at the roof 127, netherrack 100..126, air
 * above 127. Floor f = 40 + round(8 sin(x/17) + 6 cos(z/13)); below f netherrack (soul sand in
 * SOUL_SAND_VALLEY, basalt in BASALT_DELTAS); at f the biome's top (nylium in the forests) or LAVA
 * where floorMod(13x + 7z, 23) == 0; lava fills f+1..31; FIRE (SOUL_FIRE in SOUL_SAND_VALLEY) at f+1
 * where floorMod(3x + 5z, 29) == 0; air up to 99. The highest block is always the roof.
 *
 * <p>End (y 0..255): END_STONE 50..60 within 150 blocks of 0,0 (biome THE_END), void elsewhere
 * (END_HIGHLANDS, END_MIDLANDS, SMALL_END_ISLANDS, END_BARRENS by region).
 */
public class StandInWorld implements World {
    private static final List<Biome> OVERWORLD = List.of(Biome.PLAINS, Biome.DESERT, Biome.FOREST, Biome.TAIGA,
            Biome.SAVANNA, Biome.OCEAN, Biome.SNOWY_PLAINS, Biome.SWAMP, Biome.DARK_FOREST);
    private static final List<Biome> NETHER = List.of(Biome.NETHER_WASTES, Biome.CRIMSON_FOREST, Biome.WARPED_FOREST,
            Biome.SOUL_SAND_VALLEY, Biome.BASALT_DELTAS);
    private static final List<Biome> END_OUTER = List.of(Biome.END_HIGHLANDS, Biome.END_MIDLANDS,
            Biome.SMALL_END_ISLANDS, Biome.END_BARRENS);
    private static final Map<Material, Block> BLOCKS = new EnumMap<>(Material.class);

    static {
        for (Material material : Material.values()) {
            boolean liquid = material == Material.WATER || material == Material.LAVA;
            BLOCKS.put(material, new Block() {
                @Override
                public Material getType() {
                    return material;
                }

                @Override
                public boolean isLiquid() {
                    return liquid;
                }
            });
        }
    }

    private final StandInServer server;
    private final String name;
    private final Environment environment;
    private final UUID uid;
    private final Set<Long> loadedChunks = new HashSet<>();
    private final Border border;
    private Location spawn;

    public StandInWorld(StandInServer server, String name, Environment environment, double borderSize) {
        this.server = server;
        this.name = name;
        this.environment = environment;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
        this.border = new Border(borderSize);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public int getMinHeight() {
        return environment == Environment.NORMAL ? -64 : 0;
    }

    @Override
    public int getMaxHeight() {
        return environment == Environment.NORMAL ? 320 : 256;
    }

    @Override
    public int getSeaLevel() {
        return environment == Environment.NETHER ? 32 : 62;
    }

    @Override
    public Biome getBiome(int x, int z) {
        return switch (environment) {
            case NETHER -> region(NETHER, x, z);
            case THE_END -> onIsland(x, z) ? Biome.THE_END : region(END_OUTER, x, z);
            default -> region(OVERWORLD, x, z);
        };
    }

    private static Biome region(List<Biome> biomes, int x, int z) {
        return biomes.get(Math.floorMod(Math.floorDiv(x, 64) + 3 * Math.floorDiv(z, 64), biomes.size()));
    }

    private static boolean onIsland(int x, int z) {
        return (long) x * x + (long) z * z < 150L * 150L;
    }

    private int surface(int x, int z) {
        if (getBiome(x, z) == Biome.OCEAN) {
            return 48 + (int) Math.round(2 * Math.sin(x / 9.0) + 2 * Math.cos(z / 7.0));
        }
        return 68 + (int) Math.round(6 * Math.sin(x / 23.0) + 5 * Math.cos(z / 19.0));
    }

    private static int netherFloor(int x, int z) {
        return 40 + (int) Math.round(8 * Math.sin(x / 17.0) + 6 * Math.cos(z / 13.0));
    }

    private boolean cactusAt(int x, int z, int h) {
        return h >= 62 && getBiome(x, z) == Biome.DESERT && Math.floorMod(x * 7 + z * 13, 11) == 0;
    }

    /** The material at a position, from the rules in the class comment. */
    public Material typeAt(int x, int y, int z) {
        if (y < getMinHeight() || y >= getMaxHeight()) {
            return Material.AIR;
        }
        return switch (environment) {
            case NETHER -> netherAt(x, y, z);
            case THE_END -> onIsland(x, z) && y >= 50 && y <= 60 ? Material.END_STONE : Material.AIR;
            default -> overworldAt(x, y, z);
        };
    }

    private Material overworldAt(int x, int y, int z) {
        int h = surface(x, z);
        Biome biome = getBiome(x, z);
        if (y == -64) {
            return Material.BEDROCK;
        }
        if (y < h - 3) {
            return Material.STONE;
        }
        if (y < h) {
            return biome == Biome.DESERT ? Material.SANDSTONE : Material.DIRT;
        }
        if (y == h) {
            if (h >= 62 && Math.floorMod(x * 31 + z * 17, 97) == 0) {
                return Material.LAVA;
            }
            return switch (biome) {
                case DESERT -> Material.SAND;
                case SNOWY_PLAINS -> Material.SNOW_BLOCK;
                case OCEAN -> Material.GRAVEL;
                default -> Material.GRASS_BLOCK;
            };
        }
        if (y <= 62 && h < 62) {
            return Material.WATER;
        }
        if (y == h + 1 && cactusAt(x, z, h) && overworldAt(x, h, z) == Material.SAND) {
            return Material.CACTUS;
        }
        return Material.AIR;
    }

    private Material netherAt(int x, int y, int z) {
        if (y == 0 || y == 127) {
            return Material.BEDROCK;
        }
        if (y > 127) {
            return Material.AIR;
        }
        if (y >= 100) {
            return Material.NETHERRACK;
        }
        int f = netherFloor(x, z);
        Biome biome = getBiome(x, z);
        boolean lava = Math.floorMod(x * 13 + z * 7, 23) == 0;
        if (y < f) {
            return switch (biome) {
                case SOUL_SAND_VALLEY -> Material.SOUL_SAND;
                case BASALT_DELTAS -> Material.BASALT;
                default -> Material.NETHERRACK;
            };
        }
        if (y == f) {
            if (lava) {
                return Material.LAVA;
            }
            return switch (biome) {
                case SOUL_SAND_VALLEY -> Material.SOUL_SAND;
                case CRIMSON_FOREST -> Material.CRIMSON_NYLIUM;
                case WARPED_FOREST -> Material.WARPED_NYLIUM;
                case BASALT_DELTAS -> Material.BASALT;
                default -> Material.NETHERRACK;
            };
        }
        if (y <= 31) {
            return Material.LAVA;
        }
        if (y == f + 1 && !lava && Math.floorMod(x * 3 + z * 5, 29) == 0) {
            return biome == Biome.SOUL_SAND_VALLEY ? Material.SOUL_FIRE : Material.FIRE;
        }
        return Material.AIR;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return BLOCKS.get(typeAt(x, y, z));
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        return switch (environment) {
            case NETHER -> 127;
            case THE_END -> onIsland(x, z) ? 60 : getMinHeight() - 1;
            default -> {
                int h = surface(x, z);
                if (h < 62) {
                    yield 62;
                }
                yield typeAt(x, h + 1, z) == Material.CACTUS ? h + 1 : h;
            }
        };
    }

    /** The first safe standing spot near 0,0, searched in growing squares and from the bottom up (under the nether roof). */
    @Override
    public Location getSpawnLocation() {
        if (spawn == null) {
            int top = environment == Environment.NETHER ? 127 : getMaxHeight() - 1;
            search:
            for (int r = 0; r <= 64; r++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                            continue;
                        }
                        for (int y = getMinHeight() + 1; y < top; y++) {
                            if (safe(dx, y, dz)) {
                                spawn = new Location(this, dx + 0.5, y, dz + 0.5);
                                break search;
                            }
                        }
                    }
                }
            }
        }
        return spawn.clone();
    }

    private boolean safe(int x, int y, int z) {
        Material below = typeAt(x, y - 1, z);
        return below.isSolid() && below != Material.MAGMA_BLOCK && below != Material.CACTUS
                && open(typeAt(x, y, z)) && open(typeAt(x, y + 1, z));
    }

    private static boolean open(Material material) {
        return !material.isSolid() && material != Material.WATER && material != Material.LAVA
                && material != Material.FIRE && material != Material.SOUL_FIRE;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return border;
    }

    private static long key(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loadedChunks.contains(key(x, z));
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return new Chunk() {
            @Override
            public int getX() {
                return x;
            }

            @Override
            public int getZ() {
                return z;
            }

            @Override
            public World getWorld() {
                return StandInWorld.this;
            }

            @Override
            public boolean isLoaded() {
                return isChunkLoaded(x, z);
            }

            @Override
            public boolean load() {
                loadedChunks.add(key(x, z));
                return true;
            }
        };
    }

    /** Loads the chunk and calls back on the main thread on the next tick. */
    @Override
    public void getChunkAtAsync(int x, int z, boolean generate, Consumer<Chunk> callback) {
        Chunk chunk = getChunkAt(x, z);
        server.scheduler().schedule(null, () -> {
            chunk.load();
            callback.accept(chunk);
        }, 0, 0);
    }

    @Override
    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).map(p -> (Player) p).toList();
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        getPlayers().forEach(p -> p.playSound(location, sound, category, volume, pitch));
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        getPlayers().forEach(p -> p.spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra));
    }

    @Override
    public String toString() {
        return "StandInWorld{" + name + "}";
    }

    private final class Border implements WorldBorder {
        private double size;

        Border(double size) {
            this.size = size;
        }

        @Override
        public double getSize() {
            return size;
        }

        @Override
        public void setSize(double newSize) {
            size = newSize;
        }

        @Override
        public Location getCenter() {
            return new Location(StandInWorld.this, 0, 0, 0);
        }
    }
}
