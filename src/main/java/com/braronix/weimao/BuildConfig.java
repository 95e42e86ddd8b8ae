package com.braronix.weimao;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.braronix.weimao";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "weimao";
  public static final int VERSION_CODE = 59;
  public static final String VERSION_NAME = "5.1.4";
  public static final String AGENT_CHANNEL = "0";
  public static final String AUTH_SECRET = "zf5UGv4P6uK8NZpgnXwvYCgGRnOEmLicqU6nYrnh485xy8MFLuzDCIZLLoQjKT2Rdhpid9v4lEwDyBdlwBvFduGywfwNQobIY10yLANTDoYleIYrJgVkef/Fa15kiv74+h/A44E6BmqHp/M8VG4/OgwaJUPI74gq4lTGCgrZ0M2tmyVOGsetOKmt/IngP7fn8VM0ApXgrmRHmqylUem6MssZA3tISdmTG3OeOIL4BRV+u2F3uMBY113ZFh5jlXKvioO8gyry9/869d4TTeFfKtaXssi9UgXkC+H6d+Jo7xYMqVVGFjKmZj==";
  public static final String F_CHANNEL = "0";
}
