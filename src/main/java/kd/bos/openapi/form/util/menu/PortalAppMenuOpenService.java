/*
 * Works out which menus of one fixed app should be hidden, returning a map from that app id to the
 * hidden menu ids. Hidden ids come from two independent checks, an OEM environment and whether
 * billing is enabled, and both add to one shared set.
 */
package kd.bos.openapi.form.util.menu;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.spi.OpenApiBillService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.portal.service.IPortalAppMenuFacade;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;

public class PortalAppMenuOpenService implements IPortalAppMenuFacade {
    private static final Log log = LogFactory.getLog(PortalAppMenuOpenService.class);

    @Override
    public Map<String,Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String,Set<String>> appIdAndMenuIdMap) {
        // Result map; it stays empty when neither check applies, meaning nothing is hidden.
        Map<String, Set<String>> map = new HashMap<>();
        String appId = "W3NF+MX967M";
        Set<String> menuIds = appIdAndMenuIdMap.get(appId);
        // A missing or empty menu list for this app returns before either check runs.
        if(menuIds == null || menuIds.isEmpty()){
            return map;
        }
        // Shared by both checks, so when both apply the app maps to all four ids; the second put
        // just stores the same set again.
        Set<String> hideMenu = new HashSet<>();
        if (DevVerifyServiceHelper.isOEMEnv()) {
            // OEM环境下隐藏的菜单
            hideMenu.add("1859518646569690112");
            hideMenu.add("1409283982046011392");
            hideMenu.add("1515978294233692160");
            map.put(appId, hideMenu);
        }
        // 未启用账单时隐藏的菜单
        OpenApiBillService billService = OpenApiDataServiceFactory.getOpenApiBillService();
        // Runs whether or not the OEM check matched, so outside OEM the result holds only this one
        // id.
        if (!billService.getBillEnabled()) {
            hideMenu.add("2025312803354606592");
            map.put(appId, hideMenu);
        }

        return map;
    }
}
