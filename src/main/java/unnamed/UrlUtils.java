package unnamed;

/**
 * 地址工具.
 */
public final class UrlUtils {

    /** The last path part of url without query or anchor, e.g. "a.jar" of "http://h/d/a.jar?x=1". */
    public static String getFileName(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int q = url.indexOf('?');
        end = q >= 0 ? q : end;
        int h = url.indexOf('#');
        end = h >= 0 && h < end ? h : end;
        int start = url.lastIndexOf('/', end - 1) + 1;
        return start < end && start > url.indexOf("://") + 3 ? url.substring(start, end) : null;
    }
}
