/*
 * Shows one day's driving records as a list of a summary circle, a totals cell, a header cell and
 * one row per record, and can share the whole list as one image. newInstance stores the day,
 * onCreateView reads it, updateView builds the day's query and sums its totals, and updateAdapter
 * binds the list. The recordQuery and total fields are shared state that the adapter, the share
 * button and the row clicks all read on demand. For today's page a listener, registered only
 * between onResume and onPause, reruns updateView on the UI thread when a record changes. Sharing
 * goes from the host activity's button through a storage permission check to shareBitmap, which
 * stitches header, list and footer and sends the result with ACTION_SEND.
 */
package com.brisaria.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.brisaria.R;
import com.brisaria.activity.TBBaseActivity;
import com.brisaria.activity.TBRecordActivity;
import com.brisaria.activity.TBRecordDetailActivity;
import com.brisaria.application.App;
import com.brisaria.database.TBDBRecord;
import com.brisaria.database.TBDBRecordDao;
import com.brisaria.object.TBLocationModel;
import com.brisaria.object.TBWeChatProfile;
import com.brisaria.record.TBInformationUpdateListener;
import com.brisaria.record.TBInformationUpdater;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;
import com.brisaria.util.CircleTransform;
import com.brisaria.util.TBUtil;
import com.brisaria.view.TBRecordCircularView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.Query;

public class TBRecordFragment extends Fragment {

    private String TAG = "TBRecordFragment";

    /**
     * The day this page shows, read from the arguments in onCreateView. Only its calendar day is
     * used, to build the query range in updateView.
     */
    Date                                date;
    /**
     * Created only when the page's date is today. On other pages it stays null, so onResume and
     * onPause register nothing.
     */
    private TBInformationUpdateListener listener;
    ListView listView;
    RecordArrayAdapter adapter;
    /**
     * Null until the first updateView. setUserVisibleHint uses that null to tell that the view has
     * not been created yet.
     */
    private Query<TBDBRecord> recordQuery;
    private TBDBRecordDao     recordDao;
    /** Picasso holds its target only weakly, so the share keeps it here until the avatar arrives. */
    private Target            avatarTarget;

    /**
     * Renders a view that is not attached to a window. It measures the view with no constraints,
     * lays it out at the full display width and its measured height, then copies the drawing cache
     * so the result outlives the cache being disabled. It needs an attached activity for the
     * display metrics.
     */
    public Bitmap getScreenViewBitmap(View v){
        v.setDrawingCacheEnabled(true);
        v.measure(MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED));
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        v.layout(0, 0, dm.widthPixels, v.getMeasuredHeight());
        v.buildDrawingCache(true);
        Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return b;
    }

    /**
     * Set by setUserVisibleHint when it runs before the view exists. onCreateView then binds the
     * share button itself, because the hint call had nothing to bind.
     */
    private Boolean is_first_fragment = false;

    private int totalDrivingTime = 0;
    private int totalRelyTime    = 0;
    private int totalMassageTime = 0;
    private int totalDistance    = 0;
    private int totalSharpTurn   = 0;

    private int total   = 0;

    /**
     * Multiplies by the display density. For example, 200dp at density 3.0 gives 600px.
     */
    public static float convertDpToPixel(float dp, Context context){
        return dp * getDensity(context);
    }

    public static float convertPixelToDp(float px, Context context){
        return px / getDensity(context);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Renders every row of the adapter, not only the ones on screen. It asks the adapter for a
     * fresh view at each position and measures it at exactly the list's width. It stacks the row
     * bitmaps top to bottom, for example rows of 400, 300 and 150px give a 850px tall image. The
     * list must already be laid out, since its width sizes both the rows and the result.
     */
    private Bitmap getWholeListViewItemsToBitmap() {

        ListAdapter  adapter      = listView.getAdapter();
        int          itemscount   = adapter.getCount();
        int          totalHeight  = 0;
        List<Bitmap> bmps         = new ArrayList<Bitmap>();

        for (int i = 0; i < itemscount; i++) {

            View listItem = adapter.getView(i, null, listView);
            listItem.measure(MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            // Row 0 is laid out at 200dp rather than its measured height. The height added to
            // totalHeight uses the same value, so the stacking offsets stay consistent.
            if (i == 0) {
                // the circle cell is captured at a fixed height of 200dp
                listItem.layout(0, 0, listItem.getMeasuredWidth(), (int) convertDpToPixel(200, getActivity()));
                listItem.setDrawingCacheEnabled(true);
                listItem.buildDrawingCache();
                bmps.add(listItem.getDrawingCache());
                totalHeight += convertDpToPixel(200, getActivity());
            }
            else {
                listItem.layout(0, 0, listItem.getMeasuredWidth(), listItem.getMeasuredHeight());
                listItem.setDrawingCacheEnabled(true);
                listItem.buildDrawingCache();
                bmps.add(listItem.getDrawingCache());
                totalHeight += listItem.getMeasuredHeight();
            }
        }

        // Width comes from the list's measured width and height from the sum of the row heights,
        // so every row bitmap fits exactly once.
        Bitmap bigbmp   = Bitmap.createBitmap(listView.getMeasuredWidth(), totalHeight, Config.ARGB_8888);
        Canvas bigcanvas = new Canvas(bigbmp);
        Paint  paint     = new Paint();
        int    iHeight   = 0;

        for (int i = 0; i < bmps.size(); i++) {

            Bitmap bmp = bmps.get(i);
            bigcanvas.drawBitmap(bmp, 0, iHeight, paint);

            iHeight += bmp.getHeight();

            // Each row's cache is drawn into bigbmp before it is recycled, and the row views are
            // not used again after this loop.
            bmp.recycle();
        }
        return bigbmp;
    }

    /**
     * Builds the shareable image in three parts. The body is the whole list, the header holds the
     * saved profile name, the page's day and an optional round avatar, and the footer is a fixed
     * layout. The profile is parsed from JSON saved in shared preferences under "WECHAT_PROFILE".
     * Without an icon URL the image is composed and shared at once. Otherwise composing waits for
     * Picasso to load the avatar, with a loading dialog shown in between.
     */
    private void shareBitmap() {
        Bitmap      bitmap     = getWholeListViewItemsToBitmap();
        LayoutInflater inflater   = getActivity().getLayoutInflater();
        final View headerView             = inflater.inflate(R.layout.tb_share_header, null);
        final ImageView profile_pic_iv = headerView.findViewById(R.id.share_profile_pic);
        TextView       name_tv    = headerView.findViewById(R.id.share_name);
        TextView       date_tv    = headerView.findViewById(R.id.share_date);

        TBWeChatProfile profile = JSON.parseObject(TBSharedPreferenceManager.getInstance().read("WECHAT_PROFILE",""), TBWeChatProfile.class);

        name_tv.setText(profile.getName());
        date_tv.setText(TBUtil.getDayStringFromDate(date));
        Log.i(TAG, "profile.getIconUrl()" + profile.getIconUrl());
        if (profile.getIconUrl() == null || profile.getIconUrl().isEmpty()) {
            Bitmap headerBitmap = getScreenViewBitmap(headerView);
            View footerView = getActivity().getLayoutInflater().inflate(R.layout.tb_share_footer, null);
            Bitmap footerBitmap = getScreenViewBitmap(footerView);
            Bitmap newBitmap = overlay(headerBitmap, bitmap, footerBitmap);
            // insertImage saves the composed bitmap to the media store and returns a content URI
            // string, which becomes the EXTRA_STREAM of the share intent.
            String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), newBitmap, "title", null);
            Uri imageUri = Uri.parse(path);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.setType("image/png");
            getActivity().startActivity(shareIntent);
        } else {
            ((TBBaseActivity) getActivity()).showLoadingDialog();
            Picasso.with(getActivity()).load(profile.getIconUrl()).transform(new CircleTransform()).into(avatarTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bmp, Picasso.LoadedFrom from) {
                    Log.i(TAG, "onBitmapLoaded");
                    // The avatar must be set before the header is captured, otherwise the rendered
                    // header would lack it.
                    profile_pic_iv.setImageBitmap(bmp);
                    Bitmap headerBitmap = getScreenViewBitmap(headerView);
                    View footerView = getActivity().getLayoutInflater().inflate(R.layout.tb_share_footer, null);
                    Bitmap footerBitmap = getScreenViewBitmap(footerView);
                    Bitmap newBitmap = overlay(headerBitmap, bitmap, footerBitmap);
                    String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), newBitmap, "title", null);
                    Uri imageUri = Uri.parse(path);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    shareIntent.setType("image/png");
                    getActivity().startActivity(shareIntent);
                    ((TBBaseActivity) getActivity()).hideLoadingDialog();
                }

                // When the avatar fails to load, nothing is shared. The user sees the activity's
                // network error dialog and the loading dialog is dismissed.
                @Override
                public void onBitmapFailed(Drawable drawable) {
                    ((TBBaseActivity) getActivity()).popNetworkErrorDialog();
                    ((TBBaseActivity) getActivity()).hideLoadingDialog();
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {

                }

            });
        }

    }

    /**
     * Keeps the date as a serializable argument under "date", the key onCreateView reads, so a
     * recreated fragment still knows its day.
     */
    public static TBRecordFragment newInstance(Date date) {
        TBRecordFragment    myFragment = new TBRecordFragment();

        Bundle args = new Bundle();
        args.putSerializable("date", date);
        myFragment.setArguments(args);

        return myFragment;
    }

    /**
     * Stacks three bitmaps vertically on a canvas as wide as the body. For example, a 300px
     * header, 1500px body and 200px footer give a 2000px image, with the body drawn at y=300 and
     * the footer at y=1800. The canvas uses the header's bitmap config.
     */
    private Bitmap overlay(Bitmap header, Bitmap body, Bitmap footer) {
        Bitmap bmOverlay = Bitmap.createBitmap(body.getWidth(), header.getHeight() + body.getHeight() + footer.getHeight(), header.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        Paint  paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        // The canvas is filled white first, so any transparent pixels in the parts come out white
        // in the shared PNG.
        canvas.drawRect(0, 0, bmOverlay.getWidth(), bmOverlay.getHeight(), paint);
        canvas.drawBitmap(header, 0, 0, null);
        canvas.drawBitmap(body, 0, header.getHeight(), null);
        canvas.drawBitmap(footer, 0, header.getHeight()+body.getHeight(), null);
        return bmOverlay;
    }

    /**
     * A pager can call this before onCreateView. Any such call, visible or not, marks
     * is_first_fragment. Once the view exists, becoming visible rebinds the share button, because
     * that button belongs to the host activity and each page must set it for its own records.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i(TAG, "setUserVisibleHint" + isVisibleToUser);

        if (recordQuery == null) {
            is_first_fragment = true;
        }

        if (!isVisibleToUser || recordQuery == null) {
            return;
        }

        updateShareButton();
    }

    /**
     * The first call creates the adapter. Later calls reset its rows to the day's records and
     * rebind the share button, so a record saved meanwhile shows up.
     */
    private void updateAdapter() {

        // The adapter is created once per view. Later calls, such as those from the today
        // listener, keep it and only replace its rows.
        if (adapter == null) {

            // The strings are placeholders. The adapter ignores them and only their count matters:
            // the number of records plus three fixed cells.
            ArrayList<String> dataArray = new ArrayList<>();

            // three fixed cells (circle, data, header) precede the records
            for (int i = 0; i < recordQuery.list().size() + 3; i++) {
                dataArray.add("");
            }

            Log.i(TAG, "recordQuery: " + recordQuery.list().size());

            adapter = new RecordArrayAdapter(getActivity(), dataArray);

            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // Clicks do nothing while the day has no records, including a click on the
                    // no-data cell.
                    if (recordQuery.list().size() == 0) {
                        return;
                    }
                    if (position >= 3) {
                        // Rows below the three fixed cells map to query index position minus 3,
                        // the same mapping getView uses.
                        TBDBRecord record = recordQuery.list().get(position - 3);
                        Intent intent = new Intent(getActivity(), TBRecordDetailActivity.class);

                        Log.i(TAG, "gg" + (position - 2 == recordQuery.list().size()));

                        // Position 3 holds the newest record, because the query is ordered by
                        // start date descending.
                        intent.putExtra("isLatest", position == 3);
                        intent.putExtra("recordid", record.getId().intValue());
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.push, R.anim.nothing);
                    }
                }
            });

        }
        else {
            // The count is rebuilt from a fresh query, so a record saved since the last update
            // gets its own row.
            adapter.clear();
            adapter.addAll(Collections.nCopies(recordQuery.list().size() + 3, ""));
            adapter.notifyDataSetChanged();
            updateShareButton();
        }
    }

    /**
     * Builds every row from its position, recordQuery and the fragment's totals rather than from
     * its string items. It inflates a new view on each call and does not reuse convertView. The
     * fragment relies on this when it renders every row for sharing. The resource id passed to the
     * superclass is 0 because getView replaces its inflation.
     */
    private class RecordArrayAdapter extends ArrayAdapter<String> {

        public RecordArrayAdapter(Context context, ArrayList<String> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (position == 0) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.tb_record_circle_cell, parent, false);
                TBRecordCircularView circularView = v.findViewById(R.id.record_circular_view);

                // Passes 0 when there are no records and otherwise the driving total plus one,
                // along with the massage total.
                circularView.setValue(recordQuery.list().size() == 0 ? 0 : totalDrivingTime + 1, totalMassageTime);

                return v;
            }
            else if (position == 1) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View    v              = inflater.inflate(R.layout.tb_record_data_cell, parent, false);
                View    drivingTimeColor          = v.findViewById(R.id.driving_time_color);
                View    relyTimeColor          = v.findViewById(R.id.rely_time_color);
                TextView driving_time_tv = v.findViewById(R.id.driving_time_value);
                TextView rely_time_tv  = v.findViewById(R.id.rely_time_value);
                TextView speed_tv      = v.findViewById(R.id.average_speed_value);
                TextView turn_tv       = v.findViewById(R.id.sharp_turn_value);

                // With no records the colors and texts stay as the layout defines them. Only a
                // non-empty day fills in the values.
                if (recordQuery.list().size() != 0) {
                    drivingTimeColor.setBackgroundColor(ResourcesCompat.getColor(getResources(),R.color.colorMainBlue, null));
                    relyTimeColor.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorMainOrange, null));
                    driving_time_tv.setTextColor(ResourcesCompat.getColor(getResources(),R.color.colorBlack, null));
                    rely_time_tv.setTextColor(ResourcesCompat.getColor(getResources(),R.color.colorBlack, null));
                    speed_tv.setTextColor(ResourcesCompat.getColor(getResources(),R.color.colorBlack, null));
                    turn_tv.setTextColor(ResourcesCompat.getColor(getResources(),R.color.colorBlack, null));
                    driving_time_tv.setText(TBUtil.secToString(totalDrivingTime, TBRecordFragment.this.getContext()));
                    rely_time_tv.setText(TBUtil.secToString(totalMassageTime, TBRecordFragment.this.getContext()));
                    // Average speed is formatted by TBUtil from the summed distance and the summed
                    // driving time of the day.
                    speed_tv.setText(TBUtil.averageSpeedToString(totalDistance, totalDrivingTime));
                    turn_tv.setText("" + totalSharpTurn);
                }

                return v;
            }
            else if (position == 2) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // With no records the header slot shows the no-data layout instead, so an empty
                // day still has exactly three cells.
                if (recordQuery.list().size() == 0) {
                    return inflater.inflate(R.layout.tb_record_no_data, parent, false);
                }

                View    headerView          = inflater.inflate(R.layout.tb_record_location_header_cell, parent, false);
                TextView total_tv   = headerView.findViewById(R.id.location_header_total_distance);
                total_tv.setText(getString(R.string.total) + TBUtil.meterToString(totalDistance, getActivity()));
                return headerView;
            }

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View    v          = inflater.inflate(R.layout.tb_record_location_cell, parent, false);
            TBDBRecord record     = recordQuery.list().get(position - 3);
            TextView place_tv     = v.findViewById(R.id.location_place);
            TextView time_tv      = v.findViewById(R.id.location_time);
            TextView distance_tv  = v.findViewById(R.id.location_distance);
            // A start or end location that is null, empty or "OBTAINING" shows the obtaining text.
            // "CANNOT_OBTAIN" shows the cannot-obtain text. Any other value is shown as stored.
            String   startZoneStr = record.getStartLocation() != null && !record.getStartLocation().equals("OBTAINING") && !record.getStartLocation().isEmpty() ? record.getStartLocation().equals("CANNOT_OBTAIN") ? getString(R.string.cannot_obtaining) : record.getStartLocation() : getString(R.string.obtaining);
            String   endZoneStr   = record.getEndLocation() != null && !record.getEndLocation().equals("OBTAINING") && !record.getEndLocation().isEmpty() ? record.getEndLocation().equals("CANNOT_OBTAIN") ? getString(R.string.cannot_obtaining) : record.getEndLocation() : getString(R.string.obtaining);

            place_tv.setText(startZoneStr + " " + getString(R.string.go) + " " + endZoneStr);
            time_tv.setText(TBUtil.getTimeStringFromDate(record.getStartDate()) + " - " + TBUtil.getTimeStringFromDate(record.getEndDate()));
            distance_tv.setText(TBUtil.meterToString(record.getDistance(), getActivity()));
            return v;
        }
    }

    /**
     * Does nothing unless this page is the visible one, since all pages share the activity's
     * button. The host must be a TBRecordActivity. An empty day hides the button and clears its
     * listener, so no empty image can be shared.
     */
    private void updateShareButton() {

        if (!getUserVisibleHint()) {
            return;
        }

        final TBRecordActivity activity = (TBRecordActivity) getActivity();

        if (recordQuery.list().size() == 0) {
            activity.rightImageBtn.setVisibility(View.GONE);
            activity.rightImageBtn.setOnClickListener(null);
        }
        else {
            activity.rightImageBtn.setVisibility(View.VISIBLE);
            Log.i(TAG, "gggg1");
            activity.rightImageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "onClick");
                    // Saving through insertImage needs write storage permission. Without it the
                    // request is made with code 6896, and onRequestPermissionsResult resumes the
                    // share.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6896);
                    }
                    else {
                        shareBitmap();
                    }
                }
            });
        }
    }

    /**
     * Recomputes the day's data from the database and then refreshes the list.
     */
    private void updateView() {

        // The range runs from 00:00:00 to 23:59:59 of the date's calendar day in the default time
        // zone. The query orders the day's records newest first.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        Date startDate = calendar.getTime();

        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);

        Date     endDate   = calendar.getTime();

        Log.i(TAG, "startDate" + startDate.toString() + "endDate" + endDate);

        recordDao = ((App) getActivity().getApplication()).getTBDBRecordDao();
        recordQuery = recordDao.queryBuilder().where(TBDBRecordDao.Properties.StartDate.between(startDate, endDate)).orderDesc(TBDBRecordDao.Properties.StartDate).build();

        // The totals are reset before summing, so repeated calls from the today listener do not
        // add on top of earlier results.
        totalDrivingTime = 0;
        totalRelyTime = 0;
        totalMassageTime = 0;
        totalDistance = 0;
        totalSharpTurn = 0;

        List<TBDBRecord> list = recordQuery.list();

        if (list.size() != 0) {
            for (int i = 0; i < list.size(); i++) {

                TBDBRecord          record    = list.get(i);
                // Sharp turns are stored per record as a JSON array, and only its element count is
                // used. A record whose field parses to null adds no turns.
                List<TBLocationModel> sharpturns = JSON.parseArray(record.getSharpTurns(), TBLocationModel.class);
                Log.i(TAG, record.getStartDate().toString() + " time: " + record.getDrivingTime());
                // Each total is a plain sum over the day's records. For example, records with 600
                // and 900 seconds of driving give a totalDrivingTime of 1500.
                totalDrivingTime += record.getDrivingTime();
                totalRelyTime += record.getRelyingTime();
                totalMassageTime += record.getMassageTime();
                totalDistance += record.getDistance();
                if (sharpturns != null) {
                    totalSharpTurn += sharpturns.size();
                }
                Log.d(TAG, "totalDrivingTime: " + totalDrivingTime);
            }
        }

        updateAdapter();

    }

    /**
     * Inflates the list, reads the page's date, and for today's page prepares the listener that
     * refreshes on record changes. Then it loads the day's data.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_view, container, false);

        v.findViewById(R.id.fragment_cover).setVisibility(View.GONE);
        listView = v.findViewById(R.id.fragment_list_view);
        Log.i(TAG, "onCreateView");

        date = (Date) getArguments().getSerializable("date");

        if (DateUtils.isToday(date.getTime())) {
            Log.i(TAG, "isToday");
            listener = new TBInformationUpdateListener() {
                @Override
                protected void onRecordUpdate() {
                    Log.i(TAG, "onRecordUpdate");
                    // updateView is always posted to the UI thread because it touches the list and
                    // its adapter.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateView();
                        }
                    });
                }
            };
        }
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // Clearing the adapter makes updateAdapter create one for this newly inflated ListView.
        // Otherwise a recreated view would only reset the old adapter and would be left with none.
        adapter = null;

        updateView();

        if (is_first_fragment) {
            updateShareButton();
        }

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only the first result is checked, since the request asked for a single permission. A denial
     * leaves the share undone and says nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 6896:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareBitmap();
                }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while the fragment is resumed, so no updates arrive
        // while it is paused.
        if (listener != null) {
            TBInformationUpdater.getInstance().addListener(listener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (listener != null) {
            TBInformationUpdater.getInstance().removeListener(listener);
        }
    }
}
