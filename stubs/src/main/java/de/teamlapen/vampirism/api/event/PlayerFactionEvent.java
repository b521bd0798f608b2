// Stand-in for Vampirism's PlayerFactionEvent: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.vampirism.api.event;

public abstract class PlayerFactionEvent extends net.neoforged.bus.api.Event {
}
