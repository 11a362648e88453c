/*
 * Checks, beneath the screen, the rules the list jobs rest on: RayTime arithmetic and parsing, how
 * RayDataProvider rebuilds start times from lengths, where MainActivity puts a new frame, what the
 * provider's single undo slot holds, and how often MainActivity writes to the store. The time and
 * undo tests build a bare provider with frames(), with no activity. The insert and save tests
 * start the whole app through TestApp and destroy it themselves at the end.
 */
package net.galdero.dev.raystoryboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

import net.galdero.dev.raystoryboard.data.AbstractExpandableDataProvider;
import net.galdero.dev.raystoryboard.data.RayDataProvider;
import net.galdero.dev.raystoryboard.data.RayTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The rules the list jobs rest on: start times, where a new frame goes, the undo slot, how often it saves. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {

    /**
     * Formats without the header, for example 01:20.
     */
    static String time(RayTime t) {
        return t.toStringNoHeader();
    }

    /** A provider holding frames of the given lengths, as the Realm reader fills it. */
    static RayDataProvider frames(String... lengths) {
        // Built on the test application with null as the second argument; each frame has title F,
        // no image, the default headers and the given length text in its length child.
        RayDataProvider p = new RayDataProvider(RuntimeEnvironment.getApplication(), null);
        for (String length : lengths) {
            p.addGroupItem(p.groupItemFactory("F", null, new String[]{null, "ACTION: ", "SOUND: ", length, "EXTRAS: "}));
        }
        return p;
    }

    @Test
    public void eachFrameStartsWhereThePreviousOneEnds() {
        // 50 s plus 30 s carries into a minute, 01:20; 1:59 plus 0:01 gives 02:00.
        assertEquals("01:20", time(new RayTime(0, 50).plus(new RayTime(0, 30))));
        assertEquals("02:00", time(new RayTime(1, 59).plus(new RayTime(0, 1))));
        assertEquals("START TIME: 01:05", new RayTime(1, 5).toString(RayTime.START_TIME_HEADER_STRING));
        // Minutes are not capped, so 100 minutes show three digits.
        assertEquals("100:00", time(new RayTime(100, 0)));
        assertEquals("01:45", time(RayTime.parse("DURATION: 01:45", RayTime.TIME_HEADER_STRING)));
        // A header with nothing after it parses as 00:00.
        assertEquals("00:00", time(RayTime.parse("DURATION: ", RayTime.TIME_HEADER_STRING)));
        // a part that is not a number counts as 0; without a separator the whole text does
        assertEquals("00:05", time(new RayTime("DURATION: xx:05", RayTime.TIME_HEADER_STRING)));
        assertEquals("00:00", time(new RayTime("DURATION: 0105", RayTime.TIME_HEADER_STRING)));

        // Frame 0 starts at 00:00 and frame 1 after 1:45; frame 2 starts 30 s later at 02:15, and
        // its bad length counts 0, so frame 3 also starts at 02:15.
        RayDataProvider p = frames("DURATION: 01:45", "DURATION: 00:30", "bad", "DURATION: 00:02");
        p.recalculateStartTimes();
        String[] starts = {"00:00", "01:45", "02:15", "02:15"};
        for (int i = 0; i < 4; i++) assertEquals(starts[i], time(p.getGroupItem(i).getStartTime()));
        // from a middle frame on, that frame's own start is kept and the later ones follow
        p.putChildText(1, RayDataProvider.TIME_TYPE_CHILD_POSITION, "DURATION: 00:10");
        // Frame 0 is set to 9:00 to show that recalculating from frame 1 leaves earlier frames
        // alone.
        p.setStartTime(0, new RayTime(9, 0));
        p.recalculateStartTimes(1);
        assertEquals("09:00", time(p.getStartTime(0)));
        // Frame 1 keeps 01:45 and now lasts 10 s, so frame 2 starts at 01:55.
        assertEquals("01:55", time(p.getStartTime(2)));
        // Index 4 is one past the last frame and throws.
        assertThrows(IndexOutOfBoundsException.class, () -> p.recalculateStartTimes(4));

        RayDataProvider one = frames("DURATION: 00:05");
        one.setStartTime(0, new RayTime(0, 7));
        one.recalculateStartTimes();
        // Recalculating from the start puts the first frame back to 00:00 whatever it held.
        assertEquals("00:00", time(one.getStartTime(0)));
    }

    @Test
    public void aNewFrameGoesRightAfterTheLastActiveOneOrAtTheEnd() {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        AbstractExpandableDataProvider p = a.getDataProvider();
        a.insertDummyNewCard();
        a.insertDummyNewCard();
        AbstractExpandableDataProvider.GroupData first = p.getGroupItem(0), second = p.getGroupItem(1);
        // With frame 0 active each add goes right after it, pushing second from 1 to 2 and then to
        // 3.
        a.setLastActiveGroup(0);
        a.insertDummyNewCard();
        assertSame(second, p.getGroupItem(2));
        a.insertDummyNewCard();
        assertSame(second, p.getGroupItem(3));
        // below -1 counts as none: the frame goes first
        a.setLastActiveGroup(-7);
        // With no active frame the new one goes first, moving first to 1.
        a.insertDummyNewCard();
        assertSame(first, p.getGroupItem(1));
        // Five frames exist, so 5 is past the last index and throws.
        assertThrows(IndexOutOfBoundsException.class, () -> a.setLastActiveGroup(5));
        // removing the first frame leaves none active
        p.removeGroupItem(0);
        // After removing index 0 and telling the activity, first is at 0 and no frame is active,
        // so the add goes in front and first moves to 1.
        a.onGroupItemRemoved(0);
        a.insertDummyNewCard();
        assertSame(first, p.getGroupItem(1));

        // With the setting off the add ignores the active frame and goes to the end: second stays
        // at 4 and there are 6 frames.
        a.global_setting_add_group_to_last_active = false;
        a.setLastActiveGroup(0);
        a.insertDummyNewCard();
        assertSame(second, p.getGroupItem(4));
        assertEquals(6, p.getGroupCount());
        c.pause().stop().destroy();
    }

    @Test
    public void theUndoSlotHoldsOnlyTheLastRemoval() {
        RayDataProvider p = frames("DURATION: 00:01", "DURATION: 00:02", "DURATION: 00:03");
        AbstractExpandableDataProvider.GroupData a = p.getGroupItem(0);
        // -1 means there is nothing to undo.
        assertEquals(-1, p.undoLastRemoval());

        // Of the two removals only the later, frame 0, is kept: undo returns its packed group
        // position and restores a, frame 1's removal is lost, and 2 frames remain.
        p.removeGroupItem(1);
        p.removeGroupItem(0);
        assertEquals(RecyclerViewExpandableItemManager.getPackedPositionForGroup(0), p.undoLastRemoval());
        assertSame(a, p.getGroupItem(0));
        assertEquals(-1, p.undoLastRemoval());
        assertEquals(2, p.getGroupCount());

        // a child removal takes the slot from a pending group removal
        p.removeGroupItem(1);
        // Child 2 is the SOUND field of group 0.
        AbstractExpandableDataProvider.ChildData sound = p.getChildItem(0, 2);
        p.removeChildItem(0, 2);
        // Undo returns the packed child position and puts the same child back; the pending group
        // removal is gone, so 1 frame remains.
        assertEquals(RecyclerViewExpandableItemManager.getPackedPositionForChild(0, 2), p.undoLastRemoval());
        assertSame(sound, p.getChildItem(0, 2));
        assertEquals(-1, p.undoLastRemoval());
        assertEquals(1, p.getGroupCount());
        assertSame(a, p.getGroupItem(0));

        // a frame added after a removal has an id of its own, so its child comes back into it
        p = frames("DURATION: 00:01", "DURATION: 00:02", "DURATION: 00:03");
        // After frame 0 is removed, the appended frame lands at index 2 and its SOUND child is
        // removed; undo returns that child to group 2, which has 5 children again.
        p.removeGroupItem(0);
        p.addGroupItem(p.groupItemFactory("F", null, null));
        p.removeChildItem(2, 2);
        assertEquals(RecyclerViewExpandableItemManager.getPackedPositionForChild(2, 2), p.undoLastRemoval());
        assertEquals(5, p.getChildCount(2));
    }

    @Test
    public void unforcedSavesWriteEveryFourthCallAndForcedCallsCountToo() {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        // The counter is reset so counting starts from a known zero.
        a.dbUpdateFrequencyCounter = 0;
        int[] saved = new int[1];
        // Each run adds a frame, asks for an unforced save, settles and records how many cards
        // slot 0 holds.
        Runnable unforced = () -> {
            a.putNewCardAtEnd(a.getDataProvider().groupItemFactory("F", null, null));
            a.updateDBAsync(false);
            TestApp.settle();
            saved[0] = ProjectsJobsTest.cards(0);
        };
        unforced.run();
        unforced.run();
        unforced.run();
        // Three unforced calls write nothing; the fourth writes all 4 frames.
        assertEquals(0, saved[0]);
        unforced.run();
        assertEquals(4, saved[0]);

        // The forced save writes at once and counts as a call, so the next two unforced calls
        // write nothing and the third, the fourth call in all, writes all 7 frames.
        a.updateDBAsync();
        TestApp.settle();
        unforced.run();
        unforced.run();
        assertEquals(4, saved[0]);
        unforced.run();
        assertEquals(7, saved[0]);

        // while storage permission is missing nothing is written, not even a forced save
        a.global_critical_permissions_failure = true;
        unforced.run();
        a.updateDBAsync();
        TestApp.settle();
        assertEquals(7, ProjectsJobsTest.cards(0));
        a.global_critical_permissions_failure = false;
        c.pause().stop().destroy();
    }
}
