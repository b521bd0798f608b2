// Stand-in for Tensura's CreateLesserUndeadMagic: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.magic.spiritual.necromancy;

import io.github.manasmods.tensura.ability.magic.Element;

public class CreateLesserUndeadMagic extends io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic {
    public CreateLesserUndeadMagic() { super(Element.DARKNESS, SpiritLevel.LORD); }
}
