// Stand-in for Tensura's TensuraMenuTypes: the menu types of Tensura's menus that this mod opens, registered with the mod bus.
package io.github.manasmods.tensura.registry.menu;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.tensura.menu.NamingMenu;
import io.github.manasmods.tensura.menu.SkillCreationMenu;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;

public final class TensuraMenuTypes {
    public static final DeferredRegister<MenuType<?>> REGISTRY = DeferredRegister.create("tensura", Registries.MENU);

    public static final RegistrySupplier<MenuType<SkillCreationMenu>> SKILL_CREATION = REGISTRY.register("skill_creation",
            () -> new MenuType<>((id, inventory) -> new SkillCreationMenu(id, null, 0, List.of()), FeatureFlags.VANILLA_SET));
    public static final RegistrySupplier<MenuType<NamingMenu>> NAMING = REGISTRY.register("naming",
            () -> new MenuType<>((id, inventory) -> new NamingMenu(id, inventory, inventory.player, -1), FeatureFlags.VANILLA_SET));

    private TensuraMenuTypes() {}
}
