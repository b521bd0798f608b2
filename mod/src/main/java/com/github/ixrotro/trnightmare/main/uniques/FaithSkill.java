/*
 * Implements a unique skill whose toggle adds flat attribute bonuses scaled by the player's soul
 * count, with two switchable modes for held and released input. Souls are soul points from the
 * player capability divided by 1000; the four static scaling methods turn them into bonus values,
 * which are added as permanent modifiers under one shared id when toggled on and removed by that
 * id when toggled off. Holding in mode 0 drains magicules and hits weakened, low-EP or frightened
 * enemies within 18 blocks; releasing spawns a dark cube barrier at a target or looked-at block.
 * Two damage hooks add black burn to touched entities and strengthen outgoing damage by spending a
 * share of soul points. Toggling is allowed only for the listed demon races.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.magic.barrier.DarkCubeEntity;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class FaithSkill extends Skill {

    /**
     * Shared modifier id used on all four attributes; since modifiers are held per attribute
     * instance, one id serves each attribute separately, and both addModifier and removeModifier
     * find the skill's bonus by it.
     */
    public static final ResourceLocation FAITHSOULS =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "faith_souls");


    public FaithSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity) {
        // The race id is looked up through the registry; an entity with no race, or an
        // unregistered race, yields a null id and cannot toggle.
        ManasRace race = TensuraPlayerCapability.getRace(livingEntity);
        Set<ResourceLocation> allowedRaces = Set.of(
                NightmareRaces.LOWER_CLASS_DEMON,
                NightmareRaces.MID_CLASS_DEMON,
                NightmareRaces.HIGH_CLASS_DEMON,
                NightmareRaces.ROYAL_DEMON,
                NightmareRaces.DEMON_PRINCE,
                NightmareRaces.DEMON_KNIGHT,
                NightmareRaces.KNIGHT_BLACK,
                NightmareRaces.TEN_COMMANDMENT,
                NightmareRaces.DEMON_KING
        );
        ResourceLocation raceId = ManasRaceRegistryCompat.getId(race);
        return raceId != null && allowedRaces.contains(raceId);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/faith.png");
    }

    // --- Learning cost ---
    public double learningCost() {
        return 1000.0;
    }

    // --- Mastery ---
    @Override
    public int getMaxMastery() {
        return 1000;
    }

    // --- EP cost to obtain ---
    public double getObtainingEpCost() {
        return 1_000_000_000.0;
    }

    // --- Boost state ---
    private boolean isFaithBoosted = false; // track if buff is active

    // --- Toggle mode logic ---
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Non-players return before the flag or modifiers change, so mobs get no bonus; the later
        // toggle off is still harmless because removal checks for the modifier first.
        if (!(entity instanceof Player player)) return;
        isFaithBoosted = true;
        applyFaithModifiers(entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        isFaithBoosted = false;
        removeFaithModifiers(entity);
    }

    /**
     * Bonuses are computed once from the souls at toggle time, so gaining or spending souls while
     * toggled does not change them until the skill is toggled off and on again. Example: 300 souls
     * gives attack 150, armor 200, flying speed 0.75 and spiritual health 240.
     */
    private void applyFaithModifiers(LivingEntity entity) {
        double souls = getSouls(entity);
        double attack = getAttack(souls);
        double armor = getArmor(souls);
        double speed = getSpeed(souls);
        double shp = getShp(souls);

        addModifier(entity, Attributes.ATTACK_DAMAGE, "FAITHAttack", attack);
        addModifier(entity, Attributes.ARMOR, "FAITHArmor", armor);
        addModifier(entity, Attributes.FLYING_SPEED, "FAITHSpeed", speed);
        addModifier(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, "FAITHShp", shp);
    }

    private void removeFaithModifiers(LivingEntity entity) {
        removeModifier(entity, Attributes.ATTACK_DAMAGE);
        removeModifier(entity, Attributes.ARMOR);
        removeModifier(entity, Attributes.FLYING_SPEED);
        removeModifier(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH);
    }

    private void addModifier(LivingEntity entity, Holder<Attribute> attribute, String name, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;
        // If a modifier with this id is already there, the old value is kept rather than replaced,
        // so a second toggle on without a toggle off does not stack or refresh the bonus.
        if (instance.getModifier(FAITHSOULS) != null) return;
        // ADD_VALUE adds the amount flat onto the attribute's base before any multiplying
        // modifiers.
        instance.addPermanentModifier(new AttributeModifier(FAITHSOULS, value, AttributeModifier.Operation.ADD_VALUE));
    }

    private void removeModifier(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;
        if (instance.getModifier(FAITHSOULS) != null) {
            instance.removeModifier(FAITHSOULS);
        }
    }

    // --- Souls from soulpoints (1 soul per 1000 soulpoints) ---
    public int getSouls(LivingEntity entity) {
        // Integer division drops the remainder: 2,499 soul points give 2 souls. A player without
        // the capability, and any non-player, counts as 0 souls.
        if (entity instanceof Player player) {
            return TensuraPlayerCapability.getFrom(player)
                    .map(cap -> cap.getSoulPoints() / 1000)
                    .orElse(0);
        }
        return 0;
    }

    // --- Modes ---
    public int getModes(ManasSkillInstance instance) {
        return 2; // soul, cocoon
    }

    @Override
    public int nextMode(LivingEntity user, ManasSkillInstance instance, int currentMode, boolean shiftKeyDown) {
        // The result comes from the mode stored on the instance, not from currentMode or
        // shiftKeyDown, so with two modes every switch flips between 0 and 1 in either direction.
        int mode = SkillInstanceCompat.getActiveMode((LivingEntity)null, instance);
        // Mode 1 switches to 0; any other mode switches to 1.
        return mode == 1 ? 0 : 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component;
        // Mode 0 is named soul and mode 1 cocoon; any other number shows empty text.
        switch (mode) {
            case 0 -> component = Component.translatable("trnightmare.skill.mode.faith.soul");
            case 1 -> component = Component.translatable("trnightmare.skill.mode.faith.cacoon");
            default -> component = Component.empty();
        }

        return component;
    }

    // --- Held input ---
    public void onHeld(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.level();
        CompoundTag tag = instance.getOrCreateTag();
        // The held tick count is read from the instance tag and defaults to 0 when absent; this
        // class only reads it, so it must be stored elsewhere for the timed steps in soul to
        // advance.
        int heldTicks = tag.getInt("heldTicks");
        // Only mode 0 has held behaviour; holding in mode 1 does nothing here, and soul's return
        // value is not used.
        switch(SkillInstanceCompat.getActiveMode((LivingEntity)null, instance)) {
            case 0:
                this.soul(instance, entity, heldTicks);
                break;

        }
    }

    private boolean soul(ManasSkillInstance faith, LivingEntity player, int heldTicks) {
        // The mode is checked again so soul is a no-op if called in another mode; it returns true
        // when it ran and false when the mode is wrong or magicules ran out.
        if (SkillInstanceCompat.getActiveMode((LivingEntity)null, faith) == 0) {
            // Deduct magicule each second
            if (heldTicks % 20 == 0 && LegacySkillHelper.outOfMagicule(player, faith)) return false;

            // Mastery is granted on ticks 60, 120, 180 and so on; tick 0 is skipped by the second
            // condition.
            if (heldTicks % 60 == 0 && heldTicks > 0) {
                this.addMasteryPoint(faith, player);
            }

            Level world = player.level();
            world.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.SOUL_ESCAPE, SoundSource.PLAYERS, 1.0F, 1.0F);

                io.github.manasmods.tensura.particle.TensuraParticleHelper.
                        addServerParticlesAroundSelf(player, (ParticleOptions) TensuraParticleTypes.SOUL.get(), 1.0);

            // The caster's box is grown by 18 blocks on every side; allied, dead and invulnerable
            // entities are filtered out before any damage check.
            List<LivingEntity> nearby = world.getEntitiesOfClass(LivingEntity.class,player.getBoundingBox().inflate(18),
                    e -> !e.isAlliedTo(player) && e.isAlive() && !e.isInvulnerable());
            if (!nearby.isEmpty()) {
                double ownerEP = TensuraEPCapability.getEP(player);
                for (LivingEntity target : nearby) {
                    // Players in creative mode are never consumed.
                    if (target instanceof Player p && p.isCreative()) continue;
                    MobEffectInstance fear = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
                    // Any one of three conditions is enough: health under 15% of max, EP under 15%
                    // of the caster's EP, or fear with amplifier 3 or more. Example: a target with
                    // 20 max health qualifies at 2.9 health, since 20 × 0.15 is 3.
                    boolean shouldConsume =
                            target.getHealth() < target.getMaxHealth() * 0.15 ||
                                    TensuraEPCapability.getEP(target) < ownerEP * 0.15 ||
                                    (fear != null && fear.getAmplifier() >= 3);
                    if (shouldConsume) {
                        // Damage is twelve times max health, so a 20 max health target takes 240;
                        // the hit kills unless reductions remove more than about 91.7% of it.
                        float dmg = target.getMaxHealth()*12;
                        target.hurt(LegacySkillHelper.sourceWithMP(
                                LegacyTensuraDamageSources.soulConsume(player),
                                player, faith), dmg);
                        io.github.manasmods.tensura.particle.TensuraParticleHelper.
                                addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticleTypes.SOUL.get(), 1.0);
                    }
                }
            }

            return true;
        }

        return false;
    }

    // --- Release ---
    @Override
    public void onRelease(ManasSkillInstance faith, LivingEntity player, int timeHeld, int keyNumber, int modifier) {
        // The parent release handler always runs first, even when the checks below stop the cube
        // from spawning.
        super.onRelease(faith, player, timeHeld, keyNumber, modifier);
        // Crouching, or lacking magicules, skips everything below, including mastery, the cube and
        // the cooldown.
        if (!player.isCrouching() && !LegacySkillHelper.outOfMagicule(player, faith)) {
            int maxRange;
            player.swing(InteractionHand.MAIN_HAND, true);
            this.addMasteryPoint(faith, player);

            // Mastery raises the targeting range from 15 to 20 blocks.
            maxRange = faith.isMastered(player) ? 20 : 15;
            Entity targetEntity = LegacySkillHelper.getTargetingEntity(player, maxRange, false, true);
            Vec3 spawnPos;
            if (targetEntity != null) {
                double yOffset = 4.5;
                // A crouching target gets the cube 4.5 blocks above its feet; otherwise it is
                // centred on the body at half the bounding box height, so 0.9 for a 1.8 block tall
                // entity.
                if (targetEntity.isShiftKeyDown()) yOffset = 4.5;
                else yOffset = targetEntity.getBbHeight() / 2D;

                spawnPos = targetEntity.position().add(0, yOffset, 0);
            } else {
                // With no entity in range, the cube is placed 4.5 blocks above the point where the
                // view ray meets a block, ignoring fluids.
                BlockHitResult hit = LegacySkillHelper.getPlayerPOVHitResult(
                        player.level(), player,
                        ClipContext.Fluid.NONE,
                        maxRange);
                spawnPos = hit.getLocation().add(0, 4.5, 0);
            }

            DarkCubeEntity faithEntity = new DarkCubeEntity(player.level(), player);
            faithEntity.setPos(spawnPos);
            // Mastery doubles the cube's damage from 20 to 40; its life of 600 ticks is 30 seconds
            // at 20 ticks a second.
            faithEntity.setDamage(faith.isMastered(player) ? 40.0F : 20.0F);
            faithEntity.setMpCost(LegacySkillHelper.magiculeCost(this, player, faith));
            faithEntity.setSkill(faith);
            faithEntity.setLife(600);
            faithEntity.setSize(5.0F);
            player.level().addFreshEntity(faithEntity);

            player.level().playSound((Player)null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.0F, 1.0F);
            // The cooldown halves from 4 to 2 once mastered, and the instance is marked dirty so
            // the change is saved and synced.
            SkillInstanceCompat.setCooldownForInstance(faith, faith.isMastered(player) ? 2 : 4);
            faith.markDirty();
        }
    }

    // --- Black burn on hit while toggled ---
    public void onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingIncomingDamageEvent event) {
        // Black burn is applied only while the skill is toggled on.
        if (!instance.isToggled()) return;

        LivingEntity target = event.getEntity();
        // Each qualifying hit costs a fixed 5 magicules; if the entity cannot pay, no burn is
        // applied.
        float magiculeCost = 5f;
        Entity src = event.getSource().getDirectEntity();
        Entity attacker = event.getSource().getEntity();
        // The burn needs a living causing entity in the damage source; hits with no such entity do
        // nothing here.
        if (attacker instanceof LivingEntity attackerEntity) {
            if (LegacySkillHelper.outOfMagicule(entity, magiculeCost)) return;
            // Amplifier 1 or 2 means black burn level II, or level III once mastered, for 200
            // ticks (10 seconds).
            int burnLevel = instance.isMastered(entity) ? 2 : 1;

            // Player attackers go through the helper so the effect records its source; other
            // attackers apply it directly with the ambient, particle and icon flags all false.
            if (attackerEntity instanceof Player player) {
                LegacySkillHelper.addEffectWithSource(target, player,
                        TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN),  200, burnLevel);
            } else {
                target.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN),200,
                        burnLevel, false, false, false));
            }
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS,1.0F,1.0F);
            io.github.manasmods.tensura.particle.TensuraParticleHelper.
                    addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticleTypes.PLASMA_FIRE.get(), 1.0);
        }

    }

    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingIncomingDamageEvent event) {
        // Non-players return before setAmount, leaving the damage unchanged.
        if (!(entity instanceof Player player)) return;

        DamageSource source = event.getSource();
        float currentDmg = event.getAmount();
        // The stored soul percent is scaled by ten; an absent tag value reads as 0, so 0.5 stored
        // becomes 5.
        float soulPercentage = instance.getOrCreateTag().getFloat("soulPercent")*10;

        // While toggled, spiritual, fire, dark and heat damage is multiplied by 4 before the
        // percentage bonus below.
        if (instance.isToggled() && (TensuraDamageHelper.isSpiritual(source) || TensuraDamageHelper.isFireDamage(source)||
                TensuraDamageHelper.isDarkDamage(source) || TensuraDamageHelper.isHeat(source))) {
            currentDmg *= 4;
        }

        if (source instanceof TensuraDamageSource tds) {
            var abilityInstance = tds.tensura$getAbilityInstance();
            if (abilityInstance == null || !((Object) abilityInstance.getSkill() instanceof SpiritualMagic)) {
            }

            // Tensura damage sources gain soulPercentage plus 15 percent: 25 fire damage becomes
            // 100 after the factor of 4, then 100 + 100 × 20 / 100 = 120 with a soul percentage of
            // 5.
            currentDmg = currentDmg + ((currentDmg * (soulPercentage + 15f))/100f);
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                int soulPoints = cap.getSoulPoints();
                // Each such hit spends that share of current soul points, rounded down: 10,000
                // points at 5% loses 500; at 0% nothing is spent, and repeated hits spend less
                // each time.
                int reduceBy = (int)(soulPoints * (soulPercentage / 100f));
                cap.setSoulPoints(soulPoints - reduceBy);
            });
        }

        // The amount is always written back, even when no multiplier or bonus applied.
        event.setAmount(currentDmg);
    }

    /**
     * Below 500 souls armor is souls / 1.5, so 300 souls give 200; at 500 souls or more it is
     * fixed at 300.
     */
    public static double getArmor(double souls) {
        if (souls >= 500.0) {
            return 300.0;
        } else {
            return souls / 1.5;
        }
    }

    /**
     * Below 500 souls attack is half the souls, so 499 souls give 249.5; at 500 or more it is
     * fixed at 250.
     */
    public static double getAttack(double souls) {
        if (souls >= 500.0) {
            return 250.0;
        } else {
            return souls / 2.0;
        }
    }

    /**
     * Below 100 souls speed is souls / 133.33, so 50 souls give about 0.375; at 100 or more it is
     * fixed at 0.75.
     */
    public static double getSpeed(double souls) {
        if (souls >= 100.0) {
            return 0.75;
        } else {
            return souls / 133.33;
        }
    }

    /**
     * Below one million souls spiritual health is souls / 1.25, so 1,000 souls give 800; at one
     * million or more it is fixed at 500,000.
     */
    public static double getShp(double souls) {
        if (souls >= 1000000.0) {
            return 500000.0;
        } else {
            return souls / 1.25;
        }
    }
}
