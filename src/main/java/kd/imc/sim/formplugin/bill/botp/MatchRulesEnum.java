// How the rows of a pushed bill find their goods records; the code is kept in the bill's botptype.
package kd.imc.sim.formplugin.bill.botp;

public enum MatchRulesEnum {
    DEFAULT("1"), MATCH_NAME("2"), MATCH_TYPE_NAME("3"), MATCH_TYPE_SOURCE("4"), MATCH_EXPENSE_ITEM("5");

    private final String code;

    MatchRulesEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static MatchRulesEnum getValueByCode(String code) {
        for (MatchRulesEnum rule : values()) {
            if (rule.code.equals(code)) {
                return rule;
            }
        }
        return DEFAULT;
    }
}
