/*
 * Runs the actions of a Gilgamesh skill: creating and handing out artifact items, resizing a
 * Marduk axe, a held Enuma Elish beam, the Severing Winds area attack, and two weapon damage
 * helpers. The four summon methods share one shape: refuse non-players, pay a cost (max MP through
 * GilgameshMaxMpCost for artifacts, current magicule through EnergyHelper for the codex), build
 * the ItemStack, place it with giveOrEquip or equipIfEmpty, play a sound and set a cooldown
 * through GilgameshSkillCore, returning false on any refusal. Enuma Elish needs calls in order:
 * beginEnumaElish sets a boolean in the skill instance's tag, tickEnumaElish runs each held tick
 * while that flag is set, and endEnumaElish clears it. The Marduk axe keeps its size in the
 * stack's custom data, and applyMardukSize rebuilds the axe's attribute modifiers from that size.
 */
package com.github.ixrotro.trnightmare.feature.mysticism;

import com.github.ixrotro.trnightmare.gear.NightmareToolTiers;
import com.github.ixrotro.trnightmare.gear.genesis.GenesisDamageHelper;
import com.github.ixrotro.trnightmare.network.play2client.GilgameshFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GilgameshArtifactsHelper {
    /**
     * Charged for Ea, the golden armor and a new Marduk axe by payApCost, through
     * GilgameshMaxMpCost.pay rather than as a magicule drain.
     */
    private static final double AP_SUMMON_COST = 1E06;
    /**
     * Used twice in summonMysticCodex: first as a floor on the player's maximum magicule, then as
     * the amount actually drained.
     */
    private static final double MYSTIC_CODEX_MP_COST = 1E06;
    /**
     * Drained on every tick Enuma Elish is held and also handed to the beam as the first value of
     * its cost pair; at 20 ticks per second that is 150,000 magicule per second.
     */
    private static final double ENUMA_MP_PER_TICK = 7500.0;
    /**
     * Beam damage for every tier except GOD_OF_MYTH, which uses ENUMA_DAMAGE_GOD instead.
     */
    private static final float ENUMA_DAMAGE_LORD = 100.0F;
    private static final float ENUMA_DAMAGE_GOD = 240.0F;
    private static final float ENUMA_RANGE = 64.0F;
    /**
     * Charged twice by castSeveringWinds: once as a magicule drain and once through
     * GilgameshMaxMpCost.pay.
     */
    private static final double SEVERING_WINDS_COST = 300000.0;
    private static final float SEVERING_WINDS_DAMAGE = 450.0F;
    /**
     * Squared to 576 for the spherical distance test in castSeveringWinds.
     */
    private static final double SEVERING_WINDS_RADIUS = 24.0;
    private static final int SEVERING_WINDS_COOLDOWN_SEC = 15;
    /** Marduk sub-size stored in the weapon's {@link DataComponents#CUSTOM_DATA} tag (persists inventory). */
    private static final String TAG_MARDUK_SIZE = "trnightmare_marduk_size";
    /**
     * The three sizes are consecutive integers so resizing can step by one and clamp to the 0..2
     * range.
     */
    private static final int MARDUK_HALF = 0;
    private static final int MARDUK_NORMAL = 1;
    private static final int MARDUK_DOUBLE = 2;

    private GilgameshArtifactsHelper() {}

    /**
     * Needs a mastered skill and the summon cost; the new Ea is named with the same translation
     * key that holdsEa compares against, passed to markGenesisWeapon, and placed in the main hand
     * if it is empty, otherwise in the inventory.
     */
    public static boolean summonEa(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (!(entity instanceof Player player)) return false;
        // Mastery is checked before payApCost, so an unmastered player is refused without being
        // charged.
        if (!instance.isMastered(entity)) {
            player.displayClientMessage(Component.translatable("tensura.skill.not_mastered").withStyle(ChatFormatting.RED), true);
            return false;
        }
        if (!payApCost(player)) return false;
        ItemStack ea = new ItemStack(NightmareTools.GILGAMESH_EA.get());
        ea.set(DataComponents.CUSTOM_NAME, Component.translatable("trnightmare.item.ea"));
        GilgameshGenesisWeaponHelper.markGenesisWeapon(ea);
        giveOrEquip(player, ea);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 0.8f, 0.6f);
        GilgameshSkillCore.setCooldown(instance, mode, instance.isMastered(entity) ? 10 : 20);
        return true;
    }

    /**
     * Each armor piece goes into its slot only when that slot is empty; otherwise it is stowed or
     * dropped, so armor already worn is never replaced.
     */
    public static boolean summonGoldenArmor(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (!(entity instanceof Player player)) return false;
        if (!instance.isMastered(entity)) {
            player.displayClientMessage(Component.translatable("tensura.skill.not_mastered").withStyle(ChatFormatting.RED), true);
            return false;
        }
        if (!payApCost(player)) return false;
        equipIfEmpty(player, EquipmentSlot.CHEST, new ItemStack(NightmareTools.GILGAMESH_CHESTPLATE.get()));
        equipIfEmpty(player, EquipmentSlot.LEGS, new ItemStack(NightmareTools.GILGAMESH_LEGGINGS.get()));
        equipIfEmpty(player, EquipmentSlot.FEET, new ItemStack(NightmareTools.GILGAMESH_BOOTS.get()));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1.0f, 0.85f);
        GilgameshSkillCore.setCooldown(instance, mode, 20);
        return true;
    }

    /**
     * Marduk's axe summoner. First press summons it at {@link #MARDUK_NORMAL}; if an axe is already held,
     * {@code Shift} shrinks it one size step, otherwise it grows one step.
     */
    public static boolean summonMardukAxe(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (!(entity instanceof Player player)) return false;
        // Only a held axe can be resized; heldMardukAxe returns the live hand stack, so
        // applyMardukSize below changes the item in the player's hand directly.
        ItemStack heldAxe = heldMardukAxe(player);
        if (!heldAxe.isEmpty()) {
            int current = readMardukSize(heldAxe);
            int next;
            // Sneaking shrinks, otherwise the axe grows, clamped to HALF..DOUBLE: from NORMAL (1)
            // sneaking gives max(0, 0) = 0, while from DOUBLE (2) not sneaking gives min(2, 3) =
            // 2.
            if (player.isShiftKeyDown()) {
                next = Math.max(MARDUK_HALF, current - 1);
            } else {
                next = Math.min(MARDUK_DOUBLE, current + 1);
            }
            // A clamped step that leaves the size unchanged, such as growing at DOUBLE, reports
            // the lock and returns false without setting any cooldown.
            if (next == current) {
                    player.displayClientMessage(
                            Component.translatable("trnightmare.skill.gilgamesh.marduk_axe.size_locked")
                                    .withStyle(ChatFormatting.GRAY), true);
                return false;
            }
            // Resizing costs nothing, since only the first summon calls payApCost; the chime's
            // pitch is 1.4 when the new size is half and 0.8 otherwise.
            applyMardukSize(heldAxe, next);
            player.level().playSound(null, player.blockPosition(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9f, next == MARDUK_HALF ? 1.4f : 0.8f);
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.gilgamesh.marduk_axe.size_set", mardukSizeLabel(next))
                            .withStyle(ChatFormatting.GOLD), true);
            GilgameshSkillCore.setCooldown(instance, mode, 10);
            return true;
        }
        // A stowed axe blocks a second summon, so the player is told to hold it instead; this
        // check comes before payApCost, so nothing is charged.
        if (hasMardukAxeInInventory(player)) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.gilgamesh.marduk_axe.hold_to_resize")
                            .withStyle(ChatFormatting.RED), true);
            return false;
        }
        if (!payApCost(player)) return false;
        ItemStack axe = new ItemStack(NightmareTools.GILGAMESH_MARDUK_AXE.get());
        axe.set(DataComponents.CUSTOM_NAME, Component.translatable("trnightmare.item.marduk_axe"));
        GilgameshGenesisWeaponHelper.markGenesisWeapon(axe);
        // A new axe gets its size tag and attribute modifiers written at once, so readMardukSize
        // later finds NORMAL stored rather than falling back to it.
        applyMardukSize(axe, MARDUK_NORMAL);
        giveOrEquip(player, axe);
        player.level().playSound(null, player.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.7f, 1.2f);
        GilgameshSkillCore.setCooldown(instance, mode, 20);
        return true;
    }

    /**
     * Paid in magicule rather than through GilgameshMaxMpCost, needs no mastery, and the codex is
     * not passed to markGenesisWeapon.
     */
    public static boolean summonMysticCodex(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (!(entity instanceof Player player)) return false;
        // Checking the maximum first separates two failures: a player whose maximum magicule is
        // below the cost gets not_enough_mp, while one who could hold it but currently lacks it
        // fails the drain and gets lack_magicule.
        if (EnergyHelper.getMaxMagicule(player) < MYSTIC_CODEX_MP_COST) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.not_enough_mp").withStyle(ChatFormatting.RED), true);
            return false;
        }
        if (!EnergyHelper.drainEnergy(player, null, MYSTIC_CODEX_MP_COST, false,
                EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
            player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule").withStyle(ChatFormatting.RED), true);
            return false;
        }
        ItemStack codex = new ItemStack(NightmareTools.MYSTIC_CODE_BOOK.get());
        codex.set(DataComponents.CUSTOM_NAME, Component.translatable("trnightmare.item.mystic_codex"));
        giveOrEquip(player, codex);
        player.level().playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0f, 0.85f);
        GilgameshSkillCore.setCooldown(instance, mode, 20);
        return true;
    }

    /** Begin holding Enuma Elish; requires Ea in the main hand. */
    public static boolean beginEnumaElish(ManasSkillInstance instance, LivingEntity entity, GilgameshTier tier) {
        // Non-players fail silently; a player without Ea in the main hand gets the needs_ea
        // message and pays nothing.
        if (!(entity instanceof Player player) || !holdsEa(player.getMainHandItem())) {
            if (entity instanceof Player p) {
                p.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.enuma.needs_ea").withStyle(ChatFormatting.RED), true);
            }
            return false;
        }
        // Activation cost: initial magicule to begin holding; ongoing drain each tick while held.
        double initial = 30_000D;
        if (!EnergyHelper.drainEnergy(entity, null, initial, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
            player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule").withStyle(ChatFormatting.RED), true);
            return false;
        }
        // The flag set here is what tickEnumaElish checks every tick and endEnumaElish clears;
        // markDirty flags the instance as changed after the tag edit.
        instance.getOrCreateTag().putBoolean("trnightmare_enuma_held", true);
        instance.markDirty();
        return true;
    }

    /**
     * Severing Winds: drains magicule and max MP, then deals Genesis damage to every living, non-allied,
     * non-subordinate entity within {@link #SEVERING_WINDS_RADIUS}. Inside the inner world the targets also
     * receive Anti-Skill. Sets a 15-second cooldown.
     */
    public static boolean castSeveringWinds(ManasSkillInstance instance, Player player) {
        // The max-MP payment runs only if the magicule drain succeeded, because || short-circuits;
        // either failure shows not_enough_mp and returns false before any target is hit.
        if (!EnergyHelper.drainEnergy(player, null, SEVERING_WINDS_COST, false,
                EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)
                || !GilgameshMaxMpCost.pay(player, SEVERING_WINDS_COST)) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.not_enough_mp").withStyle(ChatFormatting.RED), true);
            return false;
        }
        double radius = SEVERING_WINDS_RADIUS;
        // The inflated box is a cube reaching 24 blocks past the player's box; the predicate's
        // squared-distance check (at most 576) trims it to a sphere around the player's position.
        AABB area = player.getBoundingBox().inflate(radius);
        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, area,
                e -> e.isAlive() && e != player && !e.isAlliedTo(player)
                        && !SubordinateHelper.isSubordinate(player, e)
                        && e.distanceToSqr(player) <= radius * radius)) {
            GenesisDamageHelper.hurtWithGenesis(target, player, SEVERING_WINDS_DAMAGE);
            // Anti-Skill is added only when the player's level is the inner world; its 600 ticks
            // last 30 seconds at 20 ticks per second.
            if (NightmareDimensions.isInnerWorld(player.level())) {
                TensuraMobEffect.addEffect(target, new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 600, 0, false, false, true),
                        player, null, 16);
            }
        }
        GilgameshFxPacket.burst(player, 3, player.position(), (float) radius);
        player.level().playSound(null, player.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 1.0f, 0.7f);
        player.level().playSound(null, player.blockPosition(), SoundEvents.ELYTRA_FLYING,
                SoundSource.PLAYERS, 1.2f, 0.6f);
        // Uses the fixed Severing Winds mode id, since this method takes no mode argument.
        GilgameshSkillCore.setCooldown(instance, GilgameshSkillCore.MODE_SEVERING_WINDS, SEVERING_WINDS_COOLDOWN_SEC);
        return true;
    }

    /** Called every tick the player actively holds Enuma Elish. Returns false to release. */
    public static boolean tickEnumaElish(ManasSkillInstance instance, LivingEntity entity, GilgameshTier tier, int heldTicks) {
        // Without the flag from beginEnumaElish the hold ends at once, so a tick without a prior
        // begin never drains or fires.
        if (!instance.getOrCreateTag().getBoolean("trnightmare_enuma_held")) return false;
        double drain = ENUMA_MP_PER_TICK;
        // The drain runs before the side check, on whichever side calls this; when it fails the
        // flag is cleared, so later ticks also stop at the flag check.
        if (!EnergyHelper.drainEnergy(entity, null, drain, false,
                EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
            endEnumaElish(instance);
            return false;
        }
        // Only the server spawns the beam and plays the sound; the client still returns true so
        // the hold continues there.
        if (entity.level().isClientSide()) return true;
        // For example, GOD_OF_MYTH gets 240 per beam and every other tier gets 100.
        float damage = tier == GilgameshTier.GOD_OF_MYTH ? ENUMA_DAMAGE_GOD : ENUMA_DAMAGE_LORD;
        BeamProjectile.spawnLastingBeam(
                NightmareEntityTypes.ENUMA_ELISH_BEAM.get(),
                damage, 1.2F, ENUMA_RANGE,
                entity, instance,
                5,
                Pair.of(ENUMA_MP_PER_TICK, 0.0D),
                Pair.of(0.0D, 0.0D), heldTicks);
        entity.level().playSound(null, entity.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 0.4f, 0.5f);
        return true;
    }

    /**
     * Clears the flag set by beginEnumaElish, so the next tickEnumaElish returns false at once.
     */
    public static void endEnumaElish(ManasSkillInstance instance) {
        instance.getOrCreateTag().putBoolean("trnightmare_enuma_held", false);
        instance.markDirty();
    }

    /**
     * The false argument sends the message to chat, unlike the action-bar messages elsewhere in
     * this class.
     */
    public static void showStubGui(Player player, String key) {
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.GOLD), false);
    }

    /** Owner's attack damage plus the weapon's attack damage modifiers and a flat sword/trident bonus, at least 4. */
    public static float weaponDamage(ItemStack weapon, LivingEntity owner, Player playerAttacker) {
        // Starts from 1 plus the owner's attack damage; for example, an owner value of 1 and one
        // weapon modifier of 10 on a sword give 1 + 1 + 10 + 6 = 18, and any total under 4 is
        // raised to 4.
        float damage = 1.0f + (float) owner.getAttributeValue(Attributes.ATTACK_DAMAGE);
        ItemAttributeModifiers mods = weapon.getOrDefault(
                DataComponents.ATTRIBUTE_MODIFIERS,
                ItemAttributeModifiers.EMPTY);
        // Every modifier whose attribute is attack damage is summed as a flat amount, whatever its
        // operation or slot group; a stack without the component uses the empty list and adds
        // nothing.
        for (ItemAttributeModifiers.Entry entry : mods.modifiers()) {
            if (entry.attribute().is(Attributes.ATTACK_DAMAGE)) {
                damage += (float) entry.modifier().amount();
            }
        }
        // Flat bonus: swords +6, tridents +8.
        if (weapon.getItem() instanceof SwordItem) damage += 6.0f;
        else if (weapon.getItem() instanceof TridentItem) damage += 8.0f;
        return Math.max(4.0f, damage);
    }

    /**
     * Hurts {@code target} for {@code damage}: as a player attack when {@code player} is given,
     * otherwise as a mob attack by {@code owner}.
     */
    public static void hurtWithWeapon(LivingEntity target, LivingEntity owner, Player player,
                                       ItemStack weapon, float damage) {
        if (player != null) {
            target.hurt(owner.damageSources().playerAttack(player), damage);
        } else {
            target.hurt(owner.damageSources().mobAttack(owner), damage);
        }
    }

    /**
     * A false result aborts the calling summon before any item is created.
     */
    private static boolean payApCost(Player player) {
        return GilgameshMaxMpCost.pay(player, AP_SUMMON_COST);
    }

    private static ItemStack artifactStack(String id, Item fallback) {
        ResourceLocation loc = ResourceLocation.parse(id);
        Item item = BuiltInRegistries.ITEM.get(loc);
        if (item != null && item != Items.AIR) return new ItemStack(item);
        return new ItemStack(fallback);
    }

    /**
     * Puts the stack in an empty main hand; otherwise it goes to the inventory and, if addItem
     * reports no room, is dropped at the player.
     */
    private static void giveOrEquip(Player player, ItemStack stack) {
        if (!player.getMainHandItem().isEmpty()) {
            if (!player.addItem(stack)) player.drop(stack, false);
        } else {
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        }
    }

    /**
     * Slot contents are never replaced: an occupied slot sends the stack to the inventory, or to
     * the ground when the inventory is full.
     */
    private static void equipIfEmpty(Player player, EquipmentSlot slot, ItemStack stack) {
        if (player.getItemBySlot(slot).isEmpty()) {
            player.setItemSlot(slot, stack);
        } else if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Any one of three tests is enough, tried in order: the hover name equals the Ea translation
     * key that summonEa sets, the item is the registered Ea, or the item's registry id is
     * trnightmare:gilgamesh_ea.
     */
    private static boolean holdsEa(ItemStack stack) {
        if (stack.isEmpty()) return false;
        Component name = Component.translatable("trnightmare.item.ea");
        if (name.equals(stack.getHoverName())) return true;
        if (stack.getItem() == NightmareTools.GILGAMESH_EA.get()) return true;
        ResourceLocation eaId =
                ResourceLocation.fromNamespaceAndPath("trnightmare", "gilgamesh_ea");
        return BuiltInRegistries.ITEM
                .getKey(stack.getItem()).equals(eaId);
    }

    private static boolean rayHits(Vec3 start, Vec3 end, LivingEntity target) {
        Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
        double dist = center.distanceTo(start);
        Vec3 dir = end.subtract(start).normalize();
        Vec3 closest = start.add(dir.scale(dist));
        return closest.distanceTo(center) <= target.getBbWidth() + 1.0D;
    }

    // --- Marduk axe sub-sizes -------------------------------------------------------------------

    /** The currently-held Marduk axe (main or off hand), or {@link ItemStack#EMPTY} if none is held. */
    private static ItemStack heldMardukAxe(Player player) {
        // The main hand is preferred, so with axes in both hands the main-hand one is resized.
        if (player.getMainHandItem().getItem() == NightmareTools.GILGAMESH_MARDUK_AXE.get()) {
            return player.getMainHandItem();
        }
        if (player.getOffhandItem().getItem() == NightmareTools.GILGAMESH_MARDUK_AXE.get()) {
            return player.getOffhandItem();
        }
        return ItemStack.EMPTY;
    }

    private static boolean hasMardukAxeInInventory(Player player) {
        // Scans every slot the inventory reports, not only the hotbar.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).getItem() == NightmareTools.GILGAMESH_MARDUK_AXE.get()) {
                return true;
            }
        }
        return false;
    }

    private static int readMardukSize(ItemStack axe) {
        var data = axe.get(DataComponents.CUSTOM_DATA);
        if (data == null) return MARDUK_NORMAL;
        // copyTag reads from a copy, leaving the stack untouched; any stored value outside 0..2,
        // such as 5, falls back to NORMAL.
        int raw = data.copyTag().getInt(TAG_MARDUK_SIZE);
        return raw >= MARDUK_HALF && raw <= MARDUK_DOUBLE ? raw : MARDUK_NORMAL;
    }

    /**
     * Writes {@code size} into the axe's {@link DataComponents#CUSTOM_DATA} tag and re-derives its attack
     * damage / reach / sweep to match. Persists in the inventory — no overlay or tick-loop timer needed.
     */
    private static void applyMardukSize(ItemStack axe, int size) {
        // The update starts from empty custom data when the stack has none and keeps any other
        // keys already in the tag, changing only the size entry.
        axe.update(DataComponents.CUSTOM_DATA, CustomData.EMPTY,
                data -> data.update(tag -> tag.putInt(TAG_MARDUK_SIZE, size)));
        // Attack is 12 at normal, halved to 6 or doubled to 24; any size other than 0 or 2 takes
        // the normal values in all three switches.
        float attack = switch (size) {
            case MARDUK_HALF -> 6.0F;
            case MARDUK_DOUBLE -> 24.0F;
            default -> 12.0F;
        };
        // Added to entity interaction range: the half size loses 0.75 blocks and the double size
        // gains 2.
        double reach = switch (size) {
            case MARDUK_HALF -> -0.75D;
            case MARDUK_DOUBLE -> 2.0D;
            default -> 0.0D;
        };
        // Added to the sweeping damage ratio: 0.2, 0.4 or 0.8 from half to double.
        double sweep = switch (size) {
            case MARDUK_HALF -> 0.2D;
            case MARDUK_DOUBLE -> 0.8D;
            default -> 0.4D;
        };
        // A fresh modifier set replaces the whole ATTRIBUTE_MODIFIERS component, so repeated
        // resizes never stack; reach and sweep use fixed ids and apply only in the main hand.
        var modifiers = AxeItem.createAttributes(NightmareToolTiers.DIVINE_TOOLS, attack, -2.4F)
                .withModifierAdded(Attributes.ENTITY_INTERACTION_RANGE,
                        new AttributeModifier(MARDUK_REACH_ID, reach, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .withModifierAdded(Attributes.SWEEPING_DAMAGE_RATIO,
                        new AttributeModifier(MARDUK_SWEEP_ID, sweep, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND);
        axe.set(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
    }

    /**
     * Unknown sizes get the normal label, matching the defaults in applyMardukSize.
     */
    private static Component mardukSizeLabel(int size) {
        return switch (size) {
            case MARDUK_HALF -> Component.translatable("trnightmare.skill.gilgamesh.marduk_axe.size.half");
            case MARDUK_DOUBLE -> Component.translatable("trnightmare.skill.gilgamesh.marduk_axe.size.double");
            default -> Component.translatable("trnightmare.skill.gilgamesh.marduk_axe.size.normal");
        };
    }

    /** Stable identifiers for the Marduk axe size modifiers (namespace: trnightmare). */
    private static final ResourceLocation MARDUK_REACH_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "marduk_axe_reach");
    /**
     * Static fields are set when the class loads, before any method can reach applyMardukSize, so
     * declaring these ids last is harmless.
     */
    private static final ResourceLocation MARDUK_SWEEP_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "marduk_axe_sweep");

}
