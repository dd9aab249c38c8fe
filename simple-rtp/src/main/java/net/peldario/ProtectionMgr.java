/*
 * Decides whether a random-teleport target may be used by asking GriefPrevention, through
 * reflection, for a claim at that spot. setup must run before claims are checked, and it may be
 * run again: it clears the hook, then fills griefPreventionStore and getClaimAt only when the
 * plugin is enabled and every reflective lookup succeeds. isAllowed treats an unset store as no
 * protection, so after a failed or skipped setup every location is allowed.
 */
package net.peldario;

import java.lang.reflect.Method;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps random teleports out of protected land. GriefPrevention is reached by reflection, so the
 * plugin runs without it; with nothing hooked every location is allowed.
 */
public class ProtectionMgr {
    private final Logger logger;
    /**
     * Null whenever there is no hook. isAllowed tests only this field, so setup assigns it last,
     * after getClaimAt has been found.
     */
    private Object griefPreventionStore;
    private Method getClaimAt;

    public ProtectionMgr(Logger logger) {
        this.logger = logger;
    }

    public void setup(JavaPlugin plugin) {
        // Resetting first means a rerun after GriefPrevention was disabled drops the earlier hook
        // instead of keeping it.
        griefPreventionStore = null;
        getClaimAt = null;
        if (!plugin.getServer().getPluginManager().isPluginEnabled("GriefPrevention")) {
            logger.info("GriefPrevention not found; claims are not checked.");
            return;
        }
        try {
            Class<?> mainClass = Class.forName("me.ryanhamshire.GriefPrevention.GriefPrevention");
            Object instance = mainClass.getField("instance").get(null);
            Object dataStore = mainClass.getField("dataStore").get(instance);
            Class<?> claimClass = Class.forName("me.ryanhamshire.GriefPrevention.Claim");
            // The method is looked up on the data store's runtime class with the parameter types
            // Location, boolean and Claim. A missing match throws NoSuchMethodException, which is
            // caught below and leaves both fields null.
            getClaimAt = dataStore.getClass().getMethod("getClaimAt", Location.class, boolean.class, claimClass);
            griefPreventionStore = dataStore;
            logger.info("Hooked into GriefPrevention; claimed land is skipped.");
        } catch (ReflectiveOperationException | RuntimeException e) {
            // RuntimeException is caught as well, for example a NullPointerException when a
            // reflected field holds null. Either way the fields stay null and claims are not
            // checked.
            logger.warning("Failed to hook into GriefPrevention: " + e.getMessage());
        }
    }

    /**
     * False inside a GriefPrevention claim. A failing lookup counts as protected.
     */
    public boolean isAllowed(Location location) {
        if (griefPreventionStore == null) {
            return true;
        }
        try {
            // True and a null Claim are passed as the last two arguments. A null result means no
            // claim covers the spot, so the spot is allowed.
            return getClaimAt.invoke(griefPreventionStore, location, true, null) == null;
        } catch (ReflectiveOperationException e) {
            // Only reflective failures reach this branch, such as InvocationTargetException
            // wrapping an exception thrown inside getClaimAt. Any other runtime exception goes to
            // the caller.
            return false;
        }
    }
}
