/*
 * Keeps a fixed 21-slot inventory in which each slot is one packed short, and provides stacking,
 * lookup and removal over it. A slot whose stack field is zero counts as empty, whatever its type
 * and number bits hold. Adding looks first for a slot with the same type and number that can take
 * the extra amount without passing 99, otherwise the first empty slot; canAddItem answers whether
 * addItem will find a place and should be checked before it. Removal by item walks slots in order
 * and can draw from several stacks.
 */
package com.raldania.furby;

public class Inventory {
    public static final int INVENTORY_CAPACITY = 21;
    // Each slot: bits 8-15 stack size, bit 7 item type, bits 0-6 item number
    private short[] inventory;
    private Items items;

    public Inventory(Items items) {
        this.items = items;
        initInventory();
    }

    private void initInventory() {
        this.inventory = new short[INVENTORY_CAPACITY];
    }

    public short getShortSlot(int numSlot) {
        return this.inventory[numSlot];
    }

    public void setShortSlot(short sItem, int numSlot) {
        this.inventory[numSlot] = sItem;
    }

    /**
     * Returns the first slot whose type and number match and whose stack plus the amount stays at
     * or below 99; a matching stack without room is skipped.
     */
    private int getSlotEqualItem(int typeItem, int numItem, int stack) {
        for (int i = 0; i < INVENTORY_CAPACITY; i++) {
            if (typeItem == getTypeItem(i) && numItem == getNumItem(i) && getStackItem(i) + stack <= 99) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True only if one single slot holds at least the amount; the same item split over two slots,
     * e.g. 3 and 4 when 5 are asked, returns false.
     */
    public boolean isItemInInventory(int typeItem, int numItem, int stack) {
        for (int i = 0; i < INVENTORY_CAPACITY; i++) {
            if (typeItem == getTypeItem(i) && numItem == getNumItem(i) && getStackItem(i) >= stack) {
                return true;
            }
        }
        return false;
    }

    public boolean canAddItem(int typeItem, int numItem, int stack) {
        int posEqualItem = getSlotEqualItem(typeItem, numItem, stack);
        // Falls back to any empty slot when no matching stack has room.
        if (posEqualItem == -1 || getStackItem(posEqualItem) + stack > 99) {
            if (getEmptySlot() != -1) {
                return true;
            }
            return false;
        }
        return true;
    }

    public void addItem(int typeItem, int numItem, int stack) {
        int posEqualItem = getSlotEqualItem(typeItem, numItem, stack);
        if (posEqualItem != -1) {
            // Rewrites the matched slot with the summed stack, e.g. 3 of type 1 item 5 (0x0385)
            // plus 4 becomes 0x0785.
            addItem(typeItem, numItem, getStackItem(posEqualItem) + stack, posEqualItem);
        } else {
            // Needs a free slot: when canAddItem would return false, getEmptySlot yields -1 here
            // and the array index fails.
            addItem(typeItem, numItem, stack, getEmptySlot());
        }
    }

    public void removeItem(int typeItem, int numItem, int stack) {
        // Slots are drained in order until the amount is used up, e.g. removing 4 from stacks of 2
        // and 5 clears the first and leaves 3 in the second; if fewer exist than requested, all
        // matching stacks are emptied.
        for (int i = 0; i < INVENTORY_CAPACITY && stack > 0; i++) {
            if (!isEmptySlot(i) && typeItem == getTypeItem(i) && numItem == getNumItem(i)) {
                if (stack > getStackItem(i)) {
                    stack -= getStackItem(i);
                    this.inventory[i] = 0;
                } else {
                    // Re-encodes the slot with the reduced stack; reaching exactly 0 keeps the
                    // type and number bits but makes the slot empty.
                    this.inventory[i] = (short) ((((getStackItem(i) - stack) & 255) << 8) | ((typeItem & 1) << 7) | (numItem & 0x7f));
                    stack = 0;
                }
            }
        }
    }

    public void removeItem(int posSlot) {
        if (!isEmptySlot(posSlot)) {
            // Takes one unit off the slot; a stack of 1 becomes 0 and the slot then counts as
            // empty.
            this.inventory[posSlot] = (short) ((((getStackItem(posSlot) - 1) & 255) << 8) | ((getTypeItem(posSlot) & 1) << 7) | (getNumItem(posSlot) & 0x7f));
        }
    }

    private void addItem(int typeItem, int numItem, int stack, int posSlot) {
        this.inventory[posSlot] = (short) (((stack & 255) << 8) | ((typeItem & 1) << 7) | (numItem & 0x7f));
    }

    public int getTypeItem(int posSlot) {
        return (this.inventory[posSlot] >> 7) & 1;
    }

    public int getStackItem(int posSlot) {
        return (this.inventory[posSlot] >> 8) & 255;
    }

    public int getNumItem(int posSlot) {
        return this.inventory[posSlot] & 0x7f;
    }

    public int getEmptySlot() {
        for (int i = 0; i < INVENTORY_CAPACITY; i++) {
            // Only the stack field decides emptiness, so slots emptied by removal are reused.
            if (((this.inventory[i] >> 8) & 255) == 0) {
                return i;
            }
        }
        return -1;
    }

    public int getActualCapacity() {
        int numItems = 0;
        for (int i = 0; i < INVENTORY_CAPACITY; i++) {
            // Counts occupied slots, not total units.
            if (((this.inventory[i] >> 8) & 255) > 0) {
                numItems++;
            }
        }
        return numItems;
    }

    public boolean isEmptySlot(int posSlot) {
        return getStackItem(posSlot) == 0;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Iventory:\n");
        for (int i = 0; i < INVENTORY_CAPACITY; i++) {
            int type = getTypeItem(i);
            int stack = getStackItem(i);
            int numItem = getNumItem(i);
            sb.append(" Item[");
            sb.append(i);
            sb.append("]: ");
            if (!isEmptySlot(i)) {
                sb.append(stack);
                sb.append(" x ");
                sb.append(this.items.getNameItem(type, numItem));
                sb.append("\n");
            } else {
                sb.append("--- No Item ---");
            }
        }
        return sb.toString();
    }

    public void destroy() {
        // Afterwards the array is null, so any further call on this inventory throws.
        this.inventory = null;
    }
}
