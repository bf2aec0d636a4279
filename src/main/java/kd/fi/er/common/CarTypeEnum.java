/*
 * Maps ride vehicle-type codes 1 to 7 to car types, each holding a Name whose display text is
 * loaded through ResManager.
 */
package kd.fi.er.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * 用车车型（用车订单 vehicletype 的编码 1-7）
 */
public enum CarTypeEnum {
    ECONOMY("1", new Name("经济型", "CarTypeEnum_1")),
    COMFORT("2", new Name("舒适型", "CarTypeEnum_2")),
    BUSINESS("3", new Name("商务型", "CarTypeEnum_3")),
    LUXURY("4", new Name("豪华型", "CarTypeEnum_4")),
    TAXI("5", new Name("出租车", "CarTypeEnum_5")),
    EXPRESS("6", new Name("快车", "CarTypeEnum_6")),
    PREMIER("7", new Name("专车", "CarTypeEnum_7"));

    private final String code;
    private final Name value;

    CarTypeEnum(String code, Name value) {
        this.code = code;
        this.value = value;
    }

    /**
     * 车型名称，显示文本由 loadKDString() 取得
     */
    public Name getValue() {
        return value;
    }

    /**
     * 按编码取车型，未知编码返回 null
     */
    public static CarTypeEnum getVaule(String code) {
        // Linear scan over all seven constants; an unknown or null code matches none, since equals
        // is called on the constant's own code.
        for (CarTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 多语言车型名称
     */
    public static class Name {
        private final String text;
        private final String resourceId;

        Name(String text, String resourceId) {
            this.text = text;
            this.resourceId = resourceId;
        }

        public String loadKDString() {
            // Passes the text, the resourceId and the fi-er-common project name to ResManager on
            // every call, so nothing is cached here.
            return ResManager.loadKDString(text, resourceId, "fi-er-common");
        }
    }
}
