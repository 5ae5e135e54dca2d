package io.dcloud.uniplugin.view.watermark;

import java.util.Map;

/**
 * 水印的数据接口
 */
public interface WaterMarkCallBack {
    /**
     * 初始化水印
     */
    void initWaterMark();

    /**
     * 按页面传来的数据更新水印
     */
    void updateData(Map<String, Object> data);

    /**
     * 水印名称，也用作预览上水印视图的tag
     */
    String getWaterMarkName();

    /**
     * 销毁水印
     */
    void destroyWaterMark();
}
