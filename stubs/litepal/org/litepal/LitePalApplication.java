/*
 * Stand-in for LitePal (org.litepal), an ORM over SQLite that no registry serves. Small working
 * replacement: org.litepal.crud.DataSupport keeps model objects in a real SQLite database.
 */
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the application context and the database. The database is named by the dbname of
 * assets/litepal.xml when that file exists, else "litepal.db"; its tables are made from the model
 * classes as they are first used.
 */
public class LitePalApplication {

    private static Context sContext;
    private static SQLiteDatabase sDatabase;
    private static final Set<String> sReadyTables = new HashSet<String>();

    private LitePalApplication() {
    }

    /** Must run once at start-up, before any model is stored or queried. */
    public static synchronized void initialize(Context context) {
        Context app = context.getApplicationContext();
        sContext = app != null ? app : context;
        if (sDatabase != null) {
            sDatabase.close();
            sDatabase = null;
        }
        sReadyTables.clear();
    }

    /** The open database (opened on first use). Not part of LitePal's own API. */
    public static synchronized SQLiteDatabase getDatabase() {
        if (sContext == null) {
            throw new IllegalStateException("LitePalApplication.initialize(Context) was not called");
        }
        if (sDatabase == null || !sDatabase.isOpen()) {
            sDatabase = sContext.openOrCreateDatabase(databaseName(sContext), Context.MODE_PRIVATE, null);
            sReadyTables.clear();
        }
        return sDatabase;
    }

    /** Names of the tables already made or checked in the open database. */
    public static Set<String> readyTables() {
        return sReadyTables;
    }

    private static String databaseName(Context context) {
        try {
            InputStream in = context.getAssets().open("litepal.xml");
            try {
                String xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                Matcher m = Pattern.compile("<dbname\\s+value\\s*=\\s*\"([^\"]+)\"").matcher(xml);
                if (m.find()) {
                    String name = m.group(1).trim();
                    return name.endsWith(".db") ? name : name + ".db";
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // no litepal.xml: the default name below
        }
        return "litepal.db";
    }
}
