/*
 * Shows one numbered step of the pairing instructions, with a title, a description and an
 * illustration, and a button that moves on to the pairing screen. The factory stores a pillow
 * index and a scene index in the fragment arguments, and onCreate copies them into fields.
 * onCreateView then picks the texts and image by scene index, and for scenes 0 and 3 it also picks
 * the description by pillow index. Scene 5 is the only scene whose branch does not hide the next
 * button.
 */
package com.brisaria.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisaria.R;
import com.brisaria.activity.TBPairingActivity;
import com.brisaria.util.TBUtil;

public class TBPairingInstructionFragment extends Fragment {
    /**
     * Puts both indexes in the argument Bundle rather than in a constructor. The framework keeps
     * fragment arguments when it recreates the fragment, so the values survive.
     */
    public static TBPairingInstructionFragment newInstance(int pillowIndex, int sceneIndex) {
        TBPairingInstructionFragment fragment = new TBPairingInstructionFragment();
        Bundle b = new Bundle();
        b.putInt("pillowIndex", pillowIndex);
        b.putInt("sceneIndex", sceneIndex);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Copied from the arguments in onCreate. onCreateView and the click listener both read them.
     */
    private int pillowIndex, sceneIndex;

    /**
     * Needs the fragment to be built through newInstance, since getArguments() returns null when
     * no arguments were set. A missing key falls back to 0, which selects scene 0 and the main
     * pillow text.
     */
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        pillowIndex = this.getArguments().getInt("pillowIndex", 0);
        sceneIndex = this.getArguments().getInt("sceneIndex", 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pairing_instruction, container, false);

        TextView titleText = view.findViewById(R.id.pairng_instruction_title);
        TextView descText = view.findViewById(R.id.pairng_instruction_desc);
        ImageView illust = view.findViewById(R.id.pairng_instruction_img);
        Button nextButton = view.findViewById(R.id.pairng_instruction_next_btn);

        TBUtil.setRoundedDrawable(getContext(), nextButton, 0, getResources().getColor(R.color.colorMainBlue), 2, 30);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only pillowIndex is passed on, so the pairing activity does not learn which
                // scene the user came from.
                Intent i = new Intent(getActivity(), TBPairingActivity.class);
                i.putExtra("pillowIndex", pillowIndex);
                startActivity(i);
                // Finishing the host activity takes it off the back stack, so pressing Back in the
                // pairing activity does not return to these instructions.
                getActivity().finish();
            }
        });

        // Each scene index from 0 to 5 maps to its own title, description and illustration. Any
        // other index matches no branch, so the views keep the content set in the layout.
        if(sceneIndex == 0){
            titleText.setText(getResources().getString(R.string.pairing_title_1));
            // Pillow index 0 gets the main text. Every other value gets the second text.
            if(pillowIndex == 0){
                descText.setText(getResources().getString(R.string.pairing_desc_1_main));
            } else {
                descText.setText(getResources().getString(R.string.pairing_desc_1_second));
            }
            illust.setImageResource(R.mipmap.bg_install_1);
            nextButton.setVisibility(View.INVISIBLE);
        } else if (sceneIndex == 1){
            titleText.setText(getResources().getString(R.string.pairing_title_2));
            descText.setText(getResources().getString(R.string.pairing_desc_2));
            illust.setImageResource(R.mipmap.bg_install_2);
            nextButton.setVisibility(View.INVISIBLE);
        } else if (sceneIndex == 2){
            titleText.setText(getResources().getString(R.string.pairing_title_3));
            descText.setText(getResources().getString(R.string.pairing_desc_3));
            illust.setImageResource(R.mipmap.bg_install_3);
            nextButton.setVisibility(View.INVISIBLE);
        } else if (sceneIndex == 3){
            titleText.setText(getResources().getString(R.string.pairing_title_4));
            if(pillowIndex == 0){
                descText.setText(getResources().getString(R.string.pairing_desc_4_main));
            } else {
                descText.setText(getResources().getString(R.string.pairing_desc_4_second));
            }
            illust.setImageResource(R.mipmap.bg_install_4);
            nextButton.setVisibility(View.INVISIBLE);
        } else if (sceneIndex == 4){
            titleText.setText(getResources().getString(R.string.pairing_title_5));
            descText.setText(getResources().getString(R.string.pairing_desc_5));
            illust.setImageResource(R.mipmap.bg_install_5);
            nextButton.setVisibility(View.INVISIBLE);
        } else if (sceneIndex == 5){
            titleText.setText(getResources().getString(R.string.pairing_title_6));
            descText.setText(getResources().getString(R.string.pairing_desc_6));
            illust.setImageResource(R.mipmap.bg_install_6);
        }

        return view;
    }
}
