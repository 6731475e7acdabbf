/*
 * Activity shown as a side dialog listing news sources with checkboxes. LoadSourcesTask fetches
 * the sources JSON from the server, or reads the cached file when offline, and copies each
 * source's checked flag into savedSources. On the main thread it rebuilds editedSources and
 * attaches a SourcesAdapter. Ticking a source, select-all and deselect-all change only
 * editedSources and enable Save. Save stores the map, builds the included and excluded lists and
 * posts the included ids through SaveSourcesTask; the activity closes only when the server answers
 * "saved_ok". Tapping a source name instead sets a source filter and closes with RESULT_OK.
 */
package zalvirex.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog listing news sources. Edits go to AppConfig.editedSources, a working copy of
 * AppConfig.savedSources. savedSources is replaced only by a Save that passes the three-source
 * minimum, or by a load.
 */
public class LinksSources extends AppCompatActivity {

    Button cancelButton;
    Button saveButton;
    Button suggestButton;
    Button selectAllButton;
    Button deselectAllButton;
    Context context;
    TextView titleText;
    ProgressBar progressBar;
    private RecyclerView recyclerView;
    private LoadSourcesTask loadTask;
    /**
     * Built when the activity object is constructed; onCreate rebuilds it with the user id
     * appended before the load task reads it.
     */
    private String sourcesUrl = AppConfig.baseUrl + "mobile_json_user_sources.aspx?key=" + AppConfig.apiKey + "&lang=" + AppConfig.language;
    JSONArray sourcesArray = null;
    /**
     * 0 or 1 flag set by the background load and read in onSourcesLoaded to decide whether to show
     * the error message.
     */
    private int loadError = 0;
    private String saveUrl = AppConfig.baseUrl + "mobile_json_user_save_sources.aspx";
    /**
     * Stays "" until a save response is read, so a failed or skipped read never equals "saved_ok".
     */
    String saveResponse = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_links_sources);
        context = this;
        try {
            int width  = (int) (getResources().getDisplayMetrics().widthPixels * 0.8);
            // Full-height panel at 80% of the screen width, anchored bottom-left and animated with
            // the dialog style.
            getWindow().setLayout(width, WindowManager.LayoutParams.MATCH_PARENT);
            getWindow().setGravity(Gravity.BOTTOM | Gravity.LEFT);
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        } catch(Exception e) {
            // let the activity to apply default dialog theme
        }
        // Make a copy of initial values in editedSources
        AppConfig.editedSources = new HashMap<>(AppConfig.savedSources);

        cancelButton = findViewById(R.id.sourcescancel);
        saveButton = findViewById(R.id.sourcessave);
        suggestButton = findViewById(R.id.suggestsource);
        selectAllButton = findViewById(R.id.btnselectall);
        deselectAllButton = findViewById(R.id.btndeselectall);
        titleText = findViewById(R.id.sourcesdialogtitle);
        progressBar = findViewById(R.id.rvlspgbar);
        // Disable save button
        saveButton.setEnabled(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            saveButton.setAlpha(0.4f);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only existing keys are flipped. Sources not yet in editedSources are not added.
                if (AppConfig.editedSources != null) {
                    // Replacing the value of an existing key is not a structural change to a
                    // HashMap, so writing inside this keySet loop does not throw
                    // ConcurrentModificationException.
                    for (String key: AppConfig.editedSources.keySet()){
                        AppConfig.editedSources.put(key, "1");
                    }
                    // The adapter is null until the load task finishes; before that only the map
                    // changes.
                    if (recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    // Enable save button
                    saveButton.setEnabled(true);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        saveButton.setAlpha(1f);
                    }
                }
            }
        });

        deselectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfig.editedSources != null) {
                    for (String key: AppConfig.editedSources.keySet()){
                        AppConfig.editedSources.put(key, "0");
                    }
                    if (recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    // Enable save button
                    saveButton.setEnabled(true);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        saveButton.setAlpha(1f);
                    }
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map is not saved while offline, because the server call is part of saving.
                if (!AppUtils.isOnline(context)) {
                    AppUtils.showAlert("Please go online to save selected news sources", v.getContext(), false);
                } else {
                    try {
                        if (AppConfig.editedSources != null) {
                            // Count selected sources
                            int count = AppUtils.countChecked(AppConfig.editedSources);
                            // Fewer than three entries marked "1" (for example two) only shows an
                            // alert; nothing is written and the activity stays open.
                            if (count < 3) {
                                AppUtils.showAlert("Please select at least 3 links sources", v.getContext(), false);
                            } else {
                                // Order matters: the file is written first, then savedSources is
                                // replaced, then the joined lists are built from it. includedSources
                                // holds the ids marked "1" and is what the server receives;
                                // excludedSources holds those marked "0".
                                AppUtils.saveMap(AppConfig.editedSources, context, AppConfig.cacheSavedSourcesFile);
                                // Copy editedSources to savedSources
                                AppConfig.savedSources = new HashMap<>(AppConfig.editedSources);
                                AppConfig.includedSources = AppUtils.buildSourceParam(AppConfig.savedSources, "1");
                                AppConfig.excludedSources = AppUtils.buildSourceParam(AppConfig.savedSources, "0");
                                // Send selected sources to server
                                new SaveSourcesTask(context, AppConfig.includedSources).execute();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
        // Adds the user id to the request, so the server can return that user's checked flags.
        sourcesUrl = AppConfig.baseUrl + "mobile_json_user_sources.aspx?key=" + AppConfig.apiKey +
                "&lang=" + AppConfig.language + "&uid=" + AppConfig.userId;
        recyclerView = findViewById(R.id.rvls);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // The manager and decoration are set now; the adapter is attached only when loading
        // finishes.
        recyclerView.addItemDecoration(new SpacingDecoration(this));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // The task holds this activity as its context; onDestroy cancels it if it is still
        // running.
        loadTask = new LoadSourcesTask(this);
        loadTask.execute();

        suggestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets two AppConfig flags, then opens SourceSuggestion and closes this dialog
                // without setting a result.
                AppConfig.pollsEnabled = true;
                AppConfig.statsEnabled = false;
                Intent intent = new Intent(context, SourceSuggestion.class);
                startActivity(intent);
                finish();
            }
        });
        applyLanguage();
    }

    /**
     * Sets the labels for "en" or "gr"; any other language keeps the layout's own text.
     */
    private void applyLanguage() {
        if (AppConfig.language.equals("en")) {
            suggestButton.setText("Suggest");
            cancelButton.setText("Cancel");
            saveButton.setText("Save");
            selectAllButton.setText("Select all");
            deselectAllButton.setText("Deselect all");
            titleText.setText("Select your preferred news sources");
        }
        if (AppConfig.language.equals("gr")) {
            suggestButton.setText("Εισήγηση");
            cancelButton.setText("Άκυρο");
            saveButton.setText("Αποθήκευση");
            selectAllButton.setText("Επιλογή όλων");
            deselectAllButton.setText("Αποεπιλογή όλων");
            titleText.setText("Επιλογή πηγών της αρεσκείας σας");
        }
    }

    /**
     * cancel(true) interrupts the background load, and AsyncTask then skips onPostExecute, so
     * onSourcesLoaded does not touch views of a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if(loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
            loadTask = null;
            context = null;
        } catch (Exception e) {
        }
    }

    /**
     * Loads the source list off the main thread and returns a ready adapter, or null when no JSON
     * could be read.
     */
    private class LoadSourcesTask extends AsyncTask<Void, Integer, SourcesAdapter> {
        private Context context;

        public LoadSourcesTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            // savedSources is created on the main thread before the background step writes into it.
            if (AppConfig.savedSources == null) {
                AppConfig.savedSources = new HashMap<>();
            }
        }

        protected SourcesAdapter loadSources(Void... params) {
            // Initialize local list
            ArrayList<SourceItem> list = new ArrayList<>();
            JsonFetcher fetcher = new JsonFetcher();
            JSONObject json = null;
            try {
                // Reset on every run so an earlier failure does not leave the error message
                // showing.
                loadError = 0;
                // Online runs refresh the cache file with the server response; offline runs use
                // whatever that file last held.
                if (AppUtils.isOnline(context)) {
                    // Get data from server
                    json = fetcher.fetchJson(sourcesUrl, AppConfig.teamCode);
                    fetcher.writeToFile(json.toString(), context, AppConfig.cacheUserSourcesFile);
                } else {
                    // Get data from disk
                    json = fetcher.readFromFile(context, AppConfig.cacheUserSourcesFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("TAG", e.toString());
                loadError = 1;
            }
            // If the fetch succeeded but the cache write threw, json is still set. In that
            // case the list is shown alongside the error message.
            if (json == null) {
                // A null adapter makes onSourcesLoaded leave the list empty and keep editedSources
                // as it was.
                return null; // error
            }
            try {
                // Get new sources array
                sourcesArray = json.getJSONArray("sources");
                for (int i = 0; i < sourcesArray.length(); i++) {
                    JSONObject source = sourcesArray.getJSONObject(i);
                    String sourceId = source.getString("id");
                    String sourceName = source.getString("source");
                    String sourceChecked = source.getString("checked");
                    // Add source to local list
                    list.add(new SourceItem(sourceId, sourceName, sourceChecked));
                    // Update local hashmap
                    if (!AppConfig.savedSources.containsKey(sourceId)) {
                        AppConfig.savedSources.put(sourceId, sourceChecked);
                    } else {
                        AppConfig.savedSources.put(sourceId, sourceChecked);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new SourcesAdapter(list);
        }

        @Override
        protected SourcesAdapter doInBackground(Void... params) {
            // Delegates so the loading logic sits in a named method; the result goes to
            // onPostExecute on the main thread.
            return loadSources(params);
        }

        @Override
        protected void onPostExecute(SourcesAdapter result) {
            onSourcesLoaded(result);
        }

        /**
         * Runs on the main thread. editedSources is rebuilt from savedSources below, which discards
         * any select-all or deselect-all done before the list loaded.
         */
        protected void onSourcesLoaded(SourcesAdapter result) {
            // The progress bar is hidden in every case, including when loading failed.
            progressBar.setVisibility(View.GONE);
            if (result != null) {
                result.setOnSourceClickListener(new SourcesAdapter.OnSourceClickListener() {
                    @Override
                    public void onSourceClick(String sourceId, String sourceTitle) {
                        // Tapping a title sets the filter and closes with RESULT_OK, discarding
                        // unsaved checkbox edits.
                        AppConfig.sourceFilterId = sourceId;
                        AppConfig.sourceFilterName = sourceTitle;
                        setResult(RESULT_OK);
                        // Close activity
                        finish();
                    }
                });
                result.setOnSourceCheckListener(new SourcesAdapter.OnSourceCheckListener() {
                    @Override
                    public void onSourceChecked(String key, boolean checked) {
                        // Update editedSources
                        if (AppConfig.editedSources != null) {
                            // Keys not in editedSources are ignored and do not enable Save.
                            if (checked) {
                                if (AppConfig.editedSources.containsKey(key)) {
                                    AppConfig.editedSources.put(key, "1");
                                    // Enable save button
                                    saveButton.setEnabled(true);
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                        saveButton.setAlpha(1f);
                                    }
                                }
                            } else {
                                if (AppConfig.editedSources.containsKey(key)) {
                                    AppConfig.editedSources.put(key, "0");
                                    // Enable save button
                                    saveButton.setEnabled(true);
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                        saveButton.setAlpha(1f);
                                    }
                                }
                            }
                        }
                    }
                });
                // Create a copy of savedSources
                AppConfig.editedSources = new HashMap<>(AppConfig.savedSources);
                // Save selected sources on first app launch
                try {
                    // getFileStreamPath points into the app's private files directory. A missing
                    // file marks the first run: the loaded map is saved and the parameter lists
                    // are built without a server call.
                    File file = context.getFileStreamPath(AppConfig.cacheSavedSourcesFile);
                    if (!file.exists()) {
                        // Preferences file doesn't exist, create a preferences file
                        AppUtils.saveMap(AppConfig.editedSources, context, AppConfig.cacheSavedSourcesFile);
                        AppConfig.includedSources = AppUtils.buildSourceParam(AppConfig.editedSources, "1");
                        AppConfig.excludedSources = AppUtils.buildSourceParam(AppConfig.editedSources, "0");
                        // This RESULT_OK remains in place if the user then presses Cancel, because
                        // Cancel only calls finish().
                        setResult(RESULT_OK);
                    }
                } catch (Exception e) {
                }
                // Populate list
                recyclerView.setAdapter(result);
            }
            if (loadError == 1) {
                AppUtils.showMessage("Error retrieving data. Click refresh to try again", context);
            }
        }
    }

    /**
     * Posts the selected source ids as a form and closes the activity when the server replies
     * "saved_ok"; any failure cancels the task and shows a message.
     */
    public class SaveSourcesTask extends AsyncTask<Void, Integer, Boolean> {
        ProgressDialog progressDialog;
        private Context context;
        /**
         * Holds the ids AppUtils.buildSourceParam built from the entries marked "1".
         */
        private String sourcesParam = "";

        @Override
        protected Boolean doInBackground(Void... params) {
            return saveSources(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSaveResult(result);
        }

        public SaveSourcesTask(Context context, String sources) {
            this.context = context;
            this.sourcesParam = sources;
            // The dialog is created here because the constructor runs on the main thread from the
            // Save click.
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Saving selected sources");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user cannot leave the screen while the request is in flight.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected Boolean saveSources(Void... params) {
            HttpURLConnection httpConnection = null;
            try {
                try {
                    URL url;
                    InputStream source;
                    //Create URL string and encode parameters
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("uid", AppConfig.userId)
                            .appendQueryParameter("sources", sourcesParam)
                            .appendQueryParameter("key", AppConfig.apiKey)
                            .appendQueryParameter("os", "android")
                            .appendQueryParameter("deviceid", AppConfig.deviceId);
                    // getEncodedQuery returns the percent-encoded
                    // "uid=...&sources=...&key=...&os=android&deviceid=..." string used as the
                    // POST body.
                    String query = builder.build().getEncodedQuery();
                    // Create URL from string
                    url = new URL(saveUrl);
                    httpConnection = (HttpURLConnection) url.openConnection();
                    // Set timeout
                    httpConnection.setConnectTimeout(10 * 1000);
                    httpConnection.setReadTimeout(10 * 1000);
                    // Set output mode
                    httpConnection.setDoOutput(true);
                    // Set request method
                    httpConnection.setRequestMethod("POST");
                    // Set selector header
                    httpConnection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                    // Set content length
                    httpConnection.setFixedLengthStreamingMode(query.getBytes().length);
                    //Send request
                    httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream os = new BufferedOutputStream(httpConnection.getOutputStream());
                    os.write(query.getBytes());
                    os.flush();
                    os.close();
                    // Read response stream
                    source = new BufferedInputStream(httpConnection.getInputStream());
                    // Stored in the activity field so onSaveResult can compare it with "saved_ok".
                    saveResponse = StreamUtils.readStream(source);
                } catch (MalformedURLException e) {
                    // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so
                    // the value returned below is discarded.
                    cancel(true);
                } catch (java.net.SocketTimeoutException e) {
                    cancel(true);
                } catch (IOException e) {
                    cancel(true);
                }
            } finally {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }
            return true;
        }

        protected void onSaveResult(Boolean result) {
            // Dismiss progressDialog
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Any answer but "saved_ok" keeps the activity open, so Save can be pressed again.
            if (!saveResponse.equals("saved_ok")){
                // Any reply other than "saved_ok", including an empty body, leaves the activity
                // open; savedSources and the file already hold the new selection.
                AppUtils.showMessage("Network error, please try again.", getApplicationContext());
                return;
            }
            // Closes with RESULT_OK once the server saved the sources.
            setResult(RESULT_OK);
            // Close activity
            finish();
        }

        @Override
        protected void onCancelled() {
            // Shows the same message as a bad reply, after dismissing the progress dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AppUtils.showMessage("Network error, please try again.", getApplicationContext());

        }
    }
}
