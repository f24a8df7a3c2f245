/*
 * Keeps a local SQLite cache of visitor entries and society flat records behind one process-wide
 * instance, reached through getInstance and backed by the shared DatabaseHelper. Visitors captured
 * on the device enter the Visitors table through insertVisitor with is_sync=0 and visitor_id 0.
 * getUnsyncedVisitors reads them back for upload, and server copies come in through saveVisitors
 * or saveVisitor, which upsert by visitor_id with is_sync=1. The is_current flag splits current
 * from past visitors, and the delete methods prune by is_sync, is_current or approval_status. Flat
 * data lives in the Society table, upserted by SocietyId and read back as wings, flats, intercom
 * numbers and owner details. Methods fetch the database from the helper on each call and close
 * only their cursors, never the database.
 */
package tech.torvotec.securityapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import tech.torvotec.securityapp.activities.intercom.WingFlat;
import tech.torvotec.securityapp.activities.visitor.add.Flat;
import tech.torvotec.securityapp.activities.visitor.add.Wing;
import tech.torvotec.securityapp.api.model.User;
import tech.torvotec.securityapp.api.model.VisitorListItem;
import tech.torvotec.securityapp.comman.DateUtility;
import tech.torvotec.securityapp.comman.DeviceUtility;

/**
 * Holds no cached rows: each read builds new lists or maps from a fresh query, so callers can
 * change the results without touching the tables.
 */
public class VisitorStore {
    /**
     * The single shared instance, created lazily on the first getInstance call and never reset
     * afterwards.
     */
    private static VisitorStore instance;
    /**
     * Source of the readable and writable database handles, obtained once in the constructor and
     * reused by every method.
     */
    DatabaseHelper dbHelper;
    Context context;
    /**
     * Tag for the insert log lines; the update log lines use their own literal tags instead.
     */
    String logTag = "OpenHelper";

    /**
     * Private, so instances come only from getInstance.
     */
    private VisitorStore(Context context){
        this.context=context;
        dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Synchronized on the class so that two threads calling at once cannot both see null and build
     * two stores. Only the first caller's context is used; later arguments are ignored once the
     * instance exists.
     */
    public static synchronized VisitorStore getInstance(Context context){
        if (instance==null) {
            instance = new VisitorStore(context);
        }
        return instance;
    }

    /**
     * Drops past visitors that the server already has (is_sync=1, is_current=0). Unsynced rows
     * survive, so getUnsyncedVisitors still returns them. Errors are printed and swallowed.
     */
    public void deleteSyncedPastVisitors(){
        try{
            SQLiteDatabase db=dbHelper.getWritableDatabase();
            db.execSQL("DELETE FROM Visitors WHERE is_sync=1 AND is_current=0");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes one row by its local _id, the value that getVisitors and getUnsyncedVisitors put
     * into setRowId, not by the server visitor_id.
     */
    public void deleteVisitor(int id){
        try{
            SQLiteDatabase db=dbHelper.getWritableDatabase();
            db.execSQL("DELETE FROM Visitors WHERE _id ="+id);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes synced rows whose approval_status equals the given text exactly, with the status
     * bound as a parameter. Rows not yet synced are kept whatever their status.
     */
    public void deleteVisitorsByStatus(String status){
        try{
            SQLiteDatabase db=dbHelper.getWritableDatabase();
            db.execSQL("DELETE FROM Visitors WHERE approval_status =? AND is_sync=1", new Object[]{status});
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets approval_status on every row with this visitor_id and leaves all other columns as they
     * were. Unlike the save methods, a visitor_id with no row inserts nothing, so this works only
     * for visitors already stored.
     */
    public void updateVisitStatus(String visitId,String status){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put("approval_status", status);
        Cursor cursor = db.query("Visitors", null, "visitor_id =?", new String[]{visitId}, null, null, null);
        if (cursor.moveToFirst()) {
            db.update("Visitors", newValues, "visitor_id = ?", new String[]{visitId});
            Log.d("Update Visit Status", visitId);
        }
        cursor.close();
    }

    /**
     * Upserts one flat keyed by SocietyId. If any row has that id, every row with it gets all
     * eight columns overwritten; otherwise a new row is added. numberShareable is stored as given
     * and read back by getIntercomFlats.
     */
    public void insertOrUpdateFlat(String societyId,String wing,String flat,String ownerName,String intercomNumber,String secondaryIntercomNumber,int numberShareable,String ownerMobileNo) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put("SocietyId", societyId);
        newValues.put("wing", wing);
        newValues.put("Flat", flat);
        newValues.put("owner_name", ownerName);
        newValues.put("intercom_number", intercomNumber);
        newValues.put("secondary_intercom_number", secondaryIntercomNumber);
        newValues.put("number_shareable", numberShareable);
        newValues.put("owner_mobile_no", ownerMobileNo);
        Cursor cursor = db.query("Society", null, "SocietyId =?", new String[]{societyId}, null, null, null);
        if (cursor.moveToFirst()) {
            db.update("Society", newValues, "SocietyId = ?", new String[]{societyId});
            Log.d("Update flat", societyId);
        } else {
            // insert returns the new row id, or -1 on failure, which is only logged.
            long rowInserted = db.insert("Society", null, newValues);
            Log.d(logTag, "Insert flat : "+rowInserted);
        }
        cursor.close();
    }

    /**
     * Upserts a batch of server visitors, all marked is_sync=1 and given the same isCurrent flag,
     * for example 1 for the current list and 0 for past visits. Synchronized on the store so that
     * two batches cannot interleave; it is the only synchronized instance method. No transaction
     * wraps the loop, so a failure midway leaves the earlier visitors written.
     */
    public synchronized void saveVisitors(ArrayList<VisitorListItem> visitors,int isCurrent) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // An empty list writes nothing.
        for (VisitorListItem visitorlist : visitors) {
            ContentValues newValues = new ContentValues();
            newValues.put("visitor_id", visitorlist.getVisitorId());
            newValues.put("first_name", visitorlist.getFirstName());
            newValues.put("last_name", visitorlist.getLastName());
            newValues.put("visitor_phone", visitorlist.getMobileNo());
            newValues.put("whom_meet", visitorlist.getWhomToMeet());
            newValues.put("flat_no", visitorlist.getWingFlatId());
            newValues.put("reason_to_meet", visitorlist.getReasonOfVisit());
            newValues.put("visitor_photo", visitorlist.getSelfiePic());
            newValues.put("visitor_id_photo", visitorlist.getPhotoId());
            newValues.put("visitor_vehicle_photo", visitorlist.getVehicalImg());
            newValues.put("created_at", visitorlist.getVisitDateTime());
            newValues.put("vehicle_no", visitorlist.getVehicleNo());
            newValues.put("in_time", visitorlist.getIntime());
            newValues.put("out_time", visitorlist.getOuttime());
            newValues.put("approval_status", visitorlist.getStatus());
            newValues.put("visitor_id_photo_local", visitorlist.getVisitorImgIdLocal());
            newValues.put("visitor_photo_local", visitorlist.getVisitorImgLocal());
            newValues.put("visitor_vehicle_photo_local", visitorlist.getVisitorVehicleImgLocal());
            // Marks the row as coming from the server, which keeps it out of getUnsyncedVisitors
            // and exposes it to the synced-only deletes.
            newValues.put("is_sync", 1);
            newValues.put("is_current", isCurrent);
            // Matches by server visitor_id. When several rows share it, update rewrites all of
            // them; an incoming id of 0, for example, would rewrite every local row still holding
            // visitor_id 0.
            Cursor cursor = db.query("Visitors", null, "visitor_id =?", new String[]{String.valueOf(visitorlist.getVisitorId())}, null, null, null);
            if (cursor.moveToFirst()) {
                db.update("Visitors", newValues, "visitor_id = ?", new String[]{String.valueOf(visitorlist.getVisitorId())});
                Log.d("update visitor", String.valueOf(visitorlist.getVisitorId()));
            } else {
                // A new server visitor gets a fresh local _id, while its visitor_id is the
                // server's.
                long rowInserted = db.insert("Visitors", null, newValues);
                Log.d(logTag, "visitors insert : "+rowInserted);
            }
            cursor.close();
        }
    }

    /**
     * Records a visitor entered on this device before the server knows it: visitor_id 0, is_sync
     * 0, is_current 1 and status pending, so both getUnsyncedVisitors and getPendingVisitors pick
     * it up. No existence check is made, so each call adds a new row.
     */
    public void insertVisitor(User user,Integer isnotified,String navigate_from){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put("visitor_id",0);
        newValues.put("first_name", user.getFirstName());
        newValues.put("last_name", user.getLastName());
        newValues.put("visitor_phone", user.getMobileNo());
        newValues.put("whom_meet", user.getWhomToMeet());
        // Several selected flats go into the single flat_no column as one joined string.
        newValues.put("flat_no", DeviceUtility.joinIds(user.getSelectedIds()));
        newValues.put("reason_to_meet", user.getReasonOfVisit());
        newValues.put("visitor_photo", user.getSelfiePic());
        newValues.put("visitor_id_photo", user.getPhotoId());
        newValues.put("visitor_vehicle_photo", user.getVehicalImg());
        newValues.put("created_at", user.getCreatedAt());
        newValues.put("vehicle_no", user.getVehicleNo());
        // isnotified is an Integer, so a null argument is stored as SQL NULL.
        newValues.put("is_notified", isnotified);
        newValues.put("is_sync", 0);
        newValues.put("is_current", 1);
        // Entry time is the device clock at insertion, in 12-hour form with an AM/PM marker, and
        // is separate from the user's created_at. out_time starts as an empty string.
        newValues.put("in_time", DateUtility.formatCurrentTime("yyyy-MM-dd hh:mm a"));
        newValues.put("out_time", "");
        newValues.put("navigate_from", navigate_from);
        newValues.put("approval_status", "pending");
        // Local image URIs are stored as strings, with an empty string rather than NULL when the
        // URI is null.
        newValues.put("visitor_id_photo_local", user.getPhotoUri()!=null?user.getPhotoUri().toString():"");
        newValues.put("visitor_photo_local", user.getSelfieUri()!=null?user.getSelfieUri().toString():"");
        if (user.getVehicleUri()!=null)
            newValues.put("visitor_vehicle_photo_local", user.getVehicleUri().toString());
        else
            newValues.put("visitor_vehicle_photo_local", "");
        // The insert's return value is ignored, so a failed insert produces no log line.
        db.insert("Visitors", null, newValues);
    }

    /**
     * Single-visitor form of saveVisitors with is_current fixed at 1. It is not synchronized, so
     * it can run alongside a batch save.
     */
    public void saveVisitor(VisitorListItem visitor) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put("visitor_id", visitor.getVisitorId());
        newValues.put("first_name", visitor.getFirstName());
        newValues.put("last_name", visitor.getLastName());
        newValues.put("visitor_phone", visitor.getMobileNo());
        newValues.put("whom_meet", visitor.getWhomToMeet());
        newValues.put("flat_no", visitor.getWingFlatId());
        newValues.put("reason_to_meet", visitor.getReasonOfVisit());
        newValues.put("visitor_photo", visitor.getSelfiePic());
        newValues.put("visitor_id_photo", visitor.getPhotoId());
        newValues.put("visitor_vehicle_photo", visitor.getVehicalImg());
        newValues.put("created_at", visitor.getVisitDateTime());
        newValues.put("vehicle_no", visitor.getVehicleNo());
        newValues.put("in_time", visitor.getIntime());
        newValues.put("out_time", visitor.getOuttime());
        newValues.put("approval_status", visitor.getStatus());
        newValues.put("visitor_id_photo_local", visitor.getVisitorImgIdLocal());
        newValues.put("visitor_photo_local", visitor.getVisitorImgLocal());
        newValues.put("visitor_vehicle_photo_local", visitor.getVisitorVehicleImgLocal());
        newValues.put("is_sync", 1);
        newValues.put("is_current", 1);
        Cursor cursor = db.query("Visitors", null, "visitor_id =?", new String[]{String.valueOf(visitor.getVisitorId())}, null, null, null);
        if (cursor.moveToFirst()) {
            db.update("Visitors", newValues, "visitor_id = ?", new String[]{String.valueOf(visitor.getVisitorId())});
            Log.d("update visitor", String.valueOf(visitor.getVisitorId()));
        } else {
            long rowInserted = db.insert("Visitors", null, newValues);
            Log.d(logTag, "visitors insert : "+rowInserted);
        }
        cursor.close();
    }

    /**
     * Returns visitors with the given is_current flag (1 current, 0 past) in cursor order, or an
     * empty list if there are none. Each item carries the local _id as rowId and the sync flag,
     * but not the local photo URIs, navigate_from or the notification flag.
     */
    public ArrayList<VisitorListItem> getVisitors(int isCurrent) {
        ArrayList<VisitorListItem> visitors = new ArrayList<>();
        SQLiteDatabase db =dbHelper.getReadableDatabase();
        // isCurrent is an int, so the concatenated text is always a plain number.
        Cursor cursor = db.rawQuery("SELECT * FROM Visitors WHERE is_current="+isCurrent, null);
        if (cursor.moveToFirst()){
            do{
                VisitorListItem visitorListItem=new VisitorListItem();
                visitorListItem.setRowId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id"))));
                // visitor_id is read as text and parsed, so the column must hold an integer
                // string; locally inserted rows hold 0.
                visitorListItem.setVisitorId((Integer.parseInt(cursor.getString(cursor.getColumnIndex("visitor_id")))));
                visitorListItem.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
                visitorListItem.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
                visitorListItem.setVehicleNo(cursor.getString(cursor.getColumnIndex("vehicle_no")));
                visitorListItem.setMobileNo(cursor.getString(cursor.getColumnIndex("visitor_phone")));
                visitorListItem.setIntime(cursor.getString(cursor.getColumnIndex("in_time")));
                visitorListItem.setOuttime(cursor.getString(cursor.getColumnIndex("out_time")));
                visitorListItem.setWhomToMeet(cursor.getString(cursor.getColumnIndex("whom_meet")));
                visitorListItem.setWingFlatId(cursor.getString(cursor.getColumnIndex("flat_no")));
                visitorListItem.setReasonOfVisit(cursor.getString(cursor.getColumnIndex("reason_to_meet")));
                visitorListItem.setSelfiePic(cursor.getString(cursor.getColumnIndex("visitor_photo")));
                visitorListItem.setPhotoId(cursor.getString(cursor.getColumnIndex("visitor_id_photo")));
                visitorListItem.setVehicalImg(cursor.getString(cursor.getColumnIndex("visitor_vehicle_photo")));
                visitorListItem.setStatus(cursor.getString(cursor.getColumnIndex("approval_status")));
                visitorListItem.setVisitDateTime(cursor.getString(cursor.getColumnIndex("created_at")));
                // 1 for rows written by the save methods, 0 for entries made by insertVisitor.
                visitorListItem.setSync(cursor.getInt(cursor.getColumnIndex("is_sync")));
                visitors.add(visitorListItem);
            }while (cursor.moveToNext());
        }
        cursor.close();
        return visitors;
    }



    /**
     * Looks up rows by server visitor_id and returns a map of column name to text; an empty map
     * means no match. If several rows share the id, each overwrites the same keys, so the last row
     * in cursor order wins.
     */
    public HashMap<String, String> getVisitorById(String id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("Visitors", null, "visitor_id = ? ", new String[]{id}, null, null, null, null);
        HashMap<String, String> visitors = new HashMap<>();
        if (cursor.moveToFirst()) {
            do {
                visitors.put("visitor_id", cursor.getString(cursor.getColumnIndex("visitor_id")));
                visitors.put("first_name", cursor.getString(cursor.getColumnIndex("first_name")));
                visitors.put("last_name", cursor.getString(cursor.getColumnIndex("last_name")));
                visitors.put("visitor_phone", cursor.getString(cursor.getColumnIndex("visitor_phone")));
                visitors.put("whom_meet", cursor.getString(cursor.getColumnIndex("whom_meet")));
                visitors.put("flat_no", cursor.getString(cursor.getColumnIndex("flat_no")));
                visitors.put("reason_to_meet", cursor.getString(cursor.getColumnIndex("reason_to_meet")));
                visitors.put("visitor_photo", cursor.getString(cursor.getColumnIndex("visitor_photo")));
                visitors.put("visitor_id_photo", cursor.getString(cursor.getColumnIndex("visitor_id_photo")));
                visitors.put("visitor_vehicle_photo", cursor.getString(cursor.getColumnIndex("visitor_vehicle_photo")));
                visitors.put("approval_status", cursor.getString(cursor.getColumnIndex("approval_status")));
                visitors.put("created_at", cursor.getString(cursor.getColumnIndex("created_at")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return visitors;
    }

    /**
     * Returns the owner details of the flat in the given wing, or null when none matches; with
     * duplicates the last row wins. Wing and flat number come from the arguments, not the row.
     * String.valueOf turns a null argument into the text "null", and the query then matches that
     * text.
     */
    public Flat getFlatDetails(String wing, String flat) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Flat retFlat = null;
        // SQLite compares column names without regard to case, so flat here reaches the column
        // written as Flat elsewhere.
        String query = "SELECT * FROM Society where wing = ? AND flat = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(wing), String.valueOf(flat)});
        if (cursor.moveToFirst()) {
            do {
                retFlat = new Flat();
                retFlat.setFlatNumber(flat);
                retFlat.setBlock(wing);
                retFlat.setOwnerMobileNo(cursor.getString(cursor.getColumnIndex("owner_mobile_no")));
                retFlat.setOwnerName(cursor.getString(cursor.getColumnIndex("owner_name")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return retFlat;
    }

    /**
     * Counterpart of deleteSyncedPastVisitors for current rows. Unsynced local entries are kept,
     * and errors are printed and swallowed.
     */
    public void deleteSyncedCurrentVisitors(){
        try{
            SQLiteDatabase db=dbHelper.getWritableDatabase();
            db.execSQL("DELETE FROM Visitors WHERE is_sync=1 AND is_current=1");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Plain insert with no check for an existing visitor_id, so calling it twice for the same item
     * adds two rows. is_current is not written, and is_sync comes from the item instead of being
     * forced to 1. Nothing is written when the handle is not open.
     */
    public void insertVisitorRecord(VisitorListItem visitorlist) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            ContentValues newValues = new ContentValues();
            newValues.put("visitor_id", visitorlist.getVisitorId());
            newValues.put("first_name", visitorlist.getFirstName());
            newValues.put("last_name", visitorlist.getLastName());
            newValues.put("visitor_phone", visitorlist.getMobileNo());
            newValues.put("whom_meet", visitorlist.getWhomToMeet());
            newValues.put("flat_no", visitorlist.getWingFlatId());
            newValues.put("reason_to_meet", visitorlist.getReasonOfVisit());
            newValues.put("visitor_photo", visitorlist.getSelfiePic());
            newValues.put("visitor_id_photo", visitorlist.getPhotoId());
            newValues.put("visitor_vehicle_photo", visitorlist.getVehicalImg());
            newValues.put("created_at", visitorlist.getVisitDateTime());
            newValues.put("vehicle_no", visitorlist.getVehicleNo());
            newValues.put("in_time", visitorlist.getIntime());
            newValues.put("out_time", visitorlist.getOuttime());
            newValues.put("approval_status", visitorlist.getStatus());
            newValues.put("visitor_id_photo_local", visitorlist.getVisitorImgIdLocal());
            newValues.put("visitor_photo_local", visitorlist.getVisitorImgLocal());
            newValues.put("visitor_vehicle_photo_local", visitorlist.getVisitorVehicleImgLocal());
            newValues.put("is_sync", visitorlist.isSync());
            // As with the other inserts, -1 here means failure and is only logged.
            long rowinsert = db.insert("Visitors", null, newValues);
            Log.d(logTag, "visitors insert : "+rowinsert);
        }
    }


    /**
     * Returns the SocietyId of the flat in this wing, or -1 when none matches. If several rows
     * match, the last one's id is returned: one row with SocietyId 57 gives 57, and rows 57 then
     * 60 give 60.
     */
    public int getSocietyId(String wing,String flat){
        SQLiteDatabase db=dbHelper.getReadableDatabase();
        Cursor cursor = db.query("Society", null, "wing = ? and Flat = ? ", new String[]{wing,flat}, null, null, null);
        int societyId=-1;
        if (cursor.moveToFirst()) {
            do {
                societyId=cursor.getInt(cursor.getColumnIndex("SocietyId"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return societyId;
    }

    /**
     * Lists every Society row of the wing as a Flat, in cursor order. Unlike getIntercomFlats, it
     * does not drop rows that lack a SocietyId.
     */
    public ArrayList<Flat> getFlatsByWing(String wing) {
        ArrayList<Flat> flats = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("Society", null, "wing = ? ", new String[]{wing}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                Flat flat = new Flat();
                flat.setFlatNumber(cursor.getString(cursor.getColumnIndex("Flat")));
                flat.setBlock(wing);
                flat.setOwnerMobileNo(cursor.getString(cursor.getColumnIndex("owner_mobile_no")));
                flat.setOwnerName(cursor.getString(cursor.getColumnIndex("owner_name")));
                flats.add(flat);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return flats;

    }

    /**
     * Removes every visitor row, synced or not. Errors are printed and swallowed here, while
     * deleteVisitors uses db.delete and lets exceptions reach the caller.
     */
    public void deleteAllVisitors(){
        try{
            SQLiteDatabase db=dbHelper.getWritableDatabase();
            db.execSQL("DELETE FROM Visitors");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns rows whose approval_status is exactly pending, synced or not, including new local
     * entries from insertVisitor. Items lack rowId, the sync flag, the vehicle number and the
     * local photo URIs.
     */
    public ArrayList<VisitorListItem> getPendingVisitors() {
        ArrayList<VisitorListItem> visitors = new ArrayList<>();
        SQLiteDatabase db =dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM Visitors WHERE approval_status='pending'", null);
        if (cursor.moveToFirst()){
            do{
                VisitorListItem visitorListItem=new VisitorListItem();
                visitorListItem.setVisitorId((Integer.parseInt(cursor.getString(cursor.getColumnIndex("visitor_id")))));
                visitorListItem.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
                visitorListItem.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
                visitorListItem.setMobileNo(cursor.getString(cursor.getColumnIndex("visitor_phone")));
                visitorListItem.setIntime(cursor.getString(cursor.getColumnIndex("in_time")));
                visitorListItem.setOuttime(cursor.getString(cursor.getColumnIndex("out_time")));
                visitorListItem.setWhomToMeet(cursor.getString(cursor.getColumnIndex("whom_meet")));
                visitorListItem.setWingFlatId(cursor.getString(cursor.getColumnIndex("flat_no")));
                visitorListItem.setReasonOfVisit(cursor.getString(cursor.getColumnIndex("reason_to_meet")));
                visitorListItem.setSelfiePic(cursor.getString(cursor.getColumnIndex("visitor_photo")));
                visitorListItem.setPhotoId(cursor.getString(cursor.getColumnIndex("visitor_id_photo")));
                visitorListItem.setVehicalImg(cursor.getString(cursor.getColumnIndex("visitor_vehicle_photo")));
                visitorListItem.setStatus(cursor.getString(cursor.getColumnIndex("approval_status")));
                visitorListItem.setVisitDateTime(cursor.getString(cursor.getColumnIndex("created_at")));
                visitors.add(visitorListItem);
            }while (cursor.moveToNext());
        }
        cursor.close();
        return visitors;
    }





    /**
     * Builds the intercom list of one wing: flat number, primary and secondary intercom numbers,
     * the shareable flag, and SocietyId as the wing-flat id.
     */
    public ArrayList<WingFlat> getIntercomFlats(String wing) {
        ArrayList<WingFlat> flats = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("Society", null, "wing = ? ", new String[]{wing}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                WingFlat flat = new WingFlat();
                flat.setFlatNumber(cursor.getString(cursor.getColumnIndex("Flat")));
                flat.setPrimaryPhone(cursor.getString(cursor.getColumnIndex("intercom_number")));
                flat.setSecondaryPhone(cursor.getString(cursor.getColumnIndex("secondary_intercom_number")));
                flat.setNumberShareable(cursor.getInt(cursor.getColumnIndex("number_shareable")));
                // A NULL SocietyId comes back as null, which TextUtils.isEmpty below treats as
                // empty.
                flat.setWingFlatId(cursor.getString(cursor.getColumnIndex("SocietyId")));
                // flats without a society id are left out
                if(!TextUtils.isEmpty(flat.getWingFlatId()))
                    flats.add(flat);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return flats;

    }

    /**
     * Returns wing and flat joined by one space, so wing A and flat 101 give "A 101". An empty
     * string means no match, and with duplicates the last row wins. A NULL column appears as the
     * text null in the result.
     */
    public String getWingAndFlat(String societyId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("Society", null, "SocietyId = ? ", new String[]{societyId}, null, null, null);
        String wing="";
        if (cursor.moveToFirst()) {
            do {
                wing=cursor.getString(cursor.getColumnIndex("wing"))+" "+cursor.getString(cursor.getColumnIndex("Flat"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return wing;
    }



    /**
     * Returns every row not yet sent to the server (is_sync=0). Each item carries what an upload
     * needs: the local row id for deleteVisitor, the local photo URIs, navigate_from as the
     * visitor tag and the notification flag.
     */
    public ArrayList<VisitorListItem> getUnsyncedVisitors() {
        ArrayList<VisitorListItem> visitors = new ArrayList<>();
        SQLiteDatabase db =dbHelper.getReadableDatabase();
        // When the current thread already holds the database lock, the query is skipped and an
        // empty list is returned, so an empty result does not prove there is nothing to sync.
        if (!db.isDbLockedByCurrentThread()){
            Cursor cursor = db.rawQuery("SELECT * FROM Visitors WHERE is_sync=0", null);
            if (cursor.moveToFirst()){
                do{
                    VisitorListItem visitorListItem=new VisitorListItem();
                    visitorListItem.setRowId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id"))));
                    visitorListItem.setVisitorId((Integer.parseInt(cursor.getString(cursor.getColumnIndex("visitor_id")))));
                    visitorListItem.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
                    visitorListItem.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
                    visitorListItem.setMobileNo(cursor.getString(cursor.getColumnIndex("visitor_phone")));
                    visitorListItem.setIntime(cursor.getString(cursor.getColumnIndex("in_time")));
                    visitorListItem.setOuttime(cursor.getString(cursor.getColumnIndex("out_time")));
                    visitorListItem.setWhomToMeet(cursor.getString(cursor.getColumnIndex("whom_meet")));
                    visitorListItem.setWingFlatId(cursor.getString(cursor.getColumnIndex("flat_no")));
                    visitorListItem.setReasonOfVisit(cursor.getString(cursor.getColumnIndex("reason_to_meet")));
                    visitorListItem.setSelfiePic(cursor.getString(cursor.getColumnIndex("visitor_photo")));
                    visitorListItem.setPhotoId(cursor.getString(cursor.getColumnIndex("visitor_id_photo")));
                    visitorListItem.setVehicalImg(cursor.getString(cursor.getColumnIndex("visitor_vehicle_photo")));
                    visitorListItem.setStatus(cursor.getString(cursor.getColumnIndex("approval_status")));
                    visitorListItem.setVisitDateTime(cursor.getString(cursor.getColumnIndex("created_at")));
                    visitorListItem.setVehicleNo(cursor.getString(cursor.getColumnIndex("vehicle_no")));
                    visitorListItem.setVisitorTag(cursor.getString(cursor.getColumnIndex("navigate_from")));
                    visitorListItem.setVisitorImgLocal(cursor.getString(cursor.getColumnIndex("visitor_photo_local")));
                    visitorListItem.setVisitorImgIdLocal(cursor.getString(cursor.getColumnIndex("visitor_id_photo_local")));
                    visitorListItem.setVisitorVehicleImgLocal(cursor.getString(cursor.getColumnIndex("visitor_vehicle_photo_local")));
                    visitorListItem.setSync(cursor.getInt(cursor.getColumnIndex("is_sync")));
                    visitorListItem.setNotify(cursor.getInt(cursor.getColumnIndex("is_notified")));
                    visitors.add(visitorListItem);
                }while (cursor.moveToNext());
            }
            cursor.close();
        }
        return visitors;
    }

    /**
     * Returns accepted visitors keyed by visitor_id, each value a map of column name to text. The
     * LinkedHashMap keeps cursor order. A repeated visitor_id keeps its first position but takes
     * the later row's values, so two local rows with visitor_id 0 collapse into one entry.
     */
    public LinkedHashMap<String, HashMap<String, String>> getAcceptedVisitors() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("Visitors", null, "approval_status = ? ", new String[]{"accepted"}, null, null, null, null);
        LinkedHashMap<String, HashMap<String, String>> visitors = new LinkedHashMap<>();
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> visitor = new HashMap<>();
                visitor.put("visitor_id", cursor.getString(cursor.getColumnIndex("visitor_id")));
                visitor.put("first_name", cursor.getString(cursor.getColumnIndex("first_name")));
                visitor.put("last_name", cursor.getString(cursor.getColumnIndex("last_name")));
                visitor.put("visitor_phone", cursor.getString(cursor.getColumnIndex("visitor_phone")));
                visitor.put("whom_meet", cursor.getString(cursor.getColumnIndex("whom_meet")));
                visitor.put("flat_no", cursor.getString(cursor.getColumnIndex("flat_no")));
                visitor.put("reason_to_meet", cursor.getString(cursor.getColumnIndex("reason_to_meet")));
                visitor.put("visitor_photo", cursor.getString(cursor.getColumnIndex("visitor_photo")));
                visitor.put("visitor_id_photo", cursor.getString(cursor.getColumnIndex("visitor_id_photo")));
                visitor.put("visitor_vehicle_photo", cursor.getString(cursor.getColumnIndex("visitor_vehicle_photo")));
                visitor.put("approval_status", cursor.getString(cursor.getColumnIndex("approval_status")));
                visitor.put("created_at", cursor.getString(cursor.getColumnIndex("created_at")));
                // The key is the same visitor_id text that the value map holds.
                visitors.put(cursor.getString(cursor.getColumnIndex("visitor_id")), visitor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return visitors;
    }


    /**
     * Same shape and duplicate handling as getAcceptedVisitors, for rows whose approval_status is
     * exactly rejected.
     */
    public LinkedHashMap<String, HashMap<String, String>> getRejectedVisitors() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("Visitors", null, "approval_status = ? ", new String[]{"rejected"}, null, null, null, null);
        LinkedHashMap<String, HashMap<String, String>> visitors = new LinkedHashMap<>();
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> visitor = new HashMap<>();
                visitor.put("visitor_id", cursor.getString(cursor.getColumnIndex("visitor_id")));
                visitor.put("first_name", cursor.getString(cursor.getColumnIndex("first_name")));
                visitor.put("last_name", cursor.getString(cursor.getColumnIndex("last_name")));
                visitor.put("visitor_phone", cursor.getString(cursor.getColumnIndex("visitor_phone")));
                visitor.put("whom_meet", cursor.getString(cursor.getColumnIndex("whom_meet")));
                visitor.put("flat_no", cursor.getString(cursor.getColumnIndex("flat_no")));
                visitor.put("reason_to_meet", cursor.getString(cursor.getColumnIndex("reason_to_meet")));
                visitor.put("visitor_photo", cursor.getString(cursor.getColumnIndex("visitor_photo")));
                visitor.put("visitor_id_photo", cursor.getString(cursor.getColumnIndex("visitor_id_photo")));
                visitor.put("visitor_vehicle_photo", cursor.getString(cursor.getColumnIndex("visitor_vehicle_photo")));
                visitor.put("approval_status", cursor.getString(cursor.getColumnIndex("approval_status")));
                visitor.put("created_at", cursor.getString(cursor.getColumnIndex("created_at")));
                visitors.put(cursor.getString(cursor.getColumnIndex("visitor_id")), visitor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return visitors;
    }



    /**
     * SQL errors are caught and an empty or partial list is returned. The shared database stays
     * open, as in getWings.
     */
    public ArrayList<String> getWingNames() {
        ArrayList<String> wings = new ArrayList<>();
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String wingName = "wing";
            String query = "select DISTINCT " + wingName + " from Society";
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    wings.add(cursor.getString(cursor.getColumnIndex(wingName)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return wings;
    }

    /**
     * Returns each distinct wing name once, wrapped as Wing objects in cursor order. Unlike
     * getWingNames, SQL errors are not caught here and reach the caller.
     */
    public ArrayList<Wing> getWings() {
        ArrayList<Wing> wings = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String wingName = "wing";
        String query = "select DISTINCT " + wingName + " from Society";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                Wing wing = new Wing();
                wing.setName(cursor.getString(cursor.getColumnIndex(wingName)));
                wings.add(wing);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return wings;
    }

    // wings that have at least one intercom flat with a society id
    public ArrayList<Wing> getWingsWithFlats() {
        ArrayList<Wing> wings = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String wingName = "wing";
        String query = "select DISTINCT " + wingName + " from Society";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                Wing wing = new Wing();
                wing.setName(cursor.getString(cursor.getColumnIndex(wingName)));
                // Runs one extra Society query per wing while the outer cursor is still open. A
                // wing whose rows all lack a SocietyId is left out, because getIntercomFlats drops
                // such rows.
                if (getIntercomFlats(wing.getName()).size() > 0)
                    wings.add(wing);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return wings;
    }


    /**
     * Empties both tables, Society first. The two deletes are separate calls with no transaction,
     * so a failure in the second leaves the societies already gone.
     */
    public void clearAll() {
        deleteSocieties();
        deleteVisitors();
    }

    /**
     * db.delete with a null where clause removes every Society row, and any exception reaches the
     * caller.
     */
    public void deleteSocieties() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("Society", null, null);
    }


    /**
     * Removes every visitor row, unsynced entries included, and lets exceptions reach the caller.
     */
    public void deleteVisitors() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("Visitors", null, null);
    }
}
