package com.github.ixrotro.trnightmare.feature.dragonslayer;

import com.github.ixrotro.trnightmare.config.mechanic.DragonSlayerConfig;
import com.github.ixrotro.trnightmare.network.play2client.ArcaneSlayerFxPacket;
import com.github.ixrotro.trnightmare.registry.ArcaneSlayerRegistry;
import com.github.ixrotro.trnightmare.registry.DragonSlayerRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Forging a Slayer Lacrima: a player holding a Magic Stone while holding a slayer roar
 * (or, for a non-dragon arcane element, its bellow) pours their own magicule away each
 * tick. Once it runs dry and the minimum hold time has passed, every spell of the
 * element and its root are forgotten, the element's tree is reset if orphaned, and one
 * stone is replaced by the element's lacrima, marked with the sealer's name.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SlayerLacrimaForge {

    /** Custom-data key holding the name of the player who sealed a lacrima. */
    private static final String SEALED_BY = "trnightmare_sealed_by";
    /** How often the pour plays its hum and reports the level. */
    private static final int PULSE_TICKS = 4;
    /** Ticks each pour has been held; an entry is ticked only while the pour lives. */
    private static final Map<UUID, Integer> POURING = new HashMap<>();

    private SlayerLacrimaForge() {}

    /** What is being sealed: either a true {@link DragonElement} or a divine {@link ArcaneSlayerElement}. */
    private record Seal(@Nullable DragonElement dragon, @Nullable ArcaneSlayerElement arcane, ManasSkill move) {

        /**
         * Exactly one of dragon and arcane is set, because heldMove only ever builds a Seal with
         * one of them.
         */
        ResourceLocation tree() { return dragon != null ? dragon.treeId() : arcane.treeId(); }

        MutableComponent name() { return dragon != null ? dragon.displayName() : arcane.displayName(); }

        /** The element's slayer root skill, if any. */
        @Nullable ManasSkill root() {
            // This may be null; forge then skips forgetting the root.
            return dragon != null ? dragon.rootSkill() : arcane.rootSkill();
        }

        /** Every spell on the element: the dragon element's and its arcane twins', or the arcane element's own. */
        List<ResourceLocation> spells() {
            // Ids may repeat. forge only forgets skills still present, so a repeat is a no-op.
            List<ResourceLocation> all = new ArrayList<>();
            if (dragon != null) {
                all.addAll(dragon.spells());
                // Arcane twins of the dragon element are sealed too.
                for (ArcaneSlayerElement twin : ArcaneSlayerElement.values())
                    if (twin.dragonElement() == dragon) all.addAll(twin.spells());
            } else {
                all.addAll(arcane.spells());
            }
            return all;
        }

        /** A fresh lacrima of the right kind. */
        ItemStack lacrima() {
            // Every element needs an entry in its LACRIMAS table, otherwise this lookup fails.
            return dragon != null
                    ? new ItemStack(DragonSlayerRegistry.LACRIMAS.get(dragon).get())
                    : new ItemStack(ArcaneSlayerRegistry.LACRIMAS.get(arcane).get());
        }

        /**
         * Burst id for the FX colour: an arcane element's ordinal, or a dragon
         * element's slot offset by 100.
         */
        int burst() {
            // Reordering ArcaneSlayerElement changes its FX colours. Dragon ids sit at 100 and up,
            // e.g. WHITE gives 116. They stay apart from the arcane ids only while there are fewer
            // than 100 arcane constants.
            if (arcane != null) return arcane.ordinal();
            return 100 + switch (dragon) {
                case WHITE -> 16;
                case SKY -> 17;
                case IRON -> 18;
                case POISON -> 19;
                case FIRE -> 20;
                case LIGHTNING -> 21;
                case SHADOW -> 22;
                case GRAVITY -> 9;
                case WOOD -> 10;
                case ARCANE -> 32;
            };
        }

        public @Nullable DragonElement dragon() {
            return dragon;
        }

        public @Nullable ArcaneSlayerElement arcane() {
            return arcane;
        }
    }

    /** Advance every active pour: drain the player's magicule, play the pulse, complete the seal. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Pours only run on the server.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // The pour continues only while a Magic Stone and a sealable move are held;
        // any lapse resets the count.
        DragonSlayerConfig.Lacrima cfg = DragonSlayerConfig.get().Lacrima;
        // With the feature off, no hand is found, so any running pour is cleared below.
        net.minecraft.world.InteractionHand hand =
                cfg.enabled ? stoneHand(player) : null;
        // A dead player, an empty stone hand or no sealable held move all cancel the pour and
        // reset its count.
        Seal seal = hand == null || !player.isAlive() ? null : heldMove(player);
        if (seal == null) {
            POURING.remove(player.getUUID());
            return;
        }

        // A new pour starts at 1, so the first pulse below plays on the very first tick.
        int ticks = POURING.merge(player.getUUID(), 1, Integer::sum);
        io.github.manasmods.tensura.storage.ep.IExistence existence =
                io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(player);
        // Capacity is floored at 1, so the fill division below never divides by zero.
        double capacity = Math.max(1D, io.github.manasmods.tensura.util.EnergyHelper.getMaxMagicule(player));
        // The drain is the larger of the flat minimum and the share of capacity, with negative
        // settings treated as 0. For example, capacity 10000, share 0.02 and minimum 50 drain 200
        // per tick. If both settings are 0, a pour only finishes when magicule is already 0.
        double drained = Math.max(Math.max(0D, cfg.minDrainPerTick), capacity * Math.max(0D, cfg.drainSharePerTick));
        double left = Math.max(0D, existence.getMagicule() - drained);
        existence.setMagicule(left);
        existence.markDirty();

        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        // Sealing needs both an empty pool and a hold of at least minHoldTicks, counted as at
        // least 1. Until then the pour keeps waiting.
        if (left > 0D || ticks < Math.max(1, cfg.minHoldTicks)) {
            // Pulses fall on ticks 1, 5, 9 and so on.
            if (ticks % PULSE_TICKS == 1) {
                // Fill is the drained share of capacity. With 2500 left of 10000, fill is 0.75,
                // the pitch is 1.35 and the message shows 75%.
                float fill = (float) (1D - left / capacity);
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.9F, 0.6F + fill);
                player.displayClientMessage(
                        net.minecraft.network.chat.Component.translatable(
                                        "trnightmare.slayer.lacrima.pouring",
                                        seal.name(), Math.round(fill * 100F))
                                .withStyle(net.minecraft.ChatFormatting.AQUA), true);
            }
            return;
        }
        // The count is cleared before sealing, so a later hold starts a fresh pour.
        POURING.remove(player.getUUID());
        forge(player, hand, seal);
    }

    /** Drop a pour in progress when the player leaves. */
    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        POURING.remove(event.getEntity().getUUID());
    }

    /** The hand carrying a Magic Stone, {@code null} if neither. */
    private static @Nullable net.minecraft.world.InteractionHand stoneHand(ServerPlayer player) {
        // MAIN_HAND comes first in InteractionHand.values(), so a stone in the main hand wins.
        for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values())
            if (player.getItemInHand(hand).is(
                    io.github.manasmods.tensura.registry.item.TensuraMaterialItems.MAGIC_STONE.get()))
                return hand;
        return null;
    }

    /** A sealable move held with its root learned, or {@code null} for no seal. */
    private static @Nullable Seal heldMove(ServerPlayer player) {
        io.github.manasmods.manascore.skill.api.Skills skills = SkillAPI.getSkillsFrom(player);
        // The first matching held skill wins, and within a skill dragon roars are tried before
        // arcane bellows.
        for (io.github.manasmods.manascore.skill.impl.TickingSkill held : skills.getHeldSkills()) {
            ManasSkill move = held.getSkill();
            ResourceLocation id = move.getRegistryName();
            if (id == null) continue;
            // The root must already be learned, so an unrooted roar starts no pour.
            for (DragonElement element : DragonElement.values())
                if (element.roar().equals(id) && hasRoot(skills, element.rootSkill()))
                    return new Seal(element, null, move);
            // Non-dragon arcane elements are sealed through their bellow.
            for (ArcaneSlayerElement element : ArcaneSlayerElement.values())
                if (!element.dragon() && element.bellow().equals(id)
                        && hasRoot(skills, element.rootSkill()))
                    return new Seal(null, element, move);
        }
        return null;
    }

    /** Whether the element has a root skill and the player has learned it. */
    private static boolean hasRoot(io.github.manasmods.manascore.skill.api.Skills skills, @Nullable ManasSkill root) {
        return root != null && skills.getSkill(root).isPresent();
    }

    private static void forge(ServerPlayer player, net.minecraft.world.InteractionHand hand, Seal seal) {
        io.github.manasmods.manascore.skill.api.Skills skills = SkillAPI.getSkillsFrom(player);

        // Stamp the sealer's name on the lacrima.
        ItemStack lacrima = seal.lacrima();
        // The lacrima is stamped before the stone is spent, and it carries only this name in its
        // custom data.
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.putString(SEALED_BY, player.getGameProfile().getName());
        lacrima.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.of(tag));

        // Forget every learned spell on the element, then its root.
        for (ResourceLocation id : seal.spells()) {
            // Ids with no registered skill, and spells the player never learned, are skipped.
            ManasSkill learned = SkillAPI.getSkillRegistry().get(id);
            if (learned != null && skills.getSkill(learned).isPresent()) skills.forgetSkill(learned);
        }
        // The root is forgotten after its spells. The tree reset below relies on the root being
        // gone.
        ManasSkill root = seal.root();
        if (root != null && skills.getSkill(root).isPresent()) skills.forgetSkill(root);
        // Record that the Arcane Dragon element was sealed.
        if (seal.dragon() == DragonElement.ARCANE) ArcaneDragon.sealed(player);

        // Limited arcane elements record the seal as well.
        if (UniqueSlayers.limited(seal.arcane())) UniqueSlayers.sealed(player, seal.arcane());

        // Drop the dragon-slayer origin and resync its advancements.
        if (seal.dragon() != null) {
            DragonSlayerOrigin.forget(player, seal.dragon());
            DragonSlayerAdvancements.syncOrigin(player);
        }

        // Reset the element's tree now that its root is gone.
        SlayerTreeReset.resetIfOrphaned(player, seal.tree(), false);

        // The stone is spent; the lacrima takes its place, goes to the inventory, or drops.
        ItemStack stone = player.getItemInHand(hand);
        // The stone is shrunk first. If that was the last one, the lacrima takes over the hand
        // slot. Otherwise it goes to the inventory, or drops at the player's feet when the
        // inventory is full.
        stone.shrink(1);
        if (stone.isEmpty()) player.setItemInHand(hand, lacrima);
        else if (!player.getInventory().add(lacrima)) player.drop(lacrima, false);

        // Burst FX at chest height, then the sealing sounds.
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        // FX are centred at half the body height.
        net.minecraft.world.phys.Vec3 breast = player.position().add(0, player.getBbHeight() * 0.5, 0);
        ArcaneSlayerFxPacket.send(level, breast, new ArcaneSlayerFxPacket(80, player.getId(),
                -1, breast, breast, seal.burst(), 3F, player.getBbHeight(), player.getRandom().nextLong()));
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_BREAK,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.6F, 0.5F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.2F, 0.7F);
        player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                        "trnightmare.slayer.lacrima.sealed", seal.name())
                .withStyle(net.minecraft.ChatFormatting.GOLD));
    }

    /** Report who sealed a lacrima, on the tooltip pass. */
    public static void sealedBy(ItemStack stack, List<Component> tooltip) {
        net.minecraft.world.item.component.CustomData data =
                stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        // A stack with no custom data, or with no sealer name in it, adds no tooltip line.
        if (data == null) return;
        String name = data.copyTag().getString(SEALED_BY);
        if (!name.isEmpty())
            tooltip.add(Component.translatable("item.trnightmare.lacrima.sealed_by", name)
                    .withStyle(net.minecraft.ChatFormatting.DARK_PURPLE));
    }
}
