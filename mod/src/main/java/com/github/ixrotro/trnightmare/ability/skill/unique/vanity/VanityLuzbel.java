package com.github.ixrotro.trnightmare.ability.skill.unique.vanity;

import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;
import com.github.ixrotro.trnightmare.entity.vanity.EgoIncarnateEntity;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.VanityEgo;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellContext;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellDesign;
import com.github.ixrotro.trnightmare.network.play2client.VanityFxPacket;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Luzbel</b>:
 *
 * <ul>
 *   <li><b>Surpass</b> &mdash; a cast whose component set shares enough components with a source the
 *       target holds, or that came from one of the target's skills, surpasses it.</li>
 *   <li><b>Usurpation</b> &mdash; striking a creature whose max EP is <i>at least the wielder's own</i>
 *       sets the {@code luzbelUsurped} flag.</li>
 *   <li><b>Modes 3-5</b> &mdash; the Mirror, the World and the Incarnate.</li>
 *   <li><b>Corruption</b> &mdash; a skill used by someone marked by a Luzbel injector may misfire, locking
 *       that skill and possibly hurting its user.</li>
 *   <li><b>Copy denial</b> &mdash; {@code PLUNDER} against a Luzbel wielder fails and spiritually hurts
 *       the thief.</li>
 * </ul>
 */
public final class VanityLuzbel {
    private VanityLuzbel() {}

    /** Flag set once a cast has usurped a creature with at least the wielder's max EP. */
    public static final String USURPED = "luzbelUsurped";
    /**
     * These are design option keys, written by tag and read back by set and surpasses.
     */
    public static final String OPTION_SET = "vanity_c";
    public static final String OPTION_ORIGIN = "vanity_origin";

    /** Recorded on the vanity INSTANCE: the Mode-3 Mirror window's expiry tick. */
    private static final String TAG_MIRROR = "luzbel_mirror_until";

    private static VanityConfig.LuzbelSettings cfg() { return VanityConfig.get().luzbel; }

    /** The user a cast runs FOR: an incarnation casts for its owner. */
    public static LivingEntity wielder(LivingEntity caster) {
        // An incarnation without an owner acts for itself.
        if (caster instanceof EgoIncarnateEntity inc) {
            LivingEntity owner = inc.owner();
            if (owner != null) return owner;
        }
        return caster;
    }

    // --------------------------------------------------------------- wiring

    public static void register() {
        // a skill activated by someone marked by a Luzbel injector may misfire
        SkillEvents.ACTIVATE_SKILL.register((instance, owner, keyNumber, mode) -> {
            // Returning interruptFalse cancels the activation.
            if (corrupt(instance.get(), owner, mode)) return EventResult.interruptFalse();
            return EventResult.pass();
        });
        // a Luzbel wielder's skills can't be plundered
        TensuraSkillEvents.SKILL_PLUNDER.register((target, owner, steal, skillHolder) -> {
            // Returning interruptFalse cancels the plunder outright.
            if (guards(target, owner)) return EventResult.interruptFalse();
            return EventResult.pass();
        });
        LuzbelWorld.register();
    }

    // --------------------------------------------------------- the signature surpass (on the design)

    /** Persist the chosen set (+ origin) onto the design. */
    public static void tag(SpellDesign design, VanityComponents.Set5 set, String origin) {
        // The set is stored as form|element|effect|power|cost. set() splits on '|' and needs
        // exactly five parts, so components are expected to contain no '|'.
        design.options.put(OPTION_SET, String.join("|", set.form(), set.element(), set.effect(), set.power(), set.cost()));
        // A null or empty origin leaves any earlier origin on the design in place.
        if (origin != null && !origin.isEmpty()) design.options.put(OPTION_ORIGIN, origin);
    }

    @Nullable
    private static VanityComponents.Set5 set(SpellDesign design) {
        String raw = design.options.get(OPTION_SET);
        if (raw == null) return null;
        // The limit of -1 keeps trailing empty fields, so an empty last component still yields
        // five parts. Any other part count means no set.
        String[] p = raw.split("\\|", -1);
        return p.length == 5 ? new VanityComponents.Set5(p[0], p[1], p[2], p[3], p[4]) : null;
    }

    /** How many of the five components two sets share (the parity yardstick). */
    private static int shared(VanityComponents.Set5 a, VanityComponents.Set5 b) {
        int n = 0;
        for (VanityComponents.Category cat : VanityComponents.Category.values()) {
            if (a.get(cat).equals(b.get(cat))) n++;
        }
        return n;
    }

    /**
     * Whether this cast SURPASSES {@code target}: the target holds a skill whose recorded source shares at
     * least the configured number of components with this set &mdash; or whose skill this very manifestation
     * came from. Requires vainglory; never applies to the caster.
     */
    public static boolean surpasses(SpellContext ctx, LivingEntity target) {
        // This requires a Vanity instance with vainglory and a target that is not the caster.
        if (ctx.instance == null || !(ctx.instance.getSkill() instanceof AbstractVanitySkill v) || !v.vainglory() || target == ctx.caster) return false;
        VanityComponents.Set5 set = set(ctx.design);
        if (set == null) return false;
        VanityData me = VanityData.of(ctx.instance);
        String origin = ctx.design.options.get(OPTION_ORIGIN);
        // The configured match count is clamped to 1..5, since a set has only five components.
        int need = Mth.clamp(cfg().surpassMatch, 1, 5);
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            ResourceLocation id = inst.getSkill().getRegistryName();
            if (id == null) continue;
            String sourceId = id.toString();
            // The origin is matched as a "<skill id>#" prefix. A design cribbed from that skill
            // surpasses any holder of it, whatever the components.
            if (origin != null && origin.startsWith(sourceId + "#")) return true; // the very thing it cribbed from
            // At least mode 0 is checked even when the skill reports no modes.
            int modes = Math.max(1, inst.getModes());
            for (int mode = 0; mode < modes; mode++) {
                // Sources are looked up in the caster's own Vanity data, not the target's.
                VanityData.Source src = me.source(VanityData.sourceKey(sourceId, mode));
                if (src != null && shared(src.set(), set) >= need) return true;
            }
        }
        return false;
    }

    /** The configured surpass power (at least 1.0) for a Luzbel; 1.0 otherwise. */
    public static float surpassPower(SpellContext ctx) {
        // Configured values below 1.0 are raised to 1.0, so surpassing never weakens a cast.
        return ctx.instance.getSkill() instanceof AbstractVanitySkill v && v.luzbel()
                ? (float) Math.max(1.0, cfg().surpassPower) : 1.0F;
    }

    /** A struck creature with max EP AT LEAST the wielder's own falls to the USURPATION. */
    public static void usurped(SpellContext ctx, LivingEntity target) {
        // When an incarnation strikes, EP is compared against its owner's.
        LivingEntity wielder = wielder(ctx.caster);
        if (!(ctx.instance.getSkill() instanceof AbstractVanitySkill)) return;
        // Equal max EP is enough to usurp.
        if (EnergyHelper.getMaxEP(target) < EnergyHelper.getMaxEP(wielder)) return;
        VanityData data = VanityData.of(ctx.instance);
        // The flag is set once. Later qualifying hits neither sync nor speak.
        if (data.flag(USURPED)) return;
        data.setFlag(USURPED, true);
        VanityHelper.sync(ctx.instance, wielder);
        VanityEgo.say(wielder, "usurp", target.getDisplayName());
        VanityEgo.admire(wielder);
    }

    // ----------------------------------------------------------------------- the modes

    /** Luzbel's own toll per mode (3-5; 0 for any other). */
    public static double modeCost(int mode) {
        return switch (mode) {
            case 3 -> cfg().mirrorCost;
            case 4 -> cfg().worldCost;
            case 5 -> cfg().incarnateCost;
            default -> 0;
        };
    }

    /** Activates mode 3 (Mirror), 4 (World) or 5 (Incarnate); other modes do nothing here. */
    public static void press(AbstractVanitySkill skill, ManasSkillInstance instance, LivingEntity user, int mode) {
        switch (mode) {
            case 3 -> raiseMirror(instance, user);
            case 4 -> LuzbelWorld.press(skill, instance, user);
            case 5 -> LuzbelIncarnate.press(skill, instance, user);
        }
    }

    // ------------------------------------------------------------------ mode 3: THE MIRROR

    private static void raiseMirror(ManasSkillInstance instance, LivingEntity user) {
        int mode = 3;
        // A cooldown blocks raising unless the instance may ignore it.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(user, mode)) return;
        if (EnergyHelper.isOutOfEnergy(user, 0, cfg().mirrorCost)) return; // no "raised" FX for a drained caster
        long now = user.level().getGameTime();
        // The expiry is an absolute game tick, with a window of at least 1 s. For example, 10 s
        // raised at tick 1000 ends at 1200.
        instance.getOrCreateTag().putLong(TAG_MIRROR, now + Math.max(1, cfg().mirrorWindowSeconds) * 20L);
        instance.setCoolDown(Math.max(0, cfg().mirrorCooldownSeconds), mode);
        instance.markDirty();
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.4F);
        VanityFxPacket.send(user, 6, Math.max(1, cfg().mirrorWindowSeconds) * 20);
        if (user instanceof Player p) p.displayClientMessage(Component.translatable(
                "trnightmare.vanity.luzbel.mirror_raised", cfg().mirrorWindowSeconds).withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * The Mirror STRIKE, for a hit taken while the mirror is raised.
     *
     * @return true if the hit was COUNTERED (blocked and returned as the wielder's own cast)
     */
    public static boolean mirror(AbstractVanitySkill skill, ManasSkillInstance instance, LivingEntity user,
                                 DamageSource source, float amount) {
        CompoundTag tag = instance.getOrCreateTag();
        // The window is inclusive, so a hit on the expiry tick is still countered.
        if (tag.getLong(TAG_MIRROR) < user.level().getGameTime()) return false;
        if (!(source instanceof TensuraDamageSource tds)) return false;
        ManasSkillInstance src = tds.tensura$getAbilityInstance();
        int mode = tds.tensura$getAbilityMode();
        if (src == null || mode < 0 || src.isTemporarySkill() || !(source.getEntity() instanceof LivingEntity attacker) || attacker == user) {
            return false; // unattributed hit: the mirror window isn't spent
        }
        // The window is cleared before the counterstrike, so one raise counters at most one hit.
        tag.remove(TAG_MIRROR); // spent - however the riposte fares
        instance.markDirty();
        VanityComponents.Set5 inferred = VanityInference.fromHit(source, src, mode, user, amount);
        // Mastering first makes sure the source exists, with the inferred set, before the strike.
        VanityLearner.master(user, instance, src, mode, inferred); // seeing it means knowing it
        Component name = VanityLearner.modeName(src, mode);
        VanityCasting.strike(skill, instance, user, attacker, inferred, name.getString(),
                3, Math.max(0.0, cfg().mirrorPower));
        VanityFxPacket.send(user, 6, 1);
        VanityEgo.say(user, "mirror", name);
        return true;
    }

    // --------------------------------------------------------------- corruption & copy denial

    /**
     * INCOMING side: a skill used by {@code owner} MAY misfire when a Luzbel wielder is their injector &mdash;
     * locking that skill for the configured time and possibly hurting them.
     * No Luzbel injector, no corruption.
     */
    private static boolean corrupt(@Nullable ManasSkillInstance used, LivingEntity owner, int mode) {
        // Corruption is only rolled and applied server side.
        if (used == null || owner == null || owner.level().isClientSide()) return false;
        if (used.getSkill() instanceof AbstractVanitySkill) return false; // never corrupt our own workings
        LivingEntity injector = VanityMining.injector(owner);
        // Being one's own injector does not count.
        if (injector == null || injector == owner) return false;
        if (VanityHelper.luzbel(injector) == null) return false;
        // corruptMisfire works as a probability. 0 never misfires, 1 or more always does, and 0.1
        // misfires about one use in ten.
        if (owner.getRandom().nextDouble() >= cfg().corruptMisfire) return false;
        // Only the mode that was activated is locked.
        used.setCoolDown(Math.max(0, cfg().corruptLockSeconds), mode);
        VanityFxPacket.send(owner, 7, 20);
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 0.6F);
        if (owner instanceof Player p) p.displayClientMessage(Component.translatable(
                "trnightmare.vanity.luzbel.corrupted").withStyle(ChatFormatting.DARK_RED), true);
        // optional backfire: magic damage of a configured share of max health (at least 1)
        if (owner.getRandom().nextDouble() < cfg().corruptBackfire) {
            // The backfire is at least 1. For example, 40 max health with a share of 0.1 deals 4.
            owner.hurt(owner.level().damageSources().magic(),
                    (float) Math.max(1.0, owner.getMaxHealth() * cfg().corruptBackfireHealth));
        }
        // Only about a quarter of misfires are voiced by the injector.
        if (owner.getRandom().nextFloat() < 0.25F) VanityEgo.say(injector, "corrupt", owner.getDisplayName());
        return true;
    }

    /**
     * OUTGOING side: {@code PLUNDER} against a Luzbel wielder steals nothing and spiritually hurts the
     * would-be thief.
     */
    private static boolean guards(Object target, Object owner) {
        // Non-living targets and client-side calls are let through.
        if (!(target instanceof LivingEntity live) || live.level().isClientSide()) return false;
        // Plundering oneself is allowed.
        if (owner == live || VanityHelper.luzbel(live) == null) return false;
        // A non-living plunderer is still refused, just not hurt.
        if (owner instanceof LivingEntity thief) {
            distort(thief, live);
            CompoundTag pTag = live.getPersistentData();
            long now = live.level().getGameTime();
            // The thief line plays at most once per 200 ticks (10 s) per wielder. The timestamp
            // lives in persistent data.
            if (now - pTag.getLong(THIEF_LINE) > 200L) {
                pTag.putLong(THIEF_LINE, now);
                VanityEgo.say(live, "thief", thief.getDisplayName());
            }
        }
        return true; // the whole repertoire is off-limits, not some of it
    }

    private static final String THIEF_LINE = "trnLuzbelThiefLine";

    /** Spiritual damage to the thief. */
    private static void distort(LivingEntity thief, LivingEntity luzbel) {
        // A negative configured damage is clamped to zero.
        TensuraDamageHelper.directSpiritualHurt(thief, luzbel, (float) Math.max(0.0, cfg().thiefSpiritualDamage));
    }
}
