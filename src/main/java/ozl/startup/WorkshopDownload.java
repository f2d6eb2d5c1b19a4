/*
 * Tracks one batch of workshop item downloads by reading fields of an owner object through
 * reflection, and turns them into progress for a LoadingModel. The constructor accepts a list of
 * decimal id strings and marks the instance invalid on any bad, duplicate or oversized input;
 * details then attaches titles. observe snapshots the owner's item list, counting Ready items and
 * picking the first item still pending; progress and publish both call it before using that
 * snapshot. progress keeps byte counts and a sampled transfer rate for the current item. publish
 * picks the phase, resets per-item state when the current item changes and pushes everything to
 * the model.
 */
package ozl.startup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

final class WorkshopDownload {
    final Object owner;
    final long generation;
    final LinkedHashSet<String> ids =
        new LinkedHashSet<>();
    final Map<String, String> titles =
        new HashMap<>();

    boolean installed;
    boolean started;
    /**
     * Cleared by the constructor or details on bad input and never set back; once false, progress
     * does nothing and present and transfer return false.
     */
    boolean valid = true;

    String item = "";
    /**
     * -1 marks an unknown value for the byte counters and the rate; ready stays -1 until observe
     * succeeds.
     */
    long bytes = -1L;
    long total = -1L;
    long sampleBytes = -1L;
    long sampleTotal = -1L;
    /**
     * sampleAt = 0 means no sample is open, and lastAt = 0 means there is no recent progress call.
     */
    long sampleAt;
    long lastAt;
    double rate = -1.0D;
    int ready = -1;

    WorkshopDownload(
        final Object owner,
        final long generation,
        final Object idList
    ) {
        this.owner = owner;
        this.generation = generation;

        // The list must be an ArrayList with 1 to 16384 entries.
        if (owner == null
            || !(idList instanceof ArrayList<?> ids)
            || ids.isEmpty()
            || ids.size() > 16384) {
            valid = false;
            return;
        }

        // Each entry must be a string of 1 to 20 digits that appears only once, so ids keeps the
        // input order without duplicates.
        for (final Object value : ids) {
            if (!(value instanceof String id)
                || !id.matches("[0-9]{1,20}")
                || !this.ids.add(id)) {
                valid = false;
                return;
            }
        }
    }

    /**
     * Reads a field declared directly on the object's own class, not an inherited one, making it
     * accessible first; a missing field or a refused setAccessible throws to the caller.
     */
    static Object read(
        final Object source,
        final String name
    ) throws Exception {
        final Field field =
            source.getClass()
                .getDeclaredField(name);
        if (!field.canAccess(source)) {
            field.setAccessible(true);
        }
        return field.get(source);
    }

    /**
     * Compares the owner's state enum constant by name; an absent field or a non-enum value gives
     * false.
     */
    boolean state(final String expected) {
        try {
            final Object value =
                read(owner, "state");
            return value instanceof Enum<?> state
                && state.name().equals(expected);
        } catch (final Exception ignored) {
            return false;
        }
    }

    void details(final Object source) {
        // More details than ids is rejected, while fewer is allowed and leaves some ids without
        // titles.
        if (!valid
            || !(source instanceof ArrayList<?> details)
            || details.size() > ids.size()) {
            return;
        }

        try {
            final HashSet<String> seen =
                new HashSet<>();
            for (final Object info : details) {
                final Object value =
                    info.getClass()
                        .getMethod("getIDString")
                        .invoke(info);
                final Object text =
                    info.getClass()
                        .getMethod("getTitle")
                        .invoke(info);
                // Each detail must name a known id not seen before and carry a title of at most
                // 2048 characters. One bad entry invalidates the whole download, although titles
                // already stored stay in the map.
                if (!(value instanceof String id)
                    || !ids.contains(id)
                    || !seen.add(id)
                    || !(text instanceof String title)
                    || title.length() > 2048) {
                    valid = false;
                    return;
                }
                titles.put(
                    id,
                    LoadingModel.safe(title, 160));
            }
        } catch (final Exception ignored) {
            valid = false;
        }
    }

    void progress(
        final Object id,
        final Object receivedValue,
        final Object totalValue,
        final long now
    ) {
        // Progress is taken only while the download is valid and installed and the owner is in its
        // WorkshopUpdate state.
        if (!valid
            || !installed
            || !state("WorkshopUpdate")
            || !(id instanceof String value)
            || !ids.contains(value)
            || !(receivedValue instanceof Long received)
            || !(totalValue instanceof Long totalLong)) {
            return;
        }

        final long sample = received;
        final long total = totalLong;
        // A total of 1 is accepted with any received count, because the bytes-versus-total check
        // applies only when total exceeds 1.
        if (sample < 0L
            || total < 1L
            || total > 1L && sample > total) {
            return;
        }

        // observe refreshes the snapshot, so updates for any item other than the first pending one
        // are ignored.
        observe();
        if (!value.equals(current())) {
            return;
        }

        // A sample continues the previous one only for the same item, with non-decreasing bytes,
        // the same total and a gap of at most 2,000,000,000 time units. Otherwise the rate
        // restarts from a fresh sample.
        final boolean continuous = item.equals(value)
            && sample >= bytes
            && total == this.total
            && (lastAt == 0L
                || now - lastAt <= 2_000_000_000L);
        if (!continuous) {
            rate = -1.0D;
            sampleAt = 0L;
        }

        item = value;
        bytes = sample;
        this.total = total;
        lastAt = now;

        if (sampleAt == 0L) {
            sampleAt = now;
            sampleBytes = sample;
            sampleTotal = total;
            rate = -1.0D;
        } else if (now > sampleAt
            && now - sampleAt
                >= 500_000_000L) {
            // The rate is measured over windows of at least 500,000,000 units. Going from
            // 1,000,000 to 2,000,000 bytes over 500,000,000 units gives 1,000,000 × 1e9 / 5e8 =
            // 2,000,000 bytes per 1e9 units.
            final double measured =
                (sample - sampleBytes) * 1_000_000_000D
                    / (now - sampleAt);
            // A negative or non-finite result, or a total that changed within the window, leaves
            // the rate unknown, but the window still moves forward.
            rate = (
                Double.isFinite(measured)
                    && measured >= 0.0D
                    && sampleTotal == total
            ) ? measured : -1.0D;
            sampleAt = now;
            sampleBytes = sample;
            sampleTotal = total;
        }
    }

    /**
     * Snapshot fields are written only by observe; observedItems keeps the list instance so
     * present can detect that the owner replaced it.
     */
    private String observedCurrent = "";

    private String observedState = "";

    private Object observedItems;

    private int observedSize;

    private boolean observedValid;

    void observe() {
        // Everything is cleared first, so an early return or an exception leaves an invalid
        // snapshot with ready at -1.
        ready = -1;
        observedValid = false;
        observedCurrent = "";
        observedState = "";
        observedItems = null;

        try {
            final Object source =
                read(owner, "workshopItems");
            // The owner's list must have exactly as many entries as the id set.
            if (!(source instanceof ArrayList<?> items)
                || items.size() != ids.size()) {
                return;
            }

            final HashSet<String> seen =
                new HashSet<>();
            int done = 0;
            String pending = "";
            String pendingState = "";

            for (final Object item : items) {
                final Object idValue =
                    read(item, "id");
                final Object stateValue =
                    read(item, "state");
                if (!(idValue instanceof Long rawId)
                    || !(stateValue instanceof Enum<?> rawState)) {
                    return;
                }

                final String state =
                    rawState.name();
                // Item ids are 64-bit values read as unsigned, so an id above Long.MAX_VALUE still
                // matches its 20-digit decimal string.
                final String id =
                    Long.toUnsignedString(rawId);
                // Every item must map to a distinct known id and be in one of four accepted
                // states; with equal sizes, this makes the list a permutation of ids.
                if (!ids.contains(id)
                    || !seen.add(id)
                    || !(
                        state.equals("Ready")
                        || state.equals("CheckItemState")
                        || state.equals("SubscribePending")
                        || state.equals("DownloadPending")
                    )) {
                    return;
                }

                // States Ready, DownloadPending, Ready give ready = 2 and make the second item
                // pending, with its state kept for transfer and present.
                if (state.equals("Ready")) {
                    done++;
                } else if (pending.isEmpty()) {
                    pending = id;
                    pendingState = state;
                }
            }

            ready = done;
            observedCurrent = pending;
            observedState = pendingState;
            observedItems = items;
            observedSize = items.size();
            observedValid = true;
        } catch (final Exception ignored) {
        }
    }

    String current() {
        return observedValid
            ? observedCurrent
            : "";
    }

    boolean present() {
        try {
            // Comparing identity with the stored list and checking its size detect whether the
            // owner swapped or resized the list since observe ran. Before the first transfer, only
            // a DownloadPending item counts as present.
            return valid
                    && installed
                    && state("WorkshopUpdate")
                    && observedValid
                    && read(owner, "workshopItems")
                            == observedItems
                    && (
                            (ArrayList<?>) observedItems
                        ).size() == observedSize
                    && (
                            started
                                    || observedState.equals(
                                            "DownloadPending")
                        );
        } catch (final Exception ignored) {
            return false;
        }
    }

    /**
     * True only when the first pending item is actually downloading, which publish reports as the
     * download phase.
     */
    boolean transfer() {
        return valid
            && installed
            && observedValid
            && state("WorkshopUpdate")
            && observedState.equals(
                "DownloadPending");
    }

    void publish(
        final LoadingModel model,
        final long now
    ) {
        // Order matters: observe refreshes the snapshot that transfer, present and current all
        // read.
        observe();
        final boolean active = transfer();
        if (active) {
            // started stays set, so present no longer requires DownloadPending after the first
            // transfer. When no transfer runs, rate and timing are dropped so a stale speed is not
            // shown.
            started = true;
        } else {
            rate = -1.0D;
            lastAt = 0L;
            sampleAt = 0L;
        }

        final boolean present = present();
        if (!present) {
            model.nativeInteraction(true);
        }

        final String current = current();
        // A new current item starts with unknown byte counts and no rate, so progress for the
        // previous item does not carry over.
        if (!current.equals(item)) {
            item = current;
            total = -1L;
            bytes = -1L;
            rate = -1.0D;
            lastAt = 0L;
            sampleAt = 0L;
        }

        // The phase is download during a transfer, validate when no item is pending, and prepare
        // when an item is pending but not yet downloading.
        model.downloadPhase(
            active
                ? "download"
                : current.isEmpty()
                    ? "validate"
                    : "prepare"
        );
        // The rate is passed on only if a progress call came within the last 2,000,000,000 units;
        // otherwise -1 is sent.
        model.download(
            present,
            item,
            titles.getOrDefault(item, ""),
            ready,
            bytes,
            total,
            lastAt != 0L
                && now >= lastAt
                && now - lastAt
                    <= 2_000_000_000L
                ? rate
                : -1.0D
        );
    }
}
