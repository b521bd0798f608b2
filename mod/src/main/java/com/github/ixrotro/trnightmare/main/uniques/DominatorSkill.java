/*
 * A unique skill whose key press runs one of four modes, picked by the instance's stored active
 * mode. Mode 0 spawns a floating, glowing clone that copies the user's stats, skills, equipment
 * and effects. Mode 1 adds a multilayer-barrier modifier and sets a persistent flag, which a
 * damage-event handler reads to cancel dark damage to players. Mode 2 mind-controls or neutralizes
 * nearby mobs by comparing their EP with the user's magicule. Mode 3 teaches the user skills held
 * by the entity from LegacySkillHelper.getSubordinateOwner, if that entity has an angelic-listed
 * skill. Config lists of angelic, demonic and demonic-ultimate skill ids decide who is spared, who
 * is excluded and which skills can be gained.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEntityTypeTags;
import com.github.ixrotro.trnightmare.config.NightmareMechanicConfig;
import com.github.ixrotro.trnightmare.event.TensuraEventCompat;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.entity.template.TensuraMountEntity;
import io.github.manasmods.tensura.entity.template.TensuraTamableEntity;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class DominatorSkill extends Skill {
    /**
     * Each accessor reads its config value when called; nothing is cached in a field here.
     */
    private static List<? extends String> angelicSkills() {
        return NightmareMechanicConfig.INSTANCE.AngelicSkillsConfig.get();
    }
    private static List<? extends String> demonicSkills() {
        return NightmareMechanicConfig.INSTANCE.DemonicSkillsConfig.get();
    }
    private static List<? extends String> demonicUltSkills() {
        return NightmareMechanicConfig.INSTANCE.DemonicUltConfig.get();
    }

    public DominatorSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/dominator.png");
    }

    /**
     * Only legacy Skill instances can qualify, and any other ManasSkill returns false. The skill's
     * id, in its string form, must resolve and must be absent from both the demonic and the
     * demonic-ultimate lists. A null id also returns false.
     */
    public static boolean canGain(ManasSkill skill) {
        if (skill instanceof Skill legacy) {
            ResourceLocation id = LegacySkillHelper.getSkillId(legacy);
            return id != null
                && !(demonicSkills().contains(id.toString()) || demonicUltSkills().contains(id.toString()));
        }
        return false;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only server players act; on other entities a key press does nothing.
        if (!(entity instanceof ServerPlayer)) return;
        // The mode comes from the stored instance state, not from the mode argument, and a value
        // outside 0 to 3 matches no case and does nothing.
        int activeMode = SkillInstanceCompat.getActiveMode(null, instance);
        switch (activeMode) {
            case 0 -> angelicIncarnation(instance, entity);
            case 1 -> heavenlyBarrier(instance, entity);
            case 2 -> kingsCommand(instance, entity);
            case 3 -> totalDomination(instance, entity);
        }
    }

    /**
     * When a player is hurt, entities within 12 blocks that hold an angelic-listed skill and no
     * demonic-listed one forget their last attacker and stop targeting the player.
     */
    public void onBeingDamaged(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;
        List<LivingEntity> nearby = entity.level().getEntitiesOfClass(
            LivingEntity.class, entity.getBoundingBox().inflate(12.0)
        );
        // The hurt entity itself and dead entities are skipped. An entity holding both an angelic
        // and a demonic listed skill is left alone and keeps its target.
        for (LivingEntity e : nearby) {
            if (e == entity || !e.isAlive()) continue;
            if (hasAnyListedSkill(e, angelicSkills()) && !hasAnyListedSkill(e, demonicSkills())) {
                // Clearing the last attacker along with the target stops revenge logic from
                // picking the player again at once.
                e.setLastHurtByMob(null);
                if (e instanceof Mob mob && mob.getTarget() == entity) mob.setTarget(null);
            }
        }
    }

    /**
     * Strings that fail to parse as resource locations are skipped, as are ids with no registered
     * skill. The method returns true on the first skill the entity holds, and false for an empty
     * list.
     */
    private static boolean hasAnyListedSkill(LivingEntity entity, List<? extends String> skillIdStrings) {
        for (String idStr : skillIdStrings) {
            ResourceLocation id = ResourceLocation.tryParse(idStr);
            if (id == null) continue;
            ManasSkill sk = ManasSkillRegistryCompat.get(id);
            if (sk != null && SkillUtils.hasSkill(entity, sk)) return true;
        }
        return false;
    }


    /**
     * No cost or cooldown is checked here, and each call adds a new clone without looking for an
     * existing one.
     */
    public void angelicIncarnation(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.level();
        CloneEntity angelicDouble = new CloneEntity(HumanEntityTypes.CLONE.get(), level);

        // Links the clone to this skill instance before its stats and skills are copied from the
        // user.
        angelicDouble.setSkill(instance);
        // ALL copies every skill, so the clone carries the user's full skill set, this one
        // included.
        angelicDouble.copyStatsAndSkills(entity, CloneEntity.CopySkill.ALL, true);
        angelicDouble.setNoGravity(true);
        angelicDouble.setGlowingTag(true);
        angelicDouble.setOwnerUUID(entity.getUUID());
        angelicDouble.setCustomName(Component.literal("§f[Angelic Incarnation]"));
        angelicDouble.setCustomNameVisible(true);
        // Position, rotation, equipment and effects are all set before the clone is added, so it
        // enters the world fully configured.
        angelicDouble.setPos(entity.getX(), entity.getY(), entity.getZ());
        CloneEntity.copyRotation(entity, angelicDouble);
        angelicDouble.copyEquipments(entity);
        CloneEntity.copyEffects(entity, angelicDouble);
        level.addFreshEntity(angelicDouble);
        entity.sendSystemMessage(Component.literal("§bYou have incarnated an Angelic Body."));
        level.playSound(null, entity.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0f, 1.25f);
        // Particles are centred on the clone, which at this point stands where the user stands.
        TensuraParticleHelper.addServerParticlesAroundSelf(angelicDouble, ParticleTypes.END_ROD, 1.5);
    }

    /**
     * A fixed id lets a later press find and replace the same modifier instead of adding a second
     * one.
     */
    private static final ResourceLocation HEAVENLY_BARRIER_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "heavenly_barrier");
    /**
     * Public key of the persistent-data flag that the dark-damage handler checks.
     */
    public static final String HEAVENLY_BARRIER_TAG = "HeavenlyBarrierActive";

    // Mode 1: Heavenly Barrier.
    public void heavenlyBarrier(ManasSkillInstance instance, LivingEntity entity) {
        // If the entity has no multilayer-barrier attribute, the barrier is skipped, but the flag
        // below is still set.
        AttributeInstance barrierAttr = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrierAttr != null) {
            AttributeModifier existing =
                    barrierAttr.getModifier(HEAVENLY_BARRIER_ID);
            // Removing first is needed because AttributeInstance refuses a second modifier with an
            // id it already holds, so repeat presses replace the amount rather than fail.
            if (existing != null) barrierAttr.removeModifier(existing);

            // The amount tracks the current max health, e.g. 20 max health gives a barrier of 30;
            // it is fixed at cast time and is not updated later.
            double barrierAmount = entity.getMaxHealth() * 1.5;
            AttributeModifier heavenlyBarrier =
                    new AttributeModifier(
                            HEAVENLY_BARRIER_ID, barrierAmount,
                            AttributeModifier.Operation.ADD_VALUE);
            barrierAttr.addPermanentModifier(heavenlyBarrier);
        }

        // Persistent data keeps the flag across saves, and onHeavenlyBarrierBlockDarkDamage reads
        // it.
        entity.getPersistentData().putBoolean(HEAVENLY_BARRIER_TAG, true);

        entity.sendSystemMessage(Component.literal("§bHeavenly Barrier deployed."));
        entity.level().playSound(null, entity.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 1.0f, 1.25f);
        TensuraParticleHelper.addServerParticlesAroundSelf(
                entity, ParticleTypes.ENCHANT, 1.0);
        TensuraParticleHelper.addServerParticlesAroundSelf(
                entity, ParticleTypes.END_ROD, 1.5);

    }

    /**
     * Static handler for the incoming-damage event. It cancels any damage TensuraDamageHelper
     * classes as dark, but only for players whose barrier flag is set.
     */
    @SubscribeEvent
    public static void onHeavenlyBarrierBlockDarkDamage(LivingIncomingDamageEvent event) {
        // Skipping events that are already canceled keeps the block sound from playing for damage
        // that would not land anyway.
        if (event.isCanceled()) return;
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof Player player)) return;
        // getBoolean yields false when the key is absent, so players who never used mode 1 are not
        // protected.
        if (!player.getPersistentData().getBoolean(HEAVENLY_BARRIER_TAG)) return;

        DamageSource source = event.getSource();
        if (!TensuraDamageHelper.isDarkDamage(source)) return;

        event.setCanceled(true);
        player.level().playSound(null, player.blockPosition(), SoundEvents.SHIELD_BLOCK,
                SoundSource.PLAYERS, 1.0f, 0.8f);
    }

    // Mode 2: King's Command.
    public static void kingsCommand(ManasSkillInstance instance, LivingEntity entity) {
        // Runs only on the server, because mind-control effects and capability changes must be
        // applied there.
        if (!(entity.level() instanceof ServerLevel level)) return;

        UUID userId = entity.getUUID();
        // The cast requires a Player; onPressed only passes ServerPlayers, but any other caller of
        // this public static method must do the same.
        double userMP = TensuraPlayerCapability
                .getMagicule((Player) entity);

        List<LivingEntity> nearby = level.getEntitiesOfClass(
                LivingEntity.class, entity.getBoundingBox().inflate(16.0));

        // Targets must be Mobs that hold no demonic-listed skill and that CharmSkill allows to be
        // mind-controlled. They must also not have Spiritual Attack Nullification toggled on.
        for (LivingEntity target : nearby) {
            if (target == entity) continue;
            if (!(target instanceof Mob mob)) continue;
            if (hasAnyListedSkill(target, demonicSkills())) continue;
            if (!CharmSkill.canMindControl(target, level)) continue;
            if (SkillUtils.isSkillToggled(target,
                    ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) continue;

            TensuraEPCapability.getEP(target);
            // Spiritual Attack Resistance lowers both EP thresholds by a fifth of the user's
            // magicule, e.g. user MP 1000 gives 200.
            final double resisted = SkillUtils.hasSkill(target,
                    ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())
                    ? userMP / 5.0 : 0;

            TensuraEPCapability.getFrom(target).ifPresent(cap -> {
                boolean success = false;
                // With MP 1000 and resistance, EP up to 1000/4 - 200 = 50 means mind control and
                // EP up to 1000/2 - 200 = 300 means neutrality. Without resistance the limits are
                // 250 and 500, and EP above the second limit is left untouched.
                if (cap.getEP() <= (userMP / 4.0) - resisted) {
                    // A target the user already owns permanently costs nothing and grants no
                    // mastery.
                    if (Objects.equals(cap.getPermanentOwner(), userId)) return;
                    // The cost is 80 plus the target's EP, e.g. EP 40 costs 120. If the helper
                    // reports too little magicule, this target is skipped.
                    if (LegacySkillHelper.outOfMagicule(entity, 80.0 + cap.getEP())) return;

                    // Twenty ticks per second, so mastered lasts 12000 ticks (10 minutes) and
                    // unmastered 6000 ticks (5 minutes).
                    int duration = instance.isMastered(entity) ? 20 * 10 * 60 : 20 * 5 * 60;
                    LegacySkillHelper.checkThenAddEffectSource(
                            target, entity,
                            TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL),
                            duration, 0, false, false,
                            false, true);
                    // If the effect did not land, the method returns before any ownership changes,
                    // so a failed attempt never grants an owner.
                    if (!target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL))) return;

                    // The temporary owner set in the EP capability marks the target as commanded
                    // for the length of the effect.
                    cap.setTemporaryOwner(userId);
                    if (mob != null) LegacySkillHelper.removeTarget(mob);
                    // TamableAnimal is checked first, then the two Tensura owner types; a mob of
                    // none of these types only gets the capability owner.
                    if (entity instanceof Player player) {
                        if (target instanceof TamableAnimal tamable) {
                            tamable.setTame(true, true);
                            tamable.setOwnerUUID(userId);
                        } else if (target instanceof TensuraMountEntity mount) {
                            mount.resetOwner(userId);
                        } else if (target instanceof TensuraTamableEntity tensuraTamable) {
                            tensuraTamable.resetOwner(userId);
                        }
                    }
                    // Drops aggression and the current target, so a controlled mob stops fighting
                    // at once rather than after its AI updates.
                    mob.setAggressive(false);
                    mob.setTarget(null);
                    success = true;
                } else if (cap.getEP() <= (userMP / 2.0) - resisted) {
                    // A target already neutral to the user costs nothing and gives no mastery
                    // point.
                    if (cap.isTargetNeutral(userId)) return;
                    if (LegacySkillHelper.outOfMagicule(entity, 80.0 + cap.getEP())) return;
                    cap.addNeutralTarget(userId);
                    if (mob != null) LegacySkillHelper.removeTarget(mob);
                    success = true;
                }

                // Each affected target grants one mastery point, a swing and an EP sync. The sync
                // sends the changed owner or neutral state to clients.
                if (success) {
                    instance.addMasteryPoint(entity);
                    entity.swing(InteractionHand.MAIN_HAND, true);
                    TensuraEPCapability.sync(target);
                    TensuraParticleHelper.addServerParticlesAroundSelf(
                            target, success ? ParticleTypes.ENCHANT : ParticleTypes.SMOKE);
                    level.playSound(null, entity.blockPosition(), SoundEvents.ZOMBIE_VILLAGER_CURE,
                            SoundSource.PLAYERS, 1.0f, 1.0f);
                }
            });
        }

        // The message is shown once per use, whether or not any target was affected.
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.dominator.king_command"), false);
        }
    }

    // Mode 3: Skill Domination
    private void totalDomination(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.level();
        UUID userId = entity.getUUID();
        // The user's skill storage is read once, so the ownership check below looks at skills the
        // user held before the loop began.
        SkillStorage userStorage = SkillAPI.getSkillsFrom(entity);

        // The list holds exactly one element, which may be null, so the loop body runs for at most
        // one entity.
        List<LivingEntity> nearby = Collections.singletonList(LegacySkillHelper.getSubordinateOwner(entity));

        for (LivingEntity other : nearby) {
            if (other == null || !other.isAlive()) continue;
            // Entity types tagged as exempt from skill plunder are skipped completely.
            if (other.getType().is(TensuraEntityTypeTags.NO_SKILL_PLUNDER)) continue;

            SkillStorage otherStorage = SkillAPI.getSkillsFrom(other);

            // The donor must hold at least one legacy Skill whose registry name appears in the
            // angelic list; otherwise nothing is taken.
            boolean hasAngelic = otherStorage.getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(s -> s instanceof Skill)
                .map(s -> ((Skill) s).getRegistryName().toString())
                .anyMatch(id -> angelicSkills().contains(id));

            if (!hasAngelic) continue;

            for (ManasSkillInstance skillInstance : otherStorage.getLearnedSkills()) {
                if (!(skillInstance.getSkill() instanceof Skill skill)) continue;

                // Temporary skills, skills with negative mastery and this skill itself are never
                // copied.
                if (skillInstance.isTemporarySkill()) continue;
                if (skillInstance.getMastery() < 0) continue;
                if (skill == this) continue;
                // canGain then excludes demonic and demonic-ultimate skills, and skills the user
                // already has are skipped to avoid duplicates.
                if (!canGain(skill)) continue;
                if (userStorage.getSkill(skill).isPresent()) continue;
                // The plunder event can veto single skills; a vetoed skill is skipped and the loop
                // moves on to the next one.
                if (TensuraEventCompat.isSkillPlunderVetoed(other, entity, false, skill)) continue;

                // The learned skill takes this instance's remove time, so it expires on the same
                // schedule as the Dominator skill.
                boolean granted = LegacySkillHelper.learnSkill(
                        entity, skill, instance.getRemoveTime());
                if (!granted) continue;

                if (entity instanceof Player player) {
                    player.sendSystemMessage(
                        Component.translatable("trnightmare.skill.dominator.skills", skill.getName())
                            .withStyle(ChatFormatting.GOLD)
                    );
                }

                level.playSound(null, entity.blockPosition(),
                    SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0f, 1.25f);

                if (level instanceof ServerLevel serverLevel) {
                    serverLevel.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                        entity.getX(), entity.getY() + entity.getBbHeight() / 2.0, entity.getZ(),
                        20, 0.3, 0.3, 0.3, 0.15);
                }

                // Each skill gained grants one mastery point, so a donor giving three skills
                // grants three.
                instance.addMasteryPoint(entity);
            }
        }
    }

    /**
     * Must match the four switch cases in onPressed and getModeName and the wrap point in
     * nextMode.
     */
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The result is worked out from the stored mode, not the mode argument, e.g. 3 forward
        // gives 0 and 0 in reverse gives 3.
        int current = SkillInstanceCompat.getActiveMode(null, instance);
        // Modes are numbered 0 to 3
        return reverse ? (current == 0 ? 3 : current - 1) : (current == 3 ? 0 : current + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int currentMode) {
        // Any number outside 0 to 3 gets an empty name rather than an error.
        return switch (currentMode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.dominator.incarnation");
            case 1 -> Component.translatable("trnightmare.skill.mode.dominator.barrier");
            case 2 -> Component.translatable("trnightmare.skill.mode.dominator.command");
            case 3 -> Component.translatable("trnightmare.skill.mode.dominator.domination");
            default -> Component.empty();
        };
    }
}
