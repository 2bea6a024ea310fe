/*
 * Formats values for display and resolves localized strings: byte buffers and arrays as hex, Palm
 * seconds as times and dates, hundredths-of-a-second durations, sizes, speeds, distances and
 * tagged help text as styled spans. Localization goes through the static context stored by
 * setContext. Until it is set, resource lookups fall back to "ResId" text or return the input
 * unchanged, and styledString cannot get its colours and sizes. Date formatters, one calendar and
 * one scratch Date are cached in static fields and reused across calls, so the date helpers share
 * mutable state. C-style format specifiers in resource strings are rewritten to Java ones before
 * String.format sees them.
 */
package com.obrivik.gpslibrary;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;

import com.obrivik.gpslibrary.model.ChannelManager;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.palmos.DateTimeType;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_string;
import com.obrivik.gpslibrary.utility.Set256Type;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import unnamed.ThemeHelper;

public class StringUtils
{
    static {
        // Runs the native initIDs once, when the class is loaded, so it comes before any call into
        // the class's native methods.
        initIDs();
    }

    private static native void initIDs();

    public static String dumpBuffer(ByteBuffer buffer, int maxlen)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("ByteBuffer (remaining: ").append(buffer.remaining()).append(", array: ");
        // The position is saved here and restored after the loop, so dumping never consumes the
        // buffer's data.
        int saveposition = buffer.position();
        boolean first = true;
        // Stops after maxlen bytes or at the buffer's limit, whichever comes first. Each byte is
        // written as " 0xNN", so entries after the first are separated by two spaces.
        while (--maxlen >= 0)
        {
            try {
                byte b = buffer.get();
                if (first) first = false; else sb.append(' ');
                sb.append(String.format(" 0x%02X", b));
            } catch (BufferUnderflowException e) {
                break;
            }
        }
        sb.append(')');
        buffer.position(saveposition);
        return sb.toString();
    }

    public static String dumpBuffer(ByteBuffer buffer)
    {
        return dumpBuffer(buffer, Integer.MAX_VALUE);
    }

    /**
     * Indexed by a nibble value in the range 0..15 when bytesToHex builds two hex characters per
     * byte.
     */
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static float measureTextWidth(String ss,Typeface typeface,float textSize)
    {
        // Null or empty text measures 0 without creating a Paint.
        if (ss==null || ss.length()<=0)
            return 0;
        Paint p=new Paint();
        p.setTypeface(typeface);
        p.setTextSize(textSize);
        return p.measureText(ss);
    }

    /**
     * Shared by every localization and styling helper; null until setContext is called.
     */
    private static Context context;
    public static void setContext(Context c)
    {
        context=c;
    }

    public static String LOCSTR(int id)
    {
        // Without a context the id itself is returned as "ResId<id>", so callers always get a
        // non-null string.
        if (context!=null)
        {
            return context.getResources().getString(id);
        }
        else
            return "ResId"+id;
    }

    public static String LOCSTR(String s)
    {
        // The text is looked up as a resource name built from "ls_" plus the text, with each
        // character that is not a letter or digit replaced by '_'. For example, "Hello world!"
        // becomes "ls_Hello_world_". If no such resource exists (id 0), or there is no context, or
        // the input is null, the input is returned unchanged.
        if (context!=null && s!=null)
        {
            // convert into resource name
            int len=s.length();
            String n="ls_";
            for (int i=0;i<len;i++)
            {
                if (Character.isLetterOrDigit(s.charAt(i)))
                    n+=s.charAt(i);
                else
                    n+="_";
            }
            int id=context.getResources().getIdentifier(n, "string", context.getPackageName());
            if (id!=0)
            {
                try {
                    s = context.getResources().getString(id);
                }
                catch (Resources.NotFoundException e) {
                    // don't change
                }
            }
        }
        return s;
    }

    public static String convertFormatSpecifiers(String s)
    {
        // Rewrites C-style specifiers so Java's Formatter accepts them: "%@" becomes "%s", and the
        // short, unsigned and long integer forms all become "%d". For example, "%lu km" becomes
        // "%d km". None of the patterns is a substring of another, so the order of the
        // replacements does not change the result.
        return
                s.replaceAll("%@", "%s") // str
                        .replaceAll("%hu","%d") // uint16_t
                        .replaceAll("%hd","%d") // int16_t
                        .replaceAll("%02hu","%02d")
                        .replaceAll("%u","%d")
                        .replaceAll("%lu","%d")
                        .replaceAll("%ld","%d")
        ;
    }


    /**
     * Writes each byte as two upper-case hex digits, separated by single spaces. If alsoascii is
     * set, the same bytes follow in quotes as text. For example, {0x41, 0x0A} gives "41 0A 'A\n'".
     */
    public static String bytesToHex(byte[] bytes,boolean alsoascii)
    {
        StringBuffer buf = new StringBuffer(256);
        boolean first=true;
        for (byte b : bytes)
        {
            if (first)
                first=false;
            else
                buf.append(' ');
            buf.append(HEX_DIGITS[(b & 0xF0) >> 4]);
            buf.append(HEX_DIGITS[b & 0x0F]);
        }
        if (alsoascii)
        {
            buf.append(' ');
            buf.append('\'');
            for (byte b : bytes)
            {
                char c=(char)b;
                // Bytes that pass this test are copied as characters. Newline, carriage return,
                // backspace and tab are shown as backslash escapes, and anything else becomes '.'.
                if (c>=32 && b<127) {
                    buf.append(c);
                } else if (c=='\n') {
                    buf.append('\\');
                    buf.append('n');
                } else if (c=='\r') {
                    buf.append('\\');
                    buf.append('r');
                } else if (c=='\b') {
                    buf.append('\\');
                    buf.append('b');
                } else if (c=='\t') {
                    buf.append('\\');
                    buf.append('t');
                } else {
                    buf.append('.');
                }
            }
            buf.append('\'');
        }
        return new String(buf);
    }

    public static String localizeAndFormat(String s)
    {
        s=LOCSTR(s);
        return convertFormatSpecifiers(s);
    }

    /**
     * Same fallback as LOCSTR(int), plus the specifier conversion, so the result can go straight
     * into String.format.
     */
    public static String getFormattedResource(int resourceId)
    {
        String s;
        if (context!=null)
            s=context.getResources().getString(resourceId);
        else
            s="ResId"+resourceId;
        return convertFormatSpecifiers(s);
    }

    /**
     * Returns the zone's raw offset plus its DST savings when the given instant falls in daylight
     * time, converted from milliseconds to seconds. For example, a raw offset of 3,600,000 ms in a
     * zone whose DST adds 3,600,000 ms gives 7200 for a summer instant. It reuses the shared
     * scratchDate.
     */
    private static long getUtcOffsetSeconds(TimeZone timeZone, long seconds)
    {
        long offs=timeZone.getRawOffset();
        long ms=Timer.millisFromPalmSeconds(seconds);
        scratchDate.setTime(ms);
        if (timeZone.getDSTSavings()!=0 && timeZone.inDaylightTime(scratchDate))
            offs+=timeZone.getDSTSavings();

        return offs/1000L;
    }

    public static String timeStringFromSeconds(long seconds,boolean utc, boolean alsosec)
    {
        // 0 means no time is known, so the localized "Unknown" is shown instead of a clock time.
        if (seconds==0)
        {
            return LOCSTR("Unknown");
        }

        final int tm=alsosec ? DateFormat.MEDIUM : DateFormat.SHORT;
        final DateFormat d=DateFormat.getTimeInstance(tm);

        if (Tracing.isClassEnabled(7) && Tracing.isClassEnabled(44)) Tracing.TRACE(7, 4, "timeStringFromSecondsUtcWithSeconds (seconds: " + seconds + ", utc: " + utc + ")...");
        // The UTC seconds are shifted by the formatter zone's offset at that instant. The calendar
        // below is then built in the default zone from the shifted fields, so the local wall-clock
        // time is displayed.
        if (utc)
        {
            seconds+=getUtcOffsetSeconds(d.getTimeZone(),seconds);
        }
        if (Tracing.isClassEnabled(7) && Tracing.isClassEnabled(44)) Tracing.TRACE(7, 4, "... changed to local seconds: " + seconds);

        DateTimeType dateTime= DateTimeType.fromSeconds(seconds);
        // DateTimeType months are one higher than the zero-based month GregorianCalendar expects,
        // hence month-1.
        return d.format(new GregorianCalendar(dateTime.year,dateTime.month-1,dateTime.day,dateTime.hour,dateTime.minute,dateTime.second).getTime());
    }

    /**
     * The "d MMMM" formatter, created on first use and reused afterwards.
     */
    private static DateFormat dayMonthFormat=null;
    /**
     * Created on the first call to dateString and reset with set() on later calls.
     */
    private static GregorianCalendar dateCalendar=null;
    private static Date scratchDate=new Date();

    public static String dateString(long seconds,boolean utc,boolean special, boolean standardFormat)
    {
        if (seconds==0)
        {
            return LOCSTR("Unknown");
        }
        DateFormat d;
        // standardFormat uses the locale's medium date. Otherwise the cached day-and-month-name
        // pattern is used, which gives, for example, "5 March".
        if (standardFormat)
        {
            d= DateFormat.getDateInstance(DateFormat.MEDIUM);
        }
        else
        {

            if (dayMonthFormat==null)
            {
                dayMonthFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());
            }
            d= dayMonthFormat;
        }

        if (utc)
        {
            seconds+=getUtcOffsetSeconds(d.getTimeZone(),seconds);
        }
        DateTimeType dateTime= DateTimeType.fromSeconds(seconds);
        if (dateCalendar==null)
            dateCalendar=new GregorianCalendar(dateTime.year,dateTime.month-1,dateTime.day,dateTime.hour,dateTime.minute,dateTime.second);
        else
            dateCalendar.set(dateTime.year,dateTime.month-1,dateTime.day,dateTime.hour,dateTime.minute,dateTime.second);
        Date chosenDate=dateCalendar.getTime();

        // When special is set, a date on the current local day is shown as the localized "Today"
        // instead of a formatted date.
        if (special)
        {
            Date cd=new Date();
            if (chosenDate.getYear()==cd.getYear() &&
                    chosenDate.getMonth()==cd.getMonth() &&
                    chosenDate.getDate()==cd.getDate())
            {
                return LOCSTR("Today");
            }
        }
        return d.format(chosenDate);
    }

    public static String dateStringLocalized(long seconds,boolean utc,boolean special)
    {
        return dateString(seconds,utc,special, true);
    }

    public static String shortYearString(long seconds,boolean utc)
    {
        if (seconds==0)
        {
            return LOCSTR("Unknown");
        }
        // Unlike the other date helpers, the utc flag here converts through
        // PoorMansPalmOS.TimDesktopLocalTimeToUTC.
        if (utc)
            seconds= PoorMansPalmOS.TimDesktopLocalTimeToUTC(seconds);
        DateTimeType dateTime= DateTimeType.fromSeconds(seconds);
        // Only the last two digits are kept, behind an apostrophe; a year ending in 07 gives
        // "'07".
        return String.format(Locale.getDefault(),"'%02d",dateTime.year%100);
    }

    private static DateFormat dateFormatYear =null;
    private static DateFormat dateFormatShort =null;
    public static String shortDateString(long seconds,boolean utc,boolean alsoyear)
    {
        if (seconds==0)
        {
            return LOCSTR("Unknown");
        }

        DateFormat d;

        // Both numeric patterns are cached on first use: "M/d/yy" when the year is wanted, "M/d"
        // otherwise.
        if (alsoyear)
        {
            if (dateFormatYear ==null)
            {
                dateFormatYear = new SimpleDateFormat("M/d/yy", Locale.getDefault());
            }
            d= dateFormatYear;
        }
        else
        {
            if (dateFormatShort ==null)
            {
                dateFormatShort = new SimpleDateFormat("M/d", Locale.getDefault());
            }
            d= dateFormatShort;
        }

        if (utc)
        {
            seconds+=getUtcOffsetSeconds(d.getTimeZone(),seconds);
        }

        DateTimeType dateTime= DateTimeType.fromSeconds(seconds);
        return d.format(new GregorianCalendar(dateTime.year,dateTime.month-1,dateTime.day,dateTime.hour,dateTime.minute,dateTime.second).getTime());
    }

    public static String ticksString(long ticks,boolean preciseUnknown)
    {
        return Timer.TicksToString(ticks, preciseUnknown, false);
    }

    public static String durationString(long duration)
    {
        // The input is in hundredths of a second. From here on, duration holds whole seconds.
        duration/=100; // seconds

        String mins;

        long m=(duration/60)%60;

        if (m==0)
            mins=null;
        else if (m==1)
            mins=String.format(Locale.getDefault(),getFormattedResource(R.string.ls__ld_minute),m);
        else
            mins=String.format(Locale.getDefault(),getFormattedResource(R.string.ls__ld_minutes),m);

        String h;

        // m is reused for hours within the day and then for whole days.
        long hd=duration/60/60; // hours
        m=hd%24;

        if (m==0)
            h=null;
        else if (m==1)
            h=String.format(Locale.getDefault(),getFormattedResource(R.string.ls__ld_hour),m);
        else
            h=String.format(Locale.getDefault(),getFormattedResource(R.string.ls__ld_hours),m);

        String d;

        m=hd/24; // days

        if (m==0)
            d=null;
        else if (m==1)
            d=String.format(Locale.getDefault(),getFormattedResource(R.string.ls__ld_day),m);
        else
            d=String.format(Locale.getDefault(),getFormattedResource(R.string.ls__ld_days),m);

        String v=null;

        // At most one day part and one hour part are joined. When days are present, minutes are
        // dropped. For example, 9,000,000 gives 90,000 s, which is 1 day and 1 hour with 0
        // minutes, so the result is "1 day, 1 hour". 366,000 gives 3660 s, which is "1 hour, 1
        // minute".
        if (d!=null)
        {
            v=d;
            d=null;
            // minutes are not shown together with days
            mins=null;
        }

        if (h!=null)
        {
            if (v!=null)
            {
                v+=", "+h;
                h=null;
            }
            else
                v=h;
        }

        if (mins!=null)
        {
            if (v!=null)
            {
                v+=", "+mins;
                mins=null;
            }
            else
                v=mins;
        }

        // Durations under one minute, including zero, produce no part at all and show as "-".
        if (v==null)
            v="-";

        return v;
    }

    public static String sizeString(int sizeInSmallSizes) {
        // The metric string from SmallSizeToStr is the whole result in metric mode.
        String s=Units.SmallSizeToStr(sizeInSmallSizes,0);
        if (!Units.UseMetricUnits())
        {
            // In non-metric mode, the local size is divided by its fraction and shown with two
            // decimals and the local unit, followed by the metric string in parentheses.
            // Locale.ENGLISH keeps '.' as the decimal separator.
            double finalsize=(double)Units.localSmallSizeFromSmallSize(sizeInSmallSizes)/(double)Units.localSmallSizeFraction();
            s=String.format(Locale.ENGLISH,"%.2f %s (%s)",finalsize,Units.SmallSizeUnitStr(),s);
        }
        return s;
    }

    public static String signedDurationString(long duration,boolean precise,boolean preciseUnknown,String prefix)
    {
        return timeSpanString(duration,precise,preciseUnknown, false, prefix);
    }

    public static String timeSpanString(long duration,boolean precise,boolean preciseUnknown,boolean longform,String prefix)
    {
        if (Timer.isInvalidTime(duration))
            return "-";
        else
        {
            String s;
            long abs;
            // With preciseUnknown, the magnitude is formatted and an explicit sign is added: '+'
            // above zero, '±' at zero, '-' below zero. A "nan" result is returned as is, with no
            // sign.
            if (preciseUnknown)
            {
                abs=Math.abs(duration);
                s=Timer.TicksToString(abs,precise,longform);
                if (s.equals("nan"))
                    return "nan";
                if (prefix!=null)
                    s=s.replaceAll("^("+prefix+")","");
                if (duration>0)
                    s="+"+s;
                else if (duration==0)
                    s="\u00b1"+s;
                else
                    s="-"+s;
            }
            else
            {
                abs=duration;
                s=Timer.TicksToString(abs,precise,longform);
                if (prefix!=null)
                    s=s.replaceAll("^("+prefix+")","");
            }

            return s;
        }
    }

    public static String speedString(int speedInCentiKnots,boolean just_number,boolean with_unit)
    {
        // The value is narrowed to short, so it must lie within -32768..32767 to keep its meaning.
        return Units.SpeedToStr((short)speedInCentiKnots,with_unit ,just_number);
    }

    public static String distanceString(long distance,boolean preciseUnknown,boolean with_unit)
    {
        return Units.DistanceToStrKmMi(distance,preciseUnknown,with_unit);
    }

    public static String distanceKmMiString(long distInMeters,boolean standardUnit)
    {
        // standardUnit is passed in the with_unit position, and preciseUnknown is always true
        // here.
        return Units.DistanceToStrKmMi(distInMeters,true ,standardUnit);
    }

    public static native String stringMFtFromDistance(long distInMeters);

    public static String splitLeadingLetter(String s,out_string oResString,out_string oLetter)
    {
        String ret=s;
        // Needs more than two characters and a leading letter. The letter is moved to the end and
        // localized, with a space kept if one followed it. For example, "N 5''" returns "5'' N"
        // and sets oResString to "5″". "W12'" returns "12'W" and sets oResString to "12′". The
        // returned string keeps the original apostrophes, because only p is changed below.
        if (s!=null && s.length()>2 && Character.isLetter(s.charAt(0)))
        {
            String p;
            String letter;
            if (s.charAt(1)==' ')
            {
                p=s.substring(2);
                letter = LOCSTR(s.substring(0, 1));
                ret=p+" "+letter;
            }
            else
            {
                p=s.substring(1);
                letter = LOCSTR(s.substring(0,1));
                ret=p+letter;
            }
            // replace one adjacent ' with " (for good looking feet+inches string)
            p=p.replace("''","\u2033");
            // Double apostrophes are replaced first, so a pair becomes one double prime rather
            // than two single primes.
            p=p.replace("'","\u2032");
            if (oResString !=null)
                oResString.value=p;
            if (oLetter!=null)
                oLetter.value=letter;
        }
        else
        {
            // When there is no leading letter, both outputs are cleared, and s is returned
            // unchanged.
            if (oResString !=null)
                oResString.value=null;
            if (oLetter!=null)
                oLetter.value=null;
        }
        return ret;
    }

    public static String ordinalSuffix(int n)
    {
        // Decides by the last digit, with 11, 12 and 13 taken out. For example, 21 gives "st", 22
        // gives "nd" and 12 gives "th". A negative n leaves a negative remainder and gets "th".
        int digit0=n%10;

        if (digit0==1 && n!=11)
            return "st";

        if (digit0==2 && n!=12)
            return "nd";

        if (digit0==3 && n!=13)
            return "rd";

        return "th";
    }


    static public String channelNames(Set256Type channels)
    {
        String names=null;

        // If channel 66 is in the set, the list starts with the undefined-vehicle label. After
        // that, only channels ChannelManager does not consider valid are added. Without channel
        // 66, every set channel in 0..114 is listed, comma-separated. The result is null if
        // nothing is added.
        boolean channel66=channels.Set256ContainsValue((short)66);
        if (channel66)
        {
            names=LOCSTR(R.string.ls_Undefined_Vehicle);
        }
        for (short i=0;i<115;i++)
        {
            if (channels.Set256ContainsValue(i))
            {
                if (!channel66 || !ChannelManager.isValidChannel(i))
                {
                    if (names==null)
                    {
                        names = LOCSTR(ChannelManager.channelName(i));
                    }
                    else
                    {
                        names += ", " + LOCSTR(ChannelManager.channelName(i));
                    }
                }
            }
        }
        return names;
    }

    /**
     * Selects which colour, size and style set styledString uses for its tags and for the default
     * text.
     */
    public enum TextMetaStyle
    {
        TileHelpTextMetaStyle,
        DigitalGadgetHelpTextMetaStyle
    };
    /**
     * A span object already attached to a Spannable is only moved when it is set again, so each
     * tagged range needs fresh copies of the tag's spans. Unknown span types are logged and yield
     * null.
     */
    private static Object copySpan(Object object)
    {
        if (object instanceof ForegroundColorSpan)
        {
            return new ForegroundColorSpan(((ForegroundColorSpan)object).getForegroundColor());
        }
        else if (object instanceof StyleSpan)
        {
            return new StyleSpan(((StyleSpan)object).getStyle());
        }
        else if (object instanceof AbsoluteSizeSpan)
        {
            return new AbsoluteSizeSpan(((AbsoluteSizeSpan)object).getSize());
        }
        else if(object instanceof UnderlineSpan)
        {
            return new UnderlineSpan();
        }
        else
        {
            Log.e("ERROR", "unexpected span type "+object.getClass().getName());
            return null;
        }
    }

    public static boolean containsMarkup(String formatString)
    {
        // Only opening tags are checked, and a null string counts as having no markup.
        return formatString!=null && (formatString.contains("<ui>") || formatString.contains("<hl>") || formatString.contains("<er>") || formatString.contains("<ln>"));
    }

    public static SpannableString styledString(String formatString,TextMetaStyle meta)
    {
        Map<String,Vector<Object>> m=new HashMap<String,Vector<Object>>();
        Vector<Object> v=null;

        Vector<Object> defaultAttr=null;

        // Requires the static context, which supplies the tint, the colours and the dimensions.
        // Each style maps the tags "ui", "hl", "er" and "ln" to their spans, and defaultAttr holds
        // the spans laid over the whole text.
        if (meta==TextMetaStyle.TileHelpTextMetaStyle)
        {
            Vector<Object> tagAttr;
            tagAttr=new Vector<Object>(3);
            tagAttr.add(new ForegroundColorSpan(ThemeHelper.getTintColor(context)));
            tagAttr.add(new StyleSpan(Typeface.NORMAL));
            m.put("ui",tagAttr);
            tagAttr=new Vector<Object>(3);
            tagAttr.add(new ForegroundColorSpan(Color.WHITE));
            tagAttr.add(new StyleSpan(Typeface.ITALIC));
            m.put("hl",tagAttr);
            tagAttr=new Vector<Object>(3);
            tagAttr.add(new ForegroundColorSpan(context.getResources().getColor(R.color.ColorRed)));
            tagAttr.add(new StyleSpan(Typeface.ITALIC));
            m.put("er",tagAttr);
            tagAttr=new Vector<Object>(3);
            tagAttr.add(new UnderlineSpan());
            m.put("ln",tagAttr);
            defaultAttr=new Vector<Object>(3);
            defaultAttr.add(new ForegroundColorSpan(context.getResources().getColor(R.color.SectionCellTitle)));
            defaultAttr.add(new AbsoluteSizeSpan((int)context.getResources().getDimension(R.dimen.SectionCellTitleFontSize)));
            defaultAttr.add(new StyleSpan(Typeface.ITALIC));
        }
        else if (meta== TextMetaStyle.DigitalGadgetHelpTextMetaStyle)
        {
            Vector<Object> tagAttr;
            tagAttr=new Vector<Object>(3);
            tagAttr.add(new ForegroundColorSpan(ThemeHelper.getTintColor(context)));
            tagAttr.add(new StyleSpan(Typeface.NORMAL));
            m.put("ui",tagAttr);
            tagAttr=new Vector<Object>(3);
            tagAttr.add(new ForegroundColorSpan(Color.WHITE));
            tagAttr.add(new StyleSpan(Typeface.BOLD));
            m.put("hl",tagAttr);
            tagAttr=new Vector<Object>(3);
            tagAttr.add(new ForegroundColorSpan(context.getResources().getColor(R.color.ColorRed)));
            tagAttr.add(new StyleSpan(Typeface.NORMAL));
            m.put("er",tagAttr);
            tagAttr=new Vector<Object>(3);
            tagAttr.add(new UnderlineSpan());
            m.put("ln",tagAttr);
            defaultAttr=new Vector<Object>(3);
            defaultAttr.add(new ForegroundColorSpan(Color.WHITE));
            defaultAttr.add(new AbsoluteSizeSpan((int)context.getResources().getDimension(R.dimen.DigitalGadgetUnitSize)));
            defaultAttr.add(new StyleSpan(Typeface.NORMAL));
        }

        int end,n,i,i1,i2;
        int k,j;
        String tag=null;
        SpannableString span=null;

        formatString=StringUtils.LOCSTR(formatString);
        if (formatString != null)
        {
            // LONGPRODUCTNAME is replaced first because PRODUCTNAME is a substring of it. In the
            // other order, its tail would be replaced and "LONG" would be left behind.
            formatString=formatString.replace("LONGPRODUCTNAME", Defines.displayName);
            formatString=formatString.replace("PRODUCTNAME",Defines.appName);

            // displayed text without tags; tag positions are searched in formatString
            String plain=formatString;
            Iterator<String> iter;
            iter= m.keySet().iterator();
            // Strips every known opening and closing tag, so span offsets must be shifted left by
            // the tag characters that come before them. i0 tracks that count below.
            while (iter.hasNext())
            {
                String s=iter.next();
                plain=plain.replace(String.format(Locale.ENGLISH,"<%s>",s),"");
                plain=plain.replace(String.format(Locale.ENGLISH,"</%s>",s),"");
            }

            span=new SpannableString(plain);

            // The default spans cover the whole text; the tag spans set later are applied on top
            // of them.
            for(Object defaultSpan : defaultAttr)
                span.setSpan(defaultSpan,0,span.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // find the first opening tag
            n=-1;
            k=0;
            j=0;
            iter=m.keySet().iterator();
            // Picks the earliest opening tag of any kind. j is its length, including the angle
            // brackets, and k is the length of its closing tag.
            while (iter.hasNext())
            {
                String s=iter.next();
                i=formatString.indexOf(String.format(Locale.ENGLISH,"<%s>",s),0);
                if (i>=0)
                {
                    if (i<n || n==-1)
                    {
                        tag=s;
                        n=i;
                        j=tag.length()+2;
                        k=tag.length()+3;
                        v=m.get(tag);
                    }
                }
            }

            int i0=0; // tag characters removed before the current position
            i=0;      // search position in formatString
            // For each tag pair, i1 is the tag's start in the plain text and i2 is the index just
            // after the opening tag in formatString. For example, "a<hl>bc</hl>d" gives n=1, j=4
            // and k=5, so i1=1 and i2=5. The closing tag is found at 7, so end=7-4=3, and the span
            // covers "bc" at [1,3). Searching then resumes at 12, with i0 at 9.
            while (n!=-1)
            {
                i1=n-i0;
                i2=i+(n-i+j);

                i0+=j;
                i=formatString.indexOf(String.format(Locale.ENGLISH,"</%s>",tag),i2);
                // An opening tag with no closing tag stops processing. Spans already applied are
                // kept, and the partly styled text is still returned.
                if (i==-1)
                {
                    Log.e("ERROR", "incomplete <x> .. </x> sequence");
                    break;
                }

                j=k;
                end=i-i0;
                i=i2+(i-i2+j);
                i0+=j;

                if (v!=null)
                {
                    for(Object span2add : v)
                    {
                        span.setSpan(copySpan(span2add),i1,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                else
                {
                    Log.e("ERROR","missing tag attributes");
                }


                // The next pair is searched for only after the closing tag just handled, so tagged
                // ranges are taken one after another.
                n=-1;
                v=null;
                iter=m.keySet().iterator();
                while(iter.hasNext())
                {
                    String s=iter.next();
                    int pos=formatString.indexOf(String.format(Locale.ENGLISH,"<%s>",s),i);
                    if (pos>=0)
                    {
                        if (pos<n || n==-1)
                        {
                            tag=s;
                            n=pos;
                            j=tag.length()+2;
                            k=tag.length()+3;
                            v=m.get(tag);
                        }
                    }
                }
            }
            return span;
        }
        else
            return null;
    }
}
