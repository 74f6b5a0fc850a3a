/*
 * Shows and edits the settings of one of two pillows as a list whose rows are all built in the
 * adapter's getView; the "pillowIndex" intent extra picks the pillow, 0 for the main one and
 * anything else for the second. Switch and picker changes go to the pillow through
 * TBPillowManager, and the pillow answers through a TBPillowEventListener. Each send shows a
 * loading dialog and starts a ten-second timeout, and the matching answer cancels both before the
 * reported value is saved on the shared pillow object and the list is redrawn. The listener is
 * registered only between onResume and onPause, and onPause uploads the pillow's settings through
 * the web API once any answer has marked them changed. Unpairing clears the pillow locally, tells
 * the device and the web API, and closes the screen.
 */
package com.brisaria.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.bigkoo.pickerview.OptionsPickerView;
import com.suke.widget.SwitchButton;
import com.brisaria.R;
import com.brisaria.application.App;
import com.brisaria.object.TBWebParentResult;
import com.brisaria.pillow.TBPillow;
import com.brisaria.pillow.TBPillowEventListener;
import com.brisaria.pillow.TBPillowManager;
import com.brisaria.util.TBUtil;
import com.brisaria.webapi.TBWebApiManager;

import java.util.ArrayList;

public class TBPillowSettingActivity extends TBBaseActivity {
    ListView listView;
    PillowSettingArrayAdapter adapter;

    /**
     * Which pillow this screen edits; every manager command carries it, and every listener
     * callback drops events whose index differs.
     */
    private int pillowIndex;

    /**
     * The manager's own mainPillow or secondPillow object, held by reference, so the rows always
     * read the values the answer callbacks set and save on it.
     */
    TBPillow pillow;

    /**
     * Set by every confirmed answer; while true, onPause uploads the pillow's settings to the web
     * API.
     */
    Boolean isChanged = false;

    TBPillowEventListener listener;

    /**
     * Holds the ten-second timeouts posted after each command; a confirmed answer clears every
     * pending one at once.
     */
    Handler timeoutHandler;

    /**
     * Rebuilt each time the auto massage settings row is drawn; the picker click handlers read
     * these fields when they open.
     */
    ArrayList<String> durationOptions;
    ArrayList<String> intervalOptions;
    /**
     * Requested on/off states, set from a switch before any confirmation dialog opens so that the
     * dialog's OK can send them.
     */
    boolean shouldPowerOnMassage;
    boolean shouldAutoMassage;
    /**
     * Picker results for auto massage, sent together with shouldAutoMassage by updateAutoMassage.
     */
    int intervalTarget;
    int durationTarget;


    /**
     * Every item is an empty placeholder string and only the list size matters; getView maps each
     * position to a row type and inflates a fresh view for it without reusing convertView.
     */
    private class PillowSettingArrayAdapter extends ArrayAdapter<String> {
        public PillowSettingArrayAdapter(Context context, ArrayList<String> items) {
            super(context, 0, items);
        }

        /**
         * Positions are first shifted to one fixed numbering: 0 connection, 1 thickness, 2 sound
         * mode, 3 reminder, 4 explanation, 5 power-on massage, 6 auto massage, 7 auto massage
         * settings, 8 blank spacer, 9 pillow ID, and anything higher the unpair button. For
         * example, the second pillow with auto massage off has eight rows, and its position 5
         * becomes 7 and then 8, the spacer.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The second pillow has no sound mode or reminder rows, so skip them
            if (position >= 2 && pillowIndex == 1) {
                position += 2;
            }

            // The auto massage setting row is only shown while auto massage is enabled
            if (!pillow.getIsAutoMassageEnabled()) {
                // Example: the main pillow with auto massage off has ten rows, so positions 7 to 9
                // become 8 to 10, and the last one lands on the unpair button.
                if (position >= 7) {
                    position += 1;
                }
            }

            if (position == 0) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.tb_connection_state_cell, parent, false);

                TextView connectionStateTv = view.findViewById(R.id.connetion_state_value_tv);

                // The label is green while the pillow can take commands and red otherwise; the
                // connection callbacks redraw it.
                if (pillow.getIsReadyForCommunication()) {
                    connectionStateTv.setText(getText(R.string.connected));
                    TBUtil.setRoundedDrawable(TBPillowSettingActivity.this, connectionStateTv, ResourcesCompat.getColor(getResources(), R.color.colorMainGreen, null), ResourcesCompat.getColor(getResources(), R.color.colorMainGreen, null),
                            2, 18 * 2);
                } else {
                    connectionStateTv.setText(getText(R.string.disconnected));
                    TBUtil.setRoundedDrawable(TBPillowSettingActivity.this, connectionStateTv, ResourcesCompat.getColor(getResources(), R.color.colorMainRed, null), ResourcesCompat.getColor(getResources(), R.color.colorMainRed, null),
                            2, 18 * 2);
                }

                return view;

            } else if (position == 1) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.tb_selection_cell_b, parent, false);
                TextView titleTv = view.findViewById(R.id.selection_b_title_tv);
                titleTv.setText(getText(R.string.pillow_thickness));

                TextView valueTv = view.findViewById(R.id.selection_b_value_tv);

                // Rest level 0 shows as thin, 1 as normal, and any other value as thick.
                if (pillow.getRestLevel() == 0) {
                    valueTv.setText(getText(R.string.pillow_thickness_thin));
                } else if (pillow.getRestLevel() == 1) {
                    valueTv.setText(getText(R.string.pillow_thickness_normal));
                } else {
                    valueTv.setText(getText(R.string.pillow_thickness_thick));
                }

                return view;

            } else if (position == 2) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.tb_selection_cell_b, parent, false);
                TextView titleTv = view.findViewById(R.id.selection_b_title_tv);
                titleTv.setText(getText(R.string.sound_mode));

                TextView valueTv = view.findViewById(R.id.selection_b_value_tv);

                // Sound mode 0 shows as both, 1 as FM, and any other value as pillow.
                if (pillow.getSoundMode() == 0) {
                    valueTv.setText(getText(R.string.sound_mode_both));
                } else if (pillow.getSoundMode() == 1) {
                    valueTv.setText(getText(R.string.sound_mode_fm));
                } else {
                    valueTv.setText(getText(R.string.sound_mode_pillow));
                }

                return view;

            } else if (position == 3) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.tb_toggle_cell, parent, false);

                TextView titleTv = view.findViewById(R.id.toggle_title_tv);
                titleTv.setText(getText(R.string.driving_reminder));

                SwitchButton switchBtn = view.findViewById(R.id.toggle_switch);
                switchBtn.setEnabled(true);
                switchBtn.setEnableEffect(true);
                switchBtn.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                        // Rebuilding the list redraws the switch from the stored flag, which
                        // undoes the flip the user just made.
                        if (!pillow.getIsReadyForCommunication()) {
                            popNotConnectedDialog();
                            reloadListView();
                            return;
                        }
                        // The stored reminder flag does not change here; it changes only when
                        // onReminderChanged reports the pillow's answer.
                        TBPillowManager.getInstance().setReminder(pillowIndex, isChecked ? 1 : 0);
                        // If no answer arrives within 10000 ms the timeout dialog appears; an
                        // answer that comes in time removes this callback first.
                        timeoutHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                popTimeoutDialog();
                            }
                        }, 10000);
                        showLoadingDialog();
                    }
                });
                // The switch always reflects the stored flag, not the last request.
                if (pillow.getIsReminderEnabled()) {
                    switchBtn.setChecked(true);
                } else {
                    switchBtn.setChecked(false);
                }

                return view;

            } else if (position == 4) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.tb_explaintion_cell, parent, false);

                TextView explainTv = view.findViewById(R.id.explain_tv);

                // Only the main pillow reaches this row through the reminder rows; the second
                // pillow reaches it at its position 2 and shows it blank.
                if (pillowIndex == 0) {
                    explainTv.setText(getText(R.string.driving_reminder_explain));
                } else {
                    explainTv.setText("");
                }
                return view;

            } else if (position == 5) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.tb_toggle_cell, parent, false);

                TextView titleTv = view.findViewById(R.id.toggle_title_tv);
                titleTv.setText(getText(R.string.power_on_massage));

                SwitchButton switchBtn = view.findViewById(R.id.toggle_switch);
                switchBtn.setEnabled(true);
                switchBtn.setEnableEffect(true);
                switchBtn.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                        if (!pillow.getIsReadyForCommunication()) {
                            popNotConnectedDialog();
                            reloadListView();
                            return;
                        }
                        // Turning the feature on waits for the confirmation dialog before sending,
                        // while turning it off sends at once.
                        shouldPowerOnMassage = isChecked;
                        if (isChecked) {
                            popPowerOnMassage();
                        } else {
                            updatePowerOnMassage();
                        }
                    }
                });

                if (pillow.getIsPowerOnMassageEnabled()) {
                    switchBtn.setChecked(true);
                } else {
                    switchBtn.setChecked(false);
                }

                return view;

            } else if (position == 6) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.tb_toggle_cell, parent, false);

                TextView titleTv = view.findViewById(R.id.toggle_title_tv);
                titleTv.setText(getText(R.string.auto_massage));

                SwitchButton switchBtn = view.findViewById(R.id.toggle_switch);
                switchBtn.setEnabled(true);
                switchBtn.setEnableEffect(true);
                switchBtn.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                        if (!pillow.getIsReadyForCommunication()) {
                            popNotConnectedDialog();
                            reloadListView();
                            return;
                        }
                        // Same split as power-on massage: on asks for confirmation first, off
                        // sends at once with the current targets.
                        shouldAutoMassage = isChecked;
                        if (isChecked) {
                            popAutoMassage();
                        } else {
                            updateAutoMassage();
                        }
                    }
                });
                if (pillow.getIsAutoMassageEnabled()) {
                    switchBtn.setChecked(true);
                } else {
                    switchBtn.setChecked(false);
                }

                return view;

            } else if (position == 7) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.tb_auto_massage_setting, parent, false);

                TextView durationValueTv = view.findViewById(R.id.auto_massage_duration_value_tv);
                TextView intervalValueTv = view.findViewById(R.id.auto_massage_interval_value_tv);

                // The labels show the stored values; the pickers change only the targets, and the
                // labels update once onAutoMassageChanged rebuilds the list.
                durationValueTv.setText("" + pillow.getAutoMassageDuration());

                durationOptions = new ArrayList<>();
                durationOptions.add("1");
                durationOptions.add("2");
                durationOptions.add("3");
                durationOptions.add("4");
                durationOptions.add("5");

                durationValueTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens at the stored duration minus one as an index, so a
                        // stored 4 preselects the fourth entry.
                        OptionsPickerView pvOptions = new OptionsPickerView.Builder(TBPillowSettingActivity.this, new OptionsPickerView.OnOptionsSelectListener() {
                            @Override
                            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                                Log.i(TAG, options1  + "  " + option2 + "    " + options3);
                                // The picker reports a zero-based index into the five entries, so
                                // the third entry, index 2, sets a duration of 3.
                                durationTarget = options1 + 1;
                                // The interval target keeps the stored value that reloadListView
                                // put there, so only the duration changes in the request.
                                updateAutoMassage();
                            }
                        })
                                .setTitleText(getString(R.string.duration))
                                .setSubmitText(getString(R.string.ok))
                                .setCancelText(getString(R.string.cancel))
                                .setSelectOptions(pillow.getAutoMassageDuration() - 1,0,0)
                                .build();
                        pvOptions.setPicker(durationOptions);
                        pvOptions.show();
                    }
                });

                intervalValueTv.setText("" + pillow.getAutoMassageInterval());

                intervalOptions = new ArrayList<>();
                intervalOptions.add("10");
                intervalOptions.add("20");
                intervalOptions.add("30");
                intervalOptions.add("40");
                intervalOptions.add("50");
                intervalOptions.add("60");
                intervalOptions.add("90");
                intervalOptions.add("120");

                intervalValueTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The stored interval is preselected by its position in the list; indexOf
                        // returns -1 when the stored value is not one of the eight listed.
                        OptionsPickerView pvOptions = new OptionsPickerView.Builder(TBPillowSettingActivity.this, new OptionsPickerView.OnOptionsSelectListener() {
                            @Override
                            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                                // Unlike the duration, the value is parsed back from the list
                                // because the steps are uneven: index 6 gives 90 and index 7 gives
                                // 120.
                                intervalTarget = Integer.valueOf(intervalOptions.get(options1));
                                updateAutoMassage();
                            }
                        })
                                .setTitleText(getString(R.string.interval))
                                .setSubmitText(getString(R.string.ok))
                                .setCancelText(getString(R.string.cancel))
                                .setSelectOptions(intervalOptions.indexOf("" + pillow.getAutoMassageInterval()),0,0)
                                .build();

                        pvOptions.setPicker(intervalOptions);
                        pvOptions.show();
                    }
                });

                return view;

            } else if (position == 8) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.tb_explaintion_cell, parent, false);

                TextView explainTv = view.findViewById(R.id.explain_tv);

                // A blank spacer row, used for both pillows.
                explainTv.setText("");

                return view;

            } else if (position == 9) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.tb_label_cell, parent, false);

                TextView labelTitleTv = view.findViewById(R.id.label_title_tv);
                labelTitleTv.setText(getText(R.string.pillow_id));

                TextView labelValueTv = view.findViewById(R.id.label_value_tv);
                // Shows only the first six characters; the ID is empty once unpaired.
                labelValueTv.setText(pillow.getPillowID().substring(0, Math.min(6, pillow.getPillowID().length())));

                return view;
            } else {
                // Every position past the pillow ID row falls through to the unpair button.
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.tb_logout_cell, parent, false);

                Button unpairBtn = view.findViewById(R.id.logout_btn);

                if (pillowIndex == 0) {
                    unpairBtn.setText(getText(R.string.unpair_pillow_main));
                } else {
                    unpairBtn.setText(getText(R.string.unpair_pillow_second));
                }

                unpairBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unpairing always goes through a confirmation dialog first.
                        popUnpair();
                    }
                });

                return view;
            }
        }
    }

    /**
     * Confirms turning auto massage on. OK sends the request with the current targets, while
     * Cancel clears the requested flag and rebuilds the list so the switch returns to the stored
     * off state. Because the dialog cannot be dismissed any other way, one of the two paths always
     * runs.
     */
    private void popAutoMassage() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

        alertDialogBuilder.setMessage(R.string.auto_massage_desc);

        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateAutoMassage();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                shouldAutoMassage = false;
                reloadListView();
            }
        });

        alertDialogBuilder.setCancelable(false);

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }


    /**
     * Confirms turning power-on massage on. OK sends the request, while Cancel clears the
     * requested flag and rebuilds the list so the switch returns to the stored state. The dialog
     * cannot be dismissed without choosing a button.
     */
    private void popPowerOnMassage() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

        alertDialogBuilder.setMessage(R.string.power_on_massage_desc);

        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updatePowerOnMassage();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                shouldPowerOnMassage = false;
                reloadListView();
            }
        });

        alertDialogBuilder.setCancelable(false);

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Asks before unpairing, with a title that names which pillow; OK runs unpair and Cancel does
     * nothing.
     */
    private void popUnpair() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

        if (pillowIndex == 0) {
            alertDialogBuilder.setTitle(R.string.unpair_pillow_confirm_main);
        } else {
            alertDialogBuilder.setTitle(R.string.unpair_pillow_confirm_second);
        }

        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unpair();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialogBuilder.setCancelable(false);

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Builds a new adapter rather than notifying the old one, because the row count depends on the
     * pillow and on whether auto massage is enabled: 10 or 11 rows for the main pillow, 8 or 9 for
     * the second.
     */
    private void reloadListView() {
        ArrayList<String> objects = new ArrayList<>();

        // Resets the picker targets and the on/off flag to the stored values, so a picker that
        // changes only the duration or only the interval still sends the rest unchanged.
        intervalTarget = pillow.getAutoMassageInterval();
        durationTarget = pillow.getAutoMassageDuration();
        shouldAutoMassage = pillow.getIsAutoMassageEnabled();

        Log.i(TAG, "isAutoMassageEnabled" + pillow.getIsAutoMassageEnabled());
        // One extra row for the auto massage settings when auto massage is on
        int autoMassageSettingNum = 0;
        if (pillow.getIsAutoMassageEnabled()) {
            autoMassageSettingNum = 1;
        }
        // The second pillow gets two fewer rows because getView skips its sound mode and reminder
        // rows.
        if (pillowIndex == 0) {
            for (int i = 0; i < 10 + autoMassageSettingNum; i++) {
                objects.add("");
            }
        } else {
            for (int i = 0; i < 8 + autoMassageSettingNum; i++) {
                objects.add("");
            }
        }
        adapter = new PillowSettingArrayAdapter(this, objects);

        listView.setAdapter(adapter);
    }

    /**
     * Sends the on/off flag, interval and duration together. Example: with auto massage on and a
     * stored duration of 2, picking an interval of 30 sends on, 30 and 2.
     */
    private void updateAutoMassage() {
        // Checked again here because a dialog or picker can finish after the connection has
        // dropped.
        if (!pillow.getIsReadyForCommunication()) {
            popNotConnectedDialog();
            reloadListView();
            return;
        }
        Log.i(TAG, "intervalTarget: " + intervalTarget + "durationTarget" + durationTarget);
        TBPillowManager.getInstance().setAutoMassage(pillowIndex, shouldAutoMassage? 1: 0, intervalTarget, durationTarget);
        // Each call posts another timeout; a confirmed answer removes all of them together.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popTimeoutDialog();
            }
        }, 10000);
        showLoadingDialog();
    }

    /**
     * Sends the flag chosen by the switch, then waits for onPowerOnMassageChanged or the
     * ten-second timeout.
     */
    private void updatePowerOnMassage() {
        if (!pillow.getIsReadyForCommunication()) {
            popNotConnectedDialog();
            reloadListView();
            return;
        }
        TBPillowManager.getInstance().setPowerOnMassage(pillowIndex, shouldPowerOnMassage ? 1 : 0);
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popTimeoutDialog();
            }
        }, 10000);
        showLoadingDialog();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the same exit animation as the back button in the action bar.
        overridePendingTransition(R.anim.nothing, R.anim.pop);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = "TBPillowSettingActivity";
        super.onCreate(savedInstanceState);

        timeoutHandler = new Handler();

        // Without the extra, the screen edits the main pillow.
        pillowIndex = getIntent().getIntExtra("pillowIndex", 0);

        setContentView(R.layout.activity_list_view);

        this.getSupportActionBar().getCustomView().setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorMainBlue, null));
        TextView actionBarTitleTv = this.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title_tv);
        actionBarTitleTv.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorWhite, null));

        if (pillowIndex == 0) {
            actionBarTitleTv.setText(getResources().getString(R.string.main_pillow_setting));
            // The title and the pillow object follow the same index test, so any value other than
            // 0 selects the second pillow.
            pillow = TBPillowManager.getInstance().mainPillow;
        } else {
            actionBarTitleTv.setText(getResources().getString(R.string.second_pillow_setting));
            pillow = TBPillowManager.getInstance().secondPillow;
        }

        backImageBtn.setImageResource(R.mipmap.ic_gen_return_white);
        // Closes the screen with the same exit animation that onBackPressed uses.
        backImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.nothing, R.anim.pop);
            }
        });
        backImageBtn.setVisibility(View.VISIBLE);

        leftImageBtn.setVisibility(View.GONE);
        rightImageBtn.setVisibility(View.GONE);

        listView = findViewById(R.id.activity_list_view);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        // Clicks arrive with the raw list position, not the remapped row number used by getView.
        // Position 1 is the thickness row for both pillows. Position 2 is the sound mode row only
        // for the main pillow; for the second it is the explanation row, so the index check keeps
        // it from opening the sound mode screen.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1) {

                    if (pillow.getIsReadyForCommunication()) {
                        Intent intent = new Intent(TBPillowSettingActivity.this, TBPillowThicknessActivity.class);
                        intent.putExtra("pillowIndex", pillowIndex);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push, R.anim.nothing);
                    } else {
                        popNotConnectedDialog();
                    }

                } else if (position == 2) {
                    if (pillowIndex == 0) {

                        if (pillow.getIsReadyForCommunication()) {
                            Intent intent = new Intent(TBPillowSettingActivity.this, TBFMActivity.class);
                            intent.putExtra("pillowIndex", pillowIndex);
                            startActivity(intent);
                            overridePendingTransition(R.anim.push, R.anim.nothing);
                        } else {
                            popNotConnectedDialog();
                        }


                    }
                }
            }
        });

        // The list is built here, before the listener exists; onResume registers the listener
        // later.
        reloadListView();

        // Every callback ignores events for the other pillow and moves its work onto the UI thread
        // with runOnUiThread, because the adapter, the dialogs and the handler are used there.
        listener = new TBPillowEventListener() {
            @Override
            protected void onPillowReadyForCommunication(int index) {
                Log.i(TAG, "onPillowReadyForCommunication: " + index);
                if (index != pillowIndex) {
                    return;
                }
                // Connection changes only redraw the rows, which re-read the readiness flag.
                TBPillowSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            protected void onPillowDisconnected(int index) {
                if (index != pillowIndex) {
                    return;
                }
                Log.i(TAG, "onPillowDisconnected" + index);
                TBPillowSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            protected void onReminderChanged(int isOn, int index) {
                if (index != pillowIndex) {
                    return;
                }
                TBPillowSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "onReminderChanged" + isOn);
                        // Stores and saves the value the pillow reported, not the switch position,
                        // then closes the loading dialog.
                        pillow.setIsReminderEnabled(isOn == 1);
                        pillow.save();
                        hideLoadingDialog();
                        // Passing null removes every pending callback on this handler, including
                        // timeouts left by earlier sends.
                        timeoutHandler.removeCallbacksAndMessages(null);
                        isChanged = true;
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            protected void onPowerOnMassageChanged(int isOn, int index) {
                if (index != pillowIndex) {
                    return;
                }
                TBPillowSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "onPowerOnMassageChanged" + isOn);
                        pillow.setIsPowerOnMassageEnabled(isOn == 1);
                        pillow.save();
                        hideLoadingDialog();
                        timeoutHandler.removeCallbacksAndMessages(null);
                        isChanged = true;
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            protected void onAutoMassageChanged(int isOn, int interval, int duration, int index) {
                if (index != pillowIndex) {
                    return;
                }
                TBPillowSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "onAutoMassageChanged" + isOn + " " + interval + " " + duration);
                        pillow.setIsAutoMassageEnabled(isOn == 1);
                        pillow.setAutoMassageInterval(interval);
                        pillow.setAutoMassageDuration(duration);
                        pillow.save();
                        hideLoadingDialog();
                        timeoutHandler.removeCallbacksAndMessages(null);
                        isChanged = true;
                        // Rebuilds the list instead of notifying the adapter, because turning auto
                        // massage on or off adds or removes the settings row, and reloadListView
                        // also resets the targets to the newly stored values.
                        reloadListView();
                    }
                });
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removed here and added again in onResume, so answers that arrive while the screen is in
        // the background are not handled here.
        TBPillowManager.getInstance().removeListener(listener);

        if (isChanged) {
            // Uploads this pillow's stored reminder flag, rest level, sound mode, FM value and
            // auto massage flag; the result is only logged.
            StringRequest stringRequest = TBWebApiManager.getInstance().setPillowInfo(pillow.getPillowID(), pillow.getIsReminderEnabled() ? 1 : 0, pillow.getRestLevel(), pillow.getSoundMode(), pillow.getFm(), 0, pillow.getIsAutoMassageEnabled() ? 1: 0, pillowIndex, new TBWebApiManager.SetPillowInfoListener() {
                @Override
                public void onSetPillowInfoFailed() {
                    Log.i(TAG, "onSetPillowInfoFailed");
                }

                @Override
                public void onSetPillowInfoSucessed(TBWebParentResult result) {
                    Log.i(TAG, "onSetPillowInfoSucessed" + result.getSuccess());
                }
            });

            ((App)getApplication()).mQueue.add(stringRequest);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws every row from the pillow's current values before listening for new answers
        // again.
        adapter.notifyDataSetChanged();

        TBPillowManager.getInstance().addListener(listener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A change left unanswered when the screen closed must not time out on it later.
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Sends the unpair command only when the pillow is reachable, but always clears it locally:
     * state UNPAIRED, empty MAC address and ID, saved, then disconnected. It then queues an upload
     * of a blank record for this pillow index and closes the screen without waiting for the reply,
     * which is only logged.
     */
    public void unpair() {
        if (pillow.getIsReadyForCommunication()) {
            TBPillowManager.getInstance().unpair(pillowIndex);
        }
        pillow.setState(TBPillow.UNPAIRED);

        pillow.setMacAddress("");
        pillow.setPillowID("");
        pillow.save();

        // The disconnect runs even when the unpair command could not be sent.
        TBPillowManager.getInstance().disconnect(pillowIndex);

        StringRequest stringRequest = TBWebApiManager.getInstance().setPillowInfo("", 0, 0, 0, 0, 0, 0, pillowIndex, new TBWebApiManager.SetPillowInfoListener() {
            @Override
            public void onSetPillowInfoFailed() {
                Log.i(TAG, "onSetPillowInfoFailed");
            }

            @Override
            public void onSetPillowInfoSucessed(TBWebParentResult result) {
                Log.i(TAG, "onSetPillowInfoSucessed" + result.getSuccess());
            }
        });

        ((App)getApplication()).mQueue.add(stringRequest);

        finish();
    }

}
