package com.github.ixrotro.trnightmare.ability.skill.ultimate.grace;

import com.github.ixrotro.trnightmare.ability.magic.ark.ArkHelper;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.UltimateSkill;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.network.play2client.GraceFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Shared base for the Grace ultimate skills.
 *
 * <p>A cooldown-gated, multi-mode ultimate: every mode pays flat magicule through {@code EnergyHelper},
 * and mastered users get the configured power multiplier.</p>
 *
 * <p>Each skill applies its {@link GraceAuthority} element when learned, re-applies it while kept,
 * and removes it when forgotten.</p>
 */
public abstract class GraceSkill extends UltimateSkill implements EveryTickSkill {
    private final String id;
    private final String[] modes;
    private final GraceAuthority.Element element;

    /**
     * The order of the mode names defines the mode indices used by subclasses.
     */
    protected GraceSkill(String id, GraceAuthority.Element element, String... modes) {
        super(Skill.SkillType.ULTIMATE);
        this.id = id;
        this.element = element;
        this.modes = modes;
    }

    public GraceAuthority.Element element() { return element; }

    // ===================== abstract seams ====================================================================

    /** Mastered multiplier (the GraceConfig masteredPower); drives the per-skill strength scaling. */
    protected abstract double masteredPower();

    /** Per-tick server-side behaviour for this skill while it is kept. */
    protected abstract void tickGrace(ManasSkillInstance instance, LivingEntity owner, ServerLevel level);

    /** Cleanup when the skill is forgotten. */
    protected abstract void cleanup(ManasSkillInstance instance, LivingEntity owner);

    // ===================== Skill identity ====================================================================

    @Override
    public ResourceLocation getSkillIcon() {
        // The icon file name is the skill id, so renaming the id means renaming the texture.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/" + id + ".png");
    }

    // ===================== Modes =============================================================================

    @Override
    public int getModes(ManasSkillInstance instance) { return this.modes.length; }

    @Override
    public int nextMode(LivingEntity owner, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Wraps both ways. With 4 modes, going back from 0 gives 3, and going forward from 3 gives
        // 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), this.modes.length);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Negative or oversized modes are wrapped into range. An empty modes array makes floorMod
        // throw ArithmeticException.
        return this.id + "." + this.modes[Math.floorMod(mode, this.modes.length)];
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.skill.mode." + this.getModeId(instance, mode));
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The reported cost is 0. Each mode checks its own flat cost through pay.
        return 0.0D;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity) { return false; }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticks whenever the skill is kept, not only while toggled.
        return instance.getMastery() >= 0;
    }

    // ===================== Learn / forget ====================================================================

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // The authority is applied only on the server and only for a kept skill.
        if (!entity.level().isClientSide() && instance.getMastery() >= 0) {
            GraceAuthority.apply(entity, this.element);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        if (!entity.level().isClientSide()) {
            // The authority is removed before the subclass cleanup runs.
            GraceAuthority.remove(entity, this.element, this, GraceAuthority.graceSettings());
            this.cleanup(instance, entity);
        }
    }

    // ===================== Tick dispatch =====================================================================

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Players skip this path so they are not ticked twice.
        if (entity instanceof Player) return; // players go through the every-tick path instead
        this.tickEveryTick(instance, entity);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level) || instance.getMastery() < 0) return;
        // Re-apply the authority once a second.
        if (entity.tickCount % 20 == 0) GraceAuthority.apply(entity, this.element);
        this.tickGrace(instance, entity, level);
    }

    // ===================== Costs / helpers ===================================================================

    /** 1 when merely held; the GraceConfig multiplier once mastered. */
    protected double power(ManasSkillInstance instance, LivingEntity caster) {
        // Never below 1: a configured masteredPower of 0.5 still yields 1.0.
        return instance.isMastered(caster) ? Math.max(1.0, this.masteredPower()) : 1.0;
    }

    protected static boolean ready(ManasSkillInstance instance, LivingEntity owner, int mode) {
        // A mode is ready when its cooldown has ended or the owner may ignore cooldowns.
        return !instance.onCoolDown(mode) || instance.canIgnoreCoolDown(owner, mode);
    }

    /** Flat magicule gate. Returns {@code true} only when the reserve covers the cost. */
    protected static boolean pay(LivingEntity owner, double cost) {
        // A negative cost is clamped to 0, so it can never grant energy through this call.
        return !EnergyHelper.isOutOfEnergy(owner, 0.0D, Math.max(0.0D, cost));
    }

    protected static boolean begin(ManasSkillInstance instance, LivingEntity owner, int mode, double cost) {
        // The cost is checked only after readiness passes, because && short-circuits.
        return ready(instance, owner, mode) && pay(owner, cost);
    }

    protected static void finish(ManasSkillInstance instance, LivingEntity owner, int mode, int cooldownSeconds) {
        // A negative cooldown is clamped to 0. Every completed cast earns a mastery point.
        instance.setCoolDown(Math.max(0, cooldownSeconds), mode);
        instance.addMasteryPoint(owner);
    }

    // ===================== Damage / targeting plumbing =======================================================

    /** A damage source tagged with this ability instance and mode. */
    public static DamageSource source(LivingEntity owner, ManasSkillInstance instance, ResourceKey<DamageType> type, int mode) {
        DamageSource src = TensuraDamageTypes.getEntityDamageSource(owner.level(), type, owner);
        // Only a Tensura source can carry the instance and mode. Other sources are returned
        // untagged.
        if (src instanceof TensuraDamageSource tds) {
            tds.tensura$setAbilityInstance(instance);
            tds.tensura$setAbilityMode(mode);
        }
        return src;
    }

    /** A damageable target — not the caster, not an ally, alive and not a protected player. */
    public static boolean hostile(LivingEntity caster, Entity candidate) {
        // Non-living, self, dead and spectating entities are rejected before the alliance checks.
        if (!(candidate instanceof LivingEntity living) || living == caster || !living.isAlive()
                || living.isSpectator()) return false;
        // Creative or invulnerable players are never valid targets.
        if (living instanceof Player p && (p.isCreative() || p.getAbilities().invulnerable)) return false;
        return !allied(caster, living);
    }

    /** Kin that must never be struck (allies / owned minions / subordinates). */
    public static boolean allied(LivingEntity caster, LivingEntity other) {
        // Team alliance is tested in both directions.
        if (other == caster || caster.isAlliedTo(other) || other.isAlliedTo(caster)) return true;
        // An ownership link in either direction makes the two entities allied.
        if (other instanceof OwnableEntity o && o.getOwner() == caster) return true;
        if (caster instanceof OwnableEntity o && o.getOwner() == other) return true;
        // A subordinate link in either direction also counts as allied. Each && binds before the
        // ||.
        return caster instanceof Player p && LegacySkillHelper.isSubordinate(p, other)
                || other instanceof Player p2 && LegacySkillHelper.isSubordinate(p2, caster);
    }

    /** Majin or undead. */
    public static boolean unholy(Entity e) {
        return ArkHelper.isMajin(e) || e.getType().is(EntityTypeTags.UNDEAD);
    }

    /** A flat hit that ignores the target's invulnerability frames. */
    public static void strike(LivingEntity target, DamageSource source, double amount) {
        // Clearing invulnerability frames lets repeated hits from zones land every time.
        target.invulnerableTime = 0;
        target.hurt(source, (float) amount);
    }

    /** Best aim point: the targeted entity, else the look-raycast hit location. */
    protected static Vec3 aimPoint(LivingEntity owner, ServerLevel level, double range) {
        // A targeted entity wins over the block raycast, and the raycast ignores fluids.
        Entity target = LegacySkillHelper.getTargetingEntity(owner, range, false, true);
        if (target != null) return target.position();
        BlockHitResult hit = LegacySkillHelper.getPlayerPOVHitResult(level, owner, ClipContext.Fluid.NONE, (float) range);
        return hit.getLocation();
    }

    /** Entity aim for single-target casts; {@code null} when nothing hostile is in the crosshair. */
    protected static LivingEntity aimTarget(LivingEntity owner, double range) {
        Entity t = LegacySkillHelper.getTargetingEntity(owner, range, false, true);
        // Returns null both when nothing is aimed at and when the aimed entity is not hostile.
        return t instanceof LivingEntity le && hostile(owner, le) ? le : null;
    }

    /** Send S2C GraceFx feedback. */
    protected static void fx(ServerLevel level, int effect, Entity source, Vec3 pos, Vec3 dir, int ticks, float radius, int variant) {
        GraceFxPacket.send(level, effect, source.getId(), pos, dir, ticks, radius, variant);
    }

    protected static void notify(LivingEntity owner, String key, Object... args) {
        // Only players get the message, which is shown in the action bar. Other entities get
        // nothing.
        if (owner instanceof Player p) p.displayClientMessage(Component.translatable(key, args).withStyle(ChatFormatting.GOLD), true);
    }

    /** Idempotent per-tick attribute write; removes at ~0, only updates when the amount drifts. */
    protected static void modifier(LivingEntity e, Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = e.getAttribute(attribute);
        if (inst == null) return;
        // An amount near zero removes the modifier instead of storing a no-op.
        if (Math.abs(amount) < 1.0E-9) { inst.removeModifier(id); return; }
        AttributeModifier cur = inst.getModifier(id);
        // The modifier is rewritten only when the amount drifts past 1.0E-6, so calling this every
        // tick does not churn it.
        if (cur == null || Math.abs(cur.amount() - amount) > 1.0E-6) {
            inst.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    /** A trnightmare-namespaced resource location shorthand. */
    protected static ResourceLocation rl(String path) { return ResourceLocation.fromNamespaceAndPath("trnightmare", path); }
}
