/*
 * Checks which menu ids the portal's menu service hides for one app as the oem and bill.enabled
 * settings change. Both on and off are covered for each setting, and a request for another app
 * must hide nothing.
 */
package kd.bos.openapi.form.util.menu;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.openapi.form.FormTestSupport;

/** The portal's menu service. */
public class PortalAppMenuOpenServiceTest extends FormTestSupport {
    private static final String APP = "W3NF+MX967M";
    private static final String BILL_MENU = "2025312803354606592";

    /**
     * Calls the service with 1L and a request naming only appId with the single menu m1; the
     * result maps each app to the ids to hide.
     */
    private Map<String, Set<String>> hidden(String appId) {
        return new PortalAppMenuOpenService().getHideMenuIdsByBizAppIds(1L,
                Collections.singletonMap(appId, new HashSet<>(Arrays.asList("m1"))));
    }

    @Test
    public void menusHiddenInOemAndWhileBillsAreOff() {
        prop("oem", "true");
        prop("bill.enabled", "false");
        assertEquals(new HashSet<>(Arrays.asList("1859518646569690112", "1409283982046011392", "1515978294233692160",
                BILL_MENU)), hidden(APP).get(APP));
        // a request that doesn't name the app's menus hides nothing
        assertEquals(Collections.emptyMap(), hidden("other"));
        prop("oem", "false");
        // With oem off and bills still off, only the bill menu stays hidden.
        assertEquals(Collections.singletonMap(APP, Collections.singleton(BILL_MENU)), hidden(APP));
        prop("bill.enabled", "true");
        // With bills on and oem off nothing is hidden, and the app gets no entry at all.
        assertEquals(Collections.emptyMap(), hidden(APP));
    }
}
