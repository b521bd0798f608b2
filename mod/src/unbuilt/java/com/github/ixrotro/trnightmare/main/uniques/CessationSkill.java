/*
 * Gives its holder a two-mode unique skill that puts the TIMESTOP effect on other living entities
 * when pressed, either on everything in a large box around the user or on one aimed target, and
 * gives the user TIMESTOP_CORE each time. Damage the holder takes is summed in the skill
 * instance's tag by onBeingDamaged. The per-tick timer reads that sum back as healing every 1200
 * ticks, then clears it and removes three named max-health modifiers. While the skill is toggled
 * on and held by a player, each tick also replaces matching blocks under the player and keeps two
 * slowing effects topped up on nearby non-allied entities. Toggling on also grants a list of
 * effect immunities.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.main.ultimates.BelethSkill;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.resist.AbnormalConditionNullification;
import com.github.manasmods.tensura.ability.skill.unique.CookSkill;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;

import io.github.Memoires.trmysticism.ability.skill.ultimate.SusanooSkill;
import io.github.Memoires.trmysticism.registry.effects.MysticismMobEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

import org.jetbrains.annotations.NotNull;

/**
 * All per-holder state, the timer count and the stored damage, lives in each ManasSkillInstance's
 * tag, so every holder has its own values.
 */
public class CessationSkill extends Skill {

    public static final UUID STASIS_UUID = UUID.fromString("a87c5a6d-b1a2-41f4-9020-d4c3a1120020");

    public CessationSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(LivingEntity entity, ManasSkillInstance instance) {
        // timeWinder runs before the player and toggle checks, so the refund timer advances for
        // any holder, toggled or not. Everything after the two returns needs a Player holder with
        // the skill toggled on.
        timeWinder(instance, entity);
        if (!(entity instanceof Player player)) return;
        if (!instance.isToggled()) return;
        freezeWaterAround(player, 15);
        applySlownessToEnemies(player, instance, 6);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/cadence.png");
    }

    @Override
    public double learningCost() {
        return 1000;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public int modes() {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        // Modes cycle through 1 and 2 with wraparound: forward from 2 gives 1, reverse from 1
        // gives 2, and any other value steps by one.
        if (reverse) return instance.getMode() == 1 ? 2 : instance.getMode() - 1;
        else return instance.getMode() == 2 ? 1 : instance.getMode() + 1;
    }

    @Override
    @NotNull
    public Component getModeName(int mode) {
        MutableComponent modesName;
        // Only modes 1 and 2 have names. Any other value yields an empty component rather than
        // null, which keeps the @NotNull contract.
        switch (mode) {
            case 1: modesName = Component.m_237115_("trnightmare.skill.mode.stasis.flash"); break;
            case 2: modesName = Component.m_237115_("trnightmare.skill.mode.cadence.white"); break;
            default: modesName = Component.m_237119_(); break;
        }
        return modesName;
    }

    @Override
    public double getObtainingEpCost() {
        return 300000;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        // The magicule check comes first, so a failed check leaves the cooldown and mastery
        // untouched.
        if (SkillHelper.outOfMagicule(entity, instance)) return;
        int mode = instance.getMode();
        switch (mode) {
            case 1: {
                LivingEntity self = entity;

                // Apply Timestop Core to caster
                self.m_7292_(new MobEffectInstance(
                        (MobEffect) MysticismMobEffects.TIMESTOP_CORE.get(),
                        200, 1, false, false, false));

                // Apply Timestop to surrounding mobs and entities
                for (Entity nearComing : DrawCircle(self, 160, true)) {
                    // Each living entity in the box gets TIMESTOP for 200 ticks at amplifier 1 and
                    // adds one mastery point. Pressing among 5 mobs therefore yields 5 points plus
                    // the 1 added after the loop.
                    if (nearComing instanceof LivingEntity livingEntity && livingEntity != self) {
                        livingEntity.m_7292_(new MobEffectInstance(
                                (MobEffect) MysticismMobEffects.TIMESTOP.get(),
                                200, 1, false, false, false));
                        instance.addMasteryPoint(entity);
                    }
                }

                // Per-skill cooldown
                instance.setCoolDown(instance.isMastered(entity) ? 65 : 120);
                instance.addMasteryPoint(entity);
                break;
            }
            case 2: {
                // Looks for a living entity along the user's aim up to a range of 40 with a 0.2
                // tolerance, passing both boolean flags as given.
                LivingEntity target = (LivingEntity) SkillHelper.getTargetingEntity(LivingEntity.class, entity, 40, 0.2, false, true);
                // A miss still sets a short cooldown, 10 when mastered and 20 otherwise, and a
                // player holder gets a red not-targeted message.
                if (target == null) {
                    if (entity instanceof Player player1) {
                        player1.m_5661_(Component.m_237115_("trnightmare.targeting.not_targeted").m_130940_(ChatFormatting.RED), false);
                    }
                    instance.setCoolDown(instance.isMastered(entity) ? 10 : 20);
                    return;
                }

                else if (!target.m_7307_(entity) && target.m_6084_()) {
                    // Reached only when target.m_7307_(entity) is false and m_6084_ is true.
                    // Otherwise the press ends with no effect, cooldown or mastery. Both sides get
                    // 60 ticks here, a third of mode 1's 200.
                    target.m_7292_(new MobEffectInstance(
                            (MobEffect)MysticismMobEffects.TIMESTOP.get(),
                            60, 1, false, false, false));
                    entity.m_7292_(new MobEffectInstance(
                            (MobEffect)MysticismMobEffects.TIMESTOP_CORE.get(),
                            60, 1, false, false, false));
                    instance.setCoolDown(instance.isMastered(entity) ? 25 : 40);
                    instance.addMasteryPoint(entity);

                    // The message naming the target is sent only when the player's level has
                    // f_46443_ false.
                    if (entity instanceof Player player1 && !player1.f_19853_.f_46443_) {
                        player1.m_5661_(
                                Component.m_237110_("trnightmare.skill.timelock.single_target", target.m_7755_()), true);
                    }
                }
                break;
            }
        }
    }

    /**
     * Despite its name, this collects entities in an axis-aligned box: the center's block position
     * grown by radius on every side, so radius 160 spans 321 units per axis. It excludes the
     * center itself, entities failing m_6084_, and players when includePlayers is false.
     */
    private Entity[] DrawCircle(LivingEntity center, double radius, boolean includePlayers) {
        Level level = center.m_9236_();

        AABB area = new AABB(center.m_20183_()).m_82400_(radius);

        List<Entity> entities = level.m_6249_(
                null,
                area,
                e -> e != center && e.m_6084_() && (includePlayers || !(e instanceof Player))
        );

        return entities.toArray(new Entity[0]);
    }

    @Override
    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        // Every incoming attack amount is added to TimeWinderHP as the event reports it, and a
        // missing key reads as 0. Hits of 5 and 3 leave 8 waiting for the next timer pass.
        CompoundTag tag = instance.getOrCreateTag();
        float prev = tag.m_128457_("TimeWinderHP");
        float taken = event.getAmount();
        tag.m_128350_("TimeWinderHP", prev + taken);

    }

    @Override
    @NotNull
    public List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // A new list is built on each call. When the skill is not toggled it stays empty, so
        // untoggled instances report no immunities.
        List<MobEffect> list = new ArrayList<>();
        if (!instance.isToggled()) return list;
        list.addAll(AbnormalConditionNullification.getAbnormalEffects());
        // Extra immunities while toggled
        list.add((MobEffect) TensuraMobEffects.INFINITE_IMPRISONMENT.get());
        list.add((MobEffect) TensuraMobEffects.MAGIC_INTERFERENCE.get());
        list.add((MobEffect) TensuraMobEffects.MAGICULE_POISON.get());
        list.add((MobEffect) TensuraMobEffects.SPATIAL_BLOCKADE.get());
        list.add((MobEffect) TensuraMobEffects.ENERGY_BLOCKADE.get());
        list.add((MobEffect) MysticismMobEffects.TIMESTOP.get());
        return list;
    }

    private void timeWinder(ManasSkillInstance instance, LivingEntity entity){
        CompoundTag tag = instance.getOrCreateTag();

        // Ticks
        int ticks = tag.m_128451_("TimeWinderTicks") + 1;
        // The counter persists in the instance tag, and a missing key reads as 0, so the first
        // tick stores 1.
        tag.m_128405_("TimeWinderTicks", ticks);
        // Below 1200 the method only counts. At 1200 the counter returns to 0, so the rest runs
        // once per 1200 ticks, a minute at 20 ticks per second.
        if (ticks < 1200) return;
        else tag.m_128405_("TimeWinderTicks", 0);

        // HP Heal
        float hpHeal = tag.m_128457_("TimeWinderHP");
        // Heals by the stored damage but caps at m_21233_. At 10 of 20 health with 15 stored,
        // health becomes 20, and the excess is lost when the sum is cleared below.
        entity.m_21153_(Math.min(entity.m_21223_() + hpHeal, entity.m_21233_()));

        // Modifiers
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
        // Each of the three skill modifiers is removed from attribute f_22276_ only when its UUID
        // is present. A null attribute instance skips the whole step.
        if (health != null) {
            if (health.m_22111_(CookSkill.COOK) != null) {
                health.m_22120_(CookSkill.COOK);
            }
            if (health.m_22111_(BelethSkill.BELETH) != null) {
                health.m_22120_(BelethSkill.BELETH);
            }
            if (health.m_22111_(SusanooSkill.SUSANOO) != null) {
                health.m_22120_(SusanooSkill.SUSANOO);
            }
        }

        // Reset tag
        tag.m_128350_("TimeWinderHP", 0);
        // Besides the damage sum, the WinderCookTotal and WinderSevTotal doubles are zeroed on
        // each pass.
        tag.m_128347_("WinderCookTotal", 0);
        tag.m_128347_("WinderSevTotal", 0);

        // Effects
        entity.f_19853_.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_11748_, SoundSource.PLAYERS, 1.0F, 1.5F);
        // The sound and particles play at the holder's position on every pass, even when no damage
        // was stored.
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123748_, 1);

        // Mastery
        addMasteryPoint(instance, entity);

    }

    private void freezeWaterAround(Player player, int radius) {
        BlockPos center = player.m_20183_();
        Level level = player.f_19853_;
        // The scan is skipped whenever m_20096_ is false for the player.
        if (!player.m_20096_()) return;

        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

        // Scans a square (2 × radius + 1) wide on the layer one below the player's block position.
        // Radius 15 checks 31 × 31 = 961 positions each tick, reusing one mutable position.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                mutablePos.m_122178_(center.m_123341_() + dx, center.m_123342_() - 1, center.m_123343_() + dz);
                BlockState state = level.m_8055_(mutablePos);

                if (state.m_60734_() == Blocks.f_49990_) {
                    // A block matching f_49990_ is replaced only when the block above passes
                    // m_60795_. The new block gets a scheduled tick after a random 60 to 120
                    // ticks, drawn from the player's random source.
                    if (level.m_8055_(mutablePos.m_7494_()).m_60795_()) {
                        level.m_46597_(mutablePos, Blocks.f_50449_.m_49966_());

                        level.m_186460_(
                                mutablePos,
                                Blocks.f_50449_,
                                Mth.m_216271_(player.m_217043_(), 60, 120)
                        );
                    }
                }
            }
        }
    }

    private void applySlownessToEnemies(Player source, ManasSkillInstance instance, double radius) {
        Level level = source.f_19853_;
        AABB area = source.m_20191_().m_82400_(radius);
        // Candidates lie in the player's bounding box grown by radius on each side, excluding the
        // player, entities failing m_6084_, and any for which m_7307_(source) holds.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area, candidate -> candidate != source && candidate.m_6084_()
                && !candidate.m_7307_(source));
        for (LivingEntity target : targets) {
            MobEffectInstance inst = target.m_21124_(MobEffects.f_19597_);
            MobEffectInstance slowHeal = target.m_21124_((MobEffect) NightmareMobEffects.SLOWHEAL.get());
            // Slowness is reapplied only when it is missing, below amplifier 1, or has under 20
            // ticks left. One at amplifier 1 with 30 ticks left is left alone, while one with 19
            // is reset to 40 ticks.
            if (inst == null || inst.m_19564_() < 1 || inst.m_19557_() < 20) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1, false, false, true));
            }
            // SLOWHEAL uses the same refresh test and is applied for 60 ticks at amplifier 0.
            if (slowHeal == null || slowHeal.m_19564_() < 1 || slowHeal.m_19557_() < 20) {
                target.m_7292_(new MobEffectInstance((MobEffect) NightmareMobEffects.SLOWHEAL.get(), 60, 0, false, false, true));
            }
        }
    }
}
