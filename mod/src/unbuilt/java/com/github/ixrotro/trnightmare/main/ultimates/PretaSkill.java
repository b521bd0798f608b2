/*
 * Defines an ultimate skill that a player gets by learning it while holding a mastered Gourmand
 * and enough soul essence. Once held, it is used through three pressed modes and a melee passive.
 * onLearnSkill is the gate: the first player to evolve successfully has their UUID stored in
 * skillOwner, and any other player who learns it afterwards loses both Gourmand and the new skill
 * and gains 1,500,000 base magicule instead. onPressed checks magicule and then dispatches on the
 * instance mode, which nextMode cycles 1→2→3→1, to LifeDrain, Starving or HungerMode.
 * getPretaBoost is a static query that other skills can call to get a multiplier.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.UltimateSkills;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.entity.magic.misc.ChaosEaterProjectile;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.jetbrains.annotations.NotNull;

public class PretaSkill extends Skill {

    /**
     * Value returned by getObtainingEpCost as the EP price of obtaining the skill.
     */
    private static final double BASE_EP_COST = 1_300_000D;
    /**
     * LifeDrain absorbs only a target whose EP is at most this fraction of the user's, unless fear
     * qualifies; a user with 1,000,000 EP can absorb targets up to 150,000 EP.
     */
    private static final float ABSORB_THRESHOLD_RATIO = 0.15F;
    /**
     * Used by onTouchEntity: a random draw above the chance skips the drain, so a draw of 0.7
     * drains when mastered but not when unmastered.
     */
    private static final float MASTERY_CHANCE = 0.85F;
    private static final float NORMAL_CHANCE  = 0.65F;
    /** UUID du possesseur actuel de Preta. */
    private UUID skillOwner = null;

    public PretaSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public double getObtainingEpCost() { return BASE_EP_COST; }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/preta.png");
    }

    /**
     * Exige le gamerule des skills ultimes et Gourmand maîtrisé.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        // The gamerule is checked first, so while it is off no EP amount qualifies.
        if (!entity.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.ULTIMATED_SKILLS)) {
            return false;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        // Gourmand is looked up by its registry id; if the player has no Gourmand instance, orElse
        // yields false.
        ManasSkill envySkill = SkillAPI.getSkillRegistry().getValue(UniqueSkills.GOURMAND.getId());
        return storage.getSkill(envySkill)
                .map(instance -> instance.isMastered(entity))
                .orElse(false);
    }

    // ---------- Mécanique d'un seul possesseur ----------

    /**
     * @param instance L'instance de Preta qui vient d'être apprise.
     * @param entity   Le joueur qui apprend Preta.
     * @param event    L'événement d'unlock.
     */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        // Negative-mastery and temporary instances return before the owner check, so they neither
        // trigger the penalty nor become the owner.
        if (instance.getMastery() < 0) return;
        if (instance.isTemporarySkill()) return;
        if (!(entity instanceof Player player)) return;

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Skill gourmandSkill = UniqueSkills.GOURMAND.get();

        // ── Cas 1 : quelqu'un possède déjà Preta → pénalité pour le nouvel arrivant ──
        if (skillOwner != null && !skillOwner.equals(player.m_20148_())) {
            // Oublier Gourmand via l'API
            storage.getSkill(gourmandSkill).ifPresent(storage::forgetSkill);
            // The just-learned instance is removed along with Gourmand, so a blocked player keeps
            // neither. The recorded owner skips this branch because their UUID matches.
            storage.forgetSkill(instance);

            // Ajoute 1.5M à la magicule de base via la capacité Tensura
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                // The capability is synced and EP recomputed after the base magicule rises, so
                // both reflect the extra 1,500,000.
                cap.setBaseMagicule(cap.getBaseMagicule() + 1_500_000,player);
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });

            // Every blocked player receives the failure message.
            player.m_5661_(
                    Component.m_237115_("trnightmare.skill.learn_failed")
                            .m_130940_(ChatFormatting.RED),
                    false
            );
            // Returning here means the penalty applies whether or not the newcomer's Gourmand is
            // mastered.
            return;
        }

        // ── Cas 2 : Gourmand doit être maîtrisé ──
        if (!SkillUtils.isSkillMastered(player, gourmandSkill)) {
            // Returns without undoing anything, so Preta stays learned while skillOwner remains
            // unset.
            return;
        }

        // ── Cas 3 : évolution normale ────────────────────────────────────────
        int soulEssence = 0;

        // Soul essence is read from the stats of whichever player type this is; any other Player
        // subclass keeps 0 and has enough only if the configured cost is zero or less.
        if (player instanceof ServerPlayer serverPlayer) {
            soulEssence = serverPlayer.m_8951_().m_13015_(
                    Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
        } else if (player instanceof LocalPlayer localPlayer) {
            soulEssence = localPlayer.m_108630_().m_13015_(
                    Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
        }

        int soulCost = NightmareUltimateConfig.INSTANCE.PretaSoulCost.get();
        // With 12 essence and a cost of 10, the check passes; with 9 it fails, and no evolution or
        // message follows.
        boolean hasEnoughSoul = soulEssence >= soulCost;

        boolean evolvedSuccessfully = false;

        if (hasEnoughSoul) {
            List<TensuraSkill> requiredSkills = List.of(gourmandSkill);

            // Gourmand is passed as the single required skill, and the helper's boolean alone
            // decides whether the evolution succeeded.
            if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                evolvedSuccessfully = true;
                player.m_5661_(
                        Component.m_237115_("trnightmare.skill.evolution_success")
                                .m_130940_(ChatFormatting.GOLD),
                        false
                );

                // Only server players have the stat reduced. Because hasEnoughSoul held, Math.max
                // picks -soulCost: with 12 essence and a cost of 10, max(-12, -10) = -10.
                if (player instanceof ServerPlayer serverPlayer) {
                    serverPlayer.m_6278_(
                            Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()),
                            Math.max(-soulEssence, -soulCost)
                    );
                }
            } else {
                player.m_5661_(
                        Component.m_237115_("trnightmare.skill.evolution_failed")
                                .m_130940_(ChatFormatting.RED),
                        false
                );
            }
        }

        // Gourmand is forgotten only on success, then the message naming both skills is sent, and
        // only after that is the owner recorded.
        if (evolvedSuccessfully) {
            Skill currentSkill = (Skill) instance.getSkill();
            storage.getSkill(gourmandSkill).ifPresent(storage::forgetSkill);

            player.m_5661_(
                    Component.m_237110_("trnightmare.skill.preta.obtainment",
                                    new Object[]{gourmandSkill.getName(), currentSkill.getName()})
                            .m_130940_(ChatFormatting.DARK_PURPLE),
                    false
            );

            // From here on, any other UUID that learns this skill goes through the penalty branch.
            skillOwner = player.m_20148_();
        }
    }

    // ---------- Mécanique passive en mêlée ----------

    /** Chance de drain de MP en mêlée — 85% maîtrisé, 65% sinon. */
    public void onTouchEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent event) {
        // The passive works only while the skill is in a slot.
        if (!isInSlot(attacker)) return;
        float chance = instance.isMastered(attacker) ? MASTERY_CHANCE : NORMAL_CHANCE;
        if (attacker.f_19853_.f_46441_.m_188501_() > chance) return;
        // Drains MP from the hurt entity with a 0.02 ratio; the sound plays only when drainMP
        // reports true and the attacker is a player.
        if (SkillHelper.drainMP(event.getEntity(), attacker, 0.02D, true)) {
            if (attacker instanceof Player player) {
                player.m_5496_(SoundEvents.f_12404_, 1.0F, 1.0F);
            }
        }
    }

    // ---------- Modes ----------

    public int modes() { return 3; }

    /**
     * Wraps at both ends: forward from 3 gives 1 and reverse from 1 gives 3. Out-of-range values
     * also land in range, since 0 goes to 1 forward and to 3 in reverse.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int current = instance.getMode();
        return reverse
                ? (current <= 1 ? 3 : current - 1)
                : (current >= 3 ? 1 : current + 1);
    }

    /**
     * Modes outside 1–3 get an empty component.
     */
    public Component getModeName(int mode) {
        return switch (mode) {
            case 1 -> Component.m_237115_("trnightmare.skill.mode.preta.drain");
            case 2 -> Component.m_237115_("trnightmare.skill.mode.preta.starving");
            case 3 -> Component.m_237115_("trnightmare.skill.mode.preta.hunger");
            default -> Component.m_237119_();
        };
    }

    /**
     * The magicule check comes before every mode. A mode outside 1–3 passes the check and then
     * does nothing.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (SkillHelper.outOfMagicule(entity, instance)) return;
        switch (instance.getMode()) {
            case 1 -> LifeDrain(instance, entity);
            case 2 -> Starving(instance, entity);
            case 3 -> HungerMode(instance, entity);
        }
    }

    // ---------- Mode 1 : Absorption ----------

    public void LifeDrain(ManasSkillInstance instance, LivingEntity user) {
        // Targets within 6 blocks; a player target for which m_7500_ is true is left untouched.
        LivingEntity target = SkillHelper.getTargetingEntity(user, 6D, false);
        if (target == null) return;
        if (target instanceof Player p && p.m_7500_()) return;

        double userEP   = getEntityEP(user);
        double targetEP = getEntityEP(target);

        MobEffectInstance fear = target.m_21124_(TensuraMobEffects.FEAR.get());
        // The target's EP is compared with the user's. With 2,000,000 user EP the limit is
        // 300,000, so a 250,000-EP target qualifies. A FEAR effect whose m_19564_ value is at
        // least 4 qualifies regardless of EP.
        boolean canAbsorb = (fear != null && fear.m_19564_() >= 4)
                || targetEP <= userEP * (double) ABSORB_THRESHOLD_RATIO;

        if (!canAbsorb) return;

        // Damage is twelve times the target's m_21233_ value. If m_6469_ returns false, no mastery
        // is added and nothing is absorbed.
        float damage = target.m_21233_() * 12F;
        if (!target.m_6469_(sourceWithMP(TensuraDamageSources.heartEat(user), user, instance), damage)) return;

        addMasteryPoint(instance, user);

        // targetEP was read before the hit. A 300,000-EP target adds 200,000 to both aura and
        // magicule, and only player users gain it.
        double absorbAmount = targetEP / 1.5D;
        if (user instanceof Player player) {
            TensuraPlayerCapability.getFrom(player).ifPresent(cap ->{
                cap.setAura(cap.getAura() + absorbAmount);
                cap.setMagicule(cap.getMagicule() + absorbAmount);
            });
            TensuraPlayerCapability.sync(player);
        }

        user.f_19853_.m_6263_(null, user.m_20185_(), user.m_20186_(), user.m_20189_(),
                SoundEvents.f_11893_, SoundSource.PLAYERS, 1.0F, 0.75F);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123746_, 1.5D);
    }

    // ---------- Mode 2 : Starving ----------

    public void Starving(ManasSkillInstance instance, LivingEntity entity) {
        // Runs only on a ServerLevel; on any other level nothing spawns and no cooldown is set.
        if (!(entity.f_19853_ instanceof ServerLevel serverLevel)) return;

        int beamCount = instance.isMastered(entity) ? 12 : 8;
        float beamRadius       = 4.0F;
        float epAbsorbRatio = 0.35F;
        // Integer division: 8 beams give 45° steps and 12 give 30°. Each offset of radius 4 is
        // turned by rot*i − rot/2, then tilted by pitch and yaw converted from degrees with π/180,
        // so the ring follows where the entity faces.
        int rot = 360 / beamCount;

        for (int i = 0; i < beamCount; i++) {
            Vec3 offset   = new Vec3(0D, beamRadius, 0D)
                    .m_82524_((float) Math.toRadians(rot * i - rot / 2F))
                    .m_82496_(-entity.m_146909_() * 0.017453292F)
                    .m_82535_(-entity.m_146908_() * 0.017453292F);
            Vec3 spawnPos = entity.m_20182_().m_82549_(offset);

            ChaosEaterProjectile beam = new ChaosEaterProjectile(entity.f_19853_, entity);
            beam.m_146884_(spawnPos);
            beam.setUpStartPos(beamCount, i, beamRadius);

            // Candidates are gathered again on each iteration within the bounding box grown by 12
            // blocks, leaving out the caster, its subordinates and any candidate failing m_6084_.
            // Each beam picks one at random, or null when none remain.
            List<LivingEntity> targets = entity.f_19853_.m_6443_(
                    LivingEntity.class,
                    entity.m_20191_().m_82400_(12D),
                    candidate -> candidate != entity
                            && !SkillHelper.isSubordinate(entity, candidate)
                            && candidate.m_6084_()
            );
            beam.setTarget(targets.isEmpty() ? null : targets.get(entity.m_217043_().m_188503_(targets.size())));
            beam.setSpeed(1.0F);
            beam.m_37251_(entity, entity.m_146909_(), entity.m_146908_(), 0F, 1.2F, 0F);
            beam.setLife(300);

            // Beam damage copies the caster's current attribute value at cast time.
            beam.setDamage((float) entity.m_21133_(Attributes.f_22281_));
            beam.setMobEffect(new MobEffectInstance(TensuraMobEffects.CORROSION.get(), 200, 3, false, false, false));
            beam.setEffectRange(1.5F);
            beam.setMpCost(200.0D);
            // The beam carries a fresh default Preta instance rather than the caller's instance.
            beam.setSkill(UltimateSkills.PRETA.get().createDefaultInstance());
            entity.f_19853_.m_7967_(beam);
        }

        entity.f_19853_.m_5594_(null, entity.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123813_, 1.5D);
        // The cooldown and mastery point are applied once, after all beams have spawned.
        instance.setCoolDown(15);
        instance.addMasteryPoint(entity);
    }

    // ---------- Mode 3 : Mode Famine ----------

    public void HungerMode(ManasSkillInstance instance, LivingEntity entity) {
        MobEffect berserkEffect = TensuraMobEffects.OGRE_BERSERKER.get();
        ServerLevel world = (ServerLevel) entity.f_19853_;

        // Acts as a toggle: if the effect is already active, it is removed and a 600 cooldown is
        // set, with no magicule check.
        if (entity.m_21023_(berserkEffect)) {
            entity.m_21195_(berserkEffect);
            world.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_12347_, SoundSource.PLAYERS, 1.0F, 1.0F);
            instance.setCoolDown(600);
            return;
        }

        if (SkillHelper.outOfMagicule(entity, instance)) return;

        boolean mastered = isMastered(instance, entity);
        // Mastered gives a duration of 7200 and a cooldown of 960 (80×12); unmastered gives 3600
        // and 780 (60×13).
        int duration = mastered ? 7200                             : 3600;
        int cooldown = mastered ? 80 * 12 : 60 * 13;

        entity.m_7292_(new MobEffectInstance(berserkEffect, duration, 0, false, false, false));
        instance.setCoolDown(cooldown);

        world.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123797_, 3.0D);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123797_, 2.0D);
        TensuraParticleHelper.spawnServerParticles(
                world,
                TensuraParticles.SOUL.get(),
                entity.m_20185_(),
                entity.m_20186_(),
                entity.m_20189_(),
                55,
                0.08D, 0.08D, 0.08D,
                0.5D,
                true
        );
    }

    // ---------- Bonus de Preta pour les autres skills ----------

    /**
     * Retourne le multiplicateur de bonus Preta actif pour le skill appelant.
     *
     * <ul>
     *   <li>Not Mastered : +40% → 0.4f / +50% → 0.5f</li>
     *   <li>Mastered     : +90% → 0.9f</li>
     * </ul>
     *
     * @param player    Le joueur porteur de Preta.
     * @param magicule  true = Magicule, false = Aura.
     * @param majin     true = variante Majin, false = standard.
     * @return Le multiplicateur de bonus (ex: 0.4f pour +40%), ou 0f si Preta est absent ou hors slot.
     */
    public static float getPretaBoost(Player player, boolean magicule, boolean majin) {
        // Static, so the skill is fetched from the registry on each call. It returns 0 when the
        // skill is out of slot or the player has no instance of it.
        TensuraSkill preta = UltimateSkills.PRETA.get();
        if (!preta.isInSlot(player)) return 0F;

        Optional<ManasSkillInstance> opt = SkillAPI.getSkillsFrom(player).getSkill(preta);
        if (opt.isEmpty()) return 0F;

        // Mastered returns 0.9 whatever the flags are. Unmastered gives Majin 0.4 for magicule and
        // 0.5 for aura, and standard 0.5 for magicule and 0.4 for aura.
        if (opt.get().isMastered(player)) {
            if (majin) {
                return 0.9F;
            }else {
                return 0.9F;
            }
        } else {
            if (majin) {
                return magicule ? 0.4F : 0.5F;
            }else {
                return magicule ? 0.5F : 0.4F;
            }
        }
    }

    // ---------- Utilitaires ----------

    private double getEntityEP(LivingEntity entity) {
        // Players use their current EP from the player capability, while other entities use the
        // general EP capability.
        if (entity instanceof Player player) {
            return TensuraPlayerCapability.getCurrentEP(player);
        }
        return TensuraEPCapability.getEP(entity);
    }
}
