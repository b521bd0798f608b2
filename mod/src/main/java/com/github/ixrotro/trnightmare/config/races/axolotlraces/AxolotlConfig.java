/*
 * Holds the axolotl race line's evolution and stat settings as one client-synced config, reusing
 * SalamanderConfig's section classes so both lines read the same way. Each field is its own
 * section object whose constructor fixes its defaults, and the two spirit subclasses add a count
 * of items to eat before evolving. WaterDragon and SteelDragon are separate DragonTier instances,
 * so editing one leaves the other alone.
 */
package com.github.ixrotro.trnightmare.config.races.axolotlraces;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Stats of the axolotl line, in the same section shape as {@link SalamanderConfig}.
 */
@SyncToClient
public class AxolotlConfig extends ManasConfig {

    /**
     * Arguments in order: EP requirement, min and max aura, min and max magicule, bonus health,
     * spiritual health, attack; Axolotl starts at 0 EP with aura 500 to 1500.
     */
    public SalamanderConfig.AxoConfig Axolotl = new SalamanderConfig.AxoConfig(0, 500, 1500, 1500, 5500, 5, 10, 1);
    public SalamanderConfig.AxoConfig AxolotlKnight = new SalamanderConfig.AxoConfig(40_000, 500, 500, 1500, 5500, 25, 75, 3);
    public SalamanderConfig.AxoConfig AxolotlWizard = new SalamanderConfig.AxoConfig(40_000, 500, 500, 1500, 5500, 25, 75, 3);
    public WaterSpirit WaterSpirit = new WaterSpirit();
    public SteelSpirit SteelSpirit = new SteelSpirit();
    public SalamanderConfig.DragonTier WaterDragon = new SalamanderConfig.DragonTier();
    public SalamanderConfig.DragonTier SteelDragon = new SalamanderConfig.DragonTier();

    @Override
    public String getFileName() {
        return "nightmare/race/axolotl_config";
    }

    public static class WaterSpirit extends SalamanderConfig.AxoConfig {
        @Comment("Cod that must be eaten to evolve into this race.")
        public int codRequirement = 64;

        public WaterSpirit() {
            super(120_000, 500, 500, 1500, 5500, 420, 3360, 6);
        }
    }

    public static class SteelSpirit extends SalamanderConfig.AxoConfig {
        @Comment("Iron ingots that must be eaten to evolve into this race.")
        public int ironRequirement = 64;

        public SteelSpirit() {
            super(120_000, 500, 500, 1500, 5500, 420, 3360, 6);
        }
    }
}
