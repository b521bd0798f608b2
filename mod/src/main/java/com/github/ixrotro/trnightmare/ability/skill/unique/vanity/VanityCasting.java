package com.github.ixrotro.trnightmare.ability.skill.unique.vanity;

import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.VanityEgo;
import com.github.ixrotro.trnightmare.feature.spellcraft.CompiledSpell;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellCompiler;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellContext;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellDesign;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellElement;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellExecutor;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellTechnique;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellTechniques;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellVisual;
import com.github.ixrotro.trnightmare.network.play2client.VanityFxPacket;
import com.github.ixrotro.trnightmare.registry.magic.MiscMagics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Turns a stored Vanity design into a live spell: rebuilds and prices it on the caster that is
 * actually casting, pays its fuel, rolls backfire/misfire, and fires it through {@link SpellExecutor}.
 * Held forms (streams, counters, signatures) are tracked per entity while the key is held.
 */
public final class VanityCasting {

    private VanityCasting() {}

    /**
     * A spell built and priced on THIS caster.
     *
     * @param signature the signature shape {@link VanitySignatures} resolved for a SIGNATURE form, or null
     * @param bloodShare the max-health fraction this spell takes when paid in BLOOD
     * @param radiant whether the Luzbel radiant boost was applied to this spell
     */
    public record Prepared(SpellDesign design, CompiledSpell spell, VanityComponents.Instability instability,
                           VanityComponents.Cost payment, int output, @org.jetbrains.annotations.Nullable VanitySignatures.Shape signature,
                           double bloodShare, boolean radiant) {

        /** The risk factor of this spell's output %, scaling its backfire chance. */
        public double risk() {
            return VanityDesign.outputRisk(output);
        }

        /** Magicules drawn - the whole cost when the fuel pays in magicules. */
        public double magiculeCost() {
            return payment.magicules() ? spell.cost : 0;
        }

        /** Aura drawn - a configured fraction of the cost, for an AURA-fuelled spell only. */
        public double auraCost() {
            // The aura cost is rounded and never below 1 once the fuel is AURA.
            return payment == VanityComponents.Cost.AURA
                    ? Math.max(1, Math.round(spell.cost * VanityConfig.get().auraCostRatio)) : 0;
        }

        /** Fraction of MAX HEALTH bled out - the toll of a BLOOD-fuelled spell, already scaled. */
        public double healthShare() {
            return payment == VanityComponents.Cost.BLOOD ? bloodShare : 0;
        }

        /** The signature SHAPE to fire, or null when this isn't a SIGNATURE form. */
        public @org.jetbrains.annotations.Nullable VanitySignatures.Shape signature() {
            return signature;
        }
    }

    /**
     * Rebuild the spell from its stored component set and style design, compile it for this caster,
     * then scale its power, cost and cooldown by tier, instability, fuel, output % and signature.
     */
    public static Prepared prepare(VanityTier tier, boolean mastered, VanityModes.Entry entry) {
        CompoundTag t = entry.tag();
        VanityComponents.Set5 set = VanityComponents.Set5.load(t.getCompound("c"));
        String name = t.getString("name");
        VanityDesign style = VanityDesign.load(t.getCompound("d"), set.formValue());

        // A blank stored name falls back to "Vanitas".
        SpellDesign d = VanityComponents.design(set, name.isBlank() ? "Vanitas" : name);
        VanityLuzbel.tag(d, set, t.getString("origin"));
        style.applyModifiers(d, set);
        style.applyVisual(d);
        d.lookExtras.merge(style.lookExtras());

        CompiledSpell spell = SpellCompiler.compile(d, mastered);
        spell.spellcraft = false;
        // Floored at 1 so the costScale division further down can never divide by zero.
        double baseCost = Math.max(1.0, spell.cost); // the compiled cost before any Vanity scaling
        if (set.formValue() == VanityComponents.Form.STRIKE) {
            // The STRIKE radius is set before the stat and form passes and the radiant growth. For
            // example, level 2 and size 1 give 1.6.
            spell.radius = (1.2f + 0.2f * d.level) * spell.size;
        }

        style.applyStats(spell);
        style.applyForm(spell, set.formValue(), tier.vainglory());
        VanityComponents.Instability instability = style.instability(set, tier.vainglory());

        VanityConfig cfg = VanityConfig.get();
        double power = tier.powerScale() * instability.multiplier(cfg.instabilityPowerBonus);
        if (t.getBoolean("mod")) power *= cfg.vainglory.modificationPowerScale; // a modified spell is hotter
        if (set.costValue() == VanityComponents.Cost.BLOOD) power *= cfg.bloodPowerBonus; // the drawn blood lends strength
        if (set.costValue() == VanityComponents.Cost.LIGHT && mastered) power *= cfg.lightMasteredPower;
        // Luzbel's RADIANT boost: a sufficiently unstable spell hits harder and grows
        boolean radiant = tier.luzbel() && instability.score() >= cfg.luzbel.radiantInstability;
        if (radiant) {
            power *= cfg.luzbel.radiantPower;
            spell.size *= (float) cfg.luzbel.radiantSize;
            spell.radius *= (float) cfg.luzbel.radiantSize;
        }
        // a SPELL-kind entry keeps a (scaled) chant and its own power scale; every other kind fires without a chant
        if (entry.kind() == VanityModes.Kind.SPELL) {
            power *= cfg.vainglory.spellPowerScale;
            spell.chantSeconds *= (float) cfg.vainglory.spellChantScale;
        } else {
            spell.chantSeconds = 0;
        }
        // Outside Vainglory the output is always 100, so the output power factor is skipped.
        int out = tier.vainglory() ? style.outputPercent() : 100; // only Vainglory tunes the output %
        if (out != 100) power *= VanityDesign.outputPower(out);
        VanitySignatures.Shape sig = null;
        double sigCost = 1.0;
        if (set.formValue() == VanityComponents.Form.SIGNATURE) {
            sig = VanitySignatures.shape(style, set, tier.vainglory());
            power *= cfg.signatures.powerScale;
            sigCost = Math.max(0, cfg.signatures.costMultiplier);
        }
        // All power factors above are gathered into one multiplier and applied to the spell once.
        spell.power *= (float) power;

        // how much the spell's cost grew over its base, used to scale the blood toll below
        double costScale = spell.cost / baseCost * VanityDesign.outputCost(out) * sigCost;
        // The final cost is rounded and never below 1.
        spell.cost = Math.max(1.0, Math.round(spell.cost * cfg.castCostMultiplier * VanityDesign.outputCost(out) * sigCost));
        double cd = spell.cooldown * cfg.castCooldownMultiplier;
        // SWIFT shortens the cooldown of every kind but SPELL, before the 0.5s floor
        if (set.costValue() == VanityComponents.Cost.SWIFT && entry.kind() != VanityModes.Kind.SPELL) {
            cd *= Math.max(0, cfg.swiftCooldownScale);
        }
        // The 0.5s floor also applies when SWIFT scales the cooldown to zero.
        spell.cooldown = (float) Math.max(0.5, cd);

        // the BLOOD toll: a power-scaled slice of max health, grown with the cost scaling and capped
        double raw = Math.max(0, cfg.bloodHealthCost) * set.powerValue() / 3.0;
        // The toll is a fraction of max health, floored at 0 and capped by bloodHealthCap. For
        // example, bloodHealthCost 0.1 with power value 3 gives raw 0.1, which a costScale of 1.8
        // grows to 0.18 before the cap.
        double bloodShare = Math.min(Math.max(0, cfg.bloodHealthCap), raw * Math.max(1.0, costScale));
        return new Prepared(d, spell, instability, set.costValue(), out, sig, bloodShare, radiant);
    }

    /** Whether this caster may cast this entry at its current tier. */
    public static boolean allowed(VanityTier tier, LivingEntity caster, VanityModes.Entry entry) {
        VanityComponents.Set5 set = VanityComponents.Set5.load(entry.tag().getCompound("c"));
        // a SIGNATURE form whose signature isn't known can't be cast
        if (set.formValue() == VanityComponents.Form.SIGNATURE
                && VanitySignatures.byForm(set.form()) == null) return false;
        // a SPELL-kind entry can't use a held form
        if (entry.kind() == VanityModes.Kind.SPELL && set.formValue().held()) {
            if (caster instanceof Player p)
                p.displayClientMessage(Component.translatable("trnightmare.vanity.error.spell_held")
                        .withStyle(ChatFormatting.RED), true);
            return false;
        }
        if (!tier.vainglory() && VanityComponents.vaingloryOnly(set.form())) {
            if (caster instanceof Player p)
                p.displayClientMessage(Component.translatable("trnightmare.vanity.vainglory_only")
                        .withStyle(ChatFormatting.RED), true);
            return false;
        }
        return true;
    }

    /**
     * Scroll-tune the OUTPUT % of the entry in {@code mode} by one step in the scroll's direction,
     * written straight back to the mode tag and synced. Only a Vainglory skill tunes it.
     */
    public static void scrollOutput(AbstractVanitySkill skill, ManasSkillInstance skillInstance, LivingEntity player,
                                    int mode, double scrollDelta) {
        if (!player.level().isClientSide() && skill.vainglory() && scrollDelta != 0.0) {
            VanityModes.Entry e = VanityModes.entry(skillInstance, mode);
            // CUSTOM entries have no output to tune.
            if (e == null || e.kind() == VanityModes.Kind.CUSTOM) return;
            CompoundTag t = e.tag();
            VanityComponents.Set5 set = VanityComponents.Set5.load(t.getCompound("c"));
            VanityDesign d = VanityDesign.load(t.getCompound("d"), set.formValue());
            int before = d.get(VanityDesign.Param.OUTPUT);
            // Each scroll moves the output one step, whatever the size of the delta; only its sign
            // counts.
            d.set(VanityDesign.Param.OUTPUT, before + (scrollDelta > 0 ? 1 : -1));
            // The tag is written and synced only when the value actually moved, as it may not at a
            // limit. The readout shows either way.
            if (d.get(VanityDesign.Param.OUTPUT) != before) {
                VanityData.putDesign(t, d);
                VanityHelper.sync(skillInstance, player);
            }
            readout(player, d.outputPercent());
        }
    }

    /** Show the output % with its power and risk factors, colored by how far it is pushed. */
    public static void readout(LivingEntity player, int output) {
        if (!(player instanceof Player p)) return;
        // At 175 and up it shows dark red, from 120 to 174 gold, below 100 aqua, and from 100 to
        // 119 dark aqua.
        net.minecraft.ChatFormatting c = output >= 175 ? net.minecraft.ChatFormatting.DARK_RED
                : output >= 120 ? net.minecraft.ChatFormatting.GOLD
                : output < 100 ? net.minecraft.ChatFormatting.AQUA : net.minecraft.ChatFormatting.DARK_AQUA;
        p.displayClientMessage(Component.translatable("trnightmare.vanity.output.readout",
                output, SkillUtils.ROUND_DOUBLE.format(VanityDesign.outputPower(output)),
                SkillUtils.ROUND_DOUBLE.format(VanityDesign.outputRisk(output))).withStyle(c), true);
    }

    /** The build's preview: tier from the live skill instance, then {@link #prepare}. */
    public static Prepared preview(ManasSkillInstance instance, LivingEntity player, VanityModes.Entry entry) {
        boolean mastered = instance.isMastered(player);
        // The tier comes from the instance's skill flags; any skill other than AbstractVanitySkill
        // previews with both flags false.
        boolean vainglory = instance.getSkill() instanceof AbstractVanitySkill s && s.vainglory();
        boolean luzbel = instance.getSkill() instanceof AbstractVanitySkill s1 && s1.luzbel();
        return prepare(VanityTier.of(vainglory, luzbel, mastered), mastered, entry);
    }

    /** Pay the spell's price up front: free inside {@link LuzbelWorld}'s free casting, health for
     *  BLOOD (refused below the reserve), otherwise aura and magicules. */
    private static boolean pay(LivingEntity player, Prepared prepared) {
        if (LuzbelWorld.freeCasting(player)) return true;
        if (prepared.payment() == VanityComponents.Cost.BLOOD) {
            // A caster with infinite materials skips the bleed entirely.
            if (player.hasInfiniteMaterials()) return true;
            float bleed = (float) (player.getMaxHealth() * prepared.healthShare());
            // the bleed may never take the caster below the reserve health
            if (player.getHealth() - bleed < Math.max(1.0, VanityConfig.get().bloodReserveHealth)) {
                if (player instanceof Player p)
                    p.displayClientMessage(Component.translatable("trnightmare.vanity.blood_low")
                            .withStyle(ChatFormatting.RED), true);
                return false;
            }
            player.setHealth(player.getHealth() - bleed);
            return true;
        }
        // The cast goes ahead only when EnergyHelper does not report the caster out of energy for
        // the aura and magicule costs.
        return !EnergyHelper.isOutOfEnergy(player, prepared.auraCost(), prepared.magiculeCost());
    }

    /**
     * A spell carrying {@link SpellElement#CHAOS} rolls a concrete element at cast time: from the
     * caster's unlocked elements when configured, otherwise (or when none qualify) from the plain chaos
     * pool. The stored style's look is then re-applied over the rolled element's defaults.
     */
    private static void resolveChaos(ManasSkillInstance instance, LivingEntity player,
                                     VanityModes.Entry entry, Prepared prepared, boolean vainglory) {
        SpellDesign d = prepared.design();
        if (d.element != SpellElement.CHAOS) return;
        List<SpellElement> pool = new ArrayList<>();
        if (VanityConfig.get().chaosFromUnlocked) {
            for (String id : VanityData.of(instance)
                    .available(VanityComponents.Category.ELEMENT, vainglory, null)) {
                // Unknown ids fall back to CHAOS and are skipped, as is CHAOS itself, so an
                // unlocked pool never rolls CHAOS again.
                SpellElement k = SpellElement.byId(id, SpellElement.CHAOS);
                if (k != SpellElement.CHAOS) pool.add(k);
            }
        }
        // With no qualifying unlocked element, the draw comes from the plain chaos pool instead.
        if (pool.isEmpty()) pool = SpellElement.chaosPool();
        SpellElement drawn = pool.get(player.getRandom().nextInt(pool.size()));
        d.element = drawn;
        d.visual = SpellVisual.defaults(drawn);
        CompoundTag t = entry.tag();
        // The stored style's look is applied after the rolled element's defaults, so the style
        // wins where it sets something.
        VanityDesign.load(t.getCompound("d"), VanityComponents.Set5.load(t.getCompound("c")).formValue())
                .applyVisual(d);
    }

    /** The instant cast: check cooldown and tier, prepare, pay, roll chaos, fire. */
    public static void cast(AbstractVanitySkill skill, ManasSkillInstance instance, LivingEntity player,
                            int mode, VanityModes.Entry entry) {
        if (!(player.level() instanceof ServerLevel level)) return;
        // A cooldown blocks the cast unless the instance lets this caster ignore it; the same
        // check guards chant, release and begin.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(player, mode)) return;
        VanityTier tier = skill.tier(instance, player);
        if (!allowed(tier, player, entry)) return;
        Prepared prepared = prepare(tier, instance.isMastered(player), entry);
        if (!pay(player, prepared)) return;
        // Chaos is rolled after pricing and payment. The compiled spell, and so its cost, stays
        // the one built for the CHAOS design; only the design's element and look change.
        resolveChaos(instance, player, entry, prepared, tier.vainglory());
        fire(level, instance, player, mode, tier, prepared);
    }

    /** A chant tick: every 4 ticks shows the player the cast-time progress, or that the spell is ready. */
    public static boolean chant(AbstractVanitySkill skill, ManasSkillInstance instance, LivingEntity player,
                                int mode, VanityModes.Entry entry, int heldTicks) {
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(player, mode)) return false;
        // The progress readout refreshes every 4 ticks and only for players; seconds are ticks
        // divided by 20.
        if (heldTicks % 4 == 0 && player instanceof Player p) {
            Prepared prepared = prepare(skill.tier(instance, player), instance.isMastered(player), entry);
            int chant = prepared.spell().chantTicks();
            if (heldTicks < chant) {
                p.displayClientMessage(Component.translatable("tensura.magic.cast_time.max",
                        SkillUtils.ROUND_DOUBLE.format(heldTicks / 20.0f),
                        SkillUtils.ROUND_DOUBLE.format(chant / 20.0f)).withStyle(ChatFormatting.LIGHT_PURPLE), true);
            } else {
                p.displayClientMessage(Component.translatable("trnightmare.spellcraft.ready",
                        entry.tag().getString("name")).withStyle(ChatFormatting.AQUA), true);
            }
        }
        // Past the cooldown check the chant always continues; the chant time itself is enforced on
        // release.
        return true;
    }

    /** The chanted cast on release: fires only when held at least the spell's chant time. */
    public static void release(AbstractVanitySkill skill, ManasSkillInstance instance, LivingEntity player,
                               int mode, VanityModes.Entry entry, int heldTicks) {
        if (!(player.level() instanceof ServerLevel level)) return;
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(player, mode)) return;
        VanityTier tier = skill.tier(instance, player);
        if (!allowed(tier, player, entry)) return;
        Prepared prepared = prepare(tier, instance.isMastered(player), entry);
        // The chant is checked after prepare because the chant time depends on the tier and the
        // SPELL chant scale. It is checked before pay, so an early release costs nothing.
        if (heldTicks < prepared.spell().chantTicks()) return;
        if (!pay(player, prepared)) return;
        resolveChaos(instance, player, entry, prepared, tier.vainglory());
        fire(level, instance, player, mode, tier, prepared);
    }

    /** Start the cooldown, roll for backfire/misfire, then loose the spell (or its signature) and credit mastery. */
    private static void fire(ServerLevel level, ManasSkillInstance instance, LivingEntity player, int mode,
                             VanityTier tier, Prepared prepared) {
        CompiledSpell spell = prepared.spell();
        // The cooldown starts before the stability roll, so a backfire or misfire still costs the
        // full cooldown.
        instance.setCoolDown(spell.cooldownSeconds(), mode);
        player.swing(InteractionHand.MAIN_HAND, true);
        if (!stable(level, player, tier, prepared)) return;
        SpellContext ctx = context(level, instance, player, mode, prepared);
        if (prepared.signature() != null) VanitySignatures.instant(ctx, prepared.signature());
        else SpellExecutor.cast(ctx);
        SpellExecutor.playCast(ctx, 1.0f);
        if (prepared.radiant()) VanityFxPacket.send(player, 5, 30);
        if (prepared.output() != 100) readout(player, prepared.output());
        instance.addMasteryPoint(player);
        instance.markDirty();
    }

    /** Ticks without a confirming beat after which a hold is treated as abandoned. */
    private static final int HOLD_STALE = 10;

    /** A held form in progress for one entity. */
    private static final class Hold {
        private final SpellContext ctx;
        private final Prepared prepared;
        private final int mode;
        private final long started;
        private long seen;                    // last tick the hold was confirmed
        @org.jetbrains.annotations.Nullable private VanitySignatures.Core core; // the living signature, if any
        private int charge = 1;               // the current charge level (1..maxCharge)
        private boolean starved;              // an upkeep couldn't be paid - the charge stopped growing

        private Hold(SpellContext ctx, Prepared prepared, int mode, long started) {
            this.ctx = ctx;
            this.prepared = prepared;
            this.mode = mode;
            this.started = started;
            seen = started;
        }
    }

    /**
     * At most one hold per entity, keyed by UUID. Entries leave through endHold or drop.
     */
    private static final Map<java.util.UUID, Hold> HOLDS = new HashMap<>();

    /** Whether this entry is cast by holding: any non-SPELL kind whose form is a held one. */
    public static boolean isHeld(VanityModes.Entry entry) {
        return entry.kind() != VanityModes.Kind.SPELL
                && VanityComponents.Set5.load(entry.tag().getCompound("c")).formValue().held();
    }

    /**
     * One tick of a held form. The first beat opens the hold (paying and rolling like a cast); later
     * beats keep it alive. A signature charges up; a counter or stream pulses once per channel
     * interval, paying an upkeep each time, until its tick limit or until the upkeep can't be paid.
     * Returns whether the hold continues.
     */
    public static boolean hold(AbstractVanitySkill skill, ManasSkillInstance instance, LivingEntity player,
                               int mode, VanityModes.Entry entry, int heldTicks) {
        // On the client nothing is tracked, and true keeps the hold going.
        if (!(player.level() instanceof ServerLevel level)) return true;
        long now = level.getGameTime();
        Hold h = HOLDS.get(player.getUUID());
        if (h != null && (h.mode != mode || h.ctx.level != level || h.ctx.instance != instance
                || now - h.seen > HOLD_STALE)) {
            // the mode, level or instance changed, or the hold went stale - end it and open fresh below
            endHold(player, h, false);
            h = null;
        }
        if (h == null) {
            if (heldTicks > 1) return false; // only the first beat may open a hold
            h = begin(skill, instance, player, mode, entry, level);
            if (h == null) return false;
            HOLDS.put(player.getUUID(), h);
            // A pulse hold fires its first pulse on the opening beat, because the channel check
            // below needs ticks above 0 and the opening beat is tick 0.
            if (h.core == null) pulse(h);
        }
        h.seen = now;
        // Ticks since the hold opened; 0 on the opening beat.
        long ticks = now - h.started;
        if (h.core != null) return charge(player, h, ticks);
        CompiledSpell spell = h.ctx.spell;
        VanityConfig cfg = VanityConfig.get();
        boolean counter = counter(h);
        // A counter is bounded by its charges and any other pulse hold by coneMaxTicks, both
        // floored at 1. The hold also ends once the caster dies.
        if (ticks <= Math.max(1, counter ? spell.charges : cfg.forms.coneMaxTicks) && player.isAlive()) {
            // Pulses fall on exact multiples of the channel interval; the floor of 1 keeps the
            // modulo from dividing by zero.
            if (ticks > 0 && ticks % Math.max(1, spell.channel) == 0) {
                // A failed upkeep ends the hold through endHold, so the cooldown and mastery
                // credit still apply.
                if (!drain(player, h.prepared, counter ? cfg.forms.counterDrainRatio : cfg.forms.coneDrainRatio)) {
                    endHold(player, h, false);
                    return false;
                }
                pulse(h);
            }
            return true;
        }
        endHold(player, h, false);
        return false;
    }

    /**
     * A SIGNATURE charge beat: derive the level from how long the hold has lasted, pay one upkeep if
     * it climbed (starving quietly when it can't), and push the level into the living signature. Ends
     * the hold when the caster or signature died, and releases it after an overhold.
     */
    private static boolean charge(LivingEntity player, Hold h, long ticks) {
        VanitySignatures.Shape sig = h.prepared.signature();
        // The hold ends without release if the shape or core is missing, or the caster or core has
        // died.
        if (sig == null || h.core == null || !player.isAlive() || !h.core.alive()) {
            endHold(player, h, false);
            return false;
        }
        VanityConfig.SignatureSettings cfg = VanityConfig.get().signatures;
        int per = Math.max(1, cfg.chargeTicksPerLevel);
        // The level climbs one step per chargeTicksPerLevel, capped at maxCharge. For example, 20
        // ticks per level at tick 45 gives 1 + 2 = 3.
        int next = (int) Math.min(sig.maxCharge(), 1 + ticks / per);
        // One upkeep pays for the whole climb, even when a late beat skips several levels at once.
        // After one failed upkeep no further upkeep is tried, and the level stays where it is.
        if (next > h.charge && !h.starved) {
            if (drain(player, h.prepared, cfg.chargeDrainRatio)) h.charge = next;
            else h.starved = true; // the charge freezes where it stands
        }
        h.core.charge(h.charge);
        // The charge readout refreshes every 4 ticks and only for players. It shows light purple
        // at full charge and gray once starved.
        if (ticks % 4 == 0 && player instanceof Player p) {
            ChatFormatting c = h.charge >= sig.maxCharge() ? ChatFormatting.LIGHT_PURPLE
                    : h.starved ? ChatFormatting.GRAY : ChatFormatting.DARK_PURPLE;
            p.displayClientMessage(Component.translatable("trnightmare.vanity.signature.charge",
                    h.charge, sig.maxCharge(), SkillUtils.ROUND_DOUBLE.format(sig.scale(h.charge) * 100f))
                    .withStyle(c), true);
        }
        // Overhold limit: with maxCharge 5, 20 ticks per level and overholdTicks 40, the signature
        // releases itself once the hold passes tick 140.
        if (ticks > (long) sig.maxCharge() * per + Math.max(0, cfg.overholdTicks)) {
            endHold(player, h, true); // held too long - the signature fires on its own
            return false;
        }
        return true;
    }

    /** The key was let go: end the hold and release a standing signature. */
    public static void letGo(LivingEntity player) {
        Hold h = HOLDS.get(player.getUUID());
        if (h != null) endHold(player, h, true);
    }

    /** Discard a hold without releasing anything or charging a cooldown, and close any counter window. */
    public static void drop(LivingEntity player) {
        // Unlike endHold, this starts no cooldown and credits no mastery.
        Hold h = HOLDS.remove(player.getUUID());
        if (h != null && h.core != null) h.core.cancel();
        // The counter window is closed even when no hold was stored.
        SpellTechniques.closeCounter(player);
    }

    /** Whether the held spell uses the COUNTER technique. */
    private static boolean counter(Hold h) {
        return h.ctx.design.technique == SpellTechnique.COUNTER;
    }

    /** Open a hold: check, prepare, pay and roll like a cast, then open a counter window or start the
     *  signature. Null when something refused; a failed roll still starts the cooldown. */
    @org.jetbrains.annotations.Nullable
    private static Hold begin(AbstractVanitySkill skill, ManasSkillInstance instance, LivingEntity player,
                              int mode, VanityModes.Entry entry, ServerLevel level) {
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(player, mode)) return null;
        VanityTier tier = skill.tier(instance, player);
        if (!allowed(tier, player, entry)) return null;
        Prepared prepared = prepare(tier, instance.isMastered(player), entry);
        if (!pay(player, prepared)) return null;
        resolveChaos(instance, player, entry, prepared, tier.vainglory());
        player.swing(InteractionHand.MAIN_HAND, true);
        // A failed opening roll still starts the cooldown, but it credits no mastery and leaves no
        // hold behind.
        if (!stable(level, player, tier, prepared)) {
            instance.setCoolDown(prepared.spell().cooldownSeconds(), mode);
            return null;
        }
        SpellContext ctx = context(level, instance, player, mode, prepared);
        SpellExecutor.playCast(ctx, 1.0f);
        if (prepared.radiant()) VanityFxPacket.send(player, 5, 30);
        if (prepared.output() != 100) readout(player, prepared.output());
        if (ctx.design.technique == SpellTechnique.COUNTER) {
            // The counter window is opened 10 longer than the charges that bound the counter hold
            // in hold().
            SpellTechniques.openCounter(ctx, ctx.spell.charges + 10);
        }
        Hold hold = new Hold(ctx, prepared, mode, level.getGameTime());
        VanitySignatures.Adapter seal = VanitySignatures.get(ctx.design.signature);
        // A living core starts only when both the shape and its adapter exist. Otherwise core
        // stays null and the hold runs as a pulse hold.
        if (prepared.signature() != null && seal != null) {
            hold.core = seal.start().apply(ctx, prepared.signature());
            hold.core.charge(hold.charge);
        }
        return hold;
    }

    /** One beat of a standing hold: a counter ping for an open counter, otherwise one channel pulse. */
    private static void pulse(Hold h) {
        if (counter(h)) { SpellTechniques.counterPing(h.ctx); return; }
        SpellContext pulse = h.ctx.withPower(h.ctx.spell.channelPower);
        SpellExecutor.cast(pulse);
    }

    /** Detach the hold and close what it opened. {@code fire} says whether a standing signature is
     *  released (if the caster and signature still live) rather than cancelled. Always starts the
     *  cooldown and credits mastery. */
    private static void endHold(LivingEntity player, Hold h, boolean fire) {
        // The entry is removed only while it still points at this hold, so ending an old hold
        // never detaches a newer one stored for the same entity.
        if (HOLDS.get(player.getUUID()) == h) HOLDS.remove(player.getUUID());
        if (counter(h)) SpellTechniques.closeCounter(player);
        if (h.core != null && h.prepared.signature() != null) {
            if (fire && player.isAlive() && h.core.alive()) {
                VanitySignatures.release(h.ctx, h.core, h.prepared.signature(), h.charge);
                h.ctx.level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        TensuraSoundEvents.GENERIC_CAST.get(), TensuraSkill.ABILITY_SOUND, 1.0f, 0.6f);
            } else h.core.cancel();
        }
        // Every end path starts the cooldown and credits mastery, whether the hold was released,
        // cancelled, starved or went stale.
        h.ctx.instance.setCoolDown(h.prepared.spell().cooldownSeconds(), h.mode);
        h.ctx.instance.addMasteryPoint(player);
        h.ctx.instance.markDirty();
    }

    /**
     * Pay one upkeep: {@code mult} times the opening price - health for BLOOD (refused below the
     * reserve), otherwise aura and magicules. Free when {@code mult} is not positive or under
     * {@link LuzbelWorld}'s free casting.
     *
     * @return false when the upkeep can't be paid (the hold should end).
     */
    private static boolean drain(LivingEntity player, Prepared prepared, double mult) {
        // A multiplier of 0 or below makes the upkeep free, even for BLOOD.
        if (mult <= 0 || LuzbelWorld.freeCasting(player)) return true;
        if (prepared.payment() == VanityComponents.Cost.BLOOD) {
            if (player.hasInfiniteMaterials()) return true;
            // For example, max health 20, health share 0.18 and mult 0.5 bleed 1.8.
            float bleed = (float) (player.getMaxHealth() * prepared.healthShare() * mult);
            // Unlike pay, a refused upkeep shows no message; the caller ends the hold.
            if (player.getHealth() - bleed < Math.max(1.0, VanityConfig.get().bloodReserveHealth)) return false;
            player.setHealth(player.getHealth() - bleed);
            return true;
        }
        return !EnergyHelper.isOutOfEnergy(player, prepared.auraCost() * mult, prepared.magiculeCost() * mult);
    }

    /** Roll the spell's stability: a backfire hurts the caster, a misfire fizzles. Luzbel never
     *  backfires. Returns true when the spell goes off. */
    private static boolean stable(ServerLevel level, LivingEntity player, VanityTier tier, Prepared prepared) {
        VanityConfig cfg = VanityConfig.get();
        // The two chances share one roll. Backfire takes [0, backfire) and misfire takes
        // [backfire, backfire + misfire). For example, 0.1 and 0.2 make a roll of 0.05 backfire,
        // 0.25 misfire and 0.35 go off.
        double backfire = tier.luzbel() ? 0
                : prepared.instability().backfire(cfg.backfireMax, tier.misfireScale()) * prepared.risk();
        double misfire = prepared.instability().misfire(cfg.misfireMax, tier.misfireScale());
        double roll = level.getRandom().nextDouble();
        if (roll < backfire) { backfire(level, player, prepared.spell()); return false; }
        if (roll < backfire + misfire) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1f, 0.7f);
            if (player instanceof Player p)
                p.displayClientMessage(Component.translatable("trnightmare.vanity.misfire")
                        .withStyle(ChatFormatting.GRAY), true);
            // Only about 35% of misfires trigger the ego line.
            if (level.getRandom().nextFloat() < 0.35f) VanityEgo.say(player, "misfire");
            return false;
        }
        return true;
    }

    /**
     * Apply a spell built from {@code set} directly to {@code target} as part of an attack, without
     * payment or stability roll, its power scaled by {@code scale}. Returns the struck damage.
     */
    public static float strike(AbstractVanitySkill skill, ManasSkillInstance instance, LivingEntity player,
                               LivingEntity target, VanityComponents.Set5 set, String name, int mode, double scale) {
        if (!(player.level() instanceof ServerLevel level)) return 0;
        // A throwaway CREATION entry, which is not SPELL kind, so prepare zeroes its chant.
        VanityModes.Entry entry = new VanityModes.Entry(VanityModes.Kind.CREATION,
                VanityData.creation(name, set, false, ""));
        VanityTier tier = skill.tier(instance, player);
        Prepared prepared = prepare(tier, instance.isMastered(player), entry);
        // The attack scale is applied on top of every tier and style factor. This path skips
        // cooldown, payment, the stability roll and mastery credit.
        prepared.spell().power *= (float) scale;
        resolveChaos(instance, player, entry, prepared, tier.vainglory());
        SpellContext ctx = context(level, instance, player, mode, prepared);
        SpellExecutor.playCast(ctx, 1.0f);
        return SpellExecutor.affect(ctx, target, 1.0f);
    }

    /** Public access to the spell context a Vanity cast uses. */
    public static SpellContext contextFor(ServerLevel level, ManasSkillInstance instance, LivingEntity player,
                                          int mode, Prepared prepared) {
        return context(level, instance, player, mode, prepared);
    }

    private static SpellContext context(ServerLevel level, ManasSkillInstance instance, LivingEntity player,
                                        int mode, Prepared prepared) {
        SpellContext.Credit credit = new SpellContext.Credit();
        credit.scroll = true;
        credit.mastery = false;  // mastery is credited by the caller
        return new SpellContext(level, player, instance, mode,
                prepared.design(), prepared.spell(), MiscMagics.SPELLCRAFT.get(), credit);
    }

    /** A backfire: the caster takes magic damage and is weakened and slowed. */
    private static void backfire(ServerLevel level, LivingEntity player, CompiledSpell spell) {
        VanityConfig cfg = VanityConfig.get();
        // Damage is a share of max health, never below 1. For example, 20 max health at ratio 0.25
        // deals 5.
        float hurt = (float) Math.max(1.0, player.getMaxHealth() * cfg.backfireHealthRatio);
        player.hurt(level.damageSources().magic(), hurt);
        // The debuff lasts at least 1 second; for example, 3 seconds gives 60 ticks. Slowness uses
        // amplifier 1.
        int ticks = Math.max(1, cfg.backfireDebuffSeconds) * 20;
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 0));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 1));
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GLASS_BREAK,
                TensuraSkill.ABILITY_SOUND, 0.9f, 0.6f);
        VanityFxPacket.send(player, 2, 24);
        VanityEgo.say(player, "backfire");
        VanityEgo.resent(player);
    }
}
