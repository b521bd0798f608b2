/*
 * Defines an ultimate skill with four modes. Mode 1 (pressed) uses learn points to build up
 * "Chaotic Fate", which then cuts a touched target's max health. Mode 2 (pressed) hits a looked-at
 * target with spiritual damage. Mode 3 (held) stacks ARROGANCE on the user, and mode 4 (held)
 * refills magicule with a chance of ARROGANCE. Toggling on adds a crit-chance modifier, grants
 * effect immunities and lets hits act on the target's barrier attribute. State lives in the
 * instance's NBT tag ("ChaoticFate", "ChaoticFateActivated", "heldTicks") and in two fields on the
 * skill object itself.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.manascore.attribute.ManasCoreAttributes;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.resist.AbnormalConditionNullification;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.TensuraAdvancementsHelper;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import io.github.Memoires.trmysticism.registry.skill.UltimateSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BelethSkill extends Skill {

    @Override
    public ResourceLocation getSkillIcon(){
        return new ResourceLocation("trnightmare", "textures/skill/venuzdonoa.png");
    }
    public BelethSkill() {
        super(SkillType.ULTIMATE);
    }

    /**
     * BELETH is reused as the modifier UUID on two attributes: crit chance (toggle) and max health
     * (Chaotic Fate), so each attribute instance carries at most one BELETH modifier.
     */
    protected static final UUID ACCELERATION = UUID.fromString("9cc54e77-84f6-4323-8439-423a193cec1e");
    public static final UUID BELETH = UUID.fromString("e4b2f510-9e19-4b1e-8931-bdf2c3b92d99");
    /**
     * skillOwner and messageSent belong to this skill object, not to a skill instance, so every
     * holder of the same object sees the same values.
     */
    private UUID skillOwner = null;
    private boolean messageSent = false;

    @Override
    public boolean meetEPRequirement(Player entity, double newEP) {
        if (!entity.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.ULTIMATED_SKILLS)) {
            return false;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(entity); // Obtiene el almacenamiento de habilidades del jugador

        ManasSkill survivorSkill = (ManasSkill) SkillAPI.getSkillRegistry().getValue(UltimateSkills.SATANAEL.getId());
        ManasSkill berserkerSkill = UltimateSkills.SUSANOO.get();
        ManasSkill soloSkill = com.github.ixrotro.trnightmare.registry.main.UltimateSkills.SOLOMON.get();

        // A skill the player never learned gives an empty Optional, which orElse turns into false,
        // so that skill counts as not mastered.
        boolean hasSurvivor = storage.getSkill(survivorSkill)
                .map(instance -> instance.isMastered(entity))
                .orElse(false);

        boolean hasBerserker = storage.getSkill(berserkerSkill)
                .map(instance -> instance.isMastered(entity))
                .orElse(false);

        boolean hasSolo = storage.getSkill(soloSkill)
                .map(instance -> instance.isMastered(entity))
                .orElse(false);

        return hasSurvivor && hasBerserker && hasSolo;
    }
    /**
     * Runs only for a non-temporary instance with mastery of at least 0 learned by a player; any
     * other entity is ignored.
     */
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill() && entity instanceof Player player) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);

            Skill forbiddenSkill1 = UltimateSkills.SATANAEL.get();
            Skill forbiddenSkill2 = UltimateSkills.SUSANOO.get();

            // Once another player's UUID is recorded as owner, this player loses SATANAEL and
            // SUSANOO, gains 1.15E07 base magicule and gets the failure message, then returns
            // before the ownership branch below.
            if (this.skillOwner != null && !this.skillOwner.equals(player.m_20148_())) {
                storage.getSkill(forbiddenSkill1).ifPresent(storage::forgetSkill);
                storage.getSkill(forbiddenSkill2).ifPresent(storage::forgetSkill);

                TensuraPlayerCapability.getFrom(player).ifPresent((given) -> {
                    ITensuraPlayerCapability cap = (ITensuraPlayerCapability)given;
                    cap.setBaseMagicule(cap.getBaseMagicule() + 1.15E07, player);
                    // Sync and EP update follow the magicule change so the client and the EP value
                    // match the new base magicule.
                    TensuraPlayerCapability.sync(player);
                    TensuraEPCapability.updateEP(player);
                });

                // The failure message goes out only while messageSent is false, and the flag is
                // then set, so later refusals stay silent.
                if (!this.messageSent) {
                    player.m_5661_(Component.m_237115_("trnightmare.skill.learn_failed").m_130940_(ChatFormatting.RED), false);
                    this.messageSent = true;
                }

                return;
            }

            // Ownership is claimed only when WRATH and SUSANOO are both mastered; then the two
            // named skills are forgotten, and the cast to ServerPlayer assumes this runs
            // server-side.
            if (SkillUtils.isSkillMastered(player, UniqueSkills.WRATH.get()) && SkillUtils.isSkillMastered(player, UltimateSkills.SUSANOO.get())) {
                Skill previousSkill = UltimateSkills.SATANAEL.get();
                Skill previousSkill2 = UltimateSkills.SUSANOO.get();
                Skill currentSkill = (Skill) instance.getSkill();
                storage.getSkill(previousSkill).ifPresent(storage::forgetSkill);
                storage.getSkill(previousSkill2).ifPresent(storage::forgetSkill);
                player.m_5661_(Component.m_237110_("trnightmare.skill.beleth.obtainment", new Object[]{previousSkill.getName(), currentSkill.getName()}).m_130940_(ChatFormatting.DARK_PURPLE), false);
                this.skillOwner = player.m_20148_();
                TensuraAdvancementsHelper.grant((ServerPlayer)player, TensuraAdvancementsHelper.Advancements.MASTER_SMITH);
            }


        }
    }

    /**
     * EP cost to obtain the skill: 500,000.
     */
    public double getObtainingEpCost() {
        return (double) 500000.0F;
    }

    @Override
    public int modes() {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        if (reverse) {
            return instance.getMode() == 1 ? 4 : instance.getMode() -1;
        } else {
            return instance.getMode() == 4 ? 1 : instance.getMode() + 1;
        }
    }

    @Override
    public Component getModeName(int mode) {
        MutableComponent modesName;
        switch (mode) {

            case 1:
                modesName = Component.m_237115_("trnightmare.skill.mode.beleth.reality");
                break;
            case 2:
                modesName = Component.m_237115_("trnightmare.skill.mode.beleth.source");
                break;
            case 3:
                modesName = Component.m_237115_("trnightmare.skill.mode.beleth.boost");
                break;
            case 4:
                modesName = Component.m_237115_("trnightmare.skill.mode.beleth.generation");
                break;


            // A mode outside 1 to 4 gets an empty component rather than a translation key.
            default:
                modesName = Component.m_237119_();
                break;
        }

        return modesName;
    }

    /**
     * Adds a flat +120 to crit chance under the BELETH UUID; the presence check keeps a second
     * toggle from adding the same modifier twice.
     */
    public void onToggleOn(ManasSkillInstance skillInstance, LivingEntity entity) {
        AttributeInstance instance = entity.m_21051_(ManasCoreAttributes.CRIT_CHANCE.get());
        AttributeModifier attributemodifier = new AttributeModifier(BELETH, "Cook", 120.0, AttributeModifier.Operation.ADDITION);

        if (instance != null && !instance.m_22109_(attributemodifier)) {
            instance.m_22125_(attributemodifier);
        }
    }
    /**
     * Removes by UUID, so this works even though onToggleOn builds a fresh modifier object.
     */
    public void onToggleOff(ManasSkillInstance skillInstance, LivingEntity entity) {
        AttributeInstance instance = entity.m_21051_(ManasCoreAttributes.CRIT_CHANCE.get());
        if (instance != null) {
            instance.m_22127_(BELETH);
        }
    }


    /**
     * Gives no immunity while untoggled; when toggled, the abnormal-condition list plus the listed
     * Tensura effects are all blocked.
     */
    public @NotNull List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<MobEffect> list = new ArrayList();
        if (!instance.isToggled()) {
            return list;
        } else {
            list.addAll(AbnormalConditionNullification.getAbnormalEffects());
            list.add((MobEffect)TensuraMobEffects.CHILL.get());
            list.add((MobEffect)TensuraMobEffects.BLACK_BURN.get());
            list.add((MobEffect)TensuraMobEffects.MAGIC_INTERFERENCE.get());
            list.add((MobEffect)TensuraMobEffects.SPATIAL_BLOCKADE.get());
            list.add((MobEffect)TensuraMobEffects.TRUE_BLINDNESS.get());
            list.add((MobEffect)TensuraMobEffects.ANTI_SKILL.get());
            list.add((MobEffect)TensuraMobEffects.MAGICULE_POISON.get());
            list.add((MobEffect)TensuraMobEffects.DISINTEGRATING.get());
            list.add((MobEffect)TensuraMobEffects.SOUL_DRAIN.get());
            list.add((MobEffect)TensuraMobEffects.FEAR.get());
            list.add((MobEffect)TensuraMobEffects.INFINITE_IMPRISONMENT.get());
            list.add((MobEffect)TensuraMobEffects.INFECTION.get());
            list.add((MobEffect)TensuraMobEffects.ENERGY_BLOCKADE.get());
            list.add((MobEffect)TensuraMobEffects.SILENCE.get());
            list.add((MobEffect)TensuraMobEffects.REST.get());
            list.add((MobEffect)TensuraMobEffects.SLEEP_MODE.get());
            list.add((MobEffect)TensuraMobEffects.DROWSINESS.get());
            list.add((MobEffect)TensuraMobEffects.CURSE.get());
            return list;
        }
    }

    /**
     * Only modes 1 and 2 act on press; modes 3 and 4 are handled in onHeld. Nothing happens if the
     * user lacks magicule.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (!SkillHelper.outOfMagicule(entity, instance)) {
            Level level = entity.m_9236_();
            instance.getOrCreateTag();
            switch (instance.getMode()) {
                case 1 -> this.chaoticFate(instance, entity, level);
                case 2 -> this.Source(instance,entity,level);

            }
        }
    }

    /**
     * heldTicks is read from the tag and passed to Boost, which checks magicule only when it is a
     * multiple of 20. This method does not write heldTicks.
     */
    public void onHeld(ManasSkillInstance instance, LivingEntity entity, Player player) {
        if (!SkillHelper.outOfMagicule(entity, instance)) {
            Level level = entity.m_9236_();
            CompoundTag tag = instance.getOrCreateTag();
            int heldTicks = tag.m_128451_("heldTicks");
            switch (instance.getMode()) {
                case 3 -> this.Boost(instance, entity, heldTicks);
                case 4 ->{
                    this.Generation(instance,entity,player);
                }
            }

        }
    }

    /**
     * While toggled, each hit acts on the target's barrier attribute and plays a sound, unless the
     * target's EP is above 10,000 times the attacker's, e.g. an attacker with 100 EP skips targets
     * above 1,000,000.
     */
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent e) {
        if (instance.isToggled()) {
            LivingEntity target = e.getEntity();
            if (!((double) TensuraEPCapability.getEP(target) > 10000.0 * TensuraEPCapability.getEP(entity))) {
                AttributeInstance attribute = target.m_21051_(TensuraAttributeRegistry.BARRIER.get());
                if (attribute != null) {
                    attribute.m_22132_();
                }

                entity.m_9236_().m_5594_((Player)null, entity.m_20183_(), SoundEvents.f_11983_, SoundSource.AMBIENT, 1.0F, 1.0F);
            }
        }
    }

    /**
     * Below 100 learn points the effect is never active. At or above 100 it is always active for a
     * mastered, toggled instance; otherwise it follows the stored ChaoticFateActivated flag.
     */
    private boolean activatedChaoticFate(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.m_128451_("ChaoticFate") < 100) {
            return false;
        } else {
            return instance.isMastered(entity) && instance.isToggled() ? true : tag.m_128471_("ChaoticFateActivated");
        }
    }


    /**
     * While Chaotic Fate is active and off cooldown, each touch lowers the target's max health by
     * the hit amount, added on top of earlier cuts from this skill.
     */
    public void onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent event) {
        CompoundTag tag = instance.getOrCreateTag();
        if (this.activatedChaoticFate(instance, entity) && !instance.onCoolDown()) {
            LivingEntity target = event.getEntity();
            AttributeInstance health = target.m_21051_(Attributes.f_22276_);
            if (health != null) {
                double amount = event.getAmount();
                AttributeModifier chefModifier = health.m_22111_(BELETH);
                if (chefModifier != null) {
                    // The existing modifier is negative, so subtracting it adds the earlier cut: a
                    // first hit of 6 gives -6, and a second hit of 4 gives 4 - (-6) = 10, i.e.
                    // -10.
                    amount -= chefModifier.m_22218_();
                }

                AttributeModifier attributemodifier = new AttributeModifier(BELETH, "Cook", (double)-1.0F * amount, AttributeModifier.Operation.ADDITION);
                // The old modifier is removed before the new one is added because both use the
                // BELETH UUID, and the attribute holds only one modifier per UUID.
                health.m_22130_(attributemodifier);
                health.m_22125_(attributemodifier);
                // Without both mastery and toggle, the activation flag is cleared, so each
                // activation applies only one cut.
                if (!instance.isMastered(entity) || !instance.isToggled()) {
                    tag.m_128379_("ChaoticFateActivated", false);
                }

                this.addMasteryPoint(instance, entity);
                // The 1-tick cooldown keeps onCoolDown() true for the next call, which stops a
                // second cut in the same tick.
                instance.setCoolDown(1);
                entity.m_9236_().m_5594_((Player)null, entity.m_20183_(), SoundEvents.f_12052_, SoundSource.AMBIENT, 1.0F, 1.0F);
            }
        }
    }

    /**
     * The action depends on state: below 100 points a press earns learn points; otherwise m_6144_
     * picks between undoing cuts and flipping the activation flag.
     */
    public void chaoticFate(ManasSkillInstance instance, LivingEntity entity, Level level) {
        CompoundTag tag = instance.getOrCreateTag();
        int learnPoint = tag.m_128451_("ChaoticFate");
        if (learnPoint < 100) {
            // Points are added to the stored total, e.g. 90 plus 15 earned gives 105, which
            // crosses 100 and sends the acquired message instead of the penalty.
            tag.m_128405_("ChaoticFate", learnPoint + SkillUtils.getEarningLearnPoint(instance, entity, true));
            if (entity instanceof Player player) {
                if (tag.m_128451_("ChaoticFate") >= 100) {
                    player.m_5661_(Component.m_237110_("tensura.skill.acquire_learning", new Object[]{this.getModeName(1)}).m_6270_(Style.f_131099_.m_131140_(ChatFormatting.GOLD)), false);
                } else {
                    // An attempt that stays below 100 puts the skill on a 10-tick cooldown and
                    // applies the learning-fail penalty.
                    instance.setCoolDown(10);
                    SkillUtils.learningFailPenalty(entity);
                    player.m_5661_(Component.m_237110_("tensura.skill.learn_points_added", new Object[]{this.getModeName(1)}).m_6270_(Style.f_131099_.m_131140_(ChatFormatting.GREEN)), true);
                }

                player.m_6330_(SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        } else if (entity.m_6144_()) {
            // Targets whatever is looked at within 6 blocks and falls back to the user itself when
            // nothing is found or the target fails m_6084_, so the user can undo their own cut.
            LivingEntity target = SkillHelper.getTargetingEntity(entity, (double)6.0F, false);
            if (target == null || !target.m_6084_()) {
                target = entity;
            }

            removeCookedHP((LivingEntity)target, instance);
        } else {
            // Flips ChaoticFateActivated; the sound reflects the state before the flip.
            boolean activated = tag.m_128471_("ChaoticFateActivated");
            tag.m_128379_("ChaoticFateActivated", !activated);
            entity.m_21011_(InteractionHand.MAIN_HAND, true);
            entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), activated ? SoundEvents.f_11824_ : SoundEvents.f_11767_, SoundSource.PLAYERS, 1.0F, 1.0F);
        }

    }

    /**
     * Static and taking a nullable instance so it can be called without a skill instance; then no
     * cooldown is set. It does nothing unless a BELETH max-health modifier exists.
     */
    public static void removeCookedHP(LivingEntity entity, @Nullable ManasSkillInstance instance) {
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
        if (health != null && health.m_22111_(BELETH) != null) {
            health.m_22127_(BELETH);
            if (instance != null) {
                instance.setCoolDown(1);
            }

            entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12651_, SoundSource.PLAYERS, 1.0F, 1.0F);
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123790_);
        }

    }
    /**
     * Targets what the user looks at within 8 blocks. Player targets are skipped when the ability
     * flag f_35934_ is set.
     */
    public void Source(ManasSkillInstance instance, LivingEntity entity , Level level){

        if (SkillHelper.outOfMagicule(entity, instance)){
            return;
        }

        LivingEntity target = SkillHelper.getTargetingEntity(entity,8,false);
        SkillStorage targetStorage = target == null ? null : SkillAPI.getSkillsFrom(target);
        if (target != null && targetStorage != null ){
            if (!(target instanceof Player player) || !player.m_150110_().f_35934_) {
                // Only instances whose skill is a Tensura Skill are checked; the target counts as
                // holding an ultimate if any learned skill has type ULTIMATE.
                boolean hasUltimateSkill = targetStorage.getLearnedSkills().stream()
                        .map(ManasSkillInstance::getSkill)
                        .filter(skill -> skill instanceof Skill)
                        .map(skill -> (Skill) skill)
                        .anyMatch(skill -> skill.getType() == Skill.SkillType.ULTIMATE);

                if (hasUltimateSkill) {
                    // Ultimate holders take 350,000 spiritual damage; everyone else takes 50,000
                    // further down. Both paths apply ANTI_SKILL and BLACK_BURN for 300 ticks at
                    // amplifier 5 and set a 300-tick cooldown.
                    DamageSourceHelper.directSpiritualHurt(target, entity, 350000F, 0);

                    SkillHelper.checkThenAddEffectSource(target, entity, TensuraMobEffects.ANTI_SKILL.get(), 300, 5, false, false, false, true);
                    SkillHelper.checkThenAddEffectSource(target, entity, TensuraMobEffects.BLACK_BURN.get(), 300, 5, false, false, false, true);

                    instance.setCoolDown(300);

                    level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12363_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticles.BLACK_LIGHTNING_EFFECT.get(),1.0);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticles.DARK_RED_LIGHTNING_SPARK.get(),1.0);
                } else {
                    DamageSourceHelper.directSpiritualHurt(target, entity, 50000F, 0);

                    SkillHelper.checkThenAddEffectSource(target, entity, TensuraMobEffects.ANTI_SKILL.get(), 300, 5, false, false, false, true);
                    SkillHelper.checkThenAddEffectSource(target, entity, TensuraMobEffects.BLACK_BURN.get(), 300, 5, false, false, false, true);

                    instance.setCoolDown(300);

                    level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11891_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target,ParticleTypes.f_123790_,1.0);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target,ParticleTypes.f_123746_,1.0);
                }

            }
        }
    }
    /**
     * Each call adds 5% of max magicule, e.g. 50,000 when the max is 1,000,000, with no upper
     * clamp on the stored value, then rolls for ARROGANCE.
     */
    public void Generation(ManasSkillInstance instance, LivingEntity entity , Player player){
        TensuraPlayerCapability.getFrom(player).ifPresent((given) -> {
            ITensuraPlayerCapability cap = (ITensuraPlayerCapability)given;
            double maxMP = player.m_21133_((Attribute) TensuraAttributeRegistry.MAX_MAGICULE.get());
            double mpGain = maxMP * 0.05;
            cap.setMagicule(cap.getMagicule() + mpGain);
            // The roll is 20% once magicule exceeds the max after the gain, otherwise 10%.
            double rampageChance = cap.getMagicule() > maxMP ? 0.2 : 0.1;
            if (player.m_217043_().m_188501_() < rampageChance) {
                MobEffectInstance effectInstance = player.m_21124_((MobEffect) NightmareMobEffects.ARROGANCE.get());
                // ARROGANCE starts at amplifier 0 and goes up by one for each success while the
                // effect stays active; each success sets the duration to 1200 ticks.
                int level = 0;
                if (effectInstance != null) {
                    level = effectInstance.m_19564_() + 1;
                }
                SkillHelper.addEffectWithSource(player, player, (MobEffect)NightmareMobEffects.ARROGANCE.get(), 1200, level, false, false, false, true);

            }
        });
        // Sync runs even if the capability is absent, in which case nothing changed.
        TensuraPlayerCapability.sync(player);
    }
    /**
     * Boost returns false on every path; it acts only while the skill is untoggled and the user is
     * a player.
     */
    public boolean Boost(ManasSkillInstance instance, LivingEntity entity , int heldTicks){
        if (!instance.isToggled()) {
            if (!(entity instanceof Player player)) {
                return false;
            } else if (heldTicks % 20 == 0 && SkillHelper.outOfMagicule(entity, instance)) {
                return false;
            } else {
                // A fresh use gives ARROGANCE amplifier 9. An existing effect raises it by 10 over
                // its current amplifier, e.g. 2 becomes 12, and the duration is 12,000 ticks.
                int amplifier = 9;

                Level level = entity.m_9236_();
                level.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_215777_, SoundSource.PLAYERS, 10.0F, 1.0F);
                MobEffectInstance effectInstance = player.m_21124_((MobEffect) NightmareMobEffects.ARROGANCE.get());
                if (effectInstance != null) {
                    amplifier = effectInstance.m_19564_() + 10;
                }

                SkillHelper.addEffectWithSource(player, player, (MobEffect)NightmareMobEffects.ARROGANCE.get(), 12000, amplifier, false, false, false, true);
                // The cooldown after a boost is 1200 ticks, halved to 600 once the instance is
                // mastered.
                if (!instance.isMastered(player)) {
                    instance.setCoolDown(1200);
                } else {
                    instance.setCoolDown(600);
                }
            }
        } else {
            // This branch is reached only while the skill is toggled, so players get a red
            // action-bar message instead of a boost.
            if (entity instanceof Player player) {
                String message = instance.isToggled() ? "tensura.skill.mode.need_toggle_off" : "tensura.ability.activation_failed";
                player.m_5661_(Component.m_237115_(message).m_130948_(Style.f_131099_.m_131140_(ChatFormatting.RED)), true);
            }

            return false;
        }
        return false;
    }
}
