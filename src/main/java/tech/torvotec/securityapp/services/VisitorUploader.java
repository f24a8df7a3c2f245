/*
 * Uploads one stored visitor to the backend and applies the result locally. upload builds a JSON
 * request from the record, with any local selfie, photo-id and vehicle images encoded into it, and
 * posts it with a timeout set on ApiClient. It returns the raw body, the marker "socket timeout",
 * or null after a JSON or IO error. processResponse parses the body with Gson; on success it
 * inserts a synced row for each returned visit id, deletes the original row and its local image
 * files, and calls back into the owning SyncVisitor service, which decides whether to stop.
 */
package tech.torvotec.securityapp.services;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.torvotec.securityapp.ApiClient;
import tech.torvotec.securityapp.api.model.AddVisitorResponse;
import tech.torvotec.securityapp.api.model.VisitIdItem;
import tech.torvotec.securityapp.api.model.VisitorListItem;
import tech.torvotec.securityapp.comman.DeviceUtility;
import tech.torvotec.securityapp.comman.ImageUtility;
import tech.torvotec.securityapp.comman.TimestampUtility;
import tech.torvotec.securityapp.database.VisitorStore;

public class VisitorUploader {
    private String logTag = "SyncVisitor--" + this.getClass().getSimpleName();
    private SyncVisitor service;
    private VisitorListItem visitor;
    /**
     * Set once from the visitor's notify flag: a value of 1 sends the entry as silent, any other
     * value as not silent.
     */
    private boolean silentEntry = false;
    VisitorStore database = null;

    public VisitorUploader(SyncVisitor service, VisitorListItem visitor) {
        this.service = service;
        this.visitor = visitor;

        if (visitor.isNotify() == 1) {
            silentEntry = true;
        } else {
            silentEntry = false;

        }
        database = VisitorStore.getInstance(this.service);
        Log.d(logTag, "Constructor : " + visitor.getRowId());
    }

    /**
     * Adds the text fields to a request that already holds any images; visitor_name joins first
     * and last name with a space, and wing_flat_id becomes a JSON array of the ids that
     * DeviceUtility.splitIds returns.
     */
    private JSONObject fillRequestJson(JSONObject params) throws JSONException {
        params.put("mobile_no", visitor.getMobileNo());
        params.put("visitor_name", visitor.getFirstName()
                + " " + visitor.getLastName());
        params.put("whom_to_meet", visitor.getWhomToMeet());
        params.put("wing_flat_id", new JSONArray(DeviceUtility.splitIds(visitor.getWingFlatId())));
        params.put("vehicle_no", visitor.getVehicleNo());
        params.put("entry_type", visitor.getVisitorTag());

        // A visitor without an in-time is always sent as a silent entry and without an in_time
        // field; only when an in-time is present does the notify flag decide.
        if (TextUtils.isEmpty(visitor.getIntime())) {
            params.put("silent_entry", true);
        } else {
            params.put("in_time", visitor.getIntime());
            params.put("silent_entry", silentEntry);
        }

        params.put("reason_of_visit", visitor.getReasonOfVisit());
        return params;
    }

    /**
     * Builds a new synced record for one visit id returned by the server, keeping the original row
     * id, names, mobile number, reason and images but taking the visit id, wing/flat id and status
     * from the response.
     */
    private void saveVisitorToDb(AddVisitorResponse response,
                                 VisitIdItem visitIdItem) {
        Log.d(logTag, "updateVisitorToDB .. " + visitIdItem);

        VisitorListItem objVisitor = new VisitorListItem();
        objVisitor.setRowId(visitor.getRowId());
        objVisitor.setVisitorId(visitIdItem.getVisitId());
        objVisitor.setFirstName(visitor.getFirstName());
        objVisitor.setLastName(visitor.getLastName());
        objVisitor.setMobileNo(visitor.getMobileNo());
        objVisitor.setWhomToMeet(visitor.getWhomToMeet());
        objVisitor.setWingFlatId("" + visitIdItem.getWingFlatId());
        objVisitor.setReasonOfVisit(visitor.getReasonOfVisit());
        objVisitor.setSelfiePic(visitor.getSelfiePic());
        objVisitor.setPhotoId(visitor.getPhotoId());
        objVisitor.setVehicalImg(visitor.getVehicalImg());
        objVisitor.setSync(1);
        objVisitor.setStatus(response.getStatus());

        String dateTime = TimestampUtility.currentTimestamp();
        objVisitor.setVisitDateTime(dateTime);
        // Keeps the text after the first space of the current timestamp as the in-time, so the
        // timestamp must contain a space or the index 1 lookup throws.
        objVisitor.setIntime(dateTime.split(" ")[1]);

        // Runs for each returned visit id before processResponse deletes the original row.
        database.insertVisitorRecord(objVisitor);
    }

    /**
     * Images are added before the text fields. A JSON or IO failure reports the failure to the
     * service here and returns null, which processResponse then ignores; a timeout instead returns
     * a marker string, so its failure is reported in processResponse.
     */
    private String sendVisitorToServer() {
        String postResponse = null;
        String errorMessage;
        JSONObject params = new JSONObject();
        ApiClient apiClient;

        try {
            addSelfieImage(params);
            addPhotoImage(params);
            addVehicleImage(params);

            fillRequestJson(params);

            Log.d(logTag, "prepareJson : " + params.toString());
            apiClient = new ApiClient();
            apiClient.setTimeout(60000L);

            postResponse = apiClient.post(service,
                    "https://backend.example/api/v1/add_new_visitor_extended", params.toString());
            // An empty body is reported as a failure by processResponse.
        } catch (JSONException e) {
            e.printStackTrace();
            errorMessage = e.getLocalizedMessage();
            Log.d(logTag, "sendVisitorToServer : JSONException : " + errorMessage);
            service.onUploadFailed();
        } catch (SocketTimeoutException e) {
            postResponse = "socket timeout";
        } catch (IOException e) {
            e.printStackTrace();
            errorMessage = e.getLocalizedMessage();
            Log.d(logTag, "sendVisitorToServer : IOException : " + errorMessage);
            service.onUploadFailed();
        }

        Log.d(logTag, "postResponse : " + postResponse);


        return postResponse;
    }

    /**
     * Parses the stored value as a URI and deletes the file at its path; null or empty values and
     * files that do not exist are skipped, and an exception from the delete is only logged.
     */
    private void deleteImageFile(String localImagePath) {
        Log.d(logTag, "deleteImages FilePath : " + localImagePath);
        if (!TextUtils.isEmpty(localImagePath)) {
            Uri visitorImgLocal = Uri.parse(localImagePath);
            String visitorImgIdLocalPath = visitorImgLocal.getPath();
            File visitorImgIdLocalFile = new File(visitorImgIdLocalPath);
            if (visitorImgIdLocalFile.exists()) {
                try {
                    Log.d(logTag, "deleteImages FilePath Exist..");
                    visitorImgIdLocalFile.delete();
                } catch (Exception e) {
                    Log.d(logTag, "deleteImages Exception " + e.getLocalizedMessage());
                }
            }
        }
    }

    private void addVehicleImage(JSONObject params) throws JSONException {
        if (visitor.getVisitorVehicleImgLocal() != null) {
            String encodedVehicleImage = ImageUtility.encodeImageFromUri(
                    visitor.getVisitorVehicleImgLocal(), service);
            if (!TextUtils.isEmpty(encodedVehicleImage)) {
                params.put("vehical_img", encodedVehicleImage);
            }
        }
    }

    private void addPhotoImage(JSONObject params) throws JSONException {
        if (visitor.getVisitorImgIdLocal() != null) {
            String encodedPhotoImage = ImageUtility.encodeImageFromUri(visitor.getVisitorImgIdLocal(), service);
            if (!TextUtils.isEmpty(encodedPhotoImage)) {
                params.put("photo_id", encodedPhotoImage);
            }
        }
    }

    /**
     * Each image helper adds its field only when the local URI is set and encoding gives a
     * non-empty string, so an image that fails to encode is simply left out of the request.
     */
    private void addSelfieImage(JSONObject params) throws JSONException {
        if (visitor.getVisitorImgLocal() != null) {
            String encodedImage = ImageUtility.encodeImageFromUri(visitor.getVisitorImgLocal(), service);

            if (!TextUtils.isEmpty(encodedImage)) {
                params.put("selfie_pic", encodedImage);
            }
        }
    }

    public String upload() {
        return sendVisitorToServer();
    }

    /**
     * A null body means sendVisitorToServer has already reported the failure, so nothing more is
     * done here.
     */
    public void processResponse(String postResponse) {
        if (postResponse == null)
            return;

        // The timeout marker and blank bodies count as failures; the row is left unsynced in the
        // store, so a later sync pass sends it again.
        if (postResponse.equals("socket timeout") || postResponse.trim().equals("")) {
            service.onUploadFailed();
            return;
        }
        if (postResponse != null) {
            AddVisitorResponse objResponse = null;
            try {
                Gson gson = new Gson();
                objResponse = gson.fromJson(postResponse, AddVisitorResponse.class);
                // Only a success response changes the store: the synced copies are written first,
                // and the original row and its image files are removed only after that.
                if (objResponse.isSuccess()) {
                    for (VisitIdItem visitIdItem : objResponse.getVisitId()) {
                        Log.d(logTag, "processResponse : visitIdItem " + visitIdItem.getVisitId());
                        saveVisitorToDb(objResponse, visitIdItem);
                    }

                    Log.d(logTag, "deleteVisitor : mVisitor.getRowId() " + visitor.getRowId());

                    database.deleteVisitor(visitor.getRowId());

                    //Delete images
                    Log.d(logTag, "deleteImages start....");
                    deleteImageFile(visitor.getVisitorImgIdLocal());
                    deleteImageFile(visitor.getVisitorImgLocal());
                    deleteImageFile((visitor.getVisitorVehicleImgLocal()));
                    Log.d(logTag, "deleteImages End....");
                }

            } catch (JsonSyntaxException message) {
                Log.d(logTag, message.getLocalizedMessage());
            }

            service.onUploadSuccess();
        } else {
            Log.d(logTag, "result object is null");
            service.onUploadFailed();
        }
    }
}
