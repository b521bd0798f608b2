package com.github.ixrotro.trnightmare.ability.skill.unique.divinelightning;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.SoulAllies;
import com.github.ixrotro.trnightmare.ability.skill.unique.DivineLightningSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.DivineLightningConfig;
import com.github.ixrotro.trnightmare.gear.BaalSwordItem;
import com.github.ixrotro.trnightmare.network.play2client.DivineLightningFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side runtime of the Divine Lightning skill.
 *
 * <p>Powers:
 * <ul>
 *   <li><b>Thunder Lord Armor</b>: armor/toughness bonus via transient attribute modifiers;
 *       lightning hits dealt by the wearer are boosted and casting costs are reduced. Drains MP per second.</li>
 *   <li><b>Baal's Holy Sword</b>: a summonable blade (BaalSwordItem). Its melee hits call an extra
 *       lightning arc on the target and nearby enemies.</li>
 *   <li><b>Baal's Barasikh</b>: toggle that absorbs part of incoming damage and deals it back to the
 *       attacker as lightning. Drains MP per second.</li>
 *   <li><b>Baal's Harba</b>: a server-simulated lightning spear that pierces, then stands as a rod.</li>
 *   <li><b>Baal's Saiga</b>: a lightning blast along the view line that blinds those near it.</li>
 * </ul>
 */
public final class DivineLightningCombat {

    /** Saved toggle: Barasikh redirection is active. */
    public static final String TAG_SCALES = "DivineLightningScales";
    /** Saved toggle: Thunder Lord Armor is worn. */
    public static final String TAG_EQUIP = "DivineLightningEquip";
    /** Saved flag: Baal's Holy Sword is summoned. */
    public static final String TAG_SWORD = "DivineLightningSword";
    /** Counter identifying the currently-summoned sword; BaalSwordItem stores the matching summon id. */
    private static final String TAG_SUMMON = "DivineLightningSummon";
    /** Last state bitmask sent to the clients, so unchanged state isn't resent every tick. */
    private static final String TAG_SENT = "DivineLightningSent";

    /** Stable modifier ids for the equip-armor attribute modifiers — re-applying replaces, not stacks. */
    private static final ResourceLocation EQUIP_ARMOR =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "divine_lightning/equip_armor");
    private static final ResourceLocation EQUIP_TOUGHNESS =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "divine_lightning/equip_toughness");

    /** Length of a Harba spear; the rod's arcs leave from its top end. */
    private static final double SPEAR_LENGTH = 1.9;

    /** In-flight Harba spears by owner. */
    private static final Map<UUID, List<Spear>> SPEARS = new HashMap<>();
    /** Pending Baal's Holy Sword melee strikes by owner, resolved on the owner's next tick. */
    private static final Map<UUID, List<Strike>> STRIKES = new HashMap<>();
    /** Recursion guard for Barasikh re-dealing damage to the attacker via entity.hurt. */
    private static boolean redirecting;
    /** Recursion guard for the sword's arcs re-entering onDamageEntity. */
    private static boolean striking;

    /** One spear, flying or standing as a rod. Mastery is granted once, on the spear's first hit.
     *  Server-only state — spears do not survive a restart. */
    private static final class Spear {
        private final long id;                       // shared with the client effect
        private final Vec3 dir;                      // flight direction
        private final ResourceKey<Level> dimension;  // spear is dropped if the owner changes dimension

        private final Set<Integer> struck = new HashSet<>();
        private Vec3 pos;                            // leading tip
        private double remaining;                    // distance left to fly
        private int hits;
        private int rodAge = -1;                     // < 0 while flying
        private boolean mastered;                    // mastery point granted

        private Spear(long id, Vec3 pos, Vec3 dir, double remaining, ResourceKey<Level> dimension) {
            this.id = id;
            this.pos = pos;
            this.dir = dir;
            this.remaining = remaining;
            this.dimension = dimension;
        }
    }

    /** One Baal's Holy Sword melee hit awaiting its lightning arc. */
    private record Strike(int target, Vec3 from, Vec3 look) {}

    private DivineLightningCombat() {}

    /** Whether {@code target} is a valid target for {@code owner}: a living, alive non-spectator other
     *  than the owner, not a marker armor stand, and not a soul ally. */
    public static boolean valid(LivingEntity owner, Entity target) {
        // Marker armor stands are excluded along with the owner, dead entities, spectators and
        // soul allies.
        return target instanceof LivingEntity entity && entity != owner && entity.isAlive()
                && !entity.isSpectator()
                && !(entity instanceof ArmorStand stand && stand.isMarker())
                && !SoulAllies.isAlly(owner, entity);
    }

    /** Whether a damage source is one of the lightning damage types boosted by the armor. */
    public static boolean lightning(DamageSource source) {
        return source.is(TensuraDamageTypes.LIGHTNING_ELEMENTAL)
                || source.is(TensuraDamageTypes.LIGHTNING)
                || source.is(TensuraDamageTypes.BLACK_LIGHTNING);
    }

    /** Barasikh redirection is currently active. */
    public static boolean scales(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_SCALES);
    }

    /** Thunder Lord Armor is currently worn. */
    public static boolean equipped(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_EQUIP);
    }

    /** Casting-cost multiplier: (1 - equipCostReduction) while the armor is worn. */
    private static double costMultiplier(ManasSkillInstance instance) {
        // A reduction of 0.25 gives a multiplier of 0.75. A reduction above 1 clamps the
        // multiplier to 0, which makes casts free.
        return equipped(instance)
                ? Math.max(0.0, 1.0 - DivineLightningConfig.get().equipCostReduction)
                : 1.0;
    }

    /** Whether the mode is on cooldown and the entity can't ignore it. */
    private static boolean onCooldown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode);
    }

    /** Lightning-elemental damage source of this skill for the given mode. */
    private static DamageSource source(DivineLightningSkill skill, ManasSkillInstance instance, LivingEntity owner,
                                       int mode) {
        // Mode 0 is used for Harba, 1 for the sword arcs and Saiga, and 2 for Barasikh.
        return skill.createSource(instance, owner, TensuraDamageTypes.LIGHTNING_ELEMENTAL, mode);
    }

    /** Deals damage ignoring hurt invulnerability frames; non-positive damage does nothing. */
    private static void zap(LivingEntity target, DamageSource source, float damage) {
        if (damage <= 0.0F) return;
        // Resetting the hurt-invulnerability timer lets this damage land in the same tick as
        // another hit, such as the melee swing an arc follows or several spear and rod hits.
        target.invulnerableTime = 0;
        target.hurt(source, damage);
    }

    private static void sound(LivingEntity entity, Vec3 at, SoundEvent sound, float volume, float pitch) {
        entity.level().playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    private static void sound(LivingEntity entity, Vec3 at, Holder<SoundEvent> sound, float volume, float pitch) {
        sound(entity, at, sound.value(), volume, pitch);
    }

    // === server tick ===

    public static void tick(DivineLightningSkill skill, ManasSkillInstance instance, LivingEntity entity) {
        tickToggles(instance, entity);
        if (entity instanceof Player player) tickSword(instance, player);
        tickStrikes(skill, instance, entity);
        tickSpears(skill, instance, entity);
    }

    /**
     * Every second, turns off a toggle the entity can no longer pay for (the armor also needs mastery);
     * keeps the armor modifiers applied while worn, and syncs the toggle bitmask to the clients on change
     * and every half second while any toggle is on.
     */
    private static void tickToggles(ManasSkillInstance instance, LivingEntity entity) {
        DivineLightningConfig cfg = DivineLightningConfig.get();
        CompoundTag tag = instance.getOrCreateTag();
        // Upkeep is checked once every 20 ticks. Negative per-second costs are clamped to 0.
        if (entity.tickCount % 20 == 0) {
            if (tag.getBoolean(TAG_SCALES)
                    && EnergyHelper.isOutOfEnergy(entity, 0, Math.max(0, cfg.barasikhMagiculePerSecond))) {
                setScales(instance, entity, false);
                DivineLightningSkill.message(entity,
                        Component.translatable("trnightmare.divine_lightning.barasikh.no_mp")
                                .withStyle(ChatFormatting.RED));
            }
            // The armor is switched off if mastery is lost, not only if the per-second cost can't
            // be paid.
            if (tag.getBoolean(TAG_EQUIP)
                    && (!instance.isMastered(entity)
                    || EnergyHelper.isOutOfEnergy(entity, 0, Math.max(0, cfg.equipMagiculePerSecond)))) {
                setEquip(instance, entity, false);
                DivineLightningSkill.message(entity,
                        Component.translatable("trnightmare.divine_lightning.equip.no_mp")
                                .withStyle(ChatFormatting.RED));
            }
        }
        // The modifiers are reapplied every tick while the armor is worn. modifier only writes
        // when an amount differs, so a config change shows up without toggling.
        if (tag.getBoolean(TAG_EQUIP)) applyEquip(entity, cfg);
        // Bit 1 means Barasikh is on and bit 2 means the armor is worn, so 3 means both.
        int bits = (tag.getBoolean(TAG_SCALES) ? 1 : 0) | (tag.getBoolean(TAG_EQUIP) ? 2 : 0);
        int sent = tag.getInt(TAG_SENT);
        // Changes are sent at once. While any toggle is on, the state is also resent every 10
        // ticks even if it hasn't changed.
        if (bits != sent || (bits != 0 && entity.tickCount % 10 == 0)) {
            tag.putInt(TAG_SENT, bits);
            DivineLightningFxPacket.state(entity, bits);
        }
    }

    // === toggles: Barasikh and Thunder Lord Armor ===

    public static void toggleScales(ManasSkillInstance instance, LivingEntity entity) {
        boolean on = !scales(instance);
        if (on && EnergyHelper.isOutOfEnergy(entity, 0,
                Math.max(0, DivineLightningConfig.get().barasikhMagiculePerSecond))) {
            DivineLightningSkill.message(entity,
                    Component.translatable("trnightmare.divine_lightning.barasikh.no_mp")
                            .withStyle(ChatFormatting.RED));
            return;
        }
        setScales(instance, entity, on);
        DivineLightningSkill.message(entity, Component.translatable(
                on ? "trnightmare.divine_lightning.barasikh.on" : "trnightmare.divine_lightning.barasikh.off")
                .withStyle(on ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        Vec3 at = entity.position();
        sound(entity, at, on ? SoundEvents.ARMOR_EQUIP_NETHERITE : SoundEvents.ARMOR_EQUIP_GENERIC,
                1.0F, on ? 0.7F : 1.2F);
        if (on) sound(entity, at, SoundEvents.TRIDENT_THUNDER, 0.4F, 1.8F);
    }

    private static void setScales(ManasSkillInstance instance, LivingEntity entity, boolean on) {
        instance.getOrCreateTag().putBoolean(TAG_SCALES, on);
        instance.markDirty();
    }

    public static void toggleEquip(ManasSkillInstance instance, LivingEntity entity) {
        boolean on = !equipped(instance);
        if (on && !instance.isMastered(entity)) {
            DivineLightningSkill.message(entity,
                    Component.translatable("trnightmare.divine_lightning.requires_mastery")
                            .withStyle(ChatFormatting.RED));
            return;
        }
        if (on && EnergyHelper.isOutOfEnergy(entity, 0,
                Math.max(0, DivineLightningConfig.get().equipMagiculePerSecond))) {
            DivineLightningSkill.message(entity,
                    Component.translatable("trnightmare.divine_lightning.equip.no_mp")
                            .withStyle(ChatFormatting.RED));
            return;
        }
        setEquip(instance, entity, on);
        DivineLightningSkill.message(entity, Component.translatable(
                on ? "trnightmare.divine_lightning.equip.on" : "trnightmare.divine_lightning.equip.off")
                .withStyle(on ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        Vec3 at = entity.position();
        if (on) {
            sound(entity, at, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.9F, 1.3F);
            sound(entity, at, SoundEvents.ENDER_DRAGON_GROWL, 0.5F, 1.4F);
            DivineLightningFxPacket.send(entity, 4,
                    entity.getBoundingBox().getCenter(), new Vec3(0, 1, 0), 1.6F, 1);
        } else {
            sound(entity, at, SoundEvents.ARMOR_EQUIP_GENERIC, 1.0F, 0.8F);
        }
    }

    private static void setEquip(ManasSkillInstance instance, LivingEntity entity, boolean on) {
        instance.getOrCreateTag().putBoolean(TAG_EQUIP, on);
        instance.markDirty();
        // The bonus is applied as soon as the armor goes on, rather than waiting for the next
        // tick.
        if (on) applyEquip(entity, DivineLightningConfig.get());
        else removeEquip(entity);
    }

    /** Applies the armor and toughness bonuses as transient attribute modifiers. */
    private static void applyEquip(LivingEntity entity, DivineLightningConfig cfg) {
        modifier(entity, Attributes.ARMOR, EQUIP_ARMOR, cfg.equipArmor);
        modifier(entity, Attributes.ARMOR_TOUGHNESS, EQUIP_TOUGHNESS, cfg.equipToughness);
    }

    /** Add-or-update one additive transient bonus under a stable id, only when it is missing or its
     *  amount changed, so a config change converges on the next tick and never double-stacks. */
    private static void modifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double amount) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier current = instance.getModifier(id);
        if (current == null || current.amount() != amount) {
            instance.addOrUpdateTransientModifier(
                    new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void removeEquip(LivingEntity entity) {
        AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
        if (armor != null) armor.removeModifier(EQUIP_ARMOR);
        AttributeInstance toughness = entity.getAttribute(Attributes.ARMOR_TOUGHNESS);
        if (toughness != null) toughness.removeModifier(EQUIP_TOUGHNESS);
    }

    // === skill lifecycle ===

    /** Turns off both toggles, strips the attribute bonus, dismisses the sword and drops pending spears and strikes. */
    public static void forget(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(TAG_SCALES, false);
        tag.putBoolean(TAG_EQUIP, false);
        removeEquip(entity);
        if (entity instanceof Player player) dismissSword(instance, player);
        SPEARS.remove(entity.getUUID());
        STRIKES.remove(entity.getUUID());
        // The last-sent state is reset together with the zero-state packet, so tickToggles does
        // not resend it.
        tag.putInt(TAG_SENT, 0);
        DivineLightningFxPacket.state(entity, 0);
    }

    // === Baal's Holy Sword ===

    /** Whether a sword stack is owned by the holder and matches their current summon (guards dupes/saved leftovers). */
    public static boolean swordValid(ItemStack stack, Entity holder) {
        if (!(holder instanceof LivingEntity entity) || !BaalSwordItem.isOwnedBy(stack, entity)) return false;
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.DIVINE_LIGHTNING.get()).orElse(null);
        if (instance == null) return false;
        // Both the summoned flag and the matching summon id are required, so a stack from an
        // earlier summon fails even while a newer sword is out.
        CompoundTag tag = instance.getOrCreateTag();
        return tag.getBoolean(TAG_SWORD) && tag.getLong(TAG_SUMMON) == BaalSwordItem.summonId(stack);
    }

    /** Summon or dismiss Baal's Holy Sword. On summon the held item is moved to an empty inventory
     *  slot and the sword takes the main hand; without an empty slot the summon is refused. */
    public static void toggleSword(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;
        if (!instance.isMastered(entity)) {
            DivineLightningSkill.message(entity,
                    Component.translatable("trnightmare.divine_lightning.requires_mastery")
                            .withStyle(ChatFormatting.RED));
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();

        if (tag.getBoolean(TAG_SWORD)) {
            dismissSword(instance, player);
            DivineLightningSkill.message(entity,
                    Component.translatable("trnightmare.divine_lightning.sword.dismiss")
                            .withStyle(ChatFormatting.GRAY));
            sound(entity, entity.position(), SoundEvents.TRIDENT_RETURN, 1.0F, 1.4F);
            return;
        }

        Inventory inventory = player.getInventory();
        ItemStack held = player.getMainHandItem();
        int free = -1;
        // Find an empty inventory slot, other than the selected one, for the held item.
        for (int i = 0; i < inventory.items.size() && !held.isEmpty(); i++) {
            if (i != inventory.selected && inventory.items.get(i).isEmpty()) {
                free = i;
                break;
            }
        }
        if (!held.isEmpty() && free < 0) {
            DivineLightningSkill.message(entity,
                    Component.translatable("trnightmare.divine_lightning.sword.no_room")
                            .withStyle(ChatFormatting.RED));
            return;
        }

        // Each summon gets the next counter value, and only stacks with the current value pass
        // swordValid. If the counter moves from 3 to 4, any leftover stack stamped 3 is rejected.
        long summon = tag.getLong(TAG_SUMMON) + 1L;
        tag.putLong(TAG_SUMMON, summon);
        tag.putBoolean(TAG_SWORD, true);
        instance.markDirty();
        // The held stack is copied into the free slot before the main hand is overwritten by the
        // sword, so the item is moved rather than lost.
        if (free >= 0) inventory.items.set(free, held.copy());
        player.setItemInHand(InteractionHand.MAIN_HAND, BaalSwordItem.summon(NightmareTools.BAAL_SWORD.get(), player, summon));
        DivineLightningSkill.message(entity,
                Component.translatable("trnightmare.divine_lightning.sword.summon")
                        .withStyle(ChatFormatting.AQUA));
        Vec3 at = entity.position();
        sound(entity, at, SoundEvents.TRIDENT_THUNDER, 0.8F, 1.2F);
        sound(entity, at, SoundEvents.ARMOR_EQUIP_NETHERITE, 1.0F, 1.1F);   // the sword materializes
        DivineLightningFxPacket.send(entity, 4,
                entity.getBoundingBox().getCenter(), new Vec3(0, 1, 0), 1.2F, 1);
    }

    /** Clears the sword flag and removes every Baal sword from the inventory and the cursor. */
    private static void dismissSword(ManasSkillInstance instance, Player player) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(TAG_SWORD)) {
            tag.putBoolean(TAG_SWORD, false);
            instance.markDirty();
        }
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            // Every Baal sword is removed here, whatever its owner or summon id.
            if (BaalSwordItem.isBaalSword(inventory.getItem(i))) inventory.setItem(i, ItemStack.EMPTY);
        }
        if (BaalSwordItem.isBaalSword(player.containerMenu.getCarried())) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
        }
    }

    /**
     * Removes Baal swords from open-menu slots outside the player inventory, and dismisses the sword when
     * the current summon is no longer in the inventory or on the cursor, or mastery is lost.
     */
    private static void tickSword(ManasSkillInstance instance, Player player) {
        CompoundTag tag = instance.getOrCreateTag();

        // Always clean our swords out of foreign menu slots, whether or not a sword is summoned.
        boolean found = false;
        // This runs every tick, even with no sword summoned, so a Baal sword never stays in a
        // chest or other container slot. Slots backed by the player's own Inventory are skipped.
        for (Slot slot : player.containerMenu.slots) {
            ItemStack stack = slot.getItem();
            if (!BaalSwordItem.isBaalSword(stack) || slot.container instanceof Inventory) continue;
            slot.set(ItemStack.EMPTY);
        }
        if (!tag.getBoolean(TAG_SWORD)) return;                      // no sword belongs to us
        long summon = tag.getLong(TAG_SUMMON);
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize() && !found; i++) {
            ItemStack stack = inventory.getItem(i);
            found = BaalSwordItem.isBaalSword(stack)
                    && BaalSwordItem.isOwnedBy(stack, player)
                    && BaalSwordItem.summonId(stack) == summon;
        }
        ItemStack carried = player.containerMenu.getCarried();    // the sword may be held on the cursor
        // A sword held on the menu cursor still counts as present, so picking it up in an
        // inventory screen doesn't dismiss it.
        if (!found && BaalSwordItem.isBaalSword(carried) && BaalSwordItem.summonId(carried) == summon) found = true;
        if (!found || !instance.isMastered(player)) {
            dismissSword(instance, player);
            DivineLightningSkill.message(player,
                    Component.translatable("trnightmare.divine_lightning.sword.fade")
                            .withStyle(ChatFormatting.GRAY));
        }
    }

    // === Baal's Holy Sword: the lightning arc ===

    /**
     * Boosts the owner's lightning hits while the armor is worn, and records direct melee hits made with a
     * valid sword so their arc is resolved on the owner's next tick.
     */
    public static void onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                      DamageSource source, Changeable<Float> amount) {
        if (source.getEntity() != owner) return;
        // Armor: the wielder's own lightning hits land harder.
        if (equipped(instance) && lightning(source)) {
            amount.set(amount.get()
                    * (float) (1.0 + Math.max(0, DivineLightningConfig.get().equipLightningBonus)));
        }
        if (striking) return;                                  // arc re-entry guard
        // Only a direct melee hit can record a strike. Projectiles fail the direct-entity check,
        // and the skill's lightning sources are neither PLAYER_ATTACK nor MOB_ATTACK.
        if (source.getDirectEntity() != owner
                || (!source.is(DamageTypes.PLAYER_ATTACK) && !source.is(DamageTypes.MOB_ATTACK))) return;
        ItemStack held = owner.getMainHandItem();
        if (!BaalSwordItem.isBaalSword(held) || !swordValid(held, owner)) return;

        Vec3 look = owner.getViewVector(1.0F);
        // In front of the eyes, dropped toward the chest.
        Vec3 from = owner.getEyePosition().add(look.scale(1.2)).subtract(0, 0.45, 0);
        STRIKES.computeIfAbsent(owner.getUUID(), k -> new ArrayList<>()).add(new Strike(target.getId(), from, look));
    }

    /** Resolves the recorded sword strikes: each target and the valid enemies around it are zapped. */
    private static void tickStrikes(DivineLightningSkill skill, ManasSkillInstance instance, LivingEntity owner) {
        // Removing the list consumes every strike recorded since the last tick, so each is
        // resolved only once.
        List<Strike> strikes = STRIKES.remove(owner.getUUID());
        if (strikes == null || strikes.isEmpty()) return;
        DivineLightningConfig cfg = DivineLightningConfig.get();
        // Negative sword damage is clamped to 0, and zap then deals nothing. The arc radius never
        // drops below half a block.
        float damage = (float) Math.max(0, cfg.swordBonusDamage);
        double radius = Math.max(0.5, cfg.swordArcRadius);

        // Sword arcs are dealt a tick after the melee hit that recorded them. The flag keeps their
        // hurt calls from recording new strikes, and the finally block resets it even if a hurt
        // call throws.
        striking = true;
        try {
            for (Strike strike : strikes) {
                // The target is looked up again by id, and strikes whose target is gone or dead
                // are skipped.
                if (!(owner.level().getEntity(strike.target()) instanceof LivingEntity target) || !target.isAlive()) continue;
                Vec3 center = target.getBoundingBox().getCenter();
                zap(target, source(skill, instance, owner, DivineLightningSkill.MODE_SAIGA), damage);
                List<LivingEntity> others = owner.level().getEntitiesOfClass(LivingEntity.class,
                        target.getBoundingBox().inflate(radius),
                        e -> e != target && valid(owner, e) && e.distanceToSqr(center) <= radius * radius);
                for (LivingEntity other : others) {
                    zap(other, source(skill, instance, owner, DivineLightningSkill.MODE_SAIGA), damage);
                    DivineLightningFxPacket.send(owner, 2,
                            center, other.getBoundingBox().getCenter(), 0.5F, 0);
                }
                DivineLightningFxPacket.send(owner, 4,
                        strike.from(), strike.look(), (float) radius, 0);
                sound(owner, center, SoundEvents.TRIDENT_THUNDER, 0.35F, 1.7F + owner.getRandom().nextFloat() * 0.2F);
            }
        } finally {
            striking = false;
        }
    }

    // === Baal's Barasikh: damage redirection ===

    /**
     * Absorbs part of incoming damage that doesn't bypass invulnerability and, if the attacker is alive
     * and in range, deals it back to them as lightning. Mastery is awarded for each redirection.
     */
    public static void onTakenDamage(DivineLightningSkill skill, ManasSkillInstance instance, LivingEntity entity,
                                     DamageSource source, Changeable<Float> amount) {
        if (redirecting) return;
        if (!scales(instance)) return;
        // Damage that bypasses invulnerability is never absorbed or returned.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        float incoming = amount.get();
        if (incoming <= 0) return;

        DivineLightningConfig cfg = DivineLightningConfig.get();
        // The absorb fraction is clamped to 0..1. With 0.4 and 10 incoming, the target takes 6 and
        // the attacker is dealt 4.
        float absorbed = incoming * (float) Mth.clamp(cfg.barasikhAbsorb, 0.0, 1.0);
        if (absorbed <= 0) return;
        // The absorbed share comes off the incoming damage before the range and attacker checks.
        // If the attacker is dead, out of range, in another level or not living, that share is
        // still absorbed and simply lost.
        amount.set(incoming - absorbed);                      // the original still damages us for the rest

        double range = Math.max(0, cfg.barasikhChainRange);
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == entity
                || !attacker.isAlive() || attacker.level() != entity.level()
                || attacker.distanceToSqr(entity) > range * range) return;

        // The guard is one static flag, held only while the returned damage is dealt. If the
        // attacker also has Barasikh on, their onTakenDamage returns early, so the damage is not
        // bounced back again.
        redirecting = true;
        try {
            zap(attacker, source(skill, instance, entity, DivineLightningSkill.MODE_BARASIKH), absorbed);
        } finally {
            redirecting = false;
        }
        DivineLightningFxPacket.send(entity, 2,
                entity.getBoundingBox().getCenter(), attacker.getBoundingBox().getCenter(), 0.7F, 0);
        sound(entity, attacker.position(), SoundEvents.TRIDENT_THUNDER, 0.3F, 1.9F);
        instance.addMasteryPoint(entity);
    }

    // === Baal's Harba: the lightning spear ===

    public static void harba(DivineLightningSkill skill, ManasSkillInstance instance, LivingEntity entity) {
        if (onCooldown(instance, entity, 0)) return;
        DivineLightningConfig cfg = DivineLightningConfig.get();
        if (EnergyHelper.isOutOfEnergy(entity, 0, Math.max(0, cfg.harbaMagiculeCost * costMultiplier(instance)))) return;

        Vec3 look = entity.getViewVector(1.0F);
        // Starts just in front of the face, slightly lowered.
        Vec3 from = entity.getEyePosition().add(look.scale(0.6)).subtract(0, 0.2, 0);
        // The range is at least 4 blocks and is cut short at the first block collider.
        Vec3 end = clip(entity, from, from.add(look.scale(Math.max(4.0, cfg.harbaRange))));
        double distance = from.distanceTo(end);
        // The flight packet here and the rod packet sent on landing carry this same id.
        long id = entity.getRandom().nextLong();

        SPEARS.computeIfAbsent(entity.getUUID(), k -> new ArrayList<>())
                .add(new Spear(id, from, look, distance, entity.level().dimension()));
        // This is the flight duration sent to the client. With a distance of 20 and a speed of 1.5
        // it is ceil(13.33) = 14 ticks, the same step count the server simulation uses.
        int flight = Math.max(1, Mth.ceil(distance / Math.max(0.2, cfg.harbaSpeed)));
        DivineLightningFxPacket.send(entity, 0, from, end, 0.0F, flight, id);

        entity.swing(InteractionHand.MAIN_HAND, true);
        sound(entity, from, SoundEvents.TRIDENT_THROW, 1.2F, 0.7F);
        sound(entity, from, SoundEvents.TRIDENT_THUNDER, 0.6F, 1.5F);
        instance.setCoolDown(Math.max(0, cfg.harbaCooldownSeconds), 0);
    }

    /** Clips a segment against block colliders; returns the hit point or {@code to}. */
    private static Vec3 clip(LivingEntity entity, Vec3 from, Vec3 to) {
        BlockHitResult block = entity.level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        return block.getType() != HitResult.Type.MISS ? block.getLocation() : to;
    }

    /** Advances every Harba spear: flying and piercing, then standing as a rod until it expires. */
    private static void tickSpears(DivineLightningSkill skill, ManasSkillInstance instance, LivingEntity owner) {
        List<Spear> spears = SPEARS.get(owner.getUUID());
        if (spears == null) return;

        Iterator<Spear> it = spears.iterator();
        while (it.hasNext()) {
            Spear spear = it.next();
            // Spears are tied to the level they were thrown in and are dropped as soon as the
            // owner is in a different one.
            if (spear.dimension != owner.level().dimension()) {       // owner changed dimension
                it.remove();
                continue;
            }
            if (spear.rodAge < 0) {
                fly(skill, instance, owner, spear);
            } else if (rod(skill, instance, owner, spear)) {
                it.remove();
            }
        }
        // The owner's entry is removed once no spears are left, so the map holds no empty lists.
        if (spears.isEmpty()) SPEARS.remove(owner.getUUID());
    }

    /** One flight tick: advance the tip, stop at blocks, strike entities along the step up to the pierce limit. */
    private static void fly(DivineLightningSkill skill, ManasSkillInstance instance, LivingEntity owner, Spear spear) {
        DivineLightningConfig cfg = DivineLightningConfig.get();
        // The step is capped by the remaining distance, so the last step ends exactly at the end
        // point computed at launch. The 0.2 floor keeps a zero or negative speed from stalling the
        // spear.
        double step = Math.min(Math.max(0.2, cfg.harbaSpeed), spear.remaining);
        Vec3 next = spear.pos.add(spear.dir.scale(step));
        boolean landed = false;

        BlockHitResult block = owner.level().clip(new ClipContext(spear.pos, next,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        if (block.getType() != HitResult.Type.MISS) {
            next = block.getLocation();
            landed = true;
        }
        spear.remaining -= step;
        // The small tolerance lands the spear even when floating-point subtraction leaves a tiny
        // positive remainder.
        if (spear.remaining <= 1.0E-3) landed = true;

        // The hit padding is never negative.
        double pad = Math.max(0.0, cfg.harbaHitRadius);
        Vec3 start = spear.pos;
        Vec3 stop = next;
        // The query box is padded by one extra block as a coarse pass. The filter then keeps only
        // entities whose padded box contains the step's start or is crossed by the step segment.
        List<LivingEntity> hit = owner.level().getEntitiesOfClass(LivingEntity.class, new AABB(start, stop).inflate(pad + 1.0),
                e -> valid(owner, e) && !spear.struck.contains(e.getId())
                        && (e.getBoundingBox().inflate(pad).contains(start)
                        || e.getBoundingBox().inflate(pad).clip(start, stop).isPresent()));
        hit.sort(Comparator.comparingDouble(e -> e.distanceToSqr(start)));   // nearest first
        // At least one hit is always allowed, so with a pierce of 1 the spear stops at the first
        // target it meets.
        int pierce = Math.max(1, cfg.harbaPierce);
        for (LivingEntity target : hit) {
            // Recording the id before damage means an entity is struck at most once per spear,
            // even across many flight ticks.
            spear.struck.add(target.getId());
            zap(target, source(skill, instance, owner, DivineLightningSkill.MODE_HARBA), (float) cfg.harbaDamage);
            spear.hits++;
            if (!spear.mastered) {
                // One mastery point per spear, on its first hit.
                spear.mastered = true;
                instance.addMasteryPoint(owner);
            }
            sound(owner, target.position(), SoundEvents.LIGHTNING_BOLT_IMPACT, 0.8F, 1.4F);
            if (spear.hits >= pierce) {
                // Pierce limit reached: the spear lands at the hit point.
                next = target.getBoundingBox().inflate(pad).clip(start, stop).orElse(target.getBoundingBox().getCenter());
                landed = true;
                break;
            }
        }
        spear.pos = next;
        if (landed) {
            spear.rodAge = 0;
            // The rod duration is rounded up to whole ticks and is at least 1.
            int ticks = Math.max(1, Mth.ceil(cfg.harbaRodSeconds * 20.0));
            DivineLightningFxPacket.send(owner, 1, spear.pos, spear.dir,
                    (float) Math.max(0.5, cfg.harbaRodRadius), ticks, spear.id);
            sound(owner, spear.pos, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.4F, 0.9F);
            sound(owner, spear.pos, SoundEvents.TRIDENT_HIT_GROUND, 1.0F, 0.6F);
        }
    }

    /** One rod tick: strike valid entities around the landed spear; returns true once it expires. */
    private static boolean rod(DivineLightningSkill skill, ManasSkillInstance instance, LivingEntity owner, Spear spear) {
        DivineLightningConfig cfg = DivineLightningConfig.get();
        int ticks = Math.max(1, Mth.ceil(cfg.harbaRodSeconds * 20.0));
        spear.rodAge++;
        // Once per second.
        if (spear.rodAge % 20 == 10) {
            double radius = Math.max(0.5, cfg.harbaRodRadius);
            // The stored position is the leading tip, so the top is found by stepping SPEAR_LENGTH
            // back against the flight direction.
            Vec3 top = spear.pos.subtract(spear.dir.scale(SPEAR_LENGTH));
            List<LivingEntity> targets = owner.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(spear.pos, spear.pos).inflate(radius),
                    e -> valid(owner, e) && e.getBoundingBox().getCenter().distanceToSqr(spear.pos) <= radius * radius);
            for (LivingEntity target : targets) {
                zap(target, source(skill, instance, owner, DivineLightningSkill.MODE_HARBA), (float) cfg.harbaRodDamage);
                DivineLightningFxPacket.send(owner, 2,
                        top, target.getBoundingBox().getCenter(), 0.6F, 0);
            }
            if (!targets.isEmpty()) {
                sound(owner, spear.pos, SoundEvents.TRIDENT_THUNDER, 0.4F, 1.6F + owner.getRandom().nextFloat() * 0.3F);
            }
        }
        return spear.rodAge >= ticks;
    }

    // === Baal's Saiga ===

    public static void saiga(DivineLightningSkill skill, ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.isMastered(entity)) {
            DivineLightningSkill.message(entity,
                    Component.translatable("trnightmare.divine_lightning.requires_mastery")
                            .withStyle(ChatFormatting.RED));
            return;
        }
        if (onCooldown(instance, entity, 1)) return;
        DivineLightningConfig cfg = DivineLightningConfig.get();
        if (EnergyHelper.isOutOfEnergy(entity, 0, Math.max(0, cfg.saigaMagiculeCost * costMultiplier(instance)))) return;

        Vec3 look = entity.getViewVector(1.0F);
        Vec3 from = entity.getEyePosition().add(look.scale(0.8)).subtract(0, 0.25, 0);
        Vec3 end = clip(entity, from, from.add(look.scale(Math.max(4.0, cfg.saigaRange))));
        double width = Math.max(0.5, cfg.saigaWidth);

        // Hits every valid entity whose center lies within the blast width of the bolt line.
        List<LivingEntity> victims = entity.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(from, end).inflate(width + 2.0),
                e -> valid(entity, e) && segmentDistance(e.getBoundingBox().getCenter(), from, end) <= width + e.getBbWidth() * 0.5);
        for (LivingEntity victim : victims) {
            zap(victim, source(skill, instance, entity, DivineLightningSkill.MODE_SAIGA), (float) cfg.saigaDamage);
        }

        double blind = Math.max(0.0, cfg.saigaBlindRadius);
        // The duration is rounded up to whole ticks. 2.5 seconds gives 50 ticks and 2.51 gives 51.
        // Blindness is applied only when both the radius and the duration are positive.
        int blindTicks = Math.max(0, Mth.ceil(cfg.saigaBlindSeconds * 20.0));
        if (blind > 0 && blindTicks > 0) {
            List<LivingEntity> blinded = entity.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(from, end).inflate(blind),
                    e -> valid(entity, e) && segmentDistance(e.getEyePosition(), from, end) <= blind);
            for (LivingEntity victim : blinded) {
                victim.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, blindTicks, 0, false, false, true), entity);
            }
        }

        DivineLightningFxPacket.send(entity, 3, from, end, (float) width, 0);
        entity.swing(InteractionHand.MAIN_HAND, true);
        // Thunder along the bolt line: start, middle and end.
        Vec3 mid = from.add(end).scale(0.5);
        sound(entity, from, SoundEvents.LIGHTNING_BOLT_THUNDER, 3.0F, 0.7F);
        sound(entity, mid, SoundEvents.LIGHTNING_BOLT_THUNDER, 3.0F, 0.55F);
        sound(entity, end, SoundEvents.LIGHTNING_BOLT_IMPACT, 2.5F, 0.6F);
        sound(entity, end, SoundEvents.GENERIC_EXPLODE, 1.5F, 0.8F);
        instance.setCoolDown(Math.max(0, cfg.saigaCooldownSeconds), 1);
        instance.addMasteryPoint(entity);
    }

    /** Shortest distance from a point to a segment. */
    private static double segmentDistance(Vec3 point, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double len = ab.lengthSqr();
        // A near-zero-length segment is treated as the single point a, which avoids dividing by
        // zero.
        if (len < 1.0E-6) return point.distanceTo(a);
        // The projection is clamped to the segment. For a from (0,0,0) to (10,0,0) and a point at
        // (12,3,0), t is 1.2, clamped to 1, and the distance to (10,0,0) is about 3.61.
        double t = Mth.clamp(point.subtract(a).dot(ab) / len, 0.0, 1.0);
        return point.distanceTo(a.add(ab.scale(t)));
    }
}
