/*
 * A four-mode unique skill built around a "matter" counter kept in the skill instance's tag.
 * Deconstruct breaks the looked-at block or hurts a close entity to gain matter, while Reconstruct
 * spends it on healing and Overbuild spends all of it on two timed effects. Absorb deals a
 * lethal-sized hit to a nearby entity and, if the hit kills it, records a merge in the same tag,
 * grants half the target's base values for three attributes as "merge_" modifiers and copies up to
 * two of the target's skills to a player user. Each tick, onTick checks the recorded target and,
 * once it is gone or dead, strips those modifiers and clears the merge keys.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.config.NightmareSkillsConfig;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class OverhaulSkill extends Skill {
    /**
     * Upper bound for the "matter" counter; Deconstruct gains are clamped to it.
     */
    private static final int MAX_MATTER = 1000;
    /**
     * Reach used when Absorb looks for a target entity.
     */
    private static final int ABSORB_RANGE = 3;
    /**
     * Damage of Deconstruct's fallback hit on an entity.
     */
    private static final float DECONSTRUCT_DAMAGE = 6.0F;

    public OverhaulSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/overhaul.png");
    }

    public int modes() {
        return 4;
    }

    public net.minecraft.network.chat.Component getModeName(int mode) {
        MutableComponent name;
        switch (mode) {
            case 1 -> name = Component.m_237113_("Deconstruct");
            case 2 -> name = Component.m_237113_("Reconstruct");
            case 3 -> name = Component.m_237113_("Overbuild");
            case 4 -> name = Component.m_237113_("Absorb");
            default -> name = Component.m_237119_();
        }
        return name;
    }


    /**
     * Cycles through 1..modes(): forward from 4 gives 1, reverse from 1 gives 4, and out-of-range
     * values wrap to the opposite end as well.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int current = instance.getMode();
        return reverse ? (current <= 1) ? modes() : current - 1
                : (current >= modes()) ? 1 : current + 1;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity user) {
        // If the magicule check fails, no mode runs and nothing changes.
        if (SkillHelper.outOfMagicule(user, instance)) return;

        switch (instance.getMode()) {
            case 1 -> tryDeconstruct(user, instance);
            case 2 -> tryReconstruct(user, instance);
            case 3 -> tryOverbuild(user, instance);
            case 4 -> tryAbsorb(user, instance);
        }
    }

    // Breaks the targeted block, or hurts a nearby entity, and stores matter from it
    private void tryDeconstruct(LivingEntity user, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // Matter is shared by all modes: Deconstruct adds to it, Reconstruct and Overbuild spend
        // it.
        int matter = tag.m_128451_("matter");

        BlockHitResult result = SkillHelper.getPlayerPOVHitResult(
                user.f_19853_,
                user,
                ClipContext.Fluid.NONE,
                4.5D
        );
        BlockPos pos = result.m_82425_();
        BlockState state = user.f_19853_.m_8055_(pos);

        // A block is broken only when all three checks on its state pass; otherwise control falls
        // through to the entity attempt below.
        if (!state.m_60795_() && state.m_60800_(user.f_19853_, pos) >= 0 && !state.m_60713_(Blocks.f_50752_)) {
            user.f_19853_.m_46953_(pos, false, user);
            // A block yields 10 matter, clamped: 995 becomes 1000.
            tag.m_128405_("matter", Math.min(MAX_MATTER, matter + 10));
            user.m_6674_(InteractionHand.MAIN_HAND);

            instance.markDirty();
            // The early return means one press never both breaks a block and hits an entity.
            return;
        }

        // The entity fallback has a reach of 2, shorter than the 4.5-block ray used for blocks.
        LivingEntity target = SkillHelper.getTargetingEntity(user, 2, false);
        if (target != null && target.m_6084_()) {
            target.m_6469_(DamageSource.m_19370_(user), DECONSTRUCT_DAMAGE);
            // An entity hit yields 5 matter, clamped to 1000 like the block case.
            tag.m_128405_("matter", Math.min(MAX_MATTER, matter + 5));
            user.m_6674_(InteractionHand.MAIN_HAND);

            instance.markDirty();
        }
    }

    // Spends stored matter to heal, one matter per 0.25 health
    private void tryReconstruct(LivingEntity user, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        int matter = tag.m_128451_("matter");

        // Below 10 matter nothing happens and no sound plays.
        if (matter < 10) return;

        // Heals the smaller of missing health and matter × 0.25. Example: max 20, health 12,
        // matter 40 gives min(8, 10) = 8.
        float healAmount = Math.min(
                user.m_21233_() - user.m_21223_(),
                matter * 0.25F
        );
        user.m_5634_(healAmount);

        // Charges one matter per 0.25 healed, rounded down: healing 8 costs 32, leaving 8. At full
        // health the heal is 0 and no matter is spent.
        tag.m_128405_("matter", matter - (int)(healAmount / 0.25F));

        instance.markDirty();
        // Plays even when the heal amount was zero.
        user.f_19853_.m_5594_(
                null,
                user.m_20183_(),
                SoundEvents.f_11739_,
                SoundSource.PLAYERS,
                1.0F, 1.0F
        );
    }

    private void tryOverbuild(LivingEntity user, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        int matter = tag.m_128451_("matter");

        // Needs at least 25 matter, and then all matter is consumed whatever the strength.
        if (matter < 25) return;

        // Strength is one step per 100 matter, capped at 3: 250 matter gives 2, while 25 to 99
        // gives 0.
        int strength = Math.min(matter / 100, 3);
        // In ticks, so both effects last 15 seconds.
        int duration = 300;

        user.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, strength));
        user.m_7292_(new MobEffectInstance(MobEffects.f_19600_, duration, strength));

        tag.m_128405_("matter", 0);

        instance.markDirty();
    }

    private void tryAbsorb(LivingEntity user, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // A user can hold only one merge at a time; the flag is cleared in checkMergedStatus.
        if (tag.m_128471_("IsMerged")) return;

        LivingEntity target = SkillHelper.getTargetingEntity(user,(double) ABSORB_RANGE, false);
        if (target == null || !target.m_6084_()) return;

        float damage = 10000.0f;

        // Players with more health than the hit's damage are skipped before any damage is dealt.
        if (target instanceof Player && target.m_21223_() > damage) {
            return;
        }

        DamageSource source = TensuraDamageSource.m_19340_(user, user)
                        .m_19380_()
                        .m_19382_();
        target.m_6469_(source, damage);

        // Merge data, stats and skills are applied only when the hit actually killed the target; a
        // surviving target leaves everything unchanged.
        if (!target.m_6084_()) {
            user.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 1));
            user.f_19853_.m_5594_(
                    null,
                    user.m_20183_(),
                    SoundEvents.f_12275_,
                    SoundSource.PLAYERS,
                    1.0F, 1.0F
            );
            instance.addMasteryPoint(user);

            // The stored UUID is what checkMergedStatus later looks up each tick.
            tag.m_128362_("MergedWith", target.m_20148_());
            tag.m_128359_("MergedName", target.m_7755_().getString());
            tag.m_128379_("IsMerged", true);

            applyMergedStats(user, target);
            // Stats are applied for any user, but skill copying returns early unless the user is a
            // player.
            copyTemporarySkills(user, target, instance);

            instance.markDirty();
            if (user instanceof Player player) {
                player.m_5661_(
                        Component.m_237113_("Merged with: " + target.m_7755_().getString())
                                .m_130940_(ChatFormatting.DARK_PURPLE),
                        true
                );
            }
        }
    }

    // Grants half of the target's base value for each attribute as a "merge_" modifier
    private void applyMergedStats(LivingEntity user, LivingEntity target) {
        // This array must match the one in removeMergedEffects, or modifiers added here would
        // never be removed.
        Attribute[] attrs = new Attribute[] {
                Attributes.f_22276_,
                Attributes.f_22281_,
                Attributes.f_22279_
        };

        for (Attribute attr : attrs) {
            AttributeInstance userAttr = user.m_21051_(attr);
            AttributeInstance targetAttr = target.m_21051_(attr);

            if (userAttr != null && targetAttr != null) {
                // Any earlier "merge_" modifier is removed first, since the new modifier's UUID is
                // derived from the same name and would collide with it.
                for (AttributeModifier old : userAttr.m_22122_()) {
                    if (old.m_22214_().startsWith("merge_")) userAttr.m_22130_(old);
                }
                // Half the target's base value: a base of 20 adds 10 to the user.
                double value = targetAttr.m_22115_() * 0.5;
                // A name-based UUID gives the same id for an attribute on every merge, which lets
                // old merge modifiers be found and replaced.
                AttributeModifier modifier = new AttributeModifier(
                        UUID.nameUUIDFromBytes(
                                ("merge_" + attr.m_22087_()).getBytes()
                        ),
                        "merge_" + attr.m_22087_(),
                        value,
                        AttributeModifier.Operation.ADDITION
                );
                userAttr.m_22118_(modifier);
            }
        }
    }

    // Takes up to two of the target's skills: configured ones permanently, the rest temporarily
    private void copyTemporarySkills(LivingEntity user, LivingEntity target, ManasSkillInstance overhaulInstance) {
        // Non-player users keep the stat bonus but receive no skills.
        if (!(user instanceof Player player)) return;

        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        SkillStorage userStorage = SkillAPI.getSkillsFrom(player);

        // The limit is applied before the has-skill check below, so if the user already owns both
        // picked skills nothing is copied.
        List<ManasSkillInstance> absorbable = targetStorage.getLearnedSkills().stream()
                .filter(s ->{
                    return s.getMastery() >= 0 &&
                    !s.isTemporarySkill();
                })
                .limit(2)
                .collect(Collectors.toList());

        for (ManasSkillInstance skillInstance : absorbable) {
            ManasSkill skill = skillInstance.getSkill();
            ResourceLocation skillId = SkillAPI.getSkillRegistry().getKey(skill);
            if (SkillUtils.hasSkill(player, skill)) continue;

            // Skills whose registry id is listed in the config's merge list are learned as normal
            // instances; every other skill goes to the temporary path.
            if (skillId != null && NightmareSkillsConfig.INSTANCE.OverhaulMergeConfig.get().contains(skillId.toString())) {
                userStorage.learnSkill(new TensuraSkillInstance(skill));
                player.m_5661_(
                        Component.m_237113_("Permanently absorbed: " + skill.getName())
                                .m_130940_(ChatFormatting.GOLD),
                        true
                );
            }
            else {
                // Temporary copies start at mastery 25 instead of being learned as plain
                // instances.
                TensuraSkillInstance temp = new TensuraSkillInstance(skill);
                temp.setMastery(25);
                temp.setRemoveTime(-2);
            temp.isTemporarySkill();
            userStorage.learnSkill(temp);

                player.m_5661_(
                        Component.m_237113_("Temporarily absorbed: " + skill.getName())
                                .m_130940_(ChatFormatting.GRAY),
                        true
                );
            }

        }
    }

    // Ends the merge once the merged entity is gone or dead
    private void checkMergedStatus(LivingEntity user, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.m_128471_("IsMerged")) return;

        // Read only when the merged flag is set, so a cleared merge never triggers lookups.
        UUID targetUUID = tag.m_128342_("MergedWith");
        if (targetUUID == null) return;

        // The lookup and cleanup run only on a server level; elsewhere the merge state is left as
        // is.
        if (user.f_19853_ instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.m_8791_(targetUUID);
            // A missing entity fails the instanceof test, so a target that has left the level ends
            // the merge the same way as a dead one.
            if (!(entity instanceof LivingEntity) || !((LivingEntity)entity).m_6084_()) {
                removeMergedEffects(user);
                // All three keys are removed, which lets Absorb start a new merge on the next
                // press.
                tag.m_128473_("MergedWith");
                tag.m_128473_("MergedName");
                tag.m_128473_("IsMerged");
                if (user instanceof Player player) {
                    player.m_5661_(
                            Component.m_237113_("Merge link lost.")
                                    .m_130940_(ChatFormatting.RED),
                            true
                    );
                }

                instance.markDirty();
            }
        }
    }

    /**
     * Strips every "merge_" modifier from the same three attributes applyMergedStats touches.
     */
    private void removeMergedEffects(LivingEntity user) {
        Attribute[] attrs = new Attribute[] {
                Attributes.f_22276_,
                Attributes.f_22281_,
                Attributes.f_22279_
        };

        for (Attribute attr : attrs) {
            AttributeInstance userAttr = user.m_21051_(attr);
            if (userAttr != null) {
                for (AttributeModifier modifier : userAttr.m_22122_()) {
                    if (modifier.m_22214_().startsWith("merge_")) userAttr.m_22130_(modifier);
                }
            }
        }
    }

    /**
     * Runs the merge check each tick, the only caller of checkMergedStatus.
     */
    public void onTick(LivingEntity user, ManasSkillInstance instance) {
        this.checkMergedStatus(user, instance);
    }
}
