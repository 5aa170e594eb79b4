/*
 * Parsed house configuration: the point lists map register codes to point names and rooms, and the
 * templates hold the report fields for each room.
 */
package cn.ss.yxxishanyuan.entity;

import java.util.List;
import java.util.Map;

/**
 * 页面下发的房屋配置：PLC地址表与上报模板
 */
public class PlcConfig {
    public String houseId;
    /** 度假场景次日开机时间 "HH:mm" */
    public String bootTime;
    public List<PlcPoint> parlourAddress;
    public List<PlcPoint> roomReceptionList;
    public List<PlcPoint> windReceptionList;
    public List<PlcPoint> alarmReceptionList;
    public Template livingRoomTemplate;
    public List<Template> roomTemplateList;
    public List<Template> windTemplateList;

    /** 地址表至少有一个点位 */
    public boolean isValid() {
        // Null lists count as empty. A config with only five parlour points sums to 5 and is
        // valid, while all lists null or empty sum to 0; houseId is not checked here.
        return size(parlourAddress) + size(roomReceptionList) + size(windReceptionList)
                + size(alarmReceptionList) > 0;
    }

    private static int size(List<?> list) {
        return list == null ? 0 : list.size();
    }

    /** PLC点位：寄存器地址、点位名、所属房间 */
    public static class PlcPoint {
        public int code;
        public String name;
        public int roomSn;
    }

    /** 上报模板：房间号与模板字段 */
    public static class Template {
        public int roomSn;
        public Map<String, Object> fields;
    }
}
