package com.selraria.aptraderplus.internet;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 패킷: &lt;PKT&gt;&lt;GBN&gt;9000&lt;/GBN&gt;&lt;KEY&gt;VALUE&lt;/KEY&gt;...&lt;/PKT&gt; */
public class Packet {
    private static final Pattern FIELD = Pattern.compile("<(\\w+)>([^<]*)</\\1>");
    private final Map<String, String> fields = new LinkedHashMap<>();

    public Packet(int gbn) {
        add("GBN", String.valueOf(gbn));
    }

    public Packet(String text) {
        Matcher m = FIELD.matcher(text);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
    }

    public void add(String key, String value) {
        fields.put(key, value);
    }

    public String get(String key) {
        String value = fields.get(key);
        return value == null ? "" : value;
    }

    public long getV(String key) {
        try {
            return Long.parseLong(get(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int Gbn() {
        return (int) getV("GBN");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<PKT>");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            sb.append('<').append(field.getKey()).append('>').append(field.getValue())
                    .append("</").append(field.getKey()).append('>');
        }
        return sb.append("</PKT>").toString();
    }

    public String toJS() {
        return toString();
    }
}
