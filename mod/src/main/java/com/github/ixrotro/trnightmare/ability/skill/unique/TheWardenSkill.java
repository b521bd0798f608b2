/*
 * Adds a third mode, Prison Realm, to a DomicileSkill; the skill can only be learned once another
 * mastered DomicileSkill is held. Pressing the key in that mode aims at a player within 20 blocks
 * and stores the charge start tick and the target's UUID in the skill's tag. onTick then draws a
 * progress bar each tick until CHARGE_TICKS have passed, then teleports the target into a prison
 * dimension keyed to the warden's UUID. The target's return position goes into the target's
 * persistent data, so that onWardenDeath can send every prisoner back when the warden dies. While
 * inside any prison realm, pressing is refused, and other players there need an awakened status to
 * use the skill.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.world.NightmareDimensions;
import com.github.ixrotro.trnightmare.world.PrisonRealmDimensionService;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

public class TheWardenSkill extends DomicileSkill {

    public static final int MODE_PRISON_REALM = 2;
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/the_warden.png");
    /**
     * The two keys of the skill tag below are set together when a charge starts and removed
     * together when it ends or is cancelled; the presence of the charge key alone is what keeps
     * canTick true.
     */
    private static final String PRISON_CHARGE_TICK = "WardenPrisonChargeTick";
    private static final String PRISON_TARGET = "WardenPrisonTarget";
    private static final String PRISON_ACTIVE = "WardenPrisonActive";
    /**
     * A player's tickCount advances once per server tick, so 100 ticks gives a five-second charge
     * at the normal rate of 20 ticks per second.
     */
    private static final int CHARGE_TICKS = 100;

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() { return ICON; }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Modes 0 and 1 are left to DomicileSkill; mode 2 is MODE_PRISON_REALM.
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The cycle wraps at both ends: going forward from 2 gives 0, and going in reverse from 0
        // gives 2.
        final int max = MODE_PRISON_REALM;
        if (reverse) return mode == 0 ? max : mode - 1;
        return mode == max ? 0 : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        if (mode == MODE_PRISON_REALM) return Component.translatable("trnightmare.skill.mode.warden.prison_realm");
        return super.getModeName(instance, mode);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        if (mode == MODE_PRISON_REALM) return "trnightmare.warden.prison_realm";
        return super.getModeId(instance, mode);
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!super.canLearnSkill(instance, entity)) return false;
        // The DomicileSkill found must not itself be a TheWardenSkill, so holding this skill never
        // satisfies its own prerequisite.
        return SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().anyMatch(inst -> inst.getSkill() instanceof DomicileSkill && !(inst.getSkill() instanceof TheWardenSkill) && inst.isMastered(entity));
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        if (!(entity instanceof ServerPlayer player)) return;
        CompoundTag tag = instance.getOrCreateTag();

        // This check comes before the mode switch, so no mode, including the inherited ones, works
        // while the presser stands in any prison realm, their own included.
        if (NightmareDimensions.isPrisonRealm(entity.level())) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.warden.cannot_escape").withStyle(ChatFormatting.RED));
            return;
        }

        if (mode == MODE_PRISON_REALM) {
            handlePrisonRealmMode(instance, player, tag);
            return;
        }

        // The remaining modes fall through to DomicileSkill's handling.
        super.onPressed(instance, entity, keyNumber, mode);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is kept on while a charge is pending, even if the parent skill would not tick,
        // so the charge can finish or report progress.
        return super.canTick(instance, entity) || instance.getOrCreateTag().contains(PRISON_CHARGE_TICK);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The parent tick runs first and runs on both sides; everything below it is server-only.
        super.onTick(instance, entity);
        if (entity.level().isClientSide()) return;
        if (!(entity instanceof ServerPlayer player)) return;
        CompoundTag tag = instance.getOrCreateTag();

        if (tag.contains(PRISON_CHARGE_TICK)) {
            int chargeStart = tag.getInt(PRISON_CHARGE_TICK);
            int elapsed = player.tickCount - chargeStart;
            if (elapsed < 0) {
                // tickCount restarts after a respawn or relog, so the charge restarts from now.
                tag.putInt(PRISON_CHARGE_TICK, player.tickCount);
                instance.markDirty();
                elapsed = 0;
            }
            // Once the charge is due, the tag keys are cleared whatever the outcome, whether
            // imprisoned, refused or target lost, so a failed attempt has to be started again from
            // the key press.
            if (elapsed >= CHARGE_TICKS) {
                if (tag.hasUUID(PRISON_TARGET)) {
                    UUID targetId = tag.getUUID(PRISON_TARGET);
                    // The target is looked up by UUID in the player list, so one who logged out,
                    // or is found dead, gets target_lost. A target already in a prison realm by
                    // this point is refused.
                    ServerPlayer target = player.getServer().getPlayerList().getPlayer(targetId);
                    if (target != null && target.isAlive()) {
                        if (NightmareDimensions.isPrisonRealm(target.level())) {
                            player.sendSystemMessage(Component.translatable("trnightmare.skill.warden.already_imprisoned").withStyle(ChatFormatting.RED));
                        } else {
                            sendToPrisonRealm(player, target, tag);
                        }
                    } else {
                        player.sendSystemMessage(Component.translatable("trnightmare.skill.warden.target_lost").withStyle(ChatFormatting.RED));
                    }
                }
                tag.remove(PRISON_CHARGE_TICK);
                tag.remove(PRISON_TARGET);
                instance.markDirty();
            } else {
                // Worked example: with elapsed = 50, progress is 0.5, which fills 10 of the 20 bar
                // cells, and remaining = 50 ticks shows as 2.5s.
                int remaining = CHARGE_TICKS - elapsed;
                float progress = (float) elapsed / CHARGE_TICKS;
                int bars = (int)(progress * 20);
                StringBuilder sb = new StringBuilder("§8Prison Realm: §7[");
                for (int i = 0; i < 20; i++) sb.append(i < bars ? "§a█" : "§8█");
                sb.append("§7] §f").append(String.format("%.1f", remaining / 20.0F)).append("s");
                player.displayClientMessage(Component.literal(sb.toString()), true);
            }
        }

        if (NightmareDimensions.isPrisonRealm(entity.level())) {
            UUID wardenId = NightmareDimensions.ownerFromPrisonRealm(entity.level());
            if (wardenId != null && !entity.getUUID().equals(wardenId)) {
            }
        }
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Prisoners are released before the parent death handling runs, and the parent's return
        // value is passed through unchanged.
        if (entity instanceof ServerPlayer player) onWardenDeath(player);
        return super.onDeath(instance, entity, source);
    }

    /**
     * Returns false only when the entity is in a prison realm with a known owner other than itself
     * and is neither a true demon lord nor a true hero; in every other case it returns true.
     */
    public boolean canUseSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (entity.level() != null && NightmareDimensions.isPrisonRealm(entity.level())) {
            UUID wardenId = NightmareDimensions.ownerFromPrisonRealm(entity.level());
            if (wardenId != null && !entity.getUUID().equals(wardenId)) {
                boolean isAwakened = TensuraPlayerCapability.isTrueDemonLord(entity) || TensuraPlayerCapability.isTrueHero(entity);
                if (!isAwakened) return false;
            }
        }
        return true;
    }

    private void handlePrisonRealmMode(ManasSkillInstance instance, ServerPlayer player, CompoundTag tag) {
        // A second press while charging acts as a cancel and does not pick a new target.
        if (tag.contains(PRISON_CHARGE_TICK)) {
            tag.remove(PRISON_CHARGE_TICK);
            tag.remove(PRISON_TARGET);
            instance.markDirty();
            player.sendSystemMessage(Component.translatable("trnightmare.skill.warden.charge_cancelled").withStyle(ChatFormatting.YELLOW));
            return;
        }

        // Only a player hit within 20 blocks can start a charge; a block hit, a miss, or a
        // non-player entity each produce a different refusal message.
        HitResult hit = pickEntityOrBlock(player, 20.0);
        if (hit.getType() == HitResult.Type.ENTITY && hit instanceof EntityHitResult eHit) {
            if (eHit.getEntity() instanceof ServerPlayer target) {
                if (target.getUUID().equals(player.getUUID())) {
                    player.sendSystemMessage(Component.translatable("trnightmare.skill.warden.cannot_target_self").withStyle(ChatFormatting.RED));
                    return;
                }
                if (NightmareDimensions.isPrisonRealm(target.level())) {
                    player.sendSystemMessage(Component.translatable("trnightmare.skill.warden.already_imprisoned").withStyle(ChatFormatting.RED));
                    return;
                }
                // The start is stored as an absolute tickCount, and onTick measures elapsed time
                // against it.
                tag.putInt(PRISON_CHARGE_TICK, player.tickCount);
                tag.putUUID(PRISON_TARGET, target.getUUID());
                instance.markDirty();
                player.sendSystemMessage(Component.translatable("trnightmare.skill.warden.charging_start", target.getName()).withStyle(ChatFormatting.GOLD));
            } else {
                player.sendSystemMessage(Component.translatable("trnightmare.skill.warden.need_player_target").withStyle(ChatFormatting.RED));
            }
        } else {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.warden.need_target").withStyle(ChatFormatting.RED));
        }
    }

    private void sendToPrisonRealm(ServerPlayer warden, ServerPlayer target, CompoundTag tag) {
        UUID wardenId = warden.getUUID();
        // Each warden has its own prison level, looked up or created from the warden's UUID, so
        // prisoners of different wardens are kept apart.
        ServerLevel prisonLevel = PrisonRealmDimensionService.getOrCreate(warden.getServer(), wardenId);
        CompoundTag targetData = target.getPersistentData();
        // The return dimension, position and rotation are written before the teleport, while
        // target.level() and the coordinates still describe where the target came from;
        // onWardenDeath reads these same keys back.
        targetData.putString("WardenReturnDim", target.level().dimension().location().toString());
        targetData.putDouble("WardenReturnX", target.getX());
        targetData.putDouble("WardenReturnY", target.getY());
        targetData.putDouble("WardenReturnZ", target.getZ());
        targetData.putFloat("WardenReturnYRot", target.getYRot());
        targetData.putFloat("WardenReturnXRot", target.getXRot());
        targetData.putUUID("WardenOwner", wardenId);
        // The target keeps its own facing on arrival; only the position comes from the service's
        // fixed spawn point.
        target.teleportTo(prisonLevel, PrisonRealmDimensionService.spawnX(), PrisonRealmDimensionService.spawnY(), PrisonRealmDimensionService.spawnZ(), target.getYRot(), target.getXRot());
        warden.sendSystemMessage(Component.translatable("trnightmare.skill.warden.imprisoned", target.getName()).withStyle(ChatFormatting.RED));
        target.sendSystemMessage(Component.translatable("trnightmare.skill.warden.you_are_imprisoned", warden.getName()).withStyle(ChatFormatting.DARK_RED));
    }

    public static void onWardenDeath(ServerPlayer warden) {
        UUID wardenId = warden.getUUID();
        // Only an already existing level is looked up here, so if no prison level exists for this
        // warden, nothing happens.
        ServerLevel prisonLevel = warden.getServer().getLevel(NightmareDimensions.prisonRealm(wardenId));
        if (prisonLevel == null) return;
        ServerLevel overworld = warden.getServer().overworld();
        // The player list is copied first because teleporting a prisoner out removes them from
        // prisonLevel.players() while the loop is still running.
        for (ServerPlayer prisoner : new ArrayList<>(prisonLevel.players())) {
            // The warden may be standing in their own realm and is not moved.
            if (prisoner.getUUID().equals(wardenId)) continue;
            CompoundTag data = prisoner.getPersistentData();
            if (data.contains("WardenReturnDim")) {
                String dimStr = data.getString("WardenReturnDim");
                ResourceKey<Level> returnDim = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dimStr));
                ServerLevel returnLevel = warden.getServer().getLevel(returnDim);
                // If the saved dimension is no longer loaded on the server, the prisoner is sent
                // to the overworld at the saved coordinates instead.
                if (returnLevel == null) returnLevel = overworld;
                prisoner.teleportTo(returnLevel, data.getDouble("WardenReturnX"), data.getDouble("WardenReturnY"), data.getDouble("WardenReturnZ"), data.getFloat("WardenReturnYRot"), data.getFloat("WardenReturnXRot"));
                // The return keys and the owner key are removed after the restore, so a later
                // release does not reuse a stale position.
                data.remove("WardenReturnDim"); data.remove("WardenReturnX"); data.remove("WardenReturnY"); data.remove("WardenReturnZ");
                data.remove("WardenReturnYRot"); data.remove("WardenReturnXRot"); data.remove("WardenOwner");
            } else {
                // A prisoner without return data is placed at the centre of the world spawn block,
                // one block up (+0.5, +1.0, +0.5).
                prisoner.teleportTo(overworld, overworld.getSharedSpawnPos().getX() + 0.5, overworld.getSharedSpawnPos().getY() + 1.0, overworld.getSharedSpawnPos().getZ() + 0.5, prisoner.getYRot(), prisoner.getXRot());
            }
            prisoner.sendSystemMessage(Component.translatable("trnightmare.skill.warden.freed").withStyle(ChatFormatting.GREEN));
        }
    }

    @Nullable
    public static ManasSkillInstance findWardenInstance(LivingEntity entity) {
        // Returns the first learned instance whose skill is a TheWardenSkill, or null when the
        // entity has none.
        return SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().filter(inst -> inst.getSkill() instanceof TheWardenSkill).findFirst().orElse(null);
    }

    /**
     * True in any prison realm, whoever its owner is.
     */
    public static boolean isImprisoned(ServerPlayer player) { return NightmareDimensions.isPrisonRealm(player.level()); }
}
