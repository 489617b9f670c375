// A bill's BOTP push config; it reads itself so that unquoted values such as {goodsConfig:8,emptyPrice:y} parse.
package kd.imc.sim.common.dto.goodsinfo;

import java.lang.reflect.Type;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONLexer;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

/**
 * Registers this class as its own deserializer, so fastjson hands it the raw object text instead
 * of binding the fields itself.
 */
@JSONType(deserializer = GoodsInfoBotpConfigDTO.class)
public class GoodsInfoBotpConfigDTO implements ObjectDeserializer {
    /**
     * Every field is set only in deserialze, from the pair whose key equals its name; keys that
     * are not given stay null.
     */
    private String goodsConfig;
    private String buyerConfig;
    private String salerConfig;
    private String drawerConfig;
    private String remarkConfig;
    private String emptyPrice;
    private String goodsCode;
    private String goodsName;
    private String specification;
    private String unit;
    private String policyLogo;
    private String policyContants;

    // Reads key:value pairs up to the closing brace; unknown keys are ignored, quotes are optional.
    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        JSONLexer lexer = parser.lexer;
        StringBuilder text = new StringBuilder();
        // Collects raw characters from the lexer's current position up to the first '}' or the end
        // of input, so a value cannot contain '}' or ','.
        for (char c = lexer.getCurrent(); c != '}' && c != JSONLexer.EOI; c = lexer.next()) {
            text.append(c);
        }
        // Steps past the closing brace and reads the next token so the outer parser continues
        // after this object.
        lexer.next();
        lexer.nextToken();
        GoodsInfoBotpConfigDTO dto = new GoodsInfoBotpConfigDTO();
        // For example, "goodsConfig:8, emptyPrice:'y'" gives two pairs, and each is split at its
        // first colon.
        for (String pair : text.toString().split(",")) {
            String[] kv = pair.split(":", 2);
            // A pair without a colon aborts the whole parse with JSONException.
            if (kv.length != 2) {
                throw new JSONException("bad botp config item: " + pair);
            }
            try {
                // Only the key is trimmed, while the value loses every whitespace and quote
                // character, so " 'y' " becomes y. A key that names no declared field throws
                // NoSuchFieldException, which is swallowed.
                GoodsInfoBotpConfigDTO.class.getDeclaredField(kv[0].trim()).set(dto, kv[1].replaceAll("[\\s'\"]", ""));
            } catch (ReflectiveOperationException e) {
                // not a config item
            }
        }
        // The type argument is ignored; the result is always a new GoodsInfoBotpConfigDTO.
        return (T) dto;
    }

    @Override
    public int getFastMatchToken() {
        return JSONToken.LBRACE;
    }

    public String getGoodsConfig() {
        return goodsConfig;
    }

    public String getBuyerConfig() {
        return buyerConfig;
    }

    public String getSalerConfig() {
        return salerConfig;
    }

    public String getDrawerConfig() {
        return drawerConfig;
    }

    public String getRemarkConfig() {
        return remarkConfig;
    }

    public String getEmptyPrice() {
        return emptyPrice;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getSpecification() {
        return specification;
    }

    public String getUnit() {
        return unit;
    }

    public String getPolicyLogo() {
        return policyLogo;
    }

    public String getPolicyContants() {
        return policyContants;
    }
}
