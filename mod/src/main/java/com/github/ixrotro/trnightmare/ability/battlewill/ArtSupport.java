package com.github.ixrotro.trnightmare.ability.battlewill;

import com.github.ixrotro.trnightmare.ability.skill.unique.reprisal.ReprisalCombat;
import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillArtsConfig;
import com.github.ixrotro.trnightmare.network.play2client.BattlewillArtFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.PlayClipPacket;
import com.github.ixrotro.trnightmare.network.play2client.StopClipPacket;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.data.TensuraEntityTags;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Small helpers shared by the combat arts. */
public final class ArtSupport {

    // Animation clip names.
    public static final String CLIP_MOONLESS_SHEATH = "moonless_draw_sheath";
    public static final String CLIP_MOONLESS_SLASH = "moonless_draw_slash";
    public static final String CLIP_RISING_DRAGON = "rising_dragon";
    public static final String CLIP_THOUSAND_LOOP = "thousand_cuts_loop";
    public static final String CLIP_THOUSAND_FINISH = "thousand_cuts_finisher";
    public static final String CLIP_SWALLOW_THROW = "swallow_throw";
    public static final String CLIP_SWALLOW_CATCH = "swallow_catch";
    public static final String CLIP_SKY_TUCK = "sky_walk_tuck";
    public static final String CLIP_PRESENCE = "presence_stance";
    /**
     * Parallel to CLIP_STYLE_STRIKE: index i of each array is the same style, so reorder or extend
     * both arrays together.
     */
    public static final String[] CLIP_STYLE_IDLE = {"style_fortress_idle", "style_gale_idle", "style_drunken_idle"};
    public static final String[] CLIP_STYLE_STRIKE = {"style_fortress_strike", "style_gale_strike", "style_drunken_strike"};

    private ArtSupport() {}

    /** Fallback used when the config is not registered. */
    private static final class Fallback {
        /**
         * Held in a nested class so this default config is only built the first time the fallback
         * is actually used.
         */
        static final NightmareBattlewillArtsConfig CFG = new NightmareBattlewillArtsConfig();
    }

    /**
     * Reads the registry on every call rather than caching, so a config registered later replaces
     * the fallback.
     */
    public static NightmareBattlewillArtsConfig cfg() {
        NightmareBattlewillArtsConfig c = ConfigRegistry.getConfig(NightmareBattlewillArtsConfig.class);
        return c != null ? c : Fallback.CFG;
    }

    /** Icon texture for a battlewill art. */
    public static ResourceLocation icon(String name) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/battlewill/" + name + ".png");
    }

    public static double attack(LivingEntity e) {
        AttributeInstance a = e.getAttribute(Attributes.ATTACK_DAMAGE);
        // Entities without an attack attribute count as 0 attack instead of failing.
        return a == null ? 0 : a.getValue();
    }

    public static boolean isBoss(LivingEntity e) {
        return ReprisalCombat.isBoss(e);
    }

    /** Entities that should not be pushed/pulled by forced-movement effects. */
    public static boolean noForcedMove(LivingEntity e) {
        return e.getType().is(TensuraEntityTags.NO_FORCED_MOVE);
    }

    /** Directional AoE filter: skip the caster, the dead, spectators, allies, and the caster's own summons. */
    public static boolean validTarget(LivingEntity caster, LivingEntity target) {
        if (target == caster || !target.isAlive() || target.isSpectator()) return false;
        // Ally check in both directions.
        if (target.isAlliedTo(caster) || caster.isAlliedTo(target)) return false;
        // Skip entities owned by the caster.
        if (target instanceof OwnableEntity ownable) {
            // An unowned entity has a null owner UUID and stays a valid target.
            if (ownable.getOwnerUUID() != null && ownable.getOwnerUUID().equals(caster.getUUID())) return false;
        }
        return true;
    }

    /** A damage source is the caster's own melee attack. */
    public static boolean isMelee(DamageSource src, LivingEntity owner) {
        // The caster must be both the causing and the direct entity, so hits from projectiles or
        // other entities acting for the caster are not melee.
        if (src.getEntity() != owner || src.getDirectEntity() != owner) return false;
        return src.is(DamageTypes.PLAYER_ATTACK) || src.is(DamageTypes.MOB_ATTACK);
    }

    /** Ask tracking clients to play / stop a one-shot animation on the caster. Server-only. */
    public static void playClip(LivingEntity e, String clip) { playClip(e, clip, 0); }

    public static void playClip(LivingEntity e, String clip, int maxFrames) {
        // Does nothing on the client. The packet goes to every player tracking the entity, and to
        // the entity itself if it is a player.
        if (e.level().isClientSide()) return;
        // The current game time goes with the clip so every receiver gets the same start tick. The
        // short overload passes 0 for maxFrames.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(e,
                new PlayClipPacket(e.getId(), clip, e.level().getGameTime(), maxFrames));
    }

    public static void stopClip(LivingEntity e, String clip) {
        if (e.level().isClientSide()) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(e, new StopClipPacket(e.getId(), clip));
    }

    /** Ask tracking clients to spawn an art-FX shape (see {@link BattlewillArtFxPacket} kinds). Server-only. */
    public static void fx(LivingEntity e, int kind, Vec3 setA, Vec3 setB, Vec3 setC,
                          float r, float g, int count) {
        if (e.level().isClientSide()) return;
        // A single random seed is drawn here and sent to every receiver.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(e, new BattlewillArtFxPacket(
                kind, e.getId(), setA, setB, setC, r, g, count, e.level().getGameTime(), e.getRandom().nextLong()));
    }

    /** Shorter form with two points and one value. */
    public static void fx(LivingEntity e, int kind, Vec3 primary, Vec3 direction, float r) {
        // The third point is zero, and g and count are 0.
        fx(e, kind, primary, direction, Vec3.ZERO, r, 0, 0);
    }

    /** Set a named transient attribute modifier to exactly the given value (0 removes it).
     *  Only touches the instance when the modifier actually needs to change, so this is cheap
     *  to call every tick.
     */
    public static void transientModifier(LivingEntity e, Holder<Attribute> attr, ResourceLocation id,
                                         double value, AttributeModifier.Operation op) {
        AttributeInstance ins = e.getAttribute(attr);
        if (ins == null) return;
        AttributeModifier existing = ins.getModifier(id);
        // Exact double comparison: any difference in amount or operation causes the modifier to be
        // rebuilt.
        if (existing != null && existing.amount() == value && existing.operation() == op) return; // already correct
        // Removed before re-adding because an attribute instance rejects a second modifier under
        // an id it already holds.
        ins.removeModifier(id);
        // A zero value ends with the modifier removed and not re-added.
        if (value != 0) ins.addTransientModifier(new AttributeModifier(id, value, op));
    }

    public static void removeModifier(LivingEntity e, Holder<Attribute> attr, ResourceLocation id) {
        AttributeInstance ins = e.getAttribute(attr);
        if (ins != null && ins.getModifier(id) != null) ins.removeModifier(id);
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }
}
