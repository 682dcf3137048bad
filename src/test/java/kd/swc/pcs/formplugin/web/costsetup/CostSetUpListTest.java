/*
 * Checks the edit lock on the cost set-up result list. The first opening shows no message. A
 * second user who opens the same list gets an error naming the holder, finds the generate, delete
 * and operation-column items disabled, and sees the grid's operation marked locked. Once the first
 * view closes, the second user's next opening is expected to show nothing.
 */
package kd.swc.pcs.formplugin.web.costsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.mvc.list.ListView;
import standin.Host;

public class CostSetUpListTest {

    @Before
    public void load() {
        CostSetUpSupport.load();
    }

    @Test
    public void listTakesTheLockAndASecondUserOnlyViewsUntilTheHolderCloses() {
        ListView alice = CostSetUpSupport.openList();
        assertTrue(alice.shown.isEmpty());
        CostSetUpSupport.user(2L);
        ListView bob = CostSetUpSupport.openList();
        // The message is expected to be the holder's name followed by the fixed view-only text.
        assertEquals(Collections.singletonList("error: Alice Wang正在编辑此成本分摊结构，仅允许查看，不允许修改。"), bob.shown);
        assertFalse(bob.enabled.get("generatecostsetup") || bob.enabled.get("delete") || bob.enabled.get("listoperationcolumnap3"));
        assertEquals("costsetupcustomize(locked)", Host.grid(bob).get(0).get("operation"));
        CostSetUpSupport.user(1L);
        // The close runs with user 1 current again, and only after it does user 2 reopen.
        Host.step(alice::close);
        CostSetUpSupport.user(2L);
        assertTrue(CostSetUpSupport.openList().shown.isEmpty());
    }
}
