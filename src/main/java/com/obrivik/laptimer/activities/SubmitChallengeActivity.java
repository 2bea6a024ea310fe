/*
 * Lets the user submit one recorded lap, chosen by the "lapIndex" extra, as a public or private
 * challenge. onCreate wires the cancel and submit buttons. onStart fills the name field from
 * UserManager, resets the choice to public and hooks the toggle buttons and the editor action to
 * updateChallengeView, which stores the name, fills in the disclaimer and shows the code only for
 * private challenges. Submitting requires a name of at least 8 characters and a confirming dialog.
 * submitChallenge then sends the lap, refreshes the local challenge list and can mail the
 * challenge before closing. The challenge code is never stored: it is recomputed from the device
 * key and the lap's date and time each time it is needed.
 */
package com.obrivik.laptimer.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.PermissionRequestingActivity;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.model.UserManager;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.tripmaster.R;

import unnamed.ChallengeHashing;
import unnamed.Challenges;
import unnamed.ExportMailer;

public class SubmitChallengeActivity extends PermissionRequestingActivity
{
    /**
     * Index into Globals.getLaps() of the lap being submitted, read once in onCreate and used by
     * every later lookup.
     */
    private int lapIndex;
    
    public SubmitChallengeActivity()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        // 65535 is used when the intent has no extras or the extras have no "lapIndex" key.
        lapIndex = 65535;
        if (extras != null)
            lapIndex = extras.getInt("lapIndex", 65535);
        
        setContentView(R.layout.activity_submitchallenge);
        
        View backButton = findViewById(R.id.cancelButton);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SubmitChallengeActivity.this.finish();
            }
        });
        
        // The backButton variable is reused here to hold the submit button.
        backButton = findViewById(R.id.submitButton);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The name is read from the field at click time, so text typed since the last
                // refresh still counts.
                final String fullName = ((EditText)findViewById(R.id.fullnameTextField)).getText().toString();
                // Short names stop here: "Jo Smith" (8 characters) passes, "Jo Smit" (7) only
                // shows dialog 9680 and nothing is sent.
                if (fullName == null || fullName.length() < 8)
                {
                    Dialog.show(9680);
                }
                else
                {
                    // The lap index is mapped to a track index; that index gives the track name
                    // here and the track ID in submitChallenge.
                    final int trackIndex = Globals.getLaps().getTrackLapTime(lapIndex); 
                    final String trackName = Globals.getLaps().getTracknameFromTrack(trackIndex);
                    // The public or private choice comes from the selected state kept by the
                    // toggle listener in onStart.
                    final boolean isPublic = ((Button)findViewById(R.id.publicButton)).isSelected();
                    if (isPublic)
                    {
                        // Public path: dialog 9681 names the track, and only selection 0 goes on
                        // to submit.
                        Dialog.show(9681, trackName, new Dialog.DialogResultListener(){
                            @Override
                            public void onSelection(int sel)
                            {
                                if (sel == 0)
                                    submitChallenge(isPublic, trackIndex, trackName, fullName);
                            }
                        });                    
                    }
                    else
                    {
                        // Private path: dialog 9682 also shows the challenge code, so the user
                        // sees it before confirming; again only selection 0 submits.
                        Dialog.show(9682, trackName, getChallengeCode(), new Dialog.DialogResultListener(){
                            @Override
                            public void onSelection(int sel)
                            {
                                if (sel == 0)
                                    submitChallenge(isPublic, trackIndex, trackName, fullName);
                            }
                        });                    
                    }
                }
            }
        });
    }
    
    @Override
    public void onStart()
    {
        super.onStart();

        // A missing name becomes an empty string so the field and the later length check always
        // work on text.
        String userRealName = UserManager.getUserRealName();
        if (userRealName == null)
            userRealName = "";
        
        EditText editText = (EditText)findViewById(R.id.fullnameTextField);
        editText.setText(userRealName);
        
        Button publicButton = (Button)findViewById(R.id.publicButton);
        Button privateButton = (Button)findViewById(R.id.notListedButton);
        // Each onStart resets the choice to public, so a private choice is not kept across a stop
        // and start.
        publicButton.setSelected(true);
        privateButton.setSelected(false);
        
        // One listener serves both buttons; it compares the clicked view with the two buttons so
        // exactly one stays selected, then refreshes the code label.
        View.OnClickListener buttonPress = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Button publicButton = (Button)findViewById(R.id.publicButton);
                Button privateButton = (Button)findViewById(R.id.notListedButton);
                if (v == publicButton)
                {
                    publicButton.setSelected(true);
                    privateButton.setSelected(false);
                }
                else if (v == privateButton)
                {
                    publicButton.setSelected(false);
                    privateButton.setSelected(true);
                }
                updateChallengeView(null);
            }
        };
        publicButton.setOnClickListener(buttonPress);
        privateButton.setOnClickListener(buttonPress);
        
        // The editor action refreshes the view, which also saves the name; returning false leaves
        // the default handling of the action in place.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int arg1, KeyEvent event)
            {
                updateChallengeView(view);
                return false;
            }
        });
        
        // Initial refresh so the disclaimer and code label match the reset state.
        updateChallengeView(null);
    }
    
    /**
     * Joins the device key, the lap's date string and its time string with "-", hashes the result
     * with String.hashCode and takes the absolute value; the same inputs always give the same
     * number.
     */
    private int computeChallengeCode()
    {
        final Laps.LapTimeType    timeEntry = Globals.getLaps().getLapTime(lapIndex); 
        
        return Math.abs((ChallengeHashing.getDeviceKey(this) + "-"
                        + StringUtils.dateStringLocalized(timeEntry.dateAndTimeInSeconds, false, false) + "-" 
                        + StringUtils.timeStringFromSeconds(timeEntry.dateAndTimeInSeconds, false, true)).hashCode());
    }
    
    /**
     * Decimal string form of the code, used by the label, dialog 9682 and loadChallengeById, so
     * all of them show the same digits as the number sent to the server.
     */
    private String getChallengeCode()
    {
        return "" + computeChallengeCode();
    }
    
    /**
     * Runs after every toggle or editor action. It also saves the current name in UserManager, so
     * the name is stored before any submission.
     */
    private void    updateChallengeView(View sender)
    {
        final String disclaimerText = (StringUtils.LOCSTR(R.string.ls_By_submitting_this_challenge__you_confirm___FULLNAME__is_your_real_name_and_the_lap_submitted_is_your_personal_recording__You_agree_your_lap_s_data_will_be_copied_to_Harry_s_LapTimer_server_and_uploaded_to_other_LapTimer_users_interested_in_this_challenge_));
        final String fullName = ((EditText)findViewById(R.id.fullnameTextField)).getText().toString();
        UserManager.setUserRealName(fullName);
        
        TextView disclaimerLabel = (TextView)findViewById(R.id.disclaimerLabel);
        // The localized disclaimer has a %FULLNAME placeholder that is replaced with the typed
        // name.
        disclaimerLabel.setText(disclaimerText.replace("%FULLNAME", fullName));
        
        Button publicButton = (Button)findViewById(R.id.publicButton);
        TextView codeLabel = (TextView)findViewById(R.id.codeLabel);
        // A public challenge has no code to share, so the label shows "-".
        if (publicButton.isSelected())
            codeLabel.setText(StringUtils.LOCSTR("-"));
        else
            codeLabel.setText(getChallengeCode());
    }
        
    /**
     * Sends the lap, refreshes the local challenges and then asks whether to mail the challenge;
     * the activity closes in every branch of the final dialog.
     */
    private void    submitChallenge(final boolean isPublic, final int trackIndex, final String trackName, final String fullName)
    {
        // submit the challenge to server
        int trackID  = Globals.getLaps().getTrackIDForTrack(trackIndex);
        // The code is recomputed here from the same inputs, so it matches the one shown before
        // confirming.
        Globals.getClientServer().sendChallenge(trackID, lapIndex, fullName, computeChallengeCode(), isPublic);
        
        // refresh the local challenge list regardless of the server call's result
        Challenges.getInstance().refreshChallenges(true, this);
        
        // if user submitted a private challenge, load that challenge in local list specifically
        if (!isPublic)
            Challenges.getInstance().loadChallengeById(getChallengeCode(), this);
        
        // display the submission dialog
        Dialog.show(9683, trackName, new Dialog.DialogResultListener(){
            @Override
            public void onSelection(int sel)
            {
                // Selection 1 mails the challenge and closes once the mailer reports back,
                // whatever the result; any other selection closes at once.
                if (sel == 1)
                    ExportMailer.sendChallenge(trackID, computeChallengeCode(), SubmitChallengeActivity.this, new ExportMailer.ResultCallback(){
                        @Override
                        public void onResult(boolean result)
                        {
                            SubmitChallengeActivity.this.finish();
                        }
                    });
                else
                    finish();
            }
        });
    }
}
