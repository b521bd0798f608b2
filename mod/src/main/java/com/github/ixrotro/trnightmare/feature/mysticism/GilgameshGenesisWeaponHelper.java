/*
 * Tags item stacks as Genesis weapons or Treasury ammo through keys in their custom data. It also
 * saves a projectile's source stack in the projectile's persistent data and recovers that stack
 * when the projectile deals damage. The nested GenesisOnHit listener uses these on the server: for
 * each incoming hit it resolves the source stack, zeroes Ea hits that GenesisDamageHelper rejects,
 * lets Treasury shots bypass invulnerability frames with enchantment-modified damage, and adds a
 * capped bonus for Genesis-marked weapons. After damage lands, Treasury shots also get enchantment
 * knockback and post-attack enchantment effects.
 */
package com.github.ixrotro.trnightmare.feature.mysticism;

import com.github.ixrotro.trnightmare.gear.genesis.GenesisDamageHelper;
import com.github.ixrotro.trnightmare.registry.NightmareTools;

import io.github.manasmods.tensura.entity.projectile.ThrownItemProjectile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class GilgameshGenesisWeaponHelper {
    public static final String GENESIS_TAG = "trnightmare_genesis_weapon";
    public static final String TREASURY_SHOT_TAG = "trnightmare_treasury_shot";
    public static final String TREASURY_TIER_TAG = "trnightmare_treasury_tier";

    // Persistent-data key holding the source stack of a Treasury projectile.
    public static final String TREASURY_PROJECTILE_SOURCE_TAG = "trnightmare_treasury_projectile_source";

    private GilgameshGenesisWeaponHelper() {
    }

    public static void markGenesisWeapon(ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        // Adds the flag to any existing custom data, or starts from an empty component when the
        // stack has none.
        stack.update(DataComponents.CUSTOM_DATA, CustomData.EMPTY, data -> data.update(tag -> tag.putBoolean(GENESIS_TAG, true)));
    }

    public static void clearGenesisMark(ItemStack stack) {
        // Checking first leaves an unmarked stack untouched.
        if (isGenesisMarked(stack)) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.remove(GENESIS_TAG));
        }
    }

    public static boolean isGenesisMarked(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return false;
        }
        // A stack without the key reads as false.
        CompoundTag tag = data.copyTag();
        return tag.getBoolean(GENESIS_TAG);
    }

    /** Gilgamesh's own weapons: Ea and the Marduk axe. */
    public static boolean isGodGilgameshWeapon(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        return stack.is(NightmareTools.GILGAMESH_EA.get())
                || stack.is(NightmareTools.GILGAMESH_MARDUK_AXE.get());
    }

    // ---[ Treasury ammo tagging ]

    /**
     * Marks a stack as Treasury ammo at the Babylon tier.
     */
    public static void sanitizeTreasuryAmmo(ItemStack stack) {
        sanitizeTreasuryAmmo(stack, GilgameshTier.BABYLON);
    }

    /**
     * Marks a stack as Treasury ammo with the given tier, keeping any Genesis mark.
     */
    public static void sanitizeTreasuryAmmo(ItemStack stack, GilgameshTier tier) {
        if (stack.isEmpty()) {
            return;
        }
        // Rewriting the Genesis key with its current value keeps an existing mark and turns a
        // missing one into an explicit false.
        stack.update(DataComponents.CUSTOM_DATA, CustomData.EMPTY, data -> data.update(tag -> {
            tag.putBoolean(TREASURY_SHOT_TAG, true);
            // Stored as the enum ordinal, so the tier read back depends on the order in which
            // GilgameshTier declares its constants.
            tag.putInt(TREASURY_TIER_TAG, tier.ordinal());
            tag.putBoolean(GENESIS_TAG, tag.getBoolean(GENESIS_TAG));
        }));
    }

    public static boolean isTreasuryShot(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().getBoolean(TREASURY_SHOT_TAG);
    }

    public static GilgameshTier treasuryTier(ItemStack stack) {
        if (stack.isEmpty()) {
            return GilgameshTier.BABYLON;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return GilgameshTier.BABYLON;
        }
        // A missing key reads as 0 and gives the first declared tier. BABYLON is returned only for
        // an empty stack, a stack without custom data, or an out-of-range number.
        int raw = data.copyTag().getInt(TREASURY_TIER_TAG);
        GilgameshTier[] tiers = GilgameshTier.values();
        return raw >= 0 && raw < tiers.length ? tiers[raw] : GilgameshTier.BABYLON;
    }

    /**
     * Stores the source item in the projectile's persistent data so
     * {@link #resolveProjectileSourceStack} can recover it.
     */
    public static void storeProjectileSourceStack(Projectile projectile, ItemStack stack) {
        storeEntitySourceStack(projectile, stack);
    }

    /**
     * An empty stack removes any stored source, so resolveProjectileSourceStack cannot return an
     * earlier one.
     */
    public static void storeEntitySourceStack(Entity entity, ItemStack stack) {
        if (stack.isEmpty()) {
            entity.getPersistentData().remove(TREASURY_PROJECTILE_SOURCE_TAG);
            return;
        }
        entity.getPersistentData().put(
                TREASURY_PROJECTILE_SOURCE_TAG,
                stack.save(entity.registryAccess(), new CompoundTag()));
    }

    /**
     * Recovers the weapon stack behind a damage source's direct entity:
     * {@link ThrownItemProjectile#getSourceItem()}, then a marked
     * {@link AbstractArrow#getPickupItemStackOrigin()} or {@link AbstractArrow#getWeaponItem()},
     * and finally the stack stored under {@link #TREASURY_PROJECTILE_SOURCE_TAG}.
     */
    public static ItemStack resolveProjectileSourceStack(Entity direct) {
        if (direct == null) {
            return ItemStack.EMPTY;
        }
        // A thrown item's source is returned even without a mark; an arrow's stacks count only
        // when they carry the Treasury or Genesis mark.
        if (direct instanceof ThrownItemProjectile tip) {
            ItemStack source = tip.getSourceItem();
            if (!source.isEmpty()) {
                return source;
            }
        }
        if (direct instanceof AbstractArrow arrow) {
            ItemStack origin = arrow.getPickupItemStackOrigin();
            if (!origin.isEmpty() && (isGenesisMarked(origin) || isTreasuryShot(origin))) {
                return origin;
            }
            ItemStack weapon = arrow.getWeaponItem();
            if (weapon != null && !weapon.isEmpty() && (isGenesisMarked(weapon) || isTreasuryShot(weapon))) {
                return weapon;
            }
        }
        // The stored stack is parsed anew on each call, and data that fails to parse yields an
        // empty stack.
        if (direct.getPersistentData().contains(TREASURY_PROJECTILE_SOURCE_TAG, Tag.TAG_COMPOUND)) {
            return ItemStack.parse(
                    direct.registryAccess(),
                    direct.getPersistentData().getCompound(TREASURY_PROJECTILE_SOURCE_TAG)
            ).orElse(ItemStack.EMPTY);
        }
        return ItemStack.EMPTY;
    }

    /**
     * Static handlers registered for the trnightmare mod id; both return early on the client.
     */
    @EventBusSubscriber(modid = "trnightmare")
    public static final class GenesisOnHit {
        private GenesisOnHit() {
        }

        @SubscribeEvent
        public static void onDamage(LivingIncomingDamageEvent evt) {
            if (evt.getEntity().level().isClientSide()) {
                return;
            }
            // Hits that GenesisDamageHelper flags as Genesis damage, or that arrive while it
            // reports reentry, pass through unchanged.
            if (GenesisDamageHelper.isReentrant() || GenesisDamageHelper.isGenesisDamage(evt.getSource())) {
                return;
            }
            ItemStack source = resolveSourceStack(evt);
            // A null source means the hit came from no stack this helper tracks.
            if (source == null) return;
            Entity sourceAttacker = evt.getSource().getEntity();
            // Ea hits on targets the helper rejects drop to zero damage and skip every later rule.
            if (source.getItem() == NightmareTools.GILGAMESH_EA.get()
                    && sourceAttacker instanceof LivingEntity livingAttacker
                    && !GenesisDamageHelper.canAffectEaTarget(livingAttacker, evt.getEntity())) {
                evt.setAmount(0.0F);
                return;
            }

            // Treasury shots return after the enchantment step, so a Treasury stack that is also
            // Genesis-marked never gets the bonus below.
            if (GilgameshGenesisWeaponHelper.isTreasuryShot(source)) {
                // Ignore i-frames so every shot of a volley hits.
                evt.getEntity().invulnerableTime = 0;
                // Apply the source stack's enchantment damage modifiers.
                if (evt.getEntity().level() instanceof net.minecraft.server.level.ServerLevel level) {
                    evt.setAmount(EnchantmentHelper.modifyDamage(
                            level,
                            source,
                            evt.getEntity(),
                            evt.getSource(),
                            evt.getAmount()));
                }
                return;
            }

            if (!GilgameshGenesisWeaponHelper.isGenesisMarked(source)) {
                return;
            }
            // The bonus is 10% of the incoming damage, clamped to between 2 and 10: a hit of 5
            // becomes 7, 50 becomes 55, and 200 becomes 210.
            float bonus = Math.min(
                    10.0F,
                    Math.max(
                            2.0F,
                            evt.getAmount() * 0.1F));
            evt.setAmount(evt.getAmount() + bonus);
        }

        @SubscribeEvent
        public static void onDamagePost(LivingDamageEvent.Post evt) {
            if (evt.getEntity().level().isClientSide()) {
                return;
            }
            // Hits reduced to nothing by this point get no knockback or post-attack effects.
            if (evt.getNewDamage() <= 0.0F) {
                return;
            }
            // Uses the same lookup as onDamage, so a Genesis-marked main-hand item resolves here
            // too but stops at the Treasury check.
            ItemStack source = resolveSourceStack(evt.getSource().getDirectEntity(), evt.getSource().getEntity());
            if (source == null || !GilgameshGenesisWeaponHelper.isTreasuryShot(source)) {
                return;
            }

            if (evt.getEntity().level() instanceof net.minecraft.server.level.ServerLevel level) {
                applyTreasuryKnockback(evt, source, level);
                // Run the source stack's post-attack enchantment effects.
                EnchantmentHelper.doPostAttackEffectsWithItemSource(
                        level, evt.getEntity(), evt.getSource(), source);
            }
        }

        /**
         * Resolves the source stack for a hit: the stack recovered from the direct entity first,
         * then a Genesis-marked main-hand item of an attacking player.
         */
        private static ItemStack resolveSourceStack(LivingIncomingDamageEvent evt) {
            return resolveSourceStack(evt.getSource().getDirectEntity(), evt.getSource().getEntity());
        }

        /**
         * Returns null rather than an empty stack when nothing is found, and callers test for
         * null. A player's main-hand item counts only when it is Genesis-marked, so an unmarked
         * melee hit resolves to null.
         */
        private static ItemStack resolveSourceStack(Entity direct, Entity attacker) {
            if (direct != null) {
                ItemStack source = GilgameshGenesisWeaponHelper.resolveProjectileSourceStack(direct);
                if (!source.isEmpty()) {
                    return source;
                }
            }
            if (attacker instanceof Player player) {
                ItemStack main = player.getMainHandItem();
                if (GilgameshGenesisWeaponHelper.isGenesisMarked(main)) {
                    return main;
                }
            }
            return null;
        }

        private static void applyTreasuryKnockback(LivingDamageEvent.Post evt, ItemStack source, net.minecraft.server.level.ServerLevel level) {
            // Starts from 0, so only the source stack's enchantments produce knockback; a stack
            // without such enchantments returns here.
            float knockback = EnchantmentHelper.modifyKnockback(level, source, evt.getEntity(), evt.getSource(), 0.0F);
            if (knockback <= 0.0F) {
                return;
            }
            Vec3 direction = horizontalKnockbackDirection(evt.getSource());
            if (direction.lengthSqr() <= 0.0) {
                return;
            }

            // Knockback resistance of 1 or more cancels the push. For example, knockback 2 with
            // resistance 0.5 pushes 2 * 0.6 * 0.5 = 0.6 horizontally, plus a fixed 0.1 upward.
            double resistance = Math.max(0.0, 1.0 - evt.getEntity().getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));

            Vec3 push = direction.scale(knockback * 0.6 * resistance);
            if (push.lengthSqr() > 0.0) {
                evt.getEntity().push(push.x, 0.1, push.z);
            }
        }

        /**
         * Prefers a projectile's flattened motion, then the attacker's flattened look. When both
         * are vertical or absent it returns zero, and the caller skips the push.
         */
        private static Vec3 horizontalKnockbackDirection(DamageSource source) {
            Entity direct = source.getDirectEntity();
            if (direct instanceof Projectile) {
                Vec3 motion = direct.getDeltaMovement().multiply(1.0, 0.0, 1.0);
                if (motion.lengthSqr() > 1.0E-7) {
                    return motion.normalize();
                }
            }
            Entity attacker = source.getEntity();
            if (attacker != null) {
                Vec3 look = attacker.getLookAngle().multiply(1.0, 0.0, 1.0);
                if (look.lengthSqr() > 1.0E-7) {
                    return look.normalize();
                }
            }
            return Vec3.ZERO;
        }
    }
}
