// Fills bill fields from the org's rules and records; a field is only set from a non-blank value.
package kd.imc.sim.formplugin.match;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Each match method reads one kind of org setting and copies its values into the given bills
 * through put.
 */
public class BillMatchHelper {
    /**
     * Order matches the positions in drawerstrategy: 0 is drawer, 1 reviewer, 2 payee.
     */
    private static final String[] DRAWER_FIELDS = {"drawer", "reviewer", "payee"};

    // With override false only bills without a split/merge flag take the rule's flag.
    public void matchSplitOrMergeRule(Long orgId, List<DynamicObject> bills, String scene, boolean override) {
        // Loads at most one rule for the org and scene, with only its flag field; when none is
        // found, no bill is changed.
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("sim_split_merge_rule", "splitormergeflag", new QFilter("org", "=", orgId).and("scene", "=", scene).toArray());
        if (rule == null) {
            return;
        }
        for (DynamicObject bill : bills) {
            // Even with override true, a blank flag on the rule leaves the bill's flag as it was,
            // because put skips blank values.
            if (override || StringUtils.isBlank(bill.getString("splitormergeflag"))) {
                put(bill, "splitormergeflag", rule.getString("splitormergeflag"));
            }
        }
    }

    public DynamicObject[] getRemarkArr(Long orgId) {
        // Each rule is loaded with its pushbillname and its scheme entries, which
        // getRemarkSchemeMap and matchRemark read.
        return BusinessDataServiceHelper.load("bdm_remark_rule", "pushbillname,scheme", new QFilter("org", "=", orgId).toArray());
    }

    public Map<Object, List<DynamicObject>> getRemarkSchemeMap(DynamicObject[] remarkArr) {
        // Keyed by the rule's pk; Collectors.toMap throws IllegalStateException if two rules share
        // a pk.
        return Arrays.stream(remarkArr).collect(Collectors.toMap(DynamicObject::getPkValue, r -> r.getDynamicObjectCollection("scheme")));
    }

    // Takes the default address row of the buyer's title, else its first row.
    public void matchBuyerAddrAndBank(DynamicObject bill, DynamicObjectCollection items) {
        // With no default row the first row is used; an empty collection gives null, and nothing
        // is set.
        DynamicObject row = items.stream().filter(i -> "1".equals(i.getString("isdefault"))).findFirst().orElse(items.isEmpty() ? null : items.get(0));
        if (row != null) {
            put(bill, "buyeraddr", row.getString("address"));
            put(bill, "buyerbank", row.getString("bankaccount"));
        }
    }

    public void matchSalerAddrAndBank(DynamicObject bill, DynamicObject[] invoiceSettings) {
        for (DynamicObject setting : invoiceSettings) {
            // Objects.equals lets a setting without taxno match a bill without salertaxno; the
            // first match wins and the rest are skipped.
            if (Objects.equals(setting.getString("taxno"), bill.getString("salertaxno"))) {
                put(bill, "saleraddr", setting.getString("invoiceaddr"));
                put(bill, "salerbank", setting.getString("openuserbank"));
                return;
            }
        }
    }

    // drawerstrategy holds a flag per drawer, reviewer and payee: "1" takes that name from the strategy.
    public void matchDrawer(DynamicObject bill, DynamicObject[] strategies, DynamicObject defaultStrategy) {
        // The first strategy is used when there is one; otherwise defaultStrategy must not be
        // null.
        DynamicObject strategy = strategies.length > 0 ? strategies[0] : defaultStrategy;
        // A null strategy string becomes "", which splits to one empty flag and sets nothing. For
        // "1,0,1", drawer and payee are set and reviewer is not.
        String[] flags = StringUtils.trimToEmpty(strategy.getString("drawerstrategy")).split(",");
        // The loop stops at the shorter of the flags and the three fields, so a string like "1"
        // only decides drawer.
        for (int i = 0; i < DRAWER_FIELDS.length && i < flags.length; i++) {
            if ("1".equals(flags[i])) {
                put(bill, DRAWER_FIELDS[i], strategy.getString(DRAWER_FIELDS[i]));
            }
        }
    }

    // A rule for the bill's pushbillname wins over a rule without one; the remark joins each prefix and bill field.
    public void matchRemark(DynamicObject bill, DynamicObject[] remarkArr, Map<Object, List<DynamicObject>> schemeMap) {
        DynamicObject rule = null;
        // An exact pushbillname match stops the search. Otherwise the first rule with a blank
        // pushbillname is kept as the fallback, whatever its position.
        for (DynamicObject remark : remarkArr) {
            String billName = remark.getString("pushbillname");
            if (Objects.equals(billName, bill.getString("pushbillname"))) {
                rule = remark;
                break;
            }
            if (rule == null && StringUtils.isBlank(billName)) {
                rule = remark;
            }
        }
        if (rule == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        // The chosen rule's pk must be in schemeMap, as it is when the map was built from the same
        // array.
        for (DynamicObject scheme : schemeMap.get(rule.getPkValue())) {
            text.append(StringUtils.trimToEmpty(scheme.getString("prefix")));
            String field = scheme.getString("fieldname");
            // A value is appended through its toString. Prefix "Bill:" with field billno gives
            // "Bill:AR-201"; a blank or null field adds only its prefix.
            if (StringUtils.isNotBlank(field) && bill.get(field) != null) {
                text.append(bill.get(field));
            }
        }
        // Schemes that give only empty text leave the bill's remark unchanged.
        put(bill, "remark", text.toString());
    }

    private static void put(DynamicObject bill, String field, String value) {
        if (StringUtils.isNotBlank(value)) {
            bill.set(field, value);
        }
    }
}
