// Stand-in for the platform (kd.bos): a query condition (=, !=, in), joined by and; a dotted path reaches into
// references and entry rows, and holds when any row matches.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        // Any other compare sign throws here, while the platform's QFilter also accepts others,
        // such as >, < and like.
        if (!Arrays.asList("=", "!=", "in").contains(cp)) {
            throw new IllegalArgumentException("unsupported compare " + cp);
        }
        conditions.add(new Object[]{property, cp, value});
        return this;
    }

    public QFilter and(QFilter filter) {
        conditions.addAll(filter.conditions);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean matches(DynamicObject obj) {
        for (Object[] condition : conditions) {
            boolean any = false;
            for (Object value : values(obj, (String) condition[0])) {
                any |= test(value, (String) condition[1], condition[2]);
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private static List<Object> values(Object obj, String path) {
        if (obj instanceof DynamicObjectCollection) {
            List<Object> all = new ArrayList<>();
            ((DynamicObjectCollection) obj).forEach(row -> all.addAll(values(row, path)));
            return all;
        }
        if (!(obj instanceof DynamicObject)) {
            return Collections.singletonList(null);
        }
        int dot = path.indexOf('.');
        Object value = ((DynamicObject) obj).get(dot < 0 ? path : path.substring(0, dot));
        return dot < 0 ? Collections.singletonList(value) : values(value, path.substring(dot + 1));
    }

    private static boolean test(Object value, String cp, Object expected) {
        if ("in".equals(cp)) {
            Collection<?> options = expected instanceof Collection ? (Collection<?>) expected
                    : Arrays.asList(expected instanceof Object[] ? (Object[]) expected : new Object[]{expected});
            return options.stream().anyMatch(option -> same(value, option));
        }
        return "=".equals(cp) == same(value, expected);
    }

    private static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.toString().equals(b.toString());
    }
}
