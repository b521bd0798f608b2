/*
 * Server-side helpers for an angel-summoning skill: they cast a barrier magic circle, send
 * Armageddon effect packets to clients, and spawn tamed angel knight or seraph entities with fixed
 * energy pools. The channel and end packet methods return early on the client, and the descend
 * method acts only on a ServerLevel, so packets are only sent from the server. summonAngelKnights
 * builds each entity, places it in a row beside the owner, initializes it from the owner, fills
 * its magicule and aura, names it, adds it to the level and then tames it to the owner. It returns
 * the spawned entities as a List<LivingEntity>, which matches the parameter type of
 * armageddonDescend.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.entity.angel.TrAngelKnightEntity;
import com.github.ixrotro.trnightmare.entity.angel.TrSeraphEntity;
import com.github.ixrotro.trnightmare.network.play2client.ArmageddonFxPacket;
import com.github.ixrotro.trnightmare.registry.entity.AngelEntityRegistration;
import com.mojang.datafixers.util.Pair;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class AngelSummonHelper {
    public static final ResourceLocation ANGEL_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/humanoids/angel.png");
    public static final ResourceLocation SERAPH_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/humanoids/seraph.png");

    /**
     * Built with List.of, so both id lists are immutable and cannot be changed at runtime.
     */
    public static final List<String> ANGEL_KNIGHT_SKILL_IDS = List.of(
            "nightmareutils:sentient",
            "tensura:sleep_mist",
            "tensura:solar_rain",
            "tensura:light_transform",
            "tensura:holy_attack_resistance",
            "tensura:spiritual_attack_resistance"
    );

    public static final List<String> SERAPH_SKILL_IDS = List.of(
            "nightmareutils:sentient",
            "tensura:chant_annulment",
            "tensura:magic_light_transform",
            "tensura:spiritual_attack_resistance",
            "tensura:holy_attack_resistance",
            "tensura:light_attack_resistance",
            "tensura:light",
            "tensura:solar_beam",
            "tensura:solar_wave",
            "tensura:solar_rain",
            "tensura:solar_flare"
    );

    /**
     * Tick period for resending the channel packet while the skill is held; see armageddonChannel.
     */
    private static final int ARMAGEDDON_SYNC_INTERVAL = 10;
    /**
     * Radius in blocks around each angel within which players receive its descend packet.
     */
    private static final double ARMAGEDDON_FX_RANGE = 128.0;
    /**
     * Used both as max magicule and max aura for a knight; total EP becomes twice this, 100,000.
     */
    private static final double KNIGHT_MP_AURA = 50_000d;
    /**
     * Seraph counterpart of the knight value; total EP becomes 1,000,000.
     */
    private static final double SERAPH_MP_AURA = 500_000d;

    private AngelSummonHelper() {
    }

    /**
     * Casts a barrier magic circle on the owner.
     */
    public static void castSummonCircle(ManasSkillInstance instance, LivingEntity owner, int heldTicks,
                                        int mode) {
        owner.position();
        // A new CompoundTag is created on every call, so no tag data is shared between casts.
        MagicCircle.castMagicCircle(4f, 40, MagicCircleVariant.BARRIER, owner, new CompoundTag(), 0f,
                new Vec3(0, 0.1, 0), instance, mode, Pair.of(0.0, 0.0));
    }

    /**
     * Sends the channel FX to the owner and tracking players on the first tick and every sync interval.
     */
    public static void armageddonChannel(LivingEntity owner, int heldTicks, int requiredTicks) {
        if (owner.level().isClientSide()) {
            return;
        }
        // Sends on heldTicks of 1 or less and on every multiple of 10. For example, 1 sends, 2
        // through 9 do not, and 10 and 20 send again.
        if (heldTicks <= 1 || heldTicks % ARMAGEDDON_SYNC_INTERVAL == 0) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(owner,
                    ArmageddonFxPacket.channel(owner.getId(), heldTicks, requiredTicks));
        }
    }

    /**
     * Sends the end of the channel FX to the owner and tracking players.
     */
    public static void armageddonEnd(LivingEntity owner, boolean completed) {
        if (owner.level().isClientSide()) {
            return;
        }
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(owner,
                ArmageddonFxPacket.end(owner.getId(), completed));
    }

    /**
     * Sends a descend FX for each angel to nearby players.
     */
    public static void armageddonDescend(LivingEntity owner, List<LivingEntity> descendants) {
        // The pattern match binds the ServerLevel that sendToPlayersNear needs; on a client level
        // nothing is sent.
        if (!(owner.level() instanceof ServerLevel level)) {
            return;
        }
        for (LivingEntity angel : descendants) {
            // Passing null as the excluded player means no nearby player is skipped. Each angel
            // gets its own packet, centred on its own position and carrying its bounding-box
            // height.
            PacketDistributor.sendToPlayersNear(level, null, angel.getX(), angel.getY(), angel.getZ(),
                    ARMAGEDDON_FX_RANGE,
                    ArmageddonFxPacket.descend(angel.getId(), angel.getX(), angel.getY(), angel.getZ(),
                            angel.getBbHeight()));
        }
    }

    /**
     * Returns an empty list on the client side or when summonCount is zero or negative; otherwise
     * the list holds one entity per iteration in spawn order.
     */
    public static List<LivingEntity> summonAngelKnights(LivingEntity owner, ManasSkillInstance instance,
                                                      int summonCount, float maxHp, boolean seraph) {
        List<LivingEntity> summoned = new ArrayList<>();
        if (!(owner.level() instanceof ServerLevel level)) {
            return summoned;
        }

        // Difficulty is sampled once at the owner's block and shared by every summon in this call.
        DifficultyInstance diff = level.getCurrentDifficultyAt(owner.blockPosition());
        for (int i = 0; i < summonCount; i++) {
            if (seraph) {
                TrSeraphEntity seraphEntity = new TrSeraphEntity(AngelEntityRegistration.SERAPH.get(), level);
                // X offset is (i - summonCount / 2.0) * 0.75 at the owner's Y and Z. With
                // summonCount 3, i = 0, 1, 2 gives -1.125, -0.375 and 0.375.
                seraphEntity.moveTo(owner.getX() + (i - summonCount / 2.0) * 0.75, owner.getY(), owner.getZ());
                seraphEntity.initFromOwner(owner, maxHp, level, diff);
                applyMpAndAura(seraphEntity, SERAPH_MP_AURA);
                seraphEntity.setCustomName(Component.translatable("trnightmare.skill.michael.seraph_name"));
                seraphEntity.setCustomNameVisible(true);
                level.addFreshEntity(seraphEntity);
                if (owner instanceof Player player) {
                    // A non-player owner has no Player to pass to tame, so the tame flag is set
                    // directly and the owner UUID is assigned on the next line for both branches.
                    seraphEntity.tame(player);
                } else {
                    seraphEntity.setTame(true, true);
                }
                seraphEntity.setOwnerUUID(owner.getUUID());
                summoned.add(seraphEntity);
            } else {
                TrAngelKnightEntity angel = new TrAngelKnightEntity(AngelEntityRegistration.ANGEL_KNIGHT.get(), level);
                angel.moveTo(owner.getX() + (i - summonCount / 2.0) * 0.75, owner.getY(), owner.getZ());
                angel.initFromOwner(owner, maxHp, level, diff);
                applyMpAndAura(angel, KNIGHT_MP_AURA);
                angel.setCustomName(Component.translatable("trnightmare.skill.dominator.angel_knight_name"));
                angel.setCustomNameVisible(true);
                level.addFreshEntity(angel);
                if (owner instanceof Player player) {
                    angel.tame(player);
                } else {
                    angel.setTame(true, true);
                }
                angel.setOwnerUUID(owner.getUUID());
                summoned.add(angel);
            }
        }
        return summoned;
    }

    /**
     * Total EP is the sum of both pools, for example 50,000 + 50,000 = 100,000. The max values are
     * set first, then the current EP, magicule and aura are set to those same values, so the
     * summon starts with full pools.
     */
    private static void applyMpAndAura(LivingEntity entity, double magiculeEachMax) {
        double totalEp = magiculeEachMax + magiculeEachMax;
        EnergyHelper.setBaseMaxEP(entity, totalEp);
        EnergyHelper.setMaxMagicule(entity, magiculeEachMax);
        EnergyHelper.setMaxAura(entity, magiculeEachMax);

        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setEP(totalEp);
        existence.setMagicule(magiculeEachMax);
        existence.setAura(magiculeEachMax);
        // Marks the existence storage dirty, then sets the capability's living EP to the same
        // total and syncs it, so both stores hold the same value.
        existence.markDirty();
        TensuraEPCapability.setLivingEP(entity, totalEp);
        TensuraEPCapability.sync(entity);
    }
}
