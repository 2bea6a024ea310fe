// Stand-in (stubs/) for the app's own community server, which GPSClient reaches over TCP port 1428 at the host
// of the setting "kHostname": it listens on 127.0.0.1 only and answers the app's messages from what it stores
// (certified device ids, users, groups and their members, positions, lapped times, challenges with their lap
// files, certified vehicles with their files, tracks with their shapes). The wire format is the library's (src/main/c/gpsmessenger.h; the
// answers: src/main/c/clientserver_online.c).
// Groups and tracks are made on the server by their owners (addGroup, addTrack); nothing else is preset.
package com.obrivik.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class AppServerStandIn {
    public static final int PORT = 1428;

    static class Group {
        int id, type, policy;
        long listCode;
        String name, description, owner;
        byte[] png;
        final Map<String, Integer> memberStatus = new HashMap<>();
    }

    static class User {
        String name = "", email, status, vehicle;
        byte[] icon;
        final Map<Integer, String> nicknames = new HashMap<>();
    }

    static class Position {
        byte[] udid;
        String name;
        int[] ids;
        double latitude, longitude;
    }

    static class Lapped {
        byte[] udid;
        String name;
        int trackID;
        long lapTime100, lapEnd, distance10;
        String vehicle;
    }

    static class Challenge {
        int trackID;
        long code, owner, lapTime100;
        boolean listed;
        String realname, trackName;
        byte[] lapFile;
    }

    static class Vehicle {
        int id;
        String contributor, contributorName;
        byte[] file;
        Map<String, String> fields = new HashMap<>();
    }

    static class Track {
        int id, lengthMeters;
        String name;
        long minLapTime100, maxLapTime100;
        double[] shape;
    }

    private final ServerSocket server;
    private final List<Connection> connections = new ArrayList<>();
    private final Map<String, byte[]> certified = new HashMap<>(); // device UDID (or sUDID) -> certified UDID
    private final Map<String, User> users = new HashMap<>();         // by certified UDID
    private final Map<Integer, Group> groups = new LinkedHashMap<>();
    private final Map<String, Position> positions = new LinkedHashMap<>();
    private final List<Lapped> times = new ArrayList<>();
    private final List<Challenge> challenges = new ArrayList<>();
    private final Map<Integer, Vehicle> vehicles = new HashMap<>();
    private final Map<Integer, Track> tracks = new LinkedHashMap<>();

    public AppServerStandIn() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        Thread t = new Thread(this::acceptLoop, "AppServerStandIn");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void addGroup(int id, int type, long listCode, int policy, String name, String description, String owner, byte[] png) {
        Group g = new Group();
        g.id = id;
        g.type = type;
        g.listCode = listCode;
        g.policy = policy;
        g.name = name;
        g.description = description;
        g.owner = owner;
        g.png = png;
        groups.put(id, g);
    }

    /** A track: its length, its lap time range (0: open) and its shape as latitude, longitude pairs. */
    public synchronized void addTrack(int id, String name, int lengthMeters, long minLapTime100, long maxLapTime100, double... shape) {
        Track t = new Track();
        t.id = id;
        t.name = name;
        t.lengthMeters = lengthMeters;
        t.minLapTime100 = minLapTime100;
        t.maxLapTime100 = maxLapTime100;
        t.shape = shape;
        tracks.put(id, t);
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
        }
        synchronized (this) {
            for (Connection c : connections)
                c.close();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Connection c = new Connection(server.accept());
                synchronized (this) {
                    connections.add(c);
                    sendStatus();
                }
                Thread t = new Thread(c, "AppServerStandIn client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String key(byte[] udid) {
        return Arrays.toString(udid);
    }

    /** The message types that carry a UDID after the header. */
    private static boolean isV2(int type) {
        return (type >= 32 && type <= 40) || type == 42 || type == 44 || type == 45 || type == 47 || type == 49 || type == 51;
    }

    class Connection implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        int[] registered = new int[0];

        Connection(Socket s) throws IOException {
            socket = s;
            out = new DataOutputStream(s.getOutputStream());
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        boolean isRegisteredFor(int id) {
            for (int r : registered)
                if (r == id)
                    return true;
            return false;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int length = in.readInt();
                    byte[] msg = ByteBuffer.allocate(length).putInt(length).array();
                    in.readFully(msg, 4, length - 4);
                    synchronized (AppServerStandIn.this) {
                        handle(this, new Reader(msg));
                    }
                }
            } catch (IOException e) {
                close();
                synchronized (AppServerStandIn.this) {
                    connections.remove(this);
                    sendStatus();
                }
            }
        }

        void send(byte[] msg) {
            try {
                synchronized (out) {
                    out.write(msg);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }
    }

    static class Reader {
        final DataInputStream in;
        final int type;
        final long sUDID;
        final byte[] udid = new byte[16];
        final byte[] raw;

        Reader(byte[] msg) throws IOException {
            raw = msg;
            in = new DataInputStream(new ByteArrayInputStream(msg, 4, msg.length - 4));
            type = in.readUnsignedShort();
            sUDID = in.readLong();
            if (isV2(type))
                in.readFully(udid);
        }

        int i() throws IOException { return in.readInt(); }
        long l() throws IOException { return in.readLong(); }
        boolean z() throws IOException { return in.readBoolean(); }
        double d() throws IOException { return in.readDouble(); }

        String s() throws IOException {
            int n = in.readUnsignedShort();
            if (n == 0xFFFF)
                return null;
            byte[] b = new byte[n];
            in.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        }

        byte[] b() throws IOException {
            int n = in.readInt();
            if (n == -1)
                return null;
            byte[] b = new byte[n];
            in.readFully(b);
            return b;
        }

        int[] a() throws IOException {
            int n = in.readUnsignedShort();
            if (n == 0xFFFF)
                return null;
            int[] a = new int[n];
            for (int k = 0; k < n; k++)
                a[k] = in.readInt();
            return a;
        }

        byte[] id() throws IOException {
            byte[] b = new byte[16];
            in.readFully(b);
            return b;
        }
    }

    /** An answer: header (length, type, the server's sUDID 0, the UDID of a V2 type) and the payload. */
    static class Writer {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        Writer(int type, byte[] udid) throws IOException {
            out.writeInt(0);
            out.writeShort(type);
            out.writeLong(0);
            if (udid != null)
                out.write(udid);
        }

        Writer s(String s) throws IOException {
            if (s == null) {
                out.writeShort(0xFFFF);
            } else {
                byte[] b = s.getBytes(StandardCharsets.UTF_8);
                out.writeShort(b.length);
                out.write(b);
            }
            return this;
        }

        Writer b(byte[] b) throws IOException {
            out.writeInt(b == null ? -1 : b.length);
            if (b != null)
                out.write(b);
            return this;
        }

        byte[] bytes() {
            byte[] b = bytes.toByteArray();
            int n = b.length;
            b[0] = (byte) (n >>> 24);
            b[1] = (byte) (n >>> 16);
            b[2] = (byte) (n >>> 8);
            b[3] = (byte) n;
            return b;
        }
    }

    private User user(byte[] udid) {
        return users.computeIfAbsent(key(udid), k -> new User());
    }

    private void handle(Connection c, Reader r) throws IOException {
        switch (r.type) {
            case 32: { // certify the device: one certified UDID per device, kept
                byte[] device = r.udid;
                String k = Arrays.equals(device, new byte[16]) ? Long.toString(r.sUDID) : key(device);
                byte[] cert = certified.get(k);
                if (cert == null) {
                    UUID u = UUID.randomUUID();
                    cert = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
                    certified.put(k, cert);
                }
                c.send(new Writer(37, cert).bytes());
                break;
            }
            case 38: { // credentials
                User u = user(r.udid);
                u.name = r.s();
                u.email = r.s();
                u.status = r.s();
                u.icon = r.b();
                u.vehicle = r.s();
                break;
            }
            case 39: { // membership of a group or track set
                int id = r.i(), status = r.i();
                String nickname = r.s();
                User u = user(r.udid);
                if (nickname != null)
                    u.nicknames.put(id, nickname);
                Group g = groups.get(id);
                if (g != null) {
                    if (status == 4)
                        g.memberStatus.remove(key(r.udid));
                    else
                        g.memberStatus.put(key(r.udid), status);
                }
                break;
            }
            case 42: { // the groups offered to this user
                Writer w = new Writer(43, null);
                w.out.writeShort(groups.size());
                for (Group g : groups.values()) {
                    w.out.writeInt(g.id);
                    w.out.writeInt(g.type);
                    w.out.writeLong(g.listCode);
                    w.out.writeBoolean(g.memberStatus.containsKey(key(r.udid)));
                }
                c.send(w.bytes());
                break;
            }
            case 47: { // a member's details
                int id = r.i();
                byte[] member = r.id();
                byte[] digest = r.id();
                User u = users.get(key(member));
                Writer w = new Writer(48, null);
                w.out.writeBoolean(u != null);
                if (u != null) {
                    w.out.write(member);
                    w.s(u.nicknames.getOrDefault(id, u.name)).s(u.status).s(u.vehicle);
                    w.b(u.icon != null && !Arrays.equals(digest, md5(u.icon)) ? u.icon : null);
                }
                c.send(w.bytes());
                break;
            }
            case 40: { // group details
                int id = r.i();
                byte[] digest = r.id();
                Group g = groups.get(id);
                Writer w = new Writer(41, null);
                w.out.writeInt(id);
                w.out.writeBoolean(g != null);
                if (g != null) {
                    w.out.writeInt(g.type);
                    w.out.writeLong(g.listCode);
                    w.out.writeInt(g.policy);
                    w.s(g.name).s(g.description).s(g.owner);
                    w.b(g.png != null && !Arrays.equals(digest, md5(g.png)) ? g.png : null);
                }
                c.send(w.bytes());
                break;
            }
            case 45: { // register for groups and tracks: their positions and times now, and as they change
                int[] ids = r.a();
                c.registered = ids != null ? ids : new int[0];
                c.send(positionsFor(c));
                c.send(timesFor(c));
                sendStatus();
                break;
            }
            case 44: { // a member's position
                int[] ids = r.a();
                Position p = new Position();
                p.udid = r.udid;
                p.ids = ids != null ? ids : new int[0];
                p.latitude = r.d();
                p.longitude = r.d();
                User u = user(r.udid);
                p.name = u.name;
                for (int id : p.ids)
                    if (u.nicknames.containsKey(id))
                        p.name = u.nicknames.get(id);
                positions.put(key(r.udid), p);
                for (Connection other : connections)
                    for (int id : p.ids)
                        if (other.isRegisteredFor(id)) {
                            other.send(positionsFor(other));
                            break;
                        }
                break;
            }
            case 35: { // a lap time on a track
                Lapped t = new Lapped();
                t.trackID = r.i();
                t.lapEnd = r.l();
                t.distance10 = r.l();
                t.vehicle = r.s();
                t.lapTime100 = r.l();
                t.name = r.s();
                r.l();
                t.udid = r.id();
                times.add(t);
                for (Connection other : connections)
                    if (other.isRegisteredFor(t.trackID))
                        other.send(timesFor(other));
                break;
            }
            case 6: { // alert on track: to the others on that track
                int trackID = r.i();
                for (Connection other : connections)
                    if (other != c && other.isRegisteredFor(trackID))
                        other.send(r.raw);
                break;
            }
            case 36: { // a challenge with its lap file; a code submitted again replaces its challenge
                Challenge ch = new Challenge();
                ch.trackID = r.i();
                ch.code = r.l();
                ch.listed = r.z();
                ch.lapTime100 = r.l();
                ch.realname = r.s();
                r.s();
                ch.lapFile = r.b();
                ch.owner = r.sUDID;
                ch.trackName = trackName(ch.lapFile);
                challenges.removeIf(o -> o.code == ch.code && o.trackID == ch.trackID);
                challenges.add(ch);
                break;
            }
            case 18: { // the challenges on these tracks: the listed ones and the requester's own
                int[] ids = r.a();
                List<Challenge> found = new ArrayList<>();
                for (Challenge ch : challenges)
                    if ((ch.listed || ch.owner == r.sUDID) && ids != null && Arrays.stream(ids).anyMatch(id -> id == ch.trackID))
                        found.add(ch);
                Writer w = new Writer(19, null);
                w.out.writeShort(found.size());
                for (Challenge ch : found) {
                    int rank = 1;
                    for (Challenge o : challenges)
                        if (o.trackID == ch.trackID && o.lapTime100 < ch.lapTime100)
                            rank++;
                    w.out.writeInt(ch.trackID);
                    w.out.writeInt(rank);
                    w.out.writeLong(ch.lapTime100);
                    w.out.writeLong(ch.owner);
                    w.out.writeLong(ch.code);
                    w.out.writeBoolean(ch.listed);
                    w.s(ch.realname).s(ch.trackName);
                }
                c.send(w.bytes());
                break;
            }
            case 20: { // one challenge by its track and code, with its lap file
                int trackID = r.i();
                long code = r.l();
                Challenge ch = challenges.stream().filter(o -> o.code == code && o.trackID == trackID).findFirst().orElse(null);
                Writer w = new Writer(21, null);
                w.out.writeBoolean(ch != null);
                if (ch != null)
                    w.s(ch.trackName).b(ch.lapFile);
                c.send(w.bytes());
                break;
            }
            case 22: { // its owner deletes a challenge
                int trackID = r.i();
                long code = r.l();
                challenges.removeIf(o -> o.code == code && o.trackID == trackID && o.owner == r.sUDID);
                break;
            }
            case 13: { // the tracks with drivers on them (all known tracks when not only the active ones)
                boolean activeOnly = r.z();
                Map<Integer, Integer> drivers = new LinkedHashMap<>();
                for (Connection other : connections)
                    for (int id : other.registered)
                        if (id < 4000 || id >= 5000)
                            drivers.merge(id, 1, Integer::sum);
                if (!activeOnly) {
                    for (Challenge ch : challenges)
                        drivers.putIfAbsent(ch.trackID, 0);
                    for (int id : tracks.keySet())
                        drivers.putIfAbsent(id, 0);
                }
                Writer w = new Writer(14, null);
                w.out.writeShort(drivers.size());
                for (Map.Entry<Integer, Integer> e : drivers.entrySet()) {
                    w.out.writeInt(e.getKey());
                    Track t = tracks.get(e.getKey());
                    w.out.writeBoolean(t != null && t.shape.length > 0);
                    w.out.writeInt(e.getValue());
                    w.s(t != null ? t.name : challenges.stream().filter(ch -> ch.trackID == e.getKey()).map(ch -> ch.trackName).findFirst().orElse(null));
                }
                c.send(w.bytes());
                break;
            }
            case 33: { // a vehicle to certify: a new one gets the next ID, a certified one keeps its ID and contributor
                int id = r.i();
                r.z();
                r.i();
                String fullname = r.s();
                r.s();
                byte[] file = r.b();
                Vehicle v = vehicles.get(id);
                if (v == null && file != null) {
                    v = new Vehicle();
                    v.id = vehicles.size() + 1;
                    v.contributor = key(r.udid);
                    vehicles.put(v.id, v);
                }
                if (v != null && file != null) {
                    v.file = file;
                    v.contributorName = v.contributor.equals(key(r.udid)) ? fullname : v.contributorName;
                    Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(vehicleElement(file));
                    while (m.find())
                        v.fields.put(m.group(1), m.group(2));
                }
                Writer w = new Writer(31, null);
                w.out.writeInt(v != null && file != null ? v.id : 0);
                w.out.writeBoolean(v != null && v.contributor.equals(key(r.udid)));
                c.send(w.bytes());
                break;
            }
            case 51: { // a certified vehicle by its ID
                Vehicle v = vehicles.get(r.i());
                Writer w = new Writer(52, null);
                w.out.writeBoolean(v != null);
                if (v != null)
                    w.b(v.file);
                c.send(w.bytes());
                break;
            }
            case 15: { // a track's shape
                Track t = tracks.get(r.i());
                Writer w = new Writer(16, null);
                w.out.writeInt(t != null ? t.id : 0);
                w.out.writeBoolean(t != null);
                if (t != null) {
                    w.out.writeInt(t.lengthMeters);
                    w.out.writeShort(t.shape.length / 2);
                    for (double d : t.shape)
                        w.out.writeDouble(d);
                }
                c.send(w.bytes());
                break;
            }
            case 53: { // the hall of fame of a track: its lapped times, filtered (group 0 or 65535: all) and sorted as asked
                int trackID = r.i(), limit = r.i(), groupID = r.i();
                boolean verifiedTime = r.z(), verifiedDistance = r.z(), namedOnly = r.z(), byLapTime = r.z();
                Track t = tracks.get(trackID);
                Group g = groups.get(groupID);
                List<Lapped> found = new ArrayList<>();
                for (Lapped l : times) {
                    String name = l.name != null ? l.name.trim() : "";
                    if (l.trackID != trackID || (namedOnly && (name.isEmpty() || name.equals("XXX")))
                        || (groupID != 0 && groupID != 65535 && (g == null || !g.memberStatus.containsKey(key(l.udid)))))
                        continue;
                    if (verifiedTime && t != null && (l.lapTime100 < t.minLapTime100 || (t.maxLapTime100 > 0 && l.lapTime100 > t.maxLapTime100)))
                        continue;
                    if (verifiedDistance && t != null && Math.abs(l.distance10 / 10.0 - t.lengthMeters) > t.lengthMeters * 0.05)
                        continue;
                    found.add(l);
                }
                found.sort(byLapTime ? (a, b) -> Long.compare(a.lapTime100, b.lapTime100) : (a, b) -> Long.compare(b.lapEnd, a.lapEnd));
                if (found.size() > limit)
                    found = found.subList(0, limit);
                Writer w = new Writer(11, null);
                w.out.writeShort(found.size());
                for (Lapped l : found) {
                    w.out.writeInt(1 + (int) found.stream().filter(o -> o.lapTime100 < l.lapTime100).count());
                    w.s(l.name);
                    w.out.writeLong(l.lapTime100);
                    w.out.writeLong(l.distance10);
                    w.out.writeLong(l.lapEnd);
                    w.s(l.vehicle);
                }
                c.send(w.bytes());
                break;
            }
            case 49: { // completions of a vehicle field from the certified vehicles of that type matching the fields set
                String[] names = { null, "make", "model", "style", "year", "country" };
                int field = r.i();
                String type = Integer.toString(r.i());
                String[] filter = { null, r.s(), r.s(), r.s(), r.s(), r.s() };
                LinkedHashSet<String> values = new LinkedHashSet<>();
                int matching = 0;
                for (Vehicle v : vehicles.values()) {
                    boolean match = type.equals(v.fields.get("type"));
                    for (int k = 1; k <= 5 && match; k++)
                        match = filter[k] == null || filter[k].equalsIgnoreCase(v.fields.get(names[k]));
                    if (!match)
                        continue;
                    matching++;
                    String value = field == 6 ? v.id + (v.contributorName != null && !v.contributorName.isEmpty() ? ":" + v.contributorName : "")
                        : field >= 1 && field <= 5 ? v.fields.get(names[field]) : null;
                    if (value != null && !value.isEmpty() && !(field == 4 && value.equals("0")))
                        values.add(value);
                }
                Writer w = new Writer(50, null);
                w.out.writeInt(field);
                w.out.writeInt(matching);
                w.out.writeShort(values.size());
                for (String value : values)
                    w.s(value);
                c.send(w.bytes());
                break;
            }
            default:
                break;
        }
    }

    /** The server's status to every device: how many are online. */
    private void sendStatus() {
        try {
            byte[] status = new Writer(5, null).s(connections.size() + " online").bytes();
            for (Connection c : connections)
                c.send(status);
        } catch (IOException e) {
        }
    }

    private byte[] positionsFor(Connection c) throws IOException {
        List<Position> found = new ArrayList<>();
        for (Position p : positions.values())
            for (int id : p.ids)
                if (c.isRegisteredFor(id)) {
                    found.add(p);
                    break;
                }
        Writer w = new Writer(46, null);
        w.out.writeShort(found.size());
        for (Position p : found) {
            int id = Arrays.stream(p.ids).filter(c::isRegisteredFor).findFirst().getAsInt();
            w.out.write(p.udid);
            w.s(p.name);
            w.out.writeInt(id);
            w.out.writeDouble(p.latitude);
            w.out.writeDouble(p.longitude);
            w.out.writeInt(0);
        }
        return w.bytes();
    }

    private byte[] timesFor(Connection c) throws IOException {
        List<Lapped> found = new ArrayList<>();
        for (Lapped t : times)
            if (c.isRegisteredFor(t.trackID))
                found.add(t);
        Writer w = new Writer(4, null);
        w.out.writeShort(found.size());
        for (Lapped t : found) {
            w.out.write(t.udid);
            w.s(t.name);
            w.out.writeLong(t.lapTime100);
        }
        return w.bytes();
    }

    /** The track named in a lap file (the app's XML lap file, gzipped or not); "" when none. */
    private static String trackName(byte[] lapFile) {
        Matcher m = Pattern.compile(" track=\"([^\"]*)\"").matcher(text(lapFile));
        return m.find() ? m.group(1) : "";
    }

    /** The first vehicle element of a vehicle file (gzipped or not); "" when none. */
    private static String vehicleElement(byte[] vehicleFile) {
        Matcher m = Pattern.compile("<vehicle [^>]*>").matcher(text(vehicleFile));
        return m.find() ? m.group() : "";
    }

    /** A file's text (gzipped or not); "" when there is none. */
    private static String text(byte[] file) {
        if (file == null)
            return "";
        try {
            InputStream in = new ByteArrayInputStream(file);
            if (file.length > 2 && (file[0] & 0xff) == 0x1f && (file[1] & 0xff) == 0x8b)
                in = new GZIPInputStream(in);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static byte[] md5(byte[] data) {
        try {
            return java.security.MessageDigest.getInstance("MD5").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
