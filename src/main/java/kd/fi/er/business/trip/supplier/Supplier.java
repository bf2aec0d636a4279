package kd.fi.er.business.trip.supplier;

/**
 * 商旅服务商
 * <p>
 * 服务商编码即枚举名，配置与同步数据中都以它标识服务商。
 */
public enum Supplier {
    /** 滴滴 */
    DIDI("DIDI"),
    /** 阿里商旅 */
    ALI("ALI"),
    /** 同程 */
    TONGCHENG("TONGCHENG"),
    /** 企程 */
    QICHENG("QICHENG"),
    /** 美亚 */
    MEIYA("MEIYA"),
    /** 高德 */
    GAODE("GAODE"),
    /** 携程 */
    XIECHENG("XIECHENG"),
    /** 差旅壹号 */
    CHAILVYIHAO("CHAILVYIHAO");

    private final String value;

    Supplier(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
