package tech.torvotec.securityapp.activities.visitor.add;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import retrofit2.Response;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import tech.torvotec.securityapp.PreferenceStore;
import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.activities.BaseActivity;
import tech.torvotec.securityapp.api.VisitorApi;
import tech.torvotec.securityapp.api.model.CheckVisitorResponse;
import tech.torvotec.securityapp.api.model.ReasonsResponse;
import tech.torvotec.securityapp.api.model.User;
import tech.torvotec.securityapp.api.model.UserDetail;
import tech.torvotec.securityapp.api.model.VisitHistoryItem;
import tech.torvotec.securityapp.camera.CameraActivity;
import tech.torvotec.securityapp.comman.DeviceUtility;
import tech.torvotec.securityapp.comman.ImageUtility;
import tech.torvotec.securityapp.database.VisitorStore;

public class NewVisitorActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        retrofit2.Callback, FlatSelectionDialog.SubmitListener {
    /**
     * Intent extra naming the origin that is passed on to saveVisitor.
     */
    public static String NAVIGATE_FROM_EXTRA = "extras_navigate_from";
    /**
     * Intent extra carrying a known visitor to prefill the form.
     */
    public static String USER_DETAIL_EXTRA = "extras_user_detail";
    /**
     * Shared with the flat selection dialog; reset to an empty list each time this screen is
     * created.
     */
    public static ArrayList<Flat> selectedFlats;
    private String TAG = "NewVisitorActivity";
    private EditText nameInput, phoneInput, toMeetInput;
    private EditText vehicleInput;
    private TextView flatText;
    private Spinner reasonSpinner;
    private CircleImageView visitorPhotoImage, visitorIdPhotoImage, vehiclePhotoImage;
    private Button verifyButton;
    private Uri photoUri = null, idPhotoUri = null, vehiclePhotoUri = null;
    private ArrayList<Integer> flatIds = new ArrayList<>();
    private VisitorStore flatRepository;
    private String reason = "";
    private List<String> reasons;
    private User visitor;
    private Button cancelButton;
    private Button submitButton;
    private Button intercomButton;

    private String source = "new";
    private UserDetail existingVisitor;
    private ImageView withoutCallIcon;
    private LinearLayout intercomLayout;
    private Bitmap visitorPhoto;
    private Bitmap idPhoto;
    private Bitmap vehiclePhoto;
    private PreferenceStore preferences;
    private TextView addFlatText;
    private String lastPhone;
    private String welcomeMessage = "Dear Visitor,\n\nWelcome to  (society name) Society.\n\nDigital Society, Powered  by Gatekeeper App\n\nwww.gatekeeper.example";
    private boolean photoRequired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_new_visitor);
        selectedFlats = new ArrayList<>();
        visitor = new User();
        flatRepository = VisitorStore.getInstance(this);
        Intent intent = getIntent();
        if (intent != null) {
            existingVisitor = (UserDetail) intent.getSerializableExtra(USER_DETAIL_EXTRA);
            if (!TextUtils.isEmpty(intent.getStringExtra(NAVIGATE_FROM_EXTRA))) {
                source = intent.getStringExtra(NAVIGATE_FROM_EXTRA);
            }
        }
        initViews();

        if (existingVisitor != null) {

            // Known placeholder images are skipped so that only a real photo is loaded into a slot
            // and, through setPhotoForSlot, counts as captured.
            if (!TextUtils.isEmpty(existingVisitor.getSelfiePic()) && !existingVisitor.getSelfiePic().equals("https://gatekeeper.example/public/images/banned_person.jpg") && !existingVisitor.getSelfiePic().equals("https://gatekeeper.example/public/images/Not_available_icon.jpg")) {
                loadImage(visitorPhotoImage,existingVisitor.getSelfiePic(),1);
            }

            if (!TextUtils.isEmpty(existingVisitor.getPhotoId()) && !existingVisitor.getPhotoId().equals("https://gatekeeper.example/public/images/banned_person.jpg") && !existingVisitor.getPhotoId().equals("https://gatekeeper.example/public/images/Not_available_icon.jpg")) {
                loadImage(visitorIdPhotoImage,existingVisitor.getPhotoId(),2);
            }

            if (!TextUtils.isEmpty(existingVisitor.getVehicleImg()) && !existingVisitor.getVehicleImg().equals("https://gatekeeper.example/public/images/banned_person.jpg") && !existingVisitor.getVehicleImg().equals("https://gatekeeper.example/public/images/Not_available_icon.jpg")) {
                loadImage(vehiclePhotoImage,existingVisitor.getVehicleImg(),3);
            }

            // The phone number of a known visitor is masked as a password and locked so it can be
            // neither read nor changed here.
            phoneInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            nameInput.setText(DeviceUtility.joinNonEmpty(existingVisitor.getFirstName(), existingVisitor.getLastName()));
            phoneInput.setText(existingVisitor.getMobileNo());
            phoneInput.setClickable(false);
            phoneInput.setEnabled(false);
            toMeetInput.setText(existingVisitor.getWhomToMeet());

            if (!TextUtils.isEmpty(existingVisitor.getReasonOfVisit()) && reasons != null) {
                int index = reasons.indexOf(existingVisitor.getReasonOfVisit());
                reasonSpinner.setSelection(index);
            }
            if (!TextUtils.isEmpty(existingVisitor.getFlatNo()) && !TextUtils.isEmpty(existingVisitor.getWingName())) {
                Flat flat = flatRepository.getFlatDetails(existingVisitor.getWingName(), existingVisitor.getFlatNo());
                if (flat != null) {
                    flat.setSelected(true);
                    selectedFlats.add(flat);
                    // onSubmit is called to rebuild the flat label and flatIds from the single
                    // flat found for this visitor.
                    onSubmit();
                }
            }
            vehicleInput.setText(existingVisitor.getVehicleNo());
        }
        File dirImages = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "VisitorPictures");
        try {
            if (dirImages.exists()) {
                dirImages.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the captured file, turns it upright from its EXIF orientation and shows it in the
     * view. Returns null when decoding fails, so callers keep the previous photo.
     */
    private Bitmap loadCapturedImage(Uri photoUri, ImageView imageView) {
        Bitmap bitmap = null;
        try {
            Log.d(TAG, "previewCapturedImage: " + photoUri);

            bitmap = MediaStore.Images.Media.getBitmap(
                    getApplicationContext().getContentResolver(), photoUri);
            if (bitmap == null) {
                return bitmap;
            }
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(photoUri.getPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (exif != null) {
                // Orientations other than the three turns below, including the default 0, leave
                // the bitmap as decoded.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    bitmap = ImageUtility.rotateBitmap(bitmap, 180f);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    bitmap = ImageUtility.rotateBitmap(bitmap, 90f);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    bitmap = ImageUtility.rotateBitmap(bitmap, 270f);
                }
            }
            // The view is filled from the file itself at 256 by 256, separately from the rotated
            // bitmap that is returned.
            Picasso.with(this).load(photoUri).resize(256, 256).into(imageView);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Loads a remote image at 256 by 256 into the given view and stores the bitmap in its slot: 1
     * visitor, 2 ID, 3 vehicle.
     */
    private void loadImage(ImageView imageView, String url, int slot) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                setPhotoForSlot(bitmap,slot);
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        Picasso.with(this).load(url).resize(256, 256).into(target);
        // The target is kept as the view's tag so a strong reference to it stays alive until the
        // load finishes.
        imageView.setTag(target);
    }

    private void deleteFileAt(String path) {
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Fills the form from the visitor found by phone number. First and last name are joined with
     * no separator, and photo URLs are loaded as given into slots 1 to 3.
     */
    private void fillForm(User user,List<VisitHistoryItem> visits) {
        addFlatText.setVisibility(View.GONE);
        String name = "";
        if (!TextUtils.isEmpty(user.getFirstName()))
            name += user.getFirstName();
        if (!TextUtils.isEmpty(user.getLastName()))
            name += user.getLastName();
        if (!TextUtils.isEmpty(name))
            nameInput.setText(name);
        if (!TextUtils.isEmpty(user.getVehicleNo())) {
            vehicleInput.setText(user.getVehicleNo());
        }

        if (!TextUtils.isEmpty(user.getSelfiePic())) {
            loadImage(visitorPhotoImage,user.getSelfiePic(),1);
        }

        if (!TextUtils.isEmpty(user.getPhotoId())) {
            loadImage(visitorIdPhotoImage,user.getPhotoId(),2);
        }

        if (!TextUtils.isEmpty(user.getVehicalImg())) {
            loadImage(vehiclePhotoImage,user.getVehicalImg(),3);
        }

        if (!TextUtils.isEmpty(user.getReasonOfVisit())) {
            if (reasons != null) {
                int index = reasons.indexOf(user.getReasonOfVisit());
                reasonSpinner.setSelection(index);
            }
        }

        // Flats from the previous lookup are dropped first, so the selection holds only flats from
        // this visit history that are found locally.
        selectedFlats.clear();
        if (visits != null && !visits.isEmpty()) {
            addFlatText.setVisibility(View.VISIBLE);
            for (VisitHistoryItem visit : visits) {
                Flat flat = flatRepository.getFlatDetails(visit.getWingName(), visit.getFlatNo());
                if (flat != null) {
                    flat.setSelected(true);
                    selectedFlats.add(flat);
                }
            }
        }
        // Called even when the history is empty, so the flat label and flatIds are reset after
        // every lookup.
        onSubmit();
    }

    /**
     * The form is validated first; on success the visitor is saved locally with the current
     * fields, flat ids, bitmaps and photo URIs, and the screen closes. The intercom flag does not
     * change what is saved.
     */
    private void submitVisitor(boolean isIntercom) {
        if (validateForm()) {
            visitor.setFirstName(nameInput.getText().toString());
            visitor.setMobileNo(phoneInput.getText().toString());
            visitor.setWhomToMeet(toMeetInput.getText().toString());
            visitor.setVehicleNo(vehicleInput.getText().toString());
            visitor.setReasonOfVisit(reason);
            visitor.setSelectedIds(flatIds);
            visitor.setSelfieBitmap(visitorPhoto);
            visitor.setPhotoBitmap(idPhoto);
            visitor.setVehicleBitmap(vehiclePhoto);
            visitor.setSelfieUri(photoUri);
            visitor.setPhotoUri(idPhotoUri);
            visitor.setVehicleUri(vehiclePhotoUri);
            // source is "new" unless the opening intent names another origin.
            flatRepository.insertVisitor(visitor, 0, source);
            Toast.makeText(this, R.string.visitor_added_sucessfully, Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    private boolean isValidPhone(String phone) {
        String expression = ".*[a-zA-Z].*";
        return !Pattern.matches(expression, phone) && (phone.length() == 10);
    }

    /**
     * Returns a timestamped JPEG path in the VisitorPictures folder for type 1 and null for any
     * other type or when the folder cannot be created.
     */
    private static File createImageFile(int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "VisitorPictures");
        try {
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    Log.d("VisitorPictures", "Oops! Failed create VisitorPictures directory");
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The name has one-second precision, so two captures in the same second get the same path.
        String timeStamp = (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())).format(new Date());
        if (type == 1) {
            return new File(mediaStorageDir.getPath() + "/" + "IMG_" + timeStamp + ".jpg");
        } else {
            return null;
        }
    }

    private void initViews() {
        nameInput = findViewById(R.id.input_name);
        phoneInput = findViewById(R.id.input_phone);
        toMeetInput = findViewById(R.id.input_to_meet);
        vehicleInput = findViewById(R.id.input_vehicle);
        flatText = findViewById(R.id.input_flat);
        reasonSpinner = findViewById(R.id.input_reason);
        withoutCallIcon = findViewById(R.id.iv_without_call);
        addFlatText = findViewById(R.id.add_flat);
        addFlatText.setVisibility(View.GONE);
        addFlatText.setOnClickListener(this);
        submitButton = findViewById(R.id.button_Submit);
        intercomButton = findViewById(R.id.btn_intercom);
        intercomLayout = findViewById(R.id.llIntercom);
        cancelButton = findViewById(R.id.button_cancel);
        preferences = PreferenceStore.getInstance(this);
        photoRequired = !preferences.isVisitorImageOptional();

        // The Done key on the vehicle field only closes the keyboard and consumes the event; other
        // actions pass on.
        vehicleInput.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            InputMethodManager in = (InputMethodManager) v.getContext().
                                    getSystemService(Context.INPUT_METHOD_SERVICE);

                            in.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            return true;
                        }
                        return false;
                    }
                });

        visitorPhotoImage = findViewById(R.id.img_visitor_photo_image);
        visitorIdPhotoImage = findViewById(R.id.img_visitor_photo_id);
        vehiclePhotoImage = findViewById(R.id.img_visitor_vehicle_image);
        verifyButton = findViewById(R.id.btn_verify);
        submitButton.setOnClickListener(this);
        intercomLayout.setOnClickListener(this);
        intercomButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        flatText.setOnClickListener(this);
        visitorPhotoImage.setOnClickListener(this);
        visitorIdPhotoImage.setOnClickListener(this);
        vehiclePhotoImage.setOnClickListener(this);
        verifyButton.setOnClickListener(this);
        //Spinner
        Gson gson = new Gson();
        ReasonsResponse reasonsResponse = gson.fromJson(preferences.getReasonOfVisit(), ReasonsResponse.class);
        if (reasonsResponse != null) {
            reasons = reasonsResponse.getReasons();
        }
        String[] items = new String[]{};
        if (reasons != null) {
            items = reasons.toArray(items);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    R.layout.spinner_item, items);
            reasonSpinner.setAdapter(adapter);
        }
        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Position 0 of the spinner counts as no choice and leaves the reason empty; any
                // other position takes the matching entry of reasons, so the adapter items and
                // this list must stay in the same order.
                reason = position == 0 ? "" : reasons.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The phone lookup is attached only for a new visitor; an existing visitor's phone field
        // is disabled in onCreate.
        if (existingVisitor == null) {
            phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // A lookup runs only when the phone field loses focus and its text differs
                    // from the last number looked up, so refocusing without editing sends no
                    // second request.
                    if (!hasFocus) {
                        String currentPhone = phoneInput.getText().toString();
                        if (!currentPhone.equals(lastPhone)) {
                            if (DeviceUtility.isNetworkConnected(NewVisitorActivity.this)) {
                                // Vehicle, reason and name are cleared before the request, so
                                // stale data from an earlier visitor stays only if the lookup
                                // fails.
                                vehicleInput.setText("");
                                reasonSpinner.setSelection(0);
                                nameInput.setText("");
                                // lastPhone is updated only when a request is actually sent;
                                // offline, the same number is tried again on the next focus loss.
                                lastPhone = currentPhone;
                                showProgress(R.string.please_wait);
                                VisitorApi.verifyVisitor(phoneInput.getText().toString(), NewVisitorActivity.this);
                            } else
                                Toast.makeText(NewVisitorActivity.this, R.string.please_check_your_internet, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Deletes any capture files whose URIs are set; a URI whose file is already gone is skipped.
     */
    private void deleteTempFiles() {
        if (photoUri != null) {
            deleteFileAt(photoUri.getPath());
        }
        if (idPhotoUri != null) {
            deleteFileAt(idPhotoUri.getPath());
        }
        if (vehiclePhotoUri != null) {
            deleteFileAt(vehiclePhotoUri.getPath());
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The request code and the image type extra are both 1; onActivityResult uses the code to pick
     * which photo field to fill.
     */
    private void launchVisitorPhotoCamera() {
        Intent intent = new Intent(NewVisitorActivity.this, CameraActivity.class);
        photoUri = createPhotoUri(1);
        if (photoUri == null) {
            return;
        }
        intent.putExtra(CameraActivity.URI_EXTRA, photoUri.getPath());
        intent.putExtra(CameraActivity.REQUEST_CODE_EXTRA, 1);
        startActivityForResult(intent, 1);
        Log.d(TAG, "onClick: " + photoUri);
    }

    /**
     * Request code 2 marks the ID photo in onActivityResult.
     */
    private void launchIdPhotoCamera() {
        Intent intent = new Intent(NewVisitorActivity.this, CameraActivity.class);
        idPhotoUri = createPhotoUri(1);
        if (idPhotoUri == null) {
            return;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, idPhotoUri);
        intent.putExtra(CameraActivity.URI_EXTRA, idPhotoUri.getPath());
        intent.putExtra(CameraActivity.REQUEST_CODE_EXTRA, 2);
        startActivityForResult(intent, 2);
        Log.d(TAG, "onClick: " + idPhotoUri);
    }

    /**
     * Request code 3 marks the vehicle photo in onActivityResult.
     */
    private void launchVehiclePhotoCamera() {
        Intent intent = new Intent(NewVisitorActivity.this, CameraActivity.class);
        vehiclePhotoUri = createPhotoUri(1);
        if (vehiclePhotoUri == null) {
            return;
        }
        intent.putExtra(CameraActivity.URI_EXTRA, vehiclePhotoUri.getPath());
        intent.putExtra(CameraActivity.REQUEST_CODE_EXTRA, 3);
        startActivityForResult(intent, 3);
        Log.d(TAG, "onClick: " + vehiclePhotoUri);
    }


    @Override
    public void onClick(View v) {
        if (v == submitButton) {
            submitVisitor(false);
        }
        if (v == intercomLayout || v == intercomButton) {
            submitVisitor(true);
        }
        if (v == cancelButton) {
            finish();
        }
        if (v == visitorPhotoImage) {
            launchVisitorPhotoCamera();
        }
        if (v == visitorIdPhotoImage) {
            launchIdPhotoCamera();
        }

        if (v == vehiclePhotoImage) {
            launchVehiclePhotoCamera();
        }

        if (v == verifyButton) {
            if (phoneInput.getText().toString().length() > 0) {
                verifyButton.setClickable(false);
                verifyButton.setEnabled(false);
                // The verify button is disabled for two minutes, 2 * 60 * 1000 = 120000 ms, after
                // each welcome SMS.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.you_can_resend_msg_again, Toast.LENGTH_SHORT).show();
                        verifyButton.setClickable(true);
                        verifyButton.setEnabled(true);
                    }
                }, 2 * 60 * 1000);
                ///Send SMS
                String societyName = PreferenceStore.getInstance(this).getString("society_name");
                // Society names longer than 25 characters are cut to 25 and followed by "...", so
                // a 30-character name becomes 25 characters plus the dots.
                if (societyName.length() > 25) {
                    societyName = societyName.substring(0, 25) + "...";
                }
                // The placeholder text must match the one in welcomeMessage exactly, or the
                // message is sent without the society name.
                String message = welcomeMessage.replace("(society name)", societyName);
                DeviceUtility.sendSms(phoneInput.getText().toString(), message, this);
                Toast.makeText(getApplicationContext(), R.string.msg_sent_to_visitor, Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(getApplicationContext(), R.string.please_enter_visitor_phone_number, Toast.LENGTH_SHORT).show();
        }

        if (v == flatText || v == addFlatText) {
            FlatSelectionDialog dialog = new FlatSelectionDialog(this, this);
            dialog.show();
        }
    }

    /**
     * Captured files are removed from storage when the screen is left with the back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        //delete from file system
        deleteTempFiles();
    }

    private boolean validateForm() {
        Toast toast;
        // The photo is demanded unless the society made it optional (read in initViews); the
        // visitor photo may come from the camera or from a remote image loaded into slot 1.
        if (photoRequired && visitorPhoto == null) {
            toast = Toast.makeText(getApplicationContext(), "Please Capture Visitor Photo !", Toast.LENGTH_SHORT);
        } else if (phoneInput.getText().toString().equals("")) {
            toast = Toast.makeText(getApplicationContext(), R.string.please_enter_visitor_mobile_no, Toast.LENGTH_SHORT);
        } else if (!isValidPhone(phoneInput.getText().toString())) {
            toast = Toast.makeText(getApplicationContext(), R.string.please_enter_valid_mobile_no, Toast.LENGTH_SHORT);
        } else if (reason.equals("")) {
            reason = "Guest";
            if (flatIds.size() == 0) {
                toast = Toast.makeText(getApplicationContext(), R.string.please_select_flat, Toast.LENGTH_SHORT);
            } else
                return true;
        } else if (flatIds.size() == 0) {
            toast = Toast.makeText(getApplicationContext(), R.string.please_select_flat, Toast.LENGTH_SHORT);
        } else {
            return true;
        }
        toast.show();
        return false;
    }

    /**
     * Slot numbers match the camera request codes: 1 visitor photo, 2 ID photo, 3 vehicle photo. A
     * null bitmap or any other slot number leaves the fields as they are.
     */
    public void setPhotoForSlot(Bitmap bitmap, int slotId){
        if(bitmap!=null){
            switch (slotId){
                case 1:
                    visitorPhoto = bitmap;
                    break;
                case 2:
                    idPhoto = bitmap;
                    break;
                case 3:
                    vehiclePhoto = bitmap;
                    break;

            }
        }
    }

    /**
     * Response callback for the phone lookup. Only a CheckVisitorResponse body fills the form; the
     * progress dialog is hidden for any response, including an HTTP error without a body.
     */
    @Override
    public void onResponse(retrofit2.Call call, Response response) {
        CheckVisitorResponse checkVisitorResponse;
        if (response.body() instanceof CheckVisitorResponse) {
            checkVisitorResponse = (CheckVisitorResponse) response.body();
            Log.d(TAG, checkVisitorResponse.toString());
            if (checkVisitorResponse.isStatus()) {
                fillForm(checkVisitorResponse.getUser(),checkVisitorResponse.getVisitHistory());
            }
        }
        hideProgress();
    }

    /**
     * Failure callback for the phone lookup; the progress dialog started on focus loss is hidden
     * here.
     */
    @Override
    public void onFailure(retrofit2.Call call, Throwable t) {
        Toast.makeText(this, "Something Went Wrong Please Try Again Later", Toast.LENGTH_SHORT).show();
        hideProgress();
    }


    /**
     * Builds a file URI from createImageFile, or null when it gives no file; the camera launchers
     * then open no camera.
     */
    public Uri createPhotoUri(int type) {
        File file = createImageFile(type);
        return file == null ? null : Uri.fromFile(file);
    }

    @Override
    public void onSubmit() {
        // Rebuilds flatIds and the flat label from selectedFlats. Flats are grouped by block in
        // first-seen order, e.g., B-5 gives "A:101,102" and "B:5" on separate lines.
        String flats = "";
        LinkedHashMap<String, String> flatsMap = new LinkedHashMap<>();
        // flatIds is cleared so that it always mirrors selectedFlats; submitVisitor hands this
        // same list to the saved visitor.
        flatIds.clear();
        for (Flat flat : selectedFlats) {
            int id = flatRepository.getSocietyId(flat.getBlock(), flat.getFlatNumber());
            flatIds.add(id);
            if (flatsMap.containsKey(flat.getBlock())) {
                String value = flatsMap.get(flat.getBlock());
                value = value + "," + flat.getFlatNumber();
                flatsMap.put(flat.getBlock(), value);
            } else {
                flatsMap.put(flat.getBlock(), flat.getFlatNumber());
            }
        }
        for (String block : flatsMap.keySet()) {
            flats = flats + block + ":" + flatsMap.get(block) + "\n";
        }
        // With no flats selected the label goes back to the prompt text and the add-flat link is
        // hidden.
        if (!flats.trim().equals("")) {
            flatText.setText(flats);
        } else {
            flatText.setText(R.string.select_flat);
            addFlatText.setVisibility(View.GONE);
        }
    }

    /**
     * The result code is not checked: any return from the camera tries to decode the file prepared
     * for that slot, and a missing file leaves the old photo.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (photoUri != null) {
                Bitmap bitmap = loadCapturedImage(photoUri, visitorPhotoImage);
                if(bitmap!=null)
                    visitorPhoto=bitmap;
            }
        } else if (requestCode == 2) {
            if (idPhotoUri != null) {
                Bitmap bitmap = loadCapturedImage(idPhotoUri, visitorIdPhotoImage);
                if (bitmap != null) {
                    idPhoto = bitmap;
                }
            }
        } else if (requestCode == 3) {
            if (vehiclePhotoUri != null) {
                Bitmap bitmap = loadCapturedImage(vehiclePhotoUri, vehiclePhotoImage);
                if(bitmap!=null)
                    vehiclePhoto= bitmap;
            }
        }
    }
}
