/*
 * Holds a single boolean setting, default true, that ManasCore's config system stores under the
 * file name nightmare/compat/tensura.
 */
package com.github.ixrotro.trnightmare.config.compat;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

public class TensuraCompatConfig extends ManasConfig {
    @Comment(value = "One-shot flag for TRNightmare's Tensura reincarnation config injector. TRNightmare flips this to false after the first successful startup check. Set it back to true if you want to re-apply the default TRNightmare entries.")
    public boolean injectReincarnationEntriesOnNextStartup = true;

    @Override
    public String getFileName() {
        // Shares the nightmare/ prefix with the cosmetic configs' file names.
        return "nightmare/compat/tensura";
    }
}
