/*
 * Tracks one hybrid dragon form per entity in static server-side maps and runs it through NeoForge
 * events. start records an Active entry keyed by UUID with an expiry game tick, applies Ironwood's
 * attribute modifiers and sends state and FX packets. end, forget and the tick's expiry path all
 * finish through close, which strips the attributes, clears the client state and can write a
 * per-form cooldown. Two damage listeners split the work: onVictim guards an active wearer or lets
 * a crouching slayer eat a qualifying hit to take a form, and onAttacker scales counted spells and
 * applies on-hit effects. Meteor impacts and next-tick bonus hits wait in lists drained each
 * server tick, and every map and list is cleared when the server stops.
 */
package com.github.ixrotro.trnightmare.ability.magic.dualdragon;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.ability.magic.slayer.ArcaneSpell;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareDualDragonMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerOrigin;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerAdvancements;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerOrigin;
import com.github.ixrotro.trnightmare.network.play2client.ArcaneSlayerFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.HybridDragonFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/** The hybrid dragon forms. Each pairs a base dragon element with partner dragon or arcane elements. A crouching dragon slayer takes a
 * form by eating an ally's partner spell (or plain fire, for the fire-eating forms); the form lasts a limited time, amplifies the
 * form's spells with on-hit effects, runs its aura and grants a roar ({@link #roar}). */
@EventBusSubscriber(modid = "trnightmare")
public final class HybridDragon {

    /**
     * Fixed modifier ids let attributes() remove exactly the modifier it added, so turning the
     * form on twice leaves one modifier, not two.
     */
    private static final ResourceLocation IRONWOOD_KNOCKBACK = ResourceLocation.fromNamespaceAndPath("trnightmare", "hybrid_ironwood_knockback");
    private static final ResourceLocation IRONWOOD_SLOW = ResourceLocation.fromNamespaceAndPath("trnightmare", "hybrid_ironwood_slow");

    /**
     * One form per entity UUID. Entries also keep the entity object, and active() compares it by
     * identity, so a different entity object with the same UUID reads as having no form.
     */
    private static final Map<UUID, Active> ACTIVE = new HashMap<>();
    /**
     * Each slot holds the game tick at which that form's cooldown ends. Slots start at 0, which is
     * already in the past, so a fresh array means no cooldown.
     */
    private static final Map<UUID, long[]> COOLDOWNS = new HashMap<>(); // index per Hybrid.ordinal()
    /**
     * Game tick when the roar is usable again, per caster and shared by all forms.
     */
    private static final Map<UUID, Long> ROAR_READY = new HashMap<>();
    /**
     * Game tick when Meteor Iron's on-hit meteor may roll again, per caster.
     */
    private static final Map<UUID, Long> METEOR_READY = new HashMap<>();
    /**
     * Pending meteor impacts. Each keeps its own Active, so impacts still land after the form has
     * ended.
     */
    private static final List<Meteor> METEORS = new ArrayList<>();
    /**
     * Work queued from inside damage events, run at the start of the next server tick.
     */
    private static final List<Runnable> LATER = new ArrayList<>();

    /**
     * The ordinal indexes COOLDOWNS and, plus one, is the client state id, with 0 meaning no form;
     * reordering the constants changes both.
     */
    public enum Hybrid {
        /**
         * Arguments in order: the skill id stem, the base element the wearer must know, partner
         * dragon elements, partner arcane elements, whether plain non-spell fire can start the
         * form, and the damage type used by Active.hurt.
         */
        ASH("ash_dragon", DragonElement.WOOD, EnumSet.of(DragonElement.FIRE), EnumSet.of(ArcaneSlayerElement.FIRE_GOD), true, TensuraDamageTypes.FIRE_ELEMENTAL),
        IRONWOOD("ironwood_dragon", DragonElement.WOOD, EnumSet.of(DragonElement.IRON), EnumSet.noneOf(ArcaneSlayerElement.class), false, TensuraDamageTypes.EARTH_ELEMENTAL),
        NATURE_RUIN("nature_ruin_dragon", DragonElement.WOOD, EnumSet.of(DragonElement.POISON), EnumSet.noneOf(ArcaneSlayerElement.class), false, TensuraDamageTypes.CORROSION),
        BLOOM("bloom_dragon", DragonElement.WOOD, EnumSet.of(DragonElement.WHITE), EnumSet.of(ArcaneSlayerElement.LIGHT_GOD), false, TensuraDamageTypes.LIGHT_ELEMENTAL),
        ABYSS("abyss_dragon", DragonElement.GRAVITY, EnumSet.of(DragonElement.SHADOW), EnumSet.of(ArcaneSlayerElement.DARK_GOD), false, TensuraDamageTypes.GRAVITY_ELEMENTAL),
        METEOR_IRON("meteor_iron_dragon", DragonElement.IRON, EnumSet.of(DragonElement.GRAVITY), EnumSet.of(ArcaneSlayerElement.GRAVITY_GOD), false, TensuraDamageTypes.EARTH_ELEMENTAL),
        SOLAR_FLARE("solar_flare_dragon", DragonElement.WHITE, EnumSet.of(DragonElement.FIRE), EnumSet.of(ArcaneSlayerElement.FIRE_GOD), true, TensuraDamageTypes.LIGHT_ELEMENTAL),
        MIASMA("miasma_dragon", DragonElement.SKY, EnumSet.of(DragonElement.POISON), EnumSet.noneOf(ArcaneSlayerElement.class), false, TensuraDamageTypes.CORROSION);

        private final String id;
        private final DragonElement base;
        private final Set<DragonElement> dragons;
        private final Set<ArcaneSlayerElement> arcane;
        private final boolean eatsFire;
        private final ResourceKey<DamageType> damage;

        Hybrid(String id, DragonElement base, Set<DragonElement> dragons, Set<ArcaneSlayerElement> arcane, boolean eatsFire, ResourceKey<DamageType> damage) {
            this.id = id; this.base = base; this.dragons = dragons; this.arcane = arcane; this.eatsFire = eatsFire; this.damage = damage;
        }

        /**
         * For example ASH gives "ash_dragon_mode", which skill() looks up under the trnightmare
         * namespace.
         */
        public String skillId() { return this.id + "_mode"; }
        public DragonElement base() { return this.base; }

        /** Partner spell belongs to either the partner dragon element or the arcane element table. */
        boolean partner(@Nullable ResourceLocation spell) {
            // The dragon table is checked first; once a spell maps to any dragon element, the
            // arcane table is never consulted, so a non-partner dragon spell returns false.
            DragonElement d = DragonElement.ofSpell(spell);
            if (d != null) { return this.dragons.contains(d); }
            ArcaneSpell a = ArcaneSpell.of(spell);
            return a != null && this.arcane.contains(a.element());
        }
        /** A cast of this spell that counts toward THIS hybrid (its own or its partner's element). */
        boolean counts(@Nullable ResourceLocation spell) { return DragonElement.ofSpell(spell) == this.base || partner(spell); }
    }

    /**
     * One running form: who wears it, which hybrid, the exclusive expiry tick, and the mode skill
     * and instance used for damage.
     */
    public static final class Active {
        final LivingEntity entity; final Hybrid hybrid; final long until; final HybridModeMagic magic; final ManasSkillInstance instance;
        Active(LivingEntity entity, Hybrid hybrid, long until, HybridModeMagic magic, ManasSkillInstance instance) {
            this.entity = entity; this.hybrid = hybrid; this.until = until; this.magic = magic; this.instance = instance;
        }
        /** Split magic damage of this form's type, scaled by mastery. Returns {@code true} if it landed. */
        boolean hurt(LivingEntity target, float total) {
            // Zero or negative totals and dead targets return false before invulnerableTime is
            // touched, so they cost nothing.
            if (total <= 0 || !target.isAlive()) { return false; }
            target.invulnerableTime = 0; // near-simultaneous partner hits would otherwise be eaten
            // The total is multiplied by the factor from DragonSlayerKit.mastered, given the
            // configured mastered multiplier; a total of 10 with a factor of 1.5 sends 15.
            float scaled = DragonSlayerKit.mastered(this.instance, this.entity, cfg().General.masteredDamageMultiplier);
            return SplitMagicDamage.hurt(this.magic, this.instance, this.entity, 0, target, this.hybrid.damage, total * scaled);
        }
    }

    private HybridDragon() { }

    /**
     * The config is fetched on every call; nothing is cached in this class.
     */
    static NightmareDualDragonMagicConfig cfg() { return NightmareDualDragonMagicConfig.get(); }
    private static NightmareDualDragonMagicConfig.HybridTuning tune() { return cfg().Hybrids; }

    @Nullable
    public static Active active(LivingEntity entity) {
        // Cheap exit for the common case of no form running anywhere.
        if (ACTIVE.isEmpty()) { return null; }
        Active active = ACTIVE.get(entity.getUUID());
        // An entry counts only while until is past the current tick: with until 1000 the form is
        // active at tick 999 and null at 1000. Expired entries stay in the map until the server
        // tick removes them, but read as inactive here.
        return active != null && active.entity == entity && active.until > entity.level().getGameTime() ? active : null;
    }
    public static boolean isActive(LivingEntity entity, Hybrid hybrid) { Active active = active(entity); return active != null && active.hybrid == hybrid; }

    /** Whether the entity knows one of the hybrid's partner dragon or arcane elements. Always true in creative. */
    public static boolean knowsPartner(LivingEntity entity, Hybrid hybrid) {
        if (AbstractDualDragonMagic.creative(entity)) { return true; }
        for (DragonElement d : hybrid.dragons) { if (DragonSlayerOrigin.knows(entity, d)) { return true; } }
        for (ArcaneSlayerElement a : hybrid.arcane) { if (ArcaneSlayerOrigin.knows(entity, a)) { return true; } }
        return false;
    }

    /**
     * Two cooldown sources count: the local tick array and the mode skill instance's own cooldown.
     * Either one is enough to block. Creative skips both.
     */
    public static boolean onCooldown(LivingEntity entity, Hybrid hybrid) {
        if (AbstractDualDragonMagic.creative(entity)) { return false; }
        long[] cds = COOLDOWNS.get(entity.getUUID());
        // For example, a slot of 6200 at game time 6000 means 200 more ticks of cooldown.
        if (cds != null && cds[hybrid.ordinal()] > entity.level().getGameTime()) { return true; }
        HybridModeMagic skill = skill(hybrid);
        return skill != null && SkillAPI.getSkillsFrom(entity).getSkill(skill).map(i -> i.onCoolDown(0)).orElse(false);
    }

    @Nullable
    private static HybridModeMagic skill(Hybrid hybrid) {
        // Looked up on every call. A missing or wrong-typed skill gives null, which makes start do
        // nothing and onCooldown rely on the tick array alone.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.fromNamespaceAndPath("trnightmare", hybrid.skillId()));
        return skill instanceof HybridModeMagic mode ? mode : null;
    }

    /** Starts (or replaces) the hybrid form for {@code ticks}: applies its attributes, syncs the form state and plays the roar. */
    public static void start(LivingEntity entity, Hybrid hybrid, int ticks, @Nullable ManasSkillInstance instance) {
        HybridModeMagic skill = skill(hybrid);
        // Runs only on the server and only with a registered mode skill.
        if (!(entity.level() instanceof ServerLevel level) || skill == null) { return; }
        // Instance order: the one passed in, then the entity's learned instance, then a fresh
        // default. This lets an eaten form run for an entity that never learned the mode skill.
        ManasSkillInstance use = instance != null ? instance : SkillAPI.getSkillsFrom(entity).getSkill(skill).orElse(null);
        if (use == null) { use = skill.createDefaultInstance(); }
        // The old entry is removed and its attributes dropped before the new ones go on. Replacing
        // a form this way never starts a cooldown for the old one.
        Active old = ACTIVE.remove(entity.getUUID());
        if (old != null) { attributes(old.entity, old.hybrid, false); } // re-form: drop the old attributes before applying the new
        // Zero or negative ticks still give one tick. With 600 ticks at game time 5000, until is
        // 5600 and the form is active through 5599.
        ACTIVE.put(entity.getUUID(), new Active(entity, hybrid, level.getGameTime() + Math.max(1, ticks), skill, use));
        attributes(entity, hybrid, true);
        // The ordinal plus one, so state 0 stays free for no form (close sends 0).
        HybridDragonFxPacket.state(entity, hybrid.ordinal() + 1);
        // The FX origin is the body's mid-height.
        Vec3 origin = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
        HybridDragonFxPacket.send(level, origin, new HybridDragonFxPacket(1, entity.getId(), hybrid.ordinal(), origin, Vec3.ZERO, 0, entity.getBbHeight(), entity.getRandom().nextLong()));
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.6F, 0.9F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.2F, 0.6F);
    }

    /** Ends the form. {@code cooldown} also starts that form's cooldown. */
    public static void end(LivingEntity entity, boolean cooldown) {
        // The entry is removed before close, so a later tick cannot close it again.
        Active active = ACTIVE.remove(entity.getUUID());
        if (active != null) { close(active, cooldown); }
    }

    /** Strips the form, without cooldown, only if it is THIS hybrid. */
    public static void forget(LivingEntity entity, Hybrid hybrid) {
        // Another running hybrid is left alone, and no cooldown is written.
        Active active = ACTIVE.get(entity.getUUID());
        if (active != null && active.hybrid == hybrid) { ACTIVE.remove(entity.getUUID()); close(active, false); }
    }

    /**
     * Callers remove the entry from ACTIVE first; close only undoes the effects and never touches
     * the map.
     */
    private static void close(Active active, boolean cooldown) {
        LivingEntity entity = active.entity;
        attributes(entity, active.hybrid, false);
        HybridDragonFxPacket.state(entity, 0);
        if (cooldown) {
            // Negative config clamps to 0. The tick array stores seconds times 20, and the skill
            // instance gets seconds: 30 seconds at tick 1000 puts 1600 in the slot. Both are set,
            // so onCooldown sees the block either way.
            int seconds = Math.max(0, tune().cooldown);
            long[] cds = COOLDOWNS.computeIfAbsent(entity.getUUID(), u -> new long[Hybrid.values().length]);
            cds[active.hybrid.ordinal()] = entity.level().getGameTime() + seconds * 20L;
            SkillAPI.getSkillsFrom(entity).getSkill(active.magic).ifPresent(i -> { i.setCoolDown(seconds, 0); i.markDirty(); });
            SkillAPI.getSkillsFrom(entity).markDirty();
        }
        // A dead entity gets no release sound.
        if (entity.isAlive()) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.0F, 0.8F);
        }
    }

    /** Ironwood's form: full knockback resistance and a movement slow. */
    private static void attributes(LivingEntity entity, Hybrid hybrid, boolean on) {
        // Only Ironwood has attributes, so callers can call this for any hybrid.
        if (hybrid != Hybrid.IRONWOOD) { return; }
        AttributeInstance knock = entity.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (knock != null) {
            // Removing first makes on=true idempotent, and on=false needs nothing more.
            knock.removeModifier(IRONWOOD_KNOCKBACK);
            // Adds 1.0 knockback resistance, the vanilla value for full resistance.
            if (on) { knock.addTransientModifier(new AttributeModifier(IRONWOOD_KNOCKBACK, 1.0, AttributeModifier.Operation.ADD_VALUE)); }
        }
        if (speed != null) {
            speed.removeModifier(IRONWOOD_SLOW);
            if (on && tune().ironwoodSlow > 0) {
                // A multiplied-total modifier of minus the slow: ironwoodSlow 0.3 gives speed
                // times 0.7. Zero or negative config adds no modifier.
                speed.addTransientModifier(new AttributeModifier(IRONWOOD_SLOW, -tune().ironwoodSlow, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
    }

    /**
     * Seconds become ticks by rounding: 2.5 gives 50 ticks. Non-positive durations and dead
     * targets are skipped, and a negative amplifier clamps to 0. The flags are not ambient,
     * particles visible, icon shown.
     */
    private static void effect(LivingEntity target, Holder<MobEffect> effect, float seconds, int amplifier) {
        if (seconds > 0 && target.isAlive()) {
            target.addEffect(new MobEffectInstance(effect, Math.round(seconds * 20.0F), Math.max(0, amplifier), false, true, true));
        }
    }

    @Nullable
    private static ResourceLocation spellOf(DamageSource source) {
        // Null unless the source is a Tensura source with an ability instance. Null means "not a
        // spell" to onVictim's fire rule and to counts.
        return source instanceof TensuraDamageSource tds && tds.tensura$getAbilityInstance() != null ? tds.tensura$getAbilityInstance().getSkill().getRegistryName() : null;
    }

    private static void hitFx(ServerLevel level, Active active, LivingEntity target) {
        Vec3 at = target.getBoundingBox().getCenter();
        // Drawn at the centre of the target's bounding box.
        HybridDragonFxPacket.send(level, at, new HybridDragonFxPacket(3, active.entity.getId(), active.hybrid.ordinal(), at, Vec3.ZERO, 0, 1.0F, target.getRandom().nextLong()));
    }

    // ---- on-hit effects -----------------------------------------------------------------------------------------------------------------------------------

    private static void onHit(ServerLevel level, Active active, LivingEntity target, float amount) {
        // effectSeconds is the base duration that each case below scales.
        NightmareDualDragonMagicConfig.HybridTuning c = tune();
        LivingEntity entity = active.entity;
        float seconds = c.effectSeconds;
        switch (active.hybrid) {
            case ASH -> {
                // With effectSeconds 4: 5 seconds of fire and 2 of blindness. Fire lasts at least
                // one second even when the config is 0.
                target.igniteForSeconds(Math.max(1.0F, seconds + 1.0F));
                effect(target, TensuraMobEffects.getReference(TensuraMobEffects.FLASHED_BLINDNESS), seconds * 0.5F, 0); // dazing glare
            }
            case IRONWOOD -> effect(target, NightmareMobEffects.BLEEDING, seconds, 0);
            case NATURE_RUIN -> {
                effect(target, TensuraMobEffects.getReference(TensuraMobEffects.CORROSION), seconds + 1.0F, 0); // growing corrosion/decay
                // Heals the wearer by a share of the hit; 20 damage at share 0.25 heals 5. A
                // negative share clamps to 0.
                entity.heal(amount * (float) Math.max(0, c.ruinDrainShare)); // feed off the hurt
            }
            case BLOOM -> {
                effect(target, TensuraMobEffects.getReference(TensuraMobEffects.HOLY_DAMAGE), seconds * 0.6F, 0);
                // Each ally, and the wearer through e == entity, heals the same flat amount. The
                // box is centred on the wearer, not the target.
                float heal = amount * (float) Math.max(0, c.bloomHitHealShare);
                for (LivingEntity ally : level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(c.auraRadius), e -> e == entity || ExplosionBlasts.ally(entity, e))) { ally.heal(heal); }
            }
            case ABYSS -> {
                effect(target, TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS), seconds * 0.6F, 0); // nightmare/blindness
                effect(target, NightmareMobEffects.HEAVY_GRAVITY, seconds * 0.6F, 0); // draw down
            }
            case METEOR_IRON -> {
                effect(target, NightmareMobEffects.HEAVY_GRAVITY, seconds * 0.6F, 0);
                long now = level.getGameTime();
                Long ready = METEOR_READY.get(entity.getUUID());
                // A meteor needs the per-caster one-second lockout to have passed and a random
                // roll under meteorChance. The lockout is written only when a meteor fires, so
                // failed rolls do not block the next hit.
                if ((ready == null || ready <= now) && entity.getRandom().nextFloat() < c.meteorChance) {
                    METEOR_READY.put(entity.getUUID(), now + 20L); // one meteor per second at most
                    meteor(level, active, target);
                }
            }
            case SOLAR_FLARE -> {
                target.igniteForSeconds(Math.max(1.0F, seconds + 1.0F));
                effect(target, TensuraMobEffects.getReference(TensuraMobEffects.FLASHED_BLINDNESS), seconds * 0.5F, 0);
                // Fire-immune targets ignore the ignite, so they get the deferred bonus hit
                // instead.
                if (target.fireImmune()) {
                    // fire-immune targets take a share of the hit again as this form's damage, next tick
                    float bonus = amount * (float) Math.max(0, c.solarImmuneShare);
                    // Queued rather than dealt now, so it does not land inside the damage event in
                    // progress; Active.hurt resets invulnerableTime when it runs.
                    LATER.add((Runnable) () -> active.hurt(target, bonus));
                }
            }
            case MIASMA -> {
                effect(target, TensuraMobEffects.getReference(TensuraMobEffects.CORROSION), seconds, 0);
                // Only the first enemy in the list the query returns is affected, because of the
                // break below.
                for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(3.0), e -> e != target && DragonSlayerKit.enemy(entity, e))) {
                    effect(near, TensuraMobEffects.getReference(TensuraMobEffects.CORROSION), seconds, 0); // spreads to one nearby enemy
                    break;
                }
            }
        }
    }

    // ---- Dragonofmeteoriron: meteors --------------------------------------------------------------------------------------------------------------------

    private record Meteor(Active active, Vec3 at, long when) { }

    private static void meteor(ServerLevel level, Active active, LivingEntity target) {
        // The impact comes 14 ticks after the trigger.
        int delay = 14;
        // The impact point is where the target stood when the meteor was called; it does not
        // follow the target.
        Vec3 at = target.position();
        // when is an absolute game tick, compared in tickMeteors.
        METEORS.add(new Meteor(active, at, level.getGameTime() + delay));
        int school = 9;
        ArcaneSlayerFxPacket.send(level, at, new ArcaneSlayerFxPacket(ArcaneSlayerFxPacket.schoolKind(4, school), active.entity.getId(), target.getId(), at, at, delay, target.getBbHeight(), target.getBbWidth(), target.getRandom().nextLong()));
    }

    /** The roar of the active form: hurts enemies in a cone in front of the caster with per-form extras; Bloom heals allies in the cone
     * instead. Returns {@code false} without an active form or while the roar is on cooldown. */
    public static boolean roar(ServerLevel level, LivingEntity caster) {
        // No running form means no roar, and the cooldown is left untouched.
        Active active = active(caster);
        if (active == null) { return false; }
        long now = level.getGameTime();
        Long ready = ROAR_READY.get(caster.getUUID());
        // Creative ignores the cooldown, but the next line still sets it.
        if (ready != null && ready > now && !AbstractDualDragonMagic.creative(caster)) { return false; }
        NightmareDualDragonMagicConfig.HybridTuning c = tune();
        // The cooldown is at least one second: 10 seconds at tick 400 gives 600. It is spent
        // before the scan, so a roar that hits nobody still uses it.
        ROAR_READY.put(caster.getUUID(), now + Math.max(1, c.roarCooldownSeconds) * 20L);
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle().normalize();
        int meteors = 0;
        // A cube around the eye, reaching roarLength plus 2, gathers candidates; inCone then does
        // the exact length and angle test.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, eye).inflate(c.roarLength + 2.0), e -> e != caster)) {
            if (!DragonSlayerKit.inCone(target, eye, look, c.roarLength, c.roarConeDegrees)) { continue; }
            boolean ally = ExplosionBlasts.ally(caster, target);
            // Bloom heals allies in the cone by a share of their max health, for example 40 max at
            // share 0.25 heals 10, and never damages them.
            if (active.hybrid == Hybrid.BLOOM && ally) { target.heal(target.getMaxHealth() * (float) Math.max(0, c.bloomRoarHealShare)); continue; }
            // Allies and non-enemies are skipped, and a hit that does not land gets no on-hit
            // effects or extras.
            if (ally || !DragonSlayerKit.enemy(caster, target) || !active.hurt(target, c.roarDamage)) { continue; }
            // The roar also triggers the form's normal on-hit effects, with roarDamage as the
            // amount, so Nature Ruin drains and Meteor Iron can roll its own meteor too.
            onHit(level, active, target, c.roarDamage);
            switch (active.hybrid) {
                case ASH -> target.igniteForSeconds(Math.max(1.0F, c.effectSeconds * 2.0F));
                // Throws the target up and forward along the horizontal look.
                case IRONWOOD -> DragonSlayerKit.push(target, new Vec3(look.x * 0.4, 1.0, look.z * 0.4), 0.9);
                case NATURE_RUIN -> effect(target, TensuraMobEffects.getReference(TensuraMobEffects.CORROSION), c.effectSeconds * 2.5F, 1);
                // Pulls toward the caster, the reverse of the other pushes.
                case ABYSS -> DragonSlayerKit.push(target, caster.position().subtract(target.position()), 1.2);
                // Post-increment: the first three hit targets get a meteor, and later ones do not.
                // These skip the METEOR_READY lockout.
                case METEOR_IRON -> { if (meteors++ < 3) { meteor(level, active, target); } }
                case SOLAR_FLARE -> effect(target, TensuraMobEffects.getReference(TensuraMobEffects.FLASHED_BLINDNESS), c.effectSeconds, 0);
                case MIASMA -> DragonSlayerKit.push(target, look, 1.2);
                default -> { }
            }
        }
        HybridDragonFxPacket.send(level, eye, new HybridDragonFxPacket(2, caster.getId(), active.hybrid.ordinal(), eye, look, 20, (float) c.roarLength, caster.getRandom().nextLong()));
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 2.0F, 0.8F);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 1.2F, 0.6F);
        return true;
    }

    // ---- events -------------------------------------------------------------------------------------------------------------------------------------------

    /** While a form is active, Ash and Solar Flare ignore fire damage and Ironwood reduces incoming damage. Otherwise a crouching slayer
     * of a hybrid's base element who is hit by an ally's partner spell, or by non-spell fire for the fire-eating forms, eats it and takes
     * that form unless it is on cooldown. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onVictim(LivingIncomingDamageEvent event) {
        // Damage on the client side is ignored.
        if (!(event.getEntity().level() instanceof ServerLevel level)) { return; }
        DamageSource source = event.getSource();
        Active mine = active(event.getEntity());
        if (mine != null) {
            // Fire damage is cancelled outright for the fire-eating forms.
            if ((mine.hybrid == Hybrid.ASH || mine.hybrid == Hybrid.SOLAR_FLARE) && source.is(DamageTypeTags.IS_FIRE)) {
                event.setCanceled(true); // fire-eating forms ignore fire
                return;
            }
            // The reduction clamps to 0..1: 0.4 gives 60 percent damage, and 1 gives none.
            if (mine.hybrid == Hybrid.IRONWOOD) { event.setAmount(event.getAmount() * (float) (1.0 - Math.max(0, Math.min(1, tune().ironwoodReduction)))); }
            // A wearer with a running form never eats a hit to re-form here.
            return;
        }
        // Eating needs a living, crouching entity whose DualDragon.mode is null.
        if (event.getEntity().isShiftKeyDown() && event.getEntity().isAlive() && DualDragon.mode(event.getEntity()) == null) {
            ResourceLocation spell = spellOf(source);
            LivingEntity attacker = source.getEntity() instanceof LivingEntity living ? living : null;
            // Hybrids are tried in declaration order and the first match wins: a slayer who knows
            // both WOOD and WHITE, hit by plain fire, takes ASH before SOLAR_FLARE.
            for (Hybrid hybrid : Hybrid.values()) {
                if (!DragonSlayerOrigin.knows(event.getEntity(), hybrid.base)) { continue; }
                // The hit must be another living entity's spell, that attacker friendly to the
                // victim, and the spell a partner of this hybrid.
                boolean ally = spell != null && attacker != null && attacker != event.getEntity() && DualDragon.friendly(event.getEntity(), attacker) && hybrid.partner(spell);
                // Only fire with no ability behind it counts, and only for the fire-eating forms.
                boolean flame = hybrid.eatsFire && spell == null && source.is(DamageTypeTags.IS_FIRE);
                if (!ally && !flame) { continue; }
                // A cooldown on the first matching hybrid ends the search; later hybrids are not
                // tried and the hit goes through.
                if (onCooldown(event.getEntity(), hybrid)) {
                return; }
                // The duration is in seconds and at least one, so at least 20 ticks. A null
                // instance lets start find one.
                start(event.getEntity(), hybrid, Math.max(1, tune().eatenDurationSeconds) * 20, null);
                // The eaten hit deals no damage.
                event.setCanceled(true);
                DragonSlayerAdvancements.award(event.getEntity(), "eat_your_element");
                return;
            }
            // Nothing matched, so the hit lands as usual.
            return;
        }
    }

    /** An active form amplifies the attacker's spells of its base or partner elements and applies the form's on-hit effects. */
    @SubscribeEvent
    public static void onAttacker(LivingIncomingDamageEvent event) {
        // Default priority, so this runs after onVictim; hits onVictim cancelled are not delivered
        // here, since the subscriber does not ask for cancelled events.
        if (ACTIVE.isEmpty() || !(event.getEntity().level() instanceof ServerLevel level)) { return; }
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) { return; }
        Active active = active(attacker);
        // Self-hits are skipped, and the spell must be of the form's base or partner element.
        if (active == null || attacker == event.getEntity() || !active.hybrid.counts(spellOf(event.getSource()))) { return; }
        // A negative multiplier clamps to 0. Damage 12 at multiplier 1.25 becomes 15, and onHit
        // receives the scaled 15.
        float amount = event.getAmount() * Math.max(0.0F, tune().damageMultiplier);
        event.setAmount(amount);
        onHit(level, active, event.getEntity(), amount);
        // FX are sent only on game ticks divisible by 4, limiting packets during rapid hits.
        if (level.getGameTime() % 4 == 0) { hitFx(level, active, event.getEntity()); }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The queue is copied and cleared before running, so anything the runnables add, such as
        // from damage events they set off, waits for the next tick.
        if (!LATER.isEmpty()) {
            List<Runnable> run = new ArrayList<>(LATER);
            LATER.clear();
            run.forEach(Runnable::run);
        }
        // Meteors tick even with no active forms, because each one carries its own Active.
        tickMeteors(event);
        if (ACTIVE.isEmpty()) { return; }
        NightmareDualDragonMagicConfig.HybridTuning c = tune();
        Iterator<Active> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            Active active = iterator.next();
            LivingEntity entity = active.entity;
            // Entries from another server instance are left for that server's tick.
            if (entity.level().getServer() != event.getServer() || !(entity.level() instanceof ServerLevel level)) { continue; }
            long now = level.getGameTime();
            // Death, removal and natural expiry all start the form's cooldown. The iterator
            // removes the entry, since close does not.
            if (entity.isRemoved() || !entity.isAlive() || now >= active.until) {
                iterator.remove();
                close(active, true);
                continue;
            }
            // periodically resync the form state to clients
            if (now % 10L == 0) { HybridDragonFxPacket.state(entity, active.hybrid.ordinal() + 1); }
            if (active.hybrid == Hybrid.ABYSS) {
                Vec3 here = entity.position();
                for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(c.abyssRadius), e -> DragonSlayerKit.enemy(entity, e))) {
                    // Targets that cannot be carried, or are within 1.5 blocks, are not pulled.
                    if (!DragonSlayerKit.carriable(near) || near.distanceTo(entity) <= 1.5) { continue; }
                    // A horizontal pull toward the wearer of abyssPull per tick. hurtMarked makes
                    // the new velocity reach clients.
                    Vec3 in = here.subtract(near.position()).normalize().scale(c.abyssPull);
                    near.push(in.x, 0.0, in.z);
                    near.hurtMarked = true;
                }
            }
            // The aura effects below run once a second.
            if (now % 20L != 0) { continue; }
            switch (active.hybrid) {
                case NATURE_RUIN, MIASMA -> {
                    for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(c.auraRadius), e -> DragonSlayerKit.enemy(entity, e))) {
                        effect(near, TensuraMobEffects.getReference(TensuraMobEffects.CORROSION), 2.0F, 0);
                        // Miasma only spreads corrosion; Nature Ruin also deals decay damage each
                        // second.
                        if (active.hybrid == Hybrid.NATURE_RUIN) { active.hurt(near, c.decayDamage); }
                    }
                }
                case BLOOM -> {
                    for (LivingEntity ally : level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(c.auraRadius), e -> e == entity || ExplosionBlasts.ally(entity, e))) {
                        // Heals a share of each ally's max health every second; a negative share
                        // clamps to 0.
                        ally.heal(ally.getMaxHealth() * (float) Math.max(0, c.bloomAuraHealShare));
                    }
                }
                default -> { }
            }
        }
    }

    /**
     * Meteors whose tick has not come stay queued. Once due, each lands once and is removed.
     */
    private static void tickMeteors(ServerTickEvent.Post event) {
        if (METEORS.isEmpty()) { return; }
        Iterator<Meteor> iterator = METEORS.iterator();
        while (iterator.hasNext()) {
            Meteor meteor = iterator.next();
            LivingEntity caster = meteor.active().entity;
            if (caster.level().getServer() != event.getServer() || !(caster.level() instanceof ServerLevel level) || level.getGameTime() < meteor.when()) { continue; }
            iterator.remove();
            NightmareDualDragonMagicConfig.HybridTuning c = tune();
            Vec3 at = meteor.at();
            // A cube of meteorRadius plus 1 gathers candidates; inside() does the exact radius
            // test.
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(c.meteorRadius + 1.0), e -> DragonSlayerKit.enemy(caster, e))) {
                if (DragonSlayerKit.inside(target, at, c.meteorRadius)) {
                    meteor.active().hurt(target, c.meteorDamage);
                    // Landing hits also add two seconds of heavy gravity at amplifier 1.
                    effect(target, NightmareMobEffects.HEAVY_GRAVITY, 2.0F, 1);
                }
            }
            int school = 9;
            ArcaneSlayerFxPacket.send(level, at, new ArcaneSlayerFxPacket(ArcaneSlayerFxPacket.schoolKind(5, school), caster.getId(), -1, at, at, 0, (float) c.meteorRadius, 0, caster.getRandom().nextLong()));
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.0F, 0.6F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.4F, 0.5F);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static state outlives a server, so it is cleared to keep entity references and ticks
        // from reaching the next world.
        ACTIVE.clear(); COOLDOWNS.clear(); ROAR_READY.clear(); METEOR_READY.clear(); METEORS.clear(); LATER.clear();
    }
}
