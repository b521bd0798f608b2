package com.github.ixrotro.trnightmare.ability.magic.misc.requip;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * {@code TheKnight} — switches between Requip forms. Each form is a mode; casting a form's mode enters it, at the
 * form's {@code enterCost}. Two extra modes follow the forms: dismiss, which leaves the active form, and reflex,
 * which toggles the reflex on release.
 */
public class TheKnightMagic extends AbstractRequipMagic {

    /** The mode right after the forms — dismisses the active form. */
    public static final int DISMISS = RequipForm.count();
    /** The mode after dismiss — toggles the reflex. */
    public static final int REFLEX = DISMISS + 1;
    /**
     * With four forms, modes 0-3 are the forms, 4 is DISMISS, 5 is REFLEX, and MODES is 6.
     */
    public static final int MODES = REFLEX + 1;

    public TheKnightMagic() {
        super("the_knight");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // floorMod wraps negative modes: -1 becomes MODES - 1, which is REFLEX.
        int m = Math.floorMod(mode, MODES);
        if (m == DISMISS) return "the_knight.dismiss";
        if (m == REFLEX) return "the_knight.reflex";
        RequipForm form = RequipForm.of(m);
        // A mode that maps to no form is keyed like dismiss.
        return "the_knight." + (form != null ? form.id() : "dismiss");
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        int m = Math.floorMod(mode, MODES);
        if (m == DISMISS) return Component.translatable("trnightmare.magic.the_knight.mode.dismiss");
        if (m == REFLEX) return Component.translatable("trnightmare.magic.the_knight.mode.reflex");
        RequipForm form = RequipForm.of(m);
        return form != null ? form.title() : Component.empty();
    }

    /** Steps one mode forward or back, skipping forms the entity has not unlocked; falls back to {@link #DISMISS}. */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Walks at most MODES steps. A mode with no form is always accepted, and the DISMISS
        // fallback is reached only when no accepted mode was found.
        int next = Math.floorMod(mode, MODES);
        for (int i = 0; i < MODES; i++) {
            next = Math.floorMod(next + (reverse ? -1 : 1), MODES);
            RequipForm form = RequipForm.of(next);
            if (form == null || RequipForms.unlocked(entity, form)) return next;
        }
        return DISMISS;
    }

    // =====================================================================================
    // Casting
    // =====================================================================================

    public int getDefaultCastTime() {
        // Zero ticks: form switches take effect with no wind-up.
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Only form modes cost anything; dismiss and reflex are free.
        RequipForm form = RequipForm.of(Math.floorMod(mode, MODES));
        if (form == null) return 0.0;
        // a form that cannot be entered costs nothing
        if (entity instanceof ServerPlayer player && !RequipForms.canEnter(player, form)) return 0.0;
        // Non-player entities are charged enterCost without the canEnter check.
        return form.cfg().enterCost;
    }

    @Override
    protected boolean canStart(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (entity instanceof ServerPlayer player) {
            RequipForm form = RequipForm.of(Math.floorMod(mode, MODES));
            if (form == null) return true; // dismiss or reflex
            if (!RequipForms.unlocked(player, form)) {
                fail(player, "trnightmare.magic.the_knight.locked");
                return false;
            }
            // a broken form stays locked for a while; the remaining ticks are shown in seconds
            long locked = RequipForms.lockedFor(player, form);
            if (locked > 0) {
                // Ticks are rounded up to whole seconds: 21 ticks shows 2, 20 shows 1.
                player.displayClientMessage(Component.translatable("trnightmare.magic.the_knight.broken", form.title(),
                        (locked + 19) / 20).withStyle(ChatFormatting.RED), true);
                // The broken-form message is already on screen, so fail gets no translation key.
                fail(player, null);
                return false;
            }
            // re-entering the form already worn does nothing
            return RequipForms.active(player) != form;
        }
        // Only players can start any mode.
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        int m = Math.floorMod(mode, MODES);
        // Form modes follow the inherited release handling; only dismiss and reflex are handled
        // here.
        if (m != DISMISS && m != REFLEX) {
            super.onRelease(instance, entity, heldTicks, keyNumber, mode);
            return;
        }
        // Releasing as a non-player, or while casting is blocked, does nothing.
        if (!(entity instanceof ServerPlayer player) || isCastingBlocked(instance, entity)) return;
        if (m == DISMISS) RequipForms.dismiss(player, false);
        else {
            boolean on = RequipForms.toggleReflex(player);
            player.displayClientMessage(Component.translatable(on
                    ? "trnightmare.magic.the_knight.reflex_on" : "trnightmare.magic.the_knight.reflex_off")
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    /** Forgetting the skill dismisses the active form (see {@link RequipForms#dismiss}). */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The form is dismissed before the inherited forget handling runs.
        if (entity instanceof ServerPlayer player) RequipForms.dismiss(player, true);
        super.onForgetSkill(instance, entity);
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        RequipForm form = RequipForm.of(Math.floorMod(mode, MODES));
        if (!(entity instanceof ServerPlayer player) || form == null) return; // dismiss and reflex act on release
        if (RequipForms.enter(player, form, true)) {
            // A negative configured cooldown is clamped to 0. It is applied only after a
            // successful entry, and to every form mode but not to dismiss or reflex.
            int cooldown = Math.max(0, config().TheKnight.swapCooldown);
            for (int i = 0; i < RequipForm.count(); i++) instance.setCoolDown(cooldown, i);
        }
    }
}
