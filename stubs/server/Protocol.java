/*
 * Stand-in for the app's backend (not to be had): answers the application requests of app/request.
 * Each handler reads the payload the request class writes in its write hook and writes the reply its
 * read hook reads; the return value is the status, sent as the reply frame's type. Works on the
 * Store, and turns the Store's changes into pushes (55 new mail, 58 account sync, 50 upload done,
 * 56/57 social post results).
 */
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.io.DataStream;
import server.Store.Account;
import server.Store.Attachment;
import server.Store.Message;
import server.Store.Post;
import server.Store.User;

final class Protocol implements Store.Listener {
    static final int OK = 100, GONE = 217, NO_ACCOUNT = 207, INVALID = 205, BAD_ATTACHMENT = 221,
            FAILED = 200, NOT_AUTHORISED = 233, ALREADY_BOUGHT = 234, INVALID_MAIL = 216, EXISTS = 218,
            WRONG_PASSWORD = 211, PRIVACY = 109, NEED_SERVER = 102, NEED_LOGIN = 103;
    /** An inline body fetch gets at most this many characters of the body, with its total size; the rest comes as a stream. */
    static final int INLINE_BODY = 16384;

    private final StandinServer server;
    private final Store store;
    /** Sent mails whose attachments are still being uploaded (an attachment's id is its upload id). */
    private final List<Message> awaitingUploads = new ArrayList<>();
    /** Social posts whose media upload (named by the post id) is awaited. */
    private final Map<String, Post> awaitingMedia = new HashMap<>();

    Protocol(StandinServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    int handle(StandinServer.Conn c, int op, DataStream in, DataStream out) throws IOException {
        synchronized (store) {
            switch (op) {
                case 136: return init(in, out);
                case 119: return accountList(out);
                case 134: return providers(out);
                case 133: store.pushToken = in.readString(); return OK;
                case 23: case 122: case 30: case 120: return settings(op, in, out);
                case 116: return picture(in, out);
                case 10: return store.removeAccount(in.readLong()) ? OK : NO_ACCOUNT;
                case 71:
                    out.writeString("");
                    out.writeInt(store.pushChannel);
                    out.writeBoolean(store.pushChannelEnabled);
                    out.writeBoolean(store.pushSound);
                    out.writeBoolean(store.pushVibrate);
                    return OK;
                case 72: store.pushChannel = in.readInt(); return OK;
                case 96: return refresh(in, out);
                case 63: return fetch(c, in, out);
                case 12: return preview(in, out);
                case 112: return download(c, in);
                case 22: return send(in, out);
                case 100: return folderState(in, out);
                case 75: return delete(in);
                case 118: return wizard(in, out);
                case 121: return wizardResult(in);
                case 135: case 86: case 94: return thirdParty(op, in, out);
                case 88: return buy(in, out);
                case 89: return cancelAddon(in, out);
                case 93: return update(in, out);
                case 98: return splash(c, in, out);
                case 104: return icon(in, out);
                case 99: case 137: return OK;
                default: return social(op, in, out);
            }
        }
    }

    // ----- start-up and accounts

    private int init(DataStream in, DataStream out) throws IOException {
        String id = in.readString();
        store.installationId = id == null || id.isEmpty() ? (store.installationId.isEmpty()
                ? "standin-" + UUID.randomUUID() : store.installationId) : id;
        // device id, version, build, client type, flavour, language, country, 50009, push token, 0, banner clicks
        in.readString();
        in.readFloat();
        in.readInt();
        in.readString();
        in.readInt();
        in.readString();
        in.readString();
        in.readInt();
        store.pushToken = in.readString();
        in.readInt();
        in.readInt();
        store.privacyConsent = in.readInt();
        boolean consented = true;
        for (int i = 0; i < store.privacyEntries.length; i++)
            consented &= !store.privacyRequired[i] || (store.privacyConsent & 1 << i) != 0;
        if (store.privacyCheck && !consented) {
            out.writeString("privacy");
            out.writeString(store.privacyText);
            out.writeInt(store.privacyEntries.length);
            for (int i = 0; i < store.privacyEntries.length; i++) {
                out.writeString(store.privacyEntries[i]);
                out.writeBoolean(store.privacyRequired[i]);
                out.writeInt(1 << i);
            }
            return PRIVACY;
        }
        out.writeString("OK");
        out.writeString(store.installationId);
        out.writeBoolean(false);
        out.writeInt(0);
        out.writeBoolean(false);
        accounts(out, true);
        out.writeBoolean(store.preparedAddress != null);
        if (store.preparedAddress != null) {
            out.writeInt(store.preparedId);
            out.writeString(store.preparedAddress);
        }
        out.writeLong(System.currentTimeMillis());
        out.writeInt(store.maxAccounts);
        out.writeInt(1);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeInt(0);
        out.writeBoolean(false);
        bools(out, store.dynamicSplash, false, false, true);
        for (int addon = 1; addon <= 2; addon++) {
            if (addon == 1)
                out.writeInt(1);
            boolean running = store.addonRunning(addon);
            bools(out, running, false, running, running && store.addonCancelled[addon]);
            out.writeLong(store.addonExpiry[addon]);
            out.writeInt(1);
            out.writeString("at.meldalin.mobilemail.addon" + addon);
            out.writeString(addon == 1 ? "MoreMail" : "MoreMail Business");
            out.writeString(addon == 1 ? "1.99" : "4.99");
            out.writeBoolean(false);
        }
        // unified inbox, debug, Facebook messages and feed, Twitter messages and timeline, social inbox, whitelist, favourites, voicemail
        bools(out, false, store.unifiedInbox, false, store.facebook, store.facebook, store.twitter, store.twitter, store.socialInbox,
                store.whitelist, store.favorites, store.voicemail);
        bools(out, false);
        out.writeString("");
        out.writeString("");
        bools(out, false, false, false, false, false, false, false);
        out.writeString("");
        out.writeString("");
        out.writeInt(0);
        out.writeInt(0);
        bools(out, false);
        Store.Provider hosted = store.hostedExchange;
        out.writeInt(hosted == null ? 0 : 1);
        if (hosted != null) {
            out.writeLong(hosted.id);
            out.writeString(hosted.title);
            out.writeInt(hosted.serverType);
            out.writeInt(hosted.clientMode);
            // name, heading, caption, note, subtitle, description, info text, logo url, button text, link url
            for (String s : new String[]{hosted.title, hosted.title, hosted.subtitle, null, hosted.subtitle, null, null, null, null, null})
                out.writeString(s);
            bools(out, false, false);
            out.writeString(null);
            bools(out, false, false);
            out.writeString(null);
        }
        out.writeBoolean(false);
        return OK;
    }

    private int accountList(DataStream out) throws IOException {
        // a sign-up started in the browser (86/94/135) is completed by the time the app polls
        for (String token : new ArrayList<>(store.pendingAuthorisations.keySet()))
            store.complete(token);
        out.writeString("");
        accounts(out, true);
        return OK;
    }

    private void accounts(DataStream out, boolean full) throws IOException {
        out.writeInt(store.accounts.size());
        for (Account a : store.accounts.values())
            account(out, a, full);
    }

    /** The account record of 136/119 (full) or of the wizard's 118 reply. */
    private static void account(DataStream out, Account a, boolean full) throws IOException {
        out.writeLong(a.id);
        out.writeString(a.name);
        out.writeString(a.address);
        out.writeInt(a.licType);
        out.writeInt(a.protocol);
        out.writeInt(a.contactType);
        out.writeInt(a.type);
        out.writeBoolean(a.valid);
        if (!full) {
            out.writeString(a.signature);
            return;
        }
        out.writeInt(a.status);
        out.writeString(a.label);
        out.writeBoolean(a.cached);
    }

    private int providers(DataStream out) throws IOException {
        out.writeInt(store.providers.size());
        for (Store.Provider p : store.providers) {
            out.writeInt(p.id);
            out.writeInt(p.sortOrder);
            out.writeInt(p.domains.length);
            for (String d : p.domains)
                out.writeString(d);
            out.writeInt(p.serverType);
            out.writeInt(p.clientMode);
            out.writeBoolean(true);
            bytes(out, Store.png(48, 48, 0x3355AA + p.id * 0x1F2F3F));
            StringBuilder key = new StringBuilder();
            for (byte b : logoKey(p.id))
                key.append(String.format("%02x", b));
            for (String s : new String[]{p.title, p.subtitle, p.title + " " + p.subtitle, "", key.toString(), null, null})
                out.writeString(s);
            bools(out, false, false, true);
        }
        return OK;
    }

    private int settings(int op, DataStream in, DataStream out) throws IOException {
        Account a = store.accounts.get(in.readLong());
        if (a == null) {
            out.writeString("unknown account");
            return NO_ACCOUNT;
        }
        if (op == 30) {
            a.syncEnabled = in.readBoolean();
            a.autoSave = in.readBoolean();
            a.port = in.readInt();
            a.timeout = in.readInt();
            a.maxSize = in.readInt();
            a.bits = in.readInt();
            a.secure = in.readBoolean();
            a.verified = in.readBoolean();
            a.pushFlag = in.readBoolean();
            out.writeString("");
            out.writeBoolean(true);
        } else if (op == 120) {
            a.name = in.readString();
            a.displayName = in.readString();
            a.folderName = in.readString();
            a.password = in.readString();
            a.email = in.readString();
            a.protocol = in.readInt();
            a.subject = in.readString();
            a.accountType = in.readInt();
            a.starred = in.readBoolean();
            a.signature = in.readString();
            a.unread = in.readBoolean();
            a.draft = in.readBoolean();
            a.sortOrder = in.readInt();
            a.position = in.readInt();
            out.writeString("");
        } else if (op == 23) {
            out.writeString("");
            out.writeLong(a.id);
            bools(out, a.syncEnabled, a.autoSave);
            out.writeInt(a.port);
            out.writeInt(a.timeout);
            out.writeInt(a.maxSize);
            out.writeInt(a.bits);
            bools(out, a.secure, a.verified);
        } else {
            out.writeString("");
            out.writeLong(a.id);
            // name, name shown to recipients, address, password, user name, protocol, server (the wizard's)
            for (String s : new String[]{a.name, a.displayName, a.folderName, a.password, a.email})
                out.writeString(s);
            out.writeInt(a.protocol);
            out.writeString(a.subject);
            out.writeInt(a.accountType);
            out.writeBoolean(a.starred);
            out.writeString(a.signature);
            bools(out, a.unread, a.draft);
            out.writeInt(a.sortOrder);
            out.writeInt(a.position);
        }
        return OK;
    }

    private int picture(DataStream in, DataStream out) throws IOException {
        Account a = store.accounts.get(in.readLong());
        byte[] sent = in.readBytes();
        int w = in.readInt(), h = in.readInt();
        if (a == null)
            return NO_ACCOUNT;
        if (sent.length > 0)
            a.picture = sent;
        byte[] image = a.picture != null ? a.picture : Store.png(Math.max(1, w), Math.max(1, h), color(a.address));
        bytes(out, image);
        bytes(out, image);
        return OK;
    }

    private int wizard(DataStream in, DataStream out) throws IOException {
        int wizardType = in.readInt();
        in.readString();
        in.readString();
        String address = in.readString();
        String password = "", login = address, server = "";
        int accountType = 1, protocol = 1, prepared = -1;
        if (wizardType == 1) {
            in.readInt();
        } else {
            password = in.readString();
            accountType = in.readInt();
            if (accountType == 2 || accountType == 3)
                login = in.readString();
            if (accountType == 3)
                server = in.readString();
            protocol = in.readInt();
            in.readInt();
            prepared = in.readInt();
        }
        int status;
        Account a = null;
        if (address == null || !address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            status = INVALID_MAIL;
        } else if (store.accountByAddress(address) != null) {
            status = EXISTS;
        } else if (wizardType == 0 && !provided(address) && (server == null || server.isEmpty())) {
            status = NEED_SERVER; // no provider holds the domain: user name, server and protocol
        } else if (wizardType == 0 && !provided(address) && (login == null || login.isEmpty())) {
            status = NEED_LOGIN;
        } else if (wizardType == 0 && (password == null || password.isEmpty()
                || store.mailboxPasswords.containsKey(address) && !store.mailboxPasswords.get(address).equals(password))) {
            status = WRONG_PASSWORD;
        } else {
            // the prepared mailbox becomes the account under the id it was offered with
            boolean isPrepared = prepared != -1 && prepared == store.preparedId && address.equalsIgnoreCase(store.preparedAddress);
            if (isPrepared)
                store.preparedAddress = null;
            a = store.addAccount(isPrepared ? prepared : 0, address.substring(0, address.indexOf('@')), address, Store.MAIL,
                    address.substring(address.indexOf('@') + 1));
            a.password = password;
            a.email = login;
            a.protocol = protocol;
            a.accountType = accountType;
            a.subject = server == null ? "" : server;
            status = OK;
        }
        out.writeString(status == OK ? "" : status == WRONG_PASSWORD ? "login refused" : address);
        if (a != null)
            account(out, a, false);
        // for wizard type 0 the client reads a trailing account type after statuses other than these;
        // type 3 has it send user name and server with the next try
        if (wizardType == 0 && status != EXISTS && status != INVALID_MAIL)
            out.writeInt(status == NEED_SERVER || status == NEED_LOGIN ? 3 : accountType);
        return status;
    }

    /** Whether a provider the server holds serves the address's domain. */
    private boolean provided(String address) {
        String domain = address.substring(address.indexOf('@') + 1);
        for (Store.Provider p : store.providers)
            for (String d : p.domains)
                if (d.equalsIgnoreCase(domain))
                    return true;
        return false;
    }

    private int wizardResult(DataStream in) throws IOException {
        Account a = store.accounts.get(in.readLong());
        if (a == null)
            return NO_ACCOUNT;
        a.description = in.readString();
        String displayName = in.readString(), signature = in.readString();
        if (displayName != null)
            a.displayName = displayName;
        if (signature != null)
            a.signature = signature;
        if (a.description != null && !a.description.isEmpty())
            a.label = a.description;
        return OK;
    }

    /** Starts a browser sign-up: 135 custom, 86 Facebook, 94 Twitter. The reply names the start URL. */
    private int thirdParty(int op, DataStream in, DataStream out) throws IOException {
        int type = op == 86 ? Store.FACEBOOK : op == 94 ? Store.TWITTER : 0;
        String token = UUID.randomUUID().toString();
        store.pendingAuthorisations.put(token, type);
        String url = "https://auth.standin.test/" + (type == 0 ? "custom" : op == 86 ? "facebook" : "twitter")
                + "?token=" + token;
        if (op == 135) {
            out.writeString(url);
            return OK;
        }
        in.readBoolean();
        in.readBoolean();
        out.writeString(url);
        for (String s : op == 86 ? new String[]{"market://details?id=com.facebook.katana", "com.facebook.katana",
                "com.facebook.katana.LoginActivity", "facebook"} : new String[]{token, "", "", ""})
            out.writeString(s);
        out.writeInt(1);
        out.writeString(op == 86 ? "publish_actions" : "read_write");
        return OK;
    }

    // ----- mail

    private int refresh(DataStream in, DataStream out) throws IOException {
        Account a = store.accounts.get(in.readLong());
        int n = in.readInt();
        Map<Integer, Integer> known = new HashMap<>();
        for (int i = 0; i < n; i++)
            known.put(in.readInt(), readShort(in));
        if (a == null)
            return NO_ACCOUNT;
        List<Message> inbox = store.folder(a.id, Store.INBOX);
        List<Integer> gone = new ArrayList<>(known.keySet());
        List<Message> changed = new ArrayList<>(), added = new ArrayList<>();
        for (Message m : inbox) {
            gone.remove(Integer.valueOf(m.number));
            Integer version = known.get(m.number);
            if (version == null)
                added.add(m);
            else if ((version & 4) != 0)
                // the client's own marks (BusinessLogic.updateFlags): bit 2 set, bit 0 read, bit 1 favourite
                store.setFlags(m, (version & 1) != 0, (version & 2) != 0);
            else if (version != m.flagsVersion)
                changed.add(m);
        }
        out.writeInt(a.status);
        folderState(out, inbox, gone, changed, added);
        return OK;
    }

    /** RefreshData of 96 and of the 55 push. */
    private static void folderState(DataStream out, List<Message> inbox, List<Integer> gone, List<Message> changed,
                                    List<Message> added) throws IOException {
        out.writeInt(2);
        out.writeInt(gone.size());
        out.writeInt(changed.size());
        out.writeInt(added.size());
        out.writeInt((int) inbox.stream().filter(m -> !m.read).count());
        for (int number : gone)
            out.writeInt(number);
        for (Message m : changed) {
            out.writeInt(m.number);
            out.writeLong(m.date);
            out.writeInt(flags(m));
            out.writeInt(1 | (m.important ? 2 : 0));
        }
        for (Message m : added) {
            out.writeInt(m.number);
            bytes(out, ("<" + m.number + "." + m.account + "@standin.test>").getBytes(StandardCharsets.UTF_8));
            bytes(out, Arrays.copyOf(sha(m.subject + m.date), 8));
            out.writeLong(m.date);
            out.writeInt(flags(m));
            out.writeInt(1 | (m.important ? 2 : 0));
            out.writeLong(m.number);
            for (int i = 0; i < 4; i++)
                out.writeString("");
            out.writeString(m.fromName);
            out.writeString(m.body.length() > 100 ? m.body.substring(0, 100) : m.body);
            out.writeString(m.subject);
        }
    }

    private static int flags(Message m) {
        return (m.read ? 1 : 0) | (m.attachments.isEmpty() ? 0 : 2);
    }

    private int fetch(StandinServer.Conn c, DataStream in, DataStream out) throws IOException {
        in.readLong();
        Message m = store.message(in.readInt());
        int flags = in.readByte();
        boolean headersOnly = (flags & 4) == 0;
        int offset = headersOnly ? 0 : in.readInt();
        int streamId = (flags & 8) != 0 ? in.readInt() : -1;
        if (m == null || m.folder == Store.TRASH)
            return GONE;
        String rest = m.body.substring(Math.min(Math.max(offset, 0), m.body.length()));
        // inline: the first part (the app offers to load the rest); a stream: all from the offset
        byte[] body = (streamId == -1 ? rest.substring(0, Math.min(rest.length(), INLINE_BODY)) : rest).getBytes(StandardCharsets.UTF_8);
        out.writeInt(m.number);
        if (!headersOnly)
            // in characters, as the client measures bodies (the offset it sends, its remaining size)
            out.writeInt(m.body.length());
        out.writeInt(1);
        out.writeString(m.fromName);
        out.writeString(m.fromAddress);
        String[] names = m.toName.split(";"), addresses = m.toAddress.split(";");
        out.writeInt(addresses.length);
        for (int i = 0; i < addresses.length; i++) {
            out.writeString(i < names.length ? names[i] : addresses[i]);
            out.writeString(addresses[i]);
        }
        out.writeInt(m.important ? 1 : 3);
        if (streamId == -1)
            out.writeString(new String(body, StandardCharsets.UTF_8));
        out.writeInt(m.attachments.size());
        for (Attachment a : m.attachments) {
            out.writeInt(a.id);
            out.writeString(a.name);
            out.writeInt(1);
            out.writeString(a.contentType);
            out.writeInt(a.data.length);
            out.writeString("binary");
            out.writeString("attachment");
            out.writeString(null);
        }
        if (streamId != -1)
            server.stream(c, streamId, body, 0);
        return OK;
    }

    private Attachment attachment(Message m, int id) {
        for (Attachment a : m.attachments)
            if (a.id == id)
                return a;
        return null;
    }

    /** 12: an attachment's preview (the first 64 KB of its data) and its content type. */
    private int preview(DataStream in, DataStream out) throws IOException {
        Message m = store.message((int) in.readLong());
        in.readInt();
        int index = in.readInt();
        if (m == null || m.folder == Store.TRASH)
            return GONE;
        Attachment a = attachment(m, index);
        if (a == null && index >= 0 && index < m.attachments.size())
            a = m.attachments.get(index);
        if (a == null)
            return BAD_ATTACHMENT;
        bytes(out, Arrays.copyOf(a.data, Math.min(a.data.length, 65536)));
        out.writeString(a.contentType);
        return OK;
    }

    private int download(StandinServer.Conn c, DataStream in) throws IOException {
        Message m = store.message((int) in.readLong());
        in.readInt();
        int part = in.readInt();
        int streamId = in.readInt();
        if (m == null || m.folder == Store.TRASH)
            return INVALID;
        Attachment a = attachment(m, part);
        if (a == null)
            return m.attachments.isEmpty() ? 222 : BAD_ATTACHMENT;
        server.stream(c, streamId, a.data, 0);
        return OK;
    }

    /** 22: sends a mail; with attachments it is delivered once their uploads are in. */
    private int send(DataStream in, DataStream out) throws IOException {
        in.readInt();
        Account a = store.accounts.get(in.readLong());
        int kind = in.readInt();
        if (kind >= 1 && kind <= 3)
            in.readInt();
        in.readString();
        String to = in.readString(), cc = in.readString(), subject = in.readString(), body = in.readString();
        int n = in.readInt();
        if (a == null)
            return NO_ACCOUNT;
        Message m = store.addMail(a.id, -1, a.displayName.isEmpty() ? a.name : a.displayName, a.address,
                to == null ? "" : to, addresses(to), subject == null ? "" : subject, body == null ? "" : body,
                System.currentTimeMillis());
        m.ccAddress = addresses(cc);
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            String name = in.readString();
            in.readInt();
            out.writeInt(store.addAttachment(m, name, "application/octet-stream", null).id);
        }
        if (n > 0)
            awaitingUploads.add(m);
        else
            deliver(m);
        return OK;
    }

    /** The bare addresses of a ';' separated list of "Name <address>" or address entries. */
    private static String addresses(String list) {
        return list == null ? "" : list.replaceAll("[^;<]*<([^>]*)>", "$1").replace(" ", "");
    }

    /** Puts a sent mail into the sender's Sent folder and a copy into each held recipient's (to and cc) inbox. */
    private void deliver(Message m) {
        m.folder = Store.SENT;
        m.read = true;
        for (String address : (m.toAddress + ";" + m.ccAddress).split(";")) {
            Account to = store.accountByAddress(address.trim());
            if (to == null)
                continue;
            Message copy = store.addMail(to.id, Store.INBOX, m.fromName, m.fromAddress, m.toName, m.toAddress,
                    m.subject, m.body, m.date);
            for (Attachment a : m.attachments)
                store.addAttachment(copy, a.name, a.contentType, a.data);
            store.announce(to.id, List.of(copy));
        }
    }

    /** An upload finished: a social post's media, or an attachment of a sent mail (push 50 acknowledges it). */
    void uploaded(String name, byte[] data) throws IOException {
        synchronized (store) {
            Post post = awaitingMedia.remove(name);
            if (post != null) {
                post.kind = "photo";
                Account acc = store.accounts.get(post.account);
                if (acc != null && acc.type == Store.TWITTER) {
                    push(57, out -> {
                        out.writeInt(OK);
                        out.writeInt(0);
                        tweet(out, post, false);
                    });
                } else {
                    push(56, out -> {
                        out.writeInt(1);
                        out.writeString(String.valueOf(post.id));
                        out.writeInt(OK);
                    });
                }
                return;
            }
            for (Message m : awaitingUploads)
                for (Attachment a : m.attachments)
                    if (a.data == null && a.name.equals(name)) {
                        a.data = data;
                        a.contentType = contentType(name);
                        push(50, out -> {
                            out.writeInt(a.id);
                            out.writeInt(OK);
                        });
                        if (m.attachments.stream().allMatch(x -> x.data != null)) {
                            awaitingUploads.remove(m);
                            deliver(m);
                        }
                        return;
                    }
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".txt") ? "text/plain" : n.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
    }

    /** 100: deletes the listed messages; the reply names those no longer in the inbox. */
    private int folderState(DataStream in, DataStream out) throws IOException {
        in.readInt();
        int accounts = in.readInt();
        out.writeInt(accounts);
        for (int i = 0; i < accounts; i++) {
            long account = in.readLong();
            int n = in.readInt();
            List<Integer> done = new ArrayList<>();
            for (int j = 0; j < n; j++) {
                int number = in.readInt();
                Message m = store.message(number);
                if (m != null && m.account == account && m.folder == Store.INBOX)
                    store.delete(m);
                if (m == null || m.account == account)
                    done.add(number);
            }
            out.writeLong(account);
            out.writeInt(done.size());
            for (int number : done)
                out.writeInt(number);
        }
        return OK;
    }

    /** 75: folder 2 (favourites) clears the message's flag, any other folder deletes it; -1 means all. */
    private int delete(DataStream in) throws IOException {
        long account = in.readLong();
        int number = in.readInt(), folder = in.readInt();
        in.readInt();
        for (Message m : new ArrayList<>(store.messages)) {
            if ((account != -1 && m.account != account) || (number != -1 && m.number != number))
                continue;
            if (folder == 2)
                store.setFlags(m, m.read, false);
            else
                store.delete(m);
        }
        return OK;
    }

    // ----- add-ons, update, splash, icons

    private int buy(DataStream in, DataStream out) throws IOException {
        int addon = in.readInt();
        in.readString();
        if (addon < 1 || addon > 2)
            return INVALID;
        if (store.addonRunning(addon))
            return ALREADY_BOUGHT;
        if (!store.paymentAuthorised[addon])
            return NOT_AUTHORISED;
        store.addonBought[addon] = true;
        store.addonCancelled[addon] = false;
        store.addonExpiry[addon] = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        out.writeString("Thank you for buying " + (addon == 1 ? "MoreMail" : "MoreMail Business"));
        out.writeBoolean(store.addonRunning(3 - addon) && !store.addonCancelled[3 - addon]);
        return OK;
    }

    private int cancelAddon(DataStream in, DataStream out) throws IOException {
        int mode = in.readInt();
        int addon = mode == 1 ? 1 : 2;
        if (!store.addonRunning(addon) || store.addonCancelled[addon] || !store.cancelAuthorised) {
            out.writeString("not authorised");
            return NOT_AUTHORISED;
        }
        // it stays bought until its expiry; "both" when the other one is cancelled too and ends then as well
        store.addonCancelled[addon] = true;
        int other = 3 - addon;
        out.writeString("cancelled");
        out.writeBoolean(store.addonRunning(other) && store.addonCancelled[other] && store.addonExpiry[other] == store.addonExpiry[addon]);
        out.writeLong(store.addonExpiry[addon]);
        return OK;
    }

    private int update(DataStream in, DataStream out) throws IOException {
        in.readFloat();
        int code = in.readInt();
        boolean available = store.updateCode > code;
        out.writeString(available ? store.updateNotes : null);
        out.writeBoolean(available);
        if (available) {
            out.writeFloat(store.updateVersion);
            out.writeInt(store.updateCode);
            out.writeString(store.updateUrl);
        }
        return OK;
    }

    private int splash(StandinServer.Conn c, DataStream in, DataStream out) throws IOException {
        byte[] current = in.readBytes();
        int w = Math.min(Math.max(in.readInt(), 1), 1080), h = Math.min(Math.max(in.readInt(), 1), 1920);
        in.readInt();
        int streamId = in.readInt();
        byte[] meta = ("splash-" + store.splashVersion).getBytes(StandardCharsets.UTF_8);
        if (Arrays.equals(current, meta))
            return FAILED;
        bytes(out, meta);
        out.writeByte((byte) (store.splashColor >> 16));
        out.writeByte((byte) (store.splashColor >> 8));
        out.writeByte((byte) store.splashColor);
        out.writeLong(System.currentTimeMillis() + 7L * 24 * 3600 * 1000);
        server.stream(c, streamId, Store.png(w, h, store.splashColor), 0);
        return OK;
    }

    private int icon(DataStream in, DataStream out) throws IOException {
        int provider = in.readInt();
        in.readInt();
        int size = Math.min(Math.max(in.readInt(), 1), 512);
        byte[] logo = Store.png(size, size, 0x3355AA + provider * 0x1F2F3F);
        bytes(out, logo);
        bytes(out, logoKey(provider));
        return OK;
    }

    // ----- social (Facebook feed 106-111, 114, 82; Twitter 123-131, 127)

    private int social(int op, DataStream in, DataStream out) throws IOException {
        if (op == 114 || op == 128) {
            // a profile lookup answers after a lookup's time, as a server that asks the social network first: a
            // profile screen sends it from its onCreate and listens for the answer only from its onResume
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (op == 111) {
            String url = in.readString();
            bytes(out, Store.png(Math.max(1, in.readInt()), Math.max(1, in.readInt()), color(url)));
            return OK;
        }
        Account a = store.accounts.get(in.readLong());
        if (a == null)
            return NO_ACCOUNT;
        User me = store.users.get(a.userId);
        switch (op) {
            case 106: {
                String feed = in.readString();
                long before = in.readLong();
                int size = in.readInt();
                User owner = feed == null || feed.isEmpty() ? null : store.userByName(feed);
                List<Post> page = page(a, p -> owner == null || p.user == owner.id, before, size);
                out.writeInt(page.size());
                for (Post p : page) {
                    User u = store.users.get(p.user);
                    // post id, author id (avatar key), page flag, author name, recipient, wall owner, kind, text
                    out.writeString(String.valueOf(p.id));
                    out.writeString(String.valueOf(u.id));
                    out.writeBoolean(p.read);
                    out.writeString(u.name);
                    out.writeString("");
                    out.writeString("");
                    out.writeString(p.kind);
                    out.writeString(p.text);
                    out.writeLong(p.date);
                    out.writeLong(p.date);
                    out.writeString(p.kind.equals("photo") ? "https://graph.standin.test/" + p.id + "/picture" : null);
                    out.writeString(p.inReplyTo == 0 ? null : String.valueOf(p.inReplyTo));
                    out.writeInt(p.likes);
                    out.writeBoolean(p.liked);
                    out.writeInt(p.comments.size());
                    out.writeString("standin");
                    out.writeString(null);
                    out.writeString(null);
                }
                return OK;
            }
            case 107: {
                Post p = post(in.readString());
                long before = in.readLong();
                int size = in.readInt();
                if (p == null)
                    return INVALID;
                List<Post> page = new ArrayList<>();
                for (Post c : p.comments)
                    if ((before <= 0 || c.date < before) && page.size() < size)
                        page.add(c);
                out.writeInt(page.size());
                for (Post c : page) {
                    out.writeString(String.valueOf(c.id));
                    out.writeString(String.valueOf(c.user));
                    out.writeBoolean(c.read);
                    out.writeString(store.users.get(c.user).name);
                    out.writeString(c.text);
                    out.writeLong(c.date);
                    out.writeInt(c.likes);
                }
                return OK;
            }
            case 108: {
                Post p = post(in.readString());
                String text = in.readString();
                if (p == null)
                    return INVALID;
                out.writeString(String.valueOf(store.addPost(a.id, a.userId, text, System.currentTimeMillis(), p.id).id));
                return OK;
            }
            case 109: {
                Post p = post(in.readString());
                boolean like = in.readBoolean(); // the detail screen sends !liked (LikeRequest names it unlike)
                if (p == null)
                    return INVALID;
                like(p, like);
                return OK;
            }
            case 110: case 124: {
                String id = in.readString();
                if (op == 110)
                    in.readBoolean();
                User u = store.userByName(id);
                if (u == null)
                    return INVALID;
                bytes(out, Store.png(Math.max(1, in.readInt()), Math.max(1, in.readInt()), color(u.screenName)));
                return OK;
            }
            case 114: {
                User u = store.userByName(in.readString());
                if (u == null)
                    return INVALID;
                // profile address, hometown, birthday (SocialCache.ProfileInfo)
                out.writeString("https://www.facebook.com/" + u.screenName);
                out.writeString(u.location);
                out.writeString("");
                return OK;
            }
            case 82: {
                String feed = in.readString();
                String text = in.readString();
                boolean withLink = in.readBoolean(), withMedia = withLink && in.readBoolean();
                Post p = store.addPost(a.id, a.userId, text, System.currentTimeMillis(), 0);
                User owner = feed == null || feed.isEmpty() ? null : store.userByName(feed);
                if (owner != null)
                    p.inReplyTo = owner.id;
                if (withLink) // an attached photo (withMedia: a video) follows as an upload
                    awaitingMedia.put(String.valueOf(p.id), p);
                if (withLink)
                    out.writeInt((int) p.id);
                else
                    out.writeString(String.valueOf(p.id));
                return OK;
            }
            case 127: {
                String text = in.readString();
                long replyTo = in.readLong();
                boolean withMedia = in.readBoolean();
                Post p = store.addPost(a.id, a.userId, text, System.currentTimeMillis(), replyTo);
                if (withMedia) {
                    in.readBoolean();
                    awaitingMedia.put(String.valueOf(p.id), p);
                    out.writeInt((int) p.id);
                } else {
                    tweet(out, p, false);
                }
                return OK;
            }
            case 123: {
                // subject: 0 = the timeline, a user id = that user's tweets, with 'replies' a tweet id = its replies
                long subject = in.readLong(), max = in.readLong();
                int size = in.readInt();
                String filter = in.readString();
                boolean mentions = in.readBoolean();
                in.readBoolean(); // with retweets
                boolean replies = in.readBoolean();
                String f = filter == null ? "" : filter.toLowerCase(), mention = "@" + (me == null ? "" : me.screenName.toLowerCase());
                List<Post> page = page(a, p -> (max <= 0 || p.id < max) && p.text.toLowerCase().contains(f)
                        && (replies ? p.inReplyTo == subject : subject == 0 || p.user == subject)
                        && (!mentions || p.text.toLowerCase().contains(mention)), 0, size);
                out.writeInt(page.size());
                for (Post p : page)
                    tweet(out, p, true);
                return OK;
            }
            case 125: {
                Post p = store.post(in.readLong());
                if (p == null)
                    return INVALID;
                store.addPost(a.id, a.userId, "RT @" + store.users.get(p.user).screenName + ": " + p.text,
                        System.currentTimeMillis(), 0);
                return OK;
            }
            case 126: {
                Post p = store.post(in.readLong());
                if (p == null || p.user != a.userId)
                    return INVALID;
                store.posts.remove(p);
                return OK;
            }
            case 129: {
                long user = in.readLong();
                boolean follow = in.readBoolean();
                if (!store.users.containsKey(user))
                    return INVALID;
                if (follow)
                    a.following.add(user);
                else
                    a.following.remove(user);
                return OK;
            }
            case 130: {
                int pageNo = in.readInt(), limit = in.readInt();
                String filter = in.readString().toLowerCase();
                List<User> found = new ArrayList<>();
                for (User u : store.users.values())
                    if (u.screenName.toLowerCase().contains(filter) || u.name.toLowerCase().contains(filter))
                        found.add(u);
                List<User> page = found.subList(Math.min(found.size(), Math.max(0, pageNo) * limit),
                        Math.min(found.size(), (Math.max(0, pageNo) + 1) * limit));
                out.writeInt(page.size());
                for (User u : page) {
                    out.writeLong(u.id);
                    out.writeString(u.screenName);
                    out.writeString(u.name);
                }
                return OK;
            }
            case 131: {
                Post p = store.post(in.readLong());
                if (p == null)
                    return INVALID;
                p.favorited = in.readBoolean();
                return OK;
            }
            case 128: {
                User u = store.userByName(in.readString());
                if (u == null)
                    return INVALID;
                out.writeLong(u.id);
                out.writeString(u.screenName);
                out.writeString(u.name);
                out.writeString(u.description);
                // following, and whether that user (as an account here) follows the account
                bools(out, a.following.contains(u.id),
                        me != null && store.accounts.values().stream().anyMatch(x -> x.userId == u.id && x.following.contains(me.id)));
                out.writeInt((int) store.accounts.values().stream().filter(x -> x.following.contains(u.id)).count());
                out.writeInt(me != null && me.id == u.id ? a.following.size() : 0);
                out.writeInt((int) store.posts.stream().filter(p -> p.user == u.id).count());
                return OK;
            }
            default:
                return FAILED;
        }
    }

    private Post post(String id) {
        try {
            return store.post(Long.parseLong(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void like(Post p, boolean like) {
        if (p.liked != like) {
            p.liked = like;
            p.likes += like ? 1 : -1;
        }
    }

    /** The account's posts passing the filter, newest first, older than 'before' when it is set. */
    private List<Post> page(Account a, java.util.function.Predicate<Post> filter, long before, int size) {
        List<Post> list = new ArrayList<>();
        for (Post p : store.posts)
            if (p.account == a.id && (before <= 0 || p.date < before) && filter.test(p))
                list.add(p);
        list.sort(Comparator.comparingLong((Post p) -> p.date).reversed());
        return list.subList(0, Math.min(list.size(), Math.max(size, 0)));
    }

    /** The tweet record of 123 (full) or of the 127 reply and the 57 push. */
    private void tweet(DataStream out, Post p, boolean full) throws IOException {
        User u = store.users.get(p.user);
        out.writeLong(p.id);
        out.writeLong(u.id);
        out.writeString(u.screenName);
        if (full)
            out.writeString(u.name);
        out.writeString(u.location);
        out.writeString(p.text);
        out.writeLong(p.date);
        out.writeBoolean(p.text.startsWith("RT @")); // retweeted
        Post parent = p.inReplyTo > 0 ? store.post(p.inReplyTo) : null;
        if (full) {
            out.writeLong(p.inReplyTo);
            out.writeString(""); // retweeted by
        }
        out.writeBoolean(p.favorited);
        out.writeLong(u.id);
        out.writeLong(0);
        out.writeString(parent == null ? "" : store.users.get(parent.user).screenName); // in reply to
        out.writeString(p.kind.equals("photo") ? "https://pic.standin.test/" + p.id : ""); // picture url
    }

    // ----- pushes

    @Override
    public void mailAdded(long accountId, List<Message> added) {
        try {
            push(55, out -> {
                out.writeLong(accountId);
                folderState(out, store.folder(accountId, Store.INBOX), List.of(), List.of(), added);
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void accountsChanged() {
        server.push(58, new byte[0]);
    }

    private void push(int code, StandinServer.Body body) throws IOException {
        server.push(code, StandinServer.encode(body));
    }

    // ----- tiny helpers

    private static void bytes(DataStream out, byte[] b) throws IOException {
        out.writeBytes(b, 0, b.length);
    }

    private static int readShort(DataStream in) throws IOException {
        byte[] b = new byte[2];
        in.readFully(b, 0, 2);
        return (short) ((b[0] << 8) | (b[1] & 0xFF));
    }

    private static void bools(DataStream out, boolean... values) throws IOException {
        for (boolean v : values)
            out.writeBoolean(v);
    }

    private static int color(String seed) {
        return (seed == null ? 0 : seed.hashCode()) & 0x7F7F7F;
    }

    /** The key the app caches a provider's logo under (the teaser's logo key, the 104 reply's signature). */
    private static byte[] logoKey(int provider) {
        return Arrays.copyOf(sha("provider-" + provider), 16);
    }

    private static byte[] sha(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
