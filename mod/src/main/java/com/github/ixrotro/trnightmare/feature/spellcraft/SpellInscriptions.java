package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSpellcraftConfig;

import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Inscription: a spell written into an item, so that the item does the
 * casting. The spell is stored on the stack under {@link #TAG} and fires
 * through the same executor as a scroll, at a configured share of cost and
 * power:
 *
 * <ul>
 *   <li>weapons cast on the wielder's own strikes,</li>
 *   <li>armor answers being struck: an offensive spell hits the attacker,
 *       any other spell takes effect on the wearer,</li>
 * </ul>
 *
 * each behind a per-wielder, per-slot cooldown. Inscribing is done on the
 * anvil with a spell scroll.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SpellInscriptions {

    /**
     * Key inside the stack's custom data component.
     */
    public static final String TAG = "trnightmare_inscription";
    /** wielder + slot → next tick this implement's spell may fire. */
    private static final Map<String, Long> COOLDOWNS = new HashMap<>();
    /** Reentrancy guard: damage dealt by an inscription's own cast must not
     *  fire inscriptions again. */
    private static boolean firing;

    private SpellInscriptions() {}

    /** The spell written into this item, if any. */
    @Nullable
    public static SpellDesign read(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // The tag is copied and parsed on every call.
        return data != null && data.contains(TAG)
                ? SpellDesign.load(data.copyTag().getCompound(TAG)) : null;
    }

    /** What an inscription can be written into: a single item whose held or
     *  worn use matches what the spell does to the world. */
    private static boolean fits(ItemStack gear, SpellDesign design) {
        // Only unstackable items qualify, and utility spells never do.
        if (gear.getMaxStackSize() != 1 || design.type == SpellType.UTILITY) return false;
        // world, sustained and familiar techniques cannot be inscribed
        if (design.spellcraftShape && design.technique != null
                && (design.technique.world() || design.technique.sustained()
                || design.technique == SpellTechnique.FAMILIAR)) return false;
        // Armor takes any non-utility spell; other damageable gear takes offensive spells only.
        if (gear.getItem() instanceof ArmorItem) return true;
        return gear.isDamageableItem() && design.type == SpellType.OFFENSIVE;
    }

    // ---- inscribing: spell scroll on an item ---------------------------------------------

    @SubscribeEvent
    public static void onAnvil(AnvilUpdateEvent event) {
        ItemStack gear = event.getLeft();
        ItemStack scroll = event.getRight();
        if (!(scroll.getItem() instanceof SpellScrollItem)) return;
        SpellDesign design = SpellScrollItem.design(scroll);
        if (design == null || !fits(gear, design)) return;

        // The output is a copy, so the item in the left slot is left untouched.
        ItemStack output = gear.copy();
        CompoundTag carried = design.shareable();
        CustomData.update(DataComponents.CUSTOM_DATA, output, tag -> tag.put(TAG, carried));
        event.setOutput(output);
        // For example, a level 3 spell costs 10 + 15 = 25 levels.
        event.setCost(10 + design.level * 5);
        event.setMaterialCost(1); // the scroll is spent
    }

    // ---- the casts -----------------------------------------------------------------------

    /**
     * A one-beat inscription cast: the implement's cooldown is checked and set,
     * then the caster must afford the configured share of the cost. Null when
     * it will not fire.
     */
    @Nullable
    private static SpellContext prepare(ServerLevel level, LivingEntity caster,
                                        ItemStack gear, EquipmentSlot slot) {
        SpellDesign design = read(gear);
        if (design == null) return null;
        long now = level.getGameTime();
        String key = caster.getUUID() + ":" + slot.getName();
        // A missing key counts as tick 0, so the first use always passes.
        if (COOLDOWNS.getOrDefault(key, 0L) > now) return null;
        NightmareSpellcraftConfig cfg = NightmareSpellcraftConfig.get();
        // Inscriptions always compile at the novice tier, whatever the caster's own tier.
        CompiledSpell spell = SpellCompiler.compile(design, SpellProgression.Tier.NOVICE);
        // The cooldown starts before the energy check, so a failed payment still uses the window.
        // There is a 20-tick floor: a 0.4 s cooldown gives 8 ticks, raised to 20.
        COOLDOWNS.put(key, now + Math.max(20, Math.round(spell.finalCooldown() * 20)));
        // the caster pays the configured share of the cost
        if (EnergyHelper.isOutOfEnergy(caster, 0, spell.cost * cfg.inscriptionCostShare)) return null;
        // Power is cut only after compiling, so the cost check above uses the full compiled cost.
        spell.power *= (float) cfg.inscriptionPowerShare;
        return SpellScrollItem.context(level, caster, design, spell);
    }

    private static void weapon(ServerLevel level, LivingEntity attacker) {
        ItemStack weapon = attacker.getMainHandItem();
        // A cheap check skips items without custom data before any parsing.
        if (weapon.isEmpty() || !weapon.has(DataComponents.CUSTOM_DATA)) return;
        SpellContext ctx = prepare(level, attacker, weapon, EquipmentSlot.MAINHAND);
        if (ctx != null) {
            SpellExecutor.cast(ctx);
            SpellExecutor.playCast(ctx, 0.7f);
        }
    }

    private static void armor(ServerLevel level, LivingEntity victim, LivingEntity attacker) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Only head, chest, legs and feet are checked.
            if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) continue;
            ItemStack piece = victim.getItemBySlot(slot);
            if (piece.isEmpty() || !piece.has(DataComponents.CUSTOM_DATA)) continue;
            // Each piece has its own cooldown and pays its own cost, so several inscribed pieces
            // can all fire on one hit.
            SpellContext ctx = prepare(level, victim, piece, slot);
            if (ctx != null) {
                Vec3 here = victim.getBoundingBox().getCenter();
                if (ctx.design.type == SpellType.OFFENSIVE) {
                    Vec3 at = attacker.getBoundingBox().getCenter();
                    SpellExecutor.send(ctx, 1, here, at, 0.35f, 10);
                    SpellExecutor.affect(ctx, attacker, 1f);
                } else {
                    SpellExecutor.send(ctx, 2, here, here, 1f, 12);
                    SpellExecutor.affect(ctx, victim, 1f);
                }
                SpellExecutor.playCast(ctx, 0.7f);
            }
        }
    }

    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        // Post runs after damage has applied. The flag stops casts below from re-entering through
        // their own damage.
        if (firing || !(victim.level() instanceof ServerLevel level)) return;
        DamageSource src = event.getSource();
        // Damage with no living source, or self-inflicted damage, fires nothing.
        if (!(src.getEntity() instanceof LivingEntity attacker) || attacker == victim) return;
        firing = true;
        try {
            // Weapons fire only on direct melee: the attacker must be the direct entity, so
            // projectiles are left out.
            if (src.getDirectEntity() == attacker
                    && (src.is(DamageTypes.PLAYER_ATTACK) || src.is(DamageTypes.MOB_ATTACK))) {
                weapon(level, attacker);
            }
            // Armor answers any damage traced to a living attacker, projectiles included.
            armor(level, victim, attacker);
        } finally {
            // Reset in finally, so an exception in a cast cannot leave inscriptions disabled.
            firing = false;
        }
    }

    // ---- housekeeping --------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Cooldowns are game-time ticks of the stopped server; clearing them keeps a later world
        // from inheriting them.
        COOLDOWNS.clear();
    }
}
