package io.github.ixrotro.legacytensura.capability.race;

import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.entity.player.Player;

/**
 * Extended Tensura capability interface adding aura/magicule/forms on top of {@link IExistence}.
 */
public interface ITensuraPlayerCapability extends IExistence {
    double getBaseAura();
    void setBaseAura(double value, Player p);

    double getBaseMagicule();
    void setBaseMagicule(double value, Player p);

    /**
     * With sync false the value is stored but not sent to clients, so the caller must call sync
     * itself, for example after several edits.
     */
    default void setBaseMagicule(double value, Player p, boolean sync) {
        setBaseMagicule(value, p);
        if (sync) {
            TensuraPlayerCapability.sync(p);
        }
    }

    /**
     * Reads the flag that PlayerCapView keeps in the player's persistent data, not in the
     * existence store.
     */
    @Override
    boolean isSpiritualForm();
    @Override
    void setSpiritualForm(boolean value);

    /** Refreshes entity dimensions after attribute changes. */
    void applyBaseAttributeModifiers(Player player);
}
