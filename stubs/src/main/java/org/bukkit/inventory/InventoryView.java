// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player has open: only the top inventory is modelled. */
public class InventoryView {
    private final Inventory top;
    private final HumanEntity player;

    public InventoryView(Inventory top, HumanEntity player) {
        this.top = top;
        this.player = player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public HumanEntity getPlayer() {
        return player;
    }
}
