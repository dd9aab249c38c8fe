// Stand-in for GriefPrevention, written for this project's tests and runner.
package me.ryanhamshire.GriefPrevention;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

public class DataStore {
    private final List<Claim> claims = new ArrayList<>();

    /** The first claim whose rectangle holds the location, else null; height is never considered. */
    public Claim getClaimAt(Location location, boolean ignoreHeight, Claim cachedClaim) {
        for (Claim claim : claims) {
            if (claim.contains(location)) {
                return claim;
            }
        }
        return null;
    }

    /** Stand-in method for the runner and tests. */
    public void addClaim(Claim claim) {
        claims.add(claim);
    }
}
