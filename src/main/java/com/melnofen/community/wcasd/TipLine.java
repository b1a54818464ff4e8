/*
 * Provides a screen for writing and sending a tip, and keeps the draft, its options and contact
 * details in SettingsManager between visits: onCreate restores them and onDestroy saves them. The
 * user picks a category and an organization, chooses whether to stay anonymous and whether to
 * attach a location, and may add a photo through the action-bar item. Location goes from the
 * tip_location click to the permission check, then grantLocationUpdates, then either
 * onLocationChanged or the ten-second LocationTimeoutTask. A photo goes from onActivityResult to
 * the storage permission check, then FetchAndSaveImage, then SetSnapshotImageView. On submit,
 * SubmitTipListener validates the form and SendTip posts it as a multipart request.
 */
package com.melnofen.community.wcasd;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.network.JsonObjectRequestBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the LocationListener with every enabled provider, so each location update
 * from any provider comes back to onLocationChanged on this activity.
 */
public class TipLine extends PLActivity implements LocationListener {

  /**
   * Request codes tell the results of started activities and permission requests apart in
   * onActivityResult and onRequestPermissionsResult. CHOOSE_PIC and TAKE_PIC are both handled by
   * the same image path.
   */
  private static final int CHOOSE_ORG_REQUEST_CODE = 12;
  private static final int CHOOSE_PIC_REQUEST_CODE = 13;
  private static final int TAKE_PIC_REQUEST_CODE = 14;
  private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 15;

  /**
   * Status codes that FetchAndSaveImage.doInBackground hands to onPostExecute. Any status other
   * than ERROR shows the not-an-image message.
   */
  private static int NOT_IMAGE = 1;
  private static int ERROR = 2;
  private static int SUCCESS = 3;

  private List<String> mCategories = new ArrayList<>();
  private ViewHolder mViewHolder = new ViewHolder();
  private Organization selectedOrganization;
  private Location mLocation;
  /**
   * True while location is switched on for the tip. It is flipped only in the tip_location click
   * handler, in grantLocationUpdates and by the timeout, and SendTip sends coordinates only while
   * it is true.
   */
  private boolean mUseLocation = false;
  private boolean mAnonymous = true;
  /**
   * True when a photo is cached under imagePath and should be uploaded. It is persisted in
   * onDestroy so the thumbnail can be rebuilt on the next onCreate.
   */
  private boolean hasImage = false;
  private String mSelectedCategory;
  private SetSnapshotImageView mSetSnapshotImageViewTask;
  /**
   * Set by EditTextTextWatcher on any edit of name, phone or email. onDestroy saves contact
   * details only when it is true.
   */
  private boolean contactInfoChanged = false;

  private String imagePath;
  private boolean forceIdentity = false;
  /**
   * The tip_location view that was clicked. grantLocationUpdates ticks it, including when it runs
   * later from the permission callback, so it must be assigned before requestLocationUpdates is
   * called.
   */
  private View savedView;
  /**
   * Holds the picked image URI while the storage permission dialog is open, so
   * onRequestPermissionsResult can finish the import.
   */
  private Uri savedUri;

  /**
   * Pending timeout for the current location search. It is cancelled by the first fix, by a new
   * search and in onDestroy.
   */
  private ScheduledFuture mLocationSearchScheduledFuture;

  private LocationTimeoutTask mTimeoutTask = new LocationTimeoutTask();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tipline);

    imagePath = "tipline_photo.jpg";

    // Every later mCategories.get(0) call assumes the TipCategories setting yields at least one
    // entry.
    mCategories.addAll(SettingsManager.getStringList(Setting.TipCategories));

    // The saved category is used only if it is still in the current list; otherwise the first
    // category is used.
    mSelectedCategory = SettingsManager.getString(Setting.TipLineCategory, mCategories.get(0));
    if (!mCategories.contains(mSelectedCategory)) mSelectedCategory = mCategories.get(0);

    // Uses the organization chosen on an earlier visit if there is one, otherwise the login
    // organization, otherwise -1. For example, with no TipLineOrganization and LoginOrganization
    // 7, the lookup is for id 7.
    int selectedOrgId = SettingsManager.getInteger(
        Setting.TipLineOrganization,
        SettingsManager.getInteger(Setting.LoginOrganization, -1)
    );

    selectedOrganization = DatabaseUtil.queryForId(Organization.class, selectedOrgId);

    mViewHolder.tip_snapshot = (ImageView) findViewById(R.id.tip_snapshot);

    mViewHolder.category = (TextView) findViewById(R.id.category);
    mViewHolder.tip_category = (LinearLayout) findViewById(R.id.tip_category);

    mViewHolder.organization = (TextView) findViewById(R.id.organization);
    mViewHolder.tip_target_organization = (LinearLayout) findViewById(R.id.tip_target_organization);

    mViewHolder.tip_anonymous = (CheckedTextView) findViewById(R.id.tip_anonymous);

    mViewHolder.tip_location = (CheckedTextView) findViewById(R.id.tip_location);
    mViewHolder.tip_location_searching = (LinearLayout) findViewById(R.id.tip_location_searching);
    mViewHolder.tip_map = (LinearLayout) findViewById(R.id.tip_map);

    mViewHolder.tip_submit = (Button) findViewById(R.id.tip_submit);
    mViewHolder.tip_tipper = (LinearLayout) findViewById(R.id.tip_tipper);
    mViewHolder.tip_text = (EditText) findViewById(R.id.tip_text);

    mViewHolder.name = (EditText) findViewById(R.id.name);
    mViewHolder.phone = (EditText) findViewById(R.id.phone);
    mViewHolder.email = (EditText) findViewById(R.id.email);

    // The emergency notice appears on every visit unless the setting turns it off. An empty custom
    // text falls back to the built-in dial-911 string.
    if (SettingsManager.getBoolean(Setting.TipLineShow911Alert, true)) {
      String msg = SettingsManager.getString(Setting.TipLineAlertText, "");
      AlertDialog.Builder alertDialogBuilder = PLUtil.getAlertDialogBuilder(this);

      if (msg.length() == 0) msg = getString(R.string.tipline_dial_911_if_emergency);

      alertDialogBuilder.setMessage(msg).setNeutralButton(R.string.ok, null).show();
    }
    mViewHolder.tip_text.setHint(SettingsManager.getString(Setting.TipLinePlaceholder, ""));

    // With zero or one category there is nothing to choose, so the row and its divider are hidden
    // and getCategory reads mCategories directly.
    if (mCategories.size() <= 1) {
      mViewHolder.tip_category.setVisibility(View.GONE);
      findViewById(R.id.tip_category_divider).setVisibility(View.GONE);
    } else {
      mViewHolder.category.setText(mSelectedCategory);
      mViewHolder.tip_category.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              PLUtil
                  .getAlertDialogBuilder(TipLine.this)
                  .setTitle(getString(R.string.category))
                  .setItems(
                      mCategories.toArray(new String[mCategories.size()]),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                          // The chosen category is shown at once and saved, so it becomes the
                          // default next time.
                          mSelectedCategory = mCategories.get(item);
                          mViewHolder.category.setText(mSelectedCategory);
                          SettingsManager.setString(Setting.TipLineCategory, mSelectedCategory);
                        }
                      }
                  )
                  .setNegativeButton(getString(R.string.cancel), null)
                  .create()
                  .show();
            }
          }
      );
    }

    if (!SettingsManager.getBoolean(Setting.TipLineShowOrgSelection, true)){
      findViewById(R.id.tip_target_organization).setVisibility(View.GONE);
      findViewById(R.id.tip_target_organization_divider).setVisibility(View.GONE);
    } else {
      ((TextView)findViewById(R.id.choose_org_label)).setText(PLUtil.getOrgLabel(false));
    }

    forceIdentity = SettingsManager.getBoolean(Setting.TipLineForceIdentity, false);

    // With identity forced, the anonymous toggle is hidden, and mAnonymous is later set to false
    // so the contact fields are always shown. The labels are given row padding and an 18sp text
    // size instead.
    if (forceIdentity) {
      mViewHolder.tip_anonymous.setVisibility(View.GONE);
      findViewById(R.id.tip_anonymous_separator).setVisibility(View.GONE);

      for (int i : new int[]{R.id.name_label, R.id.phone_label, R.id.email_label}) {
        TextView v = ((TextView) findViewById(i));
        ViewGroup.MarginLayoutParams mlp = ((ViewGroup.MarginLayoutParams) v.getLayoutParams());
        mlp.setMargins((int) getResources().getDimension(R.dimen.row_padding), 0, 0, 0);
        v.setLayoutParams(mlp);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
      }
    }

    if (selectedOrganization == null) mViewHolder.organization.setText("No organization selected");
    else mViewHolder.organization.setText(selectedOrganization.getName());

    mViewHolder.tip_target_organization.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The chooser returns the chosen Organization as the serializable "org" extra, which
            // onActivityResult reads.
            Intent i = new Intent(TipLine.this, TipLineOrgChooser.class);
            i.putExtra("logo", R.drawable.ic_tipline);
            startActivityForResult(i, CHOOSE_ORG_REQUEST_CODE);
          }
        }
    );

    mViewHolder.tip_anonymous.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            mAnonymous = !mAnonymous;
            setAnonymousUI();
          }
        }
    );

    mViewHolder.tip_location.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Turning location on goes through the permission check, and the checkbox is ticked
            // later in grantLocationUpdates. Turning it off is immediate: it unticks the checkbox,
            // hides the search and map rows, and unregisters from LocationManager.
            if (!mUseLocation) {
              //init savedView before making location update
              savedView = view;
              requestLocationUpdates();
            } else {
              ((CheckedTextView) view).setChecked(false);
              mViewHolder.tip_location_searching.setVisibility(View.GONE);
              mViewHolder.tip_map.setVisibility(View.GONE);

              LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
              lm.removeUpdates(TipLine.this);

              mUseLocation = !mUseLocation;
            }
          }
        }
    );

    mViewHolder.tip_map.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            try {
              // The tip_map row becomes visible only after onLocationChanged has set mLocation.
              // The coordinates are used as both the map centre and the query, for example
              // geo:45.1,-93.2?q=45.1,-93.2&z=2.
              String location = mLocation.getLatitude() + "," + mLocation.getLongitude();
              String uri = String.format("geo:%1$s?q=%1$s&z=2", location);
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            } catch (Exception e) {
              // If starting the geo intent throws, the same coordinates are opened as a web maps
              // URL instead.
              startActivity(
                  new Intent(
                      Intent.ACTION_VIEW,
                      Uri.parse(String.format("http://maps.google.com/maps?q=%1$s,%2$s", mLocation.getLatitude(), mLocation.getLongitude()))
                  )
              );
            }
          }
        }
    );

    mViewHolder.tip_submit.setOnClickListener(new SubmitTipListener());

    mViewHolder.tip_category.requestFocus();

    mViewHolder.tip_snapshot.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(final View view) {
            String[] items = new String[]{getString(R.string.View_Photo), getString(R.string.Remove_photo)};
            PLUtil.getAlertDialogBuilder(TipLine.this).setItems(
                items, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int item) {
                    // View photo
                    if (item == 0) {
                      final Intent i = new Intent(Intent.ACTION_VIEW);
                      File imageFile = PLUtil.getCachedFile(imagePath);
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri uri = FileProvider.getUriForFile(TipLine.this, getApplicationContext().getPackageName() + ".provider", imageFile);
                        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        i.setDataAndType(uri, "image/*");
                        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                          String packageName = resolveInfo.activityInfo.packageName;
                          grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                      }  else {
                        Uri uri = Uri.fromFile(imageFile);
                        i.setDataAndType(uri, "image/*");
                      }
                      startActivity(i);
                    }
                    //Remove image
                    else {
                      hasImage = false;
                      view.setVisibility(View.GONE);
                    }
                  }
                }
            ).show();
          }
        }
    );

    // Saved contact details take priority. Only fields still null are filled from the logged-in
    // account's name and its first enabled phone and email delivery addresses.
    final Map<String, String> defaults = new HashMap<>();
    defaults.put("name",  SettingsManager.getString(Setting.TipLineName, null));
    defaults.put("phone", SettingsManager.getString(Setting.TipLinePhone, null));
    defaults.put("email", SettingsManager.getString(Setting.TipLineEmail, null));

    if (PLUtil.isLoggedIn()) {
      final int myID = PLUtil.getMyAccountID();

      DatabaseUtil.executeBlock(
          new DatabaseUtil.DatabaseBlock<Object>() {
            @Nullable
            @Override
            public Object databaseTransaction(@NonNull Data db) throws SQLException {
              if (defaults.get("name") == null) {
                Account me = db.getAccounts().queryForId(myID);
                if (me != null) {
                  defaults.put("name", me.getName());
                }
              }

              if (defaults.get("phone") == null) {
                DeliveryAddress phone = db.getDeliveryAddresses().queryBuilder().where().eq(
                    "accountID", myID
                ).and().eq(
                    "enabled",true
                ).and().eq(
                    "type", DeliveryAddress.Type.PHONE
                ).queryForFirst();

                if (phone != null) {
                  defaults.put("phone", phone.getValue());
                }
              }

              if (defaults.get("email") == null) {
                DeliveryAddress email = db.getDeliveryAddresses().queryBuilder().where().eq(
                    "accountID", myID
                ).and().eq(
                    "enabled", true
                ).and().eq(
                    "type", DeliveryAddress.Type.EMAIL
                ).queryForFirst();

                if (email != null) {
                  defaults.put("email", email.getValue());
                }
              }

              return null;
            }
          }
      );
    }

    // The previous unsent draft text is restored.
    String lastTip = SettingsManager.getString(Setting.TipLineTip, "");

    // These values are set before the watchers are attached, so restoring them does not count as a
    // user change.
    mViewHolder.name.setText(defaults.get("name"));
    mViewHolder.phone.setText(defaults.get("phone"));
    mViewHolder.email.setText(defaults.get("email"));
    mViewHolder.tip_text.setText(lastTip);

    mViewHolder.name.addTextChangedListener(new EditTextTextWatcher());
    mViewHolder.phone.addTextChangedListener(new EditTextTextWatcher());
    mViewHolder.email.addTextChangedListener(new EditTextTextWatcher());

    // The stored preference is inverted because performClick toggles it back. If location was
    // saved as on, mUseLocation becomes false and the click starts a location request. If it was
    // saved as off, mUseLocation becomes true and the click takes the turn-off branch, leaving it
    // false.
    mUseLocation = !SettingsManager.getBoolean(Setting.TipLineLocation, false);
    mViewHolder.tip_location.performClick();

    // Uses the last anonymous choice if one was saved, otherwise the configured default, otherwise
    // true.
    mAnonymous = forceIdentity ? false : SettingsManager.getBoolean(
        Setting.TipLineAnonymous,
        SettingsManager.getBoolean(Setting.TipLineDefaultAnonymous, true)
    );
    setAnonymousUI();

    hasImage = SettingsManager.getBoolean(Setting.TipLineHasImage, false);
    // A photo kept from the last visit is decoded again in the background to refill the thumbnail.
    if (hasImage) {
      mSetSnapshotImageViewTask = new SetSnapshotImageView();
      mSetSnapshotImageViewTask.execute();
    }
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    MenuItem item = menu.add(Menu.NONE, R.id.ab_camera, Menu.NONE, "Add image");
    // The same item opens the add-image intent either way. Only the icon differs, depending on
    // whether a camera is available.
    item.setIcon(PLUtil.isCameraAvailable(this) ? R.drawable.ic_menu_camera : R.drawable.ic_menu_gallery);
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.ab_camera:
        PLUtil.openAddImageIntent(this, imagePath, TAKE_PIC_REQUEST_CODE);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected String getAnalyticsViewTitle() {
    return "Tip Line";
  }

  @Override
  protected void onPause() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // Hides the soft keyboard so it does not stay open when the screen is left.
    imm.hideSoftInputFromWindow(mViewHolder.tip_text.getApplicationWindowToken(), 0);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Stops a thumbnail decode that would otherwise post into views that are being destroyed.
    if (mSetSnapshotImageViewTask != null) mSetSnapshotImageViewTask.cancel(true);

    SettingsManager.setBoolean(Setting.TipLineAnonymous, mAnonymous);
    SettingsManager.setBoolean(Setting.TipLineLocation, mUseLocation);

    String tip = mViewHolder.tip_text.getText().toString();
    SettingsManager.setString(Setting.TipLineTip, tip);

    SettingsManager.setBoolean(Setting.TipLineHasImage, hasImage);

    String name = mViewHolder.name.getText().toString();
    // getPhone and getEmail return null for invalid input, so an invalid value never overwrites a
    // saved one. The name is saved whatever it contains.
    String phone = getPhone();
    String email = getEmail();

    if (contactInfoChanged) {
      SettingsManager.setString(Setting.TipLineName, name);
      if (phone != null) SettingsManager.setString(Setting.TipLinePhone, phone);
      if (email != null) SettingsManager.setString(Setting.TipLineEmail, email);
    }

    // Location updates must be removed here because the LocationManager holds this activity as its
    // listener.
    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    lm.removeUpdates(this);

    if (mLocationSearchScheduledFuture != null) mLocationSearchScheduledFuture.cancel(true);

    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case CHOOSE_ORG_REQUEST_CODE:
          Organization org = (Organization) data.getSerializableExtra("org");
          if (org != null) {
            selectedOrganization = org;
            mViewHolder.organization.setText(selectedOrganization.getName());
            SettingsManager.setInteger(Setting.TipLineOrganization, selectedOrganization.getId());
          }
          break;
        case CHOOSE_PIC_REQUEST_CODE:
        case TAKE_PIC_REQUEST_CODE:
          Uri imageUri = PLUtil.getUriFromAddImageIntent(data, imagePath);
          // From API 23, reading the returned image may need the runtime storage permission, so
          // that is checked before the import starts.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissionAndAddImage(imageUri);
          } else {
            addTask(new FetchAndSaveImage().execute(imageUri));
          }
          break;
      }
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    // The first fix shows the map row and cancels the timeout. Later fixes only replace mLocation,
    // because updates continue until they are removed.
    mLocation = location;
    mViewHolder.tip_location_searching.setVisibility(View.GONE);
    mViewHolder.tip_map.setVisibility(View.VISIBLE);
    mLocationSearchScheduledFuture.cancel(true);
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {

  }

  @Override
  public void onProviderEnabled(String provider) {

  }

  @Override
  public void onProviderDisabled(String provider) {

  }

  private void setAnonymousUI() {
    // The contact fields are shown only when the tip is not anonymous. The checkbox is kept in
    // step with mAnonymous.
    if (!mAnonymous)
      mViewHolder.tip_tipper.setVisibility(View.VISIBLE);
    else
      mViewHolder.tip_tipper.setVisibility(View.GONE);
    mViewHolder.tip_anonymous.setChecked(mAnonymous);
  }

  @Nullable
  private String getEmail() {
    String email = mViewHolder.email.getText().toString();
    if (!"".equals(email)) {
      if (!email.matches(".+?@.+?\\..{2,4}")) {
        email = null;
      }
    }
    return email;
  }

  /**
   * Strips every non-digit and one leading country code 1, then checks the length against the
   * ValidPhoneLengths setting, or against 10 when that setting is absent. For example, "+1 (555)
   * 123-4567" becomes "15551234567", then "5551234567", which has length 10 and is returned.
   * "555-1234" gives null, and an empty field returns "".
   */
  @Nullable
  private String getPhone() {
    String phone = mViewHolder.phone.getText().toString().replaceAll("[^0-9]", "");

    if (phone.startsWith("1"))
      phone = phone.substring(1);

    JSONArray validPhoneLengths = SettingsManager.getJsonArray(Setting.ValidPhoneLengths);

    List<Integer> phoneLengths = new ArrayList<>();

    if (validPhoneLengths != null)
      phoneLengths.addAll(PLUtil.integerListFromJSONArray(validPhoneLengths));
    else
      phoneLengths.add(10);

    if (!phoneLengths.contains(phone.length()) && !"".equals(phone))
      phone = null;

    return phone;
  }

  private String getCategory() {
    // With a single category the label row is hidden, so the value comes from the list; otherwise
    // it comes from the displayed label.
    return mCategories.size() <= 1 ? mCategories.get(0) : (String) mViewHolder.category.getText();
  }

  private String getLatitude() {
    // If there is no fix yet, the literal "Unknown" is sent in place of a coordinate.
    return mLocation != null ? String.valueOf(mLocation.getLatitude()) : "Unknown";
  }

  private String getLongitude() {
    return mLocation != null ? String.valueOf(mLocation.getLongitude()) : "Unknown";
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Finishes the import that checkPermissionAndAddImage postponed, then clears the saved
          // URI.
          addTask(new FetchAndSaveImage().execute(savedUri));
          savedUri = null;
        } else {
          PLUtil.getAlertDialogBuilder(this).setTitle(R.string.Permission_denied).setMessage(R.string.Can_not_attach_image_please_grant_permission).setPositiveButton(R.string.ok, null).show();
        }
        return;
      }
      // Matches the request code used by requestLocationUpdates. On a grant, location updates
      // start through the same path as when the permission was already held.
      case PLUtil.MY_PERMISSION_ACCESS_COURSE_LOCATION: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          grantLocationUpdates();
        } else {
          PLUtil.getAlertDialogBuilder(this).setTitle(R.string.Permission_denied).setMessage(R.string.location_services_please_grant_permission).setPositiveButton(R.string.ok, null).show();
        }
        return;
      }
      default:
        return;
    }
  }

  protected void requestLocationUpdates() {
    // Only coarse location is checked and requested. When it is already held, updates start at
    // once. Both branches of the rationale check request the permission with the same code.
    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.ACCESS_COARSE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {

      // No rationale is shown; the permission is requested either way.
      int requestCode;
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
        requestCode = PLUtil.MY_PERMISSION_ACCESS_COURSE_LOCATION;
      } else {
        requestCode = PLUtil.MY_PERMISSION_ACCESS_COURSE_LOCATION;
      }

      ActivityCompat.requestPermissions(this,
          new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
          requestCode);
    } else {
      grantLocationUpdates();
    }
  }

  protected void grantLocationUpdates() {
    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // The flag is flipped before registering, so it reads as on even if registration throws
    // SecurityException, which is ignored here.
    mUseLocation = !mUseLocation;
    try {
      // Registers with every enabled provider, with zero minimum time and distance, so the first
      // fix from any of them arrives as soon as possible.
      for (String provider : lm.getProviders(true))
        lm.requestLocationUpdates(provider, 0L, 0f, this);
    } catch (SecurityException e) {
      // User has not granted permission to location services on their device.
    }
    ((CheckedTextView) savedView).setChecked(true);
    mViewHolder.tip_location_searching.setVisibility(View.VISIBLE);
    // Cancels an earlier timeout so that only the newest search can trigger the "Unable to find
    // location" reset.
    if (mLocationSearchScheduledFuture != null) {
      mLocationSearchScheduledFuture.cancel(true);
    }
    // Starts a fresh single-thread scheduler for each search. LocationTimeoutTask runs on it after
    // 10 seconds unless a fix or a turn-off cancels it first; the scheduler is shut down at once,
    // so its thread ends once that delay has passed.
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    mLocationSearchScheduledFuture = scheduler.schedule(
        mTimeoutTask, 10, TimeUnit.SECONDS
    );
    scheduler.shutdown();
  }

  private void checkPermissionAndAddImage(Uri imageUri) {
    // Clears any URI left over from an earlier request, so a stale one is never imported.
    savedUri = null;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.READ_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      // No rationale is shown; the permission is requested either way.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.READ_EXTERNAL_STORAGE)) {
      }

      // Kept until the permission result arrives.
      savedUri = imageUri;
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
          MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
    } else {
      addTask(new FetchAndSaveImage().execute(imageUri));
    }
  }

  /**
   * Holds the views that onCreate looks up once, so the listeners and tasks can reach them without
   * calling findViewById again.
   */
  class ViewHolder {
    protected TextView category;
    protected LinearLayout tip_category;

    protected TextView organization;
    protected LinearLayout tip_target_organization;

    protected CheckedTextView tip_anonymous;

    protected CheckedTextView tip_location;
    protected LinearLayout tip_location_searching;
    protected LinearLayout tip_map;

    protected Button tip_submit;
    protected LinearLayout tip_tipper;
    protected EditText tip_text;

    protected EditText name;
    protected EditText phone;
    protected EditText email;

    protected ImageView tip_snapshot;
  }

  /**
   * Checks every rule first and shows all the problems in one dialog, one per line. The tip is
   * sent only when the list is empty.
   */
  class SubmitTipListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      List<String> errors = new ArrayList<>();

      if ("".equals(mViewHolder.tip_text.getText().toString())) {
        errors.add(getString(R.string.please_provide_description));
      }

      // A tip is sent for an organization, so one must be chosen (none is set when neither a saved
      // nor a login organization is stored).
      if (selectedOrganization == null) {
        errors.add(getString(R.string.Select_placeholder, PLUtil.getOrgLabel(false)));
      }

      // Contact details are checked only for a non-anonymous tip, and a name is required only when
      // identity is forced. Phone and email may each be empty but not invalid, and at least one
      // must be present. For example, an empty phone with "x@y" gives only the invalid-email
      // error.
      if (!mAnonymous) {
        boolean hasName = PLUtil.validateString(mViewHolder.name.getText().toString());
        if (forceIdentity && !hasName) {
          errors.add(getString(R.string.Please_provide_name));
        }

        String phone = getPhone();
        String email = getEmail();

        if (phone == null) {
          errors.add(getString(R.string.Please_provide_a_valid_phone_number));
        }

        if (email == null) {
          errors.add(getString(R.string.Please_provide_a_valid_email_address));
        }

        if (phone != null && phone.length() == 0 && email != null && email.length() == 0) {
          errors.add(getString(R.string.Please_provide_either_phone_or_email));
        }
      }

      if (errors.size() != 0) {
        PLUtil.getAlertDialogBuilder(TipLine.this)
            .setMessage(TextUtils.join("\n", errors))
            .setPositiveButton(R.string.ok, null)
            .show()
            .setCanceledOnTouchOutside(false);
      } else {
        new SendTip().execute();
      }
    }
  }

  class SendTip extends AsyncTask<Void, Void, JSONObject> {
    private ProgressDialog dlg;
    private JsonObjectRequestBuilder builder;

    @Override
    protected void onPreExecute() {
      // The progress dialog cannot be cancelled by the user and is dismissed only in
      // onPostExecute.
      dlg = ProgressDialog.show(TipLine.this, "", "Submitting...", true);

      // The request is built here on the UI thread because it reads the views and fields.
      // doInBackground only sends it.
      builder = JsonObjectRequestBuilder.with(
          net.dorrilin.common.PLUtil.Resource.SUBMIT_TIP, new VolleyFuture()
      );

      builder.addTextPart("text", mViewHolder.tip_text.getText().toString());

      builder.addTextPart("category", getCategory());
      builder.addTextPart("organizationID", String.valueOf(selectedOrganization.getId()));
      builder.addTextPart("anonymous", mAnonymous ? "1" : "0");

      // An anonymous tip carries no contact parts at all. Otherwise the phone and email go through
      // the same normalisation that validation used.
      if (!mAnonymous) {
        builder.addTextPart("name", mViewHolder.name.getText().toString());
        builder.addTextPart("phoneNumber", getPhone());
        builder.addTextPart("emailAddress", getEmail());
      }

      if (mUseLocation) {
        builder.addTextPart("latitude", getLatitude());
        builder.addTextPart("longitude", getLongitude());
        // Updates are stopped once the coordinates are taken for this submission.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        lm.removeUpdates(TipLine.this);
      }

      if (hasImage) {
        // Attaches the cached photo file under the part name "photo".
        builder.addFilePart(
            "photo",
            PLUtil.getCachedFile(imagePath),
            "photo"
        );
      }
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
      // Returning null when offline or when the request fails makes onPostExecute show the
      // server-failure dialog.
      if (!PLUtil.isNetworkOn()) return null;

      PLUtil.analyticsTrackEvent(TipLine.this, "Send tip");

      try {
        // Blocks the worker thread on the VolleyFuture until the response arrives.
        return builder.buildAndAdd().get();
      } catch (InterruptedException | ExecutionException e) {
        return null;
      }
    }

    @Override
    protected void onPostExecute(JSONObject response) {
      dlg.dismiss();

      // Failure means either no response, or a response without a string receiptMessage, which
      // throws JSONException below.
      boolean fail = response == null;

      if (response != null) {
        try {
          String actualResponse = response.getString("receiptMessage");
          PLUtil.getAlertDialogBuilder(TipLine.this)
              .setMessage(actualResponse)
              .setTitle(getString(R.string.success))
              .setPositiveButton(
                  getString(R.string.ok),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                      // Clears the draft text and the image flag before finish, so onDestroy saves
                      // an empty tip and no image for the next visit.
                      mViewHolder.tip_text.setText("");
                      hasImage = false;
                      finish();
                    }
                  }
              )
              .setCancelable(false)
              .show()
              .setCanceledOnTouchOutside(false);
        } catch (JSONException e) {
          fail = true;
          e.printStackTrace();
        }
      }

      if (fail) {
        PLUtil.getAlertDialogBuilder(TipLine.this)
            .setMessage(R.string.tip_server_fail)
            .setPositiveButton(getString(R.string.ok), null)
            .show().setCanceledOnTouchOutside(false);
      }
    }
  }

  class FetchAndSaveImage extends AsyncTask<Uri, Void, Integer> {
    private ProgressDialog dlg;

    @Override
    protected void onPreExecute() {
      dlg = ProgressDialog.show(
          TipLine.this,
          "",
          getString(R.string.loading),
          true,
          true
      );
    }

    @Override
    protected Integer doInBackground(Uri... uris) {
      // The helper copies the picked or captured image into the cache under imagePath. Success is
      // judged only by whether the resulting file exists.
      File f = PLUtil.getFileFromAddImageIntent(TipLine.this, uris[0], imagePath);
      if (f != null && f.exists()) {
        return SUCCESS;
      } else {
        return ERROR;
      }
    }

    @Override
    protected void onPostExecute(Integer status) {
      dlg.dismiss();
      if (status == SUCCESS) {
        hasImage = true;
        // Cancels a decode still in progress so an older bitmap cannot be shown after the new one.
        if (mSetSnapshotImageViewTask != null) mSetSnapshotImageViewTask.cancel(true);
        mSetSnapshotImageViewTask = new SetSnapshotImageView();
        mSetSnapshotImageViewTask.execute();
      } else {
        PLUtil.getAlertDialogBuilder(TipLine.this)
            .setMessage(status == ERROR ? R.string.error_occurred : R.string.error_not_an_image)
            .setPositiveButton(R.string.ok, null).show();
      }
    }
  }

  class SetSnapshotImageView extends AsyncTask<Void, Void, Bitmap> {

    private int dimen = 0;

    @Override
    protected void onPreExecute() {
      // The width is read on the UI thread before decoding. It is 0 if the view has not been laid
      // out yet, and then a 150 target is used instead.
      dimen = mViewHolder.tip_snapshot.getWidth();
    }

    @Override
    protected Bitmap doInBackground(Void... none) {
      Bitmap bitmap;
      try {
        bitmap = PLUtil.decodeFile(PLUtil.getCachedFile(imagePath), dimen != 0 ? dimen : 150);
      } catch (OutOfMemoryError e) {
        e.printStackTrace();
        bitmap = null;
      }

      return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      mViewHolder.tip_snapshot.setImageBitmap(bitmap);
      mViewHolder.tip_snapshot.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Any change to a contact field marks the contact info for saving in onDestroy. The before and
   * after callbacks are not needed.
   */
  class EditTextTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
      contactInfoChanged = true;
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
  }

  /**
   * Runs on the scheduler thread when a location search times out, so all view and LocationManager
   * work is posted to the UI thread. It resets the location option to off, exactly like a manual
   * turn-off, and shows a toast.
   */
  class LocationTimeoutTask extends TimerTask {
    @Override
    public void run() {
      runOnUiThread(
          new Runnable() {
            @Override
            public void run() {
              Toast.makeText(TipLine.this, "Unable to find location.", Toast.LENGTH_SHORT).show();
              mViewHolder.tip_location.setChecked(false);
              mViewHolder.tip_location_searching.setVisibility(View.GONE);
              mViewHolder.tip_map.setVisibility(View.GONE);
              mUseLocation = false;

              LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
              lm.removeUpdates(TipLine.this);
            }
          }
      );
    }
  }

}
