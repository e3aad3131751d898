/*
 * Screen for picking which launchable apps are locked. onCreate wires up the search box and the
 * three bulk buttons, shows a progress dialog and runs LoadApplicationTask. In the background that
 * task builds an AppItem for each launcher activity plus the package installer, marking those
 * already on the saved list as Included. Back on the main thread it sorts them into Applications
 * and shows them through MyListAdapter. Each checkbox or bulk change writes the package names of
 * all Included items through saveToPreference. DetectorService is started only when a non-empty
 * "password" preference exists.
 */
package com.elnerio.applicationlock;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ApplicationListActivity extends Activity
{

    /**
     * Full item list, filled once when loading ends. The search filter and the bulk buttons read
     * it, and filter_list holds the same AppItem objects, so a change made in a filtered view also
     * reaches this list.
     */
    public final ArrayList<AppItem> Applications = new ArrayList<AppItem>();

    ListView list_app;
    MyListAdapter adpt;
    EditText textSearch;
    Button allow_all_button, block_all_button, default_button;
    ArrayList<AppItem> filter_list;
    ApplicationLockPreference applicationLockPreference;
    ProgressDialog loading;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.applicationlist);

        list_app = (ListView)findViewById(R.id.app_list);
        allow_all_button = (Button)findViewById(R.id.allow_all_button);
        block_all_button = (Button)findViewById(R.id.block_all_button);
        default_button = (Button)findViewById(R.id.default_button);



        textSearch = (EditText)findViewById(R.id.textSearch);
        textSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Rebuilt on every keystroke as a case-insensitive prefix match on Label in the
                // default locale. For example "ca" keeps "Camera" and "Calculator" but not "Google
                // Calendar", and empty text keeps every item.
                filter_list = new ArrayList<AppItem>();
                for(int i = 0; i < Applications.size(); i++) {
                    AppItem data = Applications.get(i);

                    String data_string = data.Label.toLowerCase(Locale.getDefault());

                    if (data_string.startsWith(s.toString().toLowerCase(Locale.getDefault()))) {
                        filter_list.add(data);

                    }
                }

                if(getApplicationContext()!= null) {
                    adpt = new MyListAdapter(ApplicationListActivity.this, R.layout.applicationlist_item, filter_list);
                    list_app.setAdapter(adpt);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        default_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Restores the default: only Important items, which are Play Store, Settings and
                // the package installer, stay locked.
                for(AppItem app: Applications){
                    if(app.Important){
                        app.Included = true;
                    }else{
                        app.Included = false;
                    }
                }
                saveToPreference();
                // adpt is null until loading finishes, but the choice is still saved.
                // notifyDataSetChanged refreshes the current adapter, whether it shows the full or
                // the filtered list.
                if(adpt!=null)
                {
                    adpt.notifyDataSetChanged();

                }
            }
        });


        block_all_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for(AppItem app: Applications){
                        app.Included = true;
                    }

                saveToPreference();
                if(adpt!=null)
                {
                    adpt.notifyDataSetChanged();

                }

            }
        });

        allow_all_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for(AppItem app: Applications){
                        app.Included = false;
                }

                saveToPreference();
                if(adpt!=null)
                {
                    adpt.notifyDataSetChanged();

                }

            }
        });
        // progress dialog.......
     loading = ProgressDialog.show(this, "Please wait",
                "Gathering application... ");
        // The progress dialog shown just above is dismissed in onPostExecute.
        new LoadApplicationTask().execute();   // loading all the application between password dialog box.......



        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The detector service is only started once a password has been stored.
        if(!mPrefs.getString("password","").equals("")){
            startService();  //running service.......
        }

    }

    private void startService(){
        final Intent startService = new Intent(this, DetectorService.class);
        startService(startService);

    }




    /**
     * Collects the PackageName of each Included item in Applications order and saves the whole
     * array as the new list. Before loading finishes Applications is empty, so a call at that
     * point saves an empty list.
     */
    private void saveToPreference() {
        ArrayList<String> allowed = new ArrayList<String>();

        for(AppItem app: Applications) {
            if(app.Included){
                System.out.println("saveprefrance included .........."+app.Included);
                allowed.add(app.PackageName);
                System.out.println("packafge name........."+app.PackageName);
            }
        }

        ApplicationLockPreference.getInstance(this).saveApplicationList(allowed.toArray(new String[allowed.size()]));

    }

    /**
     * Builds items in its own list off the main thread and only touches Applications and the views
     * in onPostExecute, which runs on the main thread.
     */
    private class LoadApplicationTask extends AsyncTask<Integer, Integer, Integer> {

        private ArrayList<AppItem> items  = new ArrayList<AppItem>();

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // sorting all apps in same list to keep important apps at top and others after that.

            Collections.sort(items);

            // items was first sorted by AppItem.compareTo, putting Important apps first and the
            // rest by label.
            Applications.addAll(items);
            loading.dismiss();
            adpt = new MyListAdapter(ApplicationListActivity.this, R.layout.applicationlist_item, Applications);
            list_app.setAdapter(adpt);

        }

        @Override
        protected Integer doInBackground(Integer... params) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Returns one ResolveInfo per launcher activity, so a package with two launcher
            // entries becomes two items.
            List<ResolveInfo> mApps = getPackageManager().queryIntentActivities(mainIntent, 0);


            final String[] list = ApplicationLockPreference.getInstance(ApplicationListActivity.this).getApplicationList();
            final int len = list.length;

            boolean included;

            final int length = mApps.size();



            for (int i=0; i < length; i++) {

                final ResolveInfo info = mApps.get(i);
                final Drawable image = info.loadIcon(getPackageManager());
                int j;

                included = false;
                // included stays true only if the scan breaks on a match; every miss resets it to
                // false.
                for (j = 0; j < len; j++) {
                    System.out.println(j +"  if run " +len);

                    if( info.activityInfo.packageName.equals(list[j])) {
                        included = true;
                        System.out.println(included +"helooooooooooooooooooooo" +len);
                        break;
                    }
                    included = false;
                }


                items.add(new AppItem(info.activityInfo.loadLabel(getPackageManager()).toString(), info.activityInfo.name, info.activityInfo.packageName, image, included, checkImportance(info.activityInfo.packageName)));



            }

            // Force adding of the package installer.

            int j;

            // Leaves j equal to len when the installer is not on the list, so j < len below tells
            // whether it was already locked. For example, with list ["a",
            // "com.android.packageinstaller"] the loop breaks at j = 1, and 1 < 2 gives true.
            for (j = 0; j < len; j++) {
                if( "com.android.packageinstaller".equals(list[j])) {
                        break;
                }
            }


            // If the device has no such package, NameNotFoundException is only printed and no
            // installer item is added. Otherwise the item is always marked Important.
            try {
                final ApplicationInfo info = getPackageManager().getApplicationInfo("com.android.packageinstaller", 0);

                items.add( new AppItem(info.loadLabel(getPackageManager()).toString(), info.name, info.packageName, info.loadIcon(getPackageManager()), j < len, true) );
                System.out.println("info  ............."+info.loadLabel(getPackageManager()).toString());

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return 0;

        }

        /**
         * Only Play Store and Settings count as important among launcher apps; the installer is
         * marked separately.
         */
        private boolean checkImportance(final String packageName) {
            if("com.android.vending".equals(packageName) || "com.android.settings".equals(packageName))
                return true;
            else
                return false;
        }
    }

    /**
     * One row of the list. Fields are public and changed directly by the buttons and the checkbox
     * listener; Included and Important are boxed Booleans.
     */
    public class AppItem implements Comparable<AppItem> {
        public String Label = "";
        public String Name = "";
        public String PackageName = "";
        public Drawable Icon;
        public Boolean Included = false;
        public Boolean Important = false;

        public AppItem(final String Label, final String Name, final String PackageName, final Drawable Icon, final boolean Included, final boolean Important) {
            this.Label = Label;
            this.Name = Name;
            this.Icon=Icon;
            this.PackageName=PackageName;
            this.Included=Included;
            this.Important=Important;
        }

        public String getLabel() {
            return Label;
        }

        public void setLabel(String label) {
            this.Label = label;
        }

        public String getName() {
            return Name;
        }

        public void setName(String name) {
            this.Name = name;
        }

        public String getPackageName() {
            return PackageName;
        }

        public void setPackageName(String packageName) {
            PackageName = packageName;
        }

        public Drawable getIcon() {
            return Icon;
        }

        public void setIcon(Drawable icon) {
            Icon = icon;
        }

        public Boolean getIncluded() {
            return Included;
        }

        public void setIncluded(Boolean included) {
            Included = included;
        }

        public Boolean getImportant() {
            return Important;
        }

        public void setImportant(Boolean important) {
            Important = important;
        }




        /**
         * Important items sort before the rest, and ties fall back to String.compareTo on Label,
         * which is case-sensitive. For example, Settings (important) against Alarm gives -1, so
         * Settings comes first, and "Zoom" sorts before "app" because uppercase letters compare
         * lower.
         */
        @Override
        public int compareTo(AppItem another) {
            // this should be at top
            if(Important.booleanValue() && !another.Important.booleanValue()) {
                return -1;
            }
            // this should be after another
            else if(!Important.booleanValue() && another.Important.booleanValue()) {
                return 1;
            }

            return this.Label.compareTo(another.Label);
        }
    }

    /**
     * Keeps its own reference to the list it shows, the full or the filtered one, and getCount and
     * getView index into that list.
     */
    public class MyListAdapter extends ArrayAdapter<AppItem> {

        ArrayList<AppItem> item_list;
        int resource_id;
        Activity activity;

        public MyListAdapter(Activity activity, int resource_id, ArrayList<AppItem> item_list) {

            super(activity, resource_id, item_list);
            this.activity = activity;
            this.resource_id = resource_id;
            this.item_list = item_list;

        }

        @Override
        public int getCount() {
            return item_list.size();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)  {

            View myView = convertView;
            MyHolder holder;

            // Inflates a row and caches its child views in a MyHolder only when no recycled view
            // is given; recycled rows reuse the holder from their tag.
            if (convertView == null)
            {
                holder = new MyHolder();
                LayoutInflater inflater = activity.getLayoutInflater();
                myView = inflater.inflate(resource_id, parent, false);



                assert myView != null;
                holder.app_text = (TextView)myView.findViewById(R.id.app_text);
                holder.app_icon = (ImageView)myView.findViewById(R.id.app_icon);
                holder.checkbox = (CheckBox)myView.findViewById(R.id.checkbox);
                holder.important_icon = (ImageView)myView.findViewById(R.id.important_icon);

                myView.setTag(holder);

            }
            else
            {

                holder = (MyHolder) myView.getTag();

                // Detach the old listener before the recycled checkbox is rebound
                holder.checkbox.setOnCheckedChangeListener(null);
            }

            final AppItem myitem = item_list.get(position);
            holder.app_text.setText(myitem.Label);

            if(myitem.Icon != null) {
                holder.app_icon.setImageDrawable(myitem.Icon);
            }

            if(myitem.Important) {
                holder.important_icon.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE rather than GONE keeps the icon's space, so the rows stay aligned.
                holder.important_icon.setVisibility(View.INVISIBLE);
            }

            // Called while no listener is attached, so rebinding a row does not trigger a save.
            holder.checkbox.setChecked(myitem.Included);
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {

                    // myitem is the same object held in Applications, so saveToPreference sees the
                    // change even when the row came from filter_list. position indexes this
                    // adapter's own list.
                    myitem.Included = isChecked;

                    item_list.set(position, myitem);

                    saveToPreference();

                }
            });

            return myView;
        }


    }

    /**
     * Caches a row's child views so getView does not look them up again on recycled rows.
     */
    static class MyHolder
    {
        TextView app_text;
        ImageView app_icon;
        CheckBox checkbox;
        ImageView important_icon;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();


    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }







}
