/*
 * Completes pushed original bills (sim_original_bill_item rows) before they are saved. It groups
 * the bills by organization and loads shared data once per batch: multi-unit conversions,
 * materials, buyer titles, seller invoice settings, remark rules and drawer strategies. It then
 * walks each bill, changing it in place. Per bill it reads the push config, recalculates amounts,
 * resolves the match rule and fills detail tax data. It then fills buyer, seller, device, drawer,
 * remark and the electronic-paper flag. A batch number scopes the cache keys, so the
 * expense-bill-type and default-device lookups are reused across the bills of one batch.
 */
package kd.imc.sim.mservice.bill.botp;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.CurrencyHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.dto.goodsinfo.GoodsInfoBotpConfigDTO;
import kd.imc.sim.common.helper.InvTitleMatchHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.formplugin.bill.botp.MatchRulesEnum;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.mservice.bill.botp.util.FiBill2OriginalBillCommonUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

public class OBBotpConvertServiceImpl implements BotpConvertService {
    private static Log LOGGER = LogFactory.getLog(OBBotpConvertServiceImpl.class);

    /**
     * A value of "8" in any of the goods, buyer, saler, drawer or remark settings of the parsed
     * push config turns that matching step off. When a bill has no config, all of these steps run.
     */
    private static final String NOT_MATCH = "8";

    /**
     * Compared case-insensitively with the config's empty-price setting. When it matches,
     * calculate zeroes the prices and quantities after computing them.
     */
    private static final String EMPTY_PRICE = "y";

    /**
     * TRUE_CACHE and FALSE_CACHE are the only values isExpenseBillExist writes to the cache. Any
     * other cached value, blank included, makes it query again.
     */
    private static final String TRUE_CACHE = "1";

    private static final String FALSE_CACHE = "0";


    /**
     * Throws on a null or empty list. Bills are grouped by orgid so each org's batch loads its org
     * data once, and each group gets its own batch number. If a group has org id 0 or an unknown
     * org, the batch throws. Groups processed before it keep their changes.
     */
    public Map<Object, DynamicObject> originalBillsBotpConvert(List<DynamicObject> originalBills) {
        if (CollectionUtils.isEmpty(originalBills)) {
            throw new KDBizException(ResManager.loadKDString("botp下推单据不能为空", "OBBotpConvertServiceImpl_0", "imc-sim-mservice"));
        }
        Map<Long, List<DynamicObject>> orgBills = originalBills.stream().collect(Collectors.groupingBy(k -> DynamicObjectUtil.getDynamicObjectLongValue(k.get("orgid"))));
        orgBills.forEach((orgId, bills) -> originalBillBotpConvertBatch(orgId, bills, "OBBotpConvert" + UUID.randomUUID()));
        // The result is keyed by billno. When two bills share a number, the merge keeps the later
        // one in list order. The values are the same objects that were changed in place.
        return originalBills.stream().collect(Collectors.toMap(k -> k.getString("billno"), v -> v, (v1, v2) -> v2));
    }

    /**
     * Single-bill form of the batch path. It uses UUID.next() as the batch number, so its cache
     * entries are never shared with another call. It returns the argument itself after it has been
     * changed.
     */
    public DynamicObject originalBillBotpConvert(DynamicObject originalBill) {
        List<DynamicObject> bills = new ArrayList<>(Collections.singletonList(originalBill));
        originalBillBotpConvertBatch(DynamicObjectUtil.getDynamicObjectLongValue(originalBill.get("orgid")), bills, UUID.next());
        return originalBill;
    }

    /**
     * Preconditions, checked in order: a non-empty list, a non-zero org id, a bdm_org row, and
     * that row's epinfo. epinfo supplies the seller number and name used for address lookup and
     * saler fields. Two passes follow: the first gathers ids and names for batch queries, the
     * second changes each bill.
     */
    private void originalBillBotpConvertBatch(Long orgId, List<DynamicObject> bills, String batchNo) {
        if (CollectionUtils.isEmpty(bills)) {
            throw new KDBizException(ResManager.loadKDString("botp下推参数为空", "OBBotpConvertServiceImpl_1", "imc-sim-mservice"));
        }
        if (orgId == 0) {
            throw new KDBizException(ResManager.loadKDString("下推数据没有组织，请先配置组织", "OBBotpConvertServiceImpl_2", "imc-sim-mservice"));
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "epinfo", new QFilter("id", "=", orgId).toArray());
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("下推的组织在发票云没有引入，请先引入", "OBBotpConvertServiceImpl_3", "imc-sim-mservice"));
        }
        DynamicObject epInfo = org.getDynamicObject("epinfo");
        if (epInfo == null) {
            throw new KDBizException(ResManager.loadKDString("下推的组织还未完善企业名称、税号等信息，请先到“发票云-基础资料-企业管理”完善资料", "OBBotpConvertServiceImpl_4", "imc-sim-mservice"));
        }
        BillMatchHelper billMatchHelper = new BillMatchHelper();
        // Split and merge rules are matched for the whole batch before any lookup, so the second
        // pass sees their effects on the bills.
        billMatchHelper.matchSplitOrMergeRule(orgId, bills, "2", true);
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // Decides, for incomplete bills only, between full recalculation (calculate) and adjusting
        // combine amounts alone (onlyCalculateCombineAmount).
        boolean needCalculate = BotpHelper.needReCalAmount();
        List<BillVo> billList = new ArrayList<>(bills.size());
        List<String> custNameList = new ArrayList<>(bills.size());
        Set<Long> materialIdSet = new HashSet<>(bills.size());
        // Stays true only if every bill's billcomplete is "1". In that case the goods-info lookup
        // below is skipped, because only incomplete bills reach the detail matching.
        boolean isAllComplete = true;
        for (DynamicObject bill : bills) {
            LOGGER.info(String.format("billNo:%s,originalBillBotpConvertJson:%s", bill.getString("billno"), SerializationUtils.toJsonString(bill)));
            // The BillVo copies are what getMaterialTypeMap and the goods-info helper work on. The
            // DynamicObjects are changed separately in the second pass.
            billList.add(DynamicObjectUtil.dynamicObject2Bean(BillVo.class, bill));
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject item : items) {
                // The set removes duplicate material ids across rows and bills, so each material
                // is queried once.
                materialIdSet.add(DynamicObjectUtil.getDynamicObjectLongValue(item.get("materielfield")));
            }
            custNameList.add(bill.getString("customname"));
            isAllComplete = isAllComplete && "1".equals(bill.getString("billcomplete"));
        }

        HashMap<Long, List<DynamicObject>> multiUnitMap = new HashMap<>();
        initMultiUnitMap(materialIdSet, multiUnitMap);

        //按“物料名称:物料编码”索引的物料，同时回填单据明细的物料分类
        Map<String, DynamicObject> materialTypeMap = getMaterialTypeMap(materialIdSet, billList);
        // getTime is measured from start, so each logged figure is cumulative rather than the cost
        // of the single step.
        stopWatch.split();
        LOGGER.info(String.format("botp查询物料耗时[%s]ms", stopWatch.getTime()));
        //根据开票项 自编号或者商品名称进行物料匹配
        if (!isAllComplete) {
            MaterialToGoodsInfoHelp.instanceMaterialInfoUtilByBillList(billList, orgId, true);
            stopWatch.split();
            LOGGER.info(String.format("botp查询开票项耗时[%s]ms", stopWatch.getTime()));
        }
        // Maps a title name or a customer name to its invoice-title record. The second pass looks
        // bills up by customname.
        Map<String, DynamicObject> buyerInfoMap = getBuyerInfoMap(custNameList, orgId);
        stopWatch.split();
        LOGGER.info(String.format("botp查询购方耗时[%s]ms", stopWatch.getTime()));
        // Seller invoice settings are looked up by the enterprise number. The same number is later
        // written as salertaxno.
        DynamicObject[] invoiceAddr = getInvoiceAddrArr(epInfo.getString("number"));
        stopWatch.split();
        LOGGER.info(String.format("botp查询销方地址电话耗时[%s]ms", stopWatch.getTime()));
        DynamicObject[] remarkArr = billMatchHelper.getRemarkArr(orgId);
        Map<Object, List<DynamicObject>> remarkSchemeMap = billMatchHelper.getRemarkSchemeMap(remarkArr);
        stopWatch.split();
        LOGGER.info(String.format("botp查询备注耗时[%s]ms", stopWatch.getTime()));
        DynamicObject[] drawerStrategyArr = DrawerStrategyHelper.queryDrawerStrategyByOrg(orgId);
        // An in-memory strategy of "1,1,1" is handed to matchDrawer alongside the org's
        // strategies. It is never saved here.
        DynamicObject defaultDrawerStrategy = BusinessDataServiceHelper.newDynamicObject("bdm_drawer_strategy");
        defaultDrawerStrategy.set("drawerstrategy", "1,1,1");
        stopWatch.split();
        LOGGER.info(String.format("botp查询开票人耗时[%s]ms", stopWatch.getTime()));
        // Maps seller tax numbers to a flag. Only "1" makes a paper invoice get iselepaper "1" at
        // the end of the loop.
        Map<String, String> elePaperTaxNoMap = ImcConfigUtil.getValue("elePaperInvoice");
        // The order of steps matters. Constants and unit rates come before calculation, and the
        // match rule is resolved before setDetailTax reads it. Saler fields are set before
        // setDefaultDev and the electronic-paper check, both of which read salertaxno.
        for (DynamicObject bill : bills) {
            // Starts from the bill's botptype. Only incomplete bills can have it replaced by
            // getMatchRules.
            String matchRules = bill.getString("botptype");
            GoodsInfoBotpConfigDTO botpConfigDTO = getGoodsInfoBotpConfigDTO(bill);
            setConstantData(bill);
            setUnitExchangeRate(bill, multiUnitMap);
            boolean isGoodsMatch = null == botpConfigDTO || !NOT_MATCH.equals(botpConfigDTO.getGoodsConfig());
            // Bills whose billcomplete is "1" keep their amounts, match rule and detail tax data.
            // All later matching still runs on them.
            if (!"1".equals(bill.getString("billcomplete"))) {
                if (needCalculate) {
                    calculate(bill, botpConfigDTO);
                } else {
                    onlyCalculateCombineAmount(bill);
                }
                matchRules = getMatchRules(bill, matchRules, batchNo);
                if (isGoodsMatch) {
                    DynamicObject fromCurr = bill.getDynamicObject("fromcurr");
                    DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
                    int precision = fromCurr.getInt("amtprecision");
                    List<String> errMsgList = Lists.newArrayListWithCapacity(items.size());
                    for (int i = 0; i < items.size(); i++) {
                        DynamicObject item = items.get(i);
                        String itemName = item.getString("origoodsname");
                        String number = item.getString("spbm");
                        // Only an exact "name:number" pair finds the material here. The
                        // number-only fallback in getMaterialTypeMap applies just to the BillVo
                        // copies, so an item matched there by code alone gets no materialtype on
                        // the DynamicObject.
                        DynamicObject materialDO = materialTypeMap.get(itemName + ":" + number);
                        if (Objects.nonNull(materialDO)) {
                            LOGGER.info(String.format("OBBotpConvertServiceImpl originalBillBotpConvert goodsname:%s, goodscode:%s,materialDO:%s", itemName, item.getString("spbm"), SerializationUtils.toJsonString(materialDO)));
                            //修改为物料分类
                            item.set("materialtype", materialDO.getDynamicObject("group"));
                        }
                        // setDetailTax returns a message when matching fails. Messages are kept
                        // only for rowtype "2" rows; those from other row types are dropped.
                        String msg = FiBill2OriginalBillCommonUtil.setDetailTax(bill, item, matchRules, botpConfigDTO, precision);
                        if (StringUtils.isNotBlank(msg) && "2".equals(item.getString("rowtype"))) {
                            errMsgList.add(msg);
                        }
                        // The special type comes from the first row's goodscode, read after
                        // setDetailTax has run on that row: "11" for tobacco goods, otherwise
                        // "00".
                        if (i == 0) {
                            boolean isTobaccoGoods = TaxUtils.isTobaccoGoods(item.getString("goodscode"));
                            if (isTobaccoGoods) {
                                bill.set("specialtype", "11");
                            } else {
                                bill.set("specialtype", "00");
                            }
                        }
                    }

                    // All missing-item messages of one bill are de-duplicated and thrown together.
                    // Bills earlier in the loop have already been changed.
                    if (!CollectionUtils.isEmpty(errMsgList)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("以下物料/费用项目未配置发票云开票项，请前往[发票云] -[基础资料] -[开票项管理] 配置%1$s%2$s", "OBBotpConvertServiceImpl_17", "imc-sim-mservice"), System.lineSeparator(), errMsgList.stream().distinct().collect(Collectors.joining(System.lineSeparator()))));

                    }
                }
            }
            // Runs for every bill, complete or not. It receives whether the source system counts
            // as AR finance or AR invoice.
            BotpHelper.dealBillPushFields(bill, BotpHelper.isFromArFiOrArInv(bill.getString("systemsource")));
            // 根据匹配规则 设置项目类型
            if (MatchRulesEnum.MATCH_EXPENSE_ITEM.getCode().equals(matchRules)) {
                bill.set("producttype", "3"); //费用项目
            } else {
                bill.set("producttype", "2"); //物料
            }

            String systemSource = bill.getString("systemsource");
            boolean isBuyerMatch = null == botpConfigDTO || !NOT_MATCH.equals(botpConfigDTO.getBuyerConfig());
            // Buyer and drawer matching are skipped for the two OCPOS sale-order sources (see
            // isNeedMatch) and whenever the config turns them off.
            if (isNeedMatch(systemSource) && isBuyerMatch) {
                // A buyerproperty of "1" takes the person path. Person buyer info is filled only
                // when checkBuyerInfoByPerson rejects the current values, and a fresh BillVo is
                // passed to the helper.
                if (StringUtils.equals(bill.getString("buyerproperty"), "1")) {
                    if (!InvTitleMatchHelper.checkBuyerInfoByPerson(bill)) {
                        LOGGER.info("OBBotp推单匹配个人信息...");
                        FiBill2OriginalBillCommonUtil.setBuyerInfoForPerson(orgId, bill.getString("customname"), bill, new BillVo());
                    }
                } else {
                    // When no title matches customname, the buyer fields are left as pushed.
                    DynamicObject buyer = buyerInfoMap.get(bill.getString("customname"));
                    if (buyer != null) {
                        bill.set("buyername", buyer.getString("name"));
                        bill.set("buyertaxno", buyer.getString("taxno"));

                        billMatchHelper.matchBuyerAddrAndBank(bill, buyer.getDynamicObjectCollection("items"));
                        // A blank buyerproperty is derived from the matched tax number: "0" when
                        // one is present, otherwise "1". For example, a title with taxno set
                        // yields "0".
                        if (StringUtils.isBlank(bill.getString("buyerproperty"))) {
                            if (StringUtils.isNotBlank(bill.getString("buyertaxno"))) {
                                bill.set("buyerproperty", "0");
                            } else {
                                bill.set("buyerproperty", "1");
                            }
                        }
                    }
                }
            }
            // Setting salertaxno here also decides which seller setDefaultDev checks and which tax
            // number the electronic-paper map is read with.
            if (null == botpConfigDTO || !NOT_MATCH.equals(botpConfigDTO.getSalerConfig())) {
                bill.set("salertaxno", epInfo.get("number"));
                bill.set("salername", epInfo.get("name"));
                billMatchHelper.matchSalerAddrAndBank(bill, invoiceAddr);
            }
            // Runs for every bill whatever the config, but reuses a device cached earlier in the
            // batch (see setDefaultDev).
            setDefaultDev(bill, orgId, batchNo);
            boolean isDrawerMatch = null == botpConfigDTO || !NOT_MATCH.equals(botpConfigDTO.getDrawerConfig());
            if (isNeedMatch(systemSource) && isDrawerMatch) {
                billMatchHelper.matchDrawer(bill, drawerStrategyArr, defaultDrawerStrategy);
            }
            // Remark matching is skipped entirely when the org has no remark rules.
            if (remarkArr.length != 0 && (null == botpConfigDTO || !NOT_MATCH.equals(botpConfigDTO.getRemarkConfig()))) {
                billMatchHelper.matchRemark(bill, remarkArr, remarkSchemeMap);
            }
            // Both conditions are needed: a paper invoice type and a "1" flag for the seller's tax
            // number. Every other bill is explicitly set to "0".
            if (InvoiceUtils.isPaperInvoice(bill.getString("invoicetype")) && "1".equals(elePaperTaxNoMap.get(bill.getString("salertaxno")))) {
                bill.set("iselepaper", "1");
            } else {
                bill.set("iselepaper", "0");
            }
        }
        stopWatch.stop();
        LOGGER.info(String.format("botp查询匹配总耗时:[%s]ms", stopWatch.getTime()));
    }

    /**
     * Loads every multi-unit conversion for the collected materials, ordered by materialid desc,
     * then integerfield desc. Each material's list keeps that order, so getMatchedMeasureUnit
     * returns the first matching unit in that order.
     */
    private void initMultiUnitMap(Set<Long> materialIdSet, HashMap<Long, List<DynamicObject>> multiUnitMap) {
        QFilter qFilter = new QFilter("materialid", "in", materialIdSet.toArray());
        DynamicObject[] array = BusinessDataServiceHelper.load("bd_multimeasureunit", "id,materialid,measureunitid,denominator,numerator", qFilter.toArray(), "materialid desc,integerfield desc");
        for (DynamicObject materialUnit : array) {
            long materialPk = materialUnit.getDynamicObject("materialid").getLong("id");
            if (!multiUnitMap.containsKey(materialPk)) {
                multiUnitMap.put(materialPk, new ArrayList<>());
            }
            List<DynamicObject> materialUnitList = multiUnitMap.get(materialPk);
            materialUnitList.add(materialUnit);
        }
    }

    /**
     * Rows of rowtype "1" lose their unit and get no rates. Every other row gets orimodelnumrate
     * and CURRENTMODELNUMRATE of 1, replaced by the matched conversion rate when both unit and
     * material are set and a conversion exists. modelnumrate is always reset to 1.
     */
    private void setUnitExchangeRate(DynamicObject bill, HashMap<Long, List<DynamicObject>> multiUnitMap) {
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject tgtEntryRow : items) {
            if ("1".equals(tgtEntryRow.getString("rowtype"))) {
                tgtEntryRow.set("unitfield", null);
                continue;
            }
            DynamicObject unit = tgtEntryRow.getDynamicObject("unitfield");
            DynamicObject material = tgtEntryRow.getDynamicObject("materielfield");
            tgtEntryRow.set("orimodelnumrate", 1);
            tgtEntryRow.set("CURRENTMODELNUMRATE", 1);
            LOGGER.info("initUnitExchangeRate");

            if ((null != unit) && (null != material)) {
                LOGGER.info("enterMatchUnitExchangeRate");
                Object unitPk = unit.getPkValue();
                DynamicObject matchedMeasureUnit = getMatchedMeasureUnit(multiUnitMap, material, unitPk, null);
                if (null != matchedMeasureUnit) {
                    LOGGER.info("MatchedUnitExchangeRate");
                    String modelNumRate = MaterialInfoUtil.getModelNumRate(matchedMeasureUnit);
                    // getModelNumRate must yield an integer string, or parseInt throws and the
                    // batch fails.
                    tgtEntryRow.set("orimodelnumrate", Integer.parseInt(modelNumRate));
                    tgtEntryRow.set("CURRENTMODELNUMRATE", Integer.parseInt(modelNumRate));
                }
            }
            tgtEntryRow.set("modelnumrate", 1);
        }
    }

    /**
     * Returns the first conversion of the material whose measureunitid key equals unitPk. It
     * returns null when the material has no conversions and the passed fallback (null from the
     * only caller) when none matches.
     */
    private DynamicObject getMatchedMeasureUnit(HashMap<Long, List<DynamicObject>> multiUnitMap, DynamicObject material, Object unitPk, DynamicObject matchedMeasureUnit) {

        List<DynamicObject> units = multiUnitMap.get(material.getLong("id"));
        if (units == null) {
            return null;
        }
        for (DynamicObject multiUnit : units) {
            if (null == multiUnit) {
                continue;
            }
            DynamicObject measureUnit = multiUnit.getDynamicObject("measureunitid");
            if ((null != measureUnit) && measureUnit.getPkValue().equals(unitPk)) {
                return multiUnit;
            }
        }
        return matchedMeasureUnit;
    }

    /**
     * Used when full recalculation is off. Combine amounts are adjusted and copied to
     * combinelocalamount only when CurrencyHelper.isFrom is false; otherwise the bill is left
     * unchanged.
     */
    private void onlyCalculateCombineAmount(DynamicObject originalBill) {
        DynamicObjectCollection items = originalBill.getDynamicObjectCollection("sim_original_bill_item");
        DynamicObject fromCurrency = originalBill.getDynamicObject("fromcurr");
        boolean isFrom = CurrencyHelper.isFrom(fromCurrency);
        int size = items.size();
        for (int i = 0; i < size; i++) {
            DynamicObject item = items.get(i);
            String rowType = item.getString("rowtype");
            BigDecimal itemTaxAmount = item.getBigDecimal("taxamount");
            BigDecimal combineAmount = item.getBigDecimal("combineamount");
            if (!isFrom) {
                resetCombineAmount(items, size, i, item, rowType, itemTaxAmount, combineAmount);
                item.set("combinelocalamount", item.get("combineamount"));
            }
        }
    }

    /**
     * Loads number, name and group of the collected materials and indexes them both by
     * "name:number" and by number alone. A later material overwrites an earlier one with the same
     * key. Each BillVo detail gets its material type as the group number: the exact name-and-code
     * match is used first, then the code alone. For example, goods "Steel" with code M01 misses a
     * material named "Steel bar" with number M01 on the first map but finds it on the second. Only
     * the name:number map is returned.
     */
    private Map<String, DynamicObject> getMaterialTypeMap(Set<Long> materialIdSet, List<BillVo> billList) {
        QFilter idFilter = OrgHelper.getIdFilter(materialIdSet);
        DynamicObject[] materialsDO = BusinessDataServiceHelper.load("bd_material", "number,name,group", idFilter.toArray());
        Map<String, DynamicObject> materialTypeMap = new HashMap<>(materialsDO.length);
        //备用方案。通过物料编码匹配物料分类
        Map<String, DynamicObject> materialNumberMap = new HashMap<>(materialsDO.length);

        for (DynamicObject material : materialsDO) {
            String number = material.getString("number");
            String name = material.getString("name");
            materialTypeMap.put(name + ':' + number, material);
            materialNumberMap.put(number, material);
        }

        for (BillVo billVo : billList) {
            List<BillDetailVo> billDetailVos = billVo.getBillDetail();
            for (BillDetailVo item : billDetailVos) {
                DynamicObject material = materialTypeMap.get(item.getGoodsName() + ":" + item.getGoodsCode());
                DynamicObject goodsCodeMaterial = materialNumberMap.get(item.getGoodsCode());
                if (material != null) {
                    DynamicObject group = material.getDynamicObject("group");
                    if (group != null) {
                        item.setMaterialType(group.getString("number"));
                    }
                } else if (goodsCodeMaterial != null) {
                    DynamicObject group = goodsCodeMaterial.getDynamicObject("group");
                    if (group != null) {
                        item.setMaterialType(group.getString("number"));
                    }
                }
            }
        }
        return materialTypeMap;
    }

    /**
     * Two queries on invoice titles under the org filter: one by title name, one by the names in
     * the title's customer entries. Name matches are added first, keeping the first title on
     * duplicates. putIfAbsent then adds customer-name keys without overriding them. Every customer
     * entry of a loaded title is added, including names that no bill asked for.
     */
    private Map<String, DynamicObject> getBuyerInfoMap(List<String> custNameList, Long orgId) {
        QFilter baseDataFilter = ImcBaseDataHelper.getInvTitleFilter(orgId);
        QFilter epNameFilter = new QFilter("name", "in", custNameList);
        QFilter custNameQfilter = new QFilter("cust.customername", "in", custNameList);
        DynamicObject[] buyerInfoArr = BusinessDataServiceHelper.load("bdm_invice_title_strate", PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true), new QFilter[]{baseDataFilter, epNameFilter});
        Map<String, DynamicObject> buyerInfoMap = Arrays.stream(buyerInfoArr).collect(Collectors.toMap(k -> k.getString("name"), v -> v, (v1, v2) -> v1));

        DynamicObject[] buyerInfoItemArr = BusinessDataServiceHelper.load("bdm_invice_title_strate", PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true), new QFilter[]{baseDataFilter, custNameQfilter});
        for (DynamicObject buyerInfoItem : buyerInfoItemArr) {
            DynamicObjectCollection items = buyerInfoItem.getDynamicObjectCollection("cust");
            for (DynamicObject item : items) {
                String custName = item.getString("customername");
                buyerInfoMap.putIfAbsent(custName, buyerInfoItem);
            }
        }
        return buyerInfoMap;
    }

    /**
     * Seller invoice settings for the tax number, with the address, bank and shop fields that
     * matchSalerAddrAndBank reads.
     */
    private DynamicObject[] getInvoiceAddrArr(String taxno) {
        QFilter qFilter = new QFilter("taxno", "=", taxno);
        String selectProperties = String.join(",", "taxno", "invoiceaddr",
                "openuserbank", "filter_tag", "ischeck",
                "shop_no");
        return BusinessDataServiceHelper.load("sim_invoice_setting", selectProperties, qFilter.toArray());
    }

    /**
     * Rules that are default, by type name or by type source are returned unchanged. Any other
     * rule is decided by the first row. A row with only an expense item switches the rule to
     * expense and writes botptype. A row with only a material keeps the rule. A row with both,
     * with neither, a failed read or no rows falls through to the bill-type check.
     */
    private String getMatchRules(DynamicObject originalBill, String matchRules, String batchNo) {
        //已是默认、按类别名称或按来源匹配时，直接返回
        if (!(MatchRulesEnum.DEFAULT.getCode().equals(matchRules) || MatchRulesEnum.MATCH_TYPE_NAME.getCode().equals(matchRules) || MatchRulesEnum.MATCH_TYPE_SOURCE.getCode().equals(matchRules))) {
            DynamicObjectCollection items = originalBill.getDynamicObjectCollection("sim_original_bill_item");
            if (items.size() > 0) {
                try {
                    DynamicObject firstRow = items.get(0);
                    Object expense = firstRow.get("expenseitem");
                    Object material = firstRow.get("materielfield");
                    if ((null != expense) && (null == material)) {
                        LOGGER.info("getMatchRulesfromItem");
                        //首行只有费用项目时，按费用项目匹配
                        originalBill.set("botptype", MatchRulesEnum.MATCH_EXPENSE_ITEM.getCode());
                        return MatchRulesEnum.MATCH_EXPENSE_ITEM.getCode();
                    } else if ((null == expense) && (null != material)) {
                        LOGGER.info("getMatchRulesfromItem2");
                        return matchRules;
                    }
                } catch (Exception e) {
                    LOGGER.error("getMatchRules" + e.getMessage(), e);
                }
            }

            //单据类型配置为费用项目时，按费用项目匹配
            boolean exists = isExpenseBillExist(originalBill, batchNo);
            // When the bill type is configured for expense items, botptype is overwritten and
            // returned as the expense rule; otherwise the incoming rule is kept.
            if (exists) {
                originalBill.set("botptype", MatchRulesEnum.MATCH_EXPENSE_ITEM.getCode());
                matchRules = MatchRulesEnum.MATCH_EXPENSE_ITEM.getCode();
            }
            return matchRules;
        }

        return matchRules;
    }

    /**
     * The answer depends only on pushbillname and is cached under batch number plus bill name, so
     * each bill type is queried at most once per batch while the entry lasts. The query checks
     * sim_bill_type for that name with goodstype "1". The result is stored as "1" or "0" with a
     * timeout argument of 60.
     */
    private boolean isExpenseBillExist(DynamicObject originalBill, String batchNo) {
        String pushBillName = originalBill.getString("pushbillname");
        String cacheKey = batchNo + pushBillName + "judgeItemType";
        String cacheValue = CacheHelper.get(cacheKey);
        if (StringUtils.isNotBlank(cacheValue)) {
            if (TRUE_CACHE.equalsIgnoreCase(cacheValue)) {
                return true;
            }
            if (FALSE_CACHE.equalsIgnoreCase(cacheValue)) {
                return false;
            }
        }
        QFilter filter = new QFilter("billname", "=", pushBillName).and("goodstype", "=", "1");
        boolean exists = QueryServiceHelper.exists("sim_bill_type", filter.toArray());
        CacheHelper.put(cacheKey, exists ? TRUE_CACHE : FALSE_CACHE, 60);
        return exists;
    }

    /**
     * The cache key holds only batch and org, not the seller tax number. Once one bill's enabled
     * device is cached, later bills of the batch get it without an enable check. A device that is
     * not enabled for the bill's seller is neither set nor cached, so the next bill repeats the
     * check.
     */
    private void setDefaultDev(DynamicObject originalBill, Long orgId, String batchNo) {
        String cacheKey = "setDefaultDev" + batchNo + orgId;
        String cacheDefaultDev = CacheHelper.get(cacheKey);
        if (StringUtils.isBlank(cacheDefaultDev)) {
            String devNo = OrgHelper.getDefaultDevFromCache(orgId, batchNo);
            String salerTaxNo = originalBill.getString("salertaxno");
            if (StringUtils.isNotBlank(devNo)) {
                boolean isDevEnable = EquipmentHelper.isBatchEnablefromCache(salerTaxNo, devNo, batchNo);
                if (isDevEnable) {
                    originalBill.set("jqbh", devNo);
                    CacheHelper.put(cacheKey, devNo, 300);
                }
            }
        } else {
            originalBill.set("jqbh", cacheDefaultDev);
        }
    }

    // 按含税金额重算明细的金额、税额、单价及表头合计
    private void calculate(DynamicObject originalBill, GoodsInfoBotpConfigDTO botpConfigDTO) {
        // The totals are summed over every row, rowtype "1" rows included. Foreign-currency fields
        // are taken from fromtaxamount only when CurrencyHelper.isFrom is true; otherwise they
        // equal the local figures.
        DynamicObjectCollection items = originalBill.getDynamicObjectCollection("sim_original_bill_item");
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal totalFromAmount = BigDecimal.ZERO;
        BigDecimal totalFromTax = BigDecimal.ZERO;
        String hsbz = originalBill.getString("hsbz");
        DynamicObject fromCurrency = originalBill.getDynamicObject("fromcurr");
        boolean isFrom = CurrencyHelper.isFrom(fromCurrency);
        int amtPrecision = fromCurrency.getInt("amtprecision");
        int pricePrecision = fromCurrency.getInt("priceprecision");
        int size = items.size();
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            BigDecimal fromPrice = BigDecimal.ZERO;
            BigDecimal fromTaxPrice = BigDecimal.ZERO;
            BigDecimal taxUnitPrice = BigDecimal.ZERO;
            BigDecimal unitPrice = BigDecimal.ZERO;
            String rowType = item.getString("rowtype");
            String benchMark = item.getString("benchmark");
            // benchmark must be "0" or "1"; anything else, null included, aborts the bill.
            if (!"1".equals(benchMark) && !"0".equals(benchMark)) {
                throw new KDBizException(ResManager.loadKDString("单据基准类型未传值", "OBBotpConvertServiceImpl_14", "imc-sim-mservice"));
            }
            BigDecimal itemTaxAmount = item.getBigDecimal("taxamount");
            String rateStr = item.getString("taxrate");
            BigDecimal num;
            if ("1".equals(item.get("benchmark"))) {
                // 基准类型为1时，含税金额不小于0则数量取1，否则取-1
                num = itemTaxAmount.compareTo(BigDecimal.ZERO) >= 0 ? BigDecimal.ONE : BigDecimal.ONE.negate();
            } else {
                num = item.getBigDecimal("num");
            }
            BigDecimal combineAmount = item.getBigDecimal("combineamount");
            if (!isFrom) {
                // Combine amounts are corrected from the raw tax amounts before any amount is
                // derived.
                resetCombineAmount(items, size, i, item, rowType, itemTaxAmount, combineAmount);
            }
            BigDecimal taxRateValue = new BigDecimal(rateStr);

            BigDecimal addTaxRate = BigDecimal.ONE.add(taxRateValue);
            // The amount is always rounded to 2 decimals, whatever the currency precision, and the
            // tax is the remainder so that amount plus tax equals taxamount exactly. For example,
            // 113.00 at rate 0.13 gives 100.00 and 13.00.
            BigDecimal itemAmount = itemTaxAmount.divide(addTaxRate, 2, RoundingMode.HALF_UP);
            BigDecimal itemTax = itemTaxAmount.subtract(itemAmount);
            // With a zero or missing num, the prices stay zero instead of dividing by zero.
            if (isUsefulNum(num)) {
                unitPrice = UnitPriceHelper.calcPriceOrNum(itemAmount, num);
                taxUnitPrice = UnitPriceHelper.calcPriceOrNum(itemTaxAmount, num);
                fromPrice = unitPrice;
                fromTaxPrice = taxUnitPrice;
            }
            BigDecimal fromAmount = itemAmount;
            BigDecimal fromTaxAmount = itemTaxAmount;
            BigDecimal fromTax = itemTax;
            if (isFrom) {
                fromTaxAmount = item.getBigDecimal("fromtaxamount");
                // Foreign amounts use the currency's own amount precision and prices use its price
                // precision. For example, a fromtaxamount of -113 with num -1 gives a fromtaxprice
                // of 113.
                fromAmount = fromTaxAmount.divide(addTaxRate, amtPrecision, RoundingMode.HALF_UP);
                fromTax = fromTaxAmount.subtract(fromAmount);
                if (isUsefulNum(num)) {
                    fromPrice = fromAmount.divide(num, pricePrecision, RoundingMode.HALF_UP);
                    fromTaxPrice = fromTaxAmount.divide(num, pricePrecision, RoundingMode.HALF_UP);
                }
            }

            item.set("amount", itemAmount);
            item.set("tax", itemTax);
            //计算源单单据币别字段
            item.set("orifromtaxamount", fromTaxAmount);
            item.set("oritaxamount", itemTaxAmount);
            //计算开票币别字段
            item.set("fromamount", fromAmount);
            item.set("fromtax", fromTax);
            item.set("fromtaxamount", fromTaxAmount);
            // Rows of rowtype "1" keep whatever price fields they had; only their amounts and
            // taxes are rewritten.
            if (!"1".equals(rowType)) {
                item.set("taxunitprice", taxUnitPrice);
                item.set("unitprice", unitPrice);
                item.set("fromprice", fromPrice);
                item.set("fromtaxprice", fromTaxPrice);
            }
            // When hsbz is "1", the remaining valid amount is tax-inclusive; otherwise it is the
            // net amount.
            if ("1".equals(hsbz)) {
                item.set("remainvalidamount", itemTaxAmount);
            } else {
                item.set("remainvalidamount", itemAmount);
            }
            item.set("remainvalidtax", itemTax);

            // Runs after the prices are set, so it overrides them while the amounts and taxes are
            // kept.
            if (null != botpConfigDTO && EMPTY_PRICE.equalsIgnoreCase(botpConfigDTO.getEmptyPrice())) {
                emptyPriceAndNum(item);
            }
            if ("1".equals(rowType)) {
                item.set("combinenum", BigDecimal.ZERO);
            }

            // The totals are read back from the row after the sets above, so they use the rounded
            // values.
            invoiceAmount = invoiceAmount.add(item.getBigDecimal("amount"));
            totalTax = totalTax.add(item.getBigDecimal("tax"));

            totalFromAmount = totalFromAmount.add(item.getBigDecimal("fromamount"));
            totalFromTax = totalFromTax.add(item.getBigDecimal("fromtax"));
            if (!isFrom) {
                item.set("combinelocalamount", item.get("combineamount"));
            }
        }
        // Because each row's amount plus tax equals its taxamount, this equals the sum of the
        // rows' tax-inclusive amounts. For example, rows of 113.00 and 56.50 give 169.50.
        BigDecimal totalAmount = invoiceAmount.add(totalTax);
        originalBill.set("totalamount", totalAmount);
        originalBill.set("oldtotalamount", totalAmount);
        originalBill.set("totaltax", totalTax);
        originalBill.set("surplustax", totalTax);
        originalBill.set("invoiceamount", invoiceAmount);
        originalBill.set("surplusamount", invoiceAmount);

        originalBill.set("foreigntax", totalFromTax);
        originalBill.set("foreigninvoiceamount", totalFromAmount);
        originalBill.set("foreigntotalamount", totalFromTax.add(totalFromAmount));
        originalBill.set("surplusamount", invoiceAmount);
    }

    /**
     * Only rowtype "2" rows are touched. When the next row has rowtype "1", the expected combine
     * amount is this row's taxamount plus the next row's; otherwise it is this row's taxamount
     * alone. The stored value is replaced only if it differs by more than 0.02. For example,
     * taxamount 100 with a following row of -10 and combineamount 95 gives a difference of 5, so
     * it becomes 90; a value of 90.01 is kept.
     */
    private void resetCombineAmount(DynamicObjectCollection items, int size, int i, DynamicObject item, String rowType, BigDecimal itemTaxAmount, BigDecimal combineAmount) {
        boolean isCurrentNormalRow = "2".equals(rowType);
        if (isCurrentNormalRow && i + 1 < size && "1".equals(items.get(i + 1).getString("rowtype"))) {
            DynamicObject nextRow = items.get(i + 1);
            BigDecimal nextTaxAmount = nextRow.getBigDecimal("taxamount");
            if (combineAmount.subtract(nextTaxAmount.add(itemTaxAmount)).abs().compareTo(new BigDecimal("0.02")) > 0) {
                item.set("combineamount", nextTaxAmount.add(itemTaxAmount));
            }
        } else if (isCurrentNormalRow && combineAmount.subtract(itemTaxAmount).abs().compareTo(new BigDecimal("0.02")) > 0) {
            item.set("combineamount", item.getBigDecimal("taxamount"));
        }
    }


    /**
     * Guards every price division: true only for a non-null, non-zero quantity.
     */
    private boolean isUsefulNum(BigDecimal num) {
        return null != num && BigDecimal.ZERO.compareTo(num) != 0;
    }

    @Override
    public void setConstantData(DynamicObject originalBill) {
        FiBill2OriginalBillCommonUtil.setConstantData(originalBill);
    }

    /**
     * Only prices and quantities, remainvalidnum included, are zeroed; amounts and taxes stay as
     * calculated.
     */
    private void emptyPriceAndNum(DynamicObject item) {
        item.set("taxunitprice", BigDecimal.ZERO);
        item.set("unitprice", BigDecimal.ZERO);
        item.set("num", BigDecimal.ZERO);
        item.set("remainvalidnum", BigDecimal.ZERO);
        item.set("fromprice", BigDecimal.ZERO);
        item.set("fromtaxprice", BigDecimal.ZERO);
    }
    /**
     * Turns the text into JSON by wrapping it in braces after replacing every "and" with "," and
     * every "=" with ":". For example, "a=8andb=y" becomes "{a:8,b:y}". A blank value gives null,
     * meaning every matching step runs. Any failure, parsing included, becomes a single business
     * exception.
     */
    private GoodsInfoBotpConfigDTO getGoodsInfoBotpConfigDTO(DynamicObject originalBill) {
        String jsonStr = originalBill.getString("botpparamconfig");
        try {
            if (StringUtils.isBlank(jsonStr)) {
                return null;
            }
            jsonStr = '{' + jsonStr.replace("and", ",").replace('=', ':') + '}';

            return JSONObject.parseObject(jsonStr, GoodsInfoBotpConfigDTO.class);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("BOTP取值配置异常，请检查Botp下推参数配置", "OBBotpConvertServiceImpl_15", "imc-sim-mservice"));
        }
    }

    /**
     * False only for the two OCPOS sale-order source codes. Buyer and drawer matching depend on
     * it.
     */
    private boolean isNeedMatch(String systemCode) {
        return !"OCPOS_SALEORDER".equals(systemCode) && !"OCPOS_SALEORDER_RETURN".equals(systemCode);
    }
}
