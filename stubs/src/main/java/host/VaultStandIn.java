// Stand-in host server, written for this project's tests and runner.
package host;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in "Vault": an in-game balance ledger registered as the Economy service when enabled. */
public class VaultStandIn extends JavaPlugin {
    private final Ledger ledger = new Ledger();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, ledger, this, ServicePriority.Normal);
    }

    public Ledger ledger() {
        return ledger;
    }

    public final class Ledger implements Economy {
        private final Map<UUID, Double> balances = new HashMap<>();

        @Override
        public boolean has(OfflinePlayer player, double amount) {
            return getBalance(player) >= amount;
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }

        /** Fails and changes nothing when the amount is negative or larger than the balance. */
        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            EconomyResponse response;
            if (amount < 0) {
                response = new EconomyResponse(0, balance, EconomyResponse.ResponseType.FAILURE, "Cannot withdraw negative funds");
            } else if (amount > balance) {
                response = new EconomyResponse(0, balance, EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
            } else {
                balances.put(player.getUniqueId(), balance - amount);
                response = new EconomyResponse(amount, balance - amount, EconomyResponse.ResponseType.SUCCESS, null);
            }
            printBalance(player);
            return response;
        }

        /**
         * Vault's Economy interface has no such setter; balances there change through deposits and
         * withdrawals.
         */
        public void setBalance(OfflinePlayer player, double amount) {
            balances.put(player.getUniqueId(), amount);
            printBalance(player);
        }

        private void printBalance(OfflinePlayer player) {
            ((StandInServer) getServer()).print(null, "[money] " + String.format(Locale.ROOT, "%.2f", getBalance(player)));
        }
    }
}
