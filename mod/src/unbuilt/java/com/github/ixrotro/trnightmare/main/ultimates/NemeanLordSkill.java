/*
 * Defines an ultimate skill that a player gets by evolving a mastered Royal Beast, and that grants
 * soul-scaled attribute bonuses and four pressable modes. Learning runs through onLearnSkill,
 * which applies a one-owner rule, checks a Soul Essence usage count against a configured cost and
 * calls a shared evolution helper before it removes Royal Beast. Toggling on adds four modifiers
 * under one UUID, and toggling off removes them. The Beast God effect decides whether the skill
 * ticks and ignores cooldowns, and whether toggle-off applies its penalties. onPressed dispatches
 * on the mode number kept in the instance, which nextMode cycles through 1 to 4.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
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
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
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
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.jetbrains.annotations.NotNull;

public class NemeanLordSkill extends Skill {

    public NemeanLordSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public double getObtainingEpCost() {
        return 100000;
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return 0;
    }

    /**
     * Returns false whenever the ULTIMATED_SKILLS game rule is off. Otherwise it is true only if
     * the player already holds Royal Beast and that instance reports mastered; a player without
     * Royal Beast gets false through the empty Optional.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        if(!entity.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.ULTIMATED_SKILLS)) {
            return false;
        }

        SkillStorage storage= SkillAPI.getSkillsFrom(entity);
        ManasSkill PrideSkill = SkillAPI.getSkillRegistry().getValue(UniqueSkills.ROYAL_BEAST.getId());
        return storage.getSkill(PrideSkill).map(instance -> instance.isMastered(entity)).orElse(false);
    }

    /**
     * Held on this skill object rather than in any instance tag, so it is one value across every
     * player. It stays null until a successful evolution stores the evolving player's UUID; after
     * that, any other player who learns the skill is refused.
     */
    private UUID skillOwner = null;
    /**
     * Set after the first refusal message and never reset here, so only the first refused learner
     * is ever told why.
     */
    private boolean messageSent = false;

    @Override
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        // Process only if this instance is not temporary and the entity is a Player
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill() && entity instanceof Player player) {

            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            Skill royalBeastSkill = (Skill) UniqueSkills.ROYAL_BEAST.get();

            // Check if another player already owns this skill
            if (skillOwner != null && !skillOwner.equals(player.m_20148_())) {
                // Remove Royal Beast and grant magicule instead
                storage.getSkill(royalBeastSkill).ifPresent(storage::forgetSkill);
                // The refused player has already lost Royal Beast, and the unlock is cancelled.
                // Their base magicule then rises by 4,500,000, the capability is synced and EP is
                // recomputed so the new base counts toward EP.
                event.setCanceled(true);

                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    cap.setBaseMagicule(cap.getBaseMagicule() + 4_500_000, player);
                    TensuraPlayerCapability.sync(player);
                    TensuraEPCapability.updateEP(player);
                });

                // Send message only once
                if (!messageSent) {
                    player.m_5661_(Component.m_237115_("trnightmare.skill.learn_failed")
                            .m_130940_(ChatFormatting.RED), false);
                    messageSent = true;
                }
                return;
            }

            // Try transformation only if royal beast is mastered
            if (!SkillUtils.isSkillMastered(player, royalBeastSkill)) return;

            // Get how many Soul Essences the player has used
            int soulEssence = 0;
            // The used-item count comes from the server player's stats or, on the client, the
            // local player's stats. Any other Player subclass leaves it at 0, which fails the cost
            // check unless the configured cost is 0 or below.
            if (player instanceof ServerPlayer serverPlayer) {
                soulEssence = serverPlayer.m_8951_().m_13015_(
                        Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get())
                );
            } else if (player instanceof LocalPlayer localPlayer) {
                soulEssence = localPlayer.m_108630_().m_13015_(
                        Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get())
                );
            }

            int soulCost = NightmareUltimateConfig.INSTANCE.NemeanSoulCost.get();
            // Example: with 7 essences used and a cost of 5, hasEnoughSoul is true. With 4 used it
            // is false, and the method ends with no message, Royal Beast kept and no owner
            // recorded.
            boolean hasEnoughSoul = soulEssence >= soulCost;
            boolean evolvedSuccessfully = false;

            if (hasEnoughSoul) {
                List<TensuraSkill> requiredSkills = List.of(royalBeastSkill);
                // ultimateEvolution receives a list holding only Royal Beast. Its true result
                // alone decides success; a false result only sends the failure message.
                if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                    evolvedSuccessfully = true;
                    player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_success")
                            .m_130940_(ChatFormatting.GOLD), false);

                    // Deduct the cost from the Soul Essence use count if player is on server
                    if (player instanceof ServerPlayer serverPlayer) {
                        // Math.max of the two negatives deducts the smaller of the used count and
                        // the cost. This branch already requires used ≥ cost, so it deducts
                        // exactly the cost: 7 used with a cost of 5 awards -5 and leaves 2. Only a
                        // server player's stat is changed; on the client the deduction is skipped.
                        serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()),
                                Math.max(-soulEssence, -soulCost));
                    }
                } else {
                    player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_failed")
                            .m_130940_(ChatFormatting.RED), false);
                }
            }

            // Royal Beast is removed and ownership claimed only after the helper succeeded, so a
            // failed or unaffordable attempt leaves both the old skill and skillOwner untouched.
            if (evolvedSuccessfully) {
                Skill currentSkill = (Skill) instance.getSkill();

                // Remove Royal Beast
                storage.getSkill(royalBeastSkill).ifPresent(storage::forgetSkill);

                player.m_5661_(
                        Component.m_237110_("trnightmare.skill.upgrade_success", royalBeastSkill.getName(), currentSkill.getName())
                                .m_130940_(ChatFormatting.DARK_PURPLE),
                        false
                );

                // Save this player as the skill owner, so others can't take over
                skillOwner = player.m_20148_();
            }
        }
    }
    /**
     * Reuses the Beast God check, so cooldowns are ignored exactly while the entity has that
     * effect.
     */
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity) {
        return this.canTick(instance, entity);
    }
    /**
     * True only while the entity has the Beast God effect; mode and toggle state play no part in
     * this check.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity){
        return entity.m_21023_(NightmareMobEffects.BEASTGOD.get());
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity){
        CompoundTag tag = instance.getOrCreateTag();
        // A counter kept in the instance tag, which reads 0 when absent. The first tick therefore
        // grants mastery, and after that every fifth call does (counts 0, 5, 10 and so on).
        int time = tag.m_128451_("activatedTimes");
        if (time % 5 == 0) {
            this.addMasteryPoint(instance, entity);
        }
        // Applied for 40 ticks at amplifier 1, not ambient, without particles and with its icon
        // shown. It is added only when the entity lacks it, so it is renewed after it runs out
        // rather than on every tick.
        if (!entity.m_21023_(MobEffects.f_19606_)) {
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, 1, false, false, true));
        }

        tag.m_128405_("activatedTimes", time + 1);
    }
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Modifier values are fixed from the soul points at this moment. Later changes to soul
        // points do not alter them until the skill is toggled off and on again.
        applyFaithModifiers(entity);
    }

    /**
     * The four modifiers are removed on every toggle-off. If Beast God is active, that effect also
     * ends and three effects are applied for 18000 ticks; one of them, Magic Interference, blocks
     * useBeastGod until it expires.
     */
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        removeFaithModifiers(entity);

        if(canTick(instance,entity)){
            entity.m_21195_(NightmareMobEffects.BEASTGOD.get());
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 18000, 2));
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 18000, 2));
            entity.m_7292_(new MobEffectInstance(TensuraMobEffects.MAGIC_INTERFERENCE.get(), 18000, 1));
        }
    }
    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent event) {
        // Acts only while the skill is slotted and held by a player. The bonus covers only Tensura
        // damage sources whose skill is Spiritual Magic.
        if (!this.isInSlot(entity)) return;
        if (!(entity instanceof Player player)) return;

        float damage = event.getAmount();
        // The tag float is scaled by 10 and reads 0 when the key is absent. Example: a tag of 0.5
        // gives soulPercent 5, so 100 damage becomes 100 + 100*15/100 = 115, and 2000 soul points
        // lose (int)(2000*0.05) = 100, leaving 1900. With the key absent the bonus is a flat 10%
        // and no soul points are lost.
        float soulPercent = instance.getOrCreateTag().m_128457_("soulPercent") * 10.0f;

        DamageSource source = event.getSource();
        if (source instanceof TensuraDamageSource tensuraDamageSource) {
            if (tensuraDamageSource.getSkill() != null && tensuraDamageSource.getSkill().getSkill() instanceof SpiritualMagic) {
                event.setAmount(damage + (damage * (soulPercent + 10.0f) / 100.0f));
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    int soulPoints = cap.getSoulPoints();
                    int reduceBy = (int)(soulPoints * (soulPercent / 100.0f));
                    cap.setSoulPoints(soulPoints - reduceBy);
                });
            }
        }
    }


    /**
     * Mode numbers run 1 to 4, matching nextMode, getModeName and onPressed.
     */
    public int modes() {
        return 4;
    }

    /**
     * Wraps at both ends: forward from 4 gives 1, reverse from 1 gives 4, and otherwise the mode
     * moves by one. A mode outside the range just steps, so 0 forward gives 1.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        if (reverse) {
            return instance.getMode() == 1 ? 4 : instance.getMode() - 1;
        } else {
            return instance.getMode() == 4 ? 1 : instance.getMode() + 1;
        }
    }

    public Component getModeName(int mode) {
        return switch (mode) {
            case 1 -> Component.m_237115_("trnightmare.skill.mode.nemean.god");
            case 2 -> Component.m_237115_("trnightmare.skill.mode.nemean.roar");
            case 3 -> Component.m_237115_("trnightmare.skill.mode.nemean.breaker");
            case 4 -> Component.m_237115_("trnightmare.skill.mode.nemean.rampage");
            // Values outside 1 to 4 get the default component.
            default -> Component.m_237119_();
        };
    }

    /**
     * One fixed modifier UUID is reused on all four attributes. Each attribute instance keeps its
     * own modifiers, so the reuse does not collide, and it is the key that addModifier tests and
     * removeModifier deletes by.
     */
    private static final UUID FAITHSOULS = UUID.fromString("1a2b3c4d-5e6f-7081-9201-abcdefabcdef");

    /**
     * Adds four flat modifiers, named for attack, armor, speed and spiritual health, with values
     * from the getters below. Example: 12,345 soul points give 12 souls, so attack 0.048, armor
     * 0.24, speed 0.0012 and spiritual health 9.
     */
    private void applyFaithModifiers(LivingEntity entity) {
        double souls = getSouls(entity);
        addModifier(entity, Attributes.f_22281_, "FAITHAttack", getAttack(souls));
        addModifier(entity, Attributes.f_22284_, "FAITHArmor", getBuffedArmor(souls));
        addModifier(entity, Attributes.f_22280_, "FAITHSpeed", getSpeed(souls));
        addModifier(entity, TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get(), "FAITHShp", getBuffedShp(souls));
    }

    private void removeFaithModifiers(LivingEntity entity) {
        removeModifier(entity, Attributes.f_22281_);
        removeModifier(entity, Attributes.f_22284_);
        removeModifier(entity, Attributes.f_22280_);
        removeModifier(entity, TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get());
    }

    /**
     * Skips attributes the entity lacks and any that already carry the FAITHSOULS modifier.
     * Repeated toggle-ons therefore never stack and never refresh an old value.
     */
    private void addModifier(LivingEntity entity, Attribute attribute, String name, double value) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance != null && instance.m_22111_(FAITHSOULS) == null) {
            instance.m_22125_(new AttributeModifier(FAITHSOULS, name, value, AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * Removes only when the FAITHSOULS modifier is present, so a call with no bonus applied does
     * nothing.
     */
    private void removeModifier(LivingEntity entity, Attribute attribute) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance != null && instance.m_22111_(FAITHSOULS) != null) {
            instance.m_22127_(FAITHSOULS);
        }
    }

    /**
     * Integer division of soul points by 1000, so fewer than 1000 points count as 0 souls.
     * Non-players, and players without the capability, also give 0.
     */
    public int getSouls(LivingEntity entity) {
        if (entity instanceof Player player) {
            return (int) TensuraPlayerCapability.getFrom(player)
                    .map(cap -> cap.getSoulPoints() / 1000)
                    .orElse(0);
        }
        return 0;
    }

    /**
     * Capped at 1000, which is reached at 50,000 souls.
     */
    public static double getBuffedArmor(double souls) {
        return Math.min(souls / 50, 1000);
    }

    /**
     * Capped at 1,000,000, which is reached at about 1,333,334 souls.
     */
    public static double getBuffedShp(double souls) {
        return Math.min(souls * 0.75, 1_000_000);
    }

    /**
     * Grows as souls/250 up to 499 souls (1.996), then is a flat 200 from 500 souls up.
     */
    public static double getAttack(double souls) {
        return souls >= 500 ? 200 : souls / 250;
    }

    /**
     * Below 50 souls the value is souls/500/20, so 49 gives 0.0049; from 50 on it is 10/20 = 0.5.
     */
    public static double getSpeed(double souls) {
        return (souls >= 50 ? 10 : souls / 500) / 20;
    }
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        // Runs before any mode. useBeastGod (when activating) and useBeastBreaker repeat this
        // check.
        if (SkillHelper.outOfMagicule(entity, instance)) return;

        Level level = entity.m_9236_();
        // The result is discarded; the call only makes sure the instance has a tag before a mode
        // runs.
        instance.getOrCreateTag();

        // Mode numbers outside 1 to 4 match no case and do nothing.
        switch (instance.getMode()) {
            case 1 -> useBeastGod(instance, entity);
            case 2 -> useBeastRoar(instance, entity, level);
            case 3 -> useBeastBreaker(instance, entity, level);
            case 4 -> useBeastRampage(instance, entity);
        }
    }

    public void useBeastGod(ManasSkillInstance instance, LivingEntity entity){
        // Magic Interference blocks both switching Beast God on and switching it off through this
        // mode. Players see the refusal on the action bar.
        if (entity.m_21023_(TensuraMobEffects.MAGIC_INTERFERENCE.get())) {
            if(entity instanceof Player player){
                player.m_5661_(Component.m_237115_("tensura.skill.magic_interference").m_130940_(ChatFormatting.RED), true);
            }
            return;
        }
        // Works as a toggle on the Beast God effect. When the effect is absent, it gives a full
        // restore, a 1200-tick cooldown and the effect. When present, it removes the effect and
        // sets no cooldown on that path.
        if(!entity.m_21023_(NightmareMobEffects.BEASTGOD.get())){
            if(SkillHelper.outOfMagicule(entity, instance)){
                return;
            }
            // Heals by the entity's max health. Players then get magicule and aura set to their
            // current attribute maxima, and the capability is synced.
            entity.m_5634_(entity.m_21233_());
            instance.setCoolDown(1200);
            if(entity instanceof Player player){
                TensuraPlayerCapability.getFrom((Player)player).ifPresent((cap) -> {
                    double maxMP = entity.m_21133_((Attribute) TensuraAttributeRegistry.MAX_MAGICULE.get());
                    double maxAP = entity.m_21133_((Attribute)TensuraAttributeRegistry.MAX_AURA.get());
                    cap.setMagicule(maxMP);
                    cap.setAura(maxAP);
                    TensuraPlayerCapability.sync(player);
                });
            }

            // Lasts 7200 ticks when mastered, else 3600, at amplifier 1; useBeastRampage adds 10
            // to this amplifier.
            int duration = isMastered(instance,entity) ? 7200 : 3600;
            entity.m_7292_(new MobEffectInstance(NightmareMobEffects.BEASTGOD.get(), duration, 1, false, false, true));

            entity.f_19853_.m_6263_((Player) null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 2.0F, 1.0F);
            TensuraParticleHelper.spawnServerParticles(entity.f_19853_, (ParticleOptions)TensuraParticles.LIGHTNING_SPARK.get(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 100, 0.1, 0.1, 0.1, 0.8, true);
            TensuraParticleHelper.spawnServerParticles(entity.f_19853_, (ParticleOptions)TensuraParticles.YELLOW_LIGHTNING_SPARK.get(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 100, 0.1, 0.1, 0.1, 0.8, true);

        }
        else{
            entity.m_21195_(NightmareMobEffects.BEASTGOD.get());
            entity.f_19853_.m_6263_((Player) null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12323_, SoundSource.PLAYERS, 1.0F, 0.5F);

        }
    }

    private void useBeastRoar(ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (instance.getMode() != 2) {}

        // Each press grants a mastery point and sets a 1-tick cooldown.
        addMasteryPoint(instance, entity);
        instance.setCoolDown(1);

        // The target is a spot 15 blocks ahead of the feet along the look direction. The beam
        // starts at eye height, 1.6 above the feet.
        Vec3 target = entity.m_20182_().m_82549_(entity.m_20154_().m_82490_(15.0));
        Vec3 source = entity.m_20182_().m_82520_(0.0, 1.6000000238418579, 0.0);
        Vec3 offSetToTarget = target.m_82546_(source);
        Vec3 normalizes = offSetToTarget.m_82541_();

        entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_215762_, SoundSource.PLAYERS, 5.0F, 1.0F);

        // Steps one block at a time from 1 up to floor(length) minus 1. Example: looking level,
        // the offset is 15 horizontally and 1.6 down, its length is about 15.09, so points 1 to 14
        // are visited.
        for(int particleIndex = 1; particleIndex < Mth.m_14107_(offSetToTarget.m_82553_()); ++particleIndex) {
            // The level is cast to ServerLevel for particles, so this mode needs a server-side
            // level.
            Vec3 particlePos = source.m_82549_(normalizes.m_82490_(particleIndex));
            ((ServerLevel)level).m_8767_((SimpleParticleType) TensuraParticles.SOUND_REQUIEM.get(), particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);

            // The box surrounds the block holding the point and grows by 5 on each side, making it
            // 11 blocks wide. The user is excluded, but neighbouring boxes overlap, so one entity
            // can be found at many steps of the same press.
            AABB aabb = (new AABB(new BlockPos(particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_))).m_82400_(5.0);
            List<LivingEntity> livingEntityList = level.m_6443_(LivingEntity.class, aabb,
                    entityData -> !entityData.m_7306_(entity));

            if(!livingEntityList.isEmpty()) {
                for(LivingEntity living : livingEntityList) {
                    DamageSource damagesource = TensuraDamageSources.mindRequiem(entity);
                    // The 35,000 spiritual hit follows only when the 3,500-point hurt call returns
                    // true.
                    if (living.m_6469_(sourceWithMP(damagesource, entity, instance), 3_500)) {
                        DamageSourceHelper.directSpiritualHurt(living, entity, 35_000);
                    }
                }
            }
        }
    }

    /**
     * Hits one entity within 8 blocks. Both branches apply Anti-Skill and Black Burn for 300 ticks
     * at amplifier 5 and a 300-tick cooldown; they differ only in spiritual damage, sound and
     * particles.
     */
    public void useBeastBreaker(ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (SkillHelper.outOfMagicule(entity, instance)) return;

        LivingEntity target2 = SkillHelper.getTargetingEntity(entity, 8.0, false);
        SkillStorage targetStorage = target2 == null ? null : SkillAPI.getSkillsFrom(target2);

        // With no target, or no storage for it, the press ends here with no cooldown set.
        if (target2 == null || targetStorage == null) return;

        // Player targets with the abilities flag read here set are left untouched.
        if (target2 instanceof Player player && player.m_150110_().f_35934_) return;

        // True if any learned skill is a Skill of ULTIMATE type. Such holders take 3,500 spiritual
        // damage; everyone else takes 5,000.
        boolean hasUltimateSkill = targetStorage.getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(skill -> skill instanceof Skill)
                .map(skill -> (Skill)skill)
                .anyMatch(skill -> skill.getType() == Skill.SkillType.ULTIMATE);

        if (hasUltimateSkill) {
            DamageSourceHelper.directSpiritualHurt(target2, entity, 3500.0F, 0.0F);
            SkillHelper.checkThenAddEffectSource(target2, entity, (MobEffect)TensuraMobEffects.ANTI_SKILL.get(), 300, 5, false, false, false, true);
            SkillHelper.checkThenAddEffectSource(target2, entity, (MobEffect)TensuraMobEffects.BLACK_BURN.get(), 300, 5, false, false, false, true);
            instance.setCoolDown(300);

            level.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_12363_, SoundSource.PLAYERS, 1.0F, 1.0F);

            TensuraParticleHelper.addServerParticlesAroundSelf(target2, (ParticleOptions)TensuraParticles.DARK_PURPLE_LIGHTNING_SPARK.get(), 1.0);
            TensuraParticleHelper.addServerParticlesAroundSelf(target2, (ParticleOptions)TensuraParticles.PURPLE_LIGHTNING_SPARK.get(), 1.0);
        }
        else {
            DamageSourceHelper.directSpiritualHurt(target2, entity, 5000.0F, 0.0F);
            SkillHelper.checkThenAddEffectSource(target2, entity, (MobEffect)TensuraMobEffects.ANTI_SKILL.get(), 300, 5, false, false, false, true);
            SkillHelper.checkThenAddEffectSource(target2, entity, (MobEffect)TensuraMobEffects.BLACK_BURN.get(), 300, 5, false, false, false, true);
            instance.setCoolDown(300);

            level.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_11891_, SoundSource.PLAYERS, 1.0F, 1.0F);

            TensuraParticleHelper.addServerParticlesAroundSelf(target2, ParticleTypes.f_123790_, 1.0);
            TensuraParticleHelper.addServerParticlesAroundSelf(target2, ParticleTypes.f_123746_, 1.0);
        }
    }


    /**
     * Only players can use this mode; other entities do nothing.
     */
    public void useBeastRampage(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;
        int amplifier = 9;
        Level level = entity.f_19853_;

        level.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_215769_, SoundSource.PLAYERS, 10.0F, 1.0F);

        // Stacks on an active Beast God: the amplifier becomes the current one plus 10. Beast God
        // mode's amplifier 1 gives 11, and a second Rampage over that gives 21; without the effect
        // it is 9. The new effect lasts 12000 ticks.
        MobEffectInstance existing = player.m_21124_((MobEffect) NightmareMobEffects.BEASTGOD.get());
        if (existing != null) {
            amplifier = existing.m_19564_() + 10;
        }

        // Because this grants Beast God, it also turns on ticking and cooldown bypass, and a later
        // toggle-off applies the Beast God penalties.
        SkillHelper.addEffectWithSource((LivingEntity)player, player, (MobEffect) NightmareMobEffects.BEASTGOD.get(), 12000, amplifier, false, false, false, true);
        instance.setCoolDown(1200);

        // Unlike useBeastGod, this restore and refill of magicule and aura to their attribute
        // maxima runs regardless of Magic Interference.
        entity.m_5634_(entity.m_21233_());

        if(entity instanceof Player){
            TensuraPlayerCapability.getFrom((Player)player).ifPresent((cap) -> {
                double maxMP = entity.m_21133_((Attribute)TensuraAttributeRegistry.MAX_MAGICULE.get());
                double maxAP = entity.m_21133_((Attribute)TensuraAttributeRegistry.MAX_AURA.get());
                cap.setMagicule(maxMP);
                cap.setAura(maxAP);
                TensuraPlayerCapability.sync((Player)player);
            });
        }
    }

}
