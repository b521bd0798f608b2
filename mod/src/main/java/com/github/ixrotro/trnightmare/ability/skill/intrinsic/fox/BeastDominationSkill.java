/*
 * While this skill is toggled on, it refreshes a short Inspiration effect on every tail clone that
 * BeastUnificationSkill.listBeastClones finds, once on toggle-on and again on each server tick.
 * Turning it off strips that effect from the same clones and sends the owner a gray chat message.
 * The static isDominating check lets other code see whether the toggle is on;
 * BeastUnificationSkill.onTick uses it to reset its rebellion timer.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic.fox;

import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * 구미호 - 비스트 도미네이션.
 *
 * <p>토글을 켠 동안, 보유한 모든 분신꼬리에게 Tensura의 영감(Inspiration) 버프
 * ({@link TensuraMobEffects#INSPIRATION})를 계속 유지한다. 토글을 끄면 버프를 제거한다.
 */
public class BeastDominationSkill extends Skill {
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/intrinsic/beast_domination.png");

    public BeastDominationSkill() {
        super(SkillType.INTRINSIC);
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (entity == null) return false;
        ManasRace race = TensuraPlayerCapability.getRace(entity);
        // Only the divine fox race can learn this, unlike the unification skill, which also allows
        // soul beasts.
        return race != null && race.equals(NeoNightmareRaces.DIVINE_FOX.get());
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        applyDomination(entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        clearDomination(entity);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is tied to the toggle state, so the per-tick refresh stops as soon as the skill
        // is switched off.
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        applyDomination(entity);
    }

    /** 이 스킬이 켜져 있는지 여부. 켜진 동안 주인의 모든 분신꼬리가 강화된다. */
    public static boolean isDominating(LivingEntity entity) {
        // This looks the skill up through the registry rather than taking an instance, so a static
        // caller needs only the entity.
        return entity != null && SkillUtils.isSkillToggled(entity, IntrinsicSkills.BEAST_DOMINATION.get());
    }

    /** 보유한 모든 분신꼬리에게 지속시간 40틱의 영감 버프(증폭 1)를 다시 부여한다. */
    private void applyDomination(LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // Tails are found by the owning player's UUID, so non-player holders get nothing.
        if (!(entity instanceof net.minecraft.world.entity.player.Player player)) return;
        for (CloneEntity clone : BeastUnificationSkill.listBeastClones(player)) {
            // The 40-tick duration is far longer than the one-tick refresh gap, so the buff never
            // lapses while toggled. Amplifier 1 is the second effect level. The flags are ambient
            // false, particles hidden and icon shown. If the skill stops ticking without
            // onToggleOff, the buff runs out within 40 ticks.
            clone.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION),
                    40, 1, false, false, true));
        }
    }

    private void clearDomination(LivingEntity entity) {
        if (!(entity instanceof net.minecraft.world.entity.player.Player player)) return;
        for (CloneEntity clone : BeastUnificationSkill.listBeastClones(player)) {
            // Only clones still within range and still owned are cleared; a tail that has rebelled
            // keeps any remaining buff until it expires.
            clone.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION));
        }
        player.sendSystemMessage(
                Component.translatable("trnightmare.skill.beast_domination.disabled")
                        .withStyle(ChatFormatting.GRAY));
    }
}
