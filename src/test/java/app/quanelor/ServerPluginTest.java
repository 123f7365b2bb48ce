/*
 * Exercises the Server plugin against local sftp, ftp and ftps servers that start() builds fresh
 * for each test under a temporary folder, with one user, tester. server() adds the protocol, host,
 * port, user and base path to each call, so tests pass only the method's own fields. data() and
 * error() assert success or failure and unwrap the reply. Files written through the plugin land
 * under root/base on disk, and the tests also read them there directly.
 */
package app.quanelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import host.Host;
import host.HostRunner;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class ServerPluginTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File root;
    private SshServer sshd;
    private FtpServer ftpd;
    private int ftpPort;
    private Host host;

    // Loopback servers with one user, tester/secret: MINA SSHD (sftp) and FtpServer (ftp, and
    // ftps through explicit TLS with a key that keytool makes here).
    @Before
    public void start() throws Exception {
        root = temp.newFolder("root");
        // The file key1 holds the first host key, so a later restart using key2 presents a
        // different one.
        sshd = ssh(0, "key1");

        File keystore = new File(temp.getRoot(), "ftp.p12");
        // keytool comes with the running JDK, found through java.home. It makes a self-signed RSA
        // key in a PKCS12 store for the ftp listener's TLS.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "ftp", "-keyalg", "RSA", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
            "-storepass", "password", "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
        // A nonzero exit from keytool fails the setup before the ftp server would start without
        // its key.
        assertEquals(0, keytool.waitFor());
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystorePassword("password");
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        // One port serves both ftp and ftps, because with explicit TLS the client asks to start
        // TLS on the plain connection.
        listener.setSslConfiguration(ssl.createSslConfiguration());
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(root.getPath());
        // WritePermission lets tester create, rename and delete under root.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        ftpd = factory.createServer();
        ftpd.start();
        // Port 0 was asked for, so the bound port is read from the started listener. The cast is
        // needed because the FtpServer interface gives no access to its listeners.
        ftpPort = ((DefaultFtpServer) ftpd).getListener("default").getPort();
        host = new Host();
    }

    // The sftp server over root/, with a host key kept in the named file.
    private SshServer ssh(int port, String key) throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        // The provider makes a key in the named file when the file is absent and reuses it
        // otherwise, so one file name means one stable key.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(temp.getRoot().toPath().resolve(key)));
        server.setPasswordAuthenticator((user, password, session) -> user.equals("tester") && password.equals("secret"));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Sftp sessions see root as /, matching the ftp user's home, so both protocols reach the
        // same files.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        server.start();
        return server;
    }

    @After
    public void stop() throws Exception {
        sshd.stop(true);
        ftpd.stop();
    }

    // A call with the connection fields that every Server call carries.
    private JSONObject server(String method, String protocol, String args) throws Exception {
        JSONObject options = new JSONObject(args);
        // sftp goes to the sshd port, and ftp and ftps share the FtpServer port. path defaults to
        // base unless the test gives its own, even an empty one.
        options.put("protocol", protocol).put("host", "127.0.0.1").put("port", protocol.equals("sftp") ? sshd.getPort() : ftpPort)
            .put("username", "tester").put("path", options.optString("path", "base"));
        return host.call(new JSONObject().put("pluginId", "Server").put("methodName", method).put("options", options).toString());
    }

    private static JSONObject data(JSONObject reply) throws Exception {
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    private static JSONObject error(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error");
    }

    @Test
    public void connectPinsTheHostKeyAndRefusesAChangedOne() throws Exception {
        // The first connect sends the password under secret. hostKey comes back as a SHA256:
        // fingerprint, which later connects are checked against.
        String first = data(server("connect", "sftp", "{secret:'secret'}")).getString("hostKey");
        assertTrue(first, first.startsWith("SHA256:"));
        // The same server comes back with another key.
        sshd.stop(true);
        // The old server's port is read before it is replaced, so the new server listens at the
        // same address with the key from key2.
        sshd = ssh(sshd.getPort(), "key2");
        // This connect sends no secret. Its error code is hostkey, and its message is the
        // fingerprint the server now offers, which is passed back below as trust.
        JSONObject changed = error(server("connect", "sftp", "{}"));
        assertEquals("hostkey", changed.getString("code"));
        String offered = changed.getString("message");
        assertNotEquals(first, offered);
        // Trusting the offered key pins it.
        assertEquals(offered, data(server("connect", "sftp", "{trust:'" + offered + "'}")).getString("hostKey"));
        // The list call carries no secret, yet it must succeed once the offered key is trusted.
        data(server("list", "sftp", "{dir:''}"));
    }

    @Test
    public void aWrongPasswordIsAuth() throws Exception {
        for (String protocol : new String[] {"sftp", "ftp"}) {
            // The protocol name is the assertion message, so a failure names the protocol that
            // broke.
            assertEquals(protocol, "auth", error(server("connect", protocol, "{secret:'wrong'}")).getString("code"));
        }
    }

    @Test
    public void filesGoBackAndForthOverEachProtocol() throws Exception {
        for (String protocol : new String[] {"sftp", "ftp", "ftps"}) {
            data(server("connect", protocol, "{secret:'secret'}"));
            data(server("mkdir", protocol, "{dir:'docs/sub'}"));
            data(server("write", protocol, "{file:'docs/sub/a.txt',text:'h\u00e9llo'}"));
            data(server("write", protocol, "{file:'docs/sub/b.txt',text:'old'}"));
            // A missing source leaves the target as it was.
            error(server("rename", protocol, "{from:'docs/sub/none.txt',to:'docs/sub/b.txt'}"));
            assertEquals("old", data(server("read", protocol, "{file:'docs/sub/b.txt'}")).getString("text"));
            JSONArray entries = data(server("list", protocol, "{dir:'docs'}")).getJSONArray("entries");
            assertEquals(protocol, 1, entries.length());
            assertEquals("sub", entries.getJSONObject(0).getString("name"));
            assertTrue(entries.getJSONObject(0).getBoolean("dir"));
            // An absent folder lists as empty, not as an error.
            assertEquals(0, data(server("list", protocol, "{dir:'absent'}")).getJSONArray("entries").length());
            assertEquals("h\u00e9llo", data(server("read", protocol, "{file:'docs/sub/a.txt'}")).getString("text"));

            // Renaming onto the existing b.txt replaces it, which leaves one entry holding a.txt's
            // content.
            data(server("rename", protocol, "{from:'docs/sub/a.txt',to:'docs/sub/b.txt'}"));
            entries = data(server("list", protocol, "{dir:'docs/sub'}")).getJSONArray("entries");
            assertEquals(protocol, 1, entries.length());
            assertEquals("b.txt", entries.getJSONObject(0).getString("name"));
            assertEquals(6, entries.getJSONObject(0).getLong("size"));
            assertEquals("h\u00e9llo", data(server("read", protocol, "{file:'docs/sub/b.txt'}")).getString("text"));

            data(server("remove", protocol, "{file:'docs/sub/b.txt'}"));
            assertEquals(0, data(server("list", protocol, "{dir:'docs/sub'}")).getJSONArray("entries").length());
            // Every pass of the loop uses the same paths. remove leaves the folder on disk, so on
            // the next pass mkdir finds docs/sub already there and must still succeed.
            assertTrue(new File(temp.getRoot(), "root/base/docs/sub").isDirectory());
        }
    }

    // The server's start folder as the base: relative paths keep their place from call to call.
    @Test
    public void ftpKeepsItsFolderWithAnEmptyBase() throws Exception {
        // An empty path makes the server's start folder the base. Every call here passes path,
        // because server() would otherwise fill in base.
        data(server("connect", "ftp", "{secret:'secret',path:''}"));
        data(server("mkdir", "ftp", "{dir:'a/b',path:''}"));
        data(server("mkdir", "ftp", "{dir:'a/c',path:''}"));
        assertEquals(2, data(server("list", "ftp", "{dir:'a',path:''}")).getJSONArray("entries").length());
        // The top holds the single entry a, so both mkdir calls were resolved from the start
        // folder, not from a folder an earlier call had moved into.
        assertEquals(1, data(server("list", "ftp", "{dir:'',path:''}")).getJSONArray("entries").length());
    }

    @Test
    public void forgetEndsTheConnection() throws Exception {
        data(server("connect", "sftp", "{secret:'secret'}"));
        data(server("forget", "sftp", "{}"));
        // After forget, a call without a secret fails with auth, so the login was not kept.
        assertEquals("auth", error(server("list", "sftp", "{dir:''}")).getString("code"));
    }
}
