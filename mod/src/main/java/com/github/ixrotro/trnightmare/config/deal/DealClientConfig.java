/*
 * Client-side display settings for the Contract Book: where templates are read from, how many are
 * listed, which deal details appear and the colors for each deal state, each a public field with a
 * default.
 */
package com.github.ixrotro.trnightmare.config.deal;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Marked for syncing to clients, which DealConfig is not.
 */
@SyncToClient
public class DealClientConfig extends ManasConfig {

    @Comment("Directory where deal contract templates (.json) are stored. Relative to config/.")
    public String dealsDirectory = "nightmare/deals";

    @Comment("Maximum number of contract templates to display in the Contract Book.")
    public int maxContractTemplates = 100;

    @Comment("Whether to show deal expiry timestamps in the Contract Book.")
    public boolean showExpiryTimestamps = true;

    @Comment("Whether to show deal party names in the Contract Book.")
    public boolean showPartyNames = true;

    /**
     * Six hex digits in RGB order, so 55FF55 is red 0x55, green 0xFF, blue 0x55.
     */
    @Comment("Color for active deals in the UI (hex, without #).")
    public String activeDealColor = "55FF55";

    @Comment("Color for expired/completed deals in the UI (hex, without #).")
    public String expiredDealColor = "AAAAAA";

    @Comment("Color for broken deals in the UI (hex, without #).")
    public String brokenDealColor = "FF5555";

    @Override
    public String getFileName() {
        // Sits beside deal_config in the same nightmare/deals folder that dealsDirectory also
        // defaults to.
        return "nightmare/deals/deal_client";
    }
}
