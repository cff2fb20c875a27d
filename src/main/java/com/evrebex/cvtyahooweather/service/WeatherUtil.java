/*
 * Maps free-text weather condition strings to Android string and drawable resource ids by running
 * case-insensitive keyword regexes in a fixed priority order, and picks night icons for a few
 * conditions outside daytime. It also converts temperatures between Celsius and Fahrenheit with
 * integer arithmetic, looks up condition names by numeric code from a lazily cached string-array
 * resource, and decides daytime from the device's local clock hour. getForecastString and
 * getForecastImage test the same patterns in the same order, so a change to one chain must be
 * copied to the other to keep text and icon in agreement.
 */
package com.evrebex.cvtyahooweather.service;

import android.content.Context;
import android.text.format.Time;

import com.evrebex.cvtyahooweather.R;

import java.util.regex.Pattern;

public class WeatherUtil {
    /**
     * Every pattern is applied with find(), so it matches anywhere inside the condition text, not
     * just whole words.
     */
    private static final Pattern sIconSun = Pattern.compile("(sunny|breezy|clear)", Pattern.CASE_INSENSITIVE);

    private static final Pattern sIconClouds= Pattern.compile("(cloud|overcast)", Pattern.CASE_INSENSITIVE);

    private static final Pattern sIconLightrain = Pattern.compile("(lightrain)", Pattern.CASE_INSENSITIVE);

    private static final Pattern sIconHeavyrain = Pattern.compile("(heavyrain)", Pattern.CASE_INSENSITIVE);

    private static final Pattern sIconSnow = Pattern.compile("(snow|ice|frost|flurries)", Pattern.CASE_INSENSITIVE);

    private static final Pattern sIconStorm = Pattern.compile("(storm)", Pattern.CASE_INSENSITIVE);

    private static final Pattern sIconThunderStorm = Pattern.compile("(thunder|tstms|t-storms|thunderstorms)", Pattern.CASE_INSENSITIVE);

    private static final Pattern sIconShower = Pattern.compile("(showers)", Pattern.CASE_INSENSITIVE);

    private static final Pattern sIconRain = Pattern.compile("(rain|showers)", Pattern.CASE_INSENSITIVE);

    private static final Pattern sIconHaze = Pattern.compile("(haze)", Pattern.CASE_INSENSITIVE);

    private static final Pattern sIconFog = Pattern.compile("(fog|mist)", Pattern.CASE_INSENSITIVE);

    private static final Pattern sIconChanceOfRain = Pattern.compile("(chance of rain|sprinkles)", Pattern.CASE_INSENSITIVE);
    private final static Pattern sIconMostCloudy = Pattern.compile("(mostly cloudy)", Pattern.CASE_INSENSITIVE);
    /**
     * The window is inclusive at both ends: hours 8 through 20 count as day, so 20:59 is day and
     * 21:00 is night.
     */
    private final static int DAYTIME_BEGIN_HOUR = 8;
    private final static int DAYTIME_END_HOUR = 20;

    private static final Pattern sIconPartlyCloudy = Pattern.compile("(partly cloudy|mostly sunny)", Pattern.CASE_INSENSITIVE);

    // Condition names indexed by weather code, loaded on first use
    private static String[] weatherNames = null;

    /**
     * Integer arithmetic truncates toward zero, e.g. 25 C gives 25*9/5+32 = 77 F, while 100 F
     * gives 68*5/9 = 37 C rather than 37.8.
     */
    public static Integer changeTempCtoF(int temp, boolean isCtoF) {

        Integer tempValue;

        if (isCtoF) {
            tempValue = (temp * 9 / 5) + 32;
        }else {
            tempValue = (temp - 32) * 5 /9;
        }

        return tempValue;
    }

    public static String getConditionByCode(Context context ,int code) {
        // The array is loaded from the first caller's context and reused afterwards, so later
        // calls do not reread resources.
        if (weatherNames == null) {
            weatherNames = context.getResources().getStringArray(
                    R.array.weather_names);
        }
        // code must be a valid index into the resource array, or this throws
        // ArrayIndexOutOfBoundsException.
        return weatherNames[code];
    }


    /**
     * Returns R.string.weather when no pattern matches, and the sunny string when conditions is
     * null; isDaytime does not affect the result.
     */
    public static int getForecastString(String conditions, boolean isDaytime) {

        int current = R.string.weather;

        if (conditions == null) {
            current = R.string.weather_sunny;
        }
        else if (sIconStorm.matcher(conditions).find()) {
            current = R.string.weather_storm;
        }
        else if (sIconThunderStorm.matcher(conditions).find()) {
            current = R.string.weather_thumber_storm;
        }
        else if (sIconSnow.matcher(conditions).find()) {
            current = R.string.weather_chancesnow;
        }
        else if (sIconLightrain.matcher(conditions).find()) {
            current = R.string.weather_lightrain;
        }
        else if (sIconShower.matcher(conditions).find()) {
            current = R.string.weather_rain;
        }
        else if (sIconPartlyCloudy.matcher(conditions).find()) {
            current = R.string.weather_mostlysunny;
        }
        else if (sIconMostCloudy.matcher(conditions).find()) {
            current = R.string.weather_mostlycloudy;
        }
        else if (sIconSun.matcher(conditions).find()) {
            current = R.string.weather_sunny;
        }
        else if (sIconClouds.matcher(conditions).find()) {
            current = R.string.weather_cloudy;
        }
        else if (sIconHeavyrain.matcher(conditions).find()) {
            current = R.string.weather_heavyrain;
        }
        else if (sIconChanceOfRain.matcher(conditions).find()) {
            current = R.string.weather_cloudyrain;
        }
        else if (sIconRain.matcher(conditions).find()) {
            current = R.string.weather_rain;
        }
        else if (sIconHaze.matcher(conditions).find()) {
            current = R.string.weather_haze;
        }
        else if (sIconFog.matcher(conditions).find()) {
            current = R.string.weather_fog;
        }
        return current;
    }

    /**
     * Same order as getForecastString; only the partly-cloudy, mostly-cloudy and sunny branches
     * switch to night variants when isDaytime is false. A null condition always gets the daytime
     * sunny icon.
     */
    public static int getForecastImage(String conditions, boolean isDaytime) {

        int current = R.drawable.weather;

        if (conditions == null) {
            current = R.drawable.weather_sunny;
        } else if (sIconStorm.matcher(conditions).find()) {
            current = R.drawable.weather_storm;
        } else if (sIconThunderStorm.matcher(conditions).find()) {
            current = R.drawable.weather_thumber_storm;
        } else if (sIconSnow.matcher(conditions).find()) {
            current = R.drawable.weather_chancesnow;
        } else if (sIconLightrain.matcher(conditions).find()) {
            current = R.drawable.weather_lightrain;
        } else if (sIconShower.matcher(conditions).find()) {
            current = R.drawable.weather_rain;
        }else if (sIconPartlyCloudy.matcher(conditions).find()) {
            if (isDaytime) {
                current = R.drawable.weather_mostlysunny;
            } else {
                current = R.drawable.weather_mostlysunny_n;
            }
        } else if (sIconMostCloudy.matcher(conditions).find()) {
            if (isDaytime) {
                current = R.drawable.weather_mostlycloudy;
            } else {
                current = R.drawable.weather_mostlycloudy_n;
            }
        } else if (sIconSun.matcher(conditions).find()) {
            if (isDaytime) {
                current = R.drawable.weather_sunny;
            } else {
                current = R.drawable.weather_sunny_n;
            }
        } else if (sIconClouds.matcher(conditions).find()) {
            current = R.drawable.weather_cloudy;
        } else if (sIconHeavyrain.matcher(conditions).find()) {
            current = R.drawable.weather_heavyrain;
        } else if (sIconChanceOfRain.matcher(conditions).find()) {
            current = R.drawable.weather_cloudyrain;
        } else if (sIconRain.matcher(conditions).find()) {
            current = R.drawable.weather_rain;
        } else if (sIconHaze.matcher(conditions).find()) {
            current = R.drawable.weather_haze;
        } else if (sIconFog.matcher(conditions).find()) {
            current = R.drawable.weather_fog;
        }
        return current;
    }

    public static boolean isDaytime() {
        // Time.setToNow reads the current time in the device's local time zone; hour runs from 0
        // to 23.
        Time time = new Time();
        time.setToNow();
        return (time.hour >= DAYTIME_BEGIN_HOUR) && (time.hour <= DAYTIME_END_HOUR);
    }
}
