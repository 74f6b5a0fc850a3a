/*
 * Maps TBDBRecord objects to rows of TBDBRECORD and back for greenDAO's AbstractDao, which drives
 * inserts, updates, loads and key handling through these overrides. Four places must agree on the
 * same 21-column order: Properties (ordinals 0 to 20), createTable, bindValues (statement indexes
 * 1 to 21) and readEntity (cursor offset plus 0 to 20). Adding or moving a field means changing
 * all four in step. App builds this DAO with a session identity scope and calls createTable only
 * when the database file is first created.
 */
package com.brisaria.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Date;

/**
 * greenDAO DAO for table "TBDBRECORD", laid out as the greenDAO generator lays one out. Dates are
 * stored as epoch milliseconds.
 */
public class TBDBRecordDao extends AbstractDao<TBDBRecord, Long> {

    /**
     * Must match the quoted table name in createTable's SQL.
     */
    public static final String TABLENAME = "TBDBRECORD";

    /**
     * Properties of entity TBDBRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the column's position: readEntity reads it at offset plus the ordinal,
         * and bindValues binds it at ordinal plus 1. For example, Distance (3) is bound at index 4
         * and read at offset + 3.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property StartDate = new Property(1, Date.class, "startDate", false, "START_DATE");
        public final static Property EndDate = new Property(2, Date.class, "endDate", false, "END_DATE");
        public final static Property Distance = new Property(3, int.class, "distance", false, "DISTANCE");
        public final static Property DrivingTime = new Property(4, int.class, "drivingTime", false, "DRIVING_TIME");
        public final static Property RelyingTime = new Property(5, int.class, "relyingTime", false, "RELYING_TIME");
        public final static Property RelyingDetail = new Property(6, String.class, "relyingDetail", false, "RELYING_DETAIL");
        public final static Property MassageTime = new Property(7, int.class, "massageTime", false, "MASSAGE_TIME");
        public final static Property MassageDetail = new Property(8, String.class, "massageDetail", false, "MASSAGE_DETAIL");
        public final static Property HeatingTime = new Property(9, int.class, "heatingTime", false, "HEATING_TIME");
        public final static Property HeatingDetail = new Property(10, String.class, "heatingDetail", false, "HEATING_DETAIL");
        public final static Property CallingTime = new Property(11, int.class, "callingTime", false, "CALLING_TIME");
        public final static Property CallingDetail = new Property(12, String.class, "callingDetail", false, "CALLING_DETAIL");
        public final static Property SharpTurns = new Property(13, String.class, "sharpTurns", false, "SHARP_TURNS");
        public final static Property HighestSpeed = new Property(14, int.class, "highestSpeed", false, "HIGHEST_SPEED");
        public final static Property Locations = new Property(15, String.class, "locations", false, "LOCATIONS");
        public final static Property StartLocation = new Property(16, String.class, "startLocation", false, "START_LOCATION");
        public final static Property EndLocation = new Property(17, String.class, "endLocation", false, "END_LOCATION");
        public final static Property UploadedToServer = new Property(18, int.class, "uploadedToServer", false, "UPLOADED_TO_SERVER");
        public final static Property LastRelyDate = new Property(19, Date.class, "lastRelyDate", false, "LAST_RELY_DATE");
        public final static Property LastMassageDate = new Property(20, Date.class, "lastMassageDate", false, "LAST_MASSAGE_DATE");
    }

    /**
     * The config carries the database and the identity scope. App passes a Session scope, so
     * loading the same id twice yields the same object.
     */
    public TBDBRecordDao(DaoConfig config) {
        super(config);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With false, the CREATE fails if the table already exists. App passes false, but only
        // from SQLiteOpenHelper.onCreate, which runs just when the database is new.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Object fields become plain INTEGER or TEXT columns that allow NULL, and primitive int
        // fields become NOT NULL. With AUTOINCREMENT, SQLite never reuses the id of a deleted row.
        db.execSQL("CREATE TABLE " + constraint + "\"TBDBRECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"START_DATE\" INTEGER," + // 1: startDate
                "\"END_DATE\" INTEGER," + // 2: endDate
                "\"DISTANCE\" INTEGER NOT NULL ," + // 3: distance
                "\"DRIVING_TIME\" INTEGER NOT NULL ," + // 4: drivingTime
                "\"RELYING_TIME\" INTEGER NOT NULL ," + // 5: relyingTime
                "\"RELYING_DETAIL\" TEXT," + // 6: relyingDetail
                "\"MASSAGE_TIME\" INTEGER NOT NULL ," + // 7: massageTime
                "\"MASSAGE_DETAIL\" TEXT," + // 8: massageDetail
                "\"HEATING_TIME\" INTEGER NOT NULL ," + // 9: heatingTime
                "\"HEATING_DETAIL\" TEXT," + // 10: heatingDetail
                "\"CALLING_TIME\" INTEGER NOT NULL ," + // 11: callingTime
                "\"CALLING_DETAIL\" TEXT," + // 12: callingDetail
                "\"SHARP_TURNS\" TEXT," + // 13: sharpTurns
                "\"HIGHEST_SPEED\" INTEGER NOT NULL ," + // 14: highestSpeed
                "\"LOCATIONS\" TEXT," + // 15: locations
                "\"START_LOCATION\" TEXT," + // 16: startLocation
                "\"END_LOCATION\" TEXT," + // 17: endLocation
                "\"UPLOADED_TO_SERVER\" INTEGER NOT NULL ," + // 18: uploadedToServer
                "\"LAST_RELY_DATE\" INTEGER," + // 19: lastRelyDate
                "\"LAST_MASSAGE_DATE\" INTEGER);"); // 20: lastMassageDate
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TBDBRecord entity) {
        // The statement can be reused from one entity to the next. Null fields are skipped rather
        // than bound, so without clearing, a null here would keep the previous entity's value
        // instead of becoming NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // When id is null the first parameter stays unbound, so an insert writes NULL and SQLite
        // assigns the next row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Date startDate = entity.getStartDate();
        if (startDate != null) {
            // Dates go in as Date.getTime(): a Date of 1000 ms after the epoch is stored as 1000,
            // and readEntity rebuilds it with new Date(1000).
            stmt.bindLong(2, startDate.getTime());
        }
        Date endDate = entity.getEndDate();
        if (endDate != null) {
            stmt.bindLong(3, endDate.getTime());
        }
        // The int fields are always bound, matching their NOT NULL columns.
        stmt.bindLong(4, entity.getDistance());
        stmt.bindLong(5, entity.getDrivingTime());
        stmt.bindLong(6, entity.getRelyingTime());
        String relyingDetail = entity.getRelyingDetail();
        if (relyingDetail != null) {
            stmt.bindString(7, relyingDetail);
        }
        stmt.bindLong(8, entity.getMassageTime());
        String massageDetail = entity.getMassageDetail();
        if (massageDetail != null) {
            stmt.bindString(9, massageDetail);
        }
        stmt.bindLong(10, entity.getHeatingTime());
        String heatingDetail = entity.getHeatingDetail();
        if (heatingDetail != null) {
            stmt.bindString(11, heatingDetail);
        }
        stmt.bindLong(12, entity.getCallingTime());
        String callingDetail = entity.getCallingDetail();
        if (callingDetail != null) {
            stmt.bindString(13, callingDetail);
        }
        String sharpTurns = entity.getSharpTurns();
        if (sharpTurns != null) {
            stmt.bindString(14, sharpTurns);
        }
        stmt.bindLong(15, entity.getHighestSpeed());
        String locations = entity.getLocations();
        if (locations != null) {
            stmt.bindString(16, locations);
        }
        String startLocation = entity.getStartLocation();
        if (startLocation != null) {
            stmt.bindString(17, startLocation);
        }
        String endLocation = entity.getEndLocation();
        if (endLocation != null) {
            stmt.bindString(18, endLocation);
        }
        stmt.bindLong(19, entity.getUploadedToServer());
        Date lastRelyDate = entity.getLastRelyDate();
        if (lastRelyDate != null) {
            stmt.bindLong(20, lastRelyDate.getTime());
        }
        Date lastMassageDate = entity.getLastMassageDate();
        if (lastMassageDate != null) {
            stmt.bindLong(21, lastMassageDate.getTime());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TBDBRecord entity) {
        // The platform statement is wrapped so that both overloads share the single binding path
        // above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the record's columns start partway into a wider cursor; the key is the
        // first of them, _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TBDBRecord readEntity(Cursor cursor, int offset) {
        TBDBRecord entity = new TBDBRecord();
        // Creates an empty record and lets the three-argument overload fill it, so both read paths
        // set the same fields.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TBDBRecord entity, int offset) {
        // Every nullable column is tested with isNull first, so SQL NULL comes back as Java null
        // rather than 0 or an empty string.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStartDate(cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)));
        entity.setEndDate(cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)));
        // The NOT NULL int columns are read directly, without a null check.
        entity.setDistance(cursor.getInt(offset + 3));
        entity.setDrivingTime(cursor.getInt(offset + 4));
        entity.setRelyingTime(cursor.getInt(offset + 5));
        entity.setRelyingDetail(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMassageTime(cursor.getInt(offset + 7));
        entity.setMassageDetail(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setHeatingTime(cursor.getInt(offset + 9));
        entity.setHeatingDetail(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setCallingTime(cursor.getInt(offset + 11));
        entity.setCallingDetail(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setSharpTurns(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setHighestSpeed(cursor.getInt(offset + 14));
        entity.setLocations(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setStartLocation(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setEndLocation(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setUploadedToServer(cursor.getInt(offset + 18));
        entity.setLastRelyDate(cursor.isNull(offset + 19) ? null : new Date(cursor.getLong(offset + 19)));
        entity.setLastMassageDate(cursor.isNull(offset + 20) ? null : new Date(cursor.getLong(offset + 20)));
    }

    @Override
    protected final Long updateKeyAfterInsert(TBDBRecord entity, long rowId) {
        // Writes the new row id back into the record, so later updates and identity-scope lookups
        // find it by that key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TBDBRecord entity) {
        // Returns null for a null entity instead of failing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TBDBRecord entity) {
        // A record with a null id counts as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets greenDAO run updates and refreshes on these records in place.
        return true;
    }
}
