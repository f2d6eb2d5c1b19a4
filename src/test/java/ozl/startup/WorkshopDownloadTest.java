/*
 * Checks WorkshopDownload, which follows a game connection's workshop items. The first test covers
 * which id lists and detail batches keep it valid. The second covers how download progress turns
 * into bytes and a rate, and how publish shows them on a LoadingModel page. owner gives its items
 * the ids 1, 2, 3 in order with the given states, so item ids and list ids line up by position.
 */
package ozl.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import zombie.gameStates.ConnectToServerState;
import zombie.gameStates.ConnectToServerState.ItemState;

class WorkshopDownloadTest {
    /**
     * Timestamps given to progress and publish are counted in these units, so a gap of
     * 1_000_000_000 yields a rate in bytes per second.
     */
    private static final long SECOND = 1_000_000_000L;

    private static ConnectToServerState owner(ItemState... states) {
        ConnectToServerState owner = new ConnectToServerState();
        for (int index = 0; index < states.length; index++) {
            ConnectToServerState.WorkshopItem item = new ConnectToServerState.WorkshopItem(index + 1);
            item.state = states[index];
            owner.workshopItems.add(item);
        }
        return owner;
    }

    private static WorkshopDownload download(Object owner, Object... ids) {
        return new WorkshopDownload(owner, 1, new ArrayList<>(List.of(ids)));
    }

    @Test
    void theIdListAndDetailsMustMatchTheServersItems() {
        Object owner = owner();
        // Ids are decimal text for unsigned 64-bit values: 18446744073709551615 is 2^64 - 1, the
        // largest that fits, and 21 digits cannot fit. Letters, a Long and a list that is not an
        // ArrayList are refused as well.
        assertTrue(download(owner, "1", "18446744073709551615").valid);
        assertFalse(download(null, "1").valid, "no owner");
        assertFalse(download(owner).valid, "empty");
        assertFalse(download(owner, "1", "1").valid, "duplicate");
        assertFalse(download(owner, "1a").valid);
        assertFalse(download(owner, "123456789012345678901").valid, "21 digits");
        assertFalse(download(owner, 1L).valid, "not text");
        assertFalse(new WorkshopDownload(owner, 1, List.of("1")).valid, "not an ArrayList");

        WorkshopDownload download = download(owner, "1", "2");
        download.details(new ArrayList<>(List.of(new ConnectToServerState.Details("1", "One\nline"))));
        assertEquals("One line", download.titles.get("1"));
        // With two ids only two details are looked at: the unknown "3" in third place is past the
        // count and ignored, while "3" alone in first place makes the download invalid.
        download.details(new ArrayList<>(List.of(new ConnectToServerState.Details("1", "a"),
            new ConnectToServerState.Details("2", "b"), new ConnectToServerState.Details("3", "c"))));
        assertTrue(download.valid, "more details than items are ignored");
        download.details(new ArrayList<>(List.of(new ConnectToServerState.Details("3", "Three"))));
        assertFalse(download.valid, "an unknown item spoils the batch");
        download = download(owner, "1");
        download.details(new ArrayList<>(List.of(new ConnectToServerState.Details("1", "x".repeat(2049)))));
        assertFalse(download.valid, "an oversized title");
    }

    @Test
    void progressCountsOnlyForThePendingItemAndRatesNeedHalfASecond() {
        // Item 2 is the only one pending download; item 1 counts as ready and item 3 is still
        // being checked.
        ConnectToServerState owner = owner(ItemState.Ready, ItemState.DownloadPending, ItemState.CheckItemState);
        WorkshopDownload download = download(owner, "1", "2", "3");
        // bytes stays at -1 for each refused report: one before installed is set, one for an item
        // other than the pending one, and one with more bytes than the total.
        download.progress("2", 10L, 100L, SECOND);
        assertEquals(-1L, download.bytes, "not installed yet");
        download.installed = true;
        owner.state = ConnectToServerState.State.WorkshopUpdate;
        download.progress("3", 10L, 100L, SECOND);
        assertEquals(-1L, download.bytes, "not the pending item");
        download.progress("2", 101L, 100L, SECOND);
        assertEquals(-1L, download.bytes, "more than the total");

        download.progress("2", 1_000_000L, 10_000_000L, SECOND);
        // The rate's base is the sample at one second; the sample a quarter second later is too
        // close to give a rate and, as the next step shows, does not replace that base.
        download.progress("2", 2_000_000L, 10_000_000L, SECOND + SECOND / 4);
        assertEquals(-1.0, download.rate, "a quarter second is too short");
        // From the base, (6_000_000 - 1_000_000) bytes over 2 - 1 seconds gives 5_000_000 bytes a
        // second.
        download.progress("2", 6_000_000L, 10_000_000L, 2 * SECOND);
        assertEquals(5_000_000.0, download.rate, 1e-6);
        LoadingModel model = new LoadingModel();
        // publish writes into a model already begun for a server; the page then shows item 2, one
        // item ready, the 6_000_000 bytes and the rate.
        model.serverBegin("Server", "", 0);
        download.publish(model, 2 * SECOND);
        LoadingModel.Snapshot page = model.snapshot();
        assertTrue(page.active && page.downloadPage);
        assertEquals("2 1 6000000 download", page.downloadID + " " + page.workshopReady + " " + page.downloaded
            + " " + page.downloadPhase);
        assertEquals(5_000_000.0, page.downloadRate, 1e-6);
        // Three seconds after the last sample is more than the two-second gap allowed, so the rate
        // restarts; a total that changes from 10_000_000 to 20_000_000 restarts it too.
        download.progress("2", 7_000_000L, 10_000_000L, 5 * SECOND);
        assertEquals(-1.0, download.rate, "a gap over two seconds starts again");
        download.progress("2", 9_000_000L, 20_000_000L, 6 * SECOND);
        assertEquals(-1.0, download.rate, "a changed total starts again");
        // A total of 1 means an unknown size, so 50 bytes are kept here, although 101 of 100 were
        // refused above.
        download.progress("2", 50L, 1L, 7 * SECOND);
        assertEquals(50L, download.bytes, "a total of one is an unknown size");

        // Once item 2 is ready, the page moves on to item 3, still being checked, in the prepare
        // phase with no bytes. It stays the download page because a download has already started.
        owner.workshopItems.get(1).state = ItemState.Ready;
        download.publish(model, 8 * SECOND);
        LoadingModel.Snapshot validating = model.snapshot();
        assertTrue(validating.downloadPage, "a started download stays on the page");
        assertEquals("3", validating.downloadID);
        assertEquals("prepare", validating.downloadPhase, "the next item is being checked");
        assertEquals(-1L, validating.downloaded, "no bytes carried over to it");
        assertEquals(2, validating.workshopReady);

        owner.workshopItems.get(2).state = ItemState.Ready;
        // An item 4 that is not in the id list makes publish hand the page back: the model goes
        // inactive and ready becomes -1.
        owner.workshopItems.add(new ConnectToServerState.WorkshopItem(4));
        download.publish(model, 9 * SECOND);
        assertFalse(model.snapshot().active, "an unexpected item hands the page back to the game");
        assertEquals(-1, download.ready);
    }
}
