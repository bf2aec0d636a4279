/*
 * Holds the settings for one board chart: axis, legend, grid, tooltip and title maps, category
 * labels, series, a current series with an optional comparison series, and pie data. Every field
 * is a plain reference behind a getter, and setters store exactly what they are given without
 * copying, so a map, list or array that the caller changes later changes this config as well.
 * Getters likewise return the held object itself, so edits through a getter's result also reach
 * the config.
 */
package kd.fi.er.formplugin.web.tripboards;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 图表配置，由 ChartFactory 读取；未设置（null）的项使用 ChartFactory 的默认配置
 */
public class ChartConfig {

    /**
     * Under JavaBeans naming, getxAxisMap and setxAxisMap map to the property xAxisMap, whereas
     * getXAxisMap would map to XAxisMap; the same applies to getyAxisMap.
     */
    private Map<String, Object> xAxisMap;

    private Map<String, Object> yAxisMap;

    private Object[] categoryData;

    /**
     * seriesList and pieData are fastjson JSONArray values, kept as built by the caller.
     */
    private JSONArray seriesList;

    private Map<String, Object> legendMap;

    private Map<String, Object> gridMap;

    private Map<String, Object> tooltipMap;

    private Map<String, Object> titleMap;

    private String title;

    private List<List<Object>> functions;

    private String currentName;

    /**
     * currentData and comparisonData are separate BigDecimal arrays paired with the names
     * currentName and comparisonName.
     */
    private BigDecimal[] currentData;

    /**
     * A primitive boolean, so unlike the other items it is never null: it is false until set,
     * rather than being left unset.
     */
    private boolean needComparison;

    private String comparisonName;

    private BigDecimal[] comparisonData;

    private JSONArray pieData;

    public Map<String, Object> getxAxisMap() {
        return xAxisMap;
    }

    public void setxAxisMap(Map<String, Object> xAxisMap) {
        this.xAxisMap = xAxisMap;
    }

    public Map<String, Object> getyAxisMap() {
        return yAxisMap;
    }

    public void setyAxisMap(Map<String, Object> yAxisMap) {
        this.yAxisMap = yAxisMap;
    }

    public Object[] getCategoryData() {
        return categoryData;
    }

    public void setCategoryData(Object[] categoryData) {
        this.categoryData = categoryData;
    }

    public JSONArray getSeriesList() {
        return seriesList;
    }

    public void setSeriesList(JSONArray seriesList) {
        this.seriesList = seriesList;
    }

    public Map<String, Object> getLegendMap() {
        return legendMap;
    }

    public void setLegendMap(Map<String, Object> legendMap) {
        this.legendMap = legendMap;
    }

    public Map<String, Object> getGridMap() {
        return gridMap;
    }

    public void setGridMap(Map<String, Object> gridMap) {
        this.gridMap = gridMap;
    }

    public Map<String, Object> getTooltipMap() {
        return tooltipMap;
    }

    public void setTooltipMap(Map<String, Object> tooltipMap) {
        this.tooltipMap = tooltipMap;
    }

    public Map<String, Object> getTitleMap() {
        return titleMap;
    }

    public String getTitle() {
        return title;
    }

    public List<List<Object>> getFunctions() {
        return functions;
    }

    public void setFunctions(List<List<Object>> functions) {
        this.functions = functions;
    }

    public String getCurrentName() {
        return currentName;
    }

    public void setCurrentName(String currentName) {
        this.currentName = currentName;
    }

    public BigDecimal[] getCurrentData() {
        return currentData;
    }

    public void setCurrentData(BigDecimal[] currentData) {
        this.currentData = currentData;
    }

    public boolean isNeedComparison() {
        return needComparison;
    }

    public void setNeedComparison(boolean needComparison) {
        this.needComparison = needComparison;
    }

    public String getComparisonName() {
        return comparisonName;
    }

    public void setComparisonName(String comparisonName) {
        this.comparisonName = comparisonName;
    }

    public BigDecimal[] getComparisonData() {
        return comparisonData;
    }

    public void setComparisonData(BigDecimal[] comparisonData) {
        this.comparisonData = comparisonData;
    }

    public JSONArray getPieData() {
        return pieData;
    }
}
