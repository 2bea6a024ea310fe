/*
 * Recognizes app URLs and turns them into automation actions run through the inherited execute
 * method. isDeepLink accepts a URL only when its scheme matches Defines.deepLinkHost and its host
 * names a known action. handleDeepLink then parses the path or query into a parameter map, runs
 * the matching action and returns whether it succeeded.
 */
package unnamed;

import android.content.Context;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;

import java.util.HashMap;

public class DeepLinkHandler extends AppAutomationHandler {

    public DeepLinkHandler() {}

    public boolean isDeepLink(String url) {
        // The configured value is compared with the URL scheme, and the action name is read from
        // the URL host.
        if (Defines.deepLinkHost != null && Defines.deepLinkHost.equals(UrlUtils.getScheme(url))) {
            String action = UrlUtils.getHost(url);
            return action != null && ("view".equals(action) || "openpushsession".equals(action) || "challenge".equals(action) || "group".equals(action));
        } else {
            return false;
        }
    }

    /**
     * Returns false for anything isDeepLink rejects, for an unparsable number, or when execute
     * reports failure.
     */
    public boolean handleDeepLink(String url, Context context) {
        boolean success = false;

        if (isDeepLink(url)) {
            String action = UrlUtils.getHost(url);

            if ("view".equals(action)) {
                String path = UrlUtils.getPath(url);
                if (path != null) {
                    String[] parts;
                    // A leading slash is stripped, so "/Add-on/12" and "Add-on/12" give the same
                    // path.
                    if (path.startsWith("/")) {
                        path = path.substring(1);
                    }

                    if (path.startsWith("Add-on")) {
                        parts = path.split("/");
                        // Only exactly two segments are accepted: "Add-on/12" executes
                        // ActionGotoAddOn with PRODUCTID 12, while "Add-on" or "Add-on/12/x" does
                        // nothing.
                        if (parts.length == 2 && parts[0] != null && parts[0].equals("Add-on")) {
                            try {
                                HashMap params = new HashMap(1);
                                params.put("PRODUCTID", Integer.valueOf(parts[1]));
                                success = execute(ActionType.ActionGotoAddOn, params);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Any other path is used whole as the view name, unless the tiled activity
                        // lists it as unavailable.
                        if (!LapTimerTiledActivity.getUnavailableViews().contains(path)) {
                            HashMap params = new HashMap(1);
                            params.put("VIEWNAME", path);
                            success = execute(ActionType.ActionGotoNamedView, params);
                        }
                    }
                }
            } else {
                String query;
                HashMap params;
                if ("challenge".equals(action)) {
                    query = UrlUtils.getQuery(url);
                    if (query != null) {
                        // The query "trackid=5&challengecode=123" yields TRACKID 5 and
                        // CHALLENGECODE 123. Unknown keys and pieces without exactly one "=" are
                        // skipped, and keys match case-sensitively.
                        String[] parameters = query.split("&");
                        if (parameters != null) {
                            params = new HashMap(3);

                            try {
                                for (String parameterName : parameters) {
                                    String[] pair = parameterName.split("=");
                                    if (pair != null && pair.length == 2) {
                                        if ("trackid".equals(pair[0])) {
                                            params.put("TRACKID", Integer.valueOf(pair[1]));
                                        } else if ("challengecode".equals(pair[0])) {
                                            params.put("CHALLENGECODE", Long.valueOf(pair[1]));
                                        }
                                    }
                                }
                                // execute runs even when neither key was present, with an empty
                                // map. A non-numeric value throws before this call, so nothing
                                // runs and false is returned.
                                success = execute(ActionType.ActionLoadChallenge, params);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if ("group".equals(action)) {
                    query = UrlUtils.getQuery(url);
                    if (query != null) {
                        // Same parsing as the challenge branch, with groupid read as an int and
                        // listcode as a long.
                        String[] parameters = query.split("&");
                        if (parameters != null) {
                            params = new HashMap(3);

                            try {
                                for (String parameterName : parameters) {
                                    String[] pair = parameterName.split("=");
                                    if (pair != null && pair.length == 2) {
                                        if ("groupid".equals(pair[0])) {
                                            params.put("GROUPID", Integer.valueOf(pair[1]));
                                        } else if ("listcode".equals(pair[0])) {
                                            params.put("LISTCODE", Long.valueOf(pair[1]));
                                        }
                                    }
                                }
                                success = execute(ActionType.ActionJoinGroup, params);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        return success;
    }
}
