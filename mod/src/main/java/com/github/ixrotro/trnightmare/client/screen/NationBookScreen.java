/*
 * Builds and draws a two-page book screen from a CompoundTag sent by the server. The constructor
 * reads the player's flags from the tag, and build() turns the rest into a list of raw pages; each
 * chapter helper appends its pages in order and returns its first page, so the contents and guide
 * pages can link to it. On every init(), flow() splits long text pages to fit the page, pads the
 * list so marked pages open on the left, and re-points links; render() then draws the current
 * spread and records clickable link boxes. Clicks either jump to another spread or run an action
 * that sends a NationBookActionPayload carrying the current page. Map clicks send claim actions,
 * and upload() reads local schematic files and sends them to the server in chunks.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.feature.nation.NationLaw;
import com.github.ixrotro.trnightmare.feature.nation.NationRelation;
import com.github.ixrotro.trnightmare.feature.nation.NationTier;
import com.github.ixrotro.trnightmare.feature.nation.NationWar;
import com.github.ixrotro.trnightmare.feature.nation.blueprint.Blueprint;
import com.github.ixrotro.trnightmare.feature.nation.blueprint.StandardBlueprints;
import com.github.ixrotro.trnightmare.network.play2server.BlueprintUploadPayload;
import com.github.ixrotro.trnightmare.network.play2server.NationBookActionPayload;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.PageButton;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The Nation Book: lays out the nation data sent by the server across two-page spreads, with the
 * live pages first and the guide chapters after them. Officers can also upload schematic files
 * from here: a page lists the .litematic/.schem/.nbt files found locally and a click sends the
 * file to the server.
 */
public class NationBookScreen extends Screen {

	/**
	 * The book area is 312 by 200 pixels and is centred by init(); the spine sits at BOOK_W / 2,
	 * so the left text column starts at left + 18 and the right one at left + 168.
	 */
	private static final int BOOK_W = 312;
	private static final int BOOK_H = 200;
	/**
	 * Colour constants are ARGB ints passed straight to GuiGraphics fill and drawString; CELL_GRID
	 * is also reused for the spine line and the map's outer border.
	 */
	private static final int COVER = 0xFF1E2A44;
	private static final int COVER_EDGE = 0xFF0C1222;
	private static final int COVER_TRIM = 0xFFC9A15A;
	private static final int PAGE = 0xFFF3E7C9;
	private static final int PAGE_SHADE = 0xFFE4D3AE;
	private static final int INK = 0xFF2E2416;
	private static final int INK_DIM = 0xFF76664C;
	private static final int TITLE = 0xFF233A66;
	private static final int ACCENT = 0xFFC9A15A;
	private static final int LINK_HOVER = 0xFFB0421F;
	private static final int WARN = 0xFFA4361E;
	private static final int CELL_WILD = 0xFFDCCFAF;
	private static final int CELL_OURS = 0xFF6FAE52;
	private static final int CELL_OTHER = 0xFFC0524A;
	private static final int CELL_GRID = 0x60301A0C;

	/**
	 * Each map cell is 13 pixels square, so a map of radius r is (2r + 1) * 13 pixels wide; radius
	 * 4 gives 117, which still fits the 126-pixel column.
	 */
	private static final int CELL_SIZE = 13;
	/**
	 * Together these give flow() its vertical budget per page: BOOK_H - FOOTER - PAGE_TOP = 200 -
	 * 28 - 12 = 160 pixels for title and text.
	 */
	private static final int PAGE_TOP = 12;
	private static final int FOOTER = 28;
	/**
	 * drawStatus lists at most this many members and sums up the rest in one "more" line.
	 */
	private static final int MAX_MEMBERS_SHOWN = 8;
	/**
	 * Blueprint entries take two links each (place and delete), so five fit a page.
	 */
	private static final int BLUEPRINTS_PER_PAGE = 5;
	/**
	 * Standard blueprints take one line each, so seven fit a page.
	 */
	private static final int STANDARD_PER_PAGE = 7;
	/**
	 * Page capacities for the local-file and construction-site lists; MAX_LOCAL_FILES caps the
	 * combined file list, and MAX_LABEL is the length shorten() cuts names to.
	 */
	private static final int FILES_PER_PAGE = 9;
	private static final int SITES_PER_PAGE = 3;
	private static final int MAX_LOCAL_FILES = 90;
	private static final int MAX_LABEL = 22;

	/**
	 * Decides how drawPage renders a page: COVER has its own centred layout, STATUS, MAP and FOUND
	 * draw live data through their own methods, TEXT pages are split by flow(), and LIST pages
	 * draw body lines followed by links.
	 */
	private enum Kind {
		TEXT, COVER, STATUS, MAP, FOUND, LIST
	}

	/**
	 * The whole tag is kept because drawMap and clickMap read its "Map" compound again on every
	 * frame and click.
	 */
	private final CompoundTag data;
	/**
	 * When the key is missing, getCompound returns an empty tag, so this is never null; inNation,
	 * not this field, decides whether nation pages are built.
	 */
	private final CompoundTag nation;
	private final boolean inNation;
	private final boolean hasLeader;
	private final boolean mayFound;
	private final boolean canManage;

	/**
	 * raw holds pages in the order build() added them and is never changed after construction;
	 * pages is what flow() derives from it, and it is rebuilt on each init().
	 */
	private final List<Page> raw = new ArrayList<>();
	private final List<Page> pages = new ArrayList<>();
	/**
	 * Screen rectangles of the links drawn in the last frame; render() clears and refills the
	 * list, and mouseClicked hit-tests against it.
	 */
	private final List<LinkBox> linkBoxes = new ArrayList<>();

	/**
	 * When set, the next add() marks its page startLeft and clears the flag, so only the first
	 * page of a section gets marked.
	 */
	private boolean nextLeft;
	/**
	 * Index of the visible spread: spread n shows pages 2n on the left and 2n + 1 on the right.
	 */
	private int spread;
	private int left;
	private int top;
	/**
	 * Widgets are null until init() creates them, so every use checks for null first.
	 */
	private @Nullable PageButton next;
	private @Nullable PageButton prev;
	private @Nullable EditBox nameBox;
	private @Nullable Button foundButton;
	/**
	 * Top-left corner of the map grid as drawn in the last frame; mapX is -1 whenever no map was
	 * drawn, and mouseClicked uses that to skip clickMap.
	 */
	private int mapX = -1;
	private int mapY = -1;

	/**
	 * Reads the player's standing once, then builds every raw page; flow() waits for init()
	 * because it needs the font.
	 */
	public NationBookScreen(CompoundTag data) {
		super(Component.translatable("item.trnightmare.nation_book"));
		this.data = data;
		this.nation = data.getCompound("Nation");
		this.inNation = data.contains("Nation");
		this.hasLeader = data.getBoolean("HasLeader");
		this.mayFound = data.getBoolean("MayFound");
		this.canManage = data.getBoolean("CanManage");
		// The tag's page number is turned into a spread, e.g. Page 5 gives spread 2 (pages 4 and
		// 5); negative values become 0, and flow() later clamps the spread to the real page count.
		this.spread = Math.max(0, data.getInt("Page")) / 2;
		build();
	}

	/**
	 * Replaces whatever screen is open with a new book built from the given data.
	 */
	public static void open(CompoundTag data) {
		Minecraft.getInstance().setScreen(new NationBookScreen(data));
	}

	/**
	 * Every book string is a translation key under the trnightmare.nation.book prefix, with args
	 * filled in by the translation.
	 */
	private static MutableComponent tr(String key, Object... args) {
		return Component.translatable("trnightmare.nation.book." + key, args);
	}

	// --- Content --------------------------------------------------------------------------

	/**
	 * One page of content. Text pages carry {@code body} lines the screen flows automatically; list
	 * pages carry a title plus lines and clickable links.
	 */
	private static final class Page {
		/**
		 * TEXT is the default, so pages built by chapter() and the plain growth and command pages
		 * are all split by flow().
		 */
		Kind kind = Kind.TEXT;
		@Nullable
		Component title;
		@Nullable
		Component subtitle;
		final List<Component> body = new ArrayList<>();
		final List<Link> links = new ArrayList<>();
		/**
		 * Set from nextLeft in add(); flow() inserts a blank page before such a page when it would
		 * otherwise land on a right-hand side.
		 */
		boolean startLeft;
		// Filled by flow() for TEXT pages: the page's share of the wrapped body.
		@Nullable
		List<FormattedCharSequence> lines;
		// Set by flow() on the first part of a flowed TEXT page: the raw page it came from.
		@Nullable
		Page source;
	}

	/**
	 * A link either jumps to a target page or runs an action; mouseClicked checks action first,
	 * and flow() rewrites links that have targets so they point at the flowed pages.
	 */
	private record Link(Component text, @Nullable Page target, @Nullable Runnable action) {
	}

	/**
	 * Clickable screen area of a drawn link, with the right edge included and the bottom edge
	 * excluded in the hit test.
	 */
	private record LinkBox(int x0, int y0, int x1, int y1, Link link) {
	}

	/**
	 * Appends a new raw page, passing on and then clearing the pending startLeft request, so pages
	 * appear in exactly the order they are added.
	 */
	private Page add() {
		Page page = new Page();
		page.startLeft = nextLeft;
		nextLeft = false;
		raw.add(page);
		return page;
	}

	/**
	 * Adds one page for each of the translation keys key.1 to key.parts, all under the key's
	 * title; only the first starts on the left, since add() clears nextLeft. For example,
	 * chapter("building", 3) adds building.1, building.2 and building.3 and returns the building.1
	 * page.
	 */
	private Page chapter(String key, int parts) {
		nextLeft = true;
		Page first = null;
		for (int i = 1; i <= parts; i++) {
			Page page = add();
			page.title = tr(key + ".title");
			page.body.add(tr(key + "." + i));
			if (first == null) {
				first = page;
			}
		}
		return first;
	}

	/**
	 * Page order in the book is simply the order of the add() calls below, so moving a helper call
	 * moves its section; targets are captured first and linked from the contents and guide pages
	 * at the end.
	 */
	private void build() {
		Page cover = add();
		cover.kind = Kind.COVER;
		cover.title = tr("title");
		cover.subtitle = tr("subtitle");
		if (inNation) {
			cover.body.add(tr("cover.member", nation.getString("Name"),
					Component.translatable("trnightmare.nation.role." + nation.getString("Role"))));
		} else {
			// A missing leader takes precedence over the founding flag when choosing the cover
			// message for players outside a nation.
			cover.body
					.add(tr(!hasLeader ? "cover.no_leader" : (mayFound ? "cover.ready" : "cover.closed")));
		}
		cover.body.add(tr("cover.hint"));

		// The contents page is added now so it follows the cover, but its links are filled in at
		// the end, once every target page exists.
		Page contents = add();
		contents.title = tr("contents");

		nextLeft = true;
		Page live;
		if (inNation) {
			live = add();
			live.kind = Kind.STATUS;
			live.title = Component.literal(nation.getString("Name"));
		} else {
			live = add();
			live.kind = Kind.FOUND;
			live.title = tr("found.title");
		}
		Page map = add();
		map.kind = Kind.MAP;
		map.title = tr("map.title");
		// Each helper sets nextLeft itself and returns its first page, or the calls are skipped
		// and yield null for players without a nation.
		Page treasury = inNation ? economyPages() : null;
		Page laws = inNation ? lawsPage() : null;
		Page diplomacy = inNation ? diplomacyPages() : null;
		Page faith = inNation ? faithPages() : null;
		Page market = inNation ? marketPages() : null;
		Page requests = inNation ? requestPages() : null;
		Page growthLive = inNation ? growthPages() : null;
		Page rankings = rankingPages();
		Page blueprints = inNation ? buildPages() : null;
		Page invites = null;
		// getList returns an empty list when the key is missing or holds another tag type, so
		// players with no invitations get no invite page.
		ListTag inviteList = data.getList("Invites", Tag.TAG_STRING);
		if (!inNation && !inviteList.isEmpty()) {
			nextLeft = true;
			invites = add();
			invites.kind = Kind.LIST;
			invites.title = tr("invites.title");
			// Each invitation gets an accept link sending action 3 and a decline link sending
			// action 4, both with the inviting name as text.
			for (int i = 0; i < inviteList.size(); i++) {
				String name = inviteList.getString(i);
				invites.links.add(new Link(tr("invites.accept", name), null,
						() -> send(3, name, 0, 0)));
				invites.links.add(new Link(tr("invites.decline", name), null,
						() -> send(4, name, 0, 0)));
			}
		}

		// The guide index spans three LIST pages; their links are filled in at the end of build().
		nextLeft = true;
		Page guide = add();
		guide.kind = Kind.LIST;
		guide.title = tr("guide.title");
		Page guideMore = add();
		guideMore.kind = Kind.LIST;
		guideMore.title = tr("guide.title");
		Page guideExtra = add();
		guideExtra.kind = Kind.LIST;
		guideExtra.title = tr("guide.title");

		Page intro = chapter("intro", 2);
		Page founding = chapter("founding", 2);
		Page territory = chapter("territory", 2);
		Page citizens = chapter("citizens", 2);
		Page offices = chapter("offices", 2);

		// Growth is built by hand rather than with chapter(), so that one line per NationTier can
		// go after the first paragraph.
		nextLeft = true;
		Page growth = add();
		growth.title = tr("growth.title");
		growth.body.add(tr("growth.1"));
		for (NationTier tier : NationTier.values()) {
			// workBonus is stored as a fraction and shown as a rounded percent, e.g. 0.25 becomes
			// 25.
			growth.body.add(tr("growth.tier_line", tier.displayName(), tier.population(),
					tier.claimLimit(), Math.round(tier.workBonus() * 100)));
		}
		Page growthMore = add();
		growthMore.title = tr("growth.title");
		growthMore.body.add(tr("growth.2"));

		Page workers = chapter("workers", 2);
		Page building = chapter("building", 3);
		Page economy = chapter("economy", 2);
		Page housing = chapter("housing", 2);
		Page workshops = chapter("workshops", 2);
		Page raids = chapter("raids", 2);
		Page lawGuide = chapter("law_guide", 4);
		Page diplomacyGuide = chapter("diplomacy", 2);
		Page faithGuide = chapter("faith_guide", 3);
		Page tradeGuide = chapter("trade_guide", 2);
		Page academyGuide = chapter("academy_guide", 3);
		Page dojoGuide = chapter("dojo_guide", 2);
		Page embassyGuide = chapter("embassy_guide", 2);
		Page guildGuide = chapter("guild_guide", 2);
		Page siegeGuide = chapter("siege_guide", 18);

		nextLeft = true;
		Page commands = add();
		commands.title = tr("commands.title");
		for (String key : List.of("found", "claim", "unclaim", "invite", "join", "leave", "kick",
				"promote", "transfer", "rename", "disband", "info", "storehouse", "treasury", "laws",
				"law", "diplomacy", "war", "rankings", "faith", "festival", "market", "request")) {
			commands.body.add(tr("commands." + key));
		}

		// Contents links are added only for sections that were built, so the contents list gets
		// shorter for players outside a nation.
		contents.links
				.add(new Link(inNation ? tr("chapter.status") : tr("chapter.found"), live, null));
		contents.links.add(new Link(tr("chapter.map"), map, null));
		if (treasury != null) {
			contents.links.add(new Link(tr("chapter.treasury"), treasury, null));
		}
		if (laws != null) {
			contents.links.add(new Link(tr("chapter.laws"), laws, null));
		}
		if (diplomacy != null) {
			contents.links.add(new Link(tr("chapter.diplomacy_live"), diplomacy, null));
		}
		if (faith != null) {
			contents.links.add(new Link(tr("chapter.faith"), faith, null));
		}
		if (market != null) {
			contents.links.add(new Link(tr("chapter.market"), market, null));
		}
		if (requests != null) {
			contents.links.add(new Link(tr("chapter.requests"), requests, null));
		}
		if (growthLive != null) {
			contents.links.add(new Link(tr("chapter.growth_live"), growthLive, null));
		}
		contents.links.add(new Link(tr("chapter.rankings"), rankings, null));
		// Inside a nation, the building link opens the live blueprint pages; otherwise it falls
		// back to the building guide chapter.
		contents.links.add(new Link(tr("chapter.building"), blueprints != null ? blueprints : building, null));
		if (invites != null) {
			contents.links.add(new Link(tr("chapter.invites", inviteList.size()), invites, null));
		}
		contents.links.add(new Link(tr("chapter.guide"), guide, null));

		// The guide links are split 8, 8 and 6 across the three guide index pages.
		guide.links.add(new Link(tr("chapter.intro"), intro, null));
		guide.links.add(new Link(tr("chapter.founding"), founding, null));
		guide.links.add(new Link(tr("chapter.territory"), territory, null));
		guide.links.add(new Link(tr("chapter.citizens"), citizens, null));
		guide.links.add(new Link(tr("chapter.offices"), offices, null));
		guide.links.add(new Link(tr("chapter.growth"), growth, null));
		guide.links.add(new Link(tr("chapter.workers"), workers, null));
		guide.links.add(new Link(tr("chapter.building_guide"), building, null));
		guideMore.links.add(new Link(tr("chapter.economy"), economy, null));
		guideMore.links.add(new Link(tr("chapter.housing"), housing, null));
		guideMore.links.add(new Link(tr("chapter.workshops"), workshops, null));
		guideMore.links.add(new Link(tr("chapter.raids"), raids, null));
		guideMore.links.add(new Link(tr("chapter.law_guide"), lawGuide, null));
		guideMore.links.add(new Link(tr("chapter.diplomacy"), diplomacyGuide, null));
		guideMore.links.add(new Link(tr("chapter.faith_guide"), faithGuide, null));
		guideMore.links.add(new Link(tr("chapter.trade_guide"), tradeGuide, null));
		guideExtra.links.add(new Link(tr("chapter.academy_guide"), academyGuide, null));
		guideExtra.links.add(new Link(tr("chapter.dojo_guide"), dojoGuide, null));
		guideExtra.links.add(new Link(tr("chapter.embassy_guide"), embassyGuide, null));
		guideExtra.links.add(new Link(tr("chapter.guild_guide"), guildGuide, null));
		guideExtra.links.add(new Link(tr("chapter.siege_guide"), siegeGuide, null));
		guideExtra.links.add(new Link(tr("chapter.commands"), commands, null));
	}

	/**
	 * Growth pages: academy education, guild professions and embassies.
	 */
	private Page growthPages() {
		// A missing Growth compound reads as empty, so all values below fall back to zero, false
		// or an empty string.
		CompoundTag g = data.getCompound("Growth");
		nextLeft = true;

		Page academy = add();
		academy.kind = Kind.LIST;
		academy.title = tr("growth_live.title");
		// Locale.ROOT keeps the decimal point the same in every client locale; Bonus is a fraction
		// shown as a rounded percent.
		academy.body.add(tr("growth_live.education",
				String.format(Locale.ROOT, "%.1f", g.getDouble("Education")),
				Math.round(g.getFloat("Bonus") * 100)));
		academy.body.add(tr("growth_live.classes", g.getInt("Classes")));
		// The academy counts as open if any enacted law key matches the open-academy law.
		boolean open = false;
		ListTag laws = data.getList("Laws", Tag.TAG_STRING);
		for (int i = 0; i < laws.size(); i++) {
			open |= laws.getString(i).equals(NationLaw.OPEN_ACADEMY.key());
		}
		academy.body.add(tr(open ? "growth_live.open_academy" : "growth_live.closed_academy")
				.withStyle(s -> s.withColor(INK_DIM)));
		// An empty Own string means the player has no profession, which is shown with its own
		// message instead of a translated profession name.
		String own = g.getString("Own");
		academy.body.add(tr("growth_live.own",
				own.isEmpty() ? tr("growth_live.no_profession")
						: Component.translatable("trnightmare.nation.profession." + own)));
		if (!g.getBoolean("Hall")) {
			academy.body.add(tr("growth_live.no_hall").withStyle(s -> s.withColor(WARN)));
		}

		Page guild = add();
		guild.kind = Kind.LIST;
		guild.title = tr("growth_live.guild_title");
		// One line per profession with online and total counts, and Factor formatted to two
		// decimals.
		ListTag professions = g.getList("Professions", Tag.TAG_COMPOUND);
		for (int i = 0; i < professions.size(); i++) {
			CompoundTag entry = professions.getCompound(i);
			guild.body.add(tr("growth_live.profession",
					Component.translatable("trnightmare.nation.profession." + entry.getString("Key")),
					entry.getInt("Online"), entry.getInt("Total"),
					String.format(Locale.ROOT, "%.2f", entry.getFloat("Factor"))));
		}

		ListTag embassies = g.getList("Embassies", Tag.TAG_COMPOUND);
		int perPage = 4;
		// Ceiling division, with at least one page: 9 embassies at four per page give (9 + 3) / 4
		// = 3 pages holding entries 0-3, 4-7 and 8.
		int pagesNeeded = Math.max(1, (embassies.size() + perPage - 1) / perPage);
		for (int p = 0; p < pagesNeeded; p++) {
			Page page = add();
			page.kind = Kind.LIST;
			page.title = tr("growth_live.embassy_title");
			// With no embassies, the single page built holds just the empty-list message.
			if (embassies.isEmpty()) {
				page.body.add(tr("growth_live.no_embassies"));
			}
			for (int i = p * perPage; i < Math.min(embassies.size(), (p + 1) * perPage); i++) {
				CompoundTag entry = embassies.getCompound(i);
				// Each embassy takes two body lines: owner and host in the title colour, then its
				// coordinates, in the warning colour when inactive.
				boolean active = entry.getBoolean("Active");
				page.body.add(tr(entry.getBoolean("Ours")
						? "growth_live.embassy_ours"
						: "growth_live.embassy_theirs",
						shorten(entry.getString("Owner")), shorten(entry.getString("Host")))
						.withStyle(s -> s.withColor(TITLE)));
				page.body
						.add(tr(active ? "growth_live.embassy_active" : "growth_live.embassy_inactive",
								entry.getInt("X"), entry.getInt("Y"), entry.getInt("Z"))
								.withStyle(s -> s.withColor(active ? INK_DIM : WARN)));
			}
		}
		// Returns the academy page so the contents link opens the first growth page.
		return academy;
	}

	/**
	 * Religion page: the state faith, its blessings, and the ruler's devotion actions.
	 */
	private Page faithPages() {
		// Without a faith Name only one page is built and returned early; the blessings page
		// exists only once a faith is adopted.
		CompoundTag f = data.getCompound("Faith");
		boolean ruler = data.getBoolean("IsRuler");
		nextLeft = true;

		Page page = add();
		page.kind = Kind.LIST;
		page.title = tr("faith.title");
		if (!f.contains("Name")) {
			page.body.add(tr("faith.none"));
			// A ruler is offered adoption (action 14) only when the tag also names their own faith
			// under Own; otherwise a hint tells the ruler or member what must happen first.
			if (ruler && f.contains("Own")) {
				String own = f.getString("Own");
				page.links.add(new Link(tr("faith.adopt", shorten(own)), null,
						() -> send(14, "", 0, 0)));
			} else {
				page.body.add(tr(ruler ? "faith.join_first" : "faith.president_adopts")
						.withStyle(s -> s.withColor(INK_DIM)));
			}
			return page;
		}
		// Only the exact type string "Holy" counts as holy; any other value takes the other
		// wording and perks.
		boolean holy = "Holy".equals(f.getString("Type"));
		int tier = f.getInt("Tier");
		page.body.add(Component.literal(shorten(f.getString("Name")))
				.withStyle(s -> s.withColor(TITLE).withBold(true)));
		page.body.add(tr("faith.god", f.getString("God"),
				tr(holy ? "faith.type.holy" : "faith.type.majin")));
		page.body.add(tr("faith.devotion", f.getInt("Devotion"),
				Component.translatable("trnightmare.nation.faith.tier." + tier)));
		page.body.add(tr("faith.believers", f.getInt("Believers"), f.getInt("Members"),
				f.getString("Faithful")));
		// The worship line is shown only when the count is positive.
		if (f.getInt("Worship") > 0) {
			page.body.add(tr("faith.worship", f.getInt("Worship")));
		}
		// Only the ruler gets the abandon link, which sends action 15.
		if (ruler) {
			page.links.add(new Link(tr("faith.abandon").withStyle(s -> s.withColor(WARN)), null,
					() -> send(15, "", 0, 0)));
		}

		Page blessings = add();
		blessings.kind = Kind.LIST;
		blessings.title = tr("faith.blessings");
		// Each blessing is marked on once the tier reaches its threshold of 1 to 4, so at tier 2
		// the first two show as on and the last two as off.
		blessings.body.add(tr(tier >= 1 ? "faith.perk.on" : "faith.perk.off", tr("faith.perk.1")));
		blessings.body.add(tr(tier >= 2 ? "faith.perk.on" : "faith.perk.off",
				tr(holy ? "faith.perk.2_holy" : "faith.perk.2_majin")));
		blessings.body.add(tr(tier >= 3 ? "faith.perk.on" : "faith.perk.off", tr("faith.perk.3")));
		blessings.body.add(tr(tier >= 4 ? "faith.perk.on" : "faith.perk.off", tr("faith.perk.4")));
		// Festivals come in at tier 3: a positive wait shows the countdown; otherwise a ruler gets
		// the festival link (action 16) with its food cost, and other members see a ready note.
		if (tier >= 3) {
			long wait = f.getLong("FestivalWait");
			if (wait > 0) {
				blessings.body.add(tr("faith.festival_wait", wait)
						.withStyle(s -> s.withColor(INK_DIM)));
			} else if (ruler) {
				blessings.links.add(new Link(tr("faith.festival"), null,
						() -> send(16, "", 0, 0)));
				blessings.body.add(tr("faith.festival_cost", f.getInt("FestivalFood"))
						.withStyle(s -> s.withColor(INK_DIM)));
			} else {
				blessings.body.add(tr("faith.festival_ready").withStyle(s -> s.withColor(INK_DIM)));
			}
		}
		return page;
	}

	/**
	 * Player-driven trade: the nation's own market listings plus the offers of other nations.
	 */
	private Page marketPages() {
		// Builds a stall summary page, then pages of the nation's own listings, then pages of
		// other nations' offers; returns the summary page.
		CompoundTag m = data.getCompound("Market");
		ListTag own = m.getList("Own", Tag.TAG_COMPOUND);
		ListTag offers = m.getList("Offers", Tag.TAG_COMPOUND);
		int perPage = 4;
		nextLeft = true;

		Page stall = add();
		stall.kind = Kind.LIST;
		stall.title = tr("market.title");
		stall.body.add(tr("market.purse", m.getInt("Purse")));
		stall.body.add(tr("market.coffer", m.getInt("Coffer")));
		if (canManage) {
			stall.body.add(tr("market.sell_hint").withStyle(s -> s.withColor(INK_DIM)));
			// The collect link (action 19) shows only for managers, and only when the coffer holds
			// something.
			if (m.getInt("Coffer") > 0) {
				stall.links.add(new Link(tr("market.collect"), null,
						() -> send(19, "", 0, 0)));
			}
		}
		stall.body.add(tr("market.own_count", own.size(), 18));
		// Unlike the offer pages, zero own listings add no listing page; 5 listings give pages for
		// p = 0 and p = 1, since 8 is not less than 5.
		for (int p = 0; p * perPage < own.size(); p++) {
			Page page = add();
			page.kind = Kind.LIST;
			page.title = tr("market.own_title");
			for (int i = p * perPage; i < Math.min(own.size(), (p + 1) * perPage); i++) {
				CompoundTag entry = own.getCompound(i);
				// Entry numbers run across pages, starting at 1, so links and lines can name the
				// same listing.
				int number = i + 1;
				page.body.add(tr("market.entry", number, entry.getInt("Count"),
						shorten(entry.getString("Item"))));
				page.body.add(tr("market.entry_price", entry.getInt("Price"))
						.withStyle(s -> s.withColor(INK_DIM)));
				// Withdraw links (action 18 with the listing id) are shown only to managers.
				if (canManage) {
					String id = entry.getString("Id");
					page.links.add(new Link(tr("market.withdraw", number), null,
							() -> send(18, id, 0, 0)));
				}
			}
		}

		// Offer pages always number at least one, so the empty-offers message has a page to appear
		// on.
		int offerPages = Math.max(1, (offers.size() + perPage - 1) / perPage);
		for (int p = 0; p < offerPages; p++) {
			Page page = add();
			page.kind = Kind.LIST;
			page.title = tr("market.offers_title");
			if (offers.isEmpty()) {
				page.body.add(tr("market.no_offers"));
			}
			for (int i = p * perPage; i < Math.min(offers.size(), (p + 1) * perPage); i++) {
				CompoundTag entry = offers.getCompound(i);
				int number = i + 1;
				page.body.add(tr("market.entry", number, entry.getInt("Count"),
						shorten(entry.getString("Item"))));
				page.body.add(tr("market.offer_price", entry.getInt("Price"),
						shorten(entry.getString("Nation")))
						.withStyle(s -> s.withColor(INK_DIM)));
				// Any viewer gets a buy link (action 17 with the offer id) labelled with the
				// price.
				String id = entry.getString("Id");
				page.links.add(new Link(tr("market.buy", number, entry.getInt("Price")), null,
						() -> send(17, id, 0, 0)));
			}
		}
		return stall;
	}

	/**
	 * Open requests: anyone carrying the item can deliver it for the reward; posters can cancel
	 * their own.
	 */
	private Page requestPages() {
		// Four requests per page, at least one page; the usage hint appears only on the first
		// page.
		ListTag list = data.getList("Requests", Tag.TAG_COMPOUND);
		int perPage = 4;
		int pagesNeeded = Math.max(1, (list.size() + perPage - 1) / perPage);
		nextLeft = true;
		Page first = null;
		for (int p = 0; p < pagesNeeded; p++) {
			Page page = add();
			page.kind = Kind.LIST;
			page.title = tr("requests.title");
			if (p == 0) {
				page.body.add(tr("requests.hint").withStyle(s -> s.withColor(INK_DIM)));
			}
			if (list.isEmpty()) {
				page.body.add(tr("requests.empty"));
			}
			for (int i = p * perPage; i < Math.min(list.size(), (p + 1) * perPage); i++) {
				CompoundTag entry = list.getCompound(i);
				int number = i + 1;
				// Item ids are parsed from the entry and looked up in the item registry, so the
				// line shows the item's translated name.
				Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.getString("Item")));
				page.body.add(tr("requests.entry", number, entry.getInt("Remaining"),
						item.getDescription()));
				page.body.add(tr("requests.reward", entry.getInt("Reward"),
						shorten(entry.getString("Poster"))).withStyle(s -> s.withColor(INK_DIM)));
				String id = entry.getString("Id");
				int carried = entry.getInt("Carried");
				// The deliver link (action 20) appears only when the player carries some of the
				// item, and it offers the smaller of carried and remaining: carrying 10 against 4
				// remaining shows 4.
				if (carried > 0) {
					page.links.add(new Link(
							tr("requests.deliver", number, Math.min(carried, entry.getInt("Remaining"))),
							null, () -> send(20, id, 0, 0)));
				}
				// Posters see a cancel link (action 21) on their own requests, flagged by Mine.
				if (entry.getBoolean("Mine")) {
					page.links.add(new Link(tr("requests.cancel", number), null,
							() -> send(21, id, 0, 0)));
				}
			}
			if (first == null) {
				first = page;
			}
		}
		return first;
	}

	/**
	 * Treasury pages: storehouse stock, then housing, commerce and raids.
	 */
	private Page economyPages() {
		// Builds the goods page and the people page; returns the goods page so the treasury link
		// lands on the first.
		CompoundTag e = data.getCompound("Economy");
		CompoundTag r = data.getCompound("Raids");
		nextLeft = true;

		Page goods = add();
		goods.kind = Kind.LIST;
		goods.title = tr("treasury.title");
		goods.body.add(tr("treasury.storehouses", e.getInt("Storehouses"),
				e.getInt("MaxStorehouses"), e.getInt("Loaded")));
		// With no storehouse, a warning hint follows the count.
		if (e.getInt("Storehouses") == 0) {
			goods.body.add(tr("treasury.hint").withStyle(s -> s.withColor(WARN)));
		}
		int food = e.getInt("Food");
		int need = e.getInt("Need");
		// Food is shown against need, with a fed or hungry line, only when upkeep is on and need
		// is positive; otherwise only the stock is shown.
		if (e.getBoolean("Upkeep") && need > 0) {
			goods.body.add(tr("treasury.food", food, need));
			goods.body.add(tr(e.getBoolean("Fed") ? "treasury.fed" : "treasury.hungry")
					.withStyle(s -> s.withColor(e.getBoolean("Fed") ? INK_DIM : WARN)));
		} else {
			goods.body.add(tr("treasury.food_free", food));
		}
		goods.body.add(tr("treasury.wood_stone", e.getInt("Wood"), e.getInt("Stone")));
		goods.body.add(tr("treasury.metal_gems", e.getInt("Metal"), e.getInt("Gems")));
		goods.body.add(tr("treasury.tools_space", e.getInt("Tools"), e.getInt("Used"),
				e.getInt("Total")));

		Page people = add();
		people.kind = Kind.LIST;
		people.title = tr("people.title");
		int workers = e.getInt("Workers");
		int housed = e.getInt("Housed");
		people.body.add(tr("people.housing", housed, workers));
		// The homeless line appears only when workers exceed housing, e.g. 12 workers and 9 housed
		// shows 3.
		if (workers > housed) {
			people.body.add(tr("people.homeless", workers - housed).withStyle(s -> s.withColor(WARN)));
		}
		people.body.add(tr("people.morale"));

		// Commerce is read from the top-level tag, not from Economy, and shown as a rounded
		// percent only when positive.
		float commerce = data.getFloat("Commerce");
		if (commerce > 0) {
			people.body.add(tr("people.commerce", Math.round(commerce * 100)));
		}

		// Raids have three states: off, an active raid with remaining and total counts, or a tally
		// of raids repelled and lost.
		if (!r.getBoolean("Enabled")) {
			people.body.add(tr("people.raids_off"));
		} else if (r.contains("Remaining")) {
			people.body.add(tr("people.raid_active", r.getInt("Remaining"), r.getInt("Total"))
					.withStyle(s -> s.withColor(WARN)));
		} else {
			people.body.add(tr("people.raids", r.getInt("Repelled"), r.getInt("Lost")));
		}
		return goods;
	}

	/**
	 * Laws page: the enacted laws for everyone, with toggles for the ruler.
	 */
	private Page lawsPage() {
		// Each NationLaw is on when its key appears in the enacted list; rulers get each law as a
		// toggle link sending action 10 with the law key, while members see plain lines.
		nextLeft = true;
		Page page = add();
		page.kind = Kind.LIST;
		page.title = tr("laws.title");
		boolean ruler = data.getBoolean("IsRuler");
		ListTag enacted = data.getList("Laws", Tag.TAG_STRING);
		page.body.add(tr(ruler ? "laws.hint_ruler" : "laws.hint_member"));
		for (NationLaw law : NationLaw.values()) {
			boolean on = false;
			for (int i = 0; i < enacted.size(); i++) {
				on |= enacted.getString(i).equals(law.key());
			}
			Component line = tr(on ? "laws.on" : "laws.off", law.displayName());
			if (ruler) {
				page.links.add(new Link(line, null,
						() -> send(10, law.key(), 0, 0)));
			} else {
				page.body.add(line);
			}
		}
		return page;
	}

	/**
	 * Diplomacy pages: one page per known nation with its standing, war/truce details, and, for
	 * officers, the relation buttons.
	 */
	private Page diplomacyPages() {
		// Builds one LIST page per known nation, or a single page saying there are none; returns
		// the first.
		nextLeft = true;
		ListTag entries = data.getList("Diplomacy", Tag.TAG_COMPOUND);
		boolean ruler = data.getBoolean("IsRuler");
		Page first = null;
		if (entries.isEmpty()) {
			first = add();
			first.kind = Kind.LIST;
			first.title = tr("diplomacy.title");
			first.body.add(tr("diplomacy.none"));
			return first;
		}
		NationRelation[] relations = NationRelation.values();
		for (int i = 0; i < entries.size(); i++) {
			CompoundTag entry = entries.getCompound(i);
			String name = entry.getString("Name");
			// An out-of-range relation index is clamped, so 99 reads as the last NationRelation
			// and negatives as the first.
			NationRelation relation = relations[Mth.clamp(entry.getInt("Relation"), 0,
					relations.length - 1)];

			Page page = add();
			page.kind = Kind.LIST;
			page.title = tr("diplomacy.title");
			page.body.add(Component.literal(shorten(name))
					.withStyle(s -> s.withColor(TITLE).withBold(true)));
			page.body.add(tr("diplomacy.stats",
					Component.translatable("trnightmare.nation.tier." + entry.getString("Tier")),
					entry.getInt("Population")));
			page.body.add(tr("diplomacy.relation", relation.displayName()));
			int incoming = entry.getInt("Incoming");
			int outgoing = entry.getInt("Outgoing");
			// Pending proposals are shown only when their index names a real relation; a negative
			// value means none.
			if (incoming >= 0 && incoming < relations.length) {
				page.body.add(tr("diplomacy.incoming", relations[incoming].proposalName()));
			}
			if (outgoing >= 0 && outgoing < relations.length) {
				page.body.add(tr("diplomacy.outgoing", relations[outgoing].proposalName()));
			}
			// A war entry shows side, objective, target and days left; a truce is shown only when
			// there is no war entry.
			if (entry.contains("War")) {
				CompoundTag war = entry.getCompound("War");
				NationWar.Objective objective = NationWar.Objective.byKey(war.getString("Objective"));
				boolean attacking = war.getBoolean("Attacking");
				page.body
						.add(tr(attacking ? "diplomacy.war_attacking" : "diplomacy.war_defending",
								objective.displayName()).withStyle(s -> s.withColor(WARN)));
				page.body.add(tr("diplomacy.war_target", war.getInt("X"), war.getInt("Z")));
				// Progress and hold time are listed for every objective except PYLON.
				if (objective != NationWar.Objective.PYLON) {
					page.body
							.add(tr("diplomacy.war_progress", war.getInt("Progress"),
									String.format(Locale.ROOT, "%.1f", war.getFloat("HoldMinutes"))));
				}
				page.body.add(tr("diplomacy.war_days", war.getString("DaysLeft")));
			} else if (entry.contains("Truce")) {
				page.body.add(tr("diplomacy.truce", entry.getString("Truce")));
			}
			if (canManage) {
				// Accept (action 12) and decline (action 13) links appear for managers whenever
				// any incoming proposal exists.
				if (incoming >= 0) {
					page.links.add(new Link(tr("diplomacy.accept"), null,
							() -> send(12, name, 0, 0)));
					page.links.add(new Link(tr("diplomacy.decline"), null,
							() -> send(13, name, 0, 0)));
				}
				// Offered links depend on the current relation: from neutral or trade, an alliance
				// proposal, a trade start or end, and war declarations; from an alliance or a war,
				// a way back to neutral. Other relations get no links.
				switch (relation) {
					case NEUTRAL, TRADE -> {
						page.links.add(new Link(tr("diplomacy.propose_ally"), null,
								() -> diplomacy(name, NationRelation.ALLY)));
						if (relation == NationRelation.NEUTRAL) {
							page.links.add(new Link(tr("diplomacy.propose_trade"), null,
									() -> diplomacy(name, NationRelation.TRADE)));
						} else {
							page.links.add(new Link(tr("diplomacy.end_trade"), null,
									() -> diplomacy(name, NationRelation.NEUTRAL)));
						}
						// Only the ruler may declare war, and not during a truce; one link per war
						// objective sends action 11 with the WAR ordinal as x and the objective
						// ordinal as z.
						if (ruler && !entry.contains("Truce")) {
							for (NationWar.Objective objective : NationWar.Objective.values()) {
								page.links
										.add(new Link(tr("diplomacy.declare_war_objective",
												objective.displayName()).withStyle(s -> s
												.withColor(WARN)), null,
												() -> send(11, name,
														NationRelation.WAR.ordinal(), objective.ordinal())));
							}
						}
					}
					case ALLY ->
						page.links.add(new Link(tr("diplomacy.end_alliance"), null,
								() -> diplomacy(name, NationRelation.NEUTRAL)));
					case WAR ->
						page.links.add(new Link(tr("diplomacy.offer_peace"), null,
								() -> diplomacy(name, NationRelation.NEUTRAL)));
					default -> {
					}
				}
			}
			if (first == null) {
				first = page;
			}
		}
		return first;
	}

	/**
	 * Relation changes use the same action 11 as war declarations, with the target relation's
	 * ordinal as x and 0 as z.
	 */
	private void diplomacy(String name, NationRelation relation) {
		send(11, name, relation.ordinal(), 0);
	}

	/**
	 * National rankings, five nations per page.
	 */
	private Page rankingPages() {
		// Five nations per page with ceiling division, so 12 rows give 3 pages; rank is the global
		// row index plus one, rank 1 is bold, and the player's own nation takes the hover colour.
		nextLeft = true;
		ListTag rows = data.getList("Rankings", Tag.TAG_COMPOUND);
		int perPage = 5;
		int pagesNeeded = Math.max(1, (rows.size() + perPage - 1) / perPage);
		Page first = null;
		for (int p = 0; p < pagesNeeded; p++) {
			Page page = add();
			page.kind = Kind.LIST;
			page.title = tr("rankings.title");
			if (rows.isEmpty()) {
				page.body.add(tr("rankings.empty"));
			}
			for (int i = p * perPage; i < Math.min(rows.size(), (p + 1) * perPage); i++) {
				CompoundTag row = rows.getCompound(i);
				int rank = i + 1;
				boolean ours = row.getBoolean("Ours");
				page.body.add(tr("rankings.name", rank, shorten(row.getString("Name")))
						.withStyle(s -> s.withColor(ours ? LINK_HOVER : TITLE).withBold(rank == 1)));
				page.body.add(
						tr("rankings.stats",
								Component.translatable("trnightmare.nation.tier." + row.getString("Tier")),
								row.getInt("Population"), row.getInt("Repelled")));
			}
			if (first == null) {
				first = page;
			}
		}
		return first;
	}

	/**
	 * Blueprint pages: standard and uploaded templates, for officers the upload pages, then the
	 * construction sites.
	 */
	private Page buildPages() {
		// Sections come in order: standard blueprints, uploaded blueprints, for managers the
		// upload help and local file pages, then construction sites; returns the first standard
		// page.
		nextLeft = true;
		// Standard blueprints ship with the mod and are placed through the same action as uploaded
		// ones.
		Page standard = add();
		standard.kind = Kind.LIST;
		standard.title = tr("standard.title");
		if (!canManage) {
			standard.body.add(tr("standard.officers_only"));
		}
		Page first = standard;
		int listed = 0;
		for (String key : StandardBlueprints.KEYS) {
			// A new page starts before every seventh entry after the first page, so 15 standard
			// keys fill pages of 7, 7 and 1.
			if (listed > 0 && listed % STANDARD_PER_PAGE == 0) {
				standard = add();
				standard.kind = Kind.LIST;
				standard.title = tr("standard.title");
			}
			listed++;
			String id = StandardBlueprints.id(key);
			Blueprint template = StandardBlueprints.get(id);
			// Dimensions come from the bundled template and fall back to "?" when the id has no
			// template.
			String dims = template == null ? "?" : template.sizeX() + "x" + template.sizeY() + "x"
					+ template.sizeZ();
			Component name = Component.translatable("trnightmare.nation.standard." + key);
			// Managers get a place link sending action 7 with the id; others just see the name and
			// size.
			if (canManage) {
				standard.links.add(new Link(tr("standard.place", name, dims), null,
						() -> send(7, id, 0, 0)));
			} else {
				standard.body.add(tr("standard.entry", name, dims));
			}
		}

		ListTag blueprints = data.getList("Blueprints", Tag.TAG_COMPOUND);
		// Uploaded blueprints fill five to a page, at least one page, and every page title repeats
		// the count and the limit.
		int pagesNeeded = Math.max(1, (blueprints.size() + BLUEPRINTS_PER_PAGE - 1) / BLUEPRINTS_PER_PAGE);
		for (int p = 0; p < pagesNeeded; p++) {
			Page page = add();
			page.kind = Kind.LIST;
			page.title = tr("blueprints.title", blueprints.size(), data.getInt("BlueprintLimit"));
			if (blueprints.isEmpty()) {
				page.body.add(tr("blueprints.empty"));
			}
			for (int i = p * BLUEPRINTS_PER_PAGE; i < Math.min(blueprints.size(), (p + 1) * BLUEPRINTS_PER_PAGE); i++) {
				CompoundTag entry = blueprints.getCompound(i);
				String id = entry.getString("Id");
				String name = shorten(entry.getString("Name"));
				int[] size = entry.getIntArray("Size");
				// Size must hold exactly three ints to be shown as XxYxZ; anything else shows "?".
				String dims = size.length == 3 ? size[0] + "x" + size[1] + "x" + size[2] : "?";
				if (canManage) {
					// Each managed blueprint gets a place link (action 7) and a delete link
					// (action 8).
					page.links.add(new Link(tr("blueprints.place", name, dims), null,
							() -> send(7, id, 0, 0)));
					page.links.add(new Link(tr("blueprints.delete", name), null,
							() -> send(8, id, 0, 0)));
				} else {
					page.body.add(tr("blueprints.entry", name, dims));
				}
			}
		}

		// The upload pages are built only for managers; the folder is created up front so the
		// open-folder link has something to open.
		if (canManage) {
			Path folder = schematicsDir();
			try {
				Files.createDirectories(folder);
			} catch (IOException ignored) {
				// The open-folder button below still points at it.
			}
			Page help = add();
			help.kind = Kind.LIST;
			help.title = tr("upload.title");
			// The absolute, normalized path is shown so players know where to drop their files.
			help.body.add(tr("upload.folder", folder.toAbsolutePath().normalize().toString()));
			help.body.add(tr("upload.sources"));
			help.links.add(new Link(tr("upload.open_folder"), null, () -> Util.getPlatform().openPath(folder)));

			List<LocalFile> files = localSchematics();
			int filePages = Math.max(1, (files.size() + FILES_PER_PAGE - 1) / FILES_PER_PAGE);
			for (int p = 0; p < filePages; p++) {
				Page page = add();
				page.kind = Kind.LIST;
				page.title = tr("upload.files_title");
				if (files.isEmpty()) {
					page.body.add(tr("upload.empty"));
				}
				for (int i = p * FILES_PER_PAGE; i < Math.min(files.size(), (p + 1) * FILES_PER_PAGE); i++) {
					LocalFile file = files.get(i);
					// Sizes are shown in whole KiB with a floor of 1, so a 500-byte file or an
					// unreadable one (size 0) shows as 1.
					long kb = Math.max(1, fileSize(file.path()) / 1024);
					// Clicking a file link reads and sends that file straight away through
					// upload().
					page.links.add(new Link(tr("upload.file", shorten(file.label()), kb), null,
							() -> upload(file.path())));
				}
			}
		}

		ListTag sites = data.getList("Sites", Tag.TAG_COMPOUND);
		// Three sites per page, at least one page for the empty message.
		int sitePages = Math.max(1, (sites.size() + SITES_PER_PAGE - 1) / SITES_PER_PAGE);
		for (int p = 0; p < sitePages; p++) {
			Page page = add();
			page.kind = Kind.LIST;
			page.title = tr("sites.title");
			if (sites.isEmpty()) {
				page.body.add(tr("sites.empty"));
			}
			for (int i = p * SITES_PER_PAGE; i < Math.min(sites.size(), (p + 1) * SITES_PER_PAGE); i++) {
				CompoundTag site = sites.getCompound(i);
				String name = shorten(site.getString("Name"));
				int pass = site.getInt("Pass");
				// Pass 0 counts as clearing, 1 and 2 as building, and 3 or more as tidying.
				Component stage = tr(pass == 0 ? "sites.clearing"
						: (pass >= 3 ? "sites.tidying" : "sites.building"));
				page.body.add(tr("sites.entry", name, site.getInt("Progress"), stage));
				ListTag needs = site.getList("Needs", Tag.TAG_COMPOUND);
				if (!needs.isEmpty()) {
					// Needed materials join into one line: a space before the first and a comma
					// before each later "Nx item".
					MutableComponent line = tr("sites.needs");
					for (int n = 0; n < needs.size(); n++) {
						CompoundTag need = needs.getCompound(n);
						Item item = BuiltInRegistries.ITEM
								.get(ResourceLocation.parse(need.getString("Item")));
						line.append(Component.literal(n == 0 ? " " : ", "))
								.append(Component.literal(need.getInt("Count") + "x "))
								.append(item.getDescription());
					}
					page.body.add(line);
				}
				// Managers get a cancel link for each site, sending action 9 with the site id.
				if (canManage) {
					String id = site.getString("Id");
					page.links.add(new Link(tr("sites.cancel", name), null,
							() -> send(9, id, 0, 0)));
				}
			}
		}
		return first;
	}

	/**
	 * Where upload files live: the game's own {@code schematics} folder.
	 */
	private static Path schematicsDir() {
		// Resolved against the game directory on each call.
		return Minecraft.getInstance().gameDirectory.toPath().resolve("schematics");
	}

	private record LocalFile(Path path, String label) {
	}

	/**
	 * Every schematic file the player could upload, sorted per source and capped. Sources: the
	 * game's schematics folder, the WorldEdit schematics folder, and (single player only) saved
	 * structures.
	 */
	private static List<LocalFile> localSchematics() {
		// Sources are searched in a fixed order: the game's schematics folder, the WorldEdit
		// folder, and, only when an integrated server is running, its generated-structures folder.
		Minecraft mc = Minecraft.getInstance();
		List<LocalFile> files = new ArrayList<>();
		Path schematics = schematicsDir();
		collect(files, schematics, 4, path -> schematics.relativize(path).toString());

		Path worldEdit = mc.gameDirectory.toPath().resolve("config").resolve("worldedit")
				.resolve("schematics");
		// Labels carry a source prefix so files with the same relative path in different folders
		// can be told apart.
		collect(files, worldEdit, 4, path -> "WorldEdit: " + worldEdit.relativize(path));

		if (mc.getSingleplayerServer() != null) {
			Path generated = mc.getSingleplayerServer().getWorldPath(LevelResource.GENERATED_DIR);
			// Structure files are searched six levels deep, and their labels drop the structures
			// folder name so only namespace and path remain.
			collect(files, generated, 6, path -> "Structure: " + generated.relativize(path).toString()
					.replace("structures" + File.separator, ""));
		}
		// The cap applies after all sources are concatenated, so later sources lose entries first;
		// the result may be a subList view of the built list.
		return files.size() > MAX_LOCAL_FILES ? files.subList(0, MAX_LOCAL_FILES) : files;
	}

	/**
	 * Appends every regular file under dir, up to the given depth, whose name ends in a schematic
	 * extension, ignoring case, sorted by path.
	 */
	private static void collect(List<LocalFile> out, Path dir, int depth,
			Function<Path, String> label) {
		if (!Files.isDirectory(dir)) {
			return;
		}
		// try-with-resources closes the directory stream; UncheckedIOException is caught too,
		// since Files.walk reports errors that happen mid-stream that way.
		try (Stream<Path> walk = Files.walk(dir, depth)) {
			walk.filter(Files::isRegularFile).filter(path -> {
				String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
				return name.endsWith(".litematic") || name.endsWith(".schem")
						|| name.endsWith(".nbt");
			}).sorted().forEach(path -> out.add(new LocalFile(path, label.apply(path))));
		} catch (IOException | UncheckedIOException ignored) {
			// Unreadable folders just contribute no files.
		}
	}

	/**
	 * Unreadable files report 0 bytes rather than failing, so a page can still be built.
	 */
	private static long fileSize(Path file) {
		try {
			return Files.size(file);
		} catch (IOException e) {
			return 0L;
		}
	}

	/**
	 * Sends nothing without a player, since every outcome is reported through the player's chat.
	 */
	private void upload(Path file) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) {
			return;
		}
		byte[] bytes;
		try {
			// The whole file is read into memory before the size check, so a read failure and an
			// oversized file are reported as different messages.
			bytes = Files.readAllBytes(file);
		} catch (IOException e) {
			mc.player.displayClientMessage(tr("upload.failed").withStyle(ChatFormatting.RED),
					false);
			return;
		}
		// Files above 4 MiB are refused.
		if (bytes.length > 4194304) {
			mc.player.displayClientMessage(Component.translatable(
					"trnightmare.nation.build.file_too_big", 4)
					.withStyle(ChatFormatting.RED), false);
			return;
		}
		String name = file.getFileName().toString();
		// Sent in chunks of 24 KiB.
		int total = Math.max(1, (bytes.length + 24576 - 1) / 24576);
		for (int i = 0; i < total; i++) {
			int from = i * 24576;
			int to = Math.min(bytes.length, from + 24576);
			// Each payload carries the file name, its chunk index and the chunk total, all sent in
			// order in one loop.
			PacketDistributor.sendToServer(new BlueprintUploadPayload(name, i, total,
					Arrays.copyOfRange(bytes, from, to)));
		}
		mc.player.displayClientMessage(
				tr("upload.sending", name, Math.max(1, bytes.length / 1024))
						.withStyle(ChatFormatting.GRAY), false);
		// The book closes after sending, so the chat message stays visible.
		onClose();
	}

	/**
	 * Long strings are cut to MAX_LABEL characters including the ellipsis: a 30-character name
	 * keeps its first 21 characters plus "…".
	 */
	private static String shorten(String text) {
		return text.length() > MAX_LABEL ? text.substring(0, MAX_LABEL - 1) + "…" : text;
	}

	// --- Layout ---------------------------------------------------------------------------

	/**
	 * Width of one page's text column.
	 */
	private int pageWidth() {
		// Fixed 126 pixels; init() sizes the name box and found button to it, and flow() wraps
		// text at it.
		return 126;
	}

	/**
	 * Screen-pixel height of a title as rendered by {@link #drawCentered}.
	 */
	private int titleHeight(@Nullable Component title, int w) {
		// Must match drawCentered at scale 1.2: text is split at w / 1.2, each line advances (int)
		// (10 * 1.2) = 12 pixels, and the extra 7 covers the rule and gap drawPage adds below a
		// title.
		return title == null ? 0 : font.split(title, (int) (w / 1.2F)).size() * 12 + 7;
	}

	/**
	 * Splits TEXT pages into as many pages as their body needs so nothing is clipped, and re-points
	 * links that targeted the original pages to the first of the new ones. Other pages are kept as
	 * they are. Pages marked to start on the left get a blank page before them when needed, and the
	 * total is padded to an even count.
	 */
	private void flow() {
		// With a one-line title taking 19 of the 160 available pixels, a page holds 15 nine-pixel
		// lines before a sixteenth would overflow.
		int w = pageWidth();
		int available = BOOK_H - FOOTER - PAGE_TOP;
		List<Page> flowed = new ArrayList<>();
		Map<Page, Page> moved = new HashMap<>();

		for (Page page : raw) {
			// LIST, STATUS, MAP, FOUND and COVER pages, and TEXT pages with links, go into the
			// book unchanged.
			if (page.kind != Kind.TEXT || !page.links.isEmpty()) {
				flowed.add(page);
				continue;
			}
			// A null entry marks the 4-pixel gap between two body components; drawPage treats null
			// the same way.
			List<FormattedCharSequence> all = new ArrayList<>();
			for (int i = 0; i < page.body.size(); i++) {
				if (i > 0) {
					all.add(null);
				}
				all.addAll(font.split(page.body.get(i), w));
			}
			// Only the first part keeps startLeft and records its source raw page; later parts
			// copy just the title.
			Page current = new Page();
			current.title = page.title;
			current.startLeft = page.startLeft;
			current.source = page;
			current.lines = new ArrayList<>();
			// Links that targeted the raw page are later re-pointed at this first part.
			moved.put(page, current);
			int used = titleHeight(page.title, w);
			for (FormattedCharSequence line : all) {
				int h = line == null ? 4 : 9;
				// A new page starts only when the current one already has a line, so each page
				// takes at least one line even if that line overflows.
				if (used + h > available && !current.lines.isEmpty()) {
					flowed.add(current);
					current = new Page();
					current.title = page.title;
					current.lines = new ArrayList<>();
					used = titleHeight(page.title, w);
					// A gap marker that falls at a page break is dropped so the new page does not
					// begin with blank space.
					if (line == null) {
						continue;
					}
				}
				current.lines.add(line);
				used += h;
			}
			flowed.add(current);
		}

		pages.clear();
		for (Page page : flowed) {
			// A startLeft page that would land at an odd index, on the right, gets a blank filler
			// first; with 5 pages so far the filler takes index 5 and the page opens spread 3 on
			// the left.
			if (page.startLeft && (pages.size() % 2 == 1)) {
				pages.add(new Page());
			}
			pages.add(page);
		}
		if (pages.size() % 2 == 1) {
			pages.add(new Page()); // keep every spread a full two pages
		}
		// Point page links at the flowed replacements of split text pages.
		for (Page page : pages) {
			for (int i = 0; i < page.links.size(); i++) {
				Link link = page.links.get(i);
				if (link.target() != null) {
					// On a later init(), targets may already be flowed pages from the previous
					// run; going back through source to the raw page lets the new map find the new
					// first part.
					Page target = link.target().source != null ? link.target().source : link.target();
					page.links.set(i, new Link(link.text(), moved.getOrDefault(target, target),
							null));
				}
			}
		}
		// The spread is clamped because the page count may have changed since the last flow.
		spread = Mth.clamp(spread, 0, maxSpread());
	}

	@Override
	protected void init() {
		// Runs on the first open and again on each resize, so the layout and flowed pages always
		// match the current font and window size.
		left = (width - BOOK_W) / 2;
		top = (height - BOOK_H) / 2;
		flow();

		// Both page buttons sit in the footer, 24 pixels above the book's bottom edge.
		prev = addRenderableWidget(new PageButton(left + 18, top + BOOK_H - 24, false,
				b -> turn(-1), true));
		next = addRenderableWidget(new PageButton(left + BOOK_W - 41, top + BOOK_H - 24, true,
				b -> turn(1), true));

		// Text already typed in the old name box carries over to the new one when init() runs
		// again.
		String typed = nameBox == null ? "" : nameBox.getValue();
		// addWidget gets input but not automatic drawing; render() draws the box and button itself
		// only while visible.
		nameBox = addWidget(new EditBox(font, 0, 0, pageWidth(), 16, tr("found.name")));
		nameBox.setMaxLength(24);
		nameBox.setValue(typed);
		nameBox.setHint(tr("found.name").withStyle(s -> s.withColor(0xFF8A8A8A)));
		foundButton = addWidget(Button.builder(tr("found.button"), b -> foundNation())
				.bounds(0, 0, pageWidth(), 18).build());
		updateButtons();
	}

	/**
	 * Blank names send nothing; otherwise the name goes out as action 0.
	 */
	private void foundNation() {
		if (nameBox != null && !nameBox.getValue().isBlank()) {
			send(0, nameBox.getValue(), 0, 0);
		}
	}

	private void send(int action, String text, int x, int z) {
		// Every action carries spread * 2, the index of the visible left page, the same form the
		// constructor turns back into a spread from the Page value.
		PacketDistributor.sendToServer(new NationBookActionPayload(action, text, x, z, spread * 2));
	}

	private int maxSpread() {
		// After flow() the page count is even, so 10 pages give (10 - 1) / 2 = 4, the last of
		// spreads 0 to 4.
		return Math.max(0, (pages.size() - 1) / 2);
	}

	private void turn(int delta) {
		// Turning past either end clamps to it, and nothing is refreshed when the spread does not
		// change.
		int target = Mth.clamp(spread + delta, 0, maxSpread());
		if (target != spread) {
			spread = target;
			updateButtons();
		}
	}

	private void updateButtons() {
		if (prev != null) {
			// Page buttons are hidden at the first and last spreads rather than disabled.
			prev.visible = spread > 0;
		}
		if (next != null) {
			next.visible = spread < maxSpread();
		}
		// The name box and found button sit on whichever side shows the founding page.
		int foundSide = -1;
		for (int side = 0; side < 2; side++) {
			int index = spread * 2 + side;
			if (index < pages.size() && pages.get(index).kind == Kind.FOUND) {
				foundSide = side;
			}
		}
		boolean showFound = foundSide >= 0;
		// These x positions match render's left and right text columns.
		int x = foundSide == 0 ? left + 18 : left + 156 + 12;
		if (nameBox != null) {
			nameBox.visible = showFound;
			// The controls stay visible but inactive when there is no leader or founding is not
			// allowed, matching the warning drawFound shows.
			nameBox.active = showFound && hasLeader && mayFound;
			nameBox.setX(x);
			// The box sits 46 pixels above the footer and the button 25, below drawFound's text.
			nameBox.setY(top + BOOK_H - FOOTER - 46);
			// Removing focus when hidden stops keyPressed from routing keys to a box that can't be
			// seen.
			if (!showFound) {
				nameBox.setFocused(false);
			}
		}
		if (foundButton != null) {
			foundButton.visible = showFound;
			foundButton.active = showFound && hasLeader && mayFound;
			foundButton.setX(x);
			foundButton.setY(top + BOOK_H - FOOTER - 25);
		}
	}

	@Override
	public boolean isPauseScreen() {
		// Returning false lets a single-player game keep running while the book is open.
		return false;
	}

	@Override
	public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
		super.renderBackground(g, mouseX, mouseY, partial);
		int x0 = left;
		int y0 = top;
		int x1 = x0 + BOOK_W;
		int y1 = y0 + BOOK_H;
		int mid = x0 + BOOK_W / 2;
		// Layers are drawn outward-in: dark edge, cover, trim lines above and below, then the
		// pages.
		g.fill(x0 - 7, y0 - 7, x1 + 7, y1 + 7, COVER_EDGE);
		g.fill(x0 - 5, y0 - 5, x1 + 5, y1 + 5, COVER);
		g.fill(x0 - 3, y0 - 3, x1 + 3, y0 - 2, COVER_TRIM);
		g.fill(x0 - 3, y1 + 2, x1 + 3, y1 + 3, COVER_TRIM);
		// Page edges first, then the facing pages, then the shadow along the spine.
		g.fill(x0 + 2, y0 + 3, mid, y1 - 3, PAGE_SHADE);
		g.fill(mid, y0 + 3, x1 - 2, y1 - 3, PAGE_SHADE);
		g.fill(x0 + 4, y0 + 2, mid, y1 - 4, PAGE);
		g.fill(mid, y0 + 2, x1 - 4, y1 - 4, PAGE);
		for (int i = 0; i < 10; i++) {
			// The spine shadow fades over ten pixels on each side, with alpha falling from 56 to
			// 11 in steps of 5 on black.
			int alpha = Math.max(0, 56 - i * 5) << 24;
			g.fill(mid - i - 1, y0 + 2, mid - i, y1 - 4, alpha);
			g.fill(mid + i, y0 + 2, mid + i + 1, y1 - 4, alpha);
		}
		g.fill(mid - 1, y0 + 2, mid + 1, y1 - 4, CELL_GRID);
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
		// super.render draws the background and the page-turn buttons before the pages.
		super.render(g, mouseX, mouseY, partial);
		// Hit areas and the map origin are reset every frame, so links and the map from a spread
		// no longer shown can't be clicked.
		linkBoxes.clear();
		mapX = -1;
		int index = spread * 2;
		int pageW = pageWidth();
		int leftX = left + 18;
		int rightX = left + BOOK_W / 2 + 12;
		// Page content is clipped just above the footer so overflowing LIST pages don't draw over
		// the page numbers.
		int clipBottom = top + BOOK_H - FOOTER + 2;
		List<Component> tooltip = null;
		for (int side = 0; side < 2; side++) {
			if (index + side < pages.size()) {
				int x = side == 0 ? leftX : rightX;
				g.enableScissor(x - 4, top + 4, x + pageW + 4, clipBottom);
				List<Component> pageTip = drawPage(g, pages.get(index + side),
						x, top + PAGE_TOP, pageW, mouseX, mouseY);
				g.disableScissor();
				// If both sides return a tooltip, the right-hand one wins, since it is assigned
				// last.
				if (pageTip != null) {
					tooltip = pageTip;
				}
				// Page numbers are shown 1-based under each page.
				Component number = Component.literal(String.valueOf(index + side + 1));
				g.drawString(font, number, x + pageW / 2 - font.width(number) / 2,
						top + BOOK_H - 18, INK_DIM, false);
			}
		}
		if (nameBox != null && nameBox.visible) {
			nameBox.render(g, mouseX, mouseY, partial);
		}
		if (foundButton != null && foundButton.visible) {
			foundButton.render(g, mouseX, mouseY, partial);
		}
		// The tooltip is drawn last so it covers the pages and widgets.
		if (tooltip != null) {
			g.renderComponentTooltip(font, tooltip, mouseX, mouseY);
		}
	}

	/**
	 * Draws one page, returning the map tooltip for the hovered cell, if any.
	 */
	private @Nullable List<Component> drawPage(GuiGraphics g, Page page, int x, int y, int w,
			int mouseX, int mouseY) {
		// Cover pages use a scale-2 title, centred text and a short trim rule, with no links.
		if (page.kind == Kind.COVER) {
			y += 30;
			y = drawCentered(g, page.title, x, y, w, 2.0F, TITLE) + 6;
			if (page.subtitle != null) {
				y = drawWrapped(g, page.subtitle, x, y, w, INK_DIM, true) + 10;
			}
			g.fill(x + w / 2 - 30, y, x + w / 2 + 30, y + 1, COVER_TRIM);
			y += 10;
			for (Component line : page.body) {
				y = drawWrapped(g, line, x, y, w, INK, true) + 6;
			}
			return null;
		}
		if (page.title != null) {
			// The title rule and the 7-pixel gap after it are the same space titleHeight reserves
			// in flow().
			y = drawCentered(g, page.title, x, y, w, 1.2F, TITLE);
			g.fill(x + 8, y + 1, x + w - 8, y + 2, COVER_TRIM);
			y += 7;
		}
		// Map pages return here with the map tooltip, so any body or links on a MAP page are never
		// drawn.
		switch (page.kind) {
			case STATUS -> drawStatus(g, x, y, w);
			case MAP -> {
				return drawMap(g, x, y, w, mouseX, mouseY);
			}
			case FOUND -> drawFound(g, x, y, w);
			default -> {
			}
		}
		// Flowed TEXT pages draw their pre-split lines; a null entry is a 4-pixel gap.
		if (page.lines != null) {
			for (FormattedCharSequence line : page.lines) {
				if (line == null) {
					y += 4;
					continue;
				}
				g.drawString(font, line, x, y, INK, false);
				y += 9;
			}
		}
		// Flowed parts have an empty body, so this draws only LIST pages and the TEXT pages flow()
		// kept whole because they had links.
		if (page.kind == Kind.TEXT || page.kind == Kind.LIST) {
			for (Component line : page.body) {
				y = drawWrapped(g, line, x, y, w, INK, false) + 4;
			}
		}
		for (Link link : page.links) {
			Component text = Component.literal("> ").append(link.text());
			int tw = font.width(text);
			// The hover test covers the text width from x, while the recorded click box reaches 4
			// pixels further right, matching the indent the text is drawn at.
			boolean hover = mouseX >= x && mouseX <= x + tw && mouseY >= y && mouseY < y + 10;
			g.drawString(font, text, x + 4, y, hover ? LINK_HOVER : INK, false);
			linkBoxes.add(new LinkBox(x, y, x + tw + 4, y + 10, link));
			y += 11;
		}
		return null;
	}

	/**
	 * Reads the nation compound on each frame and stacks its lines, each drawWrapped call
	 * returning the y for the next one.
	 */
	private void drawStatus(GuiGraphics g, int x, int y, int w) {
		CompoundTag n = nation;
		Component tier = Component.translatable("trnightmare.nation.tier." + n.getString("Tier"));
		y = drawWrapped(g, tr("status.tier", tier), x, y, w, INK, false) + 2;
		// Without a NextTier entry the nation is shown as at the top tier.
		Component nextTier = n.contains("NextTier")
				? tr("status.next",
						Component.translatable("trnightmare.nation.tier." + n.getString("NextTier")),
						n.getInt("NextPopulation"))
				: tr("status.max");
		y = drawWrapped(g, tr("status.population", n.getInt("Population")), x, y, w, INK, false);
		y = drawWrapped(g, nextTier, x, y, w, INK_DIM, false) + 2;
		y = drawWrapped(g, tr("status.claims", n.getInt("Claims"), n.getInt("ClaimLimit")),
				x, y, w, INK, false) + 2;
		y = drawWrapped(g, tr("status.role",
				Component.translatable("trnightmare.nation.role." + n.getString("Role"))),
				x, y, w, INK, false) + 2;
		if (n.contains("CapitalX")) {
			y = drawWrapped(g, tr("status.capital", n.getInt("CapitalX"), n.getInt("CapitalZ")),
					x, y, w, INK_DIM, false) + 4;
		}
		ListTag members = n.getList("Members", Tag.TAG_COMPOUND);
		y = drawWrapped(g, tr("status.members", members.size()), x, y, w, TITLE, false) + 1;
		// At most eight members are listed, with an online or offline marker; 11 members show
		// eight plus "3 more".
		for (int i = 0; i < Math.min(MAX_MEMBERS_SHOWN, members.size()); i++) {
			CompoundTag member = members.getCompound(i);
			Component line = Component.literal(member.getBoolean("Online") ? "● " : "○ ")
					.append(member.getString("Name")).append(Component.literal(" - "))
					.append(Component.translatable("trnightmare.nation.role."
							+ member.getString("Role")));
			y = drawWrapped(g, line, x + 2, y, w - 2, member.getBoolean("Online") ? INK : INK_DIM, false);
		}
		if (members.size() > MAX_MEMBERS_SHOWN) {
			drawWrapped(g, tr("status.more", members.size() - MAX_MEMBERS_SHOWN), x + 2, y,
					w - 2, INK_DIM, false);
		}
	}

	/**
	 * Picks the same message order as the cover: missing leader first, then founding not allowed,
	 * then ready.
	 */
	private void drawFound(GuiGraphics g, int x, int y, int w) {
		y = drawWrapped(g, tr("found.body"), x, y, w, INK, false) + 4;
		if (!hasLeader) {
			drawWrapped(g, tr("found.needs_leader"), x, y, w, WARN, false);
		} else if (!mayFound) {
			drawWrapped(g, tr("found.needs_charter"), x, y, w, WARN, false);
		} else {
			drawWrapped(g, tr("found.ready"), x, y, w, INK_DIM, false);
		}
	}

	/**
	 * Draws the owner grid; returns a tooltip for the cell under the cursor, if any.
	 */
	private @Nullable List<Component> drawMap(GuiGraphics g, int x, int y, int w,
			int mouseX, int mouseY) {
		// Cells is a row-major grid of (2 * Radius + 1)^2 codes: 1 is the player's nation, 2
		// another nation, and anything else wild; rows follow z and columns follow x around the
		// centre chunk CX, CZ.
		CompoundTag map = data.getCompound("Map");
		int radius = map.getInt("Radius");
		int size = radius * 2 + 1;
		int[] cells = map.getIntArray("Cells");
		int[] owners = map.getIntArray("Owners");
		ListTag names = map.getList("Names", Tag.TAG_STRING);
		// When the grid data is too short nothing is drawn and mapX stays -1, which also turns off
		// map clicks.
		if (cells.length < size * size) {
			return null;
		}
		int gridW = size * CELL_SIZE;
		// The grid is centred in the column: radius 3 gives 7 cells, 91 pixels wide, starting 17
		// pixels in from x.
		int gx = x + (w - gridW) / 2;
		int gy = y + 2;
		mapX = gx;
		mapY = gy;
		int cx = map.getInt("CX");
		int cz = map.getInt("CZ");
		boolean hasCapital = map.contains("CapX");
		List<Component> tooltip = null;
		for (int row = 0; row < size; row++) {
			for (int col = 0; col < size; col++) {
				int index = row * size + col;
				int x0 = gx + col * CELL_SIZE;
				int y0 = gy + row * CELL_SIZE;
				int color = switch (cells[index]) {
					case 1 -> CELL_OURS;
					case 2 -> CELL_OTHER;
					default -> CELL_WILD;
				};
				boolean hover = mouseX >= x0 && mouseX < x0 + CELL_SIZE && mouseY >= y0
						&& mouseY < y0 + CELL_SIZE;
				g.fill(x0, y0, x0 + CELL_SIZE, y0 + CELL_SIZE, color);
				if (hover) {
					g.fill(x0, y0, x0 + CELL_SIZE, y0 + CELL_SIZE, 0x40FFFFFF);
				}
				// Grid lines and chunk markers.
				g.fill(x0, y0, x0 + CELL_SIZE, y0 + 1, CELL_GRID);
				g.fill(x0, y0, x0 + 1, y0 + CELL_SIZE, CELL_GRID);
				int chunkX = cx + col - radius;
				int chunkZ = cz + row - radius;
				// The capital marker sits in the top-left corner of the capital's cell, when the
				// tag has one.
				if (hasCapital && chunkX == map.getInt("CapX") && chunkZ == map.getInt("CapZ")) {
					g.fill(x0 + 2, y0 + 2, x0 + 5, y0 + 5, COVER_TRIM);
				}
				// The centre cell, at row and column equal to radius, is the chunk the grid is
				// centred on and gets the "you" marker.
				if (row == radius && col == radius) {
					g.fill(x0 + 5, y0 + 5, x0 + 8, y0 + 8, TITLE); // you are here
				}
				if (hover) {
					// Owner names are looked up by index into Names; an out-of-range index gives
					// an empty owner name.
					tooltip = cellTooltip(cells[index],
							owners[index] >= 0 && owners[index] < names.size()
									? names.getString(owners[index]) : "",
							chunkX, chunkZ);
				}
			}
		}
		g.fill(gx, gy + gridW, gx + gridW + 1, gy + gridW + 1, CELL_GRID);
		g.fill(gx + gridW, gy, gx + gridW + 1, gy + gridW, CELL_GRID);

		// The legend starts 5 pixels below the grid, each entry 10 pixels tall.
		int ly = gy + gridW + 5;
		ly = legend(g, x, ly, CELL_OURS, tr("map.legend.ours"));
		ly = legend(g, x, ly, CELL_OTHER, tr("map.legend.other"));
		legend(g, x, ly, TITLE, tr("map.legend.you"));
		return tooltip;
	}

	private int legend(GuiGraphics g, int x, int y, int color, Component text) {
		g.fill(x + 2, y + 1, x + 8, y + 7, color);
		g.drawString(font, text, x + 12, y, INK_DIM, false);
		return y + 10;
	}

	/**
	 * The first line gives chunk coordinates, the second ownership; for managers a third names the
	 * click that clickMap would act on for that cell.
	 */
	private List<Component> cellTooltip(int cell, String owner, int chunkX, int chunkZ) {
		List<Component> lines = new ArrayList<>();
		lines.add(tr("map.chunk", chunkX, chunkZ));
		lines.add(switch (cell) {
			case 1 -> tr("map.owned_ours", owner);
			case 2 -> tr("map.owned_other", owner);
			default -> tr("map.wild");
		});
		if (canManage) {
			if (cell == 0) {
				lines.add(tr("map.click_claim"));
			} else if (cell == 1) {
				lines.add(tr("map.click_unclaim"));
			}
		}
		return lines;
	}

	// --- Input ----------------------------------------------------------------------------

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Link boxes from the last frame are checked before the map, so a link overlapping the map
		// gets the click.
		for (LinkBox box : linkBoxes) {
			if (mouseX >= box.x0() && mouseX <= box.x1() && mouseY >= box.y0() && mouseY < box.y1()) {
				Link link = box.link();
				if (link.action() != null) {
					link.action().run();
				} else if (link.target() != null) {
					// Jumps to the spread holding the target page; a target not found gives -1,
					// which the max turns into spread 0.
					int at = pages.indexOf(link.target());
					spread = Mth.clamp(Math.max(0, at) / 2, 0, maxSpread());
					updateButtons();
				}
				playClick();
				return true;
			}
		}
		// Map clicks count only with the left button, for managers, and while a map was drawn in
		// the last frame.
		if (mapX >= 0 && canManage && button == 0 && clickMap(mouseX, mouseY)) {
			playClick();
			return true;
		}
		return super.mouseClicked(mouseX, mouseY, button);
	}

	/**
	 * Claims wild cells on a click; owned cells need a shift-click to unclaim, so a stray click
	 * never shrinks the nation.
	 */
	private boolean clickMap(double mouseX, double mouseY) {
		CompoundTag map = data.getCompound("Map");
		int radius = map.getInt("Radius");
		int size = radius * 2 + 1;
		// Math.floor keeps clicks just left of or above the grid negative, e.g. (99 - 100) / 13
		// gives -1, where a plain int cast would round to 0 and hit column 0.
		int col = (int) Math.floor((mouseX - mapX) / CELL_SIZE);
		int row = (int) Math.floor((mouseY - mapY) / CELL_SIZE);
		if (col < 0 || row < 0 || col >= size || row >= size) {
			return false;
		}
		int[] cells = map.getIntArray("Cells");
		int cell = cells[row * size + col];
		// Chunk coordinates follow the same offset drawMap uses: with radius 3, column 2 is chunk
		// CX - 1.
		int chunkX = map.getInt("CX") + col - radius;
		int chunkZ = map.getInt("CZ") + row - radius;
		if (cell == 0) {
			// A wild cell sends a claim (action 1) for the chunk.
			send(1, "", chunkX, chunkZ);
			return true;
		}
		// Owned cells send the unclaim action 2 only with shift held; other nations' cells and
		// plain clicks on owned cells fall through to the normal screen handling.
		if (cell == 1 && hasShiftDown()) {
			send(2, "", chunkX, chunkZ);
			return true;
		}
		return false;
	}

	private void playClick() {
		// Plays the page-turn sound as a UI sound, after both link and map clicks.
		Minecraft.getInstance().getSoundManager()
				.play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
	}

	// --- Text helpers -------------------------------------------------------------------

	/**
	 * Draws centered, word-wrapped text at a scale; returns the y below the block.
	 */
	private int drawCentered(GuiGraphics g, @Nullable Component text, int x, int y, int w,
			float scale, int color) {
		if (text == null) {
			return y;
		}
		// Text is split at w / scale so that, once scaled, each line fits the column; each line is
		// centred on its scaled width.
		List<FormattedCharSequence> lines = font.split(text, (int) (w / scale));
		PoseStack pose = g.pose();
		for (FormattedCharSequence line : lines) {
			pose.pushPose();
			float lw = font.width(line) * scale;
			pose.translate(x + (w - lw) / 2.0F, y, 0.0F);
			pose.scale(scale, scale, 1.0F);
			g.drawString(font, line, 0, 0, color, false);
			pose.popPose();
			// Line spacing grows with the scale: (int) (10 * 2.0) = 20 pixels for the cover title,
			// 12 for page titles.
			y += (int) (10.0F * scale);
		}
		return y;
	}

	/**
	 * Draws wrapped text lines; returns the y below the block.
	 */
	private int drawWrapped(GuiGraphics g, Component text, int x, int y, int w, int color,
			boolean centered) {
		// Lines are 9 pixels apart and unscaled; the caller adds any extra spacing to the returned
		// y.
		for (FormattedCharSequence line : font.split(text, w)) {
			int lx = centered ? (x + (w - font.width(line)) / 2) : x;
			g.drawString(font, line, lx, y, color, false);
			y += 9;
		}
		return y;
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// While the name box has focus it takes every key but two: the submit codes found the
		// nation, and code 256 falls through to the normal close handling.
		if (nameBox != null && nameBox.isFocused()) {
			if (keyCode == 257 || keyCode == 335) {
				foundNation();
				return true;
			}
			if (keyCode == 256) {
				// fall through to closing the book
			} else {
				// Keys sent to the box are consumed even if it ignores them, so arrow keys move
				// the cursor instead of turning pages.
				nameBox.keyPressed(keyCode, scanCode, modifiers);
				return true;
			}
		}
		if (keyCode == 263 || keyCode == 266) { // left / page up
			turn(-1);
			return true;
		}
		// The codes for the opposite direction from the check above turn forward one spread.
		if (keyCode == 262 || keyCode == 267) {
			turn(1);
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// A scroll with scrollY 0 (purely horizontal) turns no page.
		if (scrollY != 0) {
			// A positive scroll turns back a spread, a negative one forward.
			turn(scrollY > 0 ? -1 : 1);
		}
		// Scroll events are always consumed, even when no page turns.
		return true;
	}

}
