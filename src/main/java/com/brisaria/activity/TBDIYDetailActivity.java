/*
 * Lets the user edit one custom massage routine, or create a new one, from the routine list stored
 * under "DIY_LIST" in shared preferences. The row list shows the routine's name, then its actions,
 * then an "add" row, and it is rebuilt from actionList after every change. Tapping an action picks
 * a new type from the names of the default routines, tapping the add row appends one, and dragging
 * reorders them. A trash mode turns taps into deletes. Any change sets isChanged, and onPause then
 * writes the whole routine list back to preferences and sends it to the server.
 */
package com.brisaria.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.toolbox.StringRequest;
import com.bigkoo.pickerview.OptionsPickerView;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.brisaria.R;
import com.brisaria.application.App;
import com.brisaria.massage.TBMassageAction;
import com.brisaria.massage.TBMassageActionList;
import com.brisaria.massage.TBMassageRoutineList;
import com.brisaria.object.TBWeChatProfile;
import com.brisaria.object.TBWebParentResult;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;
import com.brisaria.webapi.TBWebApiManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class TBDIYDetailActivity extends AppCompatActivity {
    /**
     * Also used as the page name for the analytics page start and end calls.
     */
    private String TAG = "TBDIYDetailActivity";
    TBWeChatProfile profile;
    /**
     * Position of the routine in the custom list; a value equal to the list's size means a new
     * routine that is appended on save.
     */
    int editIndex = 0;
    DIYDetailArrayAdapter adapter;
    DragSortListView listView;
    TBMassageActionList actionList;
    TBMassageRoutineList routineList;
    ArrayList<String> defaultActionList;
    EditText nameEt;
    Button doneBtn;
    ImageButton editBtn;
    /**
     * Set by every edit to the name or actions. onPause saves only when it is true.
     */
    Boolean isChanged = false;
    /**
     * True in delete mode. The list then drops the add row, and a tap on an action removes it
     * instead of opening the picker.
     */
    Boolean isEditing = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the same exit animation as the toolbar back button.
        overridePendingTransition(R.anim.nothing, R.anim.pop);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Assumes a profile has already been stored, since its name and fields are read straight
        // away.
        profile = JSON.parseObject(TBSharedPreferenceManager.getInstance().read("WECHAT_PROFILE", ""), TBWeChatProfile.class);
        Log.i(TAG, profile.getUnionid() + " " + profile.getName() + " " + profile.getIconUrl());

        editIndex = getIntent().getIntExtra("editIndex",0);

        // Replaces the default action bar with a custom layout whose title and buttons are set up
        // below.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_bar);
        getSupportActionBar().setElevation(0);
        View customView = getSupportActionBar().getCustomView();
        Toolbar parent =(Toolbar) customView.getParent();
        parent.setPadding(0,0,0,0);//for tab otherwise give space in tab
        // Removes the toolbar's content insets so the custom view fills its full width.
        parent.setContentInsetsAbsolute(0,0);

        routineList = JSON.parseObject(TBSharedPreferenceManager.getInstance().read("DIY_LIST", ""), TBMassageRoutineList.class);

        // An index one past the last custom routine means a new routine is being created, not an
        // existing one edited.
        if(editIndex == routineList.getCustomList().size())
        {
            actionList = new TBMassageActionList();
            // Builds the default name from a string resource and a 1-based number; for example,
            // editIndex 2 gives the suffix "3", after the profile name.
            String massageDiyMethodStr = getText(R.string.massage_method_setting_detail_default_name) + "" + (editIndex+1);
            actionList.setName(profile.getName() + massageDiyMethodStr);

            TBMassageAction firstAction = new TBMassageAction();
            // A new routine starts with one action of type 0 and duration 1, so the list is never
            // empty.
            firstAction.setMassageDuration(1);
            firstAction.setMassageAction(0);
            actionList.addAction(firstAction);

            // Marks the new routine dirty so it is saved on pause even if the user changes
            // nothing.
            isChanged = true;
        }
        else
        {
            // Edits the routine object held inside routineList itself, so changes already show in
            // that list before onPause stores it.
            actionList = routineList.getCustomList().get(editIndex);
        }
        Log.i("gg", routineList.getCustomList().size() + " " +routineList.getDefaultList().size());
        getSupportActionBar().getCustomView().setBackgroundColor(ResourcesCompat.getColor(this.getResources(),R.color.colorMainBlue,null));

        TextView titleTv = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title_tv);
        titleTv.setTextColor(ResourcesCompat.getColor(this.getResources(),R.color.colorWhite,null));
        titleTv.setText(this.getResources().getString(R.string.massage_method_setting_detail));

        ImageButton infoBtn = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_left_btn);
        infoBtn.setVisibility(View.GONE);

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
            public void onClick(View v) {
                changeToNormalMode();
                updateListView();
            }
        });

        setContentView(R.layout.activity_drag_and_drop_list_view);
        listView = findViewById(R.id.activity_drag_and_drop_list_view);

        listView.setDivider(null);  // remove divider
        listView.setDividerHeight(0);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is the name cell, which handles its own input.
                if(position ==0)
                {
                    return;
                }
                // In normal mode the add row sits right after the last action. In edit mode there
                // is no such row, so this branch cannot match there.
                if(position == actionList.getActions().size() + 1)//plus button
                {
                    // A routine is capped at 5 actions. A tap beyond that shows a dialog instead.
                    if(actionList.getActions().size() < 5)
                    {
                        addNewAction();
                    }
                    else
                    {
                        popMaxReached();
                    }
                }
                else if(isEditing)//delete
                {
                    // List positions are offset by the name row, so position 1 is action 0.
                    actionList.getActions().remove(position-1);
                    isChanged = true;
                    updateListView();
                }
                else
                {
                    editAction(position-1);
                }
            }
        });

        // Rows are drawn only at layout, after onCreate has finished, so defaultActionList is
        // filled by the time getView reads it.
        updateListView();

        defaultActionList = new ArrayList<String>();
        // The default routine names serve both as the picker's options and as labels, where an
        // action's massageAction value indexes this list.
        for(int i=0; i<routineList.getDefaultList().size(); i++)
        {
            defaultActionList.add(routineList.getDefaultList().get(i).getName());
        }


        listView.setDropListener(onDrop);
        DragSortController controller = new DragSortController(listView);
        // Dragging starts only from the handle icon in each action row. Swipe-to-remove is
        // disabled because deletion is done through edit mode.
        controller.setDragHandleId(R.id.drag_and_drop_iv);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DRAG);
        listView.setFloatViewManager(controller);

        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);
    }


    private void addNewAction()
    {
        // An index equal to the action count makes editAction append, not replace.
        editAction(actionList.getActions().size());
    }
    private void editAction(final int index)
    {
        // Hides the soft keyboard, likely from the name field, before the picker appears.
        hideKeyboard();

        OptionsPickerView pvOptions = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // Each selection builds a fresh action with duration 1, so any earlier duration at
                // this index is replaced.
                TBMassageAction action = new TBMassageAction();
                action.setMassageDuration(1);
                action.setMassageAction(options1);
                if(index < actionList.getActions().size())
                {
                    actionList.getActions().set(index, action);
                }
                else
                {
                    actionList.addAction(action);
                }
                isChanged = true;
                updateListView();
            }
        })
                .setSubmitText(getString(R.string.ok))
                .setCancelText(getString(R.string.cancel))
                .setSelectOptions((index < actionList.getActions().size()) ? actionList.getActions().get(index).getMassageAction() : 0,0,0)
                .build();

        pvOptions.setPicker(defaultActionList);
        pvOptions.show();
    }

    private void changeToEditMode()
    {
        // Shows the Done button in place of the trash button until normal mode is restored.
        isEditing = true;

        doneBtn.setVisibility(View.VISIBLE);
        editBtn.setVisibility(View.GONE);

        hideKeyboard();
    }

    private void changeToNormalMode()
    {
        isEditing = false;

        doneBtn.setVisibility(View.GONE);
        // The trash button appears only when there are at least 2 actions, because the last action
        // may not be deleted.
        if(actionList.getActions().size() >= 2)
        {
            editBtn.setVisibility(View.VISIBLE);
        }

        hideKeyboard();

    }

    private void popMaxReached()
    {
        // A dialog with only an OK button that does nothing but close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyDialogTheme);
        builder.setTitle(R.string.massage_method_setting_detail_max_reached);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setCancelable(true);
        builder.show();
    }

    private void hideKeyboard()
    {
        // The window token comes from the focused view. If nothing has focus, there is nothing to
        // hide.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void updateListView()
    {
        ArrayList<String>arr=new ArrayList<String>();

        // With one action or fewer, delete mode is left at once, so the final action can never be
        // removed.
        if(actionList.getActions().size() <= 1)
        {
            changeToNormalMode();
        }

        if(isEditing)
        {
            // In edit mode the rows are the name plus one per action, with no add row; for
            // example, 3 actions give 4 rows.
            for(int i=0; i<actionList.getActions().size()+1; i++)
            {
                arr.add("");
            }
        }
        else
        {
            if(actionList.getActions().size() >= 2)
            {
                editBtn.setVisibility(View.VISIBLE);
            }
            else
            {
                editBtn.setVisibility(View.GONE);
            }

            // In normal mode an add row follows; for example, 3 actions give 5 rows (name, 3
            // actions, add).
            for(int i=0; i<actionList.getActions().size()+2; i++)
            {
                arr.add("");
            }
        }

        // The strings are empty placeholders that only set the row count. getView reads the real
        // content from actionList by position.
        adapter = new DIYDetailArrayAdapter(this, arr);
        listView.setAdapter(adapter);
    }

    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener()
            {
                @Override
                public void drop(int from, int to)
                {
                    // Drop positions include the name row at 0, so each is shifted by 1 to get an
                    // action index. A drop onto the name row or the add row lands next to it.
                    to = Math.max(1, Math.min(to, actionList.getActions().size()));
                    if (from != to)
                    {
                        TBMassageAction item = actionList.getActions().get(from-1);
                        actionList.getActions().remove(item);
                        actionList.getActions().add(to-1, item);
                        isChanged = true;
                        updateListView();
                    }
                }
            };


    private class DIYDetailArrayAdapter extends ArrayAdapter<String> {

        public DIYDetailArrayAdapter(Context context, ArrayList<String> items) {
            // A resource id of 0 is passed because getView inflates its own layouts for every row.
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Each call inflates a new row and ignores convertView. The name row rebinds nameEt,
            // the field onPause reads.
            if (position == 0) {
                View row = inflater.inflate(R.layout.tb_diy_name_cell, parent, false);

                nameEt = row.findViewById(R.id.diy_name_et);
                nameEt.setText(actionList.getName());
                nameEt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every keystroke writes the name straight into actionList and marks it
                        // dirty.
                        isChanged = true;
                        actionList.setName(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                return row;
            }
            else if(position == actionList.getActions().size()+1)
            {
                View row = inflater.inflate(R.layout.tb_add_action_cell, parent, false);

                // get physical pixels
                // Converts 20dp to pixels; at a density of 2.0 this is 40 px.
                int valuePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,20,getResources().getDisplayMetrics());

                View rl = row.findViewById(R.id.add_action_rl);
                RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)rl.getLayoutParams();
                // Edits the layout params object in place to put a 20dp gap above the add row.
                params.setMargins(0,valuePx,0,0);//add top margin

                View plusIcon = row.findViewById(R.id.add_action_right_icon);
                plusIcon.setVisibility(View.GONE);
                TextView tv = row.findViewById(R.id.add_action_tv);
                tv.setText(getText(R.string.massage_method_setting_detail_add));
                return row;
            }
            else
            {
                View row = inflater.inflate(R.layout.tb_drag_and_drop_cell, parent, false);

                // Positions are 1-based here because row 0 is the name, so position 1 shows action
                // 0 and its number reads "1".
                TBMassageAction item = actionList.getActions().get(position-1);

                TextView tv =row.findViewById(R.id.drag_and_drop_tv);
                tv.setText(defaultActionList.get(item.getMassageAction()));

                TextView numTv =row.findViewById(R.id.drag_and_drop_number);
                numTv.setText(position+ "");

                ImageView leftIcon = row.findViewById(R.id.drag_and_drop_iv);

                ImageView deleteIcon = row.findViewById(R.id.drag_and_drop_delete);
                deleteIcon.setImageResource(R.mipmap.btn_delete);

                // Edit mode swaps the drag handle for a delete icon, so rows cannot be dragged
                // while deleting.
                if(isEditing)
                {
                    deleteIcon.setVisibility(View.VISIBLE);
                    leftIcon.setVisibility(View.GONE);
                }
                else
                {
                    leftIcon.setVisibility(View.VISIBLE);
                    deleteIcon.setVisibility(View.GONE);
                }

                return row;
            }
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd(TAG);

        // Saving on pause covers leaving by the back button, by the toolbar back button, or by
        // going to the background.
        if(isChanged)
        {
            // Takes the name from the name field, which holds the latest text even if no watcher
            // fired.
            actionList.setName(nameEt.getText().toString());
            // An index past the end means a new routine, so it is appended to the custom list.
            if(editIndex < routineList.getCustomList().size())
            {
                routineList.getCustomList().set(editIndex, actionList);
            }
            else
            {
                routineList.getCustomList().add(actionList);
            }

            // The whole routine list, not just this routine, is serialized both for local storage
            // and for the server request.
            TBSharedPreferenceManager.getInstance().write("DIY_LIST", JSON.toJSONString(routineList));
            Log.i(TAG, "isChanged");

            // The callbacks only log. A failed upload is not retried, and the local copy is
            // already written.
            StringRequest request = TBWebApiManager.getInstance().setMassageRoutine(JSON.toJSONString(routineList), new TBWebApiManager.SetMassageRoutineListener() {
                @Override
                public void onSetMassageRoutineFailed() {
                    Log.i(TAG, "onSetMassageRoutineFailed");
                }

                @Override
                public void onSetMassageRoutineSucessed(TBWebParentResult result) {
                    Log.i(TAG, "onSetMassageRoutineSucessed" + result.getSuccess());
                }
            });
            ((App) getApplication()).mQueue.add(request);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the analytics pause and page-end calls in onPause.
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(TAG);
    }
}
