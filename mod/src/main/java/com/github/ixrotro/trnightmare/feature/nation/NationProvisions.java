/*
 * Supplies the subordinates of a nation's members from that nation's storehouse containers.
 * Per-worker tick calls use tagged potions to set timed buffs, stored as game-time deadlines in
 * each worker's persistent data. A server-tick handler periodically hands skill books to eligible
 * workers and merges stored bone golem items into spiritual summons standing near a storehouse. A
 * per-nation Stock cache of potion, book and golem counts lets cheap checks skip container scans;
 * it is rebuilt at most once per STOCK_TICKS of overworld time and adjusted in place when items
 * are taken. Both static maps are keyed by nation id and are cleared when the server stops.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.leader.LeaderGroupHelper;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobAssignmentHelper;
import com.github.ixrotro.trnightmare.feature.leader.SubordinateLearning;
import com.github.ixrotro.trnightmare.feature.leader.WorkingConditions;
import com.github.ixrotro.trnightmare.menu.LeaderCommandMenu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.entity.template.subclass.ISpiritual;
import io.github.manasmods.tensura.entity.variant.BoneGolemVariant;
import io.github.manasmods.tensura.item.misc.BoneGolemItem;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "trnightmare")
public final class NationProvisions {

    /**
     * Item tags whose members count as healing or magic potions; a stack matching both is counted
     * only as healing in the stock, because the healing check comes first.
     */
    public static final TagKey<Item> HEALING_POTIONS = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("trnightmare", "subordinate/healing_potions"));
    public static final TagKey<Item> MAGIC_POTIONS = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("trnightmare", "subordinate/magic_potions"));

    /**
     * Persistent-data keys on the worker, each holding an absolute game-time deadline: when
     * steadfast ends, when focus ends, and when the next provision check may run.
     */
    private static final String TAG_STEADFAST = "trnightmare_provision_steadfast";
    private static final String TAG_FOCUS = "trnightmare_provision_focus";
    private static final String TAG_NEXT_CHECK = "trnightmare_provision_check";

    /**
     * Fixed ids for the permanent modifiers added on a golem merge; because addModifier replaces
     * by id, merging the same spirit again replaces these bonuses rather than stacking them.
     */
    private static final ResourceLocation GOLEM_HEALTH =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "golem_body_health");
    private static final ResourceLocation MAGISTEEL_HEALTH =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "magisteel_body_health");
    private static final ResourceLocation MAGISTEEL_ARMOR =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "magisteel_body_armor");

    /**
     * Stock cache lifetime: 20 * 20 = 400 ticks, twenty seconds at 20 ticks per second.
     */
    private static final int STOCK_TICKS = 20 * 20;
    /**
     * Cached counts per nation id, shared by every caller; LAST_BOOK holds the overworld game time
     * of each nation's last book pass.
     */
    private static final Map<UUID, Stock> STOCK = new HashMap<>();
    private static final Map<UUID, Long> LAST_BOOK = new HashMap<>();

    /**
     * Snapshot of storehouse item counts taken at overworld time at; between rebuilds the counts
     * only follow the removals made in this class, so they act as hints.
     */
    private static final class Stock {
        int healing;
        int magic;
        int books;
        int golems;
        final long at;

        Stock(final long at) {
            this.at = at;
        }
    }

    private NationProvisions() {
    }

    private static NightmareExtraSkillConfig.Leader config() {
        return WorkingConditions.config();
    }

    /**
     * Focus also counts as steadfast, so a focused worker passes steadfast checks and tick does
     * not spend a healing potion on it.
     */
    public static boolean steadfast(final LivingEntity worker) {
        return active(worker, TAG_STEADFAST) || active(worker, TAG_FOCUS);
    }

    public static boolean focused(final LivingEntity worker) {
        return active(worker, TAG_FOCUS);
    }

    /**
     * Focus raises the work speed to at least the configured minimum and never lowers it: with a
     * minimum of 0.8, a speed of 0.5 becomes 0.8 while 1.2 stays 1.2.
     */
    public static float applyFocus(final LivingEntity worker, final float speed) {
        return focused(worker) ? Math.max(speed, (float) config().magicPotionMinWorkSpeed) : speed;
    }

    /**
     * A deadline counts only while it is still ahead and at most 1,000,000 ticks away; a past or
     * farther deadline is removed from the data, so reading a buff also clears it when expired.
     */
    private static boolean active(final LivingEntity worker, final String tag) {
        final var data = worker.getPersistentData();
        if (!data.contains(tag)) {
            return false;
        }
        final long now = worker.level().getGameTime();
        final long until = data.getLong(tag);
        if (now < until && until - now <= 1_000_000L) {
            return true;
        }
        data.remove(tag);
        return false;
    }

    /**
     * Ticks left on a buff, 0 when inactive; active runs first so an expired tag is cleared before
     * the deadline is read.
     */
    private static long remaining(final LivingEntity worker, final String tag) {
        return active(worker, tag) ? worker.getPersistentData().getLong(tag) - worker.level().getGameTime() : 0L;
    }

    /**
     * Adds one menu note per active buff, focus before steadfast, each showing the remaining time
     * as formatted by time.
     */
    public static void describe(final LivingEntity worker,
                                final List<LeaderCommandMenu.Note> notes) {
        final long focus = remaining(worker, TAG_FOCUS);
        if (focus > 0) {
            notes.add(new LeaderCommandMenu.Note("trnightmare.skill.leader.provision.focus",
                    List.of(time(focus)), true));
        }
        final long steady = remaining(worker, TAG_STEADFAST);
        if (steady > 0) {
            notes.add(new LeaderCommandMenu.Note("trnightmare.skill.leader.provision.steadfast",
                    List.of(time(steady)), true));
        }
    }

    /**
     * Rate-limits itself through TAG_NEXT_CHECK: it returns until the stored deadline passes, then
     * stores a new one at least 20 ticks ahead before any other work, so even the early returns
     * below wait a full interval. Workers outside the owner's subordinate groups, or whose owner
     * has no nation or no storehouse, get nothing.
     */
    public static void tick(final ServerLevel level,
                            final LivingEntity worker,
                            final ServerPlayer owner) {
        final var data = worker.getPersistentData();
        final long now = level.getGameTime();
        if (data.contains(TAG_NEXT_CHECK)) {
            final long next = data.getLong(TAG_NEXT_CHECK);
            // The stored deadline is honoured only within four check intervals; a farther one is
            // treated as stale and the check runs now. With provisionCheckTicks 100, a deadline
            // 500 ticks away is ignored.
            if (now < next && next - now <= config().provisionCheckTicks * 4L) {
                return;
            }
        }
        data.putLong(TAG_NEXT_CHECK, now + Math.max(20, config().provisionCheckTicks));

        if (LeaderGroupHelper.getSubordinateGroup(owner, worker.getUUID()) < 0) {
            return;
        }
        final Nation nation = NationService.nationOf(owner);
        if (nation == null || nation.storehouses().isEmpty()) {
            return;
        }
        // At most one potion per check: magic first when the worker is not focused, otherwise
        // healing when it is not steadfast. The cached count only gates the attempt; take must
        // still find a real stack, and only then is the count decremented and the buff set.
        final Stock stock = stock(level.getServer(), nation);
        if (stock.magic > 0 && !active(worker, TAG_FOCUS)
                && take(level.getServer(), nation, stack -> stack.is(MAGIC_POTIONS))) {
            stock.magic--;
            drink(level, worker, TAG_FOCUS, config().magicPotionTicks);
        } else if (stock.healing > 0 && !steadfast(worker)
                && take(level.getServer(), nation, stack -> stack.is(HEALING_POTIONS))) {
            stock.healing--;
            drink(level, worker, TAG_STEADFAST, config().healingPotionTicks);
        }
    }

    /**
     * Sets the buff deadline at least 20 ticks ahead, overwriting any earlier deadline for that
     * tag, and plays a drink sound for nearby players.
     */
    private static void drink(final ServerLevel level,
                              final LivingEntity worker,
                              final String tag,
                              final int ticks) {
        worker.getPersistentData().putLong(tag, level.getGameTime() + Math.max(20, ticks));
        level.playSound(null, worker.blockPosition(), SoundEvents.GENERIC_DRINK,
                SoundSource.NEUTRAL, 0.8F, 1.0F);
    }

    /**
     * Returns the cached snapshot while it is under STOCK_TICKS old by overworld time; a snapshot
     * stamped in the future (now < at) counts as stale. Otherwise it scans every slot of the
     * loaded storehouse containers and counts each non-empty stack in the first class it matches:
     * healing, magic, bone golem, then skill book.
     */
    private static Stock stock(final MinecraftServer server, final Nation nation) {
        final long now = server.overworld().getGameTime();
        final Stock cached = STOCK.get(nation.id());
        if (cached != null && now >= cached.at && now - cached.at < STOCK_TICKS) {
            return cached;
        }
        final Stock stock = new Stock(now);
        for (final Container container : NationEconomy.loadedStorehouses(server, nation, null)) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                final ItemStack item = container.getItem(slot);
                if (item.isEmpty()) {
                    continue;
                }
                if (item.is(HEALING_POTIONS)) {
                    stock.healing += item.getCount();
                } else if (item.is(MAGIC_POTIONS)) {
                    stock.magic += item.getCount();
                } else if (item.getItem() instanceof BoneGolemItem) {
                    stock.golems += item.getCount();
                } else if (SubordinateLearning.bookSkill(item) != null) {
                    stock.books += item.getCount();
                }
            }
        }
        STOCK.put(nation.id(), stock);
        return stock;
    }

    /**
     * Removes one item from the first slot, in container order, whose stack passes the filter,
     * marks that container changed and returns true; returns false when nothing matches. The stock
     * cache is left to the caller.
     */
    private static boolean take(final MinecraftServer server,
                                final Nation nation,
                                final Predicate<ItemStack> filter) {
        for (final Container container : NationEconomy.loadedStorehouses(server, nation, null)) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                final ItemStack stack = container.getItem(slot);
                if (!stack.isEmpty() && filter.test(stack)) {
                    container.removeItem(slot, 1);
                    container.setChanged();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs after each server tick: every max(20, boneGolemCheckTicks) ticks it tries golem merges
     * for nations whose cached stock shows a golem, and every 200 ticks it runs the book pass.
     * With boneGolemCheckTicks 60, merges are tried at ticks 0, 60, 120 and so on.
     */
    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        final MinecraftServer server = event.getServer();
        final int tick = server.getTickCount();
        final NightmareExtraSkillConfig.Leader cfg = config();
        if (tick % Math.max(20, cfg.boneGolemCheckTicks) == 0) {
            // Iterates a copy of the nation collection, so changes to it during the pass cannot
            // disturb the loop.
            for (final Nation nation : List.copyOf(NationService.data(server).all())) {
                if (!nation.storehouses().isEmpty()
                        && stock(server, nation).golems > 0) {
                    golems(server, nation);
                }
            }
        }
        if (tick % 200 == 0) {
            books(server);
        }
    }

    /**
     * Each nation with a storehouse gets a book pass at most once per max(20, storehouseBookTicks)
     * ticks of overworld time, and only when its cached stock shows a book. LAST_BOOK is stamped
     * before studying, so a pass that teaches nothing still waits a full cadence.
     */
    private static void books(final MinecraftServer server) {
        final NationWorldData data = NationService.data(server);
        final long now = server.overworld().getGameTime();
        final int cadence = Math.max(20, config().storehouseBookTicks);
        // The worker map is built lazily, at most once per call and only when some nation is due,
        // because building it looks up the entity for every active job.
        Map<UUID, List<LivingEntity>> workers = null;
        for (final Nation nation : List.copyOf(data.all())) {
            if (nation.storehouses().isEmpty()) {
                continue;
            }
            final Long last = LAST_BOOK.get(nation.id());
            // A stored time in the future counts as stale, so that nation is processed now.
            if (last != null && now >= last && now - last < cadence) {
                continue;
            }
            if (stock(server, nation).books <= 0) {
                continue;
            }
            LAST_BOOK.put(nation.id(), now);
            if (workers == null) {
                workers = workers(server, data);
            }
            final List<LivingEntity> candidates = workers.get(nation.id());
            if (candidates != null && !candidates.isEmpty()) {
                study(server, nation, candidates);
            }
        }
    }

    /**
     * Groups living workers with active jobs by their owner's nation. The owner must be online,
     * since an offline owner yields null and the worker is skipped, and the worker must be in one
     * of that owner's subordinate groups.
     */
    private static Map<UUID, List<LivingEntity>> workers(final MinecraftServer server,
                                                         final NationWorldData data) {
        final Map<UUID, List<LivingEntity>> byNation = new HashMap<>();
        for (final UUID id : LeaderJobAssignmentHelper.getActiveJobIds()) {
            final LivingEntity worker = find(server, id);
            if (worker == null || !worker.isAlive()) {
                continue;
            }
            final UUID ownerId = LeaderJobAssignmentHelper.getOwnerUuid(worker);
            final ServerPlayer owner = ownerId == null ? null : server.getPlayerList().getPlayer(ownerId);
            final Nation nation = owner == null ? null : data.nationOf(ownerId);
            if (nation == null
                    || LeaderGroupHelper.getSubordinateGroup(owner, worker.getUUID()) < 0) {
                continue;
            }
            byNation.computeIfAbsent(nation.id(), key -> new ArrayList<>()).add(worker);
        }
        return byNation;
    }

    /**
     * Teaches at most one book per call. It scans storehouse slots in order; for the first book
     * whose skill some candidate is picked for and learn succeeds, it removes one copy, lowers the
     * cached book count, plays a page sound and tells the owner if online. A book that no
     * candidate takes is skipped and the scan goes on.
     */
    private static void study(final MinecraftServer server,
                              final Nation nation,
                              final List<LivingEntity> candidates) {
        for (final Container container : NationEconomy.loadedStorehouses(server, nation, null)) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                final ItemStack stack = container.getItem(slot);
                final var skill = SubordinateLearning.bookSkill(stack);
                if (skill == null) {
                    continue;
                }
                final LivingEntity student = pickStudent(candidates, skill);
                if (student != null && SubordinateLearning.learn(student, skill)) {
                    container.removeItem(slot, 1);
                    container.setChanged();
                    final Stock stock = STOCK.get(nation.id());
                    if (stock != null) {
                        stock.books = Math.max(0, stock.books - 1);
                    }
                    student.level().playSound(null, student.blockPosition(),
                            SoundEvents.BOOK_PAGE_TURN, SoundSource.NEUTRAL, 1.0F, 1.0F);
                    final UUID ownerId = LeaderJobAssignmentHelper.getOwnerUuid(student);
                    final ServerPlayer owner = ownerId == null ? null
                            : server.getPlayerList().getPlayer(ownerId);
                    if (owner != null) {
                        owner.sendSystemMessage(Component.translatable(
                                "trnightmare.nation.msg.book_studied",
                                student.getDisplayName(), SubordinateLearning.name(skill))
                                .withStyle(ChatFormatting.AQUA));
                    }
                    return;
                }
            }
        }
    }

    /**
     * Returns the first eligible candidate whose effective job the skill boosts; otherwise the
     * first candidate that can learn the skill and is compatible, or null when there is none.
     */
    @Nullable
    private static LivingEntity pickStudent(final List<LivingEntity> candidates,
                                            final ManasSkill skill) {
        LivingEntity fallback = null;
        for (final LivingEntity candidate : candidates) {
            if (!SubordinateLearning.canLearn(candidate, skill)
                    || !SubordinateLearning.compatible(candidate, skill)) {
                continue;
            }
            final LeaderJob job = WorkingConditions.effectiveJob(candidate);
            if (job != null && WorkingConditions.boostsJob(skill.createDefaultInstance(), job)) {
                return candidate;
            }
            if (fallback == null) {
                fallback = candidate;
            }
        }
        return fallback;
    }

    /**
     * For each loaded storage position of the nation that holds a golem item, merges golems into
     * living spiritual tamables inside a box around the block whose owner is a nation member. Each
     * spirit gets the highest-EP golem its own EP allows, and the loop for that container stops
     * once it holds no golem.
     */
    private static void golems(final MinecraftServer server, final Nation nation) {
        final NightmareExtraSkillConfig.Leader cfg = config();
        final double radius = Math.max(1.0, cfg.boneGolemRadius);
        for (final GlobalPos pos : List.copyOf(nation.storehouses())) {
            final ServerLevel level = server.getLevel(pos.dimension());
            if (level == null || !level.isLoaded(pos.pos())
                    || !NationEconomy.isStorage(level, pos.pos())) {
                continue;
            }
            final Container container = NationEconomy.container(level, pos.pos());
            if (container == null || !holdsGolem(container)) {
                continue;
            }
            // The box is the block grown by the radius on every side; a radius of 4 gives a 9 by 9
            // by 9 block area.
            final AABB area = new AABB(pos.pos()).inflate(radius);
            for (final TamableAnimal spirit : level.getEntitiesOfClass(TamableAnimal.class, area,
                    entity -> entity instanceof ISpiritual && entity.isAlive())) {
                final UUID owner = summonOwner(spirit);
                if (owner == null || nation.member(owner) == null) {
                    continue;
                }
                final int slot = golemSlot(container, spirit);
                if (slot < 0) {
                    continue;
                }
                final ItemStack stack = container.getItem(slot);
                // Variant and name are read before removeItem, because the slot's stack may be
                // empty afterwards.
                final BoneGolemVariant variant = ((BoneGolemItem) stack.getItem()).getVariant();
                final Component golemName = stack.getHoverName();
                container.removeItem(slot, 1);
                container.setChanged();
                merge(level, spirit, owner, variant);
                final Stock stock = STOCK.get(nation.id());
                if (stock != null) {
                    stock.golems = Math.max(0, stock.golems - 1);
                }
                final ServerPlayer player = server.getPlayerList().getPlayer(owner);
                if (player != null) {
                    player.sendSystemMessage(Component.translatable(
                            "trnightmare.nation.msg.golem_merged",
                            spirit.getDisplayName(), golemName).withStyle(ChatFormatting.GOLD));
                }
                if (!holdsGolem(container)) {
                    break;
                }
            }
        }
    }

    private static boolean holdsGolem(final Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (container.getItem(slot).getItem() instanceof BoneGolemItem) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only entities with positive summoned seconds or in spiritual form qualify; the owner is the
     * summoner, else the tame owner, else the temporary owner, whichever comes first non-null.
     */
    @Nullable
    private static UUID summonOwner(final TamableAnimal spirit) {
        final IExistence ex = TensuraStorages.getExistenceFrom(spirit);
        if (ex == null || (ex.getSummonedSecond() <= 0 && !ex.isSpiritualForm())) {
            return null;
        }
        if (ex.getSummoner() != null) {
            return ex.getSummoner();
        }
        if (spirit.getOwnerUUID() != null) {
            return spirit.getOwnerUUID();
        }
        return ex.getTemporaryOwner();
    }

    /**
     * The spirit's EP is its max aura plus max magicule, and the pick is the slot whose golem EP
     * is highest without exceeding it. With EP 5000 and golems of 3000, 6000 and 4000, the 4000
     * slot wins; ties keep the earlier slot, and -1 means none fit.
     */
    private static int golemSlot(final Container container, final LivingEntity spirit) {
        final double ep = attribute(spirit, TensuraAttributes.MAX_AURA)
                + attribute(spirit, TensuraAttributes.MAX_MAGICULE);
        int best = -1;
        double bestEp = -1.0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            final ItemStack stack = container.getItem(slot);
            if (!(stack.getItem() instanceof BoneGolemItem golem)
                    || golem.getVariant().getEP() > ep
                    || golem.getVariant().getEP() <= bestEp) {
                continue;
            }
            best = slot;
            bestEp = golem.getVariant().getEP();
        }
        return best;
    }

    /**
     * A missing attribute counts as 0.
     */
    private static double attribute(final LivingEntity entity, final Holder<Attribute> attribute) {
        final AttributeInstance instance = entity.getAttribute(attribute);
        return instance == null ? 0.0 : instance.getValue();
    }

    /**
     * Turns the summon into a permanent, nameable, tamed companion of the owner that is not
     * despawned, clearing summon time, summoning ability and summoner, and keeping an existing
     * tame owner. It then applies the variant's attributes, adds the health bonuses and heals to
     * the new maximum. The existence data is not null-checked here; the caller only reaches this
     * after summonOwner found it non-null for this spirit.
     */
    private static void merge(final ServerLevel level,
                              final TamableAnimal spirit,
                              final UUID owner,
                              final BoneGolemVariant variant) {
        final NightmareExtraSkillConfig.Leader cfg = config();
        final IExistence ex = TensuraStorages.getExistenceFrom(spirit);
        ex.setPermanentOwner(owner);
        ex.setSpiritualForm(false);
        ex.setSummonedSecond(0);
        ex.setSummonedAbility(null, 0);
        ex.setSummoner(null);
        ex.setNameable(true);
        ex.markDirty();
        if (spirit.getOwnerUUID() == null) {
            spirit.setOwnerUUID(owner);
        }
        spirit.setTame(true, true);
        spirit.setPersistenceRequired();

        ((ISpiritual) spirit).applyHigherStats(spirit.getAttributes(), variant.getAttributes());
        addModifier(spirit, Attributes.MAX_HEALTH, GOLEM_HEALTH,
                cfg.boneGolemHealthBonus, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);

        // Magisteel bonuses apply only when the configured mod id, trimmed and lower-cased, names
        // a loaded mod; a null or blank id skips them.
        final String mod = cfg.mysticismModId == null ? ""
                : cfg.mysticismModId.trim().toLowerCase(Locale.ROOT);
        if (!mod.isEmpty() && ModList.get().isLoaded(mod)) {
            addModifier(spirit, Attributes.MAX_HEALTH, MAGISTEEL_HEALTH,
                    cfg.magisteelBodyHealthBonus, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
            addModifier(spirit, Attributes.ARMOR, MAGISTEEL_ARMOR,
                    cfg.magisteelBodyArmorBonus, AttributeModifier.Operation.ADD_VALUE);
        }
        // Healing comes after the modifiers, so the spirit is filled to its raised maximum.
        spirit.setHealth(spirit.getMaxHealth());
        level.playSound(null, spirit.blockPosition(), SoundEvents.BONE_BLOCK_PLACE,
                SoundSource.NEUTRAL, 1.0F, 0.7F);
        level.playSound(null, spirit.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.NEUTRAL, 1.0F, 0.8F);
    }

    /**
     * Adds or replaces the modifier under its id only when the attribute exists and the amount is
     * positive; a zero or negative bonus leaves any earlier modifier with that id in place.
     */
    private static void addModifier(final LivingEntity entity,
                                    final Holder<Attribute> attribute,
                                    final ResourceLocation id,
                                    final double amount,
                                    final AttributeModifier.Operation operation) {
        final AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null && amount > 0.0) {
            instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, operation));
        }
    }

    /**
     * Searches every level for the id and returns the first match that is a living entity, or
     * null.
     */
    @Nullable
    private static LivingEntity find(final MinecraftServer server, final UUID id) {
        for (final ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(id) instanceof LivingEntity living) {
                return living;
            }
        }
        return null;
    }

    /**
     * Formats ticks as minutes:seconds at 20 ticks per second, dropping leftover ticks: 2450 ticks
     * is 122 seconds, shown as "2:02".
     */
    private static String time(final long ticks) {
        final long seconds = ticks / 20L;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * Clears both static maps, so a later server start in the same process begins with no stock
     * snapshots or book times.
     */
    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        STOCK.clear();
        LAST_BOOK.clear();
    }
}
