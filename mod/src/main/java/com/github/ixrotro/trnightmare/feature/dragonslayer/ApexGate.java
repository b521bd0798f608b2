package com.github.ixrotro.trnightmare.feature.dragonslayer;

import com.github.ixrotro.trnightmare.ability.magic.slayer.SlayerArts;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSlayerArtsMagicConfig;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Gates the Apex forms behind proof of a worthy awakening when apexRequiresAwakening is set:
 * either "True Hero", "True Demon Lord", or EP at-or-above apexEpThreshold. Creative wielders
 * bypass entirely.
 */
public final class ApexGate {

    private ApexGate() {}

    public static boolean worthy(Player player) {
        NightmareSlayerArtsMagicConfig.General cfg = SlayerArts.cfg().General;
        // Checked before the storage lookup.
        if (!cfg.apexRequiresAwakening || player.isCreative()) return true;
        IExistence storage = TensuraStorages.getExistenceFrom(player);
        // With the gate on, a player without existence storage is refused.
        if (storage == null) return false;
        return storage.isTrueDemonLord()
                || storage.isTrueHero()
                || storage.getEP() >= cfg.apexEpThreshold;
    }

    public static Component refusal(Component schoolName) {
        // Locale.ROOT keeps the text the same whatever the server's locale, and the threshold is
        // shown rounded with grouping, so 1500000.4 reads "1,500,000". "%f" needs a floating-point
        // value.
        return Component.translatable("trnightmare.slayer.apex.unproven",
                schoolName, String.format(Locale.ROOT, "%,.0f", SlayerArts.cfg().General.apexEpThreshold));
    }
}
