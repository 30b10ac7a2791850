/*
 * Keeps one SQLite file that stores copies of call logs, blocked numbers with a mode, recording
 * paths, saved title and URL entries, and note timestamps. It also serves lookups of carrier
 * prefixes, dialling codes and district codes, which are seeded from embedded strings. The nested
 * helper creates the eight tables and migrates older schema versions one step at a time. Most
 * public methods call open(), run one query or change, and close again, so the shared database
 * field and open flag hold only for the length of a call. The seeding and lookup methods never
 * open the database themselves and need the caller to open it first. Notes, recordings and
 * collections also keep files or cache on disk, and their methods pair each row change with the
 * matching file step.
 */
package com.obvetro.mythcall.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.text.TextUtils;

import com.csipsimple.utils.PreferencesProviderWrapper;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.Collection;
import com.obvetro.mythcall.models.Note;
import com.obvetro.mythcall.ui.FindActivity;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.FileStore;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallDatabase {

    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    public static final int MODE_4 = 4;
    public static final int MODE_5 = 5;
    public static final int MODE_6 = 6;
    public static final int MODE_7 = 7;
    public static final int MODE_8 = 8;

    /**
     * Call-log column that defaults to 2 for new rows and for rows that exist when an install
     * upgrades from version 4 or earlier. getFreeType returns -1, not this default, when no row
     * matches, and countRecentCallsByFreeType filters on it.
     */
    public final static String COLUMN_FREE_TYPE = "freeType";

    /**
     * Call-log column that defaults to 1. excludeRecentCallLogs sets it to 0, and countRecentCalls
     * counts only rows where it is still 1. No other read here looks at it.
     */
    public final static String COLUMN_INCLUDE = "include";

    public final static String DB_LOCK_KEY = "LOCK_LIBIT_DB";

    /**
     * Keys must match the country text stored in the country table exactly, because getCountryInfo
     * looks up the stored name here to pick a localized string resource. The map is built in an
     * instance initializer on an anonymous HashMap subclass, which is why it carries a
     * serialVersionUID. A second put for a key that is already present replaces the earlier value.
     */
    public static Map<String, Integer> COUNTRY_NAME_RES_IDS = new HashMap<String, Integer>() {

        private static final long serialVersionUID = 1L;

        {
            put("Angola", R.string.angola);
            put("Afghanistan", R.string.afghanistan);
            put("Albania", R.string.albania);
            put("Algeria", R.string.algeria);
            put("Andorra", R.string.andorra);
            put("Anguilla", R.string.anguilla);
            put("Antigua and Barbuda", R.string.antigua_and_barbuda);
            put("Argentina", R.string.argentina);
            put("Armenia", R.string.armenia);
            put("Ascension", R.string.ascension);
            put("Australia", R.string.australia);
            put("Austria", R.string.austria);
            put("Azerbaijan", R.string.azerbaijan);
            put("Bahamas", R.string.bahamas);
            put("Bahrain", R.string.bahrain);
            put("Bangladesh", R.string.bangladesh);
            put("Barbados", R.string.barbados);
            put("Belarus", R.string.belarus);
            put("Belgium", R.string.belgium);
            put("Belize", R.string.belize);
            put("Benin", R.string.benin);
            put("Bermuda Is.", R.string.bermuda);
            put("Bolivia", R.string.bolivia);
            put("Botswana", R.string.botswana);
            put("Brazil", R.string.brazil);
            put("Brunei", R.string.brunei);
            put("Bulgaria", R.string.bulgaria);
            put("Burkina-faso", R.string.burkina_faso);
            put("Burma", R.string.burma);
            put("Burundi", R.string.burundi);
            put("Cameroon", R.string.cameroon);
            put("Canada", R.string.canada);
            put("Cayman Is.", R.string.cayman);
            put("Central African Republic", R.string.central_african_republic);
            put("Chad", R.string.chad);
            put("Chile", R.string.chile);
            put("China", R.string.china);
            put("Colombia", R.string.colombia);
            put("Congo", R.string.congo);
            put("Cook Is.", R.string.cook);
            put("Costa Rica", R.string.costa_rica);
            put("Cuba", R.string.cuba);
            put("Cyprus", R.string.cyprus);
            put("Czech Republic", R.string.czech_republic);
            put("Denmark", R.string.denmark);
            put("Djibouti", R.string.djibouti);
            put("Dominica Rep.", R.string.dominica_rep);
            put("Ecuador", R.string.ecuador);
            put("Egypt", R.string.egypt);
            put("Salvador", R.string.salvador);
            put("Estonia", R.string.estonia);
            put("Ethiopia", R.string.ethiopia);
            put("Fiji", R.string.fiji);
            put("Finland", R.string.finland);
            put("France", R.string.france);
            put("French Guiana", R.string.french_guiana);
            put("Gabon", R.string.gabon);
            put("Gambia", R.string.gambia);
            put("Georgia", R.string.georgia);
            put("Germany", R.string.germany);
            put("Ghana", R.string.ghana);
            put("Gibraltar", R.string.gibraltar);
            put("Greece", R.string.greece);
            put("Guam", R.string.guam);
            put("Guatemala", R.string.guatemala);
            put("Guinea", R.string.guinea);
            put("Guyana", R.string.guyana);
            put("Haiti", R.string.haiti);
            put("Honduras", R.string.honduras);
            put("Hongkong", R.string.hongkong);
            put("Hungary", R.string.hungary);
            put("Iceland", R.string.iceland);
            put("India", R.string.india);
            put("Indonesia", R.string.indonesia);
            put("Iran", R.string.iran);
            put("Iraq", R.string.iraq);
            put("Ireland", R.string.ireland);
            put("Israel", R.string.israel);
            put("Italy", R.string.italy);
            put("Ivory Coast", R.string.ivory_coast);
            put("Jamaica", R.string.jamaica);
            put("Japan", R.string.japan);
            put("Jordan", R.string.jordan);
            put("Kampuchea (Cambodia)", R.string.kampuchea);
            put("Kazakstan", R.string.kazakstan);
            put("Kenya", R.string.kenya);
            put("Korea", R.string.korea);
            put("Kuwait", R.string.kuwait);
            put("Kyrgyzstan", R.string.kyrgyzstan);
            put("Laos", R.string.laos);
            put("Latvia", R.string.latvia);
            put("Lebanon", R.string.lebanon);
            put("Lesotho", R.string.lesotho);
            put("Liberia", R.string.liberia);
            put("Libya", R.string.libya);
            put("Liechtenstein", R.string.liechtenstein);
            put("Lithuania", R.string.lithuania);
            put("Luxembourg", R.string.luxembourg);
            put("Macao", R.string.macao);
            put("Madagascar", R.string.madagascar);
            put("Malawi", R.string.malawi);
            put("Malaysia", R.string.malaysia);
            put("Maldives", R.string.maldives);
            put("Mali", R.string.mali);
            put("Malta", R.string.malta);
            put("Mariana Is", R.string.mariana);
            put("Martinique", R.string.martinique);
            put("Mauritius", R.string.mauritius);
            put("Mexico", R.string.mexico);
            put("Moldova", R.string.moldova);
            put("Monaco", R.string.monaco);
            put("Mongolia", R.string.mongolia);
            put("Montserrat Is", R.string.montserrat);
            put("Morocco", R.string.morocco);
            put("Mozambique", R.string.mozambique);
            put("Namibia", R.string.namibia);
            put("Nauru", R.string.nauru);
            put("Nepal", R.string.nepal);
            put("Netheriands Antilles", R.string.netheriands_antilles);
            put("Netherlands", R.string.netherlands);
            put("New Zealand", R.string.new_zealand);
            put("Nicaragua", R.string.nicaragua);
            put("Niger", R.string.niger);
            put("Nigeria", R.string.nigeria);
            put("North Korea", R.string.north_korea);
            put("Norway", R.string.norway);
            put("Oman", R.string.oman);
            put("Pakistan", R.string.pakistan);
            put("Panama", R.string.panama);
            put("Papua New Cuinea", R.string.papua_new_cuinea);
            put("Paraguay", R.string.paraguay);
            put("Peru", R.string.peru);
            put("Philippines", R.string.philippines);
            put("Poland", R.string.poland);
            put("French Polynesia", R.string.french_polynesia);
            put("Portugal", R.string.portugal);
            put("Puerto Rico", R.string.puerto_rico);
            put("Qatar", R.string.qatar);
            put("Reunion", R.string.reunion);
            put("Romania", R.string.romania);
            put("Russia", R.string.russia);
            put("Saint Lueia", R.string.saint_lueia);
            put("Saint Vincent", R.string.saint_vincent);
            put("Samoa Eastern", R.string.samoa_eastern);
            put("Samoa Western", R.string.samoa_western);
            put("San Marino", R.string.san_marino);
            put("Sao Tome and Principe", R.string.sao_tome_and_principe);
            put("Saudi Arabia", R.string.saudi_arabia);
            put("Senegal", R.string.senegal);
            put("Seychelles", R.string.seychelles);
            put("Sierra Leone", R.string.sierra_leone);
            put("Singapore", R.string.singapore);
            put("Slovakia", R.string.slovakia);
            put("Slovenia", R.string.slovenia);
            put("Solomon Is", R.string.solomon_is);
            put("Somali", R.string.somali);
            put("South Africa", R.string.south_africa);
            put("Spain", R.string.spain);
            put("Sri Lanka", R.string.sri_lanka);
            put("Sudan", R.string.sudan);
            put("Suriname", R.string.suriname);
            put("Swaziland", R.string.swaziland);
            put("Sweden", R.string.sweden);
            put("Switzerland", R.string.switzerland);
            put("Syria", R.string.syria);
            put("Taiwan", R.string.taiwan);
            put("Tajikstan", R.string.tajikstan);
            put("Tanzania", R.string.tanzania);
            put("Thailand", R.string.thailand);
            put("Togo", R.string.togo);
            put("Tonga", R.string.tonga);
            put("The Dominican Republic", R.string.the_dominican_republic);
            put("Tunisia", R.string.tunisia);
            put("Turkey", R.string.turkey);
            put("Turkmenistan", R.string.turkmenistan);
            put("Uganda", R.string.uganda);
            put("Ukraine", R.string.ukraine);
            put("United Arab Emirates", R.string.united_arab_emirates);
            put("United Kingdom", R.string.united_kingdom);
            put("United States of America", R.string.united_states_of_america);
            put("Uruguay", R.string.uruguay);
            put("Uzbekistan", R.string.uzbekistan);
            put("Venezuela", R.string.venezuela);
            put("Vietnam", R.string.vietnam);
            put("Yemen", R.string.yemen);
            put("Yugoslavia", R.string.yugoslavia);
            put("Zimbabwe", R.string.zimbabwe);
            put("Zaire", R.string.zaire);
            put("Zambia", R.string.zambia);

            put("Bosnia and Herzegovina", R.string.bosnia_and_herzegovina);
            put("South Sudan", R.string.south_sudan);
            put("Mauritania", R.string.mauritania);
            put("Cape Verde", R.string.cape_verde);
            put("Equatorial Guinea", R.string.equatorial_guinea);
            put("Guinea-Bissau", R.string.guinea_bissau);
            put("Rwanda", R.string.rwanda);
            put("Comoros", R.string.comoros);
            put("Aruba", R.string.aruba);
            put("Faroe Islands", R.string.faroe_islands);
            put("Greenland", R.string.greenland);
            put("Montenegro", R.string.montenegro);
            put("Croatia", R.string.croatia);
            put("Macedonia", R.string.macedonia);
            put("Guadeloupe", R.string.guadeloupe);
            put("East Timor", R.string.east_timor);
            put("Vanuatu", R.string.vanuatu);
            put("Palau", R.string.palau);
            put("Kiribati", R.string.kiribati);
            put("New Caledonia", R.string.new_caledonia);
            put("Palestinian", R.string.palestinian);
            put("Bhutan", R.string.bhutan);
            put("Kyrgyzstan", R.string.kyrgyzstan);
            put("Uzbekistan", R.string.uzbekistan);
            put("Virgin Islands (US)", R.string.virgin_islands_us);
            put("Virgin Islands (British)", R.string.virgin_islands_british);
            put("Grenada", R.string.grenada);
            put("Turks and Caicos Islands", R.string.turks_and_caicos_islands);
            put("Dominica Federation", R.string.dominica_federation);
            put("Trinidad/Tobago", R.string.trinidad_tobago);
            put("Saint Kitts and Nevis", R.string.saint_kitts_and_nevis);
        }
    };

    /**
     * Table names are shared by the CREATE statements, the upgrade steps and every query. Renaming
     * one without a matching upgrade step would leave existing installs with the old table under
     * the old name.
     */
    private static final String TABLE_CALL_LOGS = "calllogs";

    private static final String TABLE_CARRIER = "carrier";

    private static final String TABLE_COUNTRY_CODE = "countrycode";

    private static final String TABLE_DISTRICT_CODE = "districtcode";

    private static final String TABLE_BLACK_NUMS = "blacknums";

    private static final String TABLE_RECORDS = "records";

    private static final String TABLE_COLLECTIONS = "collections";

    private static final String TABLE_NOTES = "notes";

    /**
     * SQLiteOpenHelper opens this file in the app's database directory and creates it on the first
     * open().
     */
    private static final String DATABASE_NAME = "libit.db";

    /**
     * When this value is raised, SQLiteOpenHelper calls onUpgrade on existing installs with their
     * stored version. onUpgrade has steps for each old version from 1 to 6, so a new version needs
     * a new step there as well as the column in the CREATE statement.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * Column names come from CallLog.Calls, so cursors and maps built from this table use the same
     * keys as the platform call log. IF NOT EXISTS lets onCreate run without failing when a table
     * is already present.
     */
    private static final String CREATE_CALL_LOGS_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_CALL_LOGS
            + " (" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," + CallLog.Calls.CACHED_NAME + " TEXT,"
            + CallLog.Calls.CACHED_NUMBER_LABEL + " TEXT," + CallLog.Calls.CACHED_NUMBER_TYPE
            + " INTEGER," + CallLog.Calls.DATE + " INTEGER," + CallLog.Calls.DURATION + " INTEGER,"
            + CallLog.Calls.NEW + " INTEGER," + CallLog.Calls.NUMBER + " TEXT," + CallLog.Calls.TYPE
            + " INTEGER ," + COLUMN_FREE_TYPE + " INTEGER DEFAULT 2,"
            + COLUMN_INCLUDE + " INTEGER DEFAULT 1"
            + ");";

    /**
     * prefix holds the leading digits of a number and supplier holds the label returned for it.
     * Rows come from initCarriers and insertCarrier, and getCarrier reads them.
     */
    private static final String CREATE_CARRIER_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_CARRIER
            + "(" + "id" + " integer primary key autoincrement,"
            + "prefix varchar(64)," + "supplier varchar(64));";

    /**
     * areacode is stored as text. getCountryCodeByName turns it into an int through getInt, and
     * getCountryInfo matches it as a string.
     */
    private static final String CREATE_COUNTRY_CODE_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_COUNTRY_CODE
            + "(" + "id" + " integer primary key autoincrement," + "country varchar(64),"
            + "areacode varchar(64)," + "timezone varchar(64));";

    /**
     * Filled by initDistrictCodes. province is left empty for entries that carry only a city name.
     */
    private static final String CREATE_DISTRICT_CODE_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_DISTRICT_CODE
            + "(" + "id" + " integer primary key autoincrement," + "province varchar(64),"
            + "city varchar(64)," + "areacode varchar(64));";

    /**
     * mode is stored as text, and nothing in the schema makes number unique, so the same number
     * can hold several rows.
     */
    private static final String CREATE_BLACK_NUMS_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_BLACK_NUMS
            + "(" + "id" + " integer primary key autoincrement," + "number varchar(64),"
            + "mode varchar(64));";

    /**
     * path names a recording file, and deleteRecord and deleteAllRecords remove that file along
     * with the row. The start and end times are text, so sorting on them is by string order.
     */
    private static final String CREATE_RECORDS_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_RECORDS
            + "(" + "id" + " integer primary key autoincrement," + "number varchar(64),"
            + "path varchar(64)," + "startTime varchar(64)," + "endTime varchar(64));";

    /**
     * The four flag columns are declared varchar but are written and read as ints. showAdds and
     * adjustSize are also added by the upgrade steps for versions 2 and 4, so older installs get
     * them without a rebuild.
     */
    private static final String CREATE_COLLECTIONS_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_COLLECTIONS
            + "(" + "id" + " integer primary key autoincrement," + "netTitle varchar(64),"
            + "netUrl varchar(64)," + "saveTime varchar(64)," + "path varchar(64),"
            + "hideTopAndroid varchar(64)," + "hideBottomAndroid varchar(64)," + "showAdds varchar(64),"
            + "adjustSize varchar(64));";

    /**
     * Holds only the two timestamps. The Note object itself is serialized to a file named by
     * createTime in a note folder under the external files dir, so createTime is the key that
     * links each row to its file.
     */
    private static final String CREATE_NOTES_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NOTES
            + "(" + "id" + " integer primary key autoincrement," + "createTime varchar(64),"
            + "modifyTime varchar(64))";

    /**
     * Projection used for call-log reads. It leaves out freeType and include, so the maps and
     * cursors built from it never carry those two columns.
     */
    private final static String[] CALL_LOG_COLUMNS = {
            BaseColumns._ID,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.CACHED_NUMBER_LABEL,
            CallLog.Calls.CACHED_NUMBER_TYPE,
            CallLog.Calls.DURATION,
            CallLog.Calls.DATE,
            CallLog.Calls.NEW,
            CallLog.Calls.NUMBER,
            CallLog.Calls.TYPE
    };

    /**
     * Used to find the external files dir for note files and to load string resources in
     * getDistrictName.
     */
    private final Context context;

    private DatabaseHelper dbHelper;

    /**
     * open() sets this and every query reuses it. After close() it still points at the closed
     * database until open() runs again, so methods that read it without opening depend on the
     * caller having opened it.
     */
    private SQLiteDatabase database;

    /**
     * True from open() until close(). The repeated "if (open) close()" checks read it, and because
     * trimCallLogs calls close() itself, the flag is already false by the time insertCallLog
     * reaches its own check.
     */
    private boolean open = false;

    /**
     * Creating the helper does not touch the file. SQLiteOpenHelper creates or upgrades the
     * database only on the first open().
     */
    public CallDatabase(Context context) {
        this.context = context;
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Keeps only the 500 newest call-log rows by date. LIMIT -1 means no limit in SQLite, so the
     * subquery picks every row after the first 500 in newest-first order: with 503 rows, the 3
     * oldest are deleted, and with 500 or fewer nothing is deleted. The method ends by closing the
     * database, whatever state the caller left it in.
     */
    private void trimCallLogs() {
        open();

        String sql = "_id IN (SELECT _id FROM calllogs ORDER BY date DESC LIMIT -1 OFFSET 500)";
        database.delete(TABLE_CALL_LOGS, sql, null);

        if (open) {
            close();
        }
    }

    /**
     * Counts note rows by stepping through a cursor over the whole table, in its own open and
     * close. deleteAllNotes calls it after its delete to check that no rows are left.
     */
    private int countNotes() {
        open();

        List<ContentValues> notesList = new ArrayList<ContentValues>();

        Cursor cursor = database.query(TABLE_NOTES, null, null, null, null, null, null);

        int size = 0;
        while (cursor.moveToNext()) {
            size++;
        }
        cursor.close();

        close();

        return size;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        private Context context;

        /**
         * Passes a null cursor factory, so SQLiteOpenHelper uses its default cursors. The version
         * passed here decides whether onCreate or onUpgrade runs.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * Runs once, on a fresh install, and builds all eight tables at the current schema. That
         * already includes every column the upgrade steps add, so onUpgrade never runs after this
         * on the same file.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_CALL_LOGS_SQL);
            db.execSQL(CREATE_CARRIER_SQL);
            db.execSQL(CREATE_COUNTRY_CODE_SQL);
            db.execSQL(CREATE_DISTRICT_CODE_SQL);
            db.execSQL(CREATE_BLACK_NUMS_SQL);
            db.execSQL(CREATE_RECORDS_SQL);
            db.execSQL(CREATE_COLLECTIONS_SQL);
            db.execSQL(CREATE_NOTES_SQL);
        }

        /**
         * Steps are cumulative: each block runs when the old version is at or below its number, so
         * an install at version 4 runs the blocks for 4, 5 and 6 in that order. Later blocks
         * expect the tables and columns from the earlier ones, so new steps belong at the end with
         * the next number.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion <= 1) {
                // Recreates the country table empty and clears the seed flag. The next
                // initCountryCodes call then refills the table from its full list.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUNTRY_CODE);
                db.execSQL(CREATE_COUNTRY_CODE_SQL);
                AppPreferences appPrefs = AppPreferences.getInstance();
                appPrefs.setBooleanObject("PREF_INIT_DATA_COUNTRYCODE_KEY", false);
            }

            if (oldVersion <= 2) {
                db.execSQL("ALTER TABLE " + TABLE_COLLECTIONS + " ADD COLUMN " + "showAdds"
                        + " varchar(64)");
            }

            if (oldVersion <= 3) {
                // The statement uses IF NOT EXISTS, so this step does nothing when the notes table
                // is already present.
                db.execSQL(CREATE_NOTES_SQL);
            }

            if (oldVersion <= 4) {
                db.execSQL("ALTER TABLE " + TABLE_COLLECTIONS + " ADD COLUMN " + "adjustSize"
                        + " varchar(64)");
                db.execSQL("ALTER TABLE " + TABLE_CALL_LOGS + " ADD COLUMN " + COLUMN_FREE_TYPE
                        + " INTEGER DEFAULT 2");
            }

            if (oldVersion <= 5) {
                db.execSQL("ALTER TABLE " + TABLE_CALL_LOGS + " ADD COLUMN " + COLUMN_INCLUDE
                        + " INTEGER DEFAULT 1");
            }

            if (oldVersion <= 6) {
                // Appends the entries that also end the list in initCountryCodes, for installs
                // whose country table was seeded before these entries existed. Entries are
                // separated by commas, and each one is country|code|zone.
                String mountryCodesStr = "Bosnia and Herzegovina|387|Europe/Sarajevo,South Sudan|211|Africa/Juba,Mauritania|222|America/Los_Angeles,Cape Verde|238|Atlantic/Cape_Verde,Equatorial Guinea|240|Africa/Malabo,Guinea-Bissau|245|Asia/Shanghai,Rwanda|250|Africa/Kigali,Comoros|269|Indian/Comoro,Aruba|297|Asia/Shanghai,Faroe Islands|298|Asia/Shanghai,Greenland|299|America/Los_Angeles,Montenegro|382|Europe/Podgorica,Croatia|385|Europe/Zagreb,Macedonia|389|Asia/Shanghai,Guadeloupe|590|Asia/Shanghai,East Timor|670|Asia/Shanghai,Vanuatu|678|Asia/Shanghai,Palau|680|Asia/Shanghai,Kiribati|686|Asia/Shanghai,New Caledonia|687|Asia/Shanghai,Palestinian|970|Asia/Shanghai,Bhutan|975|Asia/Shanghai,Kyrgyzstan|996|Asia/Shanghai,Uzbekistan|998|Asia/Samarkand,Virgin Islands (US)|1340|America/St_Thomas,Virgin Islands (British)|1284|Asia/Shanghai,Grenada|1473|Asia/Shanghai,Turks and Caicos Islands|1649|Asia/Shanghai,Dominica Federation|1767|Asia/Shanghai,Trinidad/Tobago|1868|Asia/Shanghai,Saint Kitts and Nevis|1869|Asia/Shanghai";
                String[] mountryCodes = mountryCodesStr.split(",");
                for (String codeStr : mountryCodes) {
                    // Example: for Rwanda|250|Africa/Kigali, firstIndex is 6 and secondIndex is
                    // 10, which gives country Rwanda, code 250 and zone Africa/Kigali. An entry
                    // without two pipes keeps all three empty strings and is still inserted as a
                    // blank row.
                    int firstIndex = codeStr.indexOf("|");
                    int secondIndex = codeStr.indexOf("|", firstIndex + 1);
                    String country = "", timeZone = "", areaCode = "";
                    if (firstIndex > 0 && secondIndex > 0) {
                        country = codeStr.substring(0, firstIndex);
                        areaCode = codeStr.substring(firstIndex + 1, secondIndex);
                        timeZone = codeStr.substring(secondIndex + 1);
                    }

                    ContentValues values = new ContentValues();
                    values.put("country", country);
                    values.put("areacode", areaCode);
                    values.put("timezone", timeZone);
                    // Writes through the db handed to onUpgrade rather than the class field,
                    // because this runs inside the helper's own open call, before open() has set
                    // the field.
                    db.insert(TABLE_COUNTRY_CODE, null, values);
                }

            }
        }
    }

    /**
     * Seeds the district table once per install, guarded by a boolean preference. It inserts
     * through the database field without opening it, so a caller must call open() first. The flag
     * is set only after the whole loop has run.
     */
    public void initDistrictCodes() {
        AppPreferences appPrefs = AppPreferences.getInstance();
        boolean hasInitData = appPrefs.getBooleanWithDefault("PREF_INIT_DATA_DISTRICTCODE_KEY");
        if (hasInitData) {
            return;
        }

        // Entries are areacode|province|city, separated by commas. Some entries leave the province
        // empty, which shows up as two adjacent pipes.
        String districtCodesStr = "10||北京,20|广东|广州,21||上海,22||天津,23||重庆,24|辽宁|沈阳,25|江苏|南京,27|湖北|武汉,28|四川|成都,29|陕西|西安,310|河北|邯郸,311|河北|石家庄,312|河北|保定,313|河北|张家口,314|河北|承德,315|河北|唐山,316|河北|廊坊,317|河北|沧州,318|河北|衡水,319|河北|邢台,335|河北|秦皇岛,349|山西|朔州,350|山西|忻州,351|山西|太原,352|山西|大同,353|山西|阳泉,354|山西|晋中,355|山西|长治,356|山西|晋城,357|山西|临汾,358|山西|吕梁,359|山西|运城,370|河南|商丘,371|河南|郑州,372|河南|安阳,373|河南|新乡,374|河南|许昌,375|河南|平顶山,376|河南|信阳,377|河南|南阳,379|河南|洛阳,391|河南|焦作,392|河南|鹤壁,393|河南|濮阳,394|河南|周口,395|河南|漯河,396|河南|驻马店,398|河南|三门峡,411|辽宁|大连,412|辽宁|鞍山,414|辽宁|本溪,415|辽宁|丹东,416|辽宁|锦州,417|辽宁|营口,418|辽宁|阜新,419|辽宁|辽阳,421|辽宁|朝阳,427|辽宁|盘锦,429|辽宁|葫芦岛,431|吉林|长春,432|吉林|吉林,433|吉林|延吉,434|吉林|四平,435|吉林|通化,436|吉林|白城,437|吉林|辽源,438|吉林|松原,439|吉林|白山,451|黑龙江|哈尔滨,452|黑龙江|齐齐哈尔,453|黑龙江|牡丹江,454|黑龙江|佳木斯,455|黑龙江|绥化,456|黑龙江|黑河,457|黑龙江|大兴安岭,458|黑龙江|伊春,459|黑龙江|大庆,464|黑龙江|七台河,467|黑龙江|鸡西,468|黑龙江|鹤岗,469|黑龙江|双鸭山,470|内蒙古|呼伦贝尔市,471|内蒙古|呼和浩特,472|内蒙古|包头,473|内蒙古|乌海,474|内蒙古|集宁,475|内蒙古|通辽,476|内蒙古|赤峰,477|内蒙古|鄂尔多斯,478|内蒙古|巴彦淖尔,479|内蒙古|锡林浩特,482|内蒙古|兴安盟,483|内蒙古|阿拉善左旗,510|江苏|无锡,511|江苏|镇江,512|江苏|苏州,513|江苏|南通,514|江苏|扬州,515|江苏|盐城,516|江苏|徐州,517|江苏|淮安,518|江苏|连云港,519|江苏|常州,523|江苏|泰州,527|江苏|宿迁,530|山东|菏泽,531|山东|济南,532|山东|青岛,533|山东|淄博,534|山东|德州,535|山东|烟台,536|山东|潍坊,537|山东|济宁,538|山东|泰安,539|山东|临沂,543|山东|滨州,546|山东|东营,550|安徽|滁州,551|安徽|合肥,552|安徽|蚌埠,553|安徽|芜湖,554|安徽|淮南,555|安徽|马鞍山,556|安徽|安庆,557|安徽|宿州,558|安徽|阜阳,559|安徽|黄山,561|安徽|淮北,562|安徽|铜陵,563|安徽|宣城,564|安徽|六安,565|安徽|巢湖,566|安徽|池州,570|浙江|衢州,571|浙江|杭州,572|浙江|湖州,573|浙江|嘉兴,574|浙江|宁波,575|浙江|绍兴,576|浙江|台州,577|浙江|温州,578|浙江|丽水,579|浙江|金华,580|浙江|舟山,591|福建|福州,592|福建|厦门,593|福建|宁德,594|福建|莆田,595|福建|泉州,596|福建|漳州,597|福建|龙岩,598|福建|三明,599|福建|南平,631|山东|威海,632|山东|枣庄,633|山东|日照,634|山东|莱芜,635|山东|聊城,660|广东|汕尾,662|广东|阳江,663|广东|揭阳,668|广东|茂名,691|云南|版纳,692|云南|德宏,701|江西|鹰潭,710|湖北|襄阳,711|湖北|鄂州,712|湖北|孝感,713|湖北|黄冈,714|湖北|黄石,715|湖北|咸宁,716|湖北|荆州,717|湖北|宜昌,718|湖北|恩施,719|湖北|十堰,722|湖北|随州,724|湖北|荆门,728|湖北|仙桃,730|湖南|岳阳,731|湖南|长沙,734|湖南|衡阳,735|湖南|郴州,736|湖南|常德,737|湖南|益阳,738|湖南|娄底,739|湖南|邵阳,743|湖南|吉首,744|湖南|张家界,745|湖南|怀化,746|湖南|永州,750|广东|江门,751|广东|韶关,752|广东|惠州,753|广东|梅州,754|广东|汕头,755|广东|深圳,756|广东|珠海,757|广东|佛山,758|广东|肇庆,759|广东|湛江,760|广东|中山,762|广东|河源,763|广东|清远,766|广东|云浮,768|广东|潮州,769|广东|东莞,770|广西|防城港,771|广西|南宁,772|广西|柳州,773|广西|桂林,774|广西|梧州,775|广西|玉林,776|广西|百色,777|广西|钦州,778|广西|河池,779|广西|北海,790|江西|新余,791|江西|南昌,792|江西|九江,793|江西|上饶,794|江西|抚州,795|江西|宜春,796|江西|吉安,797|江西|赣州,798|江西|景德镇,799|江西|萍乡,812|四川|攀枝花,813|四川|自贡,816|四川|绵阳,817|四川|南充,818|四川|达州,825|四川|遂宁,826|四川|广安,827|四川|巴中,830|四川|泸州,831|四川|宜宾,832|四川|内江,833|四川|乐山,834|四川|西昌,835|四川|雅安,836|四川|甘孜,837|四川|阿坝,838|四川|德阳,839|四川|广元,851|贵州|贵阳,852|贵州|遵义,853|贵州|安顺,854|贵州|都匀,855|贵州|凯里,856|贵州|铜仁,857|贵州|毕节,858|贵州|六盘水,859|贵州|兴义,870|云南|昭通,871|云南|昆明,872|云南|大理,873|云南|红河,874|云南|曲靖,875|云南|保山,876|云南|文山,877|云南|玉溪,878|云南|楚雄,879|云南|普洱,883|云南|临沧,886|云南|怒江,887|云南|迪庆,888|云南|丽江,891|西藏|拉萨,892|西藏|日喀则,893|西藏|山南,894|西藏|林芝,895|西藏|昌都,896|西藏|那曲,897|西藏|阿里,898|海南|海口,899|海南|海口/三亚,901|新疆|塔城,902|新疆|哈密,903|新疆|和田,906|新疆|阿勒泰,908|新疆|阿图什,909|新疆|博乐/博州,911|陕西|延安,912|陕西|榆林,913|陕西|渭南,914|陕西|商洛,915|陕西|安康,916|陕西|汉中,917|陕西|宝鸡,919|陕西|铜川,930|甘肃|临夏,931|甘肃|兰州,932|甘肃|定西,933|甘肃|平凉,934|甘肃|庆阳,935|甘肃|武威,936|甘肃|张掖,937|甘肃|嘉峪关,938|甘肃|天水,939|甘肃|陇南,941|甘肃|甘南,943|甘肃|白银,951|宁夏|银川,952|宁夏|石嘴山,953|宁夏|吴忠,954|宁夏|固原,955|宁夏|中卫,970|青海|海北,971|青海|西宁,972|青海|海东,973|青海|黄南,974|青海|海南,975|青海|果洛,976|青海|玉树,977|青海|德令哈,979|青海|格尔木,990|新疆|克拉玛依,991|新疆|乌鲁木齐,992|新疆|奎屯,993|新疆|石河子,994|新疆|昌吉,995|新疆|吐鲁番,996|新疆|库尔勒,997|新疆|阿克苏,998|新疆|喀什,999|新疆|伊犁";
        String[] districtCodes = districtCodesStr.split(",");
        for (String codeStr : districtCodes) {
            // indexOf from firstIndex + 1 finds the second separator. If there is none,
            // secondIndex is -1 and the entry is inserted with all three fields empty.
            int firstIndex = codeStr.indexOf("|");
            int secondIndex = codeStr.indexOf("|", firstIndex + 1);
            String areaCode = "", province = "", city = "";
            if (firstIndex > 0 && secondIndex > 0) {
                areaCode = codeStr.substring(0, firstIndex);
                // For an entry such as 10||name, firstIndex is 2 and secondIndex is 3. They are
                // adjacent, so only the city after the second pipe is taken and province stays
                // empty. For 20|P|C the province is P, the text between the two pipes.
                if (firstIndex + 1 == secondIndex) {
                    city = codeStr.substring(secondIndex + 1);
                } else {
                    province = codeStr.substring(firstIndex + 1, secondIndex);
                    city = codeStr.substring(secondIndex + 1);
                }
            }

            ContentValues values = new ContentValues();
            values.put("province", province);
            values.put("city", city);
            values.put("areacode", areaCode);
            database.insert(TABLE_DISTRICT_CODE, null, values);
        }

        appPrefs.setBooleanObject("PREF_INIT_DATA_DISTRICTCODE_KEY", true);

    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the insert. Each insert is followed by
     * trimCallLogs, which also closes the database, so the table stays at 500 rows or fewer.
     */
    public long insertCallLog(ContentValues values) {
        open();
        long rowId = database.insert(TABLE_CALL_LOGS, null, values);

        trimCallLogs();

        if (open) {
            close();
        }
        return rowId;
    }

    /**
     * Does not check for a row with the same title and URL; hasCollection makes that check. The
     * call returns false only when insert reports -1.
     */
    public boolean insertCollection(Collection collection) {
        open();
        ContentValues values = new ContentValues();
        String netTitle = collection.getNetTitle();
        String netUrl = collection.getNetUrl();
        String saveTime = collection.getSaveTime();
        String path = collection.getPath();
        int hideTopAndroid = collection.getHideTopAndroid();
        int hideBottomAndroid = collection.getHideBottomAndroid();
        int showAdds = collection.getShowAdds();
        int adjustSize = collection.getAdjustSize();

        values.put("netTitle", netTitle);
        values.put("netUrl", netUrl);
        values.put("saveTime", saveTime);
        values.put("path", path);
        values.put("hideTopAndroid", hideTopAndroid);
        values.put("hideBottomAndroid", hideBottomAndroid);
        values.put("showAdds", showAdds);
        values.put("adjustSize", adjustSize);
        long rowId = database.insert(TABLE_COLLECTIONS, null, values);
        close();

        return rowId != -1;
    }

    /**
     * Writes the serialized note first and inserts the row only if that write succeeds, so a
     * failed write leaves no row behind. Returns false when getExternalFilesDir returns null
     * because external storage is unavailable. Two notes with the same createTime map to the same
     * file name.
     */
    public boolean insertNote(Note note) {
        long createTime = note.getCreateTime();
        long modifyTime = note.getModifyTime();
        boolean success = false;

        File notesRoot = context.getExternalFilesDir(null);
        if (notesRoot != null) {
            String filePath = notesRoot.getAbsolutePath() + File.separator + "note";
            File dirFile = new File(filePath);
            // Creates the note folder the first time a note is saved.
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            File noteFile = new File(filePath, String.valueOf(createTime));

            success = FileStore.writeObjectToFile(note, noteFile);
            if (success) {
                // 若是保存文件成功，则更新数据库
                open();
                ContentValues values = new ContentValues();
                values.put("createTime", String.valueOf(createTime));
                values.put("modifyTime", String.valueOf(modifyTime));
                long rowId = database.insert(TABLE_NOTES, null, values);
                success = rowId != -1;
                close();
            }
        }
        return success;
    }

    /**
     * Inserts whatever keys the caller supplies. These must be among the records columns (number,
     * path, startTime, endTime), or SQLite rejects the row and the method returns false.
     */
    public boolean insertRecord(ContentValues contentValues) {
        open();
        long rowId = database.insert(TABLE_RECORDS, null, contentValues);
        close();
        return rowId != -1;
    }

    /**
     * Rejects an empty prefix or carrier without touching the database. Unlike most inserts here,
     * it neither opens nor closes, so it needs open() beforehand, and it returns true for any row
     * id of zero or more.
     */
    public boolean insertCarrier(String phoneHeader, String carrier) {
        if (TextUtils.isEmpty(phoneHeader) || TextUtils.isEmpty(carrier)) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("prefix", phoneHeader);
        values.put("supplier", carrier);
        long rowId = database.insert(TABLE_CARRIER, null, values);

        return rowId >= 0;
    }

    /**
     * Returns true if at least one row matches both the title and the URL exactly. A row that
     * matches only one of them does not count.
     */
    public boolean hasCollection(Collection collection) {
        open();
        boolean isWebViewCollected;
        String netTitle = collection.getNetTitle();
        String netUrl = collection.getNetUrl();
        Cursor cursor = database.query(TABLE_COLLECTIONS, null, "netTitle =? and netUrl=?", new String[]{
                netTitle, netUrl
        }, null, null, null);
        isWebViewCollected = cursor.moveToFirst();
        cursor.close();
        close();
        return isWebViewCollected;
    }

    /**
     * getWritableDatabase creates or upgrades the file on the first call. After that,
     * SQLiteOpenHelper returns its cached database until close(). It throws an SQLException
     * subclass when the file cannot be opened.
     */
    public CallDatabase open() throws SQLException {
        database = dbHelper.getWritableDatabase();
        open = true;
        return this;
    }

    /**
     * Runs a DISTINCT lookup on the exact number text, and any matching row makes the result TRUE.
     * A number written differently, for example with spaces, gives FALSE. A null number returns
     * FALSE without running the query.
     */
    public Boolean isBlacklisted(String phoneNumber) {
        open();
        if (phoneNumber == null) {
            return false;
        }
        final String[] projection = null;
        final String selection = "number=?";
        final String[] selectionArgs = new String[]{
                phoneNumber
        };
        Cursor cursor = database.query(true, TABLE_BLACK_NUMS, projection, selection, selectionArgs, null,
                null,
                null, null);
        Boolean result = Boolean.FALSE;
        while (cursor.moveToNext()) {
            result = Boolean.TRUE;
        }
        if (open) {
            close();
        }
        cursor.close();
        return result;
    }

    /**
     * Each map holds every column of the table (id, number, mode) as strings, keyed by column
     * name. Rows come back sorted by number text. DISTINCT covers the id column too, so it does
     * not merge two rows that share a number.
     */
    public List<Map<String, Object>> getBlacklist() {
        open();
        List<Map<String, Object>> blacklist = new ArrayList<Map<String, Object>>();
        final String[] projection = null;
        final String selection = null;
        final String[] selectionArgs = null;
        final String orderBy = "number";
        Cursor cursor = database.query(true, TABLE_BLACK_NUMS, projection, selection, selectionArgs, null,
                null,
                orderBy, null);
        Map<String, Object> m;
        while (cursor.moveToNext()) {
            m = new HashMap<String, Object>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                m.put(cursor.getColumnName(i), cursor.getString(i));
            }
            blacklist.add(m);
        }
        if (open) {
            close();
        }
        cursor.close();
        return blacklist;
    }

    /**
     * saveTime is varchar, so DESC sorts the text. That puts the newest first only when all saved
     * times are written in one fixed-width format.
     */
    public List<Collection> getCollections() {
        open();
        List<Collection> collections = new ArrayList<Collection>();
        Cursor cursor = database.query(TABLE_COLLECTIONS, new String[]{
                "netTitle", "netUrl", "saveTime", "path", "hideTopAndroid", "hideBottomAndroid", "showAdds",
                "adjustSize"
        }, null, null, null, null,
                "saveTime DESC");
        while (cursor.moveToNext()) {
            Collection collection = new Collection();
            String netTitle = cursor.getString(0);
            String netUrl = cursor.getString(1);
            String saveTime = cursor.getString(2);
            String path = cursor.getString(3);

            int hideTopAndroid = cursor.getInt(4);
            int hideBottomAndroid = cursor.getInt(5);
            int showAdds = cursor.getInt(6);
            int adjustSize = cursor.getInt(7);

            collection.setNetTitle(netTitle);
            collection.setNetUrl(netUrl);
            collection.setSaveTime(saveTime);
            collection.setPath(path);

            collection.setHideTopAndroid(hideTopAndroid);
            collection.setHideBottomAndroid(hideBottomAndroid);
            collection.setShowAdds(showAdds);
            collection.setAdjustSize(adjustSize);

            collections.add(collection);
        }
        cursor.close();
        close();
        return collections;
    }

    /**
     * Reads note rows by most recent modifyTime, loads each Note from its file, and gives it a
     * group index that goes up whenever the day changes. preDate starts as today, so notes
     * modified today get index 0. Example: notes modified today, today, yesterday, yesterday and
     * three days ago get indexes 0, 0, 1, 1 and 2. A row whose file cannot be read is skipped
     * without moving preDate.
     */
    public List<Note> getNotes() {
        open();

        List<Note> notesList = new ArrayList<Note>();

        Cursor cursor = database.query(TABLE_NOTES, new String[]{
                "createTime", "modifyTime"
        }, null, null, null, null, "modifyTime DESC");

        // Days are compared as yyyy/MM/dd strings, so two times fall in the same group only when
        // they format to the same calendar date.
        DateFormat format = StringMatcher.newDateFormat("yyyy/MM/dd");
        String preDate = format.format(new Date(System.currentTimeMillis()));

        String curDateString;
        int headerIndex = 0;
        while (cursor.moveToNext()) {
            String createTimeString = cursor.getString(0);
            String modifyTimeString = cursor.getString(1);

            // The note folder is worked out again for every row. When external storage is
            // unavailable, every row is passed over and the list comes back empty.
            File notesRoot = context.getExternalFilesDir(null);
            if (notesRoot != null) {
                String filePath = notesRoot.getAbsolutePath() + File.separator + "note";
                File noteFile = new File(filePath, String.valueOf(createTimeString));
                Object obj = FileStore.readObjectFile(noteFile);
                if (obj == null) {
                    // 文件读取失败则跳过
                    continue;
                }
                Note note = (Note) obj;
                // modifyTime is stored as a decimal string of epoch milliseconds, as insertNote
                // writes it. parseLong throws on any other text.
                curDateString = format.format(new Date(Long.parseLong(modifyTimeString)));
                if (!curDateString.equals(preDate)) {
                    headerIndex++;
                }
                note.setIndex(headerIndex);
                notesList.add(note);
                preDate = curDateString;
            }
        }

        cursor.close();
        close();
        return notesList;
    }

    /**
     * Copies each row into a new ContentValues, ordered by startTime text with the largest first.
     * deleteAllRecords reads this list to find the recording files to remove.
     */
    public List<ContentValues> getRecords() {
        open();
        List<ContentValues> records = new ArrayList<ContentValues>();
        Cursor cursor = database.query(TABLE_RECORDS, new String[]{
                "number", "path", "startTime", "endTime"
        }, null, null, null, null, "startTime DESC");
        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            String number = cursor.getString(0);
            String path = cursor.getString(1);
            String startTime = cursor.getString(2);
            String endTime = cursor.getString(3);
            values.put("number", number);
            values.put("path", path);
            values.put("startTime", startTime);
            values.put("endTime", endTime);
            records.add(values);
        }
        cursor.close();
        close();
        return records;
    }

    /**
     * Matches the exact date in milliseconds and the exact number text. Returns freeType from the
     * first matching row, or -1 when no row matches.
     */
    public int getFreeType(long date, String number) {
        open();
        Cursor cursor = database.query(TABLE_CALL_LOGS, new String[]{
                COLUMN_FREE_TYPE
        }, "date=? and number=?", new String[]{
                String.valueOf(date), number
        }, null, null, null);
        int freeType = -1;
        if (cursor != null && cursor.moveToFirst()) {
            freeType = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        if (open) {
            close();
        }
        return freeType;
    }

    /**
     * Returns the mode of the last matching row the cursor yields, or null when the number is not
     * listed.
     */
    public String getBlacklistMode(String phoneNumber) {
        open();
        String mode = null;
        final String[] projection = new String[]{
                "mode"
        };
        final String selection = "number=?";
        final String[] selectionArgs = new String[]{
                phoneNumber
        };
        Cursor cursor = database.query(true, TABLE_BLACK_NUMS, projection, selection, selectionArgs, null,
                null, null, null);
        while (cursor.moveToNext()) {
            mode = cursor.getString(0);
        }
        if (open) {
            close();
        }
        cursor.close();
        return mode;
    }

    /**
     * Changes every row with this number and returns false when none matched. It never adds a
     * number that is not already listed.
     */
    public boolean updateBlacklistMode(String phoneNumber, String mode) {
        open();
        ContentValues values = new ContentValues();
        values.put("mode", mode);
        final String whereClause = "number=?";
        final String[] whereArgs = new String[]{
                phoneNumber
        };
        int rowCount = database.update(TABLE_BLACK_NUMS, values, whereClause, whereArgs);
        if (open) {
            close();
        }
        return rowCount == 0 ? false : true;
    }

    /**
     * Delegates to updateBlacklistMode and returns its result unchanged. The next two methods
     * delegate to addBlacklistNumber and removeBlacklistNumber in the same way.
     */
    public boolean updateBlacklistNumber(String phoneNumber, String mode) {
        return updateBlacklistMode(phoneNumber, mode);
    }

    public boolean addBlacklist(String phoneNumber, String mode) {
        return addBlacklistNumber(phoneNumber, mode);
    }

    public boolean deleteBlacklist(String phoneNumber) {
        return removeBlacklistNumber(phoneNumber);
    }

    // 将最近一段时间（分钟）内的通话记录标记为不计入
    public void excludeRecentCallLogs(int minutes) {
        // Sets include to 0 for every row dated at or after now minus the window, which takes
        // those rows out of countRecentCalls. countRecentCallsByFreeType ignores include, so its
        // counts stay the same. Example: minutes 10 puts the cutoff 600000 ms before the current
        // time.
        open();

        // 计算最近一段时间的时间戳
        long currentTimeMillis = System.currentTimeMillis();
        long recentTimeMillis = currentTimeMillis - minutes * 60 * 1000;
        String dateStr = String.valueOf(recentTimeMillis);

        // 更新最近一段时间的通话记录状态
        ContentValues values = new ContentValues();
        values.put(COLUMN_INCLUDE, 0);
        String whereClause = "date>=?";
        String[] whereArgs = new String[]{
                dateStr
        };
        // date is bound as a string but compared as a number, because the column has INTEGER
        // affinity and SQLite converts the argument before comparing.
        database.update(TABLE_CALL_LOGS, values, whereClause, whereArgs);

        if (open) {
            close();
        }
    }

    /**
     * Updates the row keyed by createTime first and rewrites the file only if a row matched, so
     * updating a note that was never saved returns false and writes no file. createTime is written
     * back with the same value, so only modifyTime changes.
     */
    public boolean updateNote(Note note) {
        ContentValues values = new ContentValues();
        long createTime = note.getCreateTime();
        long modifyTime = note.getModifyTime();
        values.put("createTime", String.valueOf(createTime));
        values.put("modifyTime", String.valueOf(modifyTime));
        open();
        int rowCount = database.update(TABLE_NOTES, values, "createTime=?", new String[]{
                String.valueOf(createTime)
        });
        close();

        boolean success = rowCount != 0;

        if (success) {
            File notesRoot = context.getExternalFilesDir(null);
            if (notesRoot != null) {
                String filePath = notesRoot.getAbsolutePath() + File.separator + "note";
                File noteFile = new File(filePath, String.valueOf(createTime));
                success = FileStore.writeObjectToFile(note, noteFile);
            } else {
                success = false;
            }
        }

        return success;
    }

    /**
     * Does not check whether the number is already listed. Adding it again inserts a second row,
     * and isBlacklisted, updateBlacklistMode and removeBlacklistNumber then act on all rows for
     * that number together.
     */
    public boolean addBlacklistNumber(String phoneNumber, String mode) {
        open();
        ContentValues values = new ContentValues();
        values.put("number", phoneNumber);
        values.put("mode", mode);
        long result = database.insert(TABLE_BLACK_NUMS, null, values);
        if (open) {
            close();
        }
        return result == -1 ? false : true;
    }

    /**
     * Closes the helper's database and clears the flag. The database field still refers to the
     * closed database, so the lookup methods that do not open need a new open() after this.
     */
    public void close() {
        dbHelper.close();
        open = false;
    }

    /**
     * Deletes every row with this number and returns false when none existed.
     */
    public boolean removeBlacklistNumber(String phoneNumber) {
        open();
        String whereClause = "number=?";
        String[] whereArgs = new String[]{
                phoneNumber
        };
        int result = database.delete(TABLE_BLACK_NUMS, whereClause, whereArgs);
        if (open) {
            close();
        }
        return result == 0 ? false : true;
    }

    /**
     * Returns false when the table was already empty, because delete then reports 0 rows.
     */
    public boolean deleteAllCallLogs() {
        open();
        int result = database.delete(TABLE_CALL_LOGS, null, null);
        if (open) {
            close();
        }
        return result > 0;
    }

    /**
     * Reads the list first only to learn whether the table was empty. Deleting from an empty table
     * removes 0 rows, which would otherwise count as failure, so success is set to true in that
     * case. The cache folder is cleared through FindActivity only when success holds.
     */
    public boolean deleteAllCollections(Context context1) {
        List<Collection> list = getCollections();

        open();
        int result = database.delete(TABLE_COLLECTIONS, null, null);
        boolean success = result != 0;
        if (list.size() <= 0) {
            success = true;
        }
        close();

        if (success) {
            FindActivity.clearCacheDir(context1, "BitmapUtils/IMG2", "");
        }

        return success;
    }

    /**
     * Deletes the rows, then counts what is left in a separate open and close. success needs zero
     * rows left and every file in the note folder deleted. The result stays false when external
     * storage is unavailable or not writable, even if the rows were removed.
     */
    public boolean deleteAllNotes(Context context1) {
        open();
        database.delete(TABLE_NOTES, null, null);
        close();

        int size = countNotes();
        boolean success = size <= 0;
        boolean result = false;

        File notesRoot = context1.getExternalFilesDir(null);
        if (notesRoot != null) {
            if (notesRoot.canWrite()) {
                String filePath = notesRoot.getAbsolutePath() + File.separator + "note";

                File fileDir = new File(filePath);

                // listFiles returns null when the folder does not exist. That case skips the loop,
                // and the result then rests on the row count alone.
                File[] files = fileDir.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (!files[i].delete()) {
                            success = false;
                        }
                    }
                }
                result = success;
            }
        }

        return result;
    }

    /**
     * Collects the record paths before deleting from the table, since the rows are the only place
     * those paths are kept. It then removes each listed file and every file in the records folder.
     * success is set to true for an empty table and becomes false on any file delete that fails.
     */
    public boolean deleteAllRecords(Context context1) {
        List<ContentValues> recordsList = getRecords();
        open();
        int result = database.delete(TABLE_RECORDS, null, null);
        boolean success = result != 0;
        if (recordsList.size() <= 0) {
            success = true;
        }

        for (int i = 0; i < recordsList.size(); i++) {
            String path = recordsList.get(i).getAsString("path");

            // A listed file that no longer exists is not counted as a failure; only a delete call
            // that returns false is.
            File f = new File(path);
            if (f.exists()) {
                if (!f.delete()) {
                    success = false;
                }
            }

        }
        File recordFolder = PreferencesProviderWrapper.getRecordsFolder(context1);
        // The records folder comes from PreferencesProviderWrapper, not from the stored paths. Its
        // files are removed even when the table had no rows for them.
        File[] files = recordFolder.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (!files[i].delete()) {
                    success = false;
                }
            }
        }

        close();
        return success;
    }

    /**
     * Adds one placeholder per id, so three ids give "_id = ? OR _id = ? OR _id = ?", with the ids
     * bound in list order. Every placeholder is the same, so building the clause by prepending
     * does not change the result. Returns the number of rows removed. Callers pass at least one
     * id: with an empty list the clause stays empty, and Android's delete then applies no WHERE
     * filter.
     */
    public int deleteCallLogs(List<String> ids) {
        open();
        String whereClause = "";
        String[] whereArgs = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            if (i == 0) {
                whereClause = "_id = ?";
            } else {
                whereClause = "_id = ? OR " + whereClause;
            }
            whereArgs[i] = id;
        }
        int numRemoved = database.delete(TABLE_CALL_LOGS, whereClause, whereArgs);
        if (open) {
            close();
        }
        return numRemoved;
    }

    /**
     * The int id is joined straight into the clause, so it can only form a number. Returns true
     * when at least one row was deleted.
     */
    public boolean deleteCallLog(int id) {
        open();
        boolean success =
                database.delete(TABLE_CALL_LOGS,
                        BaseColumns._ID + "=" + id, null) > 0;
        if (open) {
            close();
        }
        return success;
    }

    /**
     * Matches the title and URL exactly. Only when a row is removed does it clear the cache
     * through FindActivity, passing that URL.
     */
    public boolean deleteCollection(Collection collection) {
        open();
        String netUrl = collection.getNetUrl();
        String netTitle = collection.getNetTitle();
        int result = database.delete(TABLE_COLLECTIONS, "netTitle =? and netUrl=?", new String[]{
                netTitle, netUrl
        });
        boolean success = result != 0;
        close();

        if (success) {
            FindActivity.clearCacheDir(context, "BitmapUtils/IMG2", netUrl);
        }

        return success;
    }

    /**
     * Deletes the row first and removes the file only if a row matched. A file whose row is
     * already gone is therefore left in place, and the call returns false.
     */
    public boolean deleteNote(Note note) {
        open();

        long createTime = note.getCreateTime();
        int rowCount = database.delete(TABLE_NOTES, "createTime=?", new String[]{
                String.valueOf(createTime)
        });

        boolean success = rowCount != 0;

        close();

        if (success) {
            File notesRoot = context.getExternalFilesDir(null);
            if (notesRoot != null) {
                String filePath = notesRoot.getAbsolutePath() + File.separator + "note";
                File noteFile = new File(filePath, String.valueOf(createTime));
                success = noteFile.delete();
            } else {
                success = false;
            }
        }

        return success;
    }

    /**
     * Removes every row whose path equals the given one, then the file at that path. A missing
     * file is not counted as a failure, but a failed file delete is. Returns false when no row
     * matched, even if the file was deleted.
     */
    public boolean deleteRecord(ContentValues values) {
        open();
        String path = values.getAsString("path");
        int result = database.delete(TABLE_RECORDS, "path=?", new String[]{
                path
        });
        boolean success = result != 0;
        File f = new File(path);
        if (f.exists()) {
            if (!f.delete()) {
                success = false;
            }
        }
        close();
        return success;
    }

    /**
     * Returns every stored call log, newest first, as one map per row keyed by the
     * CALL_LOG_COLUMNS names, with every value read as a string.
     */
    public List<Map<String, String>> getCallLogs() {
        open();
        List<Map<String, String>> callLogs = new ArrayList<Map<String, String>>();
        final String[] projection = CALL_LOG_COLUMNS;
        Cursor cursor = database.query(TABLE_CALL_LOGS, projection, null, null, null, null, "date DESC");
        if (cursor != null) {
            Map<String, String> m;
            while (cursor.moveToNext()) {
                m = new HashMap<String, String>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    m.put(cursor.getColumnName(i), cursor.getString(i));
                }
                callLogs.add(m);
            }
            cursor.close();
        }
        if (open) {
            close();
        }
        return callLogs;
    }

    /**
     * Returns a cursor for one row by _id, or null when the id is negative. The cursor is filled
     * before the database closes, and the caller owns it and must close it. On SQLException the
     * method returns null or the cursor obtained before the failure.
     */
    public Cursor getCallLogCursor(int id) {
        open();
        Cursor cursor = null;
        if (id < 0) {
            return null;
        }
        try {
            final String[] projection = CALL_LOG_COLUMNS;
            cursor = database.query(TABLE_CALL_LOGS, projection, CallLog.Calls._ID + "=" + id, null, null,
                    null, null);
            // Fill the cursor window now, because the database is closed below.
            cursor.getCount();
            if (open) {
                close();
            }

        } catch (SQLException sqlE) {
            if (open) {
                close();
            }
        }
        return cursor;
    }

    /**
     * Uses the same OR clause as deleteCallLogs. Each result map keeps only type, date, number and
     * duration, and the rows come back in no fixed order because the query has no ORDER BY.
     */
    public List<Map<String, String>> getCallLogsByIds(ArrayList<String> ids) {
        open();
        String whereClause = "";
        String[] whereArgs = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            if (i == 0) {
                whereClause = "_id = ?";
            } else {
                whereClause = "_id = ? OR " + whereClause;
            }
            whereArgs[i] = id;
        }
        List<Map<String, String>> selectedLogs = new ArrayList<Map<String, String>>();
        final String[] projection = CALL_LOG_COLUMNS;
        Cursor cursor = database.query(TABLE_CALL_LOGS, projection, whereClause, whereArgs, null, null, null);
        while (cursor != null && cursor.moveToNext()) {
            String type = cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE));
            String date = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
            String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
            String duration = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION));

            Map<String, String> m = new HashMap<String, String>();
            m.put(CallLog.Calls.TYPE, type);
            m.put(CallLog.Calls.DATE, date);
            m.put(CallLog.Calls.DURATION, duration);
            m.put(CallLog.Calls.NUMBER, number);

            selectedLogs.add(m);
        }
        if (cursor != null) {
            cursor.close();
        }
        if (open) {
            close();
        }
        return selectedLogs;

    }

    // 统计最近一段时间（分钟）内计入的通话记录条数
    public int countRecentCalls(int minutes) {
        // Counts rows dated within the last given minutes whose include is still 1. Example:
        // minutes 30 puts the cutoff 1800000 ms before now, and any row that excludeRecentCallLogs
        // has marked is left out of the count.
        open();

        // 计算最近一段时间的时间戳
        long currentTimeMillis = System.currentTimeMillis();
        long recentTimeMillis = currentTimeMillis - minutes * 60 * 1000;
        String dateStr = String.valueOf(recentTimeMillis);

        // 查询最近一段时间的通话记录
        Cursor cursor =
                database.query(TABLE_CALL_LOGS, new String[]{
                        CallLog.Calls.DATE
                }, CallLog.Calls.DATE + ">=?" + " and "
                        + COLUMN_INCLUDE + "=1", new String[]{
                        dateStr
                }, null, null, "date DESC");

        int count = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                count++;
            }

            cursor.close();
        }

        if (open) {
            close();
        }

        return count;
    }

    // 统计最近一段时间（分钟），指定类型的通话记录的条数
    public int countRecentCallsByFreeType(int minutes, int freeType) {
        // Counts rows in the same kind of time window that have the given freeType, whatever their
        // include value. freeType is bound as a string and compared as a number through the
        // column's INTEGER affinity.
        open();

        // 计算最近一段时间的时间戳
        long currentTimeMillis = System.currentTimeMillis();
        long recentTimeMillis = currentTimeMillis - minutes * 60 * 1000;
        String dateStr = String.valueOf(recentTimeMillis);

        // 查询最近一段时间的通话记录
        Cursor cursor =
                database.query(TABLE_CALL_LOGS, new String[]{
                        CallLog.Calls.DATE
                }, CallLog.Calls.DATE + ">=?" + " and "
                        + COLUMN_FREE_TYPE + "=?",
                        new String[]{
                                dateStr, String.valueOf(freeType)
                        }, null, null,
                        "date DESC");

        int emptyCount = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                emptyCount++;
            }

            cursor.close();
        }

        if (open) {
            close();
        }

        return emptyCount;
    }

    /**
     * Needs an open database. Both keys are always present in the returned map, and both stay
     * empty unless a row for the code has a country and a time zone. In that case country becomes
     * the localized string found through COUNTRY_NAME_RES_IDS. When several rows share a code, as
     * code 1 does in the seed data, only the first row the cursor returns is used.
     */
    public Map<String, String> getCountryInfo(String areaCode) {
        Map<String, String> countryInfo =
                new HashMap<String, String>();
        countryInfo.put("country", "");
        countryInfo.put("timezone", "");
        if (TextUtils.isEmpty(areaCode)) {
            return countryInfo;
        }
        try {

            Cursor cursor =
                    database.query(TABLE_COUNTRY_CODE, new String[]{
                            "country", "timezone"
                    }, "areacode=?", new String[]{
                            areaCode
                    }, null, null, null);
            if (cursor != null) {
                String country = null;
                String timezone = null;
                if (cursor.moveToFirst()) {
                    country = cursor.getString(0);
                    timezone = cursor.getString(1);
                    if (!TextUtils.isEmpty(country) && !TextUtils.isEmpty(timezone)) {
                        // country = Germany 的去掉\t
                        if (country.equals("\tGermany")) {
                            country = country.replace("\t", "");
                        }
                        // Each country name in the seed data needs a matching key in
                        // COUNTRY_NAME_RES_IDS for this lookup to find a resource id.
                        int resId = COUNTRY_NAME_RES_IDS.get(country);
                        country = MyApplication.getAppContext().getString(resId);
                        countryInfo.put("country", country);
                        countryInfo.put("timezone", timezone);
                    }
                }
                cursor.close();
            }

        } catch (SQLException sqlE) {
        }
        return countryInfo;
    }

    /**
     * Needs the database open. Every row of the country table as {country, areacode}, in the
     * order initCountryCodes and onUpgrade inserted them.
     */
    public List<String[]> getCountryCodes() {
        List<String[]> rows = new ArrayList<String[]>();
        Cursor cursor = database.query(TABLE_COUNTRY_CODE, new String[]{
                "country", "areacode"
        }, null, null, null, null, "rowid");
        while (cursor.moveToNext()) {
            rows.add(new String[]{cursor.getString(0), cursor.getString(1)});
        }
        cursor.close();
        return rows;
    }

    /**
     * Needs an open database. It tries an exact country match first, then a match in either
     * direction: the stored name contains the input, or the input contains the stored name. SQLite
     * LIKE ignores ASCII case, and % or _ in the input act as wildcards. Example: "Republic of
     * Korea" has no exact row but contains "Korea", so that row's code, 82, is returned. Returns
     * -1 when nothing matches or a query throws.
     */
    public int getCountryCodeByName(String country) {
        int areaCode = -1;
        try {
            Cursor cursor = database.query(TABLE_COUNTRY_CODE, new String[]{
                    "country", "timezone", "areacode"
            }, "country=?", new String[]{
                    country
            }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // areacode is text, so getInt converts it; the stored "1264" becomes 1264.
                    areaCode = cursor.getInt(2);
                } else {
                    areaCode = -1;
                }
                cursor.close();
            } else {
                areaCode = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (areaCode == -1) {
            Cursor c = null;
            try {
                String sql =
                        "country like ? OR ? like '%'||country||'%'";

                c = database.query(TABLE_COUNTRY_CODE, new String[]{
                        "country", "timezone", "areacode"
                }, sql, new String[]{
                        "%" + country + "%", country
                }, null,
                        null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        areaCode = c.getInt(2);
                    }
                    c.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return areaCode;
    }

    /**
     * Needs an open database. It joins province, city and the R.string.guhua text with no
     * separator, so an entry with an empty province gives only the city plus that text. Returns an
     * empty string when the code is empty or unknown, or when the query fails.
     */
    public String getDistrictName(String districtCode) {
        if (TextUtils.isEmpty(districtCode)) {
            return "";
        }

        String districtName = "";
        try {
            Cursor cursor =
                    database.query(TABLE_DISTRICT_CODE, new String[]{
                            "province", "city"
                    }, "areacode=?", new String[]{
                            districtCode
                    }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    String province = cursor.getString(0);
                    String city = cursor.getString(1);

                    if (TextUtils.isEmpty(province)) {
                        province = "";
                    }

                    districtName = province + city + context.getString(R.string.guhua);
                }
                cursor.close();
            }

        } catch (SQLException sqlE) {
        }
        return districtName;
    }

    /**
     * Returns the age of the newest call log in whole minutes, rounded down: a call 150000 ms ago
     * gives 2.5, which the cast turns into 2. Returns 0 when there are no rows, the same value as
     * for a call less than a minute ago.
     */
    public int minutesSinceLastCall() {
        open();
        int minutes = 0;
        long currentTimeMillis = System.currentTimeMillis();

        // 查询最近一条通话记录
        Cursor cursor =
                database.query(TABLE_CALL_LOGS, new String[]{
                        CallLog.Calls.DATE
                }, null, null, null, null,
                        "date DESC", "1");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long callTime = cursor.getLong(0);
                minutes = (int) ((currentTimeMillis - callTime) / 1000.0 / 60);
            }

            cursor.close();
        }

        if (open) {
            close();
        }

        return minutes;
    }

    /**
     * Matches the search text against the stored number with spaces and dashes removed, or against
     * the cached name. Only rows dated strictly before maxDate are kept, newest first, at most
     * limit of them. Example: a stored number "010-1234 5678" is compared as "01012345678", so
     * searching "12345" finds it. Passing the date of the last row received as maxDate returns the
     * next batch.
     */
    public List<ContentValues> searchCallLogs(String searchStr, int limit, long maxDate) {

        open();

        List<ContentValues> callLogs = new ArrayList<ContentValues>();
        String query = "( replace(replace(" + CallLog.Calls.NUMBER + ",' ',''),'-','') like ?" +
                        " or " + CallLog.Calls.CACHED_NAME + " like ?" +
                        ") and date < ?";
        String[] args = new String[]{
                "%" + searchStr + "%",
                "%" + searchStr + "%",
                String.valueOf(maxDate)
        };
        // query() places this text after ORDER BY, so the LIMIT clause is sent inside the sort
        // order string.
        String sortOrder = "date DESC limit " + limit;

        Cursor cursor =
                database.query(TABLE_CALL_LOGS, CALL_LOG_COLUMNS, query, args, null, null, sortOrder);
        if (cursor != null && cursor.moveToFirst()) {
            ContentValues values = null;
            do {
                values = new ContentValues();
                String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                // A null or empty cached name becomes an empty string, so the returned values
                // never hold null for the name.
                if (TextUtils.isEmpty(name)) {
                    name = "";
                }
                String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                String duration = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION));
                String date = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
                String type = cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE));
                String id = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));

                values.put(CallLog.Calls.CACHED_NAME, name);
                // The returned number passes through StringMatcher.extractPhoneDigits. The other
                // fields are copied exactly as they were read.
                values.put(CallLog.Calls.NUMBER, StringMatcher.extractPhoneDigits(number));
                values.put(CallLog.Calls.DURATION, duration);
                values.put(CallLog.Calls.DATE, date);
                values.put(CallLog.Calls.TYPE, type);
                values.put(BaseColumns._ID, id);

                callLogs.add(values);

            } while (cursor.moveToNext());

        }
        if (cursor != null) {
            cursor.close();
        }

        if (open) {
            close();
        }

        return callLogs;

    }

    /**
     * Needs an open database. It matches the prefix text exactly, so the caller decides how many
     * leading digits to pass; the seed prefixes have three or four digits.
     */
    public String getCarrier(String phoneHeader) {
        if (TextUtils.isEmpty(phoneHeader)) {
            return "";
        }
        String carrier = "";
        try {
            Cursor cursor =
                    database.query(TABLE_CARRIER, new String[]{
                            "supplier"
                    }, "prefix =?", new String[]{
                            phoneHeader
                    }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    carrier = cursor.getString(0);
                }

                cursor.close();
            }

        } catch (SQLException sqlE) {
        }

        return carrier;
    }

    /**
     * Seeds the carrier table once per install, guarded by a preference flag, and inserts through
     * the database field without opening it. Entries are prefix|label: in an entry starting
     * "133|", index is 3, so the prefix is 133 and the rest becomes the label.
     */
    public void initCarriers() {

        AppPreferences appPrefs =
                AppPreferences.getInstance();
        boolean hasInitData =
                appPrefs.getBooleanWithDefault("PREF_INIT_DATA_CARRIER_KEY");
        if (hasInitData) {
            return;
        }

        String carrierStr =
                "133|电信,153|电信,180|电信,181|电信,189|电信,1349|电信,130|联通,131|联通,132|联通,155|联通,156|联通,185|联通,186|联通,139|移动,138|移动,137|移动,136|移动,135|移动,1340|移动,1341|移动,1342|移动,1343|移动,1344|移动,1345|移动,1346|移动,1347|移动,1348|移动,159|移动,158|移动,152|移动,151|移动,150|移动,182|移动,183|移动,184|移动,157|移动,188|移动,187|移动,177|电信,178|移动,176|联通";
        String[] phones = carrierStr.split(",");
        for (String carrier : phones) {
            int index = carrier.indexOf("|");
            String key = "";
            String value = "";
            // An entry without a pipe keeps both values empty and is still inserted.
            if (index > 0) {
                key = carrier.substring(0, index);
                value = carrier.substring(index + 1);
            }

            ContentValues values = new ContentValues();
            values.put("prefix", key);
            values.put("supplier", value);
            database.insert(TABLE_CARRIER, null, values);
        }

        appPrefs.setBooleanObject("PREF_INIT_DATA_CARRIER_KEY", true);

    }

    /**
     * Seeds the country table once per install, guarded by the flag that the version 1 upgrade
     * step clears. It needs the database open. Parsing matches the upgrade step: for
     * Angola|244|Africa/Luanda the pipes are at 6 and 10, which gives country Angola, code 244 and
     * zone Africa/Luanda.
     */
    public void initCountryCodes() {
        AppPreferences appPrefs =
                AppPreferences.getInstance();
        boolean hasInitData =
                appPrefs.getBooleanWithDefault("PREF_INIT_DATA_COUNTRYCODE_KEY");
        if (hasInitData) {
            return;
        }

        String mountryCodesStr =
                "Angola|244|Africa/Luanda,Afghanistan|93|Asia/Kabul,Albania|355|Europe/Tirane,Algeria|213|Africa/Algiers,Andorra|376|Europe/Andorra,Anguilla|1264|America/Anguilla,Antigua and Barbuda|1268|America/Antigua,Argentina|54|America/Argentina/Buenos_Aires,Armenia|374|Asia/Yerevan,Ascension|247|Europe/Dublin,Australia|61|Australia/Sydney,Austria|43|Europe/Vienna,Azerbaijan|994|Asia/Baku,Bahamas|1242|America/Nassau,Bahrain|973|Asia/Bahrain,Bangladesh|880|Asia/Dhaka,Barbados|1246|America/Barbados,Belarus|375|Europe/Minsk,Belgium|32|Europe/Brussels,Belize|501|America/Belize,Benin|229|Africa/Porto-Novo,Bermuda Is.|1441|Atlantic/Bermuda,Bolivia|591|America/La_Paz,Botswana|267|Africa/Gaborone,Brazil|55|America/Sao_Paulo,Brunei|673|Asia/Brunei,Bulgaria|359|Europe/Sofia,Burkina-faso|226|Africa/Ouagadougou,Burma|95|Asia/Rangoon,Burundi|257|Africa/Bujumbura,Cameroon|237|Africa/Douala,Canada|1|America/Vancouver,Cayman Is.|1345|America/Cayman,Central African Republic|236|Africa/Bangui,Chad|235|Africa/Ndjamena,Chile|56|America/Santiago,China|86|Asia/Shanghai,Colombia|57|America/Bogota,Congo|242|Africa/Brazzaville,Cook Is.|682|Pacific/Rarotonga,Costa Rica|506|America/Costa_Rica,Cuba|53|America/Havana,Cyprus|357|Asia/Nicosia,Czech Republic|420|Europe/Prague,Denmark|45|Europe/Copenhagen,Djibouti|253|Africa/Djibouti,Dominica Rep.|1890|America/Santo_Domingo,Ecuador|593|America/Guayaquil,Egypt|20|Africa/Cairo,Salvador|503|America/El_Salvador,Estonia|372|Europe/Tallinn,Ethiopia|251|Africa/Addis_Ababa,Fiji|679|Pacific/Fiji,Finland|358|Europe/Helsinki,France|33|Europe/Paris,French Guiana|594|America/Cayenne,Gabon|241|Africa/Libreville,Gambia|220|Africa/Banjul,Georgia|995|Asia/Tbilisi,Germany|49|Europe/Berlin,Ghana|233|Africa/Accra,Gibraltar|350|Europe/Gibraltar,Greece|30|Europe/Athens,Guam|1671|Pacific/Guam,Guatemala|502|America/Guatemala,Guinea|224|Africa/Malabo,Guyana|592|America/Guyana,Haiti|509|America/Port-au-Prince,Honduras|504|America/Tegucigalpa,Hongkong|852|Asia/Hong_Kong,Hungary|36|Europe/Budapest,Iceland|354|Atlantic/Reykjavik,India|91|Asia/Kolkata,Indonesia|62|Asia/Jakarta,Iran|98|Asia/Tehran,Iraq|964|Asia/Baghdad,Ireland|353|Europe/Dublin,Israel|972|Asia/Jerusalem,Italy|39|Europe/Rome,Ivory Coast|225|Africa/Abidjan,Jamaica|1876|America/Jamaica,Japan|81|Asia/Tokyo,Jordan|962|Asia/Amman,Kampuchea (Cambodia)|855|Asia/Phnom_Penh,Kazakstan|327|Asia/Almaty,Kenya|254|Africa/Nairobi,Korea|82|Asia/Seoul,Kuwait|965|Asia/Kuwait,Kyrgyzstan|331|Asia/Bishkek,Laos|856|Asia/Vientiane,Latvia|371|Europe/Riga,Lebanon|961|Asia/Beirut,Lesotho|266|Africa/Maseru,Liberia|231|Africa/Monrovia,Libya|218|Africa/Tripoli,Liechtenstein|423|Europe/Vaduz,Lithuania|370|Europe/Vilnius,Luxembourg|352|Europe/Luxembourg,Macao|853|Asia/Macau,Madagascar|261|Indian/Antananarivo,Malawi|265|Africa/Blantyre,Malaysia|60|Asia/Kuala_Lumpur,Maldives|960|Indian/Maldives,Mali|223|Africa/Bamako,Malta|356|Europe/Malta,Mariana Is|1670|Pacific/Guam,Martinique|596|America/Martinique,Mauritius|230|Indian/Mauritius,Mexico|52|America/Mexico_City,Moldova|373|Europe/Chisinau,Monaco|377|Europe/Monaco,Mongolia|976|Asia/Ulaanbaatar,Montserrat Is|1664|America/Montserrat,Morocco|212|Africa/Casablanca,Mozambique|258|Africa/Maputo,Namibia|264|Africa/Windhoek,Nauru|674|Pacific/Nauru,Nepal|977|Asia/Kathmandu,Netheriands Antilles|599|America/Caracas,Netherlands|31|Europe/Amsterdam,New Zealand|64|Pacific/Auckland,Nicaragua|505|America/Managua,Niger|227|Africa/Niamey,Nigeria|234|Africa/Lagos,North Korea|850|Asia/Pyongyang,Norway|47|Europe/Oslo,Oman|968|Asia/Muscat,Pakistan|92|Asia/Karachi,Panama|507|America/Panama,Papua New Cuinea|675|Pacific/Port_Moresby,Paraguay|595|America/Asuncion,Peru|51|America/Lima,Philippines|63|Asia/Manila,Poland|48|Europe/Warsaw,French Polynesia|689|Pacific/Tahiti,Portugal|351|Europe/Lisbon,Puerto Rico|1787|America/Puerto_Rico,Qatar|974|Asia/Qatar,Reunion|262|Indian/Reunion,Romania|40|Europe/Bucharest,Russia|7|Europe/Moscow,Saint Lueia|1758|America/St_Lucia,Saint Vincent|1784|America/St_Vincent,Samoa Eastern|684|Pacific/Pago_Pago,Samoa Western|685|Pacific/Apia,San Marino|378|Europe/San_Marino,Sao Tome and Principe|239|Africa/Sao_Tome,Saudi Arabia|966|Asia/Riyadh,Senegal|221|Africa/Dakar,Seychelles|248|Indian/Mahe,Sierra Leone|232|Africa/Freetown,Singapore|65|Asia/Singapore,Slovakia|421|Europe/Bratislava,Slovenia|386|Europe/Ljubljana,Solomon Is|677|Pacific/Guadalcanal,Somali|252|Africa/Mogadishu,South Africa|27|Africa/Johannesburg,Spain|34|Europe/Madrid,Sri Lanka|94|Asia/Colombo,Sudan|249|Africa/Khartoum,Suriname|597|America/Paramaribo,Swaziland|268|Africa/Mbabane,Sweden|46|Europe/Stockholm,Switzerland|41|Europe/Zurich,Syria|963|Asia/Damascus,Taiwan|886|Asia/Taipei,Tajikstan|992|Asia/Dushanbe,Tanzania|255|Africa/Dar_es_Salaam,Thailand|66|Asia/Bangkok,Togo|228|Africa/Lome,Tonga|676|Pacific/Tongatapu,The Dominican Republic|1809|America/Santo_Domingo,Tunisia|216|Africa/Tunis,Turkey|90|Europe/Istanbul,Turkmenistan|993|Asia/Ashgabat,Uganda|256|Africa/Kampala,Ukraine|380|Europe/Kiev,United Arab Emirates|971|Asia/Dubai,United Kingdom|44|Europe/London,United States of America|1|America/New_York,Uruguay|598|America/Montevideo,Uzbekistan|233|Asia/Tashkent,Venezuela|58|America/Caracas,Vietnam|84|Asia/Ho_Chi_Minh,Yemen|967|Asia/Aden,Yugoslavia|381|Europe/Belgrade,Zimbabwe|263|Africa/Harare,Zaire|243|Africa/Kinshasa,Zambia|260|Africa/Lusaka,Bosnia and Herzegovina|387|Europe/Sarajevo,South Sudan|211|Africa/Juba,Mauritania|222|America/Los_Angeles,Cape Verde|238|Atlantic/Cape_Verde,Equatorial Guinea|240|Africa/Malabo,Guinea-Bissau|245|Asia/Shanghai,Rwanda|250|Africa/Kigali,Comoros|269|Indian/Comoro,Aruba|297|Asia/Shanghai,Faroe Islands|298|Asia/Shanghai,Greenland|299|America/Los_Angeles,Montenegro|382|Europe/Podgorica,Croatia|385|Europe/Zagreb,Macedonia|389|Asia/Shanghai,Guadeloupe|590|Asia/Shanghai,East Timor|670|Asia/Shanghai,Vanuatu|678|Asia/Shanghai,Palau|680|Asia/Shanghai,Kiribati|686|Asia/Shanghai,New Caledonia|687|Asia/Shanghai,Palestinian|970|Asia/Shanghai,Bhutan|975|Asia/Shanghai,Kyrgyzstan|996|Asia/Shanghai,Uzbekistan|998|Asia/Samarkand,Virgin Islands (US)|1340|America/St_Thomas,Virgin Islands (British)|1284|Asia/Shanghai,Grenada|1473|Asia/Shanghai,Turks and Caicos Islands|1649|Asia/Shanghai,Dominica Federation|1767|Asia/Shanghai,Trinidad/Tobago|1868|Asia/Shanghai,Saint Kitts and Nevis|1869|Asia/Shanghai";

        String[] mountryCodes = mountryCodesStr.split(",");
        for (String codeStr : mountryCodes) {
            int firstIndex = codeStr.indexOf("|");
            int secondIndex = codeStr.indexOf("|", firstIndex + 1);
            String country = "", timeZone = "", areaCode = "";
            if (firstIndex > 0 && secondIndex > 0) {
                country = codeStr.substring(0, firstIndex);
                areaCode = codeStr.substring(firstIndex + 1, secondIndex);
                timeZone = codeStr.substring(secondIndex + 1);
            }

            ContentValues values = new ContentValues();
            values.put("country", country);
            values.put("areacode", areaCode);
            values.put("timezone", timeZone);
            database.insert(TABLE_COUNTRY_CODE, null, values);
        }

        appPrefs.setBooleanObject("PREF_INIT_DATA_COUNTRYCODE_KEY", true);

    }

    /**
     * Reports the class's own flag, which open() and close() set, rather than asking SQLite
     * whether the database is open.
     */
    public boolean isOpen() {
        return open;
    }
}
