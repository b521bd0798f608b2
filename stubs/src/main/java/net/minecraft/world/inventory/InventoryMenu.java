// Stand-in for Minecraft's InventoryMenu: the members this mod calls, plain state, no game engine.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation EMPTY_ARMOR_SLOT_HELMET = ResourceLocation.withDefaultNamespace("item/empty_armor_slot_helmet");
    public static final ResourceLocation EMPTY_ARMOR_SLOT_CHESTPLATE = ResourceLocation.withDefaultNamespace("item/empty_armor_slot_chestplate");
    public static final ResourceLocation EMPTY_ARMOR_SLOT_LEGGINGS = ResourceLocation.withDefaultNamespace("item/empty_armor_slot_leggings");
    public static final ResourceLocation EMPTY_ARMOR_SLOT_BOOTS = ResourceLocation.withDefaultNamespace("item/empty_armor_slot_boots");
    public static final ResourceLocation EMPTY_ARMOR_SLOT_SHIELD = ResourceLocation.withDefaultNamespace("item/empty_armor_slot_shield");
    public static final int RESULT_SLOT = 0, CRAFT_SLOT_START = 1, ARMOR_SLOT_START = 5, INV_SLOT_START = 9, USE_ROW_SLOT_START = 36, SHIELD_SLOT = 45;
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final ResultContainer resultSlots = new ResultContainer();
    public final boolean active; private final Player owner;
    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0); this.active = active; this.owner = owner;
        // This is a plain Slot in this stub, so taking from it crafts nothing, and no slotsChanged
        // override fills it from a recipe as Minecraft does.
        addSlot(new Slot(resultSlots, 0, 154, 28));
        for (int i = 0; i < 4; i++) addSlot(new Slot(craftSlots, i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        // These slots accept any item in this stub, while Minecraft limits each armor slot to
        // items worn there.
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c + (r + 1) * 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c, 8 + c * 18, 142));
        addSlot(new Slot(inventory, 40, 77, 62));
    }
    public CraftingContainer getCraftSlots() { return craftSlots; }
    public boolean stillValid(Player player) { return true; }
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index); if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack s = slot.getItem(), copy = s.copy();
        EquipmentSlot worn = player.getEquipmentSlotForItem(s); int armor = 8 - worn.getIndex();
        // Minecraft also sends offhand items such as shields to an empty offhand slot, which this
        // stub skips.
        boolean moved = index < INV_SLOT_START || index == SHIELD_SLOT ? moveItemStackTo(s, INV_SLOT_START, SHIELD_SLOT, false)
            : worn.getType() == EquipmentSlot.Type.HUMANOID_ARMOR && !slots.get(armor).hasItem() ? moveItemStackTo(s, armor, armor + 1, false)
            : index < USE_ROW_SLOT_START ? moveItemStackTo(s, USE_ROW_SLOT_START, SHIELD_SLOT, false) : moveItemStackTo(s, INV_SLOT_START, USE_ROW_SLOT_START, false);
        if (!moved) return ItemStack.EMPTY;
        if (s.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }
}
