/*
 * Immutable holder of four map keys for a year-on-year figure, all set once in the constructor:
 * where to read the current and prior values, and where to write the arrow flag and the rate.
 */
package kd.fi.er.formplugin.web.tripboards.model;

/**
 * 同比指标：本期值key、上期值key，以及写入结果的涨跌标识key和比率key
 */
public class Indicator {

    private final String resultKey;

    private final String compareKey;

    private final String arrowKey;

    private final String rateKey;

    public Indicator(String resultKey, String compareKey, String arrowKey, String rateKey) {
        this.resultKey = resultKey;
        this.compareKey = compareKey;
        this.arrowKey = arrowKey;
        this.rateKey = rateKey;
    }

    public String getResultKey() {
        return resultKey;
    }

    public String getCompareKey() {
        return compareKey;
    }

    public String getArrowKey() {
        return arrowKey;
    }

    public String getRateKey() {
        return rateKey;
    }
}
