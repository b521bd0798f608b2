/*
 * Server-side deal rules: limits on active and stored deals, creation distance, template loading,
 * default duration, expiry purging, optional file persistence, webhook notifications, soul forfeit
 * timing and debug logging. Each setting is a public field with a default, saved under the file
 * name returned at the end.
 */
package com.github.ixrotro.trnightmare.config.deal;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

public class DealConfig extends ManasConfig {

    @Comment("Maximum number of active deals a player can have.")
    public int maxActiveDeals = 50;

    @Comment("Maximum distance in blocks for deal creation.")
    public int maxDealDistance = 100;

    @Comment("Maximum number of contract templates to load from the deals directory.")
    public int maxContractTemplates = 100;

    /**
     * In seconds, so 3600 would give one hour; the default 0 means no expiry.
     */
    @Comment("Default deal duration in seconds (0 = no expiry).")
    public int defaultDealDurationSeconds = 0;

    @Comment("Maximum number of stored (completed/expired) deals retained per player in world data.")
    public int maxStoredDealsPerPlayer = 100;

    /**
     * Same default of 50 as maxActiveDeals, but a separate field that can be set apart from it.
     */
    @Comment("Maximum number of active deals tracked per player in world data.")
    public int maxActiveDealsPerPlayer = 50;

    @Comment("Whether to automatically purge expired deals from world data after they expire.")
    public boolean autoPurgeExpiredDeals = true;

    /**
     * The default 3600 seconds is one hour between checks.
     */
    @Comment("Interval in seconds between expired deal purge checks (0 = disabled).")
    public int purgeCheckIntervalSeconds = 3600;

    @Comment("Enable file-based persistence (config/nightmare/deals/<uuid>/deal.json). " +
            "Disabled by default; SavedData is the primary persistence mechanism.")
    public boolean filePersistenceEnabled = false;

    // -----------------------------------------------------------------------
    // Webhook / Discord notifications
    // -----------------------------------------------------------------------

    @Comment("Enable Discord webhook notifications for deal events (create, break, complete).")
    public boolean webhookEnabled = false;

    @Comment("Discord webhook URL for deal event notifications.")
    public String webhookUrl = "";

    /**
     * Held as a String, so the type itself does not limit it to the three listed names.
     */
    @Comment("Webhook notification level: ALL, MAJOR_ONLY (create/break), OFF.")
    public String webhookLevel = "MAJOR_ONLY";

    // -----------------------------------------------------------------------
    // Soul forfeit
    // -----------------------------------------------------------------------

    @Comment("Whether soul forfeit is enabled when a deal is broken.")
    public boolean soulForfeitEnabled = true;

    /**
     * The default 300 seconds is five minutes.
     */
    @Comment("Grace period in seconds before soul forfeit takes effect after deal break.")
    public int soulForfeitGracePeriodSeconds = 300;

    // -----------------------------------------------------------------------
    // Debug
    // -----------------------------------------------------------------------

    @Comment("Enable verbose debug logging for deal operations.")
    public boolean debugLogging = false;

    @Override
    public String getFileName() {
        // Distinct from deal_client, so the two configs are kept in separate files.
        return "nightmare/deals/deal_config";
    }
}
