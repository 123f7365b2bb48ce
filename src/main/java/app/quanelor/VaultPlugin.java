/*
 * Lists, reads, writes, deletes and prunes UTF-8 text files in one user-owned folder for the web
 * layer. Each call picks its backend from the uri argument: java.io.File under Documents/QuaneLor
 * when it is absent, or Storage Access Framework document ids under a persisted tree grant when it
 * is present. pickFolder and its callback obtain and persist that grant and return the uri, which
 * later calls pass back; hasAccess and release check or drop it. In tree mode, list reports
 * document ids that read, writeMany and deleteMany use to reach files without walking the tree
 * again. Tree caches directory ids only for the life of one instance, and a new one is built
 * inside each call that needs it. Failures reject with "access", "missing" or "io".
 */
package app.quanelor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Vault folder access: a QuaneLor folder the user owns. The uri argument selects the path: null is
// the shared Documents/QuaneLor/ folder accessed directly; a picked tree uri is read through the
// content resolver.
@CapacitorPlugin(name = "Vault")
public class VaultPlugin extends Plugin {
    // External Storage Provider authority behind the picker, used by "documents" preselection.
    private static final String EXTERNAL_STORAGE = "com.android.externalstorage.documents";
    // Folder name under Documents, used as the default root and the picker's preselection.
    private static final String DEFAULT_DIR = "QuaneLor";

    // Documents/QuaneLor/ on shared external storage.
    private static File defaultRoot() {
        // The folder is not created here. pickFolder and writeMany create it, and while it is
        // absent File.listFiles returns null, so listing finds nothing and isEmpty reports true.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
            DEFAULT_DIR);
    }

    // Human-oriented location of a picked tree for display only; never used as a path.
    private String folderName(Uri tree) {
        try {
            String docId = DocumentsContract.getTreeDocumentId(tree);
            // "primary:Documents/QuaneLor" shows as "Documents/QuaneLor", "primary:" as "/", and
            // "X:Music" as "X/Music"; an id without a colon is shown whole.
            int colon = docId.indexOf(':');
            if (colon < 0) return docId;
            String root = docId.substring(0, colon);
            String sub = docId.substring(colon + 1);
            if ("primary".equals(root)) return sub.isEmpty() ? "/" : sub;
            return root + "/" + sub;
        } catch (Exception e) {
            // Any failure parsing the tree id, such as a uri that is not a tree uri, falls back to
            // the uri's last path segment, which can be null.
            return tree.getLastPathSegment();
        }
    }

    /**
     * A missing array yields an empty list, so a list call with no descend argument skips every
     * top-level folder.
     */
    private static List<String> strings(JSONArray array) throws Exception {
        List<String> out = new ArrayList<>();
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) out.add(array.getString(i));
        return out;
    }

    /**
     * Reads until end of stream and decodes the whole buffer once as UTF-8, so multi-byte
     * characters split across 8192-byte chunks still decode correctly.
     */
    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int count;
        while ((count = in.read(chunk)) > 0) buffer.write(chunk, 0, count);
        return buffer.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Only the exception type decides the code, so the plain Exception("list") or Exception("read
     * …") thrown elsewhere becomes "io", as do parse and null errors.
     */
    private static String errorCode(Exception e) {
        if (e instanceof SecurityException) return "access";
        if (e instanceof FileNotFoundException) return "missing";
        return "io";
    }

    /**
     * Wraps one tree grant for SAF operations. Seeding dirIds with "" mapped to the tree root id
     * is what stops the recursion in dir.
     */
    private class Tree {
        final Uri uri;
        final ContentResolver resolver = getContext().getContentResolver();
        // Relative directory path -> document id, cached for one walk and for writes.
        final Map<String, String> dirIds = new HashMap<>();

        Tree(Uri tree) {
            uri = tree;
            dirIds.put("", DocumentsContract.getTreeDocumentId(tree));
        }

        // Children of one document id, as {id, name, mimeType, modified, size}.
        List<String[]> children(String docId) throws Exception {
            // Each row is kept as strings so it fits a String[]. Indexes 0 to 4 follow the columns
            // array order, and a null modified time or size is stored as "0".
            List<String[]> out = new ArrayList<>();
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, docId);
            String[] columns = {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_SIZE
            };
            try (Cursor cursor = resolver.query(childrenUri, columns, null, null, null)) {
                // A null cursor means the provider could not be queried, and this is reported as
                // "io".
                if (cursor == null) throw new Exception("list");
                while (cursor.moveToNext()) {
                    out.add(new String[] {
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        String.valueOf(cursor.isNull(3) ? 0L : cursor.getLong(3)),
                        String.valueOf(cursor.isNull(4) ? 0L : cursor.getLong(4))
                    });
                }
            }
            return out;
        }

        // Document id of the named child, or null.
        String find(String docId, String name) throws Exception {
            // Each lookup lists the whole parent again and returns the first exact, case-sensitive
            // display-name match.
            for (String[] child : children(docId)) if (child[1].equals(name)) return child[0];
            return null;
        }

        // Document id of a relative directory, creating missing segments.
        String dir(String path) throws Exception {
            // Resolves one path segment at a time, from the root down. For dir("workouts/legs"),
            // cut is 8, so dir("workouts") is resolved first from the cached root id, then "legs"
            // is found or created under it. Both ids are cached, so later files in the same
            // writeMany skip those listings.
            String cached = dirIds.get(path);
            if (cached != null) return cached;
            int cut = path.lastIndexOf('/');
            String parent = dir(cut < 0 ? "" : path.substring(0, cut));
            String name = path.substring(cut + 1);
            String id = find(parent, name);
            if (id == null) {
                Uri parentUri = DocumentsContract.buildDocumentUriUsingTree(uri, parent);
                // A directory is created only after find found no child with that name, so it does
                // not duplicate an existing folder.
                Uri created = DocumentsContract.createDocument(resolver, parentUri,
                    DocumentsContract.Document.MIME_TYPE_DIR, name);
                if (created == null) throw new Exception("mkdir " + path);
                id = DocumentsContract.getDocumentId(created);
            }
            dirIds.put(path, id);
            return id;
        }

        // Document id of a relative file, creating it and missing directories as needed.
        String createFile(String path) throws Exception {
            // File ids are not cached. Each call lists the parent once, and an existing file with
            // that name is reused rather than created again.
            int cut = path.lastIndexOf('/');
            String parent = dir(cut < 0 ? "" : path.substring(0, cut));
            String name = path.substring(cut + 1);
            String existing = find(parent, name);
            if (existing != null) return existing;
            Uri parentUri = DocumentsContract.buildDocumentUriUsingTree(uri, parent);
            Uri created = DocumentsContract.createDocument(resolver, parentUri,
                "application/octet-stream", name);
            if (created == null) throw new Exception("create " + path);
            return DocumentsContract.getDocumentId(created);
        }

        // Documents-API mirror of pruneFiles: deletes a directory and its empty descendants.
        boolean prune(String docId) throws Exception {
            // A child counts as removed only if it is a directory whose own prune deleted it. Any
            // file, or any folder that kept content, makes this directory non-empty. The directory
            // given here is itself deleted when nothing remains.
            boolean empty = true;
            for (String[] child : children(docId)) {
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(child[2]) && prune(child[0])) continue;
                empty = false;
            }
            // Short-circuit evaluation means deleteDocument runs only for empty directories.
            return empty && DocumentsContract.deleteDocument(resolver,
                DocumentsContract.buildDocumentUriUsingTree(uri, docId));
        }

        // {modified, size} of one document, for write results without re-listing the tree.
        long[] stat(String docId) {
            // Queried after a write so the reported size and time reflect the new content. Any
            // failure gives {0, 0} instead of failing a write that already succeeded.
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri, docId);
            String[] columns = {
                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_SIZE
            };
            try (Cursor cursor = resolver.query(docUri, columns, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return new long[] {
                        cursor.isNull(0) ? 0L : cursor.getLong(0),
                        cursor.isNull(1) ? 0L : cursor.getLong(1)
                    };
                }
            } catch (Exception e) {
                // Stats unavailable; zeros are reported.
            }
            return new long[] {0L, 0L};
        }
    }

    // Delete empty directories under dir, keeping those with surviving descendants; true if
    // dir itself is empty and was deleted.
    private static boolean pruneFiles(File dir) {
        // A missing path or a plain file returns false, so removeEmptyFolders on an absent folder
        // does nothing.
        if (!dir.isDirectory()) return false;
        boolean empty = true;
        File[] kids = dir.listFiles();
        // If listing fails, kids is null and the directory is still treated as empty. File.delete
        // then refuses it if it actually has contents.
        if (kids != null) for (File kid : kids) {
            if (!kid.isDirectory() || !pruneFiles(kid)) empty = false;
        }
        return empty && dir.delete();
    }

    /**
     * Builds slash-separated paths relative to the root and skips dot-names at every depth. With
     * descend ["workouts"], files "notes.md" and "workouts/a/b.md" are listed, but "archive/x.md"
     * is not.
     */
    private static void listFiles(File dir, String prefix, List<String> descend, JSArray files) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File kid : kids) {
            String name = kid.getName();
            if (name.startsWith(".")) continue;
            String path = prefix + name;
            if (kid.isDirectory()) {
                // Depth filtering is top-level only; inside descended trees every folder descends.
                if (prefix.isEmpty() && !descend.contains(name)) continue;
                listFiles(kid, path + "/", descend, files);
            } else {
                JSObject entry = new JSObject();
                entry.put("path", path);
                entry.put("modified", kid.lastModified());
                entry.put("size", kid.length());
                files.put(entry);
            }
        }
    }

    /**
     * Applies the same filtering rules as listFiles, but also returns each file's document id,
     * which later read, write and delete calls need.
     */
    private void listTree(Uri tree, List<String> descend, JSArray files) throws Exception {
        Tree grant = new Tree(tree);
        // Breadth-first walk: cursors close inside each children() call, never held across depth.
        ArrayDeque<String[]> queue = new ArrayDeque<>();
        // Each queue entry pairs a document id with its path prefix, so the prefix for the top
        // level is "".
        queue.add(new String[] {DocumentsContract.getTreeDocumentId(tree), ""});
        while (!queue.isEmpty()) {
            String[] dir = queue.poll();
            for (String[] kid : grant.children(dir[0])) {
                if (kid[1].startsWith(".")) continue;
                String path = dir[1] + kid[1];
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(kid[2])) {
                    if (dir[1].isEmpty() && !descend.contains(kid[1])) continue;
                    queue.add(new String[] {kid[0], path + "/"});
                } else {
                    JSObject entry = new JSObject();
                    entry.put("path", path);
                    entry.put("id", kid[0]);
                    // These strings were built by String.valueOf(long) in children, so parsing
                    // them back cannot fail.
                    entry.put("modified", Long.parseLong(kid[3]));
                    entry.put("size", Long.parseLong(kid[4]));
                    files.put(entry);
                }
            }
        }
    }

    @PluginMethod
    public void pickFolder(PluginCall call) {
        // The persistable flag allows the callback to take a lasting grant. The prefix flag
        // extends the grant to documents below the picked folder.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // The default entry: "documents" preselects Documents/QuaneLor inside the picker (API 26+).
        if ("documents".equals(call.getString("initial")) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The folder is created first so the preselected location exists. Failure is ignored,
            // and the picker then simply opens elsewhere.
            defaultRoot().mkdirs();
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE,
                    "primary:" + Environment.DIRECTORY_DOCUMENTS + "/" + DEFAULT_DIR));
        }
        startActivityForResult(call, intent, "pickFolderResult");
    }

    @ActivityCallback
    private void pickFolderResult(PluginCall call, ActivityResult result) {
        // With no saved call there is nothing to answer.
        if (call == null) return;
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            call.reject("canceled", "canceled");
            return;
        }
        Uri folder = data.getData();
        try {
            // Persisting keeps the grant across app restarts. Without it, the uri returned to the
            // web layer would stop working.
            getContext().getContentResolver().takePersistableUriPermission(folder,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            call.reject("access", "access");
            return;
        }
        JSObject out = new JSObject();
        out.put("uri", folder.toString());
        out.put("name", folderName(folder));
        call.resolve(out);
    }

    // Whether the app still holds a read+write grant for this exact tree.
    @PluginMethod
    public void hasAccess(PluginCall call) {
        String target = call.getString("uri");
        boolean held = false;
        if (target != null) {
            // Matches the exact uri string, so a document uri inside the tree or a differently
            // encoded form of the same uri is not matched. Both read and write must be held.
            for (UriPermission permission : getContext().getContentResolver().getPersistedUriPermissions()) {
                if (permission.getUri().toString().equals(target) && permission.isReadPermission()
                        && permission.isWritePermission()) held = true;
            }
        }
        JSObject out = new JSObject();
        out.put("access", held);
        call.resolve(out);
    }

    @PluginMethod
    public void release(PluginCall call) {
        String target = call.getString("uri");
        if (target != null) {
            try {
                // Resolves whether or not a grant was released. A missing uri resolves without
                // doing anything.
                getContext().getContentResolver().releasePersistableUriPermission(Uri.parse(target),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException e) {
                // No grant held; nothing to release.
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void list(PluginCall call) {
        try {
            // A null uri selects file mode. Otherwise, the uri must be a tree uri returned by
            // pickFolder.
            List<String> descend = strings(call.getArray("descend"));
            JSArray files = new JSArray();
            String uri = call.getString("uri");
            if (uri == null) {
                listFiles(defaultRoot(), "", descend, files);
            } else {
                listTree(Uri.parse(uri), descend, files);
            }
            JSObject out = new JSObject();
            out.put("files", files);
            call.resolve(out);
        } catch (Exception e) {
            call.reject(errorCode(e), e);
        }
    }

    @PluginMethod
    public void read(PluginCall call) {
        try {
            String uri = call.getString("uri");
            JSONArray items = call.getArray("items");
            JSObject files = new JSObject();
            ContentResolver resolver = getContext().getContentResolver();
            // A missing items array throws and rejects the call as "io". Any single failure
            // rejects the whole call and discards contents already read. In file mode the id is
            // ignored. In tree mode the path serves only as the result key and in error text, so a
            // repeated path keeps only the last content.
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String path = item.getString("path");
                InputStream in = uri == null
                    ? new FileInputStream(new File(defaultRoot(), path))
                    : resolver.openInputStream(DocumentsContract.buildDocumentUriUsingTree(
                        Uri.parse(uri), item.getString("id")));
                if (in == null) throw new Exception("read " + path);
                try {
                    files.put(path, readAll(in));
                } finally {
                    in.close();
                }
            }
            JSObject out = new JSObject();
            out.put("files", files);
            call.resolve(out);
        } catch (Exception e) {
            call.reject(errorCode(e), e);
        }
    }

    @PluginMethod
    public void writeMany(PluginCall call) {
        try {
            String uri = call.getString("uri");
            JSONArray items = call.getArray("files");
            JSObject written = new JSObject();
            // One Tree serves the whole call so that directory ids found for one item are reused
            // by the next.
            Tree grant = uri == null ? null : new Tree(Uri.parse(uri));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String path = item.getString("path");
                byte[] bytes = item.getString("content").getBytes(StandardCharsets.UTF_8);
                JSObject out = new JSObject();
                if (grant == null) {
                    File target = new File(defaultRoot(), path);
                    File parent = target.getParentFile();
                    // mkdirs is tried only when the parent is missing. Its false return then means
                    // creation really failed, and not that the folder already existed.
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new Exception("mkdir " + path);
                    }
                    // The false argument truncates the file, so shorter new content leaves no old
                    // tail.
                    try (OutputStream stream = new FileOutputStream(target, false)) {
                        stream.write(bytes);
                    }
                    out.put("modified", target.lastModified());
                    out.put("size", target.length());
                } else {
                    // A known id is written in place; otherwise the file is found or created by path.
                    String id = item.optString("id", "");
                    // Without a known id, createFile returns the id of an existing file with that
                    // name, or creates a new one. Either way the write below overwrites in place.
                    if (id.isEmpty()) id = grant.createFile(path);
                    Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(grant.uri, id);
                    // Mode "wt" truncates before writing, so shorter new content leaves no old
                    // tail.
                    try (OutputStream stream = grant.resolver.openOutputStream(fileUri, "wt")) {
                        if (stream == null) throw new Exception("write " + path);
                        stream.write(bytes);
                    }
                    out.put("id", id);
                    long[] stat = grant.stat(id);
                    out.put("modified", stat[0]);
                    out.put("size", stat[1]);
                }
                // Items are written in order. If a later item fails, the call is rejected, but
                // earlier writes stay on disk and are not reported.
                written.put(path, out);
            }
            JSObject result = new JSObject();
            result.put("written", written);
            call.resolve(result);
        } catch (Exception e) {
            call.reject(errorCode(e), e);
        }
    }

    @PluginMethod
    public void deleteMany(PluginCall call) {
        try {
            String uri = call.getString("uri");
            JSONArray items = call.getArray("items");
            ContentResolver resolver = getContext().getContentResolver();
            JSArray failed = new JSArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (uri == null) {
                    // A file that is already absent is not a failure. A failed delete, for example
                    // on a non-empty directory, is reported by path.
                    File target = new File(defaultRoot(), item.getString("path"));
                    if (target.exists() && !target.delete()) failed.put(item.getString("path"));
                } else {
                    String id = item.optString("id", "");
                    // Tree items without an id are skipped, and the boolean result of
                    // deleteDocument is not checked. As a result, failed only ever holds file-mode
                    // paths, and other exceptions reject the whole call.
                    if (id.isEmpty()) continue;
                    try {
                        DocumentsContract.deleteDocument(resolver,
                            DocumentsContract.buildDocumentUriUsingTree(Uri.parse(uri), id));
                    } catch (FileNotFoundException e) {
                        // Already gone counts as deleted.
                    }
                }
            }
            JSObject out = new JSObject();
            out.put("failed", failed);
            call.resolve(out);
        } catch (Exception e) {
            call.reject(errorCode(e), e);
        }
    }

    @PluginMethod
    public void isEmpty(PluginCall call) {
        try {
            String uri = call.getString("uri");
            boolean empty = true;
            if (uri == null) {
                // Only the top level is inspected, and dot-names do not count. A missing root
                // gives null here and is reported as empty.
                File[] kids = defaultRoot().listFiles();
                if (kids != null) for (File kid : kids) if (!kid.getName().startsWith(".")) empty = false;
            } else {
                Tree grant = new Tree(Uri.parse(uri));
                // The root id comes from the entry the Tree constructor seeded.
                for (String[] kid : grant.children(grant.dirIds.get(""))) {
                    if (!kid[1].startsWith(".")) empty = false;
                }
            }
            JSObject out = new JSObject();
            out.put("empty", empty);
            call.resolve(out);
        } catch (Exception e) {
            call.reject(errorCode(e), e);
        }
    }

    @PluginMethod
    public void removeEmptyFolders(PluginCall call) {
        try {
            String uri = call.getString("uri");
            // In tree mode, relative is matched as one child name of the root, so a
            // slash-separated value finds no folder. File mode accepts nested paths. In both modes
            // the named folder itself is deleted if nothing remains in it.
            String relative = call.getString("path", "workouts");
            if (uri == null) {
                pruneFiles(new File(defaultRoot(), relative));
            } else {
                Tree grant = new Tree(Uri.parse(uri));
                String root = grant.find(grant.dirIds.get(""), relative);
                if (root != null) grant.prune(root);
            }
            call.resolve();
        } catch (Exception e) {
            call.reject(errorCode(e), e);
        }
    }
}
