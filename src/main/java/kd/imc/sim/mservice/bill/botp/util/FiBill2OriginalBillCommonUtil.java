/*
 * Fills original invoice-request bills from finance bills: it resolves a buyer taxpayer id,
 * matches each detail row to a goods-info record and copies tax fields onto the row, and stamps
 * fixed defaults and an e-paper flag on the bill header. setDetailTax picks a lookup strategy from
 * the match rule. It then either copies every goods field or lets setItemByGoodsInfo copy field by
 * field under a per-field config. It then hands the row to
 * MaterialToGoodsInfoHelp.setUnitConversion. The methods are static and keep no state apart from
 * the logger.
 */
package kd.imc.sim.mservice.bill.botp.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.sim.common.dto.goodsinfo.GoodsInfoBotpConfigDTO;
import kd.imc.sim.common.dto.goodsinfo.UnitConversionConfig;
import kd.imc.sim.common.helper.InvTitleMatchHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.formplugin.bill.botp.MatchRulesEnum;

import org.apache.commons.lang3.time.StopWatch;

public class FiBill2OriginalBillCommonUtil {
    private static final Log LOG = LogFactory.getLog(FiBill2OriginalBillCommonUtil.class);

    /**
     * Config code meaning "always take this field from the goods record"; code "2" means take it
     * only when the goods value is not blank.
     */
    public static final String FROM_GOODS_INFO = "1";

    /**
     * Resolves the buyer taxpayer id from the org and buyer name, and writes the same value to
     * both the VO and the bill's buyertaxno, so the two stay in step.
     */
    public static void setBuyerInfoForPerson(long orgId, String buyerName, DynamicObject originalBill,
                                             BillVo billVo) {
        String buyerTaxpayerId = InvTitleMatchHelper.matchBuyerPerson(orgId, buyerName);
        billVo.setBuyerTaxpayerId(buyerTaxpayerId);
        originalBill.set("buyertaxno", buyerTaxpayerId);
    }

    /**
     * Returns an empty string on success, and also on a miss when forced goods matching is off. It
     * returns a localized error only when no goods record is found and forced matching is on. On a
     * hit, the row's tax fields are filled and unit conversion runs with the given precision.
     */
    public static String setDetailTax(DynamicObject bill, DynamicObject tgtEntryRow, String matchRules,
                                      GoodsInfoBotpConfigDTO configDTO,Integer precision) {
        String spbm = tgtEntryRow.getString("spbm");
        String goodsName = tgtEntryRow.getString("origoodsname");
        boolean isForceMatch =  BotpHelper.isForceGoodsMatch();
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        DynamicObject goodsInfo = null;
        MatchRulesEnum matchRule = MatchRulesEnum.getValueByCode(matchRules);
        switch (matchRule) {
            // Default rule tries the material (code plus name) first and falls back to the
            // material type only when that finds nothing.
            case DEFAULT:
                goodsInfo =
                        MaterialToGoodsInfoHelp.getGoodByMaterial(bill, spbm, goodsName);
                if (null == goodsInfo) {
                    goodsInfo =
                            MaterialToGoodsInfoHelp.getGoodByType(bill,
                                    tgtEntryRow.getString("materialtype.number"), tgtEntryRow.getString("materialtype.name"));
                }
                break;
            case MATCH_NAME:
                //按名称
                goodsInfo =
                        MaterialToGoodsInfoHelp.getGoodByMaterial(bill, spbm, goodsName);
                break;
            case MATCH_TYPE_NAME:
                //按品类编码和品类名称
                goodsInfo =
                        MaterialToGoodsInfoHelp.getGoodByType(bill,
                                tgtEntryRow.getString("materialtype.number"), tgtEntryRow.getString("materialtype.name"));
                break;
            case MATCH_TYPE_SOURCE:
                //按品类编码和来源单据
                goodsInfo =
                        MaterialToGoodsInfoHelp.getGoodByType(bill,
                                tgtEntryRow.getString("materialtype.number"), tgtEntryRow.getString("materialtype.name"));
                // On a type match this rule also replaces the row's goods name with the material
                // type name.
                if (null != goodsInfo) {
                    tgtEntryRow.set("goodsname", tgtEntryRow.getString("materialtype.name"));
                }
                break;
            case MATCH_EXPENSE_ITEM:
                //按费用项目
                spbm = tgtEntryRow.getString("expenseitem.number");
                String expenseItemName = tgtEntryRow.getString("expenseitem.name");
                goodsInfo = MaterialToGoodsInfoHelp.getGoodByExpenseItem(bill,spbm,expenseItemName );
                break;
            default:

        }
        stopWatch.stop();
        LOG.info(String.format("setDetailTax 物料匹配耗时:%s",stopWatch.getTime()));
        if (null != goodsInfo) {
            UnitConversionConfig unitConversionConfig = new UnitConversionConfig();
            // With no config every field is copied unconditionally and unit conversion is always
            // tied to the goods record. With a config, conversion follows the unit setting, and
            // only code "1" enables it.
            if (null == configDTO) {
                tgtEntryRow.set("spbm", StringUtils.trimToEmpty(goodsInfo.getString("number")));
                tgtEntryRow.set("goodsname", StringUtils.trimToEmpty(goodsInfo.getString("name")));
                tgtEntryRow.set("goodscode", StringUtils.trimToEmpty(goodsInfo.getDynamicObject("taxcode").getString("mergecode")));
                tgtEntryRow.set("taxratecodeid", goodsInfo.getDynamicObject("taxcode"));
                tgtEntryRow.set("goodsid", goodsInfo);
                tgtEntryRow.set("goodssimplename", goodsInfo.get("taxcode.simplename"));
                tgtEntryRow.set("policylogo", goodsInfo.getString("privilegeflag"));
                tgtEntryRow.set("policycontants", goodsInfo.getString("privilegetype"));
                unitConversionConfig.setUnitToGoodsInfo(Boolean.TRUE);
            } else {
                setItemByGoodsInfo(tgtEntryRow, goodsInfo, configDTO);
                unitConversionConfig.setUnitToGoodsInfo(FROM_GOODS_INFO.equals(configDTO.getUnit()));
            }
            unitConversionConfig.setMatchRulesType(matchRule.getCode());
            unitConversionConfig.setPrecision(precision);
            // The builder travels inside the config into setUnitConversion and is logged after it
            // returns.
            StringBuilder stringBuilder = new StringBuilder("unitExchange：");
            unitConversionConfig.setBuilder(stringBuilder);
            MaterialToGoodsInfoHelp.setUnitConversion(unitConversionConfig,goodsInfo,tgtEntryRow);
            LOG.info(stringBuilder.toString());
        } else {
            LOG.info(String.format("FiBill2OriginalBillCommonUtil setDetailTax spbm:%s, name:%s ,matchRules:%s", spbm, goodsName, matchRules));
            if (isForceMatch) {
                // Only reached when nothing matched, so the message uses the row's current goods
                // name, which this method has not changed.
                return String.format(ResManager.loadKDString("编码[%1$s]，名称[%2$s]明细未配置发票云开票项", "FiBill2OriginalBillCommonUtil_2", "imc-sim-mservice"), spbm, tgtEntryRow.getString("goodsname"));
            }
        }
        return "";
    }

    /**
     * 物料上带出明细数据
     *
     */
    private static void setItemByGoodsInfo(DynamicObject item, DynamicObject goodsInfo,
                                           GoodsInfoBotpConfigDTO configDTO) {
        // spbm and goodsid are always set, whatever the config says; all other fields depend on
        // their config code.
        item.set("spbm", StringUtils.trimToEmpty(goodsInfo.getString("number")));
        item.set("goodsid", goodsInfo);
        String rowType = item.getString("rowtype");
        if (null == configDTO) {
            LOG.info("FiBill2OriginalBillCommonUtil setItemByGoodsInfo is null run defulat");
            return;
        }
        //商品编码
        if (FROM_GOODS_INFO.equals(configDTO.getGoodsCode())) {
            item.set("taxratecodeid", goodsInfo.getDynamicObject("taxcode"));
            item.set("goodssimplename", goodsInfo.get("taxcode.simplename"));
            item.set("goodscode", StringUtils.trimToEmpty(goodsInfo.getDynamicObject("taxcode").getString("mergecode")));
        }
        //商品名称
        if (FROM_GOODS_INFO.equals(configDTO.getGoodsName())) {
            item.set("goodsname", StringUtils.trimToEmpty(goodsInfo.getString("name")));
        } else if ("2".equals(configDTO.getGoodsName())) {
            if (StringUtils.isNotBlank(goodsInfo.getString("name"))) {
                item.set("goodsname", StringUtils.trimToEmpty(goodsInfo.getString("name")));
            }
        }
        //规格型号
        if (FROM_GOODS_INFO.equals(configDTO.getSpecification())) {
            // 仅正常行时带出添加项数据
            if (isNormal(rowType)) {
                item.set("specification", StringUtils.trimToEmpty(goodsInfo.getString("specifications")));
            }
        } else if ("2".equals(configDTO.getSpecification())) {
            if (StringUtils.isNotBlank(goodsInfo.getString("specifications")) && isNormal(rowType)) {
                item.set("specification", StringUtils.trimToEmpty(goodsInfo.getString("specifications")));
            }
        }
        //单位
        if (FROM_GOODS_INFO.equals(configDTO.getUnit())) {
            // 仅正常行时带出添加项数据
            if (isNormal(rowType)) {
                item.set("unit", StringUtils.trimToEmpty(goodsInfo.getString("unit")));
            }
        } else if ("2".equals(configDTO.getUnit())) {
            if (StringUtils.isNotBlank(goodsInfo.getString("unit")) && isNormal(rowType)) {
                item.set("unit", StringUtils.trimToEmpty(goodsInfo.getString("unit")));
            }
        }
        //优惠政策
        if (FROM_GOODS_INFO.equals(configDTO.getPolicyLogo())) {
            item.set("policylogo", goodsInfo.getString("privilegeflag"));
        } else if ("2".equals(configDTO.getPolicyLogo())) {
            if (StringUtils.isNotBlank(goodsInfo.getString("privilegeflag"))) {
                item.set("policylogo", goodsInfo.getString("privilegeflag"));
            }
        }
        //优惠政策名称
        if (FROM_GOODS_INFO.equals(configDTO.getPolicyContants())) {
            item.set("policycontants", goodsInfo.getString("privilegetype"));
        } else if ("2".equals(configDTO.getPolicyContants())) {
            if (StringUtils.isNotBlank(goodsInfo.getString("privilegetype"))) {
                item.set("policycontants", goodsInfo.getString("privilegetype"));
            }
        }
    }

    /**
     * Resets confirmation, validity, split, priority and source to fixed values on every call. It
     * fills taxation style, split/merge flag, business type and the tax-inclusion flag ("0", net,
     * as calculate reads a blank one) only when they are blank, so values already on the bill
     * survive.
     */
    public static void setConstantData(DynamicObject dataEntity) {
        dataEntity.set("confirmstate", "0");
        dataEntity.set("validstate", "0");
        dataEntity.set("split", "1");
        dataEntity.set("priority", "0");
        if (StringUtils.isBlank(dataEntity.get("taxationstyle"))) {
            dataEntity.set("taxationstyle", "0");
        }
        dataEntity.set("billsource", "3");

        if (StringUtils.isBlank(dataEntity.get("splitormergeflag"))) {
            dataEntity.set("splitormergeflag", "0");
        }
        //处理null/空情况
        if (StringUtils.isBlank(dataEntity.get("biztype"))) {
            dataEntity.set("biztype", "01");
        }
        // A negative total marks the bill "-1", and zero or positive marks it "1", e.g. -100 gives
        // "-1" and 0 gives "1".
        BigDecimal totalAmount = dataEntity.getBigDecimal("totalamount");
        String billProperty =
                BigDecimal.ZERO.compareTo(totalAmount) > 0 ? "-1" : "1";
        dataEntity.set("billproperties", billProperty);
        String hsbz = dataEntity.getString("hsbz");
        if (StringUtils.isBlank(hsbz)) {
            dataEntity.set("hsbz", "0");
        }
    }

    /**
     * Only ever sets the flag to "1" when the helper approves the seller tax number and invoice
     * type; it never clears an existing value.
     */
    public static void setElePaperLable(DynamicObject dataEntity) {
        String invoiceType = dataEntity.getString("invoicetype");
        String sellerTaxNo = dataEntity.getString("salertaxno");
        if (AllEleAuthHelper.elePaperSetValue(sellerTaxNo, invoiceType)) {
            dataEntity.set("iselepaper", "1");
        }
    }

    /**
     * Rowtype "2" is treated as the normal row; every other value, including null, is not.
     */
    private static boolean isNormal(String rowType) {
        return "2".equals(rowType);
    }
}
