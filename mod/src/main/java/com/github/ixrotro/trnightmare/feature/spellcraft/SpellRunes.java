package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.ability.magic.grimoire.GrimoireSeekers;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSpellcraftConfig;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationDiplomacy;
import com.github.ixrotro.trnightmare.feature.nation.siege.SiegeImpact;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Engraved spell runes: a design is etched into a block and keeps itself. Each rune is compiled at
 * NOVICE tier when it fires, loses the blink modifier, and holds a few charges; each owner may keep a
 * limited number of runes. Offensive runes fire at foes or rival players that draw near, supportive
 * runes heal hurt allies, defensive runes guard allies that were attacked - all cast as the owner,
 * with the owner's own ally rules. UTILITY spells cannot be engraved.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SpellRunes extends SavedData {
    /**
     * Saved-data name, one store per level.
     */
    private static final String NAME = "trnightmare_spell_runes";
    private static final SavedData.Factory<SpellRunes> FACTORY =
            new SavedData.Factory<>(SpellRunes::new, SpellRunes::load, DataFixTypes.LEVEL);
    /**
     * Runes are checked every 5 game ticks.
     */
    private static final int TICK_RATE = 5;
    /**
     * 40 is a multiple of TICK_RATE, so the idle effect shows on every eighth check, every 40
     * ticks.
     */
    private static final int IDLE_FX_RATE = 40;
    /** Supportive runes trigger when an ally is below this health fraction. */
    private static final float HURT_SHARE = 0.7F;

    private static final class Rune {
        final BlockPos pos;
        final UUID owner;
        final String ownerName;
        final SpellDesign design;
        int charges;
        /**
         * Tick before which the rune stays idle. It is not written by save, so a loaded rune
         * starts ready.
         */
        long ready;

        Rune(BlockPos pos, UUID owner, String ownerName, SpellDesign design, int charges) {
            this.pos = pos;
            this.owner = owner;
            this.ownerName = ownerName == null || ownerName.isBlank() ? "Rune" : ownerName;
            this.design = design;
            this.charges = charges;
        }
    }

    private final List<Rune> runes = new ArrayList<>();

    private static SpellRunes get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    private static SpellRunes load(CompoundTag tag, HolderLookup.Provider registries) {
        SpellRunes data = new SpellRunes();
        ListTag list = tag.getList("runes", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Entries without an owner are dropped on load.
            if (!entry.hasUUID("owner")) continue;
            data.runes.add(new Rune(BlockPos.of(entry.getLong("pos")), entry.getUUID("owner"),
                    entry.getString("owner_name"), SpellDesign.load(entry.getCompound("spell")),
                    entry.getInt("charges")));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Rune rune : runes) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("pos", rune.pos.asLong());
            entry.putUUID("owner", rune.owner);
            entry.putString("owner_name", rune.ownerName);
            // Stored in the design's shareable form.
            entry.put("spell", rune.design.shareable());
            entry.putInt("charges", rune.charges);
            list.add(entry);
        }
        tag.put("runes", list);
        return tag;
    }

    /**
     * Etch a design into the block at the given position, replacing any rune already there.
     * RITUALIST doubles the rune limit and the charge budget. Returns whether the etching took.
     */
    public static boolean engrave(ServerLevel level, ServerPlayer player, BlockPos pos, SpellDesign design) {
        if (design.type == SpellType.UTILITY) {
            player.displayClientMessage(Component.translatable("trnightmare.spellcraft.rune.utility")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        SpellRunes data = get(level);
        // The old rune on this block is left out of the count, so re-etching a block does not
        // count against the limit.
        NightmareSpellcraftConfig cfg = NightmareSpellcraftConfig.get();
        long owned = data.runes.stream().filter(rune -> rune.owner.equals(player.getUUID())
                && !rune.pos.equals(pos)).count();
        boolean ritual = SpellcraftData.get(player).hasMastery(SpellPath.RITUALIST);
        // Limit and charges are at least 1 before doubling: runeLimit 3 with RITUALIST allows 6
        // runes.
        int limit = Math.max(1, cfg.runeLimit) * (ritual ? 2 : 1);
        int charges = Math.max(1, cfg.runeCharges) * (ritual ? 2 : 1);
        if (owned >= limit) {
            player.displayClientMessage(Component.translatable("trnightmare.spellcraft.rune.limit", limit)
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        data.runes.removeIf(rune -> rune.pos.equals(pos));
        // A copy, so dropping blink leaves the player's own design unchanged.
        SpellDesign carved = design.copy();
        carved.modifiers.remove(SpellModifiers.BLINK.id());
        data.runes.add(new Rune(pos, player.getUUID(), player.getGameProfile().getName(), carved, charges));
        data.setDirty();
        player.displayClientMessage(Component.translatable("trnightmare.spellcraft.rune.done",
                design.name, charges).withStyle(ChatFormatting.LIGHT_PURPLE), false);
        level.playSound(null, pos, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 0.8F);
        return true;
    }

    private static boolean triggers(SpellContext ctx, Rune rune, ServerLevel level, LivingEntity entity) {
        // The owner is never a target of their own offensive rune.
        if (entity.getUUID().equals(rune.owner) && ctx.design.type == SpellType.OFFENSIVE) return false;
        if (!entity.isAlive() || entity.isSpectator()) return false;
        Nation home = SiegeImpact.nationOf(level, rune.owner);
        boolean friend = entity.getUUID().equals(rune.owner)
                || ctx.friendly(entity)
                || kin(level, home, entity);
        return switch (ctx.design.type) {
            case OFFENSIVE -> !friend && (entity instanceof Player
                    ? playerTarget(level, home, ctx, entity)
                    : GrimoireSeekers.hostile(ctx.caster, entity));
            // Below 70% health: an ally with 20 max health triggers below 14.
            case SUPPORTIVE -> friend && entity.getHealth() < entity.getMaxHealth() * HURT_SHARE;
            // An ally that already has absorption does not trigger a defensive rune.
            case DEFENSIVE -> friend && entity.getLastHurtByMob() != null
                    && !entity.hasEffect(MobEffects.ABSORPTION);
            case UTILITY -> false;
        };
    }

    /** Same-nation, allied-nation, or pet/summon-of-kin all count as the rune's kin. */
    private static boolean kin(ServerLevel level, Nation home, LivingEntity entity) {
        if (home == null) return false;
        Nation theirs = SiegeImpact.nationOf(entity);
        // A pet or summon with no nation of its own takes its owner's nation.
        if (theirs == null && entity instanceof OwnableEntity owned && owned.getOwnerUUID() != null) {
            theirs = SiegeImpact.nationOf(level, owned.getOwnerUUID());
        }
        return theirs != null && (theirs == home || theirs.id().equals(home.id())
                || NationDiplomacy.allied(home, theirs));
    }

    /** Players are spared unless the config allows it, their nation is at war with the owner's, or they are grimoire-hostile to the online owner. */
    private static boolean playerTarget(ServerLevel level, Nation home, SpellContext ctx, LivingEntity player) {
        // The config switch makes every unallied player a target.
        if (NightmareSpellcraftConfig.get().runesHitUnalliedPlayers) return true;
        if (home != null && NationDiplomacy.atWar(home, SiegeImpact.nationOf(player))) return true;
        Player owner = level.getServer().getPlayerList().getPlayer(ctx.caster.getUUID());
        return owner != null && GrimoireSeekers.hostile(owner, player);
    }

    /** The owner when online in this level; otherwise (if allowed) a fake player standing in for the absent owner. */
    private static LivingEntity caster(ServerLevel level, Rune rune, Vec3 at) {
        ServerPlayer online = Objects.requireNonNull(level.getServer()).getPlayerList().getPlayer(rune.owner);
        if (online != null && online.level() == level && online.isAlive()) return online;
        if (!NightmareSpellcraftConfig.get().runesWorkWhileAway) return null;
        ServerPlayer stand = FakePlayerFactory.get(level, new GameProfile(rune.owner, rune.ownerName));
        // Placed at the rune so the spell is cast from the block.
        stand.setPos(at.x, at.y, at.z);
        return stand;
    }

    /** @return true when the rune was removed or fired. */
    private boolean tickRune(ServerLevel level, Rune rune, long now) {
        // A rune in an unloaded chunk is left unchanged; one whose block became air is removed for
        // good.
        if (!level.isLoaded(rune.pos)) return false; // a rune in an unloaded chunk holds its fire
        if (level.getBlockState(rune.pos).isAir()) {
            this.runes.remove(rune);
            setDirty();
            return true;
        }
        if (now < rune.ready) return false;
        Vec3 at = Vec3.atBottomCenterOf(rune.pos.above());
        LivingEntity owner = caster(level, rune, at);
        if (owner == null) return false;
        CompiledSpell spell = SpellCompiler.compile(rune.design, SpellProgression.Tier.NOVICE);
        // Area is at least 2.5 plus 0.5 per design level: level 3 gives 4.0.
        spell.radius = Math.max(spell.radius, 2.5F + rune.design.level * 0.5F);
        SpellContext ctx = SpellScrollItem.context(level, owner, rune.design, spell);
        if (ctx == null) return false;
        // Reach is at least two blocks.
        float reach = Math.max(2.0F, SpellExecutor.sigilTrigger(spell, rune.design.level) * 1.5F);
        if (now % IDLE_FX_RATE == 0L) {
            SpellExecutor.send(ctx, 5, at, at, reach, 20);
        }
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(reach, 3.0, reach), entity -> triggers(ctx, rune, level, entity));
        if (near.isEmpty()) return false;
        SpellExecutor.detonate(ctx, at.add(0.0, 0.5, 0.0));
        // At least 60 ticks between firings: a 1.2 s cooldown is 24 ticks and is raised to 60.
        rune.ready = now + Math.max(60L, Math.round(spell.finalCooldown() * 20.0F));
        rune.charges--;
        if (rune.charges <= 0) {
            this.runes.remove(rune);
            ServerPlayer online = level.getServer().getPlayerList().getPlayer(rune.owner);
            if (online != null) {
                online.displayClientMessage(Component.translatable("trnightmare.spellcraft.rune.spent",
                        rune.design.name).withStyle(ChatFormatting.GRAY), true);
            }
        }
        // Marks the store dirty for the charge change as well as any removal.
        setDirty();
        return true;
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % TICK_RATE != 0L) return;
        SpellRunes data = get(level);
        if (data.runes.isEmpty()) return;
        long now = level.getGameTime();
        // Iterates a copy because tickRune can remove runes from the list.
        for (Rune rune : new ArrayList<>(data.runes)) {
            data.tickRune(level, rune, now);
        }
    }
}
