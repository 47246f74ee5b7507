/*
 * Rewrites URLs with a regular expression applied to the path only. The constructor compiles the
 * pattern once, so an invalid pattern fails at construction with PatternSyntaxException. parse
 * then splits the URL into prefix, path, query and fragment and joins them again.
 */
package com.alibaba.android.wing.product.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A route rule: a regular expression on the path of a URL and its replacement ({@code $n} refers
 * to group n), for example {@code ^/page/(\w+)\.html$ -> /pages/$1?view_mode=view}.
 */
public class RouteRule {

    public final String pattern;
    private final Pattern compiledPattern;
    private final String replacement;

    public RouteRule(String pattern, String replacement) {
        this.pattern = pattern;
        this.compiledPattern = Pattern.compile(pattern);
        this.replacement = replacement;
    }

    /**
     * Rewrites the path of {@code url} (between the host and {@code ?} or {@code #}), keeping the
     * scheme and host. The URL's own query is appended after any query of the replacement, so its
     * parameters come last and win. Returns {@code url} itself when the path does not match.
     */
    public String parse(String url) {
        int schemeEnd = url.indexOf("://");
        // Without a scheme, the path starts at index 0. With one, it starts at the first '/' after
        // the host, or is empty at the end of the string.
        int pathStart = schemeEnd < 0 ? 0 : url.indexOf('/', schemeEnd + 3);
        if (pathStart < 0) {
            pathStart = url.length();
        }
        int pathEnd = pathStart;
        while (pathEnd < url.length() && url.charAt(pathEnd) != '?' && url.charAt(pathEnd) != '#') {
            pathEnd++;
        }
        Matcher matcher = compiledPattern.matcher(url.substring(pathStart, pathEnd));
        // Uses find, not matches, so an unanchored pattern may hit any part of the path.
        if (!matcher.find()) {
            return url;
        }

        StringBuilder sb = new StringBuilder(url.substring(0, pathStart));
        String newPath = matcher.replaceFirst(replacement);
        sb.append(newPath);

        int fragmentStart = url.indexOf('#', pathEnd);
        if (fragmentStart < 0) {
            fragmentStart = url.length();
        }
        if (pathEnd < fragmentStart && url.charAt(pathEnd) == '?' && pathEnd + 1 < fragmentStart) {
            sb.append(newPath.indexOf('?') < 0 ? '?' : '&').append(url, pathEnd + 1, fragmentStart);
        }
        sb.append(url.substring(fragmentStart));
        return sb.toString();
    }
}
