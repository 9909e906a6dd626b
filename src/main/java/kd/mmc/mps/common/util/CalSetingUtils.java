/*
 * Helpers for schedule plans: one turns an optional expiry date into the plan's end time, and the
 * other finds this machine's address.
 */
package kd.mmc.mps.common.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;

import kd.bos.schedule.api.PlanInfo;

/**
 * 调度计划设置工具类
 */
public class CalSetingUtils {

    /**
     * 设置调度计划失效日期，为空时不失效
     */
    public static void setLostdate(PlanInfo planInfo, Date lostDate) {
        // A null date leaves endTime null, so the plan gets no end time.
        Calendar endTime = null;
        if (lostDate != null) {
            endTime = Calendar.getInstance();
            endTime.setTime(lostDate);
        }
        planInfo.setEndTime(endTime);
    }

    /**
     * 获取本机地址
     */
    public static String getHostIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // Falls back to the loopback address when the local host can't be resolved.
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
