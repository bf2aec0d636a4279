/*
 * Assembles chart option maps from a ChartConfig for bar, line and pie charts. createChart routes
 * the type to a builder, and each builder fills a fixed set of sections. A section comes from the
 * config when the config supplies it, and otherwise from a private default builder. Only bar and
 * line charts get axes and a grid, and both use the same bar builder. The "functions" entry is
 * copied only when the config provides one.
 */
package kd.fi.er.formplugin.web.tripboards.factory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Map;

import kd.fi.er.formplugin.web.tripboards.ChartConfig;

public class ChartFactory {

    /**
     * The type match is case-sensitive. A null type throws NullPointerException from the string
     * switch, and any other unknown type throws IllegalArgumentException.
     */
    public static Map<String, Object> createChart(String type, ChartConfig config) {
        switch (type) {
            case "BAR":
            // LINE shares the bar builder, so unless the config supplies its own series, the
            // default series are typed "bar".
            case "LINE":
                // 返回bar图表的配置
                return createBarChart(config);
            case "PIE":
                // 返回pie图表的配置
                return createPieChart(config);
            default:
                throw new IllegalArgumentException("Unsupported chart type: " + type);
        }
    }

    // Bar图表的创建方法
    private static Map<String, Object> createBarChart(ChartConfig config) {
        Map<String, Object> commandMap = Maps.newHashMapWithExpectedSize(16);

        // 设置X轴数据
        Map<String, Object> xAxisMap = config.getxAxisMap() != null ? config.getxAxisMap() : defaultXAxisMap();
        commandMap.put("xAxis", xAxisMap);

        // 设置Y轴数据
        Map<String, Object> yAxisMap = config.getyAxisMap() != null ? config.getyAxisMap() : defaultYAxisMap(config.getCategoryData());
        commandMap.put("yAxis", yAxisMap);

        // 设置柱状系列数据
        JSONArray seriesArray = config.getSeriesList() != null ? config.getSeriesList() : createBarSeries(config);
        commandMap.put("series", seriesArray);

        // 设置图例
        Map<String, Object> legendMap = config.getLegendMap() != null ? config.getLegendMap() : defaultLegendMap("horizontal", "10%");
        commandMap.put("legend", legendMap);

        // 设置网格
        Map<String, Object> gridMap = config.getGridMap() != null ? config.getGridMap() : defaultGridMap();
        commandMap.put("grid", gridMap);

        // 设置提示框
        Map<String, Object> tooltipMap = config.getTooltipMap() != null ? config.getTooltipMap() : defaultTooltipMap();
        commandMap.put("tooltip", tooltipMap);

        // 设置标题
        Map<String, Object> titleMap = config.getTitleMap() != null ? config.getTitleMap() : defaultTitleMap(config.getTitle());
        commandMap.put("title", titleMap);

        // 返回函数映射
        if (config.getFunctions() != null) {
            // 将functions添加到commandMap
            commandMap.put("functions", config.getFunctions());
        }

        return commandMap;
    }

    // Pie图表的创建方法
    private static Map<String, Object> createPieChart(ChartConfig config) {
        Map<String, Object> commandMap = Maps.newHashMapWithExpectedSize(16);



        // 设置图例
        Map<String, Object> legendMap = config.getLegendMap() != null ? config.getLegendMap() : defaultLegendMap("vertical", "20%");
        commandMap.put("legend", legendMap);

        // 设置系列
        JSONArray seriesMap = config.getSeriesList() != null ? config.getSeriesList() : defaultPieSeriesMap(config.getPieData());
        commandMap.put("series", seriesMap);

        // 设置提示框
        Map<String, Object> tooltipMap = config.getTooltipMap() != null ? config.getTooltipMap() : defaultTooltipMap();
        commandMap.put("tooltip", tooltipMap);

        // 设置标题
        Map<String, Object> titleMap = config.getTitleMap() != null ? config.getTitleMap() : defaultTitleMap(config.getTitle());
        commandMap.put("title", titleMap);

        // 返回函数映射
        if (config.getFunctions() != null) {
            commandMap.put("functions", config.getFunctions());
        }

        return commandMap;
    }

    // 默认的X轴配置
    private static Map<String, Object> defaultXAxisMap() {
        Map<String, Object> xAxisMap = Maps.newHashMapWithExpectedSize(16);
        xAxisMap.put("type", "value");
        return xAxisMap;
    }

    // 默认的Y轴配置
    private static Map<String, Object> defaultYAxisMap(Object[] categoryData) {
        Map<String, Object> yAxisMap = Maps.newHashMapWithExpectedSize(16);
        yAxisMap.put("type", "category");
        yAxisMap.put("data", categoryData);
        yAxisMap.put("axisLabel", defaultAxisLabelMap());
        return yAxisMap;
    }

    // Bar系列数据生成（包括同期与当前期）
    private static JSONArray createBarSeries(ChartConfig config) {
        // The current-period series is always added. The comparison series follows only when
        // isNeedComparison is true, and both series cap bar width at 20.
        JSONArray seriesArray = new JSONArray();

        // 当前期系列
        JSONObject seriesJsonCurrent = new JSONObject();
        seriesJsonCurrent.put("name", config.getCurrentName());
        seriesJsonCurrent.put("type", "bar");
        seriesJsonCurrent.put("data", config.getCurrentData());
        seriesJsonCurrent.put("barMaxWidth", 20);
        seriesArray.add(seriesJsonCurrent);

        // 如果需要同期数据，添加同期系列
        if (config.isNeedComparison()) {
            JSONObject seriesJsonComparison = new JSONObject();
            seriesJsonComparison.put("name", config.getComparisonName());
            seriesJsonComparison.put("type", "bar");
            seriesJsonComparison.put("data", config.getComparisonData());
            seriesJsonComparison.put("barMaxWidth", 20);
            seriesArray.add(seriesJsonComparison);
        }

        return seriesArray;
    }

    // 默认的饼图系列数据
    private static JSONArray defaultPieSeriesMap(JSONArray pieData) {
        JSONArray jsonArray = new JSONArray();
        // The 60% to 70% radii draw a ring. Centering it at 30% horizontally leaves the right side
        // free for the vertical legend.
        Map<String, Object> seriesMap = Maps.newHashMapWithExpectedSize(16);
        seriesMap.put("radius", new String[]{"60%", "70%"});
        seriesMap.put("center", new String[]{"30%", "50%"});
        seriesMap.put("data", pieData);
        seriesMap.put("type", "pie");
        seriesMap.put("label", defaultLabelMap());
        seriesMap.put("labelLine", defaultLabelLineMap());
        jsonArray.add(seriesMap);
        return jsonArray;
    }




    // 默认的图例配置
    private static Map<String, Object> defaultLegendMap(String orient, String position) {
        Map<String, Object> legendMap = Maps.newHashMapWithExpectedSize(16);
        legendMap.put("orient", orient);
        legendMap.put("right", position);
        legendMap.put("show", true);
        return legendMap;
    }

    // 默认的网格配置
    private static Map<String, Object> defaultGridMap() {
        Map<String, Object> gridMap = Maps.newHashMapWithExpectedSize(16);
        gridMap.put("left", "5%");
        gridMap.put("right", "10%");
        gridMap.put("top", "5%");
        gridMap.put("bottom", "2%");
        gridMap.put("height", "75%");
        return gridMap;
    }

    // 默认的提示框配置
    private static Map<String, Object> defaultTooltipMap() {
        Map<String, Object> toolTipMap = Maps.newHashMapWithExpectedSize(4);
        toolTipMap.put("show", true);
        toolTipMap.put("trigger", "item");
        // The formatter shows the item name, its value and its percentage on separate lines.
        toolTipMap.put("formatter", "{b}<br/>{c} ({d}%)");
        return toolTipMap;
    }

    // 默认的标题配置
    private static Map<String, Object> defaultTitleMap(String title) {
        Map<String, Object> titleMap = Maps.newHashMapWithExpectedSize(8);
        // Places the title at 22% from the left, vertically centred, which is near the ring centre
        // set in defaultPieSeriesMap.
        titleMap.put("left", "22%");
        titleMap.put("top", "middle");
        titleMap.put("text", title);
        return titleMap;
    }

    // 默认的label配置
    private static Map<String, Object> defaultLabelMap() {
        Map<String, Object> labelMap = Maps.newHashMapWithExpectedSize(4);
        labelMap.put("show", false);
        return labelMap;
    }

    // 默认的labelLine配置
    private static Map<String, Object> defaultLabelLineMap() {
        Map<String, Object> labelLineMap = Maps.newHashMapWithExpectedSize(4);
        labelLineMap.put("show", false);
        return labelLineMap;
    }

    // 默认的Y轴标签配置
    private static Map<String, Object> defaultAxisLabelMap() {
        Map<String, Object> axisLabelMap = Maps.newHashMapWithExpectedSize(4);
        // The formatter is passed as JavaScript source text. It cuts labels longer than five
        // characters, so "Shanghai Office" is shown as "Shang...".
        axisLabelMap.put("formatter", "function(value) {\n" +
                "    return value.length > 5 ? value.slice(0, 5) + '...' : value; }");
        return axisLabelMap;
    }
}
