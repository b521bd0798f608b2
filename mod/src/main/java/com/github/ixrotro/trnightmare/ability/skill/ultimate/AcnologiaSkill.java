/*
 * Implements an ultimate skill with five modes: magic devouring, giga flare and hegemony run each
 * tick while the key is held through onHeld, and eternal flare and light plunge fire once on press
 * and then set a per-mode cooldown. A player can acquire it only when a config flag and a gamerule
 * allow it, the player holds no other ultimate, and at least six read ancient grimoires are
 * available; learning consumes six of them. While the skill is toggled, onTick keeps three
 * transient attribute bonuses in line with the config. Eternal flare queues delayed meteor hits in
 * a shared static list, and those hits resolve only when tickStars is called from the server tick.
 * Settings are read through cfg() each time they are used.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormCast;
import com.github.ixrotro.trnightmare.network.play2client.AcnologiaFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.UltimateSkillHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class AcnologiaSkill extends UltimateSkill {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "acnologia_lord_of_ancient_times");

    /**
     * Mode numbers are also passed to AbilitySlot and used as cooldown keys. They must stay within
     * 0..4, because getModes returns 5 and nextMode wraps over that range.
     */
    public static final int MODE_MAGIC_DEVOURING = 0;
    public static final int MODE_GIGA_FLARE = 1;
    public static final int MODE_ETERNAL_FLARE = 2;
    public static final int MODE_LIGHT_PLUNGE = 3;
    public static final int MODE_HEGEMONY = 4;

    /**
     * STAR_STAGGER is the gap in ticks between the stars of one cast, and STAR_FALL is the fall
     * time added to every star. For example, the third star (i = 2) lands at now + 2*3 + 18 = now
     * + 24.
     */
    public static final int STAR_STAGGER = 3;
    public static final int STAR_FALL = 18;

    /**
     * This persistent-data key holds the game time until which the entity counts as spell-broken.
     * spellBreak writes it and spellBroken reads it.
     */
    public static final String TAG_SPELL_BREAK = "trnightmare_acnologia_spell_break";

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "textures/ability/skill/ultimate/acnologia.png");

    /**
     * Fixed modifier ids let modifier() find, replace or remove each dragon-body bonus without
     * stacking copies.
     */
    private static final ResourceLocation DRAGON_ATTACK = ResourceLocation.fromNamespaceAndPath("trnightmare", "acnologia_dragon_body_attack");
    private static final ResourceLocation DRAGON_SPIRIT = ResourceLocation.fromNamespaceAndPath("trnightmare", "acnologia_dragon_body_spirit");
    private static final ResourceLocation DRAGON_HEALTH = ResourceLocation.fromNamespaceAndPath("trnightmare", "acnologia_dragon_body_health");

    /**
     * Pending meteor hits from every caster in every dimension share this list. It lives only in
     * memory and is drained by tickStars.
     */
    private static final List<Star> STARS = new ArrayList<>();

    /**
     * target is an entity network id, or -1 when there is none. fallback is the ground point used
     * when that entity is gone or has strayed. impact is the game time at which the star lands.
     */
    private record Star(ResourceKey<Level> level, UUID caster, int target, Vec3 fallback, long impact, float damage, boolean mastered) { }

    public AcnologiaSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Acnologia;
    }

    /**
     * This static accessor lets the static helpers dragonBody and impact read the same config
     * section that DefaultConfig returns.
     */
    public static NightmareUltSkillConfig.Acnologia cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Acnologia;
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public int getMaxMastery() {
        return cfg().masteryGenericUlt;
    }

    /**
     * Toggling, using, pressing and holding all require mastery of at least 0, and this value of
     * -100 is below that threshold.
     */
    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return -100;
    }

    /**
     * Returns a translation key that explains why acquisition is blocked, or null when it is
     * allowed. The config flag and the gamerule are checked before the other-ultimate check.
     */
    public @Nullable String acquisitionBlock(Player player) {
        if (!cfg().enableUltimateEvolution || !player.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return "trnightmare.grimoire.ancient.disabled";
        }

        if (UltimateSkillHelper.hasOtherUltimate(player, ID)) {
            return "trnightmare.grimoire.ancient.other_ultimate";
        }

        return null;
    }

    private boolean owned(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(this).isPresent();
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Only players can learn this skill. A player who already owns it passes at once, without
        // the gamerule or grimoire checks.
        if (!(entity instanceof Player player)) return false;
        if (owned(player)) return true;

        // At least six read ancient grimoires from readAncient are required, which matches the six
        // consumed in onLearnSkill.
        return acquisitionBlock(player) == null && AcnologiaGrimoires.readAncient(player).size() >= 6;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // The automatic path works only under the AUTOMATIC_EVOLUTION gamerule. Unlike
        // canLearnSkill, it refuses owners so the skill is not granted a second time.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        if (owned(entity)) return false;

        return acquisitionBlock(entity) == null && AcnologiaGrimoires.readAncient(entity).size() >= 6;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        if (entity instanceof Player player) {
            AcnologiaGrimoires.consume(AcnologiaGrimoires.readAncient(player), 6);
        }
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;

        // dragonBody runs on every server tick. When the skill is active, a changed config amount
        // is picked up at once; when it is inactive, the bonuses are stripped.
        boolean active = instance.isToggled() && instance.getMastery() >= 0;
        dragonBody(entity, active);
        // Charm removal depends on the skill being in a slot, not on the toggle. Fear is removed
        // as well only once the skill is mastered.
        if (supremacy(entity, instance)) {
            RazielHelper.stripCharmEffects(entity);
            if (instance.isMastered(entity)) {
                entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
            }
        }
        if (entity instanceof ServerPlayer player) {
            AcnologiaGrimoires.tryAuthority(player, false);
        }
    }

    /**
     * Supremacy needs non-negative mastery and the skill equipped in a slot (isInSlot), whether or
     * not it is toggled.
     */
    public boolean supremacy(LivingEntity entity, ManasSkillInstance instance) {
        return instance.getMastery() >= 0 && isInSlot(entity, instance);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        dragonBody(entity, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        dragonBody(entity, false);
        // legacyStrength also clears the one Strength effect shape it recognises whenever the
        // skill is switched off.
        legacyStrength(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        dragonBody(entity, false);
        legacyStrength(entity);
    }

    /**
     * Removes Strength only when it has amplifier 0, is hidden and lasts more than a billion
     * ticks. Strength from any other source fails one of these checks and is kept.
     */
    private static void legacyStrength(LivingEntity entity) {
        MobEffectInstance strength = entity.getEffect(MobEffects.DAMAGE_BOOST);
        if (strength == null) return;
        if (strength.getAmplifier() != 0 || strength.isVisible()) return;
        if (strength.getDuration() <= 1_000_000_000) return;
        entity.removeEffect(MobEffects.DAMAGE_BOOST);
    }

    /**
     * Applies or removes the attack, spiritual-health and max-health bonuses together, each as a
     * flat ADD_VALUE amount taken from the config.
     */
    private static void dragonBody(LivingEntity entity, boolean on) {
        NightmareUltSkillConfig.Acnologia cfg = cfg();
        modifier(entity, Attributes.ATTACK_DAMAGE, DRAGON_ATTACK, cfg.dragonBodyAttackBonus, on);
        modifier(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, DRAGON_SPIRIT, cfg.dragonBodySpiritualHpBonus, on);
        modifier(entity, Attributes.MAX_HEALTH, DRAGON_HEALTH, cfg.dragonBodyHpBonus, on);
    }

    /**
     * Turning on keeps an existing modifier with the same amount, so calling this every tick does
     * not churn it; a different amount is removed and re-added. Entities without the attribute are
     * skipped. Transient modifiers are not saved with the entity, which is why onTick reapplies
     * them.
     */
    private static void modifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double amount, boolean on) {
        AttributeInstance inst = entity.getAttribute(attribute);
        if (inst == null) return;

        AttributeModifier current = inst.getModifier(id);
        if (!on) {
            if (current != null) inst.removeModifier(id);
            return;
        }
        // Comparing the doubles exactly is enough here, because both values come straight from the
        // same config field.
        if (current != null && current.amount() == amount) return;

        inst.removeModifier(id);
        inst.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // With 5 modes, max is 4. Going forward from 4 wraps to 0, and going in reverse from 0
        // wraps to 4.
        int max = getModes(instance) - 1;
        if (reverse) {
            return mode == 0 ? max : mode - 1;
        }
        return mode == max ? 0 : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_MAGIC_DEVOURING -> Component.translatable("trnightmare.skill.mode.acnologia.magic_devouring");
            case MODE_GIGA_FLARE -> Component.translatable("trnightmare.skill.mode.acnologia.giga_flare");
            case MODE_ETERNAL_FLARE -> Component.translatable("trnightmare.skill.mode.acnologia.eternal_flare");
            case MODE_LIGHT_PLUNGE -> Component.translatable("trnightmare.skill.mode.acnologia.light_plunge");
            case MODE_HEGEMONY -> Component.translatable("trnightmare.skill.mode.acnologia.hegemony");
            default -> Component.empty();
        };
    }

    public boolean canUseSkill(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only the two one-shot modes react to a press. The other three act through onHeld.
        if (entity.level().isClientSide() || instance.getMastery() < 0) return;

        switch (mode) {
            case MODE_ETERNAL_FLARE -> eternalFlare(instance, entity);
            case MODE_LIGHT_PLUNGE -> lightPlunge(instance, entity);
            default -> {}
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // On the client, only the three held modes report true, so the hold continues there while
        // the server does the actual work.
        if (entity.level().isClientSide()) {
            return mode == MODE_MAGIC_DEVOURING || mode == MODE_GIGA_FLARE || mode == MODE_HEGEMONY;
        }
        if (instance.getMastery() < 0) return false;

        // Each held handler returns false only when the caster lacks energy on a paying tick; on
        // every other tick it returns true.
        return switch (mode) {
            case MODE_MAGIC_DEVOURING -> magicDevouring(instance, entity, heldTicks);
            case MODE_GIGA_FLARE -> gigaFlare(instance, entity, heldTicks);
            case MODE_HEGEMONY -> hegemony(instance, entity, heldTicks);
            default -> false;
        };
    }

    /**
     * Rejects non-living, dead or creative/spectator targets, the caster itself, allies, and pets
     * owned by the caster. An ownable entity with no owner still counts as an enemy, because
     * equals(null) is false.
     */
    public static boolean enemy(LivingEntity caster, Entity entity) {
        if (!(entity instanceof LivingEntity living) || living == caster || !living.isAlive()) return false;
        if (living instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        if (living.isAlliedTo(caster)) return false;
        return !(living instanceof OwnableEntity ownable) || !caster.getUUID().equals(ownable.getOwnerUUID());
    }

    /**
     * When the helper returns a TensuraDamageSource, it is tagged with the skill instance, the
     * mode and an optional element. Any other source type is returned untouched.
     */
    private static DamageSource source(LivingEntity caster, ManasSkillInstance instance, int mode,
                                       net.minecraft.resources.ResourceKey<DamageType> type, @Nullable Element element) {
        DamageSource source = TensuraDamageHelper.getAbilityDamageSource(type, caster, new AbilitySlot(instance.getSkill(), mode));
        if (source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setAbilityInstance(instance);
            tensura.tensura$setAbilityMode(mode);
            if (element != null) tensura.tensura$setElement(element);
        }
        return source;
    }

    /**
     * Resetting invulnerableTime stops the hurt cooldown from swallowing back-to-back hits, such
     * as the gravity and magic pair in impact or short interval pulses.
     */
    private static void strike(LivingEntity target, DamageSource source, float amount) {
        target.invulnerableTime = 0;
        target.hurt(source, amount);
    }

    /**
     * Prefers the dragon-form mouth when DragonFormCast gives one. Otherwise it uses a point 0.45
     * blocks ahead of the eyes and 0.2 blocks below them.
     */
    public static Vec3 mouth(LivingEntity entity) {
        Vec3 dragon = DragonFormCast.mouth(entity, 1.0F);
        if (dragon != null) return dragon;
        return entity.getEyePosition().add(entity.getViewVector(1.0F).scale(0.45)).add(0, -0.2, 0);
    }

    /**
     * Without a dragon mouth, the point is 0.6 blocks ahead of the eyes, 0.38 blocks along look ×
     * up, and 0.42 blocks down.
     */
    public static Vec3 hand(LivingEntity entity) {
        Vec3 mouth = DragonFormCast.mouth(entity, 1.0F);
        if (mouth != null) return mouth;

        Vec3 look = entity.getViewVector(1.0F);
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        // When looking straight up or down, the cross product is near zero and cannot be
        // normalized, so +X is used instead.
        right = right.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : right.normalize();
        return entity.getEyePosition().add(look.scale(0.6)).add(right.scale(0.38)).add(0, -0.42, 0);
    }

    /**
     * The beam stops at the first block collider along the view and passes through fluids. If
     * nothing blocks it, it reaches the full range.
     */
    private static Vec3 beamEnd(LivingEntity caster, Vec3 start, double range) {
        Vec3 far = start.add(caster.getViewVector(1.0F).scale(range));
        return caster.level().clip(new ClipContext(start, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).getLocation();
    }

    /**
     * A box around the segment, padded by radius + 1, gathers the candidates. Each enemy's own
     * box, inflated by radius, is then kept if it contains the start point or the segment crosses
     * it, which gives the beam a thickness of about radius.
     */
    private static List<LivingEntity> alongBeam(LivingEntity caster, Vec3 start, Vec3 end, double radius) {
        AABB box = new AABB(start, end).inflate(radius + 1);
        List<LivingEntity> out = new ArrayList<>();
        for (Entity e : caster.level().getEntities(caster, box, candidate -> enemy(caster, candidate))) {
            AABB hit = e.getBoundingBox().inflate(radius);
            if (hit.contains(start) || hit.clip(start, end).isPresent()) {
                out.add((LivingEntity) e);
            }
        }
        return out;
    }

    /**
     * Sends the packet to every player tracking the caster and to the caster. kind, target id, the
     * two points, value and seed are passed through unchanged.
     */
    private static void fx(LivingEntity caster, int kind, int target, Vec3 a, Vec3 b, float value, long seed) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                new AcnologiaFxPacket(kind, caster.getId(), target, a, b, value, seed));
    }

    private static void sound(LivingEntity at, SoundEvent sound, float volume, float pitch) {
        // A null player argument means the sound goes to every nearby listener, the caster
        // included.
        at.level().playSound(null, at.getX(), at.getY(), at.getZ(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Devours nearby projectiles on every held tick. Every interval-th tick is a bite: it costs
     * energy only when there is a target, drains magicules and may copy one magic. For example,
     * with interval 10, bites land on held ticks 10, 20 and 30.
     */
    private boolean magicDevouring(ManasSkillInstance instance, LivingEntity caster, int heldTicks) {
        NightmareUltSkillConfig.Acnologia cfg = cfg();

        LivingEntity target = LegacySkillHelper.getTargetingEntity(LivingEntity.class, caster, cfg.magicDevouringRange, 1.2, false, true);
        // A non-enemy under the crosshair is dropped, so the effects aim at a point 60% of the
        // range ahead instead.
        if (target == null || !enemy(caster, target)) target = null;
        Vec3 mouth = mouth(caster);
        Vec3 aim = target != null ? target.getBoundingBox().getCenter() : mouth.add(caster.getViewVector(1.0F).scale(cfg.magicDevouringRange * 0.6));
        // Clamping the interval to at least 1 keeps the modulo below valid when the config holds 0
        // or a negative value.
        int interval = Math.max(1, cfg.magicDevouringInterval);
        boolean bite = heldTicks % interval == 0;

        // Effects are sent on even ticks and on every bite tick, with value 1 marking a bite.
        if (bite || heldTicks % 2 == 0) {
            fx(caster, 0, target == null ? -1 : target.getId(), mouth, aim, bite ? 1.0F : 0.0F, caster.getId());
        }

        devourMagic(caster, mouth, cfg.magicDevouringRange);

        // Non-bite ticks and bites without a target keep the hold going at no cost.
        if (!bite || target == null) return true;
        if (EnergyHelper.isOutOfEnergy(caster, cfg.magicDevouringCost, 0)) return false;

        boolean mastered = instance.isMastered(caster);
        double percent = mastered ? cfg.magicDevouringMpDrainMastered : cfg.magicDevouringMpDrain;
        IExistence victim = TensuraStorages.getExistenceFrom(target);
        // The drain is a percentage of the victim's maximum, capped by what the victim currently
        // holds. For example, with a max of 10000 and 5%, the drain is 500; if the victim holds
        // only 300, the drain is 300.
        double drain = Math.min(victim.getMagicule(), EnergyHelper.getMaxMagicule(target) * percent / 100.0);
        if (drain > 0) {
            victim.setMagicule(victim.getMagicule() - drain);
            victim.markDirty();
            IExistence self = TensuraStorages.getExistenceFrom(caster);
            // The caster's gain is capped at its own maximum, and anything above that is lost.
            self.setMagicule(Math.min(EnergyHelper.getMaxMagicule(caster), self.getMagicule() + drain));
            self.markDirty();
        }

        // Unlike the drain percentage, this chance is compared directly with nextDouble() in
        // [0,1), so it is a 0..1 probability.
        double chance = mastered ? cfg.magicDevouringLearnChanceMastered : cfg.magicDevouringLearnChance;
        if (caster.getRandom().nextDouble() < chance) {
            devourOneMagic(caster, target);
        }

        sound(caster, SoundEvents.EVOKER_FANGS_ATTACK, 0.8F, 0.55F);
        // A mastery point is awarded on every bite at a target, even when nothing was drained.
        instance.addMasteryPoint(caster);
        return true;
    }

    private void devourMagic(LivingEntity caster, Vec3 mouth, double range) {
        Vec3 look = caster.getViewVector(1.0F);
        AABB box = new AABB(mouth, mouth.add(look.scale(range))).inflate(2.0);
        for (Entity e : caster.level().getEntities(caster, box, candidate -> candidate instanceof Projectile)) {
            Projectile projectile = (Projectile) e;
            if (projectile.getOwner() == caster) continue;
            // Only Tensura's magic projectiles can be devoured
            if (!projectile.getClass().getName().startsWith("io.github.manasmods.tensura.entity.magic")) continue;
            Vec3 to = e.position().subtract(mouth);
            // Keeps only projectiles within range and inside the view cone. A dot product above
            // 0.5 means less than 60° from the look direction.
            if (to.length() > range || to.normalize().dot(look) <= 0.5) continue;
            fx(caster, 6, -1, e.position(), e.position(), 0.6F, e.getId());
            e.discard();
        }
    }

    /**
     * Picks at random among the target's non-temporary learned skills tagged both MAGIC and
     * COPIABLE_MAGIC that the caster lacks. The chat message is shown only when learnSkill reports
     * success and the caster is a player.
     */
    private static void devourOneMagic(LivingEntity caster, LivingEntity target) {
        List<ManasSkillInstance> edible = new ArrayList<>();
        for (ManasSkillInstance known : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (known == null || known.getSkill() == null || known.isTemporarySkill()) continue;
            if (!known.is(TensuraSkillTags.MAGIC) || !known.is(TensuraSkillTags.COPIABLE_MAGIC)) continue;
            if (SkillAPI.getSkillsFrom(caster).getSkill(known.getSkill()).isPresent()) continue;
            edible.add(known);
        }
        if (edible.isEmpty()) return;

        ManasSkillInstance meal = edible.get(caster.getRandom().nextInt(edible.size()));
        if (LegacySkillHelper.learnSkill(caster, meal.getSkill()) && caster instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.acnologia.devoured",
                    meal.getChatDisplayName(true)).withStyle(ChatFormatting.DARK_AQUA), false);
        }
    }

    /**
     * The beam end is recomputed each tick, so the beam follows the caster's aim. Damage, energy
     * cost and the boom sound happen only on interval ticks, and mastery rises only if something
     * was hit.
     */
    private boolean gigaFlare(ManasSkillInstance instance, LivingEntity caster, int heldTicks) {
        NightmareUltSkillConfig.Acnologia cfg = cfg();

        Vec3 mouth = mouth(caster);
        Vec3 end = beamEnd(caster, mouth, cfg.gigaFlareRange);

        // heldTicks at or below 1 marks the start of a hold, so the growl plays once per hold.
        if (heldTicks <= 1) sound(caster, SoundEvents.ENDER_DRAGON_GROWL, 1.2F, 0.5F);
        if (heldTicks % 2 == 0) {
            fx(caster, 1, -1, mouth, end, (float) cfg.gigaFlareRange, caster.getId());
        }

        int interval = Math.max(1, cfg.gigaFlareInterval);
        if (heldTicks % interval != 0) return true;
        if (EnergyHelper.isOutOfEnergy(caster, cfg.gigaFlareCost, 0)) return false;

        float damage = (float) (instance.isMastered(caster) ? cfg.gigaFlareDamageMastered : cfg.gigaFlareDamage);
        DamageSource source = source(caster, instance, MODE_GIGA_FLARE, TensuraDamageTypes.MAGIC_GENERIC, null);

        boolean hit = false;
        for (LivingEntity target : alongBeam(caster, mouth, end, cfg.gigaFlareRadius)) {
            strike(target, source, damage);
            hit = true;
        }

        sound(caster, SoundEvents.WARDEN_SONIC_BOOM, 0.9F, 0.6F);
        if (hit) instance.addMasteryPoint(caster);
        return true;
    }

    /**
     * This one-shot beam checks the cooldown before spending energy. Every enemy it hits is
     * damaged and spell-broken, and magic circles owned by others along the beam are removed.
     */
    private void lightPlunge(ManasSkillInstance instance, LivingEntity caster) {
        NightmareUltSkillConfig.Acnologia cfg = cfg();

        if (instance.onCoolDown(MODE_LIGHT_PLUNGE)) return;
        if (EnergyHelper.isOutOfEnergy(caster, cfg.lightPlungeCost, 0)) return;

        Vec3 start = hand(caster);
        Vec3 end = beamEnd(caster, start, cfg.lightPlungeRange);

        DamageSource source = source(caster, instance, MODE_LIGHT_PLUNGE, TensuraDamageTypes.MAGIC_GENERIC, null);
        boolean hit = false;
        // The radius is fixed at 0.9 rather than taken from the config, unlike giga flare.
        for (LivingEntity target : alongBeam(caster, start, end, 0.9)) {
            strike(target, source, (float) cfg.lightPlungeDamage);
            spellBreak(caster, target, cfg.lightPlungeSpellBreakTicks);
            hit = true;
        }

        AABB box = new AABB(start, end).inflate(2.5);
        for (Entity e : caster.level().getEntities(caster, box, candidate -> candidate instanceof MagicCircle)) {
            Projectile circle = (Projectile) e;
            if (circle.getOwner() == caster) continue;
            AABB around = e.getBoundingBox().inflate(1.5);
            // A circle is removed only when its box, inflated by 1.5, contains the start point or
            // is crossed by the beam, not just because it falls inside the broad box.
            if (!around.contains(start) && !around.clip(start, end).isPresent()) continue;
            fx(caster, 6, -1, e.position(), e.position(), 1.0F, e.getId());
            e.discard();
        }

        fx(caster, 3, -1, start, end, 0, caster.getRandom().nextLong());
        sound(caster, SoundEvents.BEACON_DEACTIVATE, 1.2F, 1.8F);
        sound(caster, SoundEvents.WARDEN_SONIC_BOOM, 0.6F, 1.6F);

        // The cooldown applies whether or not anything was hit.
        instance.setCoolDown(cfg.lightPlungeCooldown, MODE_LIGHT_PLUNGE);
        if (hit) instance.addMasteryPoint(caster);
    }

    /**
     * Interrupts the target's casting in three ways: it removes four chant effects, discards magic
     * circles the target owns within 16 blocks, and drops held skills tagged MAGIC. broke records
     * whether any of these happened, and only then play the burst effect and the glass sound.
     */
    public static void spellBreak(LivingEntity caster, LivingEntity target, int ticks) {
        boolean broke = false;
        for (Holder<MobEffect> chant : List.of(
                NightmareMobEffects.CANNON_CHANT, NightmareMobEffects.HOLY_RAY_CHANT,
                NightmareMobEffects.EARTHSTAR_CHANT, NightmareMobEffects.NAPALM_CHANT)) {
            broke |= target.removeEffect(chant);
        }

        for (Entity e : target.level().getEntities(target, target.getBoundingBox().inflate(16), candidate -> candidate instanceof MagicCircle)) {
            if (((Projectile) e).getOwner() != target) continue;
            fx(caster, 6, -1, e.position(), e.position(), 1.0F, e.getId());
            e.discard();
            broke = true;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(target);
        broke |= storage.getHeldSkills().removeIf(held ->
                storage.getSkill(held.getSkill()).map(skill -> skill.is(TensuraSkillTags.MAGIC)).orElse(false));

        // The deadline is always written and replaces any earlier one. For example, at game time
        // 1000 with ticks 60, the entity stays broken while the time is below 1060.
        target.getPersistentData().putLong(TAG_SPELL_BREAK, target.level().getGameTime() + ticks);

        if (broke) {
            fx(caster, 6, target.getId(),
                    target.getBoundingBox().getCenter(), target.getBoundingBox().getCenter(), 1.4F, target.getId());
            target.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.0F, 0.6F);
        }
    }

    public static boolean spellBroken(LivingEntity entity) {
        // A missing key reads as 0, so an entity that was never broken returns false.
        return entity.getPersistentData().getLong(TAG_SPELL_BREAK) > entity.level().getGameTime();
    }

    /**
     * Pulses every interval tick while held, damaging enemies within a true spherical radius. Only
     * targets whose max EP is below the caster's get fear, and that fear climbs one level per
     * pulse.
     */
    private boolean hegemony(ManasSkillInstance instance, LivingEntity caster, int heldTicks) {
        NightmareUltSkillConfig.Acnologia cfg = cfg();

        if (heldTicks <= 1) sound(caster, SoundEvents.ENDER_DRAGON_GROWL, 0.9F, 0.35F);
        if (heldTicks % 2 == 0) {
            fx(caster, 4, -1, caster.position(), caster.position(), (float) cfg.hegemonyRadius, caster.getId());
        }

        int interval = Math.max(1, cfg.hegemonyInterval);
        if (heldTicks % interval != 0) return true;
        if (EnergyHelper.isOutOfEnergy(caster, cfg.hegemonyCost, 0)) return false;

        DamageSource source = source(caster, instance, MODE_HEGEMONY, TensuraDamageTypes.MAGIC_GENERIC, null);
        double casterEp = EnergyHelper.getMaxEP(caster);
        Holder<MobEffect> fear = TensuraMobEffects.getReference(TensuraMobEffects.FEAR);

        boolean hit = false;
        for (Entity e : caster.level().getEntities(caster, caster.getBoundingBox().inflate(cfg.hegemonyRadius),
                candidate -> enemy(caster, candidate))) {
            LivingEntity target = (LivingEntity) e;
            if (target.distanceTo(caster) > cfg.hegemonyRadius) continue;
            strike(target, source, (float) cfg.hegemonyDamage);

            if (EnergyHelper.getMaxEP(target) < casterEp) {
                MobEffectInstance current = target.getEffect(fear);
                // A fresh target starts at level 0. For example, with a max of 3, fear goes 0, 1,
                // 2, 3 and then stays at 3; a higher existing amplifier is clamped down to the
                // max. Each pulse also resets the duration.
                int level = current == null ? 0 : Math.min(cfg.hegemonyMaxFear, current.getAmplifier() + 1);
                target.addEffect(new MobEffectInstance(fear, cfg.hegemonyFearDuration, level, false, true, true), caster);
            }

            hit = true;
        }

        fx(caster, 5, -1, caster.position(), caster.position(), (float) cfg.hegemonyRadius, caster.getRandom().nextLong());
        sound(caster, SoundEvents.WARDEN_HEARTBEAT, 1.4F, 0.5F);
        // Mastery is awarded once per pulse that hit anything, not once per target.
        if (hit) instance.addMasteryPoint(caster);
        return true;
    }

    /**
     * While sneaking, the caster picks one looked-at enemy within 64 blocks, or the block hit
     * along a 64-block ray. Otherwise, every enemy in the seek radius is targeted, nearest first.
     * With no targets at all, the stars fall around a point 24 blocks ahead.
     */
    private void eternalFlare(ManasSkillInstance instance, LivingEntity caster) {
        NightmareUltSkillConfig.Acnologia cfg = cfg();

        if (instance.onCoolDown(MODE_ETERNAL_FLARE)) return;
        if (EnergyHelper.isOutOfEnergy(caster, cfg.eternalFlareCost, 0)) return;

        boolean mastered = instance.isMastered(caster);
        // At least one star is always cast, even when the config gives 0 or less.
        int count = Math.max(1, mastered ? cfg.eternalFlareStarsMastered : cfg.eternalFlareStars);
        float damage = (float) (mastered ? cfg.eternalFlareDamageMastered : cfg.eternalFlareDamage);

        List<LivingEntity> targets = new ArrayList<>();
        Vec3 focus = null;
        if (caster.isShiftKeyDown()) {
            LivingEntity looked = LegacySkillHelper.getTargetingEntity(LivingEntity.class, caster, 64.0, 1.5, false, true);
            if (looked != null && enemy(caster, looked)) targets.add(looked);
            else focus = beamEnd(caster, caster.getEyePosition(), 64.0);
        } else {
            for (Entity e : caster.level().getEntities(caster, caster.getBoundingBox().inflate(cfg.eternalFlareSeekRadius),
                    candidate -> enemy(caster, candidate))) {
                if (e.distanceTo(caster) <= cfg.eternalFlareSeekRadius) targets.add((LivingEntity) e);
            }
            targets.sort(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(caster)));
        }
        if (targets.isEmpty() && focus == null) {
            focus = beamEnd(caster, caster.getEyePosition(), 24.0);
        }

        long now = caster.level().getGameTime();
        Vec3 view = caster.getViewVector(1.0F);
        // back is the horizontal opposite of the view direction, with +Z used when looking
        // straight up or down. lateral is back turned 90° in the horizontal plane. Together they
        // offset where each star appears in the sky.
        Vec3 back = new Vec3(-view.x, 0, -view.z);
        back = back.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : back.normalize();
        Vec3 lateral = new Vec3(-back.z, 0, back.x);

        for (int i = 0; i < count; i++) {
            // Targets are cycled round-robin. For example, with 5 stars and 2 targets, the stars
            // go to targets 0, 1, 0, 1, 0.
            LivingEntity target = targets.isEmpty() ? null : targets.get(i % targets.size());
            Vec3 ground;
            if (target != null) {
                ground = target.position();
            } else {
                double a = caster.getRandom().nextDouble() * Math.PI * 2;
                // The first untargeted star lands exactly on the focus, and each later one
                // scatters to a random angle 1.5 to 6.5 blocks away.
                double r = i == 0 ? 0 : 1.5 + caster.getRandom().nextDouble() * 5.0;
                ground = focus.add(Math.cos(a) * r, 0, Math.sin(a) * r);
            }

            // sky only feeds the visual effect. The stored Star keeps ground as its fallback.
            Vec3 sky = ground
                    .add(back.scale(20 + caster.getRandom().nextDouble() * 10))
                    .add(lateral.scale((caster.getRandom().nextDouble() - 0.5) * 16))
                    .add(0, 24 + caster.getRandom().nextDouble() * 8, 0);

            int delay = i * STAR_STAGGER;
            STARS.add(new Star(caster.level().dimension(), caster.getUUID(),
                    target == null ? -1 : target.getId(), ground, now + delay + STAR_FALL, damage, mastered));

            // The value argument carries the star's delay in ticks.
            fx(caster, 2, target == null ? -1 : target.getId(), sky, ground, delay, caster.getRandom().nextLong());
        }

        sound(caster, SoundEvents.ENDER_DRAGON_SHOOT, 1.5F, 0.4F);
        instance.setCoolDown(cfg.eternalFlareCooldown, MODE_ETERNAL_FLARE);
        // Each cast awards mastery on its own, and every impact that hits awards more.
        instance.addMasteryPoint(caster);
    }

    /**
     * Must run every server tick. Stars from a missing level, or with an impact more than 200
     * ticks away, are dropped. A due star is removed before it resolves, so it fires at most once
     * even when its caster is gone.
     */
    public static void tickStars(MinecraftServer server) {
        if (STARS.isEmpty()) return;

        Iterator<Star> it = STARS.iterator();
        while (it.hasNext()) {
            Star star = it.next();
            ServerLevel level = server.getLevel(star.level());
            if (level == null) {
                it.remove();
                continue;
            }

            // Each star is timed against the game time of its own level.
            long now = level.getGameTime();
            if (now < star.impact()) {
                if (star.impact() - now > 200) it.remove();
                continue;
            }
            it.remove();

            Entity found = level.getEntity(star.caster());
            if (!(found instanceof LivingEntity caster) || !caster.isAlive()) continue;

            Entity aimed = star.target() >= 0 ? level.getEntity(star.target()) : null;
            // The star follows its living target only while that target is within 20 blocks of the
            // fallback point (400 is 20 squared). Otherwise it lands on the recorded ground point.
            Vec3 at = aimed instanceof LivingEntity target && target.isAlive()
                    && target.distanceToSqr(star.fallback()) < 400
                    ? target.position() : star.fallback();

            impact(level, caster, at, star.damage());
        }
    }

    /**
     * The explosion sound always plays, but damage needs the caster to still own the skill. Each
     * enemy is struck twice for the full amount, once with earth gravity damage and once with
     * magic damage.
     */
    private static void impact(ServerLevel level, LivingEntity caster, Vec3 at, float damage) {
        AcnologiaSkill skill = (AcnologiaSkill) SkillAPI.getSkillRegistry().get(ID);
        ManasSkillInstance instance = skill == null ? null : SkillAPI.getSkillsFrom(caster).getSkill(skill).orElse(null);

        level.playSound(null, at.x, at.y, at.z, SoundEvents.DRAGON_FIREBALL_EXPLODE, SoundSource.PLAYERS, 1.6F, 0.5F);
        if (instance == null) return;

        double radius = cfg().eternalFlareBlastRadius;
        DamageSource gravity = source(caster, instance, MODE_ETERNAL_FLARE, TensuraDamageTypes.GRAVITY_ELEMENTAL, Element.EARTH);
        DamageSource magic = source(caster, instance, MODE_ETERNAL_FLARE, TensuraDamageTypes.MAGIC_GENERIC, null);

        boolean hit = false;
        for (Entity e : level.getEntities(caster, new AABB(at, at).inflate(radius + 1), candidate -> enemy(caster, candidate))) {
            LivingEntity target = (LivingEntity) e;
            // A target counts when its box, inflated by the radius, contains the impact point, or
            // when its feet are within the radius.
            if (!target.getBoundingBox().inflate(radius).contains(at) && !(target.position().distanceTo(at) <= radius)) continue;

            strike(target, gravity, damage);
            strike(target, magic, damage);
            // Horizontal speed is cut to 40% and vertical speed is set to -1.2. hurtMarked makes
            // the server push this new velocity to the client.
            target.setDeltaMovement(target.getDeltaMovement().multiply(0.4, 0, 0.4).add(0, -1.2, 0));
            target.hurtMarked = true;
            hit = true;
        }

        if (hit) instance.addMasteryPoint(caster);
    }

    public Component getDescription(ManasSkillInstance instance) {
        return Component.translatable("trnightmare.skill.acnologia.description");
    }
}
