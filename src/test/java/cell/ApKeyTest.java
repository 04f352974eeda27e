package cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Cell keys: what the scans keep, and the order and equality the caches key on. */
public class ApKeyTest {

    @Test
    public void cdmaKeysNeedIdsInRange() {
        assertNull(CdmaTower.create(-1, 1, 1));
        assertNull(CdmaTower.create(0x8000, 1, 1));
        assertNull(CdmaTower.create(1, 0x10000, 1));
        CdmaTower tower = CdmaTower.create(4, 5, 6);
        assertEquals((4L << 32) | (5L << 16) | 6, tower.getFullCellId());
    }

    @Test
    public void keysOrderByTypeThenFieldsAndEqualWhenAllMatch() {
        ApKey cdma = CdmaTower.create(4, 5, 6);
        ApKey lte = new LteCellIdentity(310, 260, 1234, 7, 1, 100);
        assertEquals(cdma, CdmaTower.create(4, 5, 6));
        assertEquals(cdma, cdma.clone());
        assertNotEquals(cdma, CdmaTower.create(4, 5, 7));
        assertTrue(CdmaTower.create(4, 5, 6).compareTo(CdmaTower.create(4, 6, 0)) < 0);
        assertEquals(Integer.signum(cdma.compareTo(lte)), -Integer.signum(lte.compareTo(cdma)));
        assertNotEquals(0, cdma.compareTo(lte));
    }
}
