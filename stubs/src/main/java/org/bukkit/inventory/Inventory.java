// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit.inventory;

public interface Inventory {
    InventoryHolder getHolder();

    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** First empty slot, or -1 when full. */
    int firstEmpty();

}
