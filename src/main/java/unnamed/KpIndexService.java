/*
 * Keeps a list of Kp index values downloaded from two text tables and answers requests for the
 * latest value, a level, or the value at a past time. refresh downloads and parses both tables on
 * a background thread and swaps in the combined list only when both downloads succeed. The
 * constructor calls refresh once, and a timer calls it again on each tick. fetchKpForTime fetches
 * the table for the requested month and reports through a callback from its own thread.
 */
package unnamed;

import com.obrivik.gpslibrary.palmos.DateTimeType;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class KpIndexService {
    private static KpIndexService instance;
    /**
     * Null until the first complete refresh; replaced as a whole rather than edited in place.
     */
    private Vector kpValues = null;
    /**
     * Each tick starts another refresh.
     */
    private CountdownTimer refreshTimer = new CountdownTimer(3600000L, null, true) {
        @Override
        protected void onTick(Object param) {
            KpIndexService.this.refresh();
        }
    };

    public static KpIndexService getInstance() {
        if(instance == null) {
            instance = new KpIndexService();
        }

        return instance;
    }

    /**
     * Construction already starts the first download thread.
     */
    protected KpIndexService() {
        this.refresh();
    }

    @Override
    protected void finalize() throws Throwable {
        this.refreshTimer.cancel();
        super.finalize();
    }

    /**
     * Reads a two-character entry as a digit plus a suffix: "3+" gives 3.333, "5-" gives 4.667,
     * and any other suffix leaves the digit, so "4o" gives 4.0. Entries of any other length give
     * 0.0.
     */
    private static double parseKpValue(String s) {
        double value = 0.0D;
        if(s.length() == 2) {
            value = s.charAt(0) - '0';
            char suffix = s.charAt(1);
            switch(suffix) {
                // '+' falls through to the break, so it adds a third and stops; '-' subtracts a
                // third.
                case '+':
                    value += 0.3333333333333333D;
                case ',':
                default:
                    break;
                case '-':
                    value -= 0.3333333333333333D;
            }
        }

        return value;
    }

    /**
     * Appends values row by row. Only rows whose first field has six characters, like the header
     * built in fetchKpForTime, are read, taking at most eight fields after it in column order.
     */
    private static void parseKpTable(Vector lines, Vector kpIndexValues) {
        Iterator iterator = lines.iterator();

        while(iterator.hasNext()) {
            String line = (String)iterator.next();
            // Splits on a tab plus any spaces after it, so space-padded columns yield clean
            // two-character entries.
            String[] fields = line.split("\t *");
            int count = fields.length;
            if(count > 1 && fields[0].length() == 6) {
                for(int index = 1; index <= Math.min(count - 1, 8); ++index) {
                    kpIndexValues.add(Double.valueOf(parseKpValue(fields[index])));
                }
            }
        }

    }

    /**
     * A network or read error ends reading quietly and returns null, so no partial list is used.
     */
    private Vector downloadLines(String urlString) {
        Vector lines = new Vector(40);
        BufferedReader buffer = null;

        try {
            URL url = new URL(urlString);
            // Works for any scheme that URLConnection supports; both http and ftp are used here.
            // Lines are decoded with the platform default charset.
            URLConnection connection = url.openConnection();
            InputStream is = connection.getInputStream();
            buffer = new BufferedReader(new InputStreamReader(is));

            String line;
            while((line = buffer.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            lines = null;
        } finally {
            if(buffer != null) {
                try {
                    // A failure while closing is ignored, and the lines already read are kept.
                    buffer.close();
                } catch (IOException e) {
                }
            }
        }

        return lines;
    }

    public void refresh() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // The first table is parsed before the second, so the last element, which
                // getLatestKp reads, comes from the second table. If either download fails, the
                // previous kpValues stay in place.
                Vector previousMonthLines = KpIndexService.this.downloadLines("http://www-app3.gfz-potsdam.de/kp_index/pqlyymm.tab");
                if(previousMonthLines != null) {
                    Vector lines = new Vector(62 * 8);
                    KpIndexService.parseKpTable(previousMonthLines, lines);
                    previousMonthLines = KpIndexService.this.downloadLines("http://www-app3.gfz-potsdam.de/kp_index/qlyymm.tab");
                    if(previousMonthLines != null) {
                        KpIndexService.parseKpTable(previousMonthLines, lines);
                        KpIndexService.this.kpValues = lines;
                    }
                }

            }
        })).start();
    }

    public double getLatestKp() {
        // Returns 0.0 when nothing is loaded; getKpLevel tells this case apart from a real value
        // of zero.
        return this.kpValues != null && this.kpValues.size() > 0?((Double)this.kpValues.lastElement()).doubleValue():0.0D;
    }

    public KpIndexService.KpLevel getKpLevel() {
        return this.kpValues != null && this.kpValues.size() > 0?levelForKp(this.getLatestKp()):KpIndexService.KpLevel.KpIndexUnknown;
    }

    /**
     * Returns up to the last eight values in order: with 20 values, indices 12 to 19; with 5, all
     * five. Returns null if nothing was ever loaded.
     */
    public Vector getRecentKpValues() {
        if(this.kpValues != null) {
            Vector recentKpValues = new Vector(8);
            int count = this.kpValues.size();

            for(int i = count - 8; i < count; ++i) {
                if(i >= 0) {
                    recentKpValues.add(this.kpValues.get(i));
                }
            }

            return recentKpValues;
        } else {
            return null;
        }
    }

    /**
     * The callback runs on a background thread. The current UTC month is read from the live table,
     * and any other month from a monthly file named by the two-digit year and month.
     */
    public void fetchKpForTime(long timeStamp, final KpIndexService.KpCallback callback) {
        final DateTimeType requested = new DateTimeType(timeStamp);
        DateTimeType currentUTC = new DateTimeType(PoorMansPalmOS.TimDesktopLocalTimeToUTC(PoorMansPalmOS.TimGetSeconds()));
        final String url;
        if(requested.year == currentUTC.year && requested.month == currentUTC.month) {
            url = "http://www-app3.gfz-potsdam.de/kp_index/qlyymm.tab";
        } else {
            // Year minus 2000 and the month are each printed as two digits, so month 3 becomes
            // "03".
            url = String.format(Locale.ENGLISH, "ftp://ftp.gfz-potsdam.de/pub/pub/home/obs/kp-ap/tab/kp%02d%02d.tab", new Object[]{Integer.valueOf(requested.year - 2000), Short.valueOf(requested.month)});
        }

        (new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                Vector lines = KpIndexService.this.downloadLines(url);
                if(lines != null) {
                    // The header is two-digit year, month and day, the same six-character form
                    // that parseKpTable looks for.
                    String kpHeader = String.format(Locale.ENGLISH, "%02d%02d%02d", new Object[]{Integer.valueOf(requested.year - 2000), Short.valueOf(requested.month), Short.valueOf(requested.day)});
                    Iterator iterator = lines.iterator();

                    while(iterator.hasNext()) {
                        String line = (String)iterator.next();
                        // Each matching line invokes the callback, and scanning continues to the
                        // end of the file.
                        if(line.startsWith(kpHeader)) {
                            String[] fields = line.split("\t *");
                            int count = fields.length;
                            if(count > 1) {
                                // one value per three hours of the day
                                int index = requested.hour / 3 + 1;
                                // Hour 14 gives index 5 and hour 23 gives 8; the cap at count-1
                                // keeps short rows in bounds.
                                index = Math.min(index, Math.min(count - 1, 8));
                                String value = fields[index];
                                double kpValue = KpIndexService.parseKpValue(value);
                                success = true;
                                callback.onKpResult(true, kpValue);
                            }
                        }
                    }

                    // When no row matches, the latest cached value (if any) is reported as a success.
                    if(!success) {
                        if(KpIndexService.this.kpValues != null && KpIndexService.this.kpValues.size() > 0) {
                            callback.onKpResult(true, KpIndexService.this.getLatestKp());
                        } else {
                            callback.onKpResult(false, 0.0D);
                        }
                    }
                } else {
                    // A failed download reports failure without consulting the cached values.
                    callback.onKpResult(false, 0.0D);
                }

            }
        })).start();
    }

    /**
     * Below 4 is Good, above 6 is Critical, and 4 to 6 inclusive is Warning: 3.667 is Good, 6.0 is
     * Warning and 6.333 is Critical. Unknown is never returned here; getKpLevel supplies it when
     * no values are loaded.
     */
    public static KpIndexService.KpLevel levelForKp(double kpIndex) {
        return kpIndex < 4.0D?KpIndexService.KpLevel.KpIndexGood:(kpIndex > 6.0D?KpIndexService.KpLevel.KpIndexCritical:KpIndexService.KpLevel.KpIndexWarning);
    }

    public interface KpCallback {
        void onKpResult(boolean success, double kpIndex);
    }

    public static enum KpLevel {
        KpIndexUnknown,
        KpIndexGood,
        KpIndexWarning,
        KpIndexCritical;

        private KpLevel() {
        }
    }
}
