package com.selraria.aptraderplus.util;

import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarketVersionChecker {
    private static final Pattern VERSION = Pattern.compile("itemprop=\"softwareVersion\"[^>]*>\\s*([^<\\s]+)");

    /** 스토어 상세 페이지에 보이는 버전. 페이지를 얻지 못하거나 버전이 없으면 null. */
    public static String getMarketVersion(String packageName) {
        try {
            URLConnection conn = new URL(System.getProperty("market.url",
                    "https://play.google.com/store/apps/details?id=") + packageName).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            Scanner page = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
            Matcher m = VERSION.matcher(page.hasNext() ? page.next() : "");
            return m.find() ? m.group(1) : null;
        } catch (IOException e) {
            Log.w("MarketVersionChecker", e);
            return null;
        }
    }
}
