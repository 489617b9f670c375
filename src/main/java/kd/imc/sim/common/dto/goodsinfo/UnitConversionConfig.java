// How setUnitConversion treats a row matched to a goods record.
package kd.imc.sim.common.dto.goodsinfo;

public class UnitConversionConfig {
    /**
     * setUnitConversion acts only when this is Boolean.TRUE; null counts as off.
     */
    private Boolean unitToGoodsInfo;
    /**
     * When this equals MatchRulesEnum.MATCH_EXPENSE_ITEM's code, setUnitConversion leaves the row
     * unchanged.
     */
    private String matchRulesType;
    /**
     * setUnitConversion only writes this into the log text.
     */
    private Integer precision;
    /**
     * setUnitConversion appends to this log buffer on every call, so it must be set or the call
     * throws NullPointerException.
     */
    private StringBuilder builder;

    public Boolean getUnitToGoodsInfo() {
        return unitToGoodsInfo;
    }

    public void setUnitToGoodsInfo(Boolean unitToGoodsInfo) {
        this.unitToGoodsInfo = unitToGoodsInfo;
    }

    public String getMatchRulesType() {
        return matchRulesType;
    }

    public void setMatchRulesType(String matchRulesType) {
        this.matchRulesType = matchRulesType;
    }

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public StringBuilder getBuilder() {
        return builder;
    }

    public void setBuilder(StringBuilder builder) {
        this.builder = builder;
    }
}
