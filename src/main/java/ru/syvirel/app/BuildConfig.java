package ru.syvirel.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.syvirel.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.28";
  public static final int VERSION_CODE = 328;
  public static final String BLOG_URL = "https://station-site.example/blog";
  public static final String CALENDAR_ICAL_URL = "https://calendar.google.com/calendar/ical/station.calendar%40mail.example/public/basic.ics";
  public static final String CALENDAR_WEB_URL = "https://calendar.google.com/calendar/u/0/embed?src=station.calendar%40mail.example&mode=AGENDA";
  public static final String SCHEDULE_URL = "https://station-site.example/api/schedule";
  public static final String AIR_TRACKS_URL = "https://a7.radioheart.ru/api/json?userlogin=stationuser";
  public static final String LAST_TRACK_URL = "https://a7.radioheart.ru/api/json?userlogin=stationuser&api=lasttrack&server=a7.radioheart.ru&port=8010&count=11";
  public static final String NEXT_TRACK_URL = "https://a7.radioheart.ru/api/json?userlogin=stationuser&api=nexttrack";
  public static final String NONSTOP_STATUS_URL = "http://a7.radioheart.ru:8010/json.xsl?mount=/nonstop";
  public static final String STREAM_STATUS_URL = "http://a7.radioheart.ru:8010/json.xsl?mount=/RH4465";
  public static final String STREAM_URL = "http://a7.radioheart.ru:8010/RH4465";
}
