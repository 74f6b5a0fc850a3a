/*
 * Shows the user's custom massage routines, stored as JSON under the "DIY_LIST" preference key, as
 * a list that ends with an "add" row outside edit mode. onResume, each mode switch and each
 * deletion call updateListView. It re-reads the stored list, builds placeholder rows sized to the
 * routine count and sets a new adapter, whose getView reads routineList directly by position. In
 * normal mode a tap opens TBDIYDetailActivity with the tapped index; in edit mode a tap deletes
 * that routine, saves the list and sets isChanged. After any deletion, onPause sends the
 * serialized list through TBWebApiManager on the application's request queue.
 */
package com.brisaria.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.toolbox.StringRequest;
import com.brisaria.R;
import com.brisaria.application.App;
import com.brisaria.massage.TBMassageActionList;
import com.brisaria.massage.TBMassageRoutineList;
import com.brisaria.object.TBWebParentResult;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;
import com.brisaria.webapi.TBWebApiManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class TBDIYActivity extends AppCompatActivity {

    private String TAG = "TBDIYActivity";

    /**
     * Its String items are only empty placeholders that fix the row count; every row's content
     * comes from routineList by position.
     */
    private class DIYArrayAdapter extends ArrayAdapter<String> {

        public DIYArrayAdapter(Context context,
                                ArrayList<String> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View root = null;
            // the extra last row is the "add" cell
            if(position == routineList.getCustomList().size()){
                // Only reached in normal mode, because edit mode builds one row fewer and leaves
                // out the add cell.
                root = inflater.inflate(R.layout.tb_add_action_cell, parent, false);
                // With routines above it, the add cell gets a 20dp top margin, for example 40px on
                // a screen of density 2.0; with an empty list it keeps its layout margin.
                if(routineList.getCustomList().size()!=0){
                    RelativeLayout rl = root.findViewById(R.id.add_action_rl);
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)rl.getLayoutParams();
                    int topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, TBDIYActivity.this.getResources().getDisplayMetrics());
                    param.setMargins(0, topMargin, 0, 0);
                }
            }else {
                // A fresh view is inflated on every call and convertView is ignored, so row state
                // never carries over from a recycled view.
                root = inflater.inflate(R.layout.tb_selection_cell, parent, false);
                TBMassageActionList routine = routineList.getCustomList().get(position);
                TextView selectionTV = root.findViewById(R.id.selection_tv);
                selectionTV.setText(routine.getName());
                ImageView selectionIV = root.findViewById(R.id.selection_iv);
                ImageView deleteIV = root.findViewById(R.id.selection_delete);
                deleteIV.setImageResource(R.mipmap.btn_delete);
                // Edit mode swaps the selection icon for the delete icon; rows pick up a mode
                // change only because updateListView sets a new adapter afterwards.
                if(isEditing){
                    deleteIV.setVisibility(View.VISIBLE);
                    selectionIV.setVisibility(View.GONE);
                } else {
                    deleteIV.setVisibility(View.GONE);
                    selectionIV.setVisibility(View.VISIBLE);
                }
            }

            return root;
        }
    }


    ImageButton editBtn;
    Button doneBtn;

    DIYArrayAdapter adapter;
    ListView listView;

    TBMassageRoutineList routineList;

    /**
     * Set after a routine is deleted; onPause checks it to decide whether to upload the list.
     */
    Boolean isChanged = false;
    /**
     * Read by getView, updateListView and the item click listener, so all three must see the same
     * value when rows are rebuilt.
     */
    Boolean isEditing = false;

    /**
     * Only flips the flag and the bar buttons; callers must then call updateListView so the rows
     * redraw without the add cell.
     */
    private void changeToEditMode(){
        isEditing = true;
        doneBtn.setVisibility(View.VISIBLE);
        editBtn.setVisibility(View.GONE);
    }

    /**
     * As with changeToEditMode, rows redraw only when updateListView is called next.
     */
    private void changeToNormalMode(){
        isEditing = false;
        doneBtn.setVisibility(View.GONE);
        // The edit button returns only when there is a routine left.
        if(routineList.getCustomList().size()>=1){
            editBtn.setVisibility(View.VISIBLE);
        }
    }

    private void updateListView(){

        // Reloads from preferences instead of keeping the in-memory list, so anything written to
        // DIY_LIST since the last call shows up here.
        routineList = JSON.parseObject(TBSharedPreferenceManager.getInstance().read("DIY_LIST", ""), TBMassageRoutineList.class);
        // When parsing yields null, an empty list is created and written back so later reads find
        // valid JSON.
        if(routineList==null){
            routineList = new TBMassageRoutineList();
            TBSharedPreferenceManager.getInstance().write("DIY_LIST", JSON.toJSONString(routineList));
        }
        // With no routine left, edit mode is dropped.
        if(routineList.getCustomList().size()==0){
            isEditing = false;
        }
        // Row count: with 3 routines, edit mode gives 3 rows, and normal mode gives 4 with the add
        // cell at index 3.
        ArrayList<String> rows = new ArrayList<String>();
        if(isEditing){
            for(int i = 0;i<routineList.getCustomList().size();i++){
                rows.add("");
            }
        } else {
            for(int i = 0;i<routineList.getCustomList().size()+1;i++){
                rows.add("");
            }
        }
        // An empty list shows the default view and hides both edit and done buttons, whatever the
        // mode.
        if(routineList.getCustomList().size()==0){
            findViewById(R.id.list_default_view).setVisibility(View.VISIBLE);
            doneBtn.setVisibility(View.GONE);
            editBtn.setVisibility(View.GONE);
        } else {
            if(isEditing){
                doneBtn.setVisibility(View.VISIBLE);
                editBtn.setVisibility(View.GONE);
            } else {
                doneBtn.setVisibility(View.GONE);
                editBtn.setVisibility(View.VISIBLE);
            }
            findViewById(R.id.list_default_view).setVisibility(View.GONE);
        }


        // A new adapter is set each time instead of notifying the old one, so the row count and
        // mode are always rebuilt from scratch.
        adapter = new DIYArrayAdapter(this,rows);
        listView.setAdapter(adapter);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.nothing,R.anim.pop);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_bar);
        getSupportActionBar().setElevation(0);
        // The custom view's parent is cast to Toolbar so its padding and content insets can be
        // zeroed and the custom bar spans the full width.
        Toolbar parent=(Toolbar) getSupportActionBar().getCustomView().getParent();
        parent.setPadding(0,0,0,0);//for tab otherwise give space in tab
        parent.setContentInsetsAbsolute(0,0);

        setContentView(R.layout.activity_list_view);
        getSupportActionBar().getCustomView().setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorMainBlue, null));
        TextView titleTV = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title_tv);
        titleTV.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorWhite, null));
        titleTV.setText(getResources().getString(R.string.massage_method_setting));
        ImageButton backBtn = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back_btn);
        backBtn.setImageResource(R.mipmap.ic_gen_return_white);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.nothing, R.anim.pop);
            }
        });
        backBtn.setVisibility(View.VISIBLE);
        ImageButton rightBtn = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_right_btn);
        ImageButton leftBtn = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_left_btn);

        rightBtn.setVisibility(View.GONE);
        leftBtn.setVisibility(View.GONE);
        // editBtn is the same view as rightBtn, which was just hidden; updateListView shows it
        // again once routines exist.
        editBtn = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_right_btn);
        editBtn.setImageResource(R.mipmap.btn_trash);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToEditMode();
                updateListView();

            }
        });

        doneBtn = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_right_text_btn);
        doneBtn.setText(getText(R.string.finish));
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeToNormalMode();
                updateListView();
            }
        });
        listView = findViewById(R.id.activity_list_view);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("gg","gg"+position);
                // In edit mode there is no add row, so every position is a valid index into the
                // custom list.
                if(isEditing){
                    // remove the tapped routine
                    routineList.getCustomList().remove(position);
                    // Must be saved before updateListView, which reloads from preferences;
                    // otherwise the deletion would be undone by the reload.
                    TBSharedPreferenceManager.getInstance().write("DIY_LIST", JSON.toJSONString(routineList));
                    updateListView();
                    isChanged = true;
                }else {
                    // In normal mode the position can equal the routine count when the add row is
                    // tapped, and that value is passed as editIndex.
                    Intent intent = new Intent(TBDIYActivity.this, TBDIYDetailActivity.class);
                    intent.putExtra("editIndex",position);
                    startActivity(intent);

                    overridePendingTransition(R.anim.push,R.anim.nothing);
                }

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd(TAG);
        // Only a deletion triggers the upload; the server's answer is only logged and changes
        // nothing locally.
        if(isChanged){
            // post to server if needed
            StringRequest stringRequest =  TBWebApiManager.getInstance().setMassageRoutine(JSON.toJSONString(routineList),new TBWebApiManager.SetMassageRoutineListener() {
                @Override
                public void onSetMassageRoutineFailed() {
                    Log.i(TAG,"onSetMassageRoutineFailed");
                }

                @Override
                public void onSetMassageRoutineSucessed(TBWebParentResult result) {

                    Log.i(TAG,"onSetMassageRoutineSucessed"+result.getSuccess());
                }
            });
            ((App)this.getApplication()).mQueue.add(stringRequest);



        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        //友盟统计时长

        MobclickAgent.onPageStart(TAG);
        // Rebuilding on every resume picks up any change to the stored list made while this screen
        // was hidden.
        updateListView();
    }
}
