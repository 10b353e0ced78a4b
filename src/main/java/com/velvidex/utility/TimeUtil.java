/*
 * Formats and parses dates by pattern and turns a past time into a short Chinese relative label.
 * format shares one lazily created SimpleDateFormat and reapplies the requested pattern on each
 * call. Because that formatter is mutable, format is synchronized on the class, so applying the
 * pattern and formatting happen together. formatFrom parses with a fresh formatter per call
 * instead. The three distanceBeforeNow overloads all end in the Calendar version.
 */
package com.velvidex.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil
{
    public final static String TIME_STYLE_DATE_TIME_1 = "yyyy-MM-dd HH:mm:ss";
    public final static String TIME_STYLE_DATE_TIME_2 = "yyyy-MM-dd HH:mm";
    public final static String TIME_STYLE_DATE_TIME_3 = "HH:mm:ss";
    public final static String TIME_STYLE_DATE_TIME_4 = "HH:mm";
    public final static String TIME_STYLE_DATE_TIME_5 = "yyyy-MM-dd";
    public final static String TIME_STYLE_DATE_TIME_6 = "yyyy年M月d日";
    public final static String TIME_STYLE_DATE_TIME_7 = "M月d日";
    public final static String TIME_STYLE_DATE_TIME_8 = "yyyy-MM-dd HH:mm:ss.SSS";
    public final static String TIME_STYLE_DATE_TIME_9 = "M月d日 HH:mm";

    /**
     * Shared formatter whose pattern changes with every call; use it only through format so access
     * stays under the class lock.
     */
    private static SimpleDateFormat mSimpleDateFormat;

    /**
     * Created without a pattern; format applies one before each use.
     */
    private static synchronized SimpleDateFormat getDataFormatter()
    {
        if (null == mSimpleDateFormat)
        {
            mSimpleDateFormat = new SimpleDateFormat();
        }
        return mSimpleDateFormat;
    }

    /**
     * 获取当前时间
     * @param style 返回时间格式
     * @return String 当前时间文本
     */
    public static String getNow(String style)
    {
        // Locale.CHINA only affects calendar settings, not the instant, so the result is the
        // current time formatted in the formatter's default time zone.
        return format(Calendar.getInstance(Locale.CHINA).getTime(), style);
    }

    /**
     * 将日期类型格式化成字符串
     * @param date 需要格式化的日期数据
     * @param style 格式化成的日期样式
     * @return String 日期格式字符串
     */
    public synchronized static String format(Date date, String style)
    {
        SimpleDateFormat simpleDateFormat = getDataFormatter();
        simpleDateFormat.applyPattern(style);
        return simpleDateFormat.format(date);
    }

    /**
     * @param dateTime 需要转换的日期字符串
     * @param style 需要转换的字符串格式
     * @return 日期
     * @throws ParseException 源文本格式与 指定格式不一致抛此异常
     */
    public static Calendar formatFrom(String dateTime, String style) throws ParseException
    {
        // A new formatter per call keeps parsing independent of the shared formatter and its lock;
        // it uses the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat(style);
        Calendar time = Calendar.getInstance();
        time.setTime(sdf.parse(dateTime));
        return time;
    }
    
    /**计算一个时间到当前时间的时间距离
     * @param date 需要转换到时间
     * @param strStyle 时间格式
     * @return String 时间距离
     * @throws ParseException 时间格式不符合抛出此异常
     * @throws TimeBiggerThanNowException 抛出此异常时，指定的时间比当前时间大（即晚）
     */
    public static String distanceBeforeNow(String date, String strStyle) throws ParseException,
            TimeBiggerThanNowException
    {
        Calendar beforeCal = formatFrom(date, strStyle);
        return distanceBeforeNow(beforeCal);
    }
    
    public static String distanceBeforeNow(Date beforeDate) throws TimeBiggerThanNowException
    {
        Calendar beforeCal = Calendar.getInstance();
        beforeCal.setTime(beforeDate);
        return distanceBeforeNow(beforeCal);
    }
     
    public static String distanceBeforeNow(Calendar beforeCal) throws TimeBiggerThanNowException
    {
        String distStr = "";
        Calendar calendar = Calendar.getInstance();
        int beforeYear = beforeCal.get(Calendar.YEAR);
        int beforeDay = beforeCal.get(Calendar.DAY_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);
        // Years are compared before days: 2023-12-31 seen on 2024-01-01 shows "2023年12月31日", not
        // "昨天".
        int year2 = year - beforeYear;
        // A later year throws instead of returning a label, and the message carries how many years
        // ahead the time is.
        if (year2 < 0)
        {
            throw new TimeBiggerThanNowException("年份超前" + -year2 + "年");
        }else if (year2 > 0){
            // 判断年份是否大于0，大于0要显示年，否则不显示
            distStr =format(beforeCal.getTime(), TIME_STYLE_DATE_TIME_6);
        }else{
            // Within the same year the day-of-year difference picks the label: 0 shows only HH:mm,
            // 1 prefixes 昨天, and 2 or more shows month and day, such as "3月5日".
            int day = calendar.get(Calendar.DAY_OF_YEAR) - beforeDay;
            if (day < 0)
            {
                throw new TimeBiggerThanNowException("日期超前" + -day + "天");
            }else if (day > 1){
                distStr = format(beforeCal.getTime(), TIME_STYLE_DATE_TIME_7);
            }else if (day == 1){
                distStr = "昨天 "
                        + format(beforeCal.getTime(), TIME_STYLE_DATE_TIME_4);
            }else{
                distStr = format(beforeCal.getTime(), TIME_STYLE_DATE_TIME_4);
            }
        }
        return distStr;
    }
    
    /**
     * Checked exception, so callers must handle a time later than now; it carries only a message
     * and an optional cause.
     */
    public static class TimeBiggerThanNowException extends Exception {

        private static final long serialVersionUID = 1428029368082129392L;

        public TimeBiggerThanNowException()
        {
            super();
        }

        public TimeBiggerThanNowException(String detailMessage, Throwable throwable)
        {
            super(detailMessage, throwable);
        }

        public TimeBiggerThanNowException(String detailMessage)
        {
            super(detailMessage);
        }

        public TimeBiggerThanNowException(Throwable throwable)
        {
            super(throwable);
        }
    }
}
