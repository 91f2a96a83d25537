/*
 * Stand-in for the app's backend (not to be had): the state that backend keeps for one installation.
 * Accounts with their settings, mail folders and messages, social users and posts, voicemail,
 * add-on purchases, the offered update and the splash image. Requests (Protocol) and tests change
 * it through these methods; a change that the app must learn of is told to the listener, which
 * StandinServer turns into server pushes.
 */
package server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class Store {
    /** Folders the server keeps per account. */
    public static final int INBOX = 0, SENT = 1, TRASH = 3;
    /** Account types (msgType column of the app): mail, Facebook messages/feed, Twitter messages/timeline, voicemail. */
    public static final int MAIL = 1, FACEBOOK = 6, TWITTER = 5, VOICEMAIL = 4;

    public interface Listener {
        void mailAdded(long accountId, List<Message> messages);

        void accountsChanged();
    }

    public static final class Account {
        public long id;
        public String name, address, label, password = "", displayName = "", signature = "", description = "";
        public int licType = 1, protocol = 1, contactType, type = MAIL, status = 3;
        public boolean valid = true, cached;
        public byte[] picture;
        public long userId;
        public final Set<Long> following = new HashSet<>();
        // notification settings (23 / 30): on, from hour 0 till 24, every weekday (bits 1 Sunday .. 64 Saturday)
        public boolean syncEnabled = true, autoSave = true, secure = true, verified = true, pushFlag;
        public int port = 0, timeout = 24, maxSize = 1, bits = 127;
        // account settings (122 / 120)
        public String subject = "", sender = "", folderName = "", accountName = "", email = "";
        public int accountType = 1;
        public boolean starred, unread, draft;
        public int sortOrder, position;
    }

    public static final class Attachment {
        public int id;
        public String name, contentType;
        public byte[] data;
    }

    public static final class Message {
        public int number, flagsVersion;
        public long account, date;
        public int folder;
        public String fromName, fromAddress, toName, toAddress, ccAddress = "", subject, body;
        public boolean read, important;
        public final List<Attachment> attachments = new ArrayList<>();
    }

    public static final class User {
        public long id;
        public String screenName, name, location, description = "";
    }

    public static final class Post {
        public long id, account, user, date, inReplyTo;
        public String text, kind = "status";
        public int likes;
        public boolean liked, favorited, read;
        public final List<Post> comments = new ArrayList<>();
    }

    public static final class Provider {
        public int id, sortOrder, serverType, clientMode;
        public String title, subtitle;
        public String[] domains;
    }

    public Listener listener;
    public final Map<Long, Account> accounts = new LinkedHashMap<>();
    public final List<Message> messages = new ArrayList<>();
    public final Map<Long, User> users = new LinkedHashMap<>();
    public final List<Post> posts = new ArrayList<>();
    public final List<Provider> providers = new ArrayList<>();
    /** Third-party sign-ups started (86/94/135) and not yet authorised: token to account type. */
    public final Map<String, Integer> pendingAuthorisations = new LinkedHashMap<>();
    // add-ons 1 MoreMail, 2 MoreMail Business; a cancelled one runs on until its expiry
    public final boolean[] addonBought = new boolean[3], addonCancelled = new boolean[3], paymentAuthorised = new boolean[3];
    public boolean cancelAuthorised;
    public long[] addonExpiry = new long[3];
    // offered update
    public float updateVersion;
    public int updateCode;
    /** A mailbox prepared for this installation (offered with the init until the wizard adds it), and its id. */
    public String preparedAddress;
    public int preparedId;
    /** Features the init turns on (the app offers their screens and rows only then). */
    public boolean unifiedInbox = true, facebook = true, twitter = true, socialInbox = true, whitelist, favorites = true,
            voicemail = true, dynamicSplash = true;
    /** A hosted-Exchange offer sent with the init (its provider flag), shown as a row of the accounts overview; none when null. */
    public Provider hostedExchange;
    /** Most accounts one installation may hold (sent with the init). */
    public int maxAccounts = 10;
    /** Mailboxes the mail providers know, address to password: the wizard refuses another password (211). */
    public final Map<String, String> mailboxPasswords = new LinkedHashMap<>();
    /**
     * Privacy consent: while privacyCheck is set, an init whose consent bits lack a required entry's
     * bit is answered 109 with privacyText and the entries (text, required, bit); privacyConsent is
     * the bits the app sent last.
     */
    public boolean privacyCheck;
    public String privacyText = "<b>Privacy</b>: please agree to the terms.";
    public String[] privacyEntries = {"I agree to the terms of use", "Send anonymous usage statistics"};
    public boolean[] privacyRequired = {true, false};
    public int privacyConsent;
    public String updateUrl, updateNotes;
    // dynamic splash image
    public int splashColor = 0x2266AA, splashVersion = 1;
    public int pushChannel = 1;
    public boolean pushChannelEnabled = true, pushSound = true, pushVibrate = true;
    public String installationId = "", pushToken;
    private int nextNumber = 1, nextAttachment = 1;
    private long nextAccount = 1001, nextPost = 5001;

    // ----- accounts

    public synchronized Account addAccount(long id, String name, String address, int type, String label) {
        Account a = new Account();
        a.id = id > 0 ? id : nextAccount;
        nextAccount = Math.max(nextAccount, a.id + 1);
        a.name = name;
        a.address = address;
        a.type = type;
        a.label = label;
        a.folderName = address;
        a.accountName = name;
        a.email = address;
        a.displayName = name;
        if (type == FACEBOOK || type == TWITTER || type == 2 || type == 3) {
            User u = addUser(0, address, name, "");
            a.userId = u.id;
        }
        accounts.put(a.id, a);
        return a;
    }

    public synchronized boolean removeAccount(long id) {
        if (accounts.remove(id) == null)
            return false;
        messages.removeIf(m -> m.account == id);
        posts.removeIf(p -> p.account == id);
        return true;
    }

    public synchronized Account accountByAddress(String address) {
        for (Account a : accounts.values())
            if (a.address != null && a.address.equalsIgnoreCase(address))
                return a;
        return null;
    }

    /** Completes a pending third-party sign-up, as the provider's browser login would, and tells the app. */
    public Account authorise(String token) {
        Account a = complete(token);
        if (a != null)
            accountsChanged();
        return a;
    }

    /**
     * Turns a pending third-party sign-up into accounts: a Facebook or Twitter login gives a messages
     * account (type 2 or 3) followed by its feed account (6 or 5), which the wizard looks for in that order.
     */
    synchronized Account complete(String token) {
        Integer type = pendingAuthorisations.remove(token);
        if (type == null)
            return null;
        String tag = type == FACEBOOK ? "facebook" : type == TWITTER ? "twitter" : "custom";
        String name = "user" + nextAccount, label = Character.toUpperCase(tag.charAt(0)) + tag.substring(1);
        if (type == 0)
            return addAccount(0, name, name + "@" + tag + ".standin.test", MAIL, label);
        Account messages = addAccount(0, name, name, type == FACEBOOK ? 2 : 3, label);
        Account feed = addAccount(0, name, name, type, label);
        users.remove(feed.userId);
        feed.userId = messages.userId;
        return feed;
    }

    // ----- mail

    public synchronized Message addMail(long account, int folder, String fromName, String fromAddress, String toName,
                                        String toAddress, String subject, String body, long date) {
        Message m = new Message();
        m.number = nextNumber++;
        m.account = account;
        m.folder = folder;
        m.fromName = fromName;
        m.fromAddress = fromAddress;
        m.toName = toName;
        m.toAddress = toAddress;
        m.subject = subject;
        m.body = body;
        m.date = date;
        m.read = folder != INBOX;
        messages.add(m);
        return m;
    }

    public synchronized Attachment addAttachment(Message m, String name, String contentType, byte[] data) {
        Attachment a = new Attachment();
        a.id = nextAttachment++;
        a.name = name;
        a.contentType = contentType;
        a.data = data;
        m.attachments.add(a);
        return a;
    }

    public synchronized Message addVoicemail(long account, String caller, int seconds, long date) {
        Account a = accounts.get(account);
        Message m = addMail(account, INBOX, caller, caller, a == null ? "" : a.name, a == null ? "" : a.address,
                "Voicemail " + caller, "Voicemail from " + caller + ", " + seconds + " s", date);
        // named by its number and time, as a voicemail system names its recordings
        addAttachment(m, String.format("voicemail-%d-%tY%<tm%<td-%<tH%<tM%<tS.wav", m.number, date), "audio/wav", wav(seconds));
        return m;
    }

    /** New mail arrives in the account's inbox from outside; the app is told by a push. */
    public Message receive(long account, String fromName, String fromAddress, String subject, String body) {
        Message m;
        synchronized (this) {
            Account a = accounts.get(account);
            m = addMail(account, INBOX, fromName, fromAddress, a.name, a.address, subject, body, System.currentTimeMillis());
        }
        announce(account, java.util.Collections.singletonList(m));
        return m;
    }

    /** Tells the listener of new inbox mail, so that connected clients get a push. */
    public void announce(long account, List<Message> added) {
        Listener l = listener;
        if (l != null && !added.isEmpty())
            l.mailAdded(account, added);
    }

    public void accountsChanged() {
        Listener l = listener;
        if (l != null)
            l.accountsChanged();
    }

    public synchronized Message message(int number) {
        for (Message m : messages)
            if (m.number == number)
                return m;
        return null;
    }

    public synchronized List<Message> folder(long account, int folder) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages)
            if (m.account == account && m.folder == folder)
                list.add(m);
        return list;
    }

    public synchronized void setFlags(Message m, boolean read, boolean important) {
        if (m.read != read || m.important != important) {
            m.read = read;
            m.important = important;
            m.flagsVersion++;
        }
    }

    /** Moves a message to the trash (a message already there is removed for good). */
    public synchronized void delete(Message m) {
        if (m.folder == TRASH)
            messages.remove(m);
        m.folder = TRASH;
        m.flagsVersion++;
    }

    /** Whether the add-on runs: bought, and not cancelled or not yet past its expiry. */
    public synchronized boolean addonRunning(int addon) {
        return addonBought[addon] && (!addonCancelled[addon] || addonExpiry[addon] > System.currentTimeMillis());
    }

    // ----- social

    public synchronized User addUser(long id, String screenName, String name, String location) {
        User u = new User();
        u.id = id > 0 ? id : nextPost++;
        nextPost = Math.max(nextPost, u.id + 1);
        u.screenName = screenName;
        u.name = name;
        u.location = location;
        users.put(u.id, u);
        return u;
    }

    public synchronized User userByName(String screenName) {
        for (User u : users.values())
            if (u.screenName.equalsIgnoreCase(screenName) || String.valueOf(u.id).equals(screenName))
                return u;
        return null;
    }

    public synchronized Post addPost(long account, long user, String text, long date, long inReplyTo) {
        Post p = new Post();
        p.id = nextPost++;
        p.account = account;
        p.user = user;
        p.text = text;
        p.date = date;
        p.inReplyTo = inReplyTo;
        Post parent = inReplyTo > 0 ? post(inReplyTo) : null;
        if (parent != null && accounts.get(account) != null && accounts.get(account).type == FACEBOOK)
            parent.comments.add(p);
        else
            posts.add(0, p);
        return p;
    }

    public synchronized Post post(long id) {
        for (Post p : posts) {
            if (p.id == id)
                return p;
            for (Post c : p.comments)
                if (c.id == id)
                    return c;
        }
        return null;
    }

    // ----- seed

    /**
     * Reads a seed file: one record a line, fields split by '|', '#' starts a comment. Dates are
     * minutes before now. Records: account|id|name|address|type|label, user|id|screen|name|location,
     * mail|account|fromName|fromAddress|subject|minutesAgo|body, attach|name|contentType|text (to
     * the last mail; an image/png text is the colour of a generated picture), voicemail|account|
     * caller|seconds|minutesAgo, post|account|userId|minutesAgo|text, provider|id|serverType|title|
     * subtitle|domain,domain, update|version|code|url|notes.
     */
    public synchronized void load(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        Message last = null;
        for (String line; (line = r.readLine()) != null; ) {
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "account":
                    addAccount(Long.parseLong(f[1]), f[2], f[3], Integer.parseInt(f[4]), f[5]);
                    break;
                case "user":
                    addUser(Long.parseLong(f[1]), f[2], f[3], f[4]);
                    break;
                case "mail": {
                    Account a = accounts.get(Long.parseLong(f[1]));
                    last = addMail(a.id, INBOX, f[2], f[3], a.name, a.address, f[4],
                            f[6].replace("\\n", "\n"), now - Long.parseLong(f[5]) * 60000);
                    break;
                }
                case "attach":
                    addAttachment(last, f[1], f[2], f[2].equals("image/png")
                            ? png(64, 64, Integer.parseInt(f[3], 16)) : f[3].replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
                    break;
                case "voicemail":
                    addVoicemail(Long.parseLong(f[1]), f[2], Integer.parseInt(f[3]), now - Long.parseLong(f[4]) * 60000);
                    break;
                case "post":
                    addPost(Long.parseLong(f[1]), Long.parseLong(f[2]), f[4], now - Long.parseLong(f[3]) * 60000, 0);
                    break;
                case "provider": {
                    Provider p = new Provider();
                    p.id = Integer.parseInt(f[1]);
                    p.sortOrder = providers.size();
                    p.serverType = Integer.parseInt(f[2]);
                    p.title = f[3];
                    p.subtitle = f[4];
                    p.domains = f[5].isEmpty() ? new String[0] : f[5].split(",");
                    providers.add(p);
                    break;
                }
                case "update":
                    updateVersion = Float.parseFloat(f[1]);
                    updateCode = Integer.parseInt(f[2]);
                    updateUrl = f[3];
                    updateNotes = f[4];
                    break;
                default:
                    throw new IOException("unknown seed record: " + line);
            }
        }
    }

    // ----- media made by code

    /** A mono 8 kHz 16-bit PCM WAV: alternating 440/660 Hz tones with short pauses. */
    public static byte[] wav(int seconds) {
        int rate = 8000, samples = rate * seconds;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(44 + samples * 2);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            for (int i = 0; i < samples; i++) {
                int part = i / (rate / 4);
                double hz = part % 2 == 0 ? 440 : 660;
                boolean pause = i % (rate / 4) > rate / 5;
                short v = pause ? 0 : (short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000);
                out.writeShort(Short.reverseBytes(v));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** A w x h RGB PNG: a vertical gradient from the given colour to a lighter shade. */
    public static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + w * 3];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++)
                        for (int c = 0; c < 3; c++) {
                            int v = (rgb >> (16 - 8 * c)) & 0xFF;
                            row[1 + x * 3 + c] = (byte) (v + (255 - v) * y / Math.max(1, 2 * h));
                        }
                    z.write(row);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
