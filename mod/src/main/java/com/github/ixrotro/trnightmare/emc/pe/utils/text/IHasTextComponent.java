/*
 * Lets an object supply a chat Component representing itself.
 */
package com.github.ixrotro.trnightmare.emc.pe.utils.text;

import net.minecraft.network.chat.Component;

public interface IHasTextComponent {

    Component getTextComponent();
}
