/*
 * Manages a player's tail clones. Mode 0 spawns one through Body Double's clone path, tags it, and
 * charges the owner 9% of current EP, aura and magicule. Mode 1 deals each tail twice its max
 * health in damage. A tail counts as owned only if it carries the beast-clone tag and an
 * alternative_parallel_owner UUID matching the player, within 128 blocks. onTick keeps a low-EP
 * tick counter in the owner's persistent data; an active BeastDominationSkill toggle resets it.
 * When the counter reaches its limit, every tail loses its owner UUID, which also removes it from
 * all later listings.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic.fox;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AlternativeParallelHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.BodyDoubleSkill;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * 구미호 - 비스트 유니피케이션.
 *
 * <p>꼬리 추가 = 분신(Clone). {@link AlternativeParallelHelper}와 Body Double의 분신 생성
 * 경로를 이용해 분신꼬리를 만든다. 영혼수·구미호 종족만 배울 수 있다.
 *
 * <p>마스터리 100마다 분신꼬리를 하나 더 만들 수 있고(최대 9개), 만들 때마다 주인의
 * EP·오라·마기큘을 9%씩 소모한다. 비스트 도미네이션이 꺼진 상태에서 EP가 최대치의
 * 54% 미만으로 3600틱 동안 유지되면 남은 모든 꼬리가 주인을 떠나 반항한다.
 *
 * <ul>
 *   <li>[모드 1] 분신꼬리를 하나 생성한다.</li>
 *   <li>[모드 2] 보유한 모든 분신꼬리를 즉시 해제한다.</li>
 * </ul>
 */
public class BeastUnificationSkill extends Skill {
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/intrinsic/beast_unification.png");

    public static final String TAG_BEAST_CLONE = "trnightmare_beast_clone";
    public static final String TAG_BEAST_REBELLIOUS = "trnightmare_beast_rebellious";
    private static final String TAG_REBEL_TICKS = "trnightmare_beast_rebel_ticks";

    private static final int TAILS_PER_MASTERY = 100;
    /**
     * Bonus tails beyond the first, so a fully mastered owner can hold 1 + 8 = 9.
     */
    private static final int MAX_BONUS_TAILS = 8;
    private static final double EP_COST_PER_TAIL = 0.09;
    private static final double REBEL_EP_THRESHOLD = 0.54;
    private static final int REBEL_DURATION_TICKS = 3600;

    public BeastUnificationSkill() {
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
        if (race == null) return false;
        return race.equals(NeoNightmareRaces.SOUL_BEAST.get())
                || race.equals(NeoNightmareRaces.DIVINE_FOX.get());
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // With two modes, both directions simply swap between 0 and 1.
        if (reverse) return mode <= 0 ? 1 : mode - 1;
        return mode >= 1 ? 0 : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.beast_unification.create");
            case 1 -> Component.translatable("trnightmare.skill.mode.beast_unification.unite");
            default -> Component.empty();
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // The owner is resolved through AlternativeParallelHelper instead of using the entity
        // directly; a null result aborts the press.
        Player owner = AlternativeParallelHelper.resolveRootOwner(entity);
        if (owner == null) return;

        if (mode == 1) {
            recallTails(owner);
            return;
        }
        // Any mode other than 1 summons a tail.
        summonTail(instance, owner);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return entity != null;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        if (!(entity instanceof Player owner)) return;

        if (BeastDominationSkill.isDominating(owner)) {
            // Removing the counter here means the low-EP streak restarts from zero once domination
            // is turned off.
            owner.getPersistentData().remove(TAG_REBEL_TICKS);
            return;
        }

        double maxEP = EnergyHelper.getMaxEP(owner);
        // This guards the division below; with no max EP the counter is left untouched.
        if (maxEP <= 0) return;
        double epRatio = TensuraEPCapability.getEP(owner) / maxEP;

        // The streak resets whenever there are no tails or the EP ratio is at least 0.54. For
        // example, max EP 1000 and current EP 500 gives 0.5, so the tick counts.
        if (countBeastClones(owner) <= 0 || epRatio >= REBEL_EP_THRESHOLD) {
            owner.getPersistentData().remove(TAG_REBEL_TICKS);
            return;
        }

        // getInt yields 0 when the key is absent, so the first qualifying tick stores 1. Only an
        // unbroken streak reaches the limit.
        int rebelTicks = owner.getPersistentData().getInt(TAG_REBEL_TICKS) + 1;
        // At 20 ticks per second, 3600 consecutive qualifying ticks is three minutes.
        if (rebelTicks >= REBEL_DURATION_TICKS) {
            triggerRebellion(owner);
            owner.getPersistentData().remove(TAG_REBEL_TICKS);
            return;
        }
        owner.getPersistentData().putInt(TAG_REBEL_TICKS, rebelTicks);
    }

    /**
     * 해당 엔티티가 이 스킬로 생성된 fox 분신인지 여부를 반환한다.
     */
    public static boolean isBeastClone(@Nullable LivingEntity entity) {
        return entity instanceof CloneEntity clone && clone.getPersistentData().getBoolean(TAG_BEAST_CLONE);
    }

    /**
     * 플레이어 주변 128블록 안에 있는, 해당 플레이어 소유의 fox 분신 목록을 반환한다.
     */
    public static List<CloneEntity> listBeastClones(Player owner) {
        if (owner == null || owner.level().isClientSide()) return List.of();
        List<CloneEntity> out = new ArrayList<>();
        AABB area = owner.getBoundingBox().inflate(128.0D);
        for (CloneEntity clone : owner.level().getEntitiesOfClass(CloneEntity.class, area)) {
            if (!isBeastClone(clone)) continue;
            // Rebels have this key removed by triggerRebellion, so this check is what drops them
            // from counting, buffing and recalling.
            if (!clone.getPersistentData().hasUUID("alternative_parallel_owner")) continue;
            if (!clone.getPersistentData().getUUID("alternative_parallel_owner").equals(owner.getUUID())) continue;
            out.add(clone);
        }
        return out;
    }

    public static int countBeastClones(Player owner) {
        return listBeastClones(owner).size();
    }

    private void summonTail(ManasSkillInstance instance, Player owner) {
        // Mastery is integer-divided by 100 and capped. For example, mastery 350 gives 3 and
        // allows 4 tails; mastery 1200 gives 12, capped to 8, allowing 9.
        int maxTails = 1 + Math.min(MAX_BONUS_TAILS, Math.max(0, (int) instance.getMastery() / TAILS_PER_MASTERY));
        if (countBeastClones(owner) >= maxTails) {
            owner.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.beast_unification.max_tails").withStyle(ChatFormatting.RED));
            return;
        }

        // 앨터너티브 패러럴 클론의 분신 생성 경로를 그대로 빌려 쓴다.
        ManasSkillInstance bdInst = AlternativeParallelHelper.ensureBodyDoubleInstance(owner);
        // These early returns leave the owner's resources untouched, because the cost is charged
        // only after a clone exists.
        if (bdInst == null) return;

        // The clone receives the owner's maximum EP and stored magicule, not the reduced values
        // set below.
        double ep = EnergyHelper.getMaxEP(owner);
        double magicule = TensuraStorages.getExistenceFrom(owner).getMagicule();

        CloneEntity clone = BodyDoubleSkill.summonClone(bdInst, owner, owner.level(), ep, magicule,
                CloneEntity.CopySkill.INTRINSIC, owner.position());
        if (clone == null) return;

        // 앨터너티브 패러럴 클론과 같은 방식으로 주인 정보를 분신에 직접 지정한다.
        AlternativeParallelHelper.configureParallelClone(clone, owner, owner.level());

        // Both flags are written after configureParallelClone. Without TAG_BEAST_CLONE,
        // isBeastClone rejects the clone, so listBeastClones never returns it.
        clone.getPersistentData().putBoolean(TAG_BEAST_CLONE, true);
        clone.getPersistentData().putBoolean(TAG_BEAST_REBELLIOUS, false);

        // 꼬리 하나를 만들 때마다 주인의 EP·오라·마기큘을 9%씩 소모한다.
        double currentEP = TensuraEPCapability.getEP(owner);
        double currentAura = TensuraPlayerCapability.getAura(owner);
        double currentMagicule = TensuraPlayerCapability.getMagicule(owner);
        // The cost is 9% of the current value, so it compounds: EP 1000 becomes 910 after one
        // tail, then 828.1 after a second. Math.max keeps each value from going below zero.
        TensuraEPCapability.setLivingEP(owner, Math.max(0, currentEP - currentEP * EP_COST_PER_TAIL));
        TensuraPlayerCapability.setAura(owner, Math.max(0, currentAura - currentAura * EP_COST_PER_TAIL));
        TensuraPlayerCapability.setMagicule(owner, Math.max(0, currentMagicule - currentMagicule * EP_COST_PER_TAIL));
        TensuraEPCapability.sync(owner);

        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.WOLF_HOWL, SoundSource.PLAYERS, 0.8F, 1.0F);
        // The count is re-read after spawning, so it includes the new tail.
        owner.sendSystemMessage(Component.translatable("trnightmare.skill.beast_unification.created",
                countBeastClones(owner), maxTails).withStyle(ChatFormatting.AQUA));
    }

    private void recallTails(Player owner) {
        List<CloneEntity> clones = listBeastClones(owner);
        if (clones.isEmpty()) return;

        // 최대 체력의 두 배 피해로 모든 분신꼬리를 해제한다.
        DamageSource source = LegacyTensuraDamageSources.heatWave(owner);
        // The list is captured before damage is dealt, so clones removed during the loop do not
        // affect iteration.
        for (CloneEntity clone : clones) {
            clone.hurt(source, clone.getMaxHealth() * 2.0F);
        }

        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.WOLF_WHINE, SoundSource.PLAYERS, 0.8F, 1.0F);
        owner.sendSystemMessage(Component.translatable(
                "trnightmare.skill.beast_unification.recalled").withStyle(ChatFormatting.AQUA));
    }

    private void triggerRebellion(Player owner) {
        for (CloneEntity clone : listBeastClones(owner)) {
            // Removing the owner UUID hides these clones from listBeastClones, so afterwards the
            // owner's tail count drops to zero and the rebellion timer stays reset.
            clone.getPersistentData().remove("alternative_parallel_owner");
            clone.getPersistentData().putBoolean(TAG_BEAST_REBELLIOUS, true);
        }
        owner.sendSystemMessage(Component.translatable(
                "trnightmare.skill.beast_unification.rebellion").withStyle(ChatFormatting.RED));
    }
}
