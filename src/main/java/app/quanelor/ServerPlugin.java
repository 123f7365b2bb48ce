package app.quanelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Vector;

import javax.net.ssl.SSLException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

// 자체 서버(sftp, ftps, ftp)와 대화하는 플러그인. 서버에 붙고, 목록을 내주고, 파일을 읽고
// 쓰고 옮기고 지우고, 폴더를 만들고, 저장된 접속 정보를 잊는다.
//
// 접속 정보(id, 비밀번호, 호스트 키 지문)는 SharedPreferences에 두고, 연결은 잠깐 쉬면
// 닫았다가 다음 요청 때 다시 연다.
@CapacitorPlugin(name = "Server")
public class ServerPlugin extends Plugin {

    // 마지막으로 쓴 뒤 이 시간(ms)이 지나면 연결을 다시 연다.
    private static final long IDLE = 10_000;

    // 접속과 응답 대기 제한 시간(ms).
    private static final int TIMEOUT = 20_000;

    /**
     * Also reported as the host-key repository id.
     */
    private static final String PREFS = "quanelor-server";

    /**
     * Connection key of the open connection, in the idOf format. It is null whenever nothing is
     * open, which forces ensure() to reopen.
     */
    private String id;
    /**
     * Base folder without a trailing slash.
     */
    private String root;
    /**
     * The server's start folder, read once when the connection opens. The ftp working directory
     * goes back to it after each existence check.
     */
    private String home;

    // 프로토콜에 따라 sftp 쪽이나 ftp 쪽 하나만 쓴다.
    private Session ssh;
    private ChannelSftp sftp;
    private FTPClient ftp;

    /**
     * Set only after a successful call. It starts at 0, so the first call after load always
     * reopens.
     */
    private long usedAt;

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // [JS] { protocol, host, port, username, secret, path, trust? }
    @PluginMethod
    public void connect(PluginCall call) {
        run(
            call,
            () -> {
            String want = idOf(call);

            SharedPreferences.Editor edit = prefs().edit();
            // Clearing also drops hostKey. An sftp connect to a new server therefore accepts
            // whatever key it is shown, unless trust is passed.
            if (!want.equals(prefs().getString("id", ""))) {
                // 다른 서버로 바꾸면 이전 서버의 정보를 지운다.
                edit.clear().putString("id", want);
            }
            // If secret is omitted, the stored one is reused.
            if (call.getData().has("secret")) {
                edit.putString("secret", call.getString("secret", ""));
            }
            // apply() writes to disk later, but the in-memory values change at once, so open()
            // below reads the new secret.
            edit.apply();

            // Closed even when the id is unchanged, so connect always opens anew.
            close();
            open(call, call.getString("trust"));
            JSObject out = new JSObject();
            // Empty for ftp and ftps, which never store a key.
            out.put("hostKey", prefs().getString("hostKey", ""));
            return out;
        }
        );
    }

    // [JS] { dir }
    @PluginMethod
    public void list(PluginCall call) {
        run(
            call,
            () -> {
            ensure(call);
            String path = at(call.getString("dir", ""));
            JSArray out = new JSArray();

            if (sftp != null) {
                Vector<ChannelSftp.LsEntry> contents;
                try {
                    contents = sftp.ls(path);
                } catch (SftpException e) {
                    // Any other error becomes a Failure, and run() then closes the connection.
                    if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                        throw sftpFailure(e);
                    }
                    // 없는 폴더는 빈 목록으로 돌려준다.
                    return withEntries(out);
                }
                for (ChannelSftp.LsEntry item : contents) {
                    if (item.getFilename().equals(".") || item.getFilename().equals("..")) {
                        continue;
                    }
                    SftpATTRS attrs = item.getAttrs();
                    // sftp mtime is seconds since the epoch. The ftp branch gives milliseconds.
                    out.put(entry(item.getFilename(), attrs.isDir(), attrs.getSize(), String.valueOf(attrs.getMTime())));
                }
            } else {
                if (!ftp.changeWorkingDirectory(path)) {
                    return withEntries(out);
                }
                // 폴더가 있는지만 본 것이므로 원래 폴더로 돌아간다. 그래야 상대 경로가 계속 같은
                // 폴더를 가리킨다.
                ftp.changeWorkingDirectory(home);
                // MLSD를 지원하면 그것으로 목록을 받고, 수정 시각도 그때만 채운다.
                FTPFile[] contents = ftp.hasFeature("MLSD") ? ftp.mlistDir(path) : ftp.listFiles(path);
                for (FTPFile item : contents) {
                    // listFiles can contain null entries for lines it cannot parse.
                    if (item == null || item.getName().equals(".") || item.getName().equals("..")) {
                        continue;
                    }
                    String mtime = "";
                    if (ftp.hasFeature("MLSD") && item.getTimestamp() != null) {
                        mtime = String.valueOf(item.getTimestamp().getTimeInMillis());
                    }
                    out.put(entry(item.getName(), item.isDirectory(), item.getSize(), mtime));
                }
            }
            return withEntries(out);
        }
        );
    }

    // [JS] { file } → { text }
    @PluginMethod
    public void read(PluginCall call) {
        run(
            call,
            () -> {
            ensure(call);
            String path = at(call.getString("file", ""));

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (sftp != null) {
                try {
                    sftp.get(path, bytes);
                } catch (SftpException e) {
                    throw sftpFailure(e);
                }
            } else if (!ftp.retrieveFile(path, bytes)) {
                // 없는 파일도 여기서 실패로 끝난다.
                throw ftpFailure();
            }
            JSObject out = new JSObject();
            // Decoded as UTF-8, matching the encoding write() uses.
            out.put("text", bytes.toString("UTF-8"));
            return out;
        }
        );
    }

    // [JS] { file, text }
    @PluginMethod
    public void write(PluginCall call) {
        run(
            call,
            () -> {
            ensure(call);
            String path = at(call.getString("file", ""));
            byte[] data = call.getString("text", "").getBytes(StandardCharsets.UTF_8);

            if (sftp != null) {
                try {
                    // OVERWRITE replaces the whole existing file.
                    sftp.put(new ByteArrayInputStream(data), path, ChannelSftp.OVERWRITE);
                } catch (SftpException e) {
                    throw sftpFailure(e);
                }
            } else {
                if (!ftp.storeFile(path, new ByteArrayInputStream(data))) {
                    throw ftpFailure();
                }
            }
            return new JSObject();
        }
        );
    }

    // [JS] { from, to }
    @PluginMethod
    public void rename(PluginCall call) {
        run(
            call,
            () -> {
            ensure(call);
            String from = at(call.getString("from", ""));
            String to = at(call.getString("to", ""));

            if (sftp != null) {
                try {
                    sftp.rename(from, to);
                } catch (SftpException first) {
                    // A missing source or a refused rename leaves the target as it was.
                    if (first.id == ChannelSftp.SSH_FX_NO_SUCH_FILE || first.id == ChannelSftp.SSH_FX_PERMISSION_DENIED) {
                        throw sftpFailure(first);
                    }
                    // 대상이 이미 있어 옮기지 못했으면 대상을 지우고 한 번 더 시도한다.
                    try {
                        // Any rm error, including a missing target, is ignored.
                        sftp.rm(to);
                    } catch (SftpException ignored) {}
                    try {
                        sftp.rename(from, to);
                    } catch (SftpException e) {
                        throw sftpFailure(e);
                    }
                }
            } else {
                if (!ftp.rename(from, to)) {
                    // Only while the source is there (MDTM answers for it) may the target go; a
                    // missing source leaves the target as it was.
                    if (ftp.getModificationTime(from) == null) {
                        throw ftpFailure();
                    }
                    // 덮어쓰지 못하는 서버라면 대상을 지우고 한 번 더 시도한다.
                    ftp.deleteFile(to);
                    if (!ftp.rename(from, to)) {
                        throw ftpFailure();
                    }
                }
            }
            return new JSObject();
        }
        );
    }

    // [JS] { file }
    @PluginMethod
    public void remove(PluginCall call) {
        run(
            call,
            () -> {
            ensure(call);
            String path = at(call.getString("file", ""));

            if (sftp != null) {
                try {
                    sftp.rm(path);
                } catch (SftpException e) {
                    // A missing file counts as removed. On ftp, the result of deleteFile is
                    // ignored entirely.
                    if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                        throw sftpFailure(e);
                    }
                }
            } else {
                ftp.deleteFile(path);
            }
            return new JSObject();
        }
        );
    }

    // [JS] { dir }
    @PluginMethod
    public void mkdir(PluginCall call) {
        run(
            call,
            () -> {
            ensure(call);
            String path = at(call.getString("dir", ""));

            // 경로를 한 단계씩 따라가며 없는 폴더를 만든다.
            StringBuilder step = new StringBuilder(path.startsWith("/") ? "/" : "");
            for (String part : path.split("/")) {
                if (part.isEmpty() || part.equals(".")) {
                    continue;
                }
                if (step.length() > 0 && step.charAt(step.length() - 1) != '/') {
                    step.append('/');
                }
                step.append(part);
                String at = step.toString();
                if (sftp != null) {
                    try {
                        // Any stat error, not only a missing path, leads to a mkdir attempt. mkdir
                        // errors are the ones reported.
                        sftp.stat(at);
                    } catch (SftpException e) {
                        try {
                            sftp.mkdir(at);
                        } catch (SftpException inner) {
                            throw sftpFailure(inner);
                        }
                    }
                } else {
                    // A successful changeWorkingDirectory means the folder exists. It also moves
                    // the working directory, which then goes back, so that the next relative step
                    // and later calls start from the same folder.
                    if (!ftp.changeWorkingDirectory(at) && !ftp.makeDirectory(at)) {
                        throw ftpFailure();
                    }
                    ftp.changeWorkingDirectory(home);
                }
            }
            return new JSObject();
        }
        );
    }

    // 연결을 닫고 저장된 접속 정보를 모두 지운다.
    // [JS] no args
    @PluginMethod
    public void forget(PluginCall call) {
        run(
            call,
            () -> {
            close();
            // Removes id, secret and hostKey together, so the next call fails in ensure() until
            // connect runs again.
            prefs().edit().clear().apply();
            return new JSObject();
        }
        );
    }

    private interface Work {
        JSObject run() throws Exception;
    }

    // 작업을 백그라운드에서 한 번에 하나씩 돌리고, 예외를 종류별 반려로 바꾼다.
    private void run(PluginCall call, Work work) {
        getBridge().execute(() -> {
            // Calls share the connection fields, so they run one at a time on this plugin
            // instance.
            synchronized (this) {
                try {
                    JSObject out = work.run();
                    usedAt = System.currentTimeMillis();
                    call.resolve(out);
                } catch (Failure e) {
                    // Every failure closes the connection, so the next call reopens it.
                    close();
                    // For "hostkey", the detail is the fingerprint the server offered.
                    call.reject(e.detail == null ? e.kind : e.detail, e.kind);
                } catch (SSLException e) {
                    close();
                    call.reject(e.getMessage(), "certificate");
                } catch (IOException e) {
                    close();
                    call.reject(e.getMessage(), "network");
                } catch (Exception e) {
                    close();
                    call.reject(e.getMessage(), "server");
                }
            }
        });
    }

    private static class Failure extends Exception {
        final String kind;
        final String detail;

        Failure(String kind, String detail) {
            super(kind);
            this.kind = kind;
            this.detail = detail;
        }
    }

    private static String idOf(PluginCall call) {
        return (
            call.getString("protocol", "sftp") +
            "://" +
            call.getString("username", "") +
            "@" +
            call.getString("host", "") +
            ":" +
            call.getInt("port", 0) +
            "/" +
            call.getString("path", "")
        );
    }

    // 같은 접속지의 연결이 살아 있고 최근에 썼으면 그대로 쓰고, 아니면 다시 연다.
    private void ensure(PluginCall call) throws Exception {
        String want = idOf(call);
        boolean fresh = System.currentTimeMillis() - usedAt < IDLE;
        if (want.equals(id) && fresh && ((sftp != null && sftp.isConnected()) || (ftp != null && ftp.isConnected()))) {
            return;
        }
        close();
        // connect로 저장해 둔 접속지가 아니면 열지 않는다.
        if (!want.equals(prefs().getString("id", ""))) {
            throw new Failure("auth", "not connected");
        }
        // Passing null makes openSftp check against the stored fingerprint.
        open(call, null);
    }

    // 저장된 비밀번호로 접속하고, 기준 폴더(root)와 접속지 id를 정한다.
    private void open(PluginCall call, String trust) throws Exception {
        String protocol = call.getString("protocol", "sftp");
        String host = call.getString("host", "");
        String username = call.getString("username", "");
        String secret = prefs().getString("secret", "");
        String base = call.getString("path", "");
        int port = call.getInt("port", 0);

        // Any protocol other than "sftp" goes to FTP. Only "ftps" adds TLS. A port of 0 means 22
        // or 21.
        if (protocol.equals("sftp")) {
            openSftp(host, port == 0 ? 22 : port, username, secret, trust);
        } else {
            openFtp(protocol.equals("ftps"), host, port == 0 ? FTP.DEFAULT_PORT : port, username, secret);
        }

        // 상대 경로는 서버의 시작 폴더에 붙인다.
        home = sftp != null ? sftp.pwd() : ftp.printWorkingDirectory();
        // Example: home "/home/u/" and base "docs/" join to "/home/u/docs/", and root becomes
        // "/home/u/docs".
        String joined = base.startsWith("/") ? base : (home == null ? "" : home.replaceAll("/+$", "")) + "/" + base;
        root = joined.replaceAll("/+$", "");
        // Set last, so only a fully opened connection can match in ensure().
        id = idOf(call);
    }

    private void openSftp(String host, int port, String username, String secret, String trusted) throws Exception {
        // trusted가 오면 그 지문을, 아니면 저장해 둔 지문을 기준으로 삼는다. 기준이 비어 있으면
        // 이번에 받은 키를 그대로 받아들여 저장한다.
        String known = prefs().getString("hostKey", "");
        if (trusted != null) {
            known = trusted;
        }

        // 키 교환 중에 지문을 맞춰 보아, 비밀번호를 보내기 전에 다른 서버를 걸러낸다.
        final String expected = known;
        // An array, so the anonymous repository can record the fingerprint it saw.
        final String[] offered = new String[1];

        JSch jsch = new JSch();
        jsch.setHostKeyRepository(new HostKeyRepository() {
            @Override
            public int check(String checkedHost, byte[] key) {
                try {
                    offered[0] = fingerprint(key);
                } catch (Exception e) {
                    // A key that cannot be hashed is treated as a mismatch.
                    return CHANGED;
                }
                if (expected.isEmpty()) {
                    // Together with StrictHostKeyChecking "no", NOT_INCLUDED lets JSch accept the
                    // key. add() stores nothing; the key is saved to prefs after connect.
                    return NOT_INCLUDED;
                }
                return expected.equals(offered[0]) ? OK : CHANGED;
            }

            @Override
            public void add(HostKey hostkey, UserInfo ui) {}

            @Override
            public void remove(String removedHost, String type) {}

            @Override
            public void remove(String removedHost, String type, byte[] key) {}

            @Override
            public String getKnownHostsRepositoryID() {
                return PREFS;
            }

            @Override
            public HostKey[] getHostKey() {
                return new HostKey[0];
            }

            @Override
            public HostKey[] getHostKey(String keyHost, String type) {
                return new HostKey[0];
            }
        });
        Session session = jsch.getSession(username, host, port);
        session.setPassword(secret);
        // With "yes", an unlisted key would be refused. Only an empty expected fingerprint uses
        // "no".
        session.setConfig("StrictHostKeyChecking", known.isEmpty() ? "no" : "yes");
        session.setConfig("PreferredAuthentications", "password,keyboard-interactive");
        try {
            session.connect(TIMEOUT);
        } catch (JSchException e) {
            // Tells a fingerprint mismatch apart from other connect errors, because JSch reports
            // both as JSchException.
            if (!known.isEmpty() && offered[0] != null && !known.equals(offered[0])) {
                session.disconnect();
                // 서버가 내민 지문을 함께 돌려준다.
                throw new Failure("hostkey", offered[0]);
            }
            String message = String.valueOf(e.getMessage());
            // Authentication failure is recognised only by the message text. Everything else
            // counts as "network". A refused password ends in "Auth cancel" when the server then
            // offers keyboard-interactive, which has no one to answer it here.
            if (message.contains("Auth fail") || message.contains("Auth cancel") || message.contains("auth")) {
                throw new Failure("auth", message);
            }
            throw new Failure("network", message);
        }

        // Compares against the key the session actually used.
        String presented = fingerprint(session.getHostKey());
        if (!known.isEmpty() && !known.equals(presented)) {
            session.disconnect();
            // 서버가 내민 지문을 함께 돌려준다.
            throw new Failure("hostkey", presented);
        }
        // Saved on every successful connect. A fingerprint passed as trust becomes the stored one
        // here.
        prefs().edit().putString("hostKey", presented).apply();

        // Stored before the channel opens, so that close() ends the session if it fails.
        ssh = session;
        ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
        channel.connect(TIMEOUT);

        sftp = channel;
    }

    private void openFtp(boolean secure, String host, int port, String username, String secret) throws Exception {
        // false selects explicit TLS, started after connecting on the usual port 21.
        FTPClient client = secure ? new FTPSClient(false) : new FTPClient();
        // Stored at once, so that close() also ends a connection that fails to open.
        ftp = client;
        client.setConnectTimeout(TIMEOUT);
        client.setDefaultTimeout(TIMEOUT);
        // 한글 파일명이 깨지지 않도록 UTF-8로 주고받는다.
        client.setControlEncoding("UTF-8");
        client.connect(host, port);
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            throw new Failure("server", client.getReplyString());
        }

        if (secure) {
            FTPSClient tls = (FTPSClient) client;
            // 데이터 채널도 암호화한다.
            tls.execPBSZ(0);
            tls.execPROT("P");
        }

        if (!client.login(username, secret)) {
            client.disconnect();
            throw new Failure("auth", client.getReplyString());
        }
        // Passive mode means the client opens the data connections.
        client.enterLocalPassiveMode();
        // Binary mode keeps bytes unchanged; ASCII mode would convert line endings.
        client.setFileType(FTPClient.BINARY_FILE_TYPE);
    }

    /**
     * Safe to call repeatedly. Errors are ignored, and all fields are always reset.
     */
    private void close() {
        try {
            if (sftp != null) {
                sftp.disconnect();
            }
            if (ssh != null) {
                ssh.disconnect();
            }
            if (ftp != null && ftp.isConnected()) {
                // A dropped connection makes logout throw; it is disconnected all the same.
                try {
                    ftp.logout();
                } finally {
                    ftp.disconnect();
                }
            }
        } catch (Exception ignored) {}
        sftp = null;
        ssh = null;
        ftp = null;
        id = null;
    }

    private String at(String relative) {
        if (relative == null || relative.isEmpty()) {
            // An empty root and an empty path give ".", the server's current folder.
            return root.isEmpty() ? "." : root;
        }
        // Example: root "/srv/data" and "notes/a.md" give "/srv/data/notes/a.md".
        return root.isEmpty() ? relative : root + "/" + relative;
    }

    private static JSObject entry(String name, boolean isDir, long size, String mtime) {
        JSObject out = new JSObject();
        out.put("name", name);
        out.put("dir", isDir);
        out.put("size", size);
        out.put("mtime", mtime);
        return out;
    }

    private static JSObject withEntries(JSArray entries) {
        JSObject out = new JSObject();
        out.put("entries", entries);
        return out;
    }

    // 호스트 키의 SHA-256 지문.
    private static String fingerprint(HostKey key) throws Exception {
        // getKey returns the key blob in base64, so it is decoded first. Both overloads then give
        // the same string for the same key.
        return fingerprint(Base64.decode(key.getKey(), Base64.DEFAULT));
    }

    private static String fingerprint(byte[] blob) throws Exception {
        byte[] sha = MessageDigest.getInstance("SHA-256").digest(blob);
        // Example: a 32-byte digest becomes 43 unpadded base64 characters after "SHA256:".
        return "SHA256:" + Base64.encodeToString(sha, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static Failure sftpFailure(SftpException e) {
        if (e.id == ChannelSftp.SSH_FX_PERMISSION_DENIED) {
            return new Failure("permission", e.getMessage());
        }
        return new Failure("server", e.getMessage());
    }

    private Failure ftpFailure() {
        int code = ftp.getReplyCode();
        String message = ftp.getReplyString();
        // 응답 코드로 실패 종류를 가린다.
        if (code == FTPReply.NOT_LOGGED_IN) {
            return new Failure("auth", message);
        }
        if (code == FTPReply.FILE_UNAVAILABLE || code == FTPReply.FILE_NAME_NOT_ALLOWED
                || code == FTPReply.NEED_ACCOUNT_FOR_STORING_FILES) {
            return new Failure("permission", message);
        }
        return new Failure("server", message);
    }
}
