/*
 * Asks the server to certify one stored vehicle, chosen by the "vehicleIndex" extra. onCreate
 * wires the buttons, a shared text watcher that writes the contributor and email fields straight
 * into UserManager, and the checkbox listeners that enable the certify button. onResume fills the
 * fields back from UserManager and refreshes the button. requestCertification shows a progress
 * view, calls ClientServer.certifyVehicle, and handles reply tags 2 and 3 with a dialog that
 * closes the activity. An accepted ID is first written into the vehicle record through
 * Vehicles.changeVehicle.
 */
package com.obrivik.laptimer.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.ClientServer;
import com.obrivik.gpslibrary.model.UserManager;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.tripmaster.R;

import unnamed.ActivityView;

public class VehicleCertificationActivity extends AppCompatActivity
{
    /**
     * Index into Globals.getVehicles() of the vehicle to certify; 65535 when the intent has no
     * "vehicleIndex" extra.
     */
    private int vehicleIndex;
    
    public VehicleCertificationActivity()
    {
        super();
        // Logs each instance's creation under the "ACTIVITYCREATE" tag with the concrete class
        // name.
        Log.d("ACTIVITYCREATE", "created " + getClass().getSimpleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        vehicleIndex = 65535;
        if (extras != null)
            vehicleIndex = extras.getInt("vehicleIndex", 65535);
        
        setContentView(R.layout.activity_vehiclecertification);
        
        // The rework button only closes the activity, sending nothing; the backButton variable is
        // then reused for the certify button.
        View backButton = findViewById(R.id.reworkButton);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                VehicleCertificationActivity.this.finish();
            }
        });
        
        backButton = findViewById(R.id.certifyButton);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This runs only while the button is enabled, and updateCertifyButton controls
                // that.
                requestCertification();
            }
        });
        
        final EditText contributorField = (EditText)findViewById(R.id.contributorTextField);
        final EditText emailField = (EditText)findViewById(R.id.emailTextField);

        // One watcher serves both fields. It tells them apart by comparing the Editable it
        // receives with each field's editable text by reference, and it saves every change at
        // once, so no separate save step is needed.
        TextWatcher watcher = new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s)
            {
                if (s == contributorField.getEditableText())
                {
                    UserManager.setUserRealName(s.toString());
                }
                else if (s == emailField.getEditableText())
                {
                    UserManager.setUserEMail(s.toString());
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };
        contributorField.addTextChangedListener(watcher);
        emailField.addTextChangedListener(watcher);

        // Each click on any of the three boxes recomputes the certify button state.
        CheckBox stockValuesCheckbox = (CheckBox)findViewById(R.id.stockValuesCheckbox);
        CheckBox agreeDataCheckbox = (CheckBox)findViewById(R.id.agreeDataSharedCheckbox);
        CheckBox duplicatesCheckedCheckbox = (CheckBox)findViewById(R.id.duplicatesCheckedCheckbox);
        View.OnClickListener checkPressed = new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                updateCertifyButton();
            }
        };
        stockValuesCheckbox.setOnClickListener(checkPressed);
        agreeDataCheckbox.setOnClickListener(checkPressed);
        duplicatesCheckedCheckbox.setOnClickListener(checkPressed);
    }
    
    /**
     * The button is enabled only when both the stock-values box and the data-sharing box are
     * ticked.
     */
    private void updateCertifyButton()
    {
        Button certifyButton = (Button)findViewById(R.id.certifyButton);
        CheckBox stockValuesCheckbox = (CheckBox)findViewById(R.id.stockValuesCheckbox);
        CheckBox agreeDataCheckbox = (CheckBox)findViewById(R.id.agreeDataSharedCheckbox);
        CheckBox duplicatesCheckedCheckbox = (CheckBox)findViewById(R.id.duplicatesCheckedCheckbox);
        
        // allow certification only if the stock values and the data sharing boxes are checked
        boolean enableCertButton = false;
        if (stockValuesCheckbox.isChecked() && agreeDataCheckbox.isChecked())
            enableCertButton = true;
        certifyButton.setEnabled(enableCertButton);
        // A disabled button is also drawn at half opacity, so its state shows as well as blocking
        // clicks.
        certifyButton.setAlpha(enableCertButton ? 1.0f : 0.5f);
    }
    
    /**
     * Sends the text currently in the two fields, not the values saved in UserManager, together
     * with the vehicle index.
     */
    private void requestCertification()
    {
        // show a progress message until the server responds
        ActivityView.showDeferred("Connecting to Server...", true);
        
        EditText contribField = (EditText)findViewById(R.id.contributorTextField);
        EditText emailField = (EditText)findViewById(R.id.emailTextField);
        
        // The reply's csTag picks the branch; the reply can pass the vehicle ID and whether this
        // user was the original contributor.
        Globals.getClientServer().certifyVehicle(vehicleIndex, contribField.getText().toString(), 
                    emailField.getText().toString(),
                    new ClientServer.VehicleCertificationReceivedListener() {
                        @Override
                        public void onReceive(int csTag, int vehicleID, boolean vehicleIDOriginalContributor)
                        {
                            Tracing.TRACE(27, 0, "call to VehicleCertificationReceivedListener::onReceive (csTag: "
                                    + csTag + ", vehicleID: " + vehicleID + ", originalContributor: " + vehicleIDOriginalContributor + ")");
                            
                            // Tags other than 2 and 3 do nothing here, so the progress view stays
                            // up and the activity stays open.
                            switch (csTag)
                            {
                                case 2:
                                    // store vehicleID for the vehicle in local vehicles array
                                    {
                                        Vehicles.VehicleType   vehicle = 
                                                Globals.getVehicles().getVehicle(vehicleIndex);
                                        // Only an accepted ID (above 0) and its contributor flag are
                                        // written back; a rejecting reply keeps the stored values.
                                        if (vehicleID > 0)
                                        {
                                            // The vehicle's ID and contributor flag are copied
                                            // into the record, and changeVehicle writes it back to
                                            // the local vehicle list.
                                            vehicle.vehicleID = vehicleID;
                                            vehicle.vehicleIDOriginalContributor = vehicleIDOriginalContributor;
                                            Globals.getVehicles().changeVehicle(vehicleIndex, vehicle);
                                            // show the certification result for the vehicle
                                            String vehicleName = vehicle.canonicName();
                                            // Dialog 9970 is shown when the user is the original
                                            // contributor and 9971 otherwise; both get the app
                                            // name and the vehicle's canonic name, and any
                                            // selection hides the progress view and closes.
                                            Dialog.show(vehicleIDOriginalContributor ? 9970 : 9971, Defines.appName, vehicleName, new Dialog.DialogResultListener() {
                                                        @Override
                                                        public void onSelection(int sel)
                                                        {
                                                            ActivityView.hide();
                                                            VehicleCertificationActivity.this.finish();
                                                        }
                                                    });
                                        }
                                        else
                                        {
                                            // vehicle was not accepted, so just go back
                                            Dialog.show(9972, new Dialog.DialogResultListener(){
                                                @Override
                                                public void onSelection(int arg0)
                                                {
                                                    ActivityView.hide();
                                                    VehicleCertificationActivity.this.finish();
                                                }
                                            });
                                        }
                                    }
                                    break;
                                case 3:
                                    // Here the progress view is hidden before the dialog, while in
                                    // tag 2 it is hidden only after the user answers.
                                    ActivityView.hide();
                                    Dialog.show(9972, new Dialog.DialogResultListener()
                                    {
                                        @Override
                                        public void onSelection(int sel)
                                        {
                                            VehicleCertificationActivity.this.finish();
                                        }
                                    });
                                    break;
                                default:
                                    break;
                            }
                            Tracing.TRACE(27, 1, "VehicleCertificationReceivedListener::onReceive () returns");
                        }
                    });
    }
    
    @Override
    public void onStart()
    {
        super.onStart();

        TextView helpLabel = (TextView)findViewById(R.id.helpLabel);
        // The <hl> markup is styled by StringUtils.styledString with the tile help style, and
        // BufferType.SPANNABLE keeps the resulting spans.
        helpLabel.setText(StringUtils.styledString("Thanks for supporting development of <hl>PRODUCTNAME</hl>'s database of vehicles. Data submitted will be anonymized and shared with other users.", StringUtils.TextMetaStyle.TileHelpTextMetaStyle), TextView.BufferType.SPANNABLE);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Fields are refilled from UserManager on every resume; the watcher also fires on these
        // setText calls and stores the same values back.
        EditText contribField = (EditText)findViewById(R.id.contributorTextField);
        EditText emailField = (EditText)findViewById(R.id.emailTextField);
        
        contribField.setText(UserManager.getUserRealName());
        emailField.setText(UserManager.getUserEMail());
        
        // Refreshes the button so it matches the checkboxes on first display and after returning
        // to the screen.
        updateCertifyButton();
    }
}
