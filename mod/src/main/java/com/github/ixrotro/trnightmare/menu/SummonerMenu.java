/*
 * Menu listing summon entries, each holding a uuid, a name, an entity type, a dimension and an x,
 * y, z position. The server builds it with the entries and a skill instance. The client rebuilds
 * the entries from the opening buffer written by writeOpenBuffer and has no skill instance. A
 * button click on the server passes the entry at the clicked index, together with the instance, to
 * SummonerSkill.summonFromMenu.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.unique.SummonerSkill;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * Menu listing summon entries. A button click on the server summons the
 * entry at the clicked index through {@link SummonerSkill}.
 */
public class SummonerMenu extends AbstractContainerMenu {
    private final List<SummonEntry> entries;
    private final ManasSkillInstance skillInstance;

    public SummonerMenu(int syncId, Inventory inventory, List<SummonEntry> entries, ManasSkillInstance skillInstance) {
        super(NightmareMenuTypes.SUMMONER_MENU.get(), syncId);
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list can't
        // shift button indices. It throws on null elements.
        this.entries = List.copyOf(entries);
        this.skillInstance = skillInstance;
    }

    public SummonerMenu(int syncId, Inventory inventory, FriendlyByteBuf buf) {
        super(NightmareMenuTypes.SUMMONER_MENU.get(), syncId);
        // writeOpenBuffer writes this count first as a var-int; each entry then reads its own
        // fields.
        int size = buf.readVarInt();
        List<SummonEntry> entries = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            entries.add(SummonEntry.read(buf));
        }
        this.entries = List.copyOf(entries);
        // Without an instance, clicks on this client copy never summon anything.
        this.skillInstance = null;
    }

    /**
     * The layout must match the buffer constructor. For two entries this is var-int 2, then four
     * UTF strings and three doubles for each entry.
     */
    public static void writeOpenBuffer(FriendlyByteBuf buf, List<SummonEntry> entries) {
        buf.writeVarInt(entries.size());
        for (SummonEntry entry : entries) {
            entry.write(buf);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean clickMenuButton(Player player, int index) {
        // A client-side or instance-less menu returns true without acting, so the range check
        // below only runs on the server.
        if (!(player instanceof ServerPlayer serverPlayer) || skillInstance == null) return true;
        // An out-of-range index, such as 3 with three entries, returns false.
        if (index < 0 || index >= entries.size()) return false;

        SummonerSkill.summonFromMenu(serverPlayer, skillInstance, entries.get(index));
        return true;
    }

    public List<SummonEntry> getEntries() {
        return entries;
    }

    public static class SummonEntry {
        private String uuid;
        private String name;
        private String entityType;
        private String dimension;
        private double x, y, z;

        public SummonEntry(String uuid, String name, String entityType, String dimension, double x, double y, double z) {
            this.uuid = uuid;
            this.name = name;
            this.entityType = entityType;
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Fields are read as uuid, name, entity type, dimension, x, y, z, the same order write
         * uses. Changing one side alone misreads every later field.
         */
        public static SummonEntry read(FriendlyByteBuf buf) {
            return new SummonEntry(
                    buf.readUtf(),
                    buf.readUtf(),
                    buf.readUtf(),
                    buf.readUtf(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble()
            );
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(this.uuid);
            buf.writeUtf(this.name);
            buf.writeUtf(this.entityType);
            buf.writeUtf(this.dimension);
            buf.writeDouble(this.x);
            buf.writeDouble(this.y);
            buf.writeDouble(this.z);
        }

        public String getUuid() { return this.uuid; }
        public String getName() { return this.name; }
        public String getEntityType() { return this.entityType; }
        public String getDimension() { return this.dimension; }
        public double getX() { return this.x; }
        public double getY() { return this.y; }
        public double getZ() { return this.z; }

        /**
         * Only dimension and position can change after construction; uuid, name and entity type
         * stay fixed.
         */
        public void setDimension(String dimension) { this.dimension = dimension; }
        public void setX(double x) { this.x = x; }
        public void setY(double y) { this.y = y; }
        public void setZ(double z) { this.z = z; }
    }
}
