/*
 * A unique skill with a passive and two modes, all run on the server. While the skill sits in a
 * slot, each tick strips the Cook max-health modifier and any severance amount, then applies
 * fixed-state floors for non-players. In mode 0, a press records a player's current magicule and
 * aura as floors in persistent data and grants the fixed-state effect. In mode 1, holding spawns
 * one air-wall entity, refreshes it each tick and charges magicule per tick, discarding the wall
 * on release or when energy runs out. The wall is linked to the instance by a UUID in the instance
 * tag, and forgetting the skill clears the effect, toggle, wall and floors.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEffectsCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.entity.barrier.StasisAirWallEntity;
import com.github.ixrotro.trnightmare.event.StasisGameplayHandler;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.CookSkill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Stasis — Status Quo passive plus two modes (fixed state / air wall).
 * <p>
 * Values come from {@link NightmareUniqueSkillConfig.Stasis}.
 */
public class StasisSkill extends Skill {
    /**
     * A default-constructed config used when the registry has no config or no stasis section, so
     * cfg() never returns null.
     */
    private static final NightmareUniqueSkillConfig.Stasis FALLBACK = new NightmareUniqueSkillConfig.Stasis();

    /**
     * Looked up on every call rather than cached, so each getter reflects whatever config is
     * currently registered.
     */
    private static NightmareUniqueSkillConfig.Stasis cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        if (root == null || root.stasis == null) {
            return FALLBACK;
        }
        return root.stasis;
    }

    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/unique/stasis.png");
    /** Persists on skill-instance NBT (pairs with {@link StasisAirWallEntity}). */
    private static final String TAG_AIR_WALL_UUID = "trn_stasis_air_wall";

    public StasisSkill() {
        super(SkillType.UNIQUE);
    }

    // region icon
    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }
    // endregion

    // region costs
    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().epAcquirement;
    }

    public double learningCost() {
        return cfg().learningCost;
    }
    // endregion

    // region mastery

    @Override
    public int getMaxMastery() {
        return cfg().maxMastery;
    }
    // endregion

    // region toggle

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * Toggling only plays a sound. The passive in onTick depends on the skill being in a slot, not
     * on the toggle state.
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.35f, 1.8f);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.2f, 1.2f);
    }

    // endregion

    // region modes

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Both branches swap 0 and 1, which gives the right result in either direction when there
        // are exactly two modes.
        return reverse ? (mode == 0 ? 1 : 0) : (mode == 0 ? 1 : 0);
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.stasis.fixed_state");
            case 1 -> Component.translatable("trnightmare.skill.mode.stasis.air_wall");
            default -> Component.empty();
        };
    }
    // endregion

    // region magicule cost — the air wall is charged in onHeld instead.
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Zero for both modes, so Fixed State costs no magicule and is limited only by its own
        // cooldown.
        return 0;
    }

    // endregion

    // region crouch + slot tick
    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity,
                                                      int keyNumber, int mode) {
        // Always true. onRelease is the only path here that discards the air wall outside of
        // running out of energy or forgetting the skill.
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking requires the skill to be equipped in a slot, so the passive stops while it is
        // unequipped.
        return isInSlot(entity, instance);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        // tryFixedState writes floors only for players; the handler call below is the tick-side
        // step for non-players.
        statusQuoPassive(instance, entity);
        StasisGameplayHandler.applyFixedStateFloorsNonPlayer(entity);
    }

    private void statusQuoPassive(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance health = entity.getAttribute(Attributes.MAX_HEALTH);
        // Removed only when present, so the attribute is left alone on ticks where Cook has not
        // applied its modifier.
        if (health != null && health.getModifier(CookSkill.COOK) != null) {
            health.removeModifier(CookSkill.COOK);
        }
        TensuraEffectsCompat.getFrom(entity).ifPresent(cap -> {
            // Resets only when the amount is positive, so markDirty runs once per cleared
            // severance rather than every tick.
            if (cap.getSeveranceAmount() > 0) {
                cap.setSeveranceAmount(0);
                cap.setSeveranceRemoveTime(0);
                cap.markDirty();
            }
        });
    }
    // endregion

    // region pressed

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }
        if (mode == 0) {
            tryFixedState(instance, entity, mode);
        }
        // Mode 1 (air wall) is driven by onHeld.
    }

    private void tryFixedState(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (!isInSlot(entity, instance)) {
            return;
        }
        // Grows the cooldown list to the mode count first, so onCoolDown(mode) has an entry for
        // this mode.
        SkillInstanceCompat.ensureCooldownListSize(instance, instance.getModes());
        if (instance.onCoolDown(mode)) {
            return;
        }
        // Only players get the effect. Any other entity falls through with no cooldown, mastery or
        // floors.
        if (entity instanceof Player player) {
            double mp = TensuraPlayerCapability.getMagicule(player);
            double aura = TensuraPlayerCapability.getAura(player);
            CompoundTag pd = player.getPersistentData();
            // These keys must match the ones removed in onForgetSkill.
            pd.putDouble("trnightmare_stasis_mp_floor", mp);
            pd.putDouble("trnightmare_stasis_aura_floor", aura);
            int dur = cfg().fixedStateDurationTicks;
            player.addEffect(new MobEffectInstance(NightmareMobEffects.STASIS_FIXED_STATE, dur, 0, false, true, true));
            // Math.max forces a value of at least 1, so a configured 0 or negative cooldown still
            // blocks immediate reuse.
            SkillInstanceCompat.setCoolDown(instance, Math.max(1, cfg().fixedStateCooldownSeconds), mode);
            addMasteryPoint(instance, entity);
            player.swing(InteractionHand.MAIN_HAND, true);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.6f, 1.4f);
            return;
        }
    }
    // endregion

    // region held

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, final int mode) {
        // Returns false on the client or in the other mode; every server path in mode 1 returns
        // true.
        if (entity.level().isClientSide() || mode != 1) {
            return false;
        }
        if (!isInSlot(entity, instance)) {
            // Out of slot, nothing is charged and the wall is not refreshed this tick.
            return true;
        }
        if (entity instanceof Player player) {
            double perSecond = cfg().airWallMagiculePerSecond;
            // The per-second cost is spread over 20 ticks; for example, 100 per second charges 5
            // on each held tick.
            double perTick = perSecond / 20.0;
            // On running out, the wall is removed but the hold continues. Later ticks fail this
            // check until energy returns, and then a new wall is spawned.
            if (isOutOfEnergy(player, instance, 0, perTick)) {
                discardAirWall(instance, player);
                return true;
            }
            CompoundTag tag = instance.getOrCreateTag();
            // Spawns a wall only when no UUID is stored, keeping one wall per instance. The UUID
            // is written to the instance tag and marked dirty so it persists.
            if (!tag.hasUUID(TAG_AIR_WALL_UUID)) {
                StasisAirWallEntity wall = new StasisAirWallEntity(NightmareEntityTypes.STASIS_AIR_WALL.get(), player.level());
                wall.setWallOwner(player);
                player.level().addFreshEntity(wall);
                tag.putUUID(TAG_AIR_WALL_UUID, wall.getUUID());
                instance.markDirty();
            }
            touchAirWall(instance, player);
            // Adds a mastery point every 60 held ticks (60, 120 and so on); tick 0 is excluded.
            if (heldTicks > 0 && heldTicks % 60 == 0) {
                addMasteryPoint(instance, entity);
            }
            return true;
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide() || mode != 1) {
            return;
        }
        // Any release in mode 1 removes the wall and its UUID.
        discardAirWall(instance, entity);
    }

    private static void discardAirWall(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.hasUUID(TAG_AIR_WALL_UUID) && owner.level() instanceof ServerLevel sl) {
            Entity e = sl.getEntity(tag.getUUID(TAG_AIR_WALL_UUID));
            if (e != null) {
                e.discard();
            }
        }
        // The tag entry is removed even when the entity cannot be found or the level is not a
        // server level, so a stale UUID never blocks spawning a new wall.
        tag.remove(TAG_AIR_WALL_UUID);
        instance.markDirty();
    }

    private static void touchAirWall(ManasSkillInstance instance, Player owner) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.hasUUID(TAG_AIR_WALL_UUID) || !(owner.level() instanceof ServerLevel sl)) {
            return;
        }
        Entity existing = sl.getEntity(tag.getUUID(TAG_AIR_WALL_UUID));
        // Refreshes ownership and keep-alive on each held tick. If the UUID no longer resolves to
        // a wall, the tag is cleared so the next onHeld spawns a fresh one.
        if (existing instanceof StasisAirWallEntity wall) {
            wall.setWallOwner(owner);
            wall.keepAlive(10L);
        } else {
            tag.remove(TAG_AIR_WALL_UUID);
            instance.markDirty();
        }
    }
    // endregion

    // region forget

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Undoes everything a use can leave behind, removing the same floor keys that
        // tryFixedState wrote.
        entity.removeEffect(NightmareMobEffects.STASIS_FIXED_STATE);
        if (instance.isToggled()) {
            instance.setToggled(false);
        }
        discardAirWall(instance, entity);
        entity.getPersistentData().remove("trnightmare_stasis_mp_floor");
        entity.getPersistentData().remove("trnightmare_stasis_aura_floor");
    }
    // endregion
}
