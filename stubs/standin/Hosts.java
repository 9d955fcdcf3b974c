/*
 * Stand-in setting, not part of any library: points the backend hosts that the app names at this
 * machine. The system property "visi.backend" (or the environment variable VISI_BACKEND) holds the
 * base URL of the stand-in backend server, e.g. http://127.0.0.1:8080. Every stand-in that speaks
 * HTTP passes its URL through url(), so a request to one of the app's hosts goes there with its
 * path and query kept. Without the setting a URL is left as it is.
 */
package standin;

import java.util.Arrays;
import java.util.List;

public final class Hosts {
    public static final String SETTING = "visi.backend";
    static final List<String> NAMED = Arrays.asList("server.example", "api.example", "portal.example",
            "service.example", "payments.example", "api.payment.example", "media.example");

    private Hosts() {
    }

    public static String backend() {
        String base = System.getProperty(SETTING);
        if (base == null || base.isEmpty()) base = System.getenv("VISI_BACKEND");
        return base == null || base.isEmpty() ? null : base.replaceAll("/+$", "");
    }

    public static String url(String url) {
        String base = backend();
        if (base == null || url == null) return url;
        int scheme = url.indexOf("://");
        if (scheme < 0) return url;
        int start = scheme + 3;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) end++;
        String host = url.substring(start, end).replaceAll(":\\d+$", "");
        return NAMED.contains(host) ? base + url.substring(end) : url;
    }
}
