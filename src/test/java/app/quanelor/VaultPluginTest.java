/*
 * Tests the Vault plugin both on Documents/QuaneLor as plain files and on the same folder opened
 * as a document tree. Most tests run once for each entry of MODES, on a folder that fresh()
 * empties first. vault() adds the tree uri only in tree mode, and items() builds the path-and-id
 * list that read and deleteMany take, using the ids writeMany returned. Results are checked on
 * disk through root() in both modes.
 */
package app.quanelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import host.Host;
import host.HostRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class VaultPluginTest {
    private static final String TREE = "content://com.android.externalstorage.documents/tree/primary%3ADocuments%2FQuaneLor";
    private static final String PICK = "{pluginId:'Vault',methodName:'pickFolder',options:{initial:'documents'}}";
    // No uri: Documents/QuaneLor read as files; TREE: the same folder through the documents provider.
    private static final String[] MODES = {null, TREE};

    private Host host;

    @Before
    public void start() {
        host = new Host();
    }

    private JSONObject vault(String method, String uri, String options) throws Exception {
        JSONObject args = new JSONObject(options);
        // A null uri leaves the key out, which selects the plain-file mode.
        if (uri != null) args.put("uri", uri);
        return host.call(new JSONObject().put("pluginId", "Vault").put("methodName", method).put("options", args).toString());
    }

    private static JSONObject data(JSONObject reply) throws Exception {
        assertTrue(reply.toString(), reply.getBoolean("success"));
        // optJSONObject gives null when a successful reply carries no data, so calls whose result
        // goes unused still pass.
        return reply.optJSONObject("data");
    }

    private static File root() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "QuaneLor");
    }

    // An empty default folder before each mode.
    private static void fresh() {
        delete(root());
        // mkdirs returns false if the folder still exists, so this also checks that the delete
        // emptied it.
        assertTrue(root().mkdirs());
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or an absent path, which ends the recursion before
        // the file itself is deleted.
        File[] kids = file.listFiles();
        if (kids != null) for (File kid : kids) delete(kid);
        file.delete();
    }

    private JSONObject write(String uri, String files) throws Exception {
        return data(vault("writeMany", uri, "{files:" + files + "}")).getJSONObject("written");
    }

    // Items as the page sends them: the path, and in tree mode the id that writeMany gave.
    private static JSONArray items(JSONObject written, String... paths) throws Exception {
        JSONArray items = new JSONArray();
        for (String path : paths) {
            JSONObject entry = written.optJSONObject(path);
            // A path that writeMany returned gives its id, which is empty in file mode because
            // those entries carry none. A path it never wrote, such as gone.json, gets an id built
            // from the folder's document id and the path.
            items.put(new JSONObject().put("path", path).put("id", entry == null ? "primary:Documents/QuaneLor/" + path : entry.optString("id")));
        }
        return items;
    }

    @Test
    public void pickFolderResolvesThePickedTreeOrCanceled() throws Exception {
        // The call comes back as the picker screen instead of a reply.
        assertTrue(host.call(PICK).getString("screen").contains("OPEN_DOCUMENT_TREE"));
        // The preselected default folder is made before the picker opens.
        assertTrue(root().isDirectory());
        // pick answers the open screen with a granted tree uri for that document id. The plugin
        // returns it as uri, with the folder's name.
        JSONObject picked = data(host.pick("primary:Documents/QuaneLor"));
        assertEquals(TREE, picked.getString("uri"));
        assertEquals("Documents/QuaneLor", picked.getString("name"));

        host.call(PICK);
        // A canceled picker resolves the pending call with error code canceled.
        JSONObject canceled = host.answer(Activity.RESULT_CANCELED, null);
        assertEquals("canceled", canceled.getJSONObject("error").getString("code"));
    }

    @Test
    public void accessIsHeldAfterThePickAndGoneAfterRelease() throws Exception {
        host.call(PICK);
        host.pick("primary:Documents/QuaneLor");
        // access is true once the grant that came with the pick is held.
        assertTrue(data(vault("hasAccess", TREE, "{}")).getBoolean("access"));
        data(vault("release", TREE, "{}"));
        assertFalse(data(vault("hasAccess", TREE, "{}")).getBoolean("access"));
        // Releasing what is not held still resolves.
        data(vault("release", TREE, "{}"));
    }

    @Test
    public void listWalksOnlyTheNamedTopFoldersAndSkipsDotNames() throws Exception {
        for (String uri : MODES) {
            fresh();
            write(uri, "[{path:'top.json',content:'1'},{path:'workouts/2026/a.json',content:'22'},"
                + "{path:'notes/b.md',content:'3'},{path:'.hidden',content:'4'},{path:'workouts/.trash/c.json',content:'5'}]");
            // descend names the top folders to enter. notes is not walked, so notes/b.md is left
            // out, and dot names are skipped at any depth, as .hidden and workouts/.trash show.
            JSONArray files = data(vault("list", uri, "{descend:['workouts']}")).getJSONArray("files");
            Set<String> paths = new HashSet<>();
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                paths.add(file.getString("path"));
                // size is the byte length: 2 for content 22.
                if (file.getString("path").equals("workouts/2026/a.json")) assertEquals(2, file.getLong("size"));
                // Tree mode adds each file's document id; file mode gives none.
                assertEquals(uri != null, file.has("id"));
            }
            assertEquals(new HashSet<>(Arrays.asList("top.json", "workouts/2026/a.json")), paths);
        }
    }

    @Test
    public void writeManyReplacesAnExistingFileWhole() throws Exception {
        for (String uri : MODES) {
            fresh();
            write(uri, "[{path:'workouts/w/a.json',content:'a longer text'}]");
            // The rewrite reports size 5, not the 13 of the old text, so the file was replaced as
            // a whole and not written over in place.
            JSONObject again = write(uri, "[{path:'workouts/w/a.json',content:'short'}]").getJSONObject("workouts/w/a.json");
            assertEquals(5, again.getLong("size"));
            assertEquals(uri != null, again.has("id"));
            // A single file in workouts/w shows that tree mode replaced the document rather than
            // adding a second one beside it.
            assertEquals(1, new File(root(), "workouts/w").list().length);
        }
    }

    @Test
    public void readGivesBackTheTextAndMissingForAnAbsentFile() throws Exception {
        for (String uri : MODES) {
            fresh();
            JSONObject written = write(uri, "[{path:'workouts/a.json',content:'h\u00e9llo'},{path:'b.json',content:'x'}]");
            JSONObject read = data(vault("read", uri, "{items:" + items(written, "workouts/a.json", "b.json") + "}"));
            assertEquals("h\u00e9llo", read.getJSONObject("files").getString("workouts/a.json"));
            assertEquals("x", read.getJSONObject("files").getString("b.json"));
            JSONObject absent = vault("read", uri, "{items:" + items(written, "gone.json") + "}");
            // Reading a file that was never written fails with message missing.
            assertEquals("missing", absent.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void deleteManyRemovesFilesAndTakesTheAbsentAsDeleted() throws Exception {
        for (String uri : MODES) {
            fresh();
            JSONObject written = write(uri, "[{path:'a.json',content:'1'},{path:'b.json',content:'2'}]");
            // failed stays empty even though gone.json never existed.
            JSONObject out = data(vault("deleteMany", uri, "{items:" + items(written, "a.json", "gone.json") + "}"));
            assertEquals(0, out.getJSONArray("failed").length());
            // Only b.json is left at the top: a.json went, and nothing was made for gone.json.
            assertEquals(Arrays.asList("b.json"), Arrays.asList(root().list()));
        }
    }

    @Test
    public void isEmptyCountsNoDotNames() throws Exception {
        for (String uri : MODES) {
            fresh();
            // A folder that holds only a dot-named file still counts as empty.
            write(uri, "[{path:'.keep',content:''}]");
            assertTrue(data(vault("isEmpty", uri, "{}")).getBoolean("empty"));
            write(uri, "[{path:'a.json',content:'1'}]");
            assertFalse(data(vault("isEmpty", uri, "{}")).getBoolean("empty"));
        }
    }

    @Test
    public void removeEmptyFoldersKeepsFoldersThatHoldFiles() throws Exception {
        for (String uri : MODES) {
            fresh();
            JSONObject written = write(uri, "[{path:'workouts/old/a.json',content:'1'},{path:'workouts/keep/b.json',content:'2'}]");
            data(vault("deleteMany", uri, "{items:" + items(written, "workouts/old/a.json") + "}"));
            // With no path, only folders under the vault root are handled: old goes once it is
            // empty, while keep stays for b.json and workouts stays because it holds keep.
            data(vault("removeEmptyFolders", uri, "{}"));
            assertFalse(new File(root(), "workouts/old").exists());
            assertTrue(new File(root(), "workouts/keep/b.json").exists());
            // Once nothing is left, the folder itself goes.
            data(vault("deleteMany", uri, "{items:" + items(written, "workouts/keep/b.json") + "}"));
            // By now workouts holds only the emptied keep folder, and this call names workouts
            // itself as path.
            data(vault("removeEmptyFolders", uri, "{path:'workouts'}"));
            assertFalse(new File(root(), "workouts").exists());
        }
    }
}
