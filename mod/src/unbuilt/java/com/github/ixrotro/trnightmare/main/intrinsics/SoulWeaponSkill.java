/*
 * Defines an intrinsic skill that lets a player of one of four Meister races manage a soul
 * contract with another such player through three cycled modes: form, dissolve and summon. Each
 * press reads the caster's active contract from the mysticism capability and branches on the
 * current mode. Forming needs a Meister found by a short ray in front of the caster, and then
 * copies the caster's permanent skills to that target as timed temporary skills. Dissolving clears
 * the contract on both sides when the contractee is online and strips the contractee's temporary
 * skills. Summoning toggles a summon flag and teleports the caster to the contractee.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.ixrotro.trnightmare.util.SkillTickHandler;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.capability.skill.InternalSkillStorage;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;

import io.github.Memoires.trmysticism.api.Contract;
import io.github.Memoires.trmysticism.capability.race.MysticismPlayerCapability;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SoulWeaponSkill extends Skill {
    public SoulWeaponSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/soul_weapon.png");
    }

    /**
     * Returns true only when the entity has a race and that race equals one of the four registry
     * entries compared here; a null race gives false.
     */
    public static boolean isMeister(LivingEntity entity) {
        Race playerRace = TensuraPlayerCapability.getRace(entity);
        return playerRace != null && (playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.MEISTER)) ||
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.SOUL_WITCH)) ||
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.SOUL_WEAPON)) ||
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DEATH_MEISTER)));
    }



    public int modes() {
        return 3;
    }

    /**
     * Cycles through modes 1 to 3 and wraps around. Forward uses mode % 3 + 1, so 1 goes to 2, 2
     * to 3 and 3 to 1. Inverse adds the mode count before the modulo so the value stays
     * non-negative: mode 1 gives (1 - 2 + 3) % 3 + 1 = 3, and mode 2 gives 1.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean inverse) {
        int modes = this.modes();
        return inverse ? (instance.getMode() - 2 + modes) % modes + 1 : instance.getMode() % modes + 1;
    }

    /**
     * Names each mode that nextMode can produce; any other value falls to the default component.
     */
    public Component getModeName(int mode) {
        MutableComponent component = switch (mode) {
            case 1 -> Component.m_237115_("trnightmare.skill.mode.contract.contract");
            case 2 -> Component.m_237115_("trnightmare.skill.mode.contract.dissolve");
            case 3 -> Component.m_237115_("trnightmare.skill.mode.contract.force_summon");
            default -> Component.m_237119_();
        };
        return component;
    }

    @Override
    public void onPressed(ManasSkillInstance skillInstance, LivingEntity livingEntity) {
        // Only players can hold a contract, and every mode first requires the caster to be a
        // Meister race.
        if (!(livingEntity instanceof Player player)) return;
        if (!isMeister(player)){
            player.m_213846_(Component.m_237113_("You can only bond with specific Meister races."));
            return;
        }
        // All branches work on the caster's mysticism capability, so a caster without one gets no
        // effect. existing is read once before the switch, so each branch sees the contract as it
        // stood at the press.
        MysticismPlayerCapability.getFrom(player).ifPresent(cap -> {
            Contract existing = cap.getActiveContract();


            switch (skillInstance.getMode()) {
                case 1 -> { // FORM CONTRACT
                    // A caster holds at most one active contract, so forming a new one must wait
                    // for a dissolve.
                    if (existing != null) {
                        player.m_213846_(Component.m_237110_("trnightmare.message.contract.already_contracted", player.m_7755_())
                                .m_130940_(ChatFormatting.RED));
                        return;
                    }

                    // Looks for another player within 3 blocks along the caster's line of sight.
                    Player target = getPlayerInFront(player, 3.0);
                    if (target == null) {
                        player.m_213846_(Component.m_237113_("No valid target in front.").m_130940_(ChatFormatting.RED));
                        return;
                    }
                    if (!isMeister(target)){
                        player.m_213846_(Component.m_237113_("You can only form a soul contract with a Meister.")
                                .m_130940_(ChatFormatting.RED));
                        return;
                    }

                    // The contract is stored only in the caster's capability; the target is told
                    // about it, but its own capability is not set here. Skill copying follows at
                    // once, so the target gains temporary skills as soon as the contract exists.
                    Contract contract = new Contract(player, target);
                    cap.setActiveContract(contract);
                    grantTemporarySkills(player, target);

                    player.m_213846_(Component.m_237113_("Soul Contract formed with " + target.m_7755_().getString() + "!")
                            .m_130940_(ChatFormatting.GREEN));
                    target.m_213846_(Component.m_237113_(player.m_7755_().getString() + " has formed a soul contract with you.")
                            .m_130940_(ChatFormatting.AQUA));
                }

                case 2 -> { // DISSOLVE CONTRACT
                    if (existing == null) {
                        player.m_213846_(Component.m_237113_("You are not currently in a contract.")
                                .m_130940_(ChatFormatting.RED));
                        return;
                    }

                    // The contractee is resolved by UUID through the server's player list. When
                    // that lookup gives null, the contractee's side and temporary skills are left
                    // untouched, but the caster's contract is still cleared below.
                    Player contractee = getPlayerByUUID(player, existing.getContracteeUUID());
                    if (contractee != null) {
                        MysticismPlayerCapability.getFrom(contractee).ifPresent(contracteeCap ->
                                contracteeCap.dissolveContract(existing));

                        contractee.m_213846_(Component.m_237113_(player.m_7755_().getString() + " has ended the soul contract.")
                                .m_130940_(ChatFormatting.RED));

                        clearTemporarySkills(contractee);
                    }

                    cap.setActiveContract(null);
                    player.m_213846_(Component.m_237113_("Soul Contract dissolved.").m_130940_(ChatFormatting.RED));
                }

                case 3 -> { // FORCE SUMMON
                    // Summon silently does nothing without a contract, or when the contractee
                    // cannot be resolved.
                    if (existing == null) return;
                    Player contractee = getPlayerByUUID(player, existing.getContracteeUUID());
                    if (contractee == null) return;

                    // The summon flag flips on each press. A set flag is cleared with a cancel
                    // notice and no movement. Otherwise the flag is set and the caster is
                    // teleported to the contractee's level, position and facing.
                    if (cap.getSummonStatus()) {
                        cap.setSummonStatus(false);
                        player.m_213846_(Component.m_237113_("Summon cancelled.").m_130940_(ChatFormatting.RED));
                        contractee.m_213846_(Component.m_237113_(player.m_7755_().getString() + " cancelled the summon.")
                                .m_130940_(ChatFormatting.RED));
                    } else {
                        cap.setSummonStatus(true);
                        ((ServerPlayer) player).m_8999_(
                                (ServerLevel) contractee.m_9236_(),
                                contractee.m_20185_(),
                                contractee.m_20186_(),
                                contractee.m_20189_(),
                                contractee.m_146908_(),
                                contractee.m_146909_()
                        );


                        player.m_213846_(Component.m_237113_("You have been summoned to your Meister.")
                                .m_130940_(ChatFormatting.GREEN));
                        contractee.m_213846_(Component.m_237113_(player.m_7755_().getString() + " has been summoned to you.")
                                .m_130940_(ChatFormatting.GREEN));
                    }
                }
            }
        });
    }

    /**
     * Looks the UUID up in the server's player list; callers treat a null result as the player
     * being unavailable.
     */
    private Player getPlayerByUUID(Player source, UUID uuid) {
        return source.m_20194_().m_6846_().m_11259_(uuid);
    }

    /**
     * Builds a box from the caster's bounding box, stretched along the look direction by distance
     * and grown by 1 on every side. It keeps players other than the caster whose bounding box is
     * crossed by the segment from the eye to eye + look * distance. The first match in the query's
     * order is returned, which need not be the closest; null means no hit.
     */
    private Player getPlayerInFront(Player player, double distance) {
        Vec3 eyePos = player.m_20299_(1.0f);                    // Get eye position
        Vec3 lookVec = player.m_20154_();                       // Get direction vector
        Vec3 reachVec = eyePos.m_82549_(lookVec.m_82490_(distance)); // End point of the reach

        AABB aabb = player.m_20191_()
                .m_82369_(lookVec.m_82490_(distance))
                .m_82400_(1.0); // Expand for better targeting

        return player.m_9236_()
                .m_6443_(Player.class, aabb, e -> e != player &&
                        e.m_20191_().m_82371_(eyePos, reachVec).isPresent())
                .stream()
                .findFirst()
                .orElse(null);
    }

    /**
     * Copies every non-temporary skill the source has learned that the target lacks, comparing by
     * skill rather than by instance. Each copy is an independent instance rebuilt from the
     * source's NBT, so it carries the stored state, and is given a remove time of 600. Only copies
     * that learnSkill accepts get a tick timer.
     */
    public void grantTemporarySkills(Player source, Player target) {
        if (source == null || target == null) return;

        SkillStorage sourceStorage = SkillAPI.getSkillsFrom(source);
        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        List<ManasSkillInstance> granted = new ArrayList<>();

        for (ManasSkillInstance instance : sourceStorage.getLearnedSkills()) {
            if (instance.isTemporarySkill()) continue;

            boolean alreadyHas = targetStorage.getLearnedSkills().stream()
                    .anyMatch(s -> s.getSkill().equals(instance.getSkill()));
            if (alreadyHas) continue;

            // Clone the skill instance fully
            ManasSkillInstance copy = TensuraSkillInstance.fromNBT(instance.toNBT());
            copy.setRemoveTime(600); // 30 seconds

            if (SkillUtils.learnSkill(target, copy)) {
                granted.add(copy);
                SkillTickHandler.startTimer(copy); // Start timer tracking manually
            }
        }
    }

    /**
     * Removes every temporary skill the target holds, not only ones granted through a contract. It
     * edits the learned list directly, so it acts only on the internal storage type and leaves any
     * other storage as it is.
     */
    public void clearTemporarySkills(Player target) {
        if (target == null) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(target);

        if (!(storage instanceof InternalSkillStorage internal)) return;

        List<ManasSkillInstance> toRemove = internal.getLearnedSkills().stream()
                .filter(ManasSkillInstance::isTemporarySkill)
                .collect(Collectors.toList());

        if (toRemove.isEmpty()) return;

        // Timers are dropped before the instances leave the list, and syncChanges afterwards sends
        // out the removal.
        for (ManasSkillInstance instance : toRemove) {
            SkillTickHandler.forgetSkill(instance);
        }

        internal.getLearnedSkills().removeAll(toRemove);
        internal.syncChanges();
    }
}
