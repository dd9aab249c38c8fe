// Stand-in for the Vault API, written for this project's tests and runner.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    double getBalance(OfflinePlayer player);
}
