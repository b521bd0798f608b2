/*
 * An ultimate skill that a player gets by evolving a mastered Royal Beast, allowed only when the
 * ultimated-skills gamerule is on, when no other player holds the world-wide claim, and when
 * enough soul essence has been used. Toggling it on adds attribute modifiers sized from the
 * player's soul points, and toggling off removes them, adding long debuffs if Beast God was
 * active. Pressing it runs one of four modes chosen by the instance's active mode: Beast God,
 * Roar, Breaker and Rampage. The Beast God effect drives canTick and lets cooldowns be ignored.
 * While slotted, spiritual-magic damage is boosted and drains the player's soul points.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialUniqueClaims;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * Ultimate-type skill whose Beast God effect links the toggle, tick, cooldown and mode paths
 * below.
 */
public class NemeanLordSkill extends Skill {
    public NemeanLordSkill() {
        super(SkillType.ULTIMATE);
    }

    /**
     * One modifier id is shared by all four faith attributes, so addModifier can detect an
     * existing bonus per attribute and removeFaithModifiers can find each one again.
     */
    private static final ResourceLocation FAITHSOULS = ResourceLocation.fromNamespaceAndPath("trnightmare","nemean_lord_faith_souls");

    public double getObtainingEpCost() {
        return 100000;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    /**
     * The ep argument is ignored. The result is true only when the gamerule is on and the player
     * holds a mastered Royal Beast; with no Royal Beast the empty Optional gives false.
     */
    public boolean meetEPRequirement(Player entity, double ep) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.ULTIMATED_SKILLS)) {
            return false;
        }
        SkillStorage skills = SkillAPI.getSkillsFrom(entity);
        ManasSkill PrideSkill = ManasSkillRegistryCompat.get(UniqueSkills.ROYAL_BEAST.getId());
        return skills.getSkill(PrideSkill).map((instance) -> instance.isMastered(entity)).orElse(false);
    }

    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull SkillEvents.UnlockSkillEvent event) {
        // Instances with negative mastery and temporary copies skip the claim, the cost and the
        // evolution entirely.
        if(instance.getMastery() < 0 || instance.isTemporarySkill()) return;
        if (!(entity instanceof Player player)) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Skill royalBeastSkill = UniqueSkills.ROYAL_BEAST.get();
        // The owner is kept in the world's saved data, so once one player has evolved it, any
        // other player who learns it loses Royal Beast and gets 4,500,000 base magicule in its
        // place.
        if (player.getServer() != null && RacialUniqueClaims.get(player.getServer()).heldByOther(instance.getSkillId(), player.getUUID())) {
            // The claim check only runs when a server is reachable, so on the client this branch
            // is never taken and the method goes on to the mastery check.
            storage.getSkill(royalBeastSkill).ifPresent(saveSkill -> storage.forgetSkill(saveSkill));
            storage.getSkill(instance.getSkill()).ifPresent(storage::forgetSkill);
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                cap.setBaseMagicule(cap.getBaseMagicule() + 4500000, player);
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });
            player.displayClientMessage(Component.translatable("trnightmare.skill.learn_failed").withStyle(ChatFormatting.RED), false);
            return;
        }
        // Without a mastered Royal Beast the method returns before touching storage, so nothing is
        // removed and no owner is recorded.
        if (!SkillUtils.isSkillMastered(player, royalBeastSkill)) {
            return;
        }
        // The soul essence count is the item-used statistic for that item, read from whichever
        // player class is present; any other player type leaves it at 0 and so fails any positive
        // cost.
        int soulEssence = 0;
        if (player instanceof ServerPlayer serverPlayer) {
            soulEssence = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.SOUL_ESSENCE.get()));
        } else if (player instanceof LocalPlayer localPlayer) {
            soulEssence = localPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.SOUL_ESSENCE.get()));
        }
        int soulCost = NightmareUltimateConfig.INSTANCE.NemeanSoulCost.get();
        // Example: with a configured cost of 50 and 70 uses, the check passes; on success the stat
        // is awarded max(-70, -50) = -50, leaving 20 uses for later.
        boolean hasEnoughSoul = soulEssence >= soulCost;
        boolean evolvedSuccessfully = false;
        if (hasEnoughSoul) {
            List<TensuraSkill> requiredSkills = List.of(royalBeastSkill);
            // The shared evolution helper decides success from the required-skill list; only a
            // true result spends the soul essence and leads to the removal and claim below.
            if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                evolvedSuccessfully = true;
                player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_success").withStyle(ChatFormatting.GOLD), false);
                if (player instanceof ServerPlayer serverPlayerForStat) {
                    serverPlayerForStat.awardStat(Stats.ITEM_USED.get(NightmareMobDrops.SOUL_ESSENCE.get()), Math.max(-soulEssence, -soulCost));
                }
            } else {
                player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_failed").withStyle(ChatFormatting.RED), false);
            }
        }
        if (evolvedSuccessfully) {
            Skill currentSkill = (Skill) instance.getSkill();
            // Royal Beast is removed and the owner recorded only after a successful evolution; a
            // failed or unaffordable attempt keeps Royal Beast and records no owner.
            storage.getSkill(royalBeastSkill).ifPresent(saveSkill -> storage.forgetSkill(saveSkill));
            player.displayClientMessage(Component.translatable("trnightmare.skill.upgrade_success", royalBeastSkill.getName(), currentSkill.getName()).withStyle(ChatFormatting.DARK_PURPLE), false);
            // Only a server player records the claim, which the heldByOther check above then
            // enforces against everyone else.
            if (player instanceof ServerPlayer serverPlayer) RacialUniqueClaims.get(serverPlayer.getServer()).claim(instance.getSkillId(), serverPlayer);
        }
    }

    /**
     * While the Beast God effect is present, every mode ignores its cooldown, so the cooldowns set
     * by the modes only matter outside Beast God.
     */
    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return canTick(instance, entity);
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return entity.hasEffect(NightmareMobEffects.BEASTGOD);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The activatedTimes counter lives in the instance tag and reads as 0 when absent, so
        // mastery is added on counts 0, 5, 10 and so on, one point per five calls.
        CompoundTag tag = instance.getOrCreateTag();
        int time = tag.getInt("activatedTimes");
        if (time % 5 == 0) {
            this.addMasteryPoint(instance, entity);
        }
        // Resistance II for 40 ticks is added only when no resistance is active, so a stronger or
        // longer resistance from elsewhere is never overwritten.
        if (!entity.hasEffect(MobEffects.DAMAGE_RESISTANCE)) {
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40,1,false,false,true));
        }
        tag.putInt("activatedTimes", time + 1);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        this.applyFaithModifiers(entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Modifiers are removed first. Ending the skill while Beast God is active then costs 18000
        // ticks of Slowness III, Weakness III and Magic Interference II, and that interference
        // blocks useBeastGod for the same time.
        this.removeFaithModifiers(entity);
        if (canTick(instance, entity)) {
            entity.removeEffect(NightmareMobEffects.BEASTGOD);
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 18000,2));
            entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 18000,2));
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), 18000, 1));
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Only players with the skill in a slot get the bonus; the result is true on every path.
        if (this.isInSlot(entity) && entity instanceof Player player) {
            float damage = amount.get();
            // A missing soulPercent reads as 0, giving a flat 10% bonus and no drain. Example:
            // stored 0.5 gives 5, so 100 damage becomes 100 + 100 * 15 / 100 = 115, and 20000 soul
            // points lose (int)(20000 * 0.05) = 1000.
            float soulPercent = instance.getOrCreateTag().getFloat("soulPercent") * 10.0F;
            if (source instanceof TensuraDamageSource tensuraDamageSource) {
                ManasSkillInstance fromDamage = tensuraDamageSource.tensura$getAbilityInstance();
                // Only damage whose source carries a spiritual magic ability instance is changed;
                // any other damage passes through untouched.
                if (fromDamage != null && fromDamage.getSkill() instanceof SpiritualMagic) {
                    amount.set(damage + damage*(soulPercent + 10.0F)/100);
                    TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                        int soulPoints = cap.getSoulPoints();
                        int reduceBy = (int) (soulPoints * (soulPercent / 100.0F));
                        cap.setSoulPoints(soulPoints - reduceBy);
                    });
                }
            }
        }
        return true;
    }

    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Modes wrap in both directions: forward from 3 goes to 0, and reverse from 0 goes to 3,
        // using the four modes from getModes.
        return reverse ? (mode == 0 ? instance.getModes() - 1 : mode - 1) : (mode == instance.getModes() - 1 ? 0 : mode + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent modesName;
        switch (mode) {
            case 0:
                modesName = Component.translatable("trnightmare.skill.mode.nemean.god");
                break;
            case 1:
                modesName = Component.translatable("trnightmare.skill.mode.nemean.roar");
                break;
            case 2:
                modesName = Component.translatable("trnightmare.skill.mode.nemean.breaker");
                break;
            case 3:
                modesName = Component.translatable("trnightmare.skill.mode.nemean.rampage");
                break;
            default:
                // Any mode outside 0 to 3 gets an empty name.
                modesName = Component.empty();
                break;
        }
        return modesName;
    }

    private void applyFaithModifiers(LivingEntity entity) {
        // Souls are read once, so all four bonuses come from the same value. Example: 250000 soul
        // points give 250 souls, so armor +5, max spiritual health +187.5, attack +1.0 and flying
        // speed +0.5.
        double souls = getSouls(entity);
        addModifier(entity, Attributes.ATTACK_DAMAGE, "FAITHAttack", getAttack(souls));
        addModifier(entity, Attributes.ARMOR, "FAITHArmor", getBuffedArmor(souls));
        addModifier(entity, Attributes.FLYING_SPEED, "FAITHSpeed", getSpeed(souls));
        addModifier(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, "FAITHShp", getBuffedShp(souls));
    }

    private void removeFaithModifiers(LivingEntity entity) {
        removeModifier(entity, Attributes.ATTACK_DAMAGE);
        removeModifier(entity, Attributes.ARMOR);
        removeModifier(entity, Attributes.FLYING_SPEED);
        removeModifier(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH);
    }

    private void addModifier(LivingEntity entity, Holder<Attribute> attribute, String name, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        // A bonus is added only when the attribute lacks the FAITHSOULS modifier, so repeated
        // toggle-ons never stack and the value stays fixed until toggle-off removes it.
        if (instance != null && instance.getModifier(FAITHSOULS) == null) {
            // Each bonus is a flat ADD_VALUE added as a permanent modifier rather than a transient
            // one.
            instance.addPermanentModifier(new AttributeModifier(FAITHSOULS, value, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private void removeModifier(LivingEntity entity,Holder<Attribute> attribute) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if(instance != null && instance.getModifier(FAITHSOULS) != null) {
            instance.removeModifier(FAITHSOULS);
        }
    }

    public int getSouls(LivingEntity entity) {
        if (entity instanceof Player player) {
            // Soul points are divided by 1000 in integer maths, so 1999 points give 1 soul;
            // entities that aren't players, or players without the capability, give 0.
            return TensuraPlayerCapability.getFrom(player).map(cap ->  cap.getSoulPoints() / 1000).orElse(0);
        }
        return 0;
    }

    public static double getBuffedArmor(double souls) {
        // Armor gains one point per 50 souls, capped at 1000; the cap is first reached at 50000
        // souls.
        return Math.min(souls / 50, 1000);
    }

    public static double getBuffedShp(double souls) {
        // Max spiritual health gains 0.75 per soul, capped at 1e6 once souls reach about 1333334.
        return Math.min(souls * 0.75, 1e6);
    }

    public static double getAttack(double souls) {
        // Below 500 souls attack is souls / 250 (499 gives about 2.0); from 500 it is a flat 200.
        return souls >= 500 ? 200 : souls / 250;
    }

    public static double getSpeed(double souls) {
        // Below 50 souls the speed is souls / 500 / 20 (40 gives 0.004); from 50 it is a flat 10 /
        // 20 = 0.5.
        return  (souls >= 50 ? 10 : souls / 500)/20;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int slot,int mode) {
        // The magicule check runs before any mode, so every mode is skipped when it fails.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
        Level level = entity.level();
        instance.getOrCreateTag();
        // The active mode is read through the compat helper with a null entity; values outside 0
        // to 3 match no case and nothing happens.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> this.useBeastGod(instance, entity);
            case 1 -> this.useBeastRoar(instance, entity, level);
            case 2 -> this.useBeastBreaker(instance, entity, level);
            case 3 -> this.useBeastRampage(instance, entity);
        }
    }


    public void useBeastGod(ManasSkillInstance instance,LivingEntity entity) {
        // Magic Interference, which onToggleOff adds for 18000 ticks, blocks this mode both for
        // turning Beast God on and for turning it off.
        if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE))) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.magic_interference").withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        // The mode works as a switch: without Beast God it activates and refills, and with Beast
        // God it only removes the effect, with none of the penalties from onToggleOff.
        if (!entity.hasEffect(NightmareMobEffects.BEASTGOD)) {
            if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
            entity.heal(entity.getMaxHealth());
            SkillInstanceCompat.setCooldownForInstance(instance, 1200); // 60s
            if (entity instanceof Player player) {
                // Magicule and aura are set to the current attribute maximums and synced, so the
                // refill matches any modifiers active at that moment.
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    double maxMP = entity.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                    double maxAP = entity.getAttributeValue(TensuraAttributes.MAX_AURA);
                    cap.setMagicule(maxMP);
                    cap.setAura(maxAP);
                    TensuraPlayerCapability.sync(player);
                });
            }
            int duration = this.isMastered(instance, entity) ? 7200 : 3600; //6min : 3min
            // Beast God is applied at amplifier 1, and useBeastRampage adds 10 to this when it
            // stacks on top.
            entity.addEffect(new MobEffectInstance(NightmareMobEffects.BEASTGOD, duration, 1,false,false));
            entity.level().playSound(null,entity.getX(),entity.getY(),entity.getZ(),
                    SoundEvents.ENDER_DRAGON_GROWL,
                    SoundSource.PLAYERS,
                    2,1);
            TensuraParticleHelper.spawnServerParticles(entity.level(),
                    TensuraParticleTypes.LIGHTNING_SPARK.get(),
                    entity.getX(),entity.getY(),entity.getZ(),
                    100,0.1,0.1,0.1,0.8,
                    true);
            TensuraParticleHelper.spawnServerParticles(entity.level(),
                    TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(),
                    entity.getX(),entity.getY(),entity.getZ(),
                    100,0.1,0.1,0.1,0.8,
                    true);
        } else {
            entity.removeEffect(NightmareMobEffects.BEASTGOD);
            entity.level().playSound(null,entity.getX(),entity.getY(),entity.getZ(),
                    SoundEvents.PLAYER_HURT,
                    SoundSource.PLAYERS,
                    1,0.5F);
        }
    }

    private void useBeastRoar(ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (SkillInstanceCompat.getActiveMode(null, instance) != 2) {}
        // Each press adds mastery, and the one-tick cooldown only spaces out presses outside Beast
        // God.
        this.addMasteryPoint(instance, entity);
        SkillInstanceCompat.setCooldownForInstance(instance, 1);
        // The line runs from 1.6 blocks above the feet toward a point 15 blocks along the look
        // direction from the feet. Looking level, its length is about 15.08, so points are placed
        // at distances 1 to 14.
        Vec3 target = entity.position().add(entity.getLookAngle().scale(15));
        Vec3 source = entity.position().add(0, 1.6f, 0);
        Vec3 offSetToTarget = target.subtract(source);
        Vec3 normalizes = offSetToTarget.normalize();
        entity.level().playSound((Player) null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 5, 1.0F);
        for(int particleIndex = 1; particleIndex < Mth.floor(offSetToTarget.length()); ++particleIndex) {
            Vec3 particlePos = source.add(normalizes.scale(particleIndex));
            ((ServerLevel)level).sendParticles(TensuraParticleTypes.SOUL.get(), particlePos.x, particlePos.y, particlePos.z, 1, 0.0F, 0.0F, 0.0F, 0.0);
            // Each point's block is widened by 5 in every direction, giving an 11-block cube, and
            // the user is excluded. Overlapping cubes mean one target is usually found at many
            // points along the line.
            AABB aabb = new AABB(BlockPos.containing(particlePos.x, particlePos.y, particlePos.z)).inflate(5.0F);
            List<LivingEntity> livingEntityList = level.getEntitiesOfClass(LivingEntity.class, aabb, (entityData) -> {
                return !entityData.is(entity);
            });
            if (!livingEntityList.isEmpty()) {
                for (LivingEntity living : livingEntityList) {
                    DamageSource damageSource = LegacyTensuraDamageSources.mindRequiem(entity);
                    // Hurt is tried for every point whose cube holds the target; the 35000
                    // spiritual hit follows only when hurt reports that the 3500 damage landed.
                    if (living.hurt(LegacySkillHelper.sourceWithMP(damageSource, entity, instance), 3500.0F)) {
                        TensuraDamageHelper.directSpiritualHurt(living, entity, 35000.0F);
                    }
                }

            }
        }
    }

    public void useBeastBreaker(ManasSkillInstance instance,LivingEntity entity, Level level) {
        if(LegacySkillHelper.outOfMagicule(entity, instance)) return;
        // The target must be within 8 blocks; with no target, or no skill storage, the mode
        // returns before any cooldown is set.
        LivingEntity targetEntity = LegacySkillHelper.getTargetingEntity(entity,8.0,false);
        SkillStorage targetStorage = targetEntity == null ? null : SkillAPI.getSkillsFrom(targetEntity);
        if(targetEntity == null || targetStorage == null) return;
        // Players with invulnerable abilities, such as those in creative mode, can't be targeted.
        if (targetEntity instanceof Player player && player.getAbilities().invulnerable) {
            return;
        }
        // The target counts as an ultimate holder if any learned instance is a Skill of ULTIMATE
        // type.
        boolean hasUltimateSkill = targetStorage.getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(skill -> skill instanceof Skill)
                .map(skill -> (Skill) skill)
                .anyMatch(skill -> skill.getType() == SkillType.ULTIMATE);
        if (hasUltimateSkill) {
            // Ultimate holders take 3500 spiritual damage and others take 5000. Both get Anti
            // Skill and Black Burn for 300 ticks at amplifier 5 and the same 300-tick cooldown;
            // only the sound and particles differ.
            TensuraDamageHelper.directSpiritualHurt(targetEntity, entity, 3500.0F, 0.0F);
            LegacySkillHelper.checkThenAddEffectSource(targetEntity, entity, TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 300, 5, false, false, false, true);
            LegacySkillHelper.checkThenAddEffectSource(targetEntity, entity, TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), 300, 5, false, false, false, true);
            SkillInstanceCompat.setCooldownForInstance(instance, 300);
            level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 1.0F, 1.0F);
            TensuraParticleHelper.addServerParticlesAroundSelf(targetEntity, TensuraParticleTypes.DARK_PURPLE_LIGHTNING_SPARK.get(), 1.0);
            TensuraParticleHelper.addServerParticlesAroundSelf(targetEntity, TensuraParticleTypes.PURPLE_LIGHTNING_SPARK.get(), 1.0);
        } else {
            TensuraDamageHelper.directSpiritualHurt(targetEntity, entity, 5000.0F, 0.0F);
            LegacySkillHelper.checkThenAddEffectSource(targetEntity, entity, TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 300, 5, false, false, false, true);
            LegacySkillHelper.checkThenAddEffectSource(targetEntity, entity, TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), 300, 5, false, false, false, true);
            SkillInstanceCompat.setCooldownForInstance(instance, 300);
            level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_DEATH, SoundSource.PLAYERS, 1.0F, 1.0F);
            TensuraParticleHelper.addServerParticlesAroundSelf(targetEntity, ParticleTypes.WHITE_ASH, 1.0);
            TensuraParticleHelper.addServerParticlesAroundSelf(targetEntity, ParticleTypes.SOUL, 1.0);
        }
    }

    public void useBeastRampage(ManasSkillInstance instance,LivingEntity entity) {
        Player player = (Player) entity;
        int amplifier = 9;
        Level level = entity.level();
        level.playSound(null,entity.getX(),entity.getY(),entity.getZ(),
                SoundEvents.WARDEN_ROAR,
                SoundSource.PLAYERS,
                10,1);
        // Without Beast God the amplifier is 9; otherwise it is the current one plus 10, so a
        // Beast God at amplifier 1 becomes 11 and a second press gives 21.
        MobEffectInstance existing = player.getEffect(NightmareMobEffects.BEASTGOD);
        if (existing != null) {
            amplifier = existing.getAmplifier() + 10;
        }
        // The effect lasts 12000 ticks and replaces the mode-0 duration, and this mode has no
        // magicule check beyond the one in onPressed.
        LegacySkillHelper.addEffectWithSource(player,player,NightmareMobEffects.BEASTGOD,12000,amplifier,false,
                false,false,true);
        SkillInstanceCompat.setCooldownForInstance(instance,1200);
        // Like Beast God, Rampage restores full health, magicule and aura, then sets a 1200-tick
        // cooldown that Beast God itself lets later presses ignore.
        entity.heal(entity.getMaxHealth());
        TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
            double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
            double maxAP = player.getAttributeValue(TensuraAttributes.MAX_AURA);
            cap.setMagicule(maxMP);
            cap.setAura(maxAP);
            TensuraPlayerCapability.sync(player);
        });
    }
}
