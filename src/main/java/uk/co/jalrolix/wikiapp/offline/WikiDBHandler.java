/*
 * Reads and writes articles through a content provider that holds deflated article text, page
 * titles, a visit history, coordinates and a database version row, and also reads loose zip files
 * from a WikiApp folder on external storage. The lookup methods (search, by title, by id) write
 * their results into shared fields (articleBody, articleTitle, idarticle, isArticleInDB), so a
 * caller runs a lookup first and then reads the getters. Title lookups, and id lookups in mode 0,
 * also append a history row and keep that row's id in idarticleHistory. When the version row reads
 * 3 or higher, the first byte of each blob is bit-inverted on write and again before inflating. A
 * failed inflate asks for the other version, which switches that handling. Bodies starting with
 * #REDIRECT are followed to the linked title.
 */
package uk.co.jalrolix.wikiapp.offline;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class WikiDBHandler {
    private Context mCtx = null;
    /**
     * Set from the version row: true when it is 3 or higher. It decides whether the first byte of
     * each text blob is inverted before storing and before inflating, and setDbVersion refreshes
     * it.
     */
    private boolean _encrypted;
    private String searchString = null;
    private String TAG = "WikiDBHandler";
    /**
     * Archive name read only by retrieveArticle, resolved inside the WikiApp folder on external
     * storage.
     */
    private String wikiZipFile = "IT.zip";
    /**
     * Current article state shared by every lookup method. Each successful search or retrieval
     * overwrites these, so read them right after the call that filled them.
     */
    private String articleBody = "";
    private String articleTitle = "";
    /**
     * True once the last lookup found the text in the database or in a downloaded zip; each public
     * lookup resets it to false first.
     */
    private boolean isArticleInDB = false;
    /**
     * Page id of the last article found by title, set inside the retrieve helpers.
     * retrieveIDByTitle uses a local variable of the same name and leaves this field untouched.
     */
    private Integer idarticle;
    /**
     * Row id of the history entry inserted most recently, parsed from the Uri the provider
     * returns.
     */
    private Integer idarticleHistory;
    /**
     * Gates only the guarded Log.d and Log.e calls; the Log.i, Log.v and Log.w calls always log.
     */
    private boolean logs = false;
    SharedPreferences preferences;


    /**
     * Reads the version row during construction, so the provider must answer queries by then. A
     * missing row or a failed query reads as version 1, which means not encrypted.
     */
    public WikiDBHandler(Context context) {
        mCtx = context;

        if (getDbVersion() >= 3) {

            _encrypted = true;
        } else {
            _encrypted = false;

        }
    }

    public boolean isEncrypted() {
        return _encrypted;
    }

    public String getArticle() {
        return articleBody;
    }

    public String getTitle() {
        return articleTitle;
    }

    public Integer getArticleId() {
        return idarticle;
    }

    public void setArticleId(Integer id) {
        idarticle = id;
    }

    public Integer getArticleIdHistory() {
        return idarticleHistory;
    }

    public void setArticleIdHistory(Integer ids) {
        idarticleHistory = ids;

    }

    /**
     * Tries a downloaded zip first, matched on the exact lower-cased search text, and only then a
     * substring title search in the database. Whichever succeeds first fills articleBody and
     * articleTitle.
     */
    public void setSearchString(String search) {
        if (logs) Log.d(TAG, "SearchString " + search);
        isArticleInDB = false;
        searchString = search;
        isArticleInDB = searchDownloadedPages(searchString);

        if (!isArticleInDB) searchInternalDB(searchString);
    }

    /**
     * Loads text by page id; mode 0 also records the visit in history and any other mode does not.
     * A redirect body hands off to the case-sensitive title lookup, which then replaces
     * articleBody, articleTitle and idarticle.
     */
    public void retrieveArticleById(String id, Integer mode) {
        isArticleInDB = false;
        articleBody = retrieveCompressedArticleByid(id, mode);

        if (articleBody.trim().startsWith("#REDIRECT")) {
            // The last [[...]] match in the body wins: "#REDIRECT [[Paris]]" gives the target
            // "Paris". With no brackets the target stays an empty string.
            Pattern p = Pattern.compile("\\[\\[(.*)\\]\\]");
            Matcher m = p.matcher(articleBody);
            String redirectTo = "";
            while (m.find()) {
                redirectTo = m.group(1);
            }
            retrieveArticleByTitleCaseSensitive(redirectTo);
        }
    }

    /**
     * Case-insensitive title lookup. The assignment after the helper call replaces the stored
     * spelling the helper wrote, so articleTitle keeps the caller's text unless a redirect
     * follows.
     */
    public void retrieveArticleByTitle(String title) {
        isArticleInDB = false;
        articleBody = retrieveCompressedArticleByTitle(title);
        articleTitle = title;
        // One hand-off is enough, because the inner call replaces articleBody and stops on loops.
        // That inner call already follows redirect chains itself.
        if (articleBody.trim().startsWith("#REDIRECT")) {
            Pattern p = Pattern.compile("\\[\\[(.*)\\]\\]");
            Matcher m = p.matcher(articleBody);
            String redirectTo = "";
            while (m.find()) {
                redirectTo = m.group(1);
            }

            articleTitle = redirectTo;
            retrieveArticleByTitleCaseSensitive(redirectTo);
        }
    }

    /**
     * Follows redirects by exact, case-sensitive title until the body is not a redirect, a title
     * is missing or a target repeats. Each hop goes through the retrieve helper, so each hop that
     * is found also adds a history row.
     */
    public void retrieveArticleByTitleCaseSensitive(String title) {
        isArticleInDB = false;
        articleBody = retrieveCompressedArticleByTitleCaseSensitive(title);
        articleTitle = title;
        // Titles already requested. For A -> B -> A, adding A a second time returns false, so the
        // loop stops with articleTitle B and articleBody holding B's redirect text.
        Set<String> visited = new HashSet<String>();
        visited.add(title);
        while (articleBody.trim().startsWith("#REDIRECT")) {
            Pattern p = Pattern.compile("\\[\\[(.*)\\]\\]");
            Matcher m = p.matcher(articleBody);
            String redirectTo = "";
            while (m.find()) {
                redirectTo = m.group(1);
            }
            if (!visited.add(redirectTo)) break;
            isArticleInDB = false;
            // A missing target returns "Error decompressing textblob", which does not start with
            // #REDIRECT, so the loop ends on the next check.
            articleBody = retrieveCompressedArticleByTitleCaseSensitive(redirectTo);
            articleTitle = redirectTo;
        }

    }

    public void setArticleTitle(String title) {
        articleTitle = title;
    }

    /**
     * Takes the alphabetically first title that contains the search text and loads it with the
     * case-insensitive lookup. When nothing matches, articleTitle becomes null and articleBody
     * keeps its previous value.
     */
    private void searchInternalDB(String search) {
        isArticleInDB = false;
        articleTitle = searchArticle(search);
        if (articleTitle != null) {
            if (logs) Log.d(TAG, String.format("Found the following article in DB %s", articleTitle));
            articleBody = retrieveCompressedArticleByTitle(articleTitle);
            isArticleInDB = true;
        }
    }

    /**
     * Builds the zip name from the search text, so "New York" becomes "new_york.zip", and compares
     * it with each file name in the WikiApp folder. A missing or unreadable folder lists as null
     * and gives false.
     */
    public boolean searchDownloadedPages(String search) {
        boolean ret = false;
        String searchFile = search.toLowerCase().replace(" ", "_") + ".zip";
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "WikiApp");

        File[] listOfFiles = folder.listFiles();
        if (listOfFiles == null) return ret;
        for (int i = 0; i < listOfFiles.length; i++) {
            if (logs)
                Log.d(TAG, "Checking files " + searchFile + " in WikiApp dir" + listOfFiles[i].getName());
            if (listOfFiles[i].getName().equals(searchFile)) {
                ret = true;
                if (logs)
                    Log.d(TAG, "Found a article downloaded " + listOfFiles[i].getName());
                // Passes the listed file name, which already ends in ".zip", as
                // readFromSingleZipFile expects.
                articleBody = readFromSingleZipFile(listOfFiles[i].getName());
                articleTitle = search;
                break;
            }
        }
        return ret;
    }

    /**
     * Substring match using SQLite LIKE, which ignores ASCII case. The LIMIT is carried in the
     * sort clause, so only the first match in title order comes back: "par" returns "Comparison"
     * before "Paris". Returns null when nothing matches or the query fails.
     */
    private String searchArticle(String searchString) {
        ContentResolver cr = mCtx.getContentResolver();
        String where = "title LIKE ?";
        String[] args = {"%" + searchString + "%"};
        String sort = "title LIMIT 1";

        Cursor c = null;
        String ret = null;
        try {
            c = cr.query(dBProvider_wikinews.CONTENT_URITITLE, null, where, args, sort);
            if (c != null) {
                if (c.moveToFirst()) {
                    if (c.isFirst()) {
                        ret = c.getString(c.getColumnIndexOrThrow("title"));
                    }
                }
                c.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (logs) Log.e("WikiDBHandler", "DB not opened correctly");
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return ret;
    }

    /**
     * Exact, case-sensitive title match on the page/text join. On a hit it stores the id and
     * stored title in the fields, adds a history row and inflates the blob. A cursor with no row
     * yields "Error decompressing textblob"; a null cursor or an SQL error yields an empty string.
     */
    private String retrieveCompressedArticleByTitleCaseSensitive(String title) {
        ContentResolver cr = mCtx.getContentResolver();
        String out = "";
        String value = title;
        String[] proj = {"page._id", "page.title", "text.text"};
        String where = "title = ?";
        String[] args = {value};
        byte[] textBlob;
        boolean found = false;
        try {
            Cursor c = cr.query(dBProvider_wikinews.CONTENT_URIJOIN,
                    proj, where, args, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    if (c.isFirst()) {
                        idarticle = c.getInt(c.getColumnIndexOrThrow("_id"));
                        textBlob = c.getBlob(c.getColumnIndexOrThrow("text"));
                        articleTitle = c.getString(c.getColumnIndexOrThrow("title"));
                        found = true;
                        insertIDinHistory(idarticle);
                        out = decompressTextBlob(textBlob);
                        isArticleInDB = true;
                    }
                }
                c.close();
                if (!found) out = "Error decompressing textblob";
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (logs) Log.e("WikiDBHandler", "DB not opened correctly");
        }
        return out;
    }

    /**
     * Works like the case-sensitive helper, with the same side effects, but the row must satisfy
     * both the MATCH term and an equality compared with NOCASE, so "paris" finds "Paris". NOCASE
     * folds ASCII letters only.
     */
    private String retrieveCompressedArticleByTitle(String title) {
        ContentResolver cr = mCtx.getContentResolver();
        String out = "";
        String value = title;
        String[] proj = {"page._id", "page.title", "text.text"};
        String where = "title MATCH ? AND title = ? COLLATE NOCASE";
        String[] args = {value, value};

        byte[] textBlob;
        boolean found = false;
        Cursor c = null;
        try {
            c = cr.query(dBProvider_wikinews.CONTENT_URIJOIN,
                    proj, where, args, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    if (c.isFirst()) {
                        idarticle = c.getInt(c.getColumnIndexOrThrow("_id"));
                        textBlob = c.getBlob(c.getColumnIndexOrThrow("text"));
                        articleTitle = c.getString(c.getColumnIndexOrThrow("title"));
                        found = true;
                        insertIDinHistory(idarticle);

                        out = decompressTextBlob(textBlob);
                        isArticleInDB = true;
                    }
                }
                c.close();
                if (!found) out = "Error decompressing textblob";
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (logs) Log.e("WikiDBHandler", "DB not opened correctly");
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }

        }
        return out;
    }

    /**
     * Works in two steps: first the highest _id in history, then that row's id_visit, which is the
     * page visited last. A missing row, a null cursor or any exception gives -1.
     */
    public Integer retriveLastIdinHistory() {
        Integer retval = -1;
        ContentResolver cr = mCtx.getContentResolver();

        try {
            retval = getMaxIdInTable("history");
        } catch (Exception e) {
            e.printStackTrace();
            retval = -1;
        }
        if (retval != -1) {
            String where = "_id = " + retval;
            Cursor c = null;

            try {
                c = cr.query(dBProvider_wikinews.CONTENT_URIHISTORY, null, where, null, null);

                if (c != null) {
                    if (c.moveToFirst()) {
                        if (c.isFirst()) {
                            retval = c.getInt(c.getColumnIndexOrThrow("id_visit"));
                        } else {
                            retval = -1;
                        }
                    } else {
                        retval = -1;
                    }
                } else {
                    retval = -1;
                }
                c.close();
            } catch (Exception e) {
                retval = -1;
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return retval;
    }

    /**
     * Finds the nearest earlier history row, which is not necessarily id minus 1: with rows 3 and
     * 5 and an id of 7 it returns row 5's id_visit. Returns -4 for ids of 0 or less, when no
     * earlier row exists, or on any error, unlike the -1 the other history lookups use.
     */
    public Integer retrivePreviousIdVisitedinHistory(Integer id)
    {
        Integer retval = -4;
        ContentResolver cr = mCtx.getContentResolver();

        if (id > 0) {
            Log.i(TAG, "retrivePreviousIdinHistory - id " + id);

            String where = "_id < " + id;
            String sort = "_id DESC LIMIT 1";


            Cursor c = null;

            try {

                c = cr.query(dBProvider_wikinews.CONTENT_URIHISTORY, null, where, null, sort);

                if (c != null) {
                    if (c.moveToFirst()) {
                        if (c.isFirst()) {
                            retval = c.getInt(c.getColumnIndexOrThrow("id_visit"));
                            Log.i(TAG, "retrivePreviousIdinHistory - idvisited " + retval);
                        } else {
                            retval = -4;
                        }
                    } else {
                        retval = -4;
                    }
                } else {
                    retval = -4;
                }
                c.close();
            } catch (Exception e) {
                retval = -4;
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return retval;
    }

    /**
     * Looks only at the row whose _id is exactly one above the given one, so a gap left by
     * deleteFromHistory yields -1. A negative id, a missing row or any error also gives -1.
     */
    public Integer retriveNextIdVisitedinHistory(Integer id)
    {
        Integer retval = -1;
        ContentResolver cr = mCtx.getContentResolver();

        if (id >= 0) {
            Log.i(TAG, "next - " + id);
            Integer idnext = id + 1;
            String where = "_id = " + idnext;

            Cursor c = null;
            try {
                c = cr.query(dBProvider_wikinews.CONTENT_URIHISTORY, null, where, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        if (c.isFirst()) {
                            retval = c.getInt(c.getColumnIndexOrThrow("id_visit"));
                        }
                    }
                }
                c.close();
            } catch (Exception e) {
                retval = -1;

            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return retval;
    }


    /**
     * The id arrives as text and is trimmed and parsed. A non-numeric id leaves -1 and returns an
     * empty string without querying. This reads the text table directly, so idarticle and
     * articleTitle are not changed here.
     */
    private String retrieveCompressedArticleByid(String id, Integer mode) {
        ContentResolver cr = mCtx.getContentResolver();
        Integer idint = -1;

        String out = "";
        byte[] textBlob;
        try {
            idint = Integer.valueOf(id.trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (idint != -1) {
            String where = "_id = " + idint;
            boolean found = false;

            Cursor c = null;
            try {

                c = cr.query(dBProvider_wikinews.CONTENT_URIARTICLE,
                        null, where, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        if (c.isFirst()) {
                            // Only mode 0 records the visit; retrieveRandomArticle passes 1, so
                            // its picks leave history unchanged.
                            if (mode == 0)
                                insertIDinHistory(idint);
                            textBlob = c.getBlob(c.getColumnIndexOrThrow("text"));
                            found = true;
                            out = decompressTextBlob(textBlob);
                            isArticleInDB = true;
                        }
                    }
                    c.close();
                    if (!found) out = "Error decompressing textblob";
                }


            } catch (SQLException e) {
                e.printStackTrace();
                if (logs) Log.e("WikiDBHandler", "DB not opened correctly");
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return out;
    }

    /**
     * Looks a title up by page id through a MATCH term built from the number. Returns an empty
     * string when nothing matches or the query fails, and retriveLastArticlesInHistory uses that
     * to skip entries.
     */
    public String retrieveTitleArticleByid(Integer id) {
        ContentResolver cr = mCtx.getContentResolver();
        String out = "";
        String where = "_id MATCH " + id;

        Cursor c = null;
        try {
            c = cr.query(dBProvider_wikinews.CONTENT_URITITLE,
                    null, where, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    if (c.isFirst()) {
                        out = c.getString(c.getColumnIndexOrThrow("title"));
                    }
                }
                c.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (logs) Log.e("WikiDBHandler", "DB not opened correctly");
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return out;
    }

    /**
     * Returns the page id for a title, compared the same way as in
     * retrieveCompressedArticleByTitle, or -1 on no match or any exception. The result lives in a
     * local variable, so the idarticle field stays as it was.
     */
    public Integer retrieveIDByTitle(String title) {
        ContentResolver cr = mCtx.getContentResolver();
        String value = title;
        String where = "title MATCH ? AND title = ? COLLATE NOCASE";
        String[] args = {value, value};

        Integer idarticle = -1;

        Cursor c = null;
        try {
            c = cr.query(dBProvider_wikinews.CONTENT_URITITLE,
                    null, where, args, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    if (c.isFirst()) {
                        idarticle = c.getInt(c.getColumnIndexOrThrow("_id"));
                    }
                }
                c.close();
            }
        } catch (Exception e) {

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return idarticle;
    }

    /**
     * Reverses the storage format: an optional first-byte inversion, then zlib inflate, then UTF-8
     * decoding. The inversion changes the caller's array in place. On a format error it returns an
     * empty string and calls setDbVersion with the other setting (3 when unencrypted, 2 when
     * encrypted), which also refreshes the encrypted flag.
     */
    private String decompressTextBlob(byte[] bytesToDecompress) {
        if (this.isEncrypted()) {
            // Encrypted blobs have their first byte inverted
            Log.v(TAG, "decrypt");
            bytesToDecompress[0] ^= 0xFFFFFFFF;
            Log.v(TAG, "decrypted");
        }
        String outputString = "";
        int compressedDataLength = bytesToDecompress.length;

        Inflater decompresser = new Inflater();
        decompresser.setInput(bytesToDecompress, 0, compressedDataLength);
        // Inflate works in chunks of three times the input until the stream ends. For example,
        // a 1000-byte blob is read 3000 bytes at a time.
        int compressionFactorMaxLikely = 3;
        int bufferSizeInBytes = compressedDataLength * compressionFactorMaxLikely;
        byte[] result = new byte[bufferSizeInBytes];
        try {
            ByteArrayOutputStream inflated = new ByteArrayOutputStream(bufferSizeInBytes);
            while (!decompresser.finished()) {
                int resultLength = decompresser.inflate(result);
                // Zero output while the inflater wants more input or a dictionary means the blob
                // ended early, and breaking here stops an endless loop on truncated data.
                if (resultLength == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) break;
                inflated.write(result, 0, resultLength);
            }
            outputString = new String(inflated.toByteArray(), "UTF-8");
        } catch (DataFormatException e) {
            e.printStackTrace();
            if (!this.isEncrypted()) {
                setDbVersion(3);
            } else {
                setDbVersion(2);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            decompresser.end();
        }
        return outputString;
    }

    /**
     * Reads "<id>.txt" from the shared archive with a single read call into a char array sized by
     * the entry's byte count, so the string always has that length. A missing entry, an unreadable
     * archive or a bad entry name each map to a fixed error text instead of an exception.
     */
    private String retrieveArticle(long articleId) {
        String data = "";
        ZipFile wikizip;
        try {
            wikizip = new ZipFile(new File(Environment.getExternalStorageDirectory() + File.separator
                    + "WikiApp",
                    wikiZipFile), ZipFile.OPEN_READ);
            String articleFileName = String.format("%d.txt", articleId);

            try {
                ZipEntry article = wikizip.getEntry(articleFileName);
                char[] bytes;
                if (article == null) {
                    data = "Error: file not found";
                } else {
                    bytes = new char[(int) article.getSize()];
                    InputStream is = wikizip.getInputStream(article);
                    InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                    try {
                        isr.read(bytes, 0, bytes.length);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    data = new String(bytes);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                data = "Error: name length outside range";
            }
            try {
                wikizip.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
            data = "Error: unable to access article";
        }
        if (logs) Log.d(TAG, data);
        return data;
    }

    /**
     * Expects a file name in the WikiApp folder that ends in ".zip". The name is lower-cased and
     * spaces become underscores, and the entry read has ".txt" in place of the last four
     * characters, so "new_york.zip" reads "new_york.txt".
     */
    public String readFromSingleZipFile(String exactTitle) {
        String data = "";
        String fileName = exactTitle.toLowerCase().replace(" ", "_");
        ZipFile wikizip;
        try {
            String extension = ".zip";
            wikizip = new ZipFile(new File(Environment.getExternalStorageDirectory() + File.separator
                    + "WikiApp",
                    fileName));
            String articleFileName = String.format("%s.txt", fileName.substring(0, fileName.length() - extension.length()));

            try {
                ZipEntry article = wikizip.getEntry(articleFileName);
                char[] bytes;
                if (article == null) {
                    data = "Error: file not found";
                } else {
                    bytes = new char[(int) article.getSize()];
                    InputStream is = wikizip.getInputStream(article);
                    InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                    int total = 0;
                    try {
                        int n;
                        // Reads until the array is full or the stream ends. The array is sized by
                        // the entry's byte count, and UTF-8 can decode to fewer chars, so only the
                        // chars actually read are kept: a 5-byte "café" gives 4 chars and no
                        // trailing zeros.
                        while (total < bytes.length
                                && (n = isr.read(bytes, total, bytes.length - total)) > 0) {
                            total += n;
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    data = new String(bytes, 0, total);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                data = "Error: name length outside range";
            }
            try {
                wikizip.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
            data = "Error: unable to access article";
        }
        if (logs) Log.d(TAG, data);
        return data;
    }

    public boolean isArticleInDb() {
        return isArticleInDB;
    }

    /**
     * Selects the row whose id equals the table's MAX and gives -1 when the table is empty. Only
     * "page", "history" and "text" map to a provider Uri, and the table name is also written into
     * the subquery.
     */
    public Integer getMaxIdInTable(String table) {
        Integer ret = -1;
        ContentResolver cr = mCtx.getContentResolver();

        String nameid = "_id";
        Uri URItable = null;

        if (table.equals("page")) {
            nameid = "_id";
            URItable = dBProvider_wikinews.CONTENT_URITITLE;
        }
        if (table.equals("history")) {

            URItable = dBProvider_wikinews.CONTENT_URIHISTORY;
        }

        if (table.equals("text")) {

            URItable = dBProvider_wikinews.CONTENT_URIARTICLE;
        }

        String[] prog = new String[]{nameid};
        String where = nameid + " = (SELECT MAX(" + nameid + ") FROM " + table + ")";
        Cursor c = cr.query(URItable, prog, where, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                if (c.isFirst()) {
                    ret = c.getInt(c.getColumnIndexOrThrow(nameid));
                }
            }
            c.close();
        }
        return ret;
    }

    /**
     * Adds an article under the next page id, max plus one (a max of 500 gives 501), and writes a
     * title row and a text row with that same id before recording the visit. Nothing is written
     * when either argument is null or the page table is empty, since the max then reads -1.
     */
    public void insertIntoDB(String articleTitle, String articleBody) {

        ContentResolver cr = mCtx.getContentResolver();

        if (articleTitle != null && articleBody != null) {
            Integer id = getMaxIdInTable("page");
            if (id != null && id > 0) {
                id = id + 1;

                Deflater deflater = new Deflater();
                // getBytes uses the platform default charset, UTF-8 on Android, which matches the
                // UTF-8 decoding in decompressTextBlob.
                deflater.setInput(articleBody.getBytes());
                deflater.finish();
                ByteArrayOutputStream bos =
                        new ByteArrayOutputStream(articleBody.getBytes().length);
                byte[] buf = new byte[1024];
                // Deflate output comes out in 1024-byte pieces until the finished flag is set
                // after finish().
                while (!deflater.finished()) {
                    int count = deflater.deflate(buf);
                    bos.write(buf, 0, count);
                }
                try {
                    bos.close();
                } catch (IOException e) {
                }

                byte[] compressedData = bos.toByteArray();
                // Applies the same first-byte inversion that decompressTextBlob undoes, chosen by
                // the current encrypted flag.
                if (this.isEncrypted()) compressedData[0] ^= 0xFFFFFFFF;
                ContentValues values = new ContentValues();

                values.put("_id", id);
                values.put("title", articleTitle);

                ContentValues values1 = new ContentValues();

                values1.put("_id", id);
                values1.put("text", compressedData);
                // Each insert is caught on its own, so a failed title insert still lets the text
                // insert and the history record run.
                try {
                    cr.insert(dBProvider_wikinews.CONTENT_URITITLE, values);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "error in insert title");
                }

                try {
                    cr.insert(dBProvider_wikinews.CONTENT_URIARTICLE, values1);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "error in insert text");
                }

                insertIDinHistory(id);
            }
        }
    }

    /**
     * Stores an article under an id the caller supplies. The title row takes the articleTitle
     * field, so that field must be set first, for example through setArticleTitle. Unlike
     * insertIntoDB, the inserts are not caught and no history row is added.
     */
    public void insertArticleIntoDB(Integer id, String articleBody) {

        ContentResolver cr = mCtx.getContentResolver();


        if (articleBody != null) {

            Deflater deflater = new Deflater();
            deflater.setInput(articleBody.getBytes());
            deflater.finish();
            ByteArrayOutputStream bos =
                    new ByteArrayOutputStream(articleBody.getBytes().length);
            byte[] buf = new byte[1024];
            while (!deflater.finished()) {
                int count = deflater.deflate(buf);
                bos.write(buf, 0, count);
            }
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            byte[] compressedData = bos.toByteArray();
            if (this.isEncrypted()) compressedData[0] ^= 0xFFFFFFFF;
            ContentValues values = new ContentValues();

            values.put("_id", id);
            values.put("title", articleTitle);

            ContentValues values1 = new ContentValues();

            values1.put("_id", id);
            values1.put("text", compressedData);


            cr.insert(dBProvider_wikinews.CONTENT_URITITLE, values);
            cr.insert(dBProvider_wikinews.CONTENT_URIARTICLE, values1);

        }
    }

    /**
     * Removes one history row by its own _id, not by the visited page id; null or negative ids are
     * ignored.
     */
    public void deleteFromHistory(Integer id) {
        ContentResolver cr = mCtx.getContentResolver();
        if (id != null && id >= 0) {
            cr.delete(dBProvider_wikinews.CONTENT_URIHISTORY, "_id=" + id, null);
            Log.i(TAG, "insert in history deleted " + id);
        }
    }

    /**
     * A null selection removes every history row. Returns the provider's deleted count, or -1 if
     * the delete throws.
     */
    public Integer deleteHistory() {
        Integer retval = -1;
        ContentResolver cr = mCtx.getContentResolver();

        try {
            Integer deleted = cr.delete(dBProvider_wikinews.CONTENT_URIHISTORY, null, null);
            Log.i(TAG, "history deleted");
            retval = deleted;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Appends a visit row for a page id. When the returned Uri carries a row id other than -1,
     * that id is kept in idarticleHistory; a null id adds nothing.
     */
    public void insertIDinHistory(Integer id) {
        ContentResolver cr = mCtx.getContentResolver();
        if (id != null) {
            ContentValues values1 = new ContentValues();
            values1.put("id_visit", id);
            Uri ret1 = cr.insert(dBProvider_wikinews.CONTENT_URIHISTORY, values1);
            if (ret1 != null) {
                Integer idhist = null;
                try {
                    Long ids = ContentUris.parseId(ret1);
                    if (ids != -1) idhist = ids.intValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (idhist != null) setArticleIdHistory(idhist);
            }
            Log.i(TAG, "insert in history inserted " + id);
        }
    }

    /**
     * Replaces only the compressed text of an existing page id and leaves the title row as it is.
     * An id with no row simply updates nothing.
     */
    public void updateArticleIntoDB(Integer id, String articleBody) {

        ContentResolver cr = mCtx.getContentResolver();

        if (articleBody != null && id != null) {

            Deflater deflater = new Deflater();
            deflater.setInput(articleBody.getBytes());
            deflater.finish();
            ByteArrayOutputStream bos =
                    new ByteArrayOutputStream(articleBody.getBytes().length);
            byte[] buf = new byte[1024];
            while (!deflater.finished()) {
                int count = deflater.deflate(buf);
                bos.write(buf, 0, count);
            }
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            byte[] compressedData = bos.toByteArray();
            if (this.isEncrypted()) compressedData[0] ^= 0xFFFFFFFF;

            ContentValues values1 = new ContentValues();
            values1.put("text", compressedData);


            String where = "_id = " + Integer.toString(id);
            try {
                cr.update(dBProvider_wikinews.CONTENT_URIARTICLE, values1, where, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * True when the page table returns at least one row with a rowid below 10. An empty table, a
     * null cursor or any error gives false.
     */
    public boolean checkIntegrity() {
        ContentResolver cr = null;
        cr = mCtx.getContentResolver();
        boolean retval = false;
        Cursor c = null;

        String where = "rowid < 10";
        try {
            c = cr.query(dBProvider_wikinews.CONTENT_URITITLE, null,
                    where, null, null);
            if (c != null) {
                if (c.moveToFirst()) {

                    retval = true;
                } else {
                    retval = false;
                }
            } else {
                retval = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            retval = false;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return retval;
    }

    /**
     * Reads the first version row. Returns 1 when the row is missing, the cursor is null or the
     * query throws.
     */
    public int getDbVersion() {
        int version = 1;

        ContentResolver cr = mCtx.getContentResolver();
        Cursor c = null;

        try {
            c = cr.query(dBProvider_wikinews.CONTENT_URIDBVERSION, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    version = c.getInt(c.getColumnIndexOrThrow("version"));
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return version;
    }

    /**
     * The update matches only a row whose version is currently 2, and a count other than 1 is only
     * logged. The encrypted flag is then re-read from the stored value, so it follows what the
     * database holds, not the requested number, which is returned either way.
     */
    public int setDbVersion(int version) {
        Log.v(TAG, "set db version to " + Integer.toString(version));

        ContentResolver cr = null;
        cr = mCtx.getContentResolver();

        ContentValues values1 = new ContentValues();

        values1.put("version", version);
        try {
            String where = "version=2";
            int affected = cr.update(dBProvider_wikinews.CONTENT_URIDBVERSION, values1, where, null);
            if (affected == 1) {
                Log.v(TAG, "dbversion changed");
            } else {
                Log.w(TAG, "dbversion not changed!");
            }
            if (getDbVersion() >= 3) {
                _encrypted = true;
            } else {
                _encrypted = false;
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns up to ten of the newest history rows, newest first, each mapped to its page title.
     * Rows whose title lookup comes back empty are skipped, and a page visited twice appears once
     * per row. An exception ends the walk and returns the items gathered so far.
     */
    public ArrayList<WikiItems> retriveLastArticlesInHistory() {
        ArrayList<WikiItems> list = new ArrayList<WikiItems>();

        ContentResolver cr = mCtx.getContentResolver();
        Cursor c = null;

        String sort = "_id DESC LIMIT 10";


        try {
            c = cr.query(dBProvider_wikinews.CONTENT_URIHISTORY, null, null, null, sort);
            if (c.moveToFirst()) {
                do {
                    Integer id = 0;
                    String title = "";
                    try {
                        id = c.getInt(c.getColumnIndexOrThrow("id_visit"));
                        title = retrieveTitleArticleByid(id);
                    } catch (Exception e) {
                        id = -1;
                    }

                    if (id > -1 && !title.equals("")) {
                        WikiItems o = null;
                        o = new WikiItems(id, title);
                        list.add(o);
                    }

                } while (c.moveToNext());
                c.close();
            }
        } catch (Exception e) {
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Keeps one coordinate row per page id by trying an update before an insert.
     */
    public void insertGeoIntoDB(Integer id, double latitude, double longitude) {
        ContentResolver cr = mCtx.getContentResolver();
        ContentValues values = new ContentValues();

        values.put("_id", id);
        values.put("lat", latitude);
        values.put("long", longitude);

        String where = "_id = " + Integer.toString(id);

        // An insert happens when the update throws or matches no row.
        try {
            if (cr.update(dBProvider_wikinews.CONTENT_URIGEO, values, where, null) == 0) {
                cr.insert(dBProvider_wikinews.CONTENT_URIGEO, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            cr.insert(dBProvider_wikinews.CONTENT_URIGEO, values);
        }
    }


    /**
     * Picks a page id from 1 to the current max, loads its body in mode 1 so no history row is
     * added, and returns its title. articleBody holds that text afterwards.
     */
    public String retrieveRandomArticle(String language) {
        Integer max = getMaxIdInTable("page");
        // Math.random is below 1, so the id runs from 1 to max, the ids the page table uses. For
        // example, a maximum of 500 gives 1..500.
        Integer id = (int) (max * Math.random()) + 1;
        retrieveArticleById(id.toString(), 1);
        return retrieveTitleArticleByid(id);
    }

}
