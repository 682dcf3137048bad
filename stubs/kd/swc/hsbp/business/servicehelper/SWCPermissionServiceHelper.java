// Stand-in for the vendor library's SWCPermissionServiceHelper. Permissions are read from the
// run's data: rows of standin_perm (user, entity, permitem, org; org 0 means all orgs) and of
// standin_datarule (user, entity, prop, permitem, field, cp, value). Nothing is granted by default.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import standin.Store;

public final class SWCPermissionServiceHelper {

    private SWCPermissionServiceHelper() {
    }

    private static List<DynamicObject> grants(long userId, String entityNumber, String permItemId) {
        return Store.query("standin_perm", Arrays.asList(new QFilter("user", "=", userId),
            new QFilter("entity", "=", entityNumber), new QFilter("permitem", "=", permItemId)));
    }

    public static HasPermOrgResult getPermOrgs(String viewType, String appId, String entityNumber, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        boolean all = false;
        for (DynamicObject grant : grants(RequestContext.get().getCurrUserId(), entityNumber, permItemId)) {
            all |= grant.getLong("org") == 0L;
            orgs.add(grant.getLong("org"));
        }
        return new HasPermOrgResult(all, orgs);
    }

    public static boolean hasPerm(long userId, String appId, String entityNumber, String permItemId) {
        return !grants(userId, entityNumber, permItemId).isEmpty();
    }

    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String propKey, String permItemId) {
        QFilter rule = null;
        for (DynamicObject row : Store.query("standin_datarule", Arrays.asList(new QFilter("user", "=", userId),
            new QFilter("entity", "=", entityNumber), new QFilter("prop", "=", propKey), new QFilter("permitem", "=", permItemId)))) {
            QFilter next = new QFilter(row.getString("field"), row.getString("cp"), row.get("value"));
            rule = rule == null ? next : rule.and(next);
        }
        return rule;
    }

    /** The orgs the user holds the permission item in on the entity; null for a grant on all orgs. */
    public static Set<Long> getPayrollCalSetByPermItem(String appId, String entityNumber, String permItemId) {
        HasPermOrgResult result = getPermOrgs("", appId, entityNumber, permItemId);
        return result.hasAllOrgPerm() ? null : new HashSet<>(result.getHasPermOrgs());
    }

    /** Base data of the orgs, as the platform's BaseDataServiceHelper filters it. */
    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeSelf) {
        return BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgIds, includeSelf);
    }

    /**
     * A form opened with its data rights cancelled may not act on data: the user is told and true
     * is returned; otherwise false.
     */
    public static boolean checkCancelDataRight(kd.bos.form.IFormView view) {
        if (!view.getFormShowParameter().isCancelDataRight()) {
            return false;
        }
        view.showErrorNotification("数据权限已取消，不能执行此操作。");
        return true;
    }

    /** The orgs in which the user holds any permission. */
    public static List<Long> getUserHasPermOrgs(Long userId) {
        Set<Long> orgs = new HashSet<>();
        for (DynamicObject grant : Store.query("standin_perm", Arrays.asList(new QFilter("user", "=", userId)))) {
            orgs.add(grant.getLong("org"));
        }
        return new ArrayList<>(orgs);
    }

    /** The permission item for the current user. */
    public static boolean hasPerm(String appId, String entityNumber, String permItemId) {
        return hasPerm(RequestContext.get().getCurrUserId(), appId, entityNumber, permItemId);
    }

    /** The person groups of the app the user may see: the ids of the permitted hsas_persongroup rows. */
    public static Set<Long> getEmpgroupByAppNumber(String appNumber) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject grant : grants(RequestContext.get().getCurrUserId(), "hsas_persongroup", appNumber)) {
            ids.add(grant.getLong("org"));
        }
        return ids;
    }
}
